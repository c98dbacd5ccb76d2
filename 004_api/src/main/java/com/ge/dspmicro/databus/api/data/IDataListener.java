package com.ge.dspmicro.databus.api.data;

import com.ge.dspmicro.machinegateway.types.PDataValue;

import java.util.List;

/**
 * Listener interface for clients interested in receiving stream data.
 */
public interface IDataListener {
    
    /**
     * Callback method for data update notifications.
     */
    void dataReceived(final String collectionName, final List<PDataValue> data);
}
