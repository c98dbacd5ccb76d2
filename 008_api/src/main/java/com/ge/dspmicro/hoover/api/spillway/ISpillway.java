/*
 * Declares a uniquely identified, named spillway that adds its data subscriptions and a combined
 * process-and-transfer step to ITransferData.
 */
package com.ge.dspmicro.hoover.api.spillway;

import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscription;
import com.ge.dspmicro.machinegateway.types.ITransferable;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface ISpillway extends ITransferData {
    String SERVICE_PID = "com.ge.dspmicro.hoover.spillway";

    public UUID getId();

    public String getName();

    public List<IDataSubscription> getDataSubscriptions();

    @Deprecated
    public void processAndTransferData(List<ITransferable> impulse);

    /**
     * Preferred overload that passes subscription properties with the batch, unlike the deprecated
     * single-argument form.
     */
    public void processAndTransferData(Map<String, String> subscriptionProperties, List<ITransferable> impulse);
}
