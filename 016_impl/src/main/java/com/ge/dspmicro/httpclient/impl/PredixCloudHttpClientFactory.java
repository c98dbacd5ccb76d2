/*
 * Hands out HTTP clients that carry the bound token requester, so each of their requests fetches
 * an access token first, and tracks them in its own ClientRegistry until deleteHttpClient or
 * deactivation closes them.
 */
package com.ge.dspmicro.httpclient.impl;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.dspmicro.httpclient.api.ITokenRequester;
import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;

import org.osgi.service.cm.ConfigurationException;

/**
 * Creates HTTP clients for the cloud: each request carries the device's OAuth access token from the
 * token requester as a bearer token.
 */
@Component(name = "com.ge.dspmicro.httpclient.predixcloud", provide = IPredixCloudHttpClientFactory.class,
		configurationPolicy = ConfigurationPolicy.ignore)
public class PredixCloudHttpClientFactory implements IPredixCloudHttpClientFactory {

	/**
	 * Separate from the plain factory's registry: deleteHttpClient here finds only clients created
	 * by this factory.
	 */
	private final ClientRegistry clients = new ClientRegistry();
	private ISSLContextFactoryService sslContextFactory;
	private ITokenRequester tokenRequester;

	@Override
	public IHttpClient createPredixCloudHttpClient() throws ConfigurationException {
		// The client keeps the SSL context and token requester bound now; a null requester, as
		// left by unsetTokenRequester, gives a client that sends no token at all.
		return clients.create(sslContextFactory, tokenRequester);
	}

	@Override
	public void deleteHttpClient(IHttpClient client) {
		clients.delete(client);
	}

	@Deactivate
	public void deactivate() {
		// Closes every client still registered; their running requests are interrupted by each
		// client's shutdownNow.
		clients.deleteAll();
	}

	@Reference
	public void setSslContextFactory(ISSLContextFactoryService sslContextFactory) {
		this.sslContextFactory = sslContextFactory;
	}

	public void unsetSslContextFactory(ISSLContextFactoryService sslContextFactory) {
		this.sslContextFactory = null;
	}

	@Reference
	public void setTokenRequester(ITokenRequester tokenRequester) {
		this.tokenRequester = tokenRequester;
	}

	public void unsetTokenRequester(ITokenRequester tokenRequester) {
		this.tokenRequester = null;
	}
}
