package com.ge.dspmicro.httpclient.api;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.Future;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * HTTP client handed out by the client factories.
 */
public interface IHttpClient {

	/**
	 * Sends a POST and reads the whole response.
	 *
	 * @param uri the target
	 * @param entity the request body
	 * @return the response
	 * @throws IOException if the request fails
	 * @throws InterruptedException if the calling thread is interrupted while waiting
	 */
	public HttpResponseWrapper post(URI uri, HttpEntity entity) throws IOException, InterruptedException;

	/**
	 * Sends a request and reads the whole response. A request that fails on the wire is reported
	 * as a response, not as an exception.
	 *
	 * @param request the request
	 * @return the response
	 * @throws InterruptedException if the calling thread is interrupted while waiting
	 */
	public HttpResponseWrapper sendRequest(HttpUriRequest request) throws InterruptedException;

	/**
	 * Sends a request without waiting for the response. A failure ends the future with an
	 * ExecutionException; an error status of a needed token request is carried as an
	 * {@link HttpWithStatusCodeException}, the cause of the ExecutionException's cause. Any response
	 * of the target, whatever its status, completes the future.
	 *
	 * @param request the request
	 * @return the future response; the caller closes it
	 */
	public Future<HttpResponse> sendRequestAsync(HttpUriRequest request);

	/**
	 * @return the underlying client
	 */
	public HttpClient getHttpClient();
}
