package com.ge.dspmicro.device.api.config;

import java.util.List;

/**
 * Pushes the device's configuration folders to the cloud.
 */
public interface ICloudClient {

	/**
	 * @return the configuration folders that are pushed
	 */
	public List<String> getFolders();

	/**
	 * Pushes the configuration folders.
	 *
	 * @throws ConfigsPushException if the push fails
	 */
	public void pushConfigFolders() throws ConfigsPushException;
}
