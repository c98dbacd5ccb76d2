package com.ge.dspmicro.security.sslcontext.api;

import javax.net.ssl.SSLContext;

/**
 * Builds SSL contexts from the configured keystores and truststores.
 */
public interface ISSLContextFactoryService {

	/**
	 * @return a client SSL context
	 */
	public SSLContext createClientSSLContext();
}
