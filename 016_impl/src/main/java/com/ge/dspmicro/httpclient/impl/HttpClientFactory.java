/*
 * Hands out HTTP clients without a token requester, so their requests carry no Authorization
 * header, and keeps them in its own ClientRegistry until deleteHttpClient or deactivation closes
 * them.
 */
package com.ge.dspmicro.httpclient.impl;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IHttpClientFactory;
import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;

import org.osgi.service.cm.ConfigurationException;

/**
 * Creates plain HTTP clients; https uses the client SSL context of the security admin.
 */
@Component(name = "com.ge.dspmicro.httpclient", provide = IHttpClientFactory.class,
		configurationPolicy = ConfigurationPolicy.ignore)
public class HttpClientFactory implements IHttpClientFactory {

	/**
	 * Only clients created here are found by deleteHttpClient; a client from another factory is
	 * ignored.
	 */
	private final ClientRegistry clients = new ClientRegistry();
	private ISSLContextFactoryService sslContextFactory;

	@Override
	public IHttpClient createHttpClient() throws ConfigurationException {
		// The client keeps the SSL context made from the service bound at this moment; a later
		// rebinding does not change clients already built.
		return clients.create(sslContextFactory, null);
	}

	@Override
	public void deleteHttpClient(IHttpClient client) {
		clients.delete(client);
	}

	@Deactivate
	public void deactivate() {
		clients.deleteAll();
	}

	@Reference
	public void setSslContextFactory(ISSLContextFactoryService sslContextFactory) {
		this.sslContextFactory = sslContextFactory;
	}

	public void unsetSslContextFactory(ISSLContextFactoryService sslContextFactory) {
		this.sslContextFactory = null;
	}
}
