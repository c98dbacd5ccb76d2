package com.ge.dspmicro.databus.api.config;

/**
 * Listener interface for clients interested in receiving configuration data.
 *
 */
public interface IConfigListener {
    
    /**
     * Callback method for handling configuration data. The callback will be invoked when a configuration entity
     * previously subscribed to has been received.
     *
     * @param descriptor Descriptor of the received configuration.
     */
    void configsReceived(ConfigDescriptor descriptor);
}
