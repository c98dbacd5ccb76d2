package com.ge.dspmicro.device.api.config;

/**
 * Told that configuration folders are ready to be uploaded.
 */
public interface IConfigurationsReadyCallback {

	/**
	 * @param folders the configuration folders
	 */
	public void configurationsReady(String[] folders);
}
