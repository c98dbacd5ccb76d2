package com.ge.dspmicro.httpclient.api;

import org.osgi.service.cm.ConfigurationException;

/**
 * Creates HTTP clients for the cloud: they authenticate with the device's OAuth token.
 */
public interface IPredixCloudHttpClientFactory {

	/**
	 * @return a new client; release it with {@link #deleteHttpClient(IHttpClient)}
	 * @throws ConfigurationException if the device identity is not configured
	 */
	public IHttpClient createPredixCloudHttpClient() throws ConfigurationException;

	/**
	 * Closes a client this factory created.
	 *
	 * @param client the client
	 */
	public void deleteHttpClient(IHttpClient client);
}
