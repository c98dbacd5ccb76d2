package com.ge.dspmicro.databus.api.config;

/**
 * Interface for client interaction for configuration information.
 */
public interface IConfigComm {
    /** Pid of service in service registry */
    final public static String SERVICE_PID = "com.ge.dspmicro.databus.configcomm";
    
    /**
     * Publish configuration data.
     *
     * @param configName Name of the configuration.
     * @param data Configuration data.
     */
    public void publishConfig(String configName, byte[] data);
    
    /**
     * Subscribe for the configuration with the given name.
     *
     * @param configName Name of the configuration.
     * @param listener Configuration listener.
     */
    void subscribeConfig(String configName, IConfigListener listener);

    /**
     * Unsubscribe for a configuration.
     *
     * @param configName Name of the configuration to unsubscribe.
     */
    void unsubscribeConfig(String configName);
}
