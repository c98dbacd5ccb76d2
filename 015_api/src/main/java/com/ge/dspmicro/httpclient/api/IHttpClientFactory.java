package com.ge.dspmicro.httpclient.api;

import org.osgi.service.cm.ConfigurationException;

/**
 * Creates plain HTTP clients.
 */
public interface IHttpClientFactory {

	/**
	 * @return a new client; release it with {@link #deleteHttpClient(IHttpClient)}
	 * @throws ConfigurationException if the client configuration is not usable
	 */
	public IHttpClient createHttpClient() throws ConfigurationException;

	/**
	 * Closes a client this factory created.
	 *
	 * @param client the client
	 */
	public void deleteHttpClient(IHttpClient client);
}
