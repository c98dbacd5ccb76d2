/*
 * Every request of one client runs through execute on that client's pool, which first adds the
 * bearer token when there is a requester. call waits for the result and turns it into an
 * HttpResponseWrapper with status, reason phrase and body text; post lets its failures through,
 * sendRequest turns them into a wrapper, and sendRequestAsync hands out the raw response.
 */
package com.ge.dspmicro.httpclient.impl;

import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.HttpWithStatusCodeException;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.ITokenRequester;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * An {@link IHttpClient} on a synchronous Apache client. Requests run on the client's own daemon
 * threads: asynchronous ones hand out the future, synchronous ones wait for it, so an interrupt of the
 * waiting thread aborts the request. With a token requester every request carries
 * {@code Authorization: Bearer <token>}; a token that cannot be had fails the request with an
 * IOException whose cause is the requester's exception.
 */
class HttpClientImpl implements IHttpClient {

	private static final AtomicInteger threadCount = new AtomicInteger();

	private final CloseableHttpClient client;
	private final ITokenRequester tokenRequester;
	/**
	 * Threads are made on demand and reused when idle; being daemons they do not hold the JVM
	 * open.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "dspmicro-http-" + threadCount.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		}
	});

	/**
	 * @param sslContext the context for https
	 * @param tokenRequester supplies the bearer token; null for none
	 */
	HttpClientImpl(SSLContext sslContext, ITokenRequester tokenRequester) {
		this.client = HttpClients.custom().setSSLContext(sslContext).build();
		this.tokenRequester = tokenRequester;
	}

	@Override
	public HttpResponseWrapper post(URI uri, HttpEntity entity) throws IOException, InterruptedException {
		HttpPost request = new HttpPost(uri);
		request.setEntity(entity);
		return call(request);
	}

	@Override
	public HttpResponseWrapper sendRequest(HttpUriRequest request) throws InterruptedException {
		try {
			return call(request);
		} catch (IOException e) {
			// When the cause is an HttpWithStatusCodeException, as a failed token request wrapped
			// by execute can be, its code is kept, e.g. 401; any other IOException is reported as
			// 500 with the exception's message and no body.
			int status = e.getCause() instanceof HttpWithStatusCodeException
					? ((HttpWithStatusCodeException) e.getCause()).getStatusCode() : HttpStatus.SC_INTERNAL_SERVER_ERROR;
			return new HttpResponseWrapper(status, e.getMessage(), null);
		}
	}

	@Override
	public Future<HttpResponse> sendRequestAsync(final HttpUriRequest request) {
		// Unlike call, the response is neither read nor closed here, so whoever takes it from the
		// future owns it, and there is no abort on interrupt.
		return executor.submit(new Callable<HttpResponse>() {
			@Override
			public HttpResponse call() throws IOException {
				return execute(request);
			}
		});
	}

	@Override
	public HttpClient getHttpClient() {
		return client;
	}

	/**
	 * shutdownNow interrupts the running request threads and drops queued ones before the
	 * connection pool is closed.
	 */
	void close() throws IOException {
		executor.shutdownNow();
		client.close();
	}

	private HttpResponseWrapper call(final HttpUriRequest request) throws IOException, InterruptedException {
		Future<HttpResponseWrapper> result = executor.submit(new Callable<HttpResponseWrapper>() {
			@Override
			public HttpResponseWrapper call() throws IOException {
				// try-with-resources closes the response once the body is read into a String,
				// releasing its connection even when reading fails.
				try (CloseableHttpResponse response = execute(request)) {
					HttpEntity entity = response.getEntity();
					return new HttpResponseWrapper(response.getStatusLine().getStatusCode(),
							response.getStatusLine().getReasonPhrase(), entity == null ? null : EntityUtils.toString(entity));
				}
			}
		});
		try {
			return result.get();
		} catch (InterruptedException e) {
			// abort closes the request's connection so a worker blocked on I/O returns, cancel
			// interrupts that worker, and the InterruptedException is rethrown to the caller.
			request.abort();
			result.cancel(true);
			throw e;
		} catch (ExecutionException e) {
			if (e.getCause() instanceof IOException) {
				throw (IOException) e.getCause();
			}
			if (e.getCause() instanceof RuntimeException) {
				throw (RuntimeException) e.getCause();
			}
			// Reached only for a cause that is neither IOException nor RuntimeException, such as
			// an Error.
			throw new IOException(e.getCause());
		}
	}

	private CloseableHttpResponse execute(HttpUriRequest request) throws IOException {
		if (tokenRequester != null) {
			String token;
			try {
				// A token is fetched for every request, with no scopes, and setHeader replaces any
				// Authorization header the caller had set.
				token = tokenRequester.requestAccessToken(Collections.<String> emptyList()).getAccess_token();
			} catch (HttpException e) {
				throw new IOException("No access token: " + e.getMessage(), e);
			}
			request.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + token);
		}
		return client.execute(request);
	}
}
