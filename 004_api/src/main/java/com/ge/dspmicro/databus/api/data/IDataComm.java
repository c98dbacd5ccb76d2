package com.ge.dspmicro.databus.api.data;

import com.ge.dspmicro.machinegateway.types.PDataValue;

import java.util.List;

/**
 * Interface for data communication services.
 */
public interface IDataComm {
	
	/**
     * Used to publish the data to the remote enterprise system.
     * 
     * @param collectionName logical collection to which the value belongs.
     * @param data data value being published.
     */
    void publishData(final String collectionName, final List<PDataValue> data);
    
    /**
     * Adds stream listeners for provided data stream names.
     * 
     * @param streamNames names of the data streams.
     * @param listener data listener.
     */
    void subscribeData(final String[] streamNames, final IDataListener listener);
    
    /**
     * Catch-all subscription for data values.
     * 
     * @param listener data listener that wishes to receive all data update
     *        notifications.
     */
    void subscribeAllData(final IDataListener listener);
    
    /**
     * Removes stream listeners for provided listener
     * @param listener data listener to remove.
     */
    void unsubscribeData(final IDataListener listener);
}
