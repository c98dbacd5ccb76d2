package com.ge.dspmicro.hoover.api.spillway;

import com.ge.dspmicro.machinegateway.types.ITransferable;

import java.util.List;
import java.util.Map;

/**
 * Destination specific service that transfers data.
 */
public interface ITransferData {
    /**
     * subscription id
     */
    public static final String PROPKEY_SUBSCRIPTION = "subscription";

    /**
     * Transfer the data.
     * @param dataList the data list to be transferred
     */
    @Deprecated
    public void transferData(List<ITransferable> dataList); 

    /**
     * Preferred over the deprecated one-argument form, which gives the destination no subscription
     * properties.
     */
    public void transferData(List<ITransferable> dataList, Map<String, String> subscriptionProperties);
}
