package com.ge.dspmicro.machinegateway.api.adapter;

import com.ge.dspmicro.machinegateway.types.PDataValue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Interface to be used to be notified of data changes for a data subscription
 *
 */
public interface IDataSubscriptionListener {

	/**
	 * @return Return unique identifier.
	 */
	UUID getId();

    /**
     * Action to perform upon a data update
     * @param adapter used to connect.
     * @param data Data results
     */
	@Deprecated
    void onDataUpdate(
        ISubscriptionMachineAdapter adapter,
        List<PDataValue> data);

	/**
     * Action to perform upon a data update
     * @param adapter used to connect.
     * @param componentStateMap Tags associated with the update, e.g. deviceName=DeviceA
     * @param data All Data from the
     *             subscription in the PDataValue
     */
    void onDataUpdate(ISubscriptionMachineAdapter adapter, Map<String, String> componentStateMap, List<PDataValue> data);

    /**
     * Action to perform upon a data error
     * @param adapter used to connect.
     */
    void onDataError(
        ISubscriptionMachineAdapter adapter);

    /**
     * Action to perform upon a subscription deletion
     * @param adapter used to connect.
     * @param subscriptionId UUID of the deleted subscription
     */
    void onSubscriptionDelete(
            ISubscriptionMachineAdapter adapter, UUID subscriptionId);

}
