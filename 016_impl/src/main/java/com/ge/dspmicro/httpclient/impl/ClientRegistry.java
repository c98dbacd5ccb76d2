/*
 * Keeps the HTTP clients one factory has handed out, all under the registry's own lock: create
 * builds a client on the SSL context the factory service returns and records it, delete closes and
 * forgets one, deleteAll closes every one left.
 */
package com.ge.dspmicro.httpclient.impl;

import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.ITokenRequester;
import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.osgi.service.cm.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The clients a factory created and has not deleted yet; the factory closes what is left when it
 * goes away.
 */
class ClientRegistry {

	private static Logger _logger = LoggerFactory.getLogger(ClientRegistry.class);

	private final List<HttpClientImpl> created = new ArrayList<HttpClientImpl>();

	synchronized IHttpClient create(ISSLContextFactoryService sslContextFactory, ITokenRequester tokenRequester)
			throws ConfigurationException {
		SSLContext sslContext;
		try {
			// A RuntimeException from the SSL context factory becomes a ConfigurationException
			// naming the client SSL context property prefix, so the factories' callers see a
			// checked configuration error.
			sslContext = sslContextFactory.createClientSSLContext();
		} catch (RuntimeException e) {
			throw new ConfigurationException("com.ge.dspmicro.securityadmin.sslcontext.client", e.getMessage(), e);
		}
		HttpClientImpl client = new HttpClientImpl(sslContext, tokenRequester);
		created.add(client);
		return client;
	}

	synchronized void delete(IHttpClient client) {
		for (HttpClientImpl impl : created) {
			// Matched by identity, so a client this registry did not create, or already deleted,
			// is left untouched; returning right after the removal keeps the loop from going on
			// over a modified list.
			if (impl == client) {
				created.remove(impl);
				close(impl);
				return;
			}
		}
	}

	synchronized void deleteAll() {
		for (HttpClientImpl impl : created) {
			close(impl);
		}
		created.clear();
	}

	/**
	 * Close failures are only logged, so deleteAll still reaches the remaining clients.
	 */
	private static void close(HttpClientImpl client) {
		try {
			client.close();
		} catch (IOException e) {
			_logger.warn("Closing an HTTP client failed", e);
		}
	}
}
