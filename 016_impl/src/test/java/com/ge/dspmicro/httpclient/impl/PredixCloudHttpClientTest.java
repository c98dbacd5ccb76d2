/*
 * Runs TokenRequester and PredixCloudHttpClientFactory against a JDK HttpServer on a loopback port
 * that serves as both the token endpoint and a data endpoint; the client identity and the SSL
 * context factory are mocked. The handlers record the last token form and the last data request's
 * Authorization header in seen, and the tests assert on those records. setUp wires the requester
 * into the factory, so data requests get their bearer token through the same requester that the
 * tests call directly.
 */
package com.ge.dspmicro.httpclient.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.ge.dspmicro.device.api.clientidentity.AuthMode;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.HttpWithStatusCodeException;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.dspmicro.httpclient.api.ITokenRequester;
import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PredixCloudHttpClientTest {

	/**
	 * The header the server expects for client credentials: "Basic " plus Base64 of id, colon,
	 * secret, matching the mocked identity.
	 */
	private static final String BASIC = "Basic "
			+ Base64.getEncoder().encodeToString("device-client:device-secret".getBytes(StandardCharsets.UTF_8));

	private HttpServer server;
	private final Map<String, String> seen = new ConcurrentHashMap<>();
	private IClientIdentity identity;
	private TokenRequester tokenRequester;
	private PredixCloudHttpClientFactory factory;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; base() reads the port that was actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/oauth/token", exchange -> {
			// Decoding the form turns encoded spaces back into spaces, so the scope assertion can
			// look for the space-joined list.
			String form = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
					StandardCharsets.UTF_8);
			seen.put("form", form);
			// Client credentials succeed only with the matching Basic header; a wrong secret falls
			// through to the 401 branch.
			if (form.contains("grant_type=client_credentials")
					&& BASIC.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				respond(exchange, 200, "{\"access_token\":\"token-cc\",\"token_type\":\"bearer\",\"expires_in\":43199,\"jti\":\"j1\"}");
			} else if (form.contains("grant_type=" + TokenRequester.JWT_BEARER_GRANT) && form.contains("assertion=h.p.s")) {
				respond(exchange, 200, "{\"access_token\":\"token-jwt\",\"token_type\":\"bearer\"}");
			} else {
				respond(exchange, 401, "{\"error\":\"unauthorized\"}");
			}
		});
		server.createContext("/data", exchange -> {
			// String.valueOf records a request without the header as the text "null", so a real
			// null in seen means /data was never called.
			seen.put("authorization", String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
			respond(exchange, 200, "stored");
		});
		server.start();

		identity = mock(IClientIdentity.class);
		when(identity.getOAuthTokenURL()).thenReturn(new URL(base() + "/oauth/token"));
		when(identity.getAuthMode()).thenReturn(AuthMode.CLIENT_CREDENTIALS);
		when(identity.getClientId()).thenReturn("device-client");
		when(identity.getClientSecret()).thenReturn("device-secret".toCharArray());
		ISSLContextFactoryService sslContextFactory = mock(ISSLContextFactoryService.class);
		when(sslContextFactory.createClientSSLContext()).thenReturn(SSLContext.getDefault());

		tokenRequester = new TokenRequester();
		tokenRequester.setClientIdentity(identity);
		tokenRequester.setSslContextFactory(sslContextFactory);
		tokenRequester.activate();
		factory = new PredixCloudHttpClientFactory();
		factory.setSslContextFactory(sslContextFactory);
		factory.setTokenRequester(tokenRequester);
	}

	@After
	public void tearDown() throws Exception {
		factory.deactivate();
		tokenRequester.deactivate();
		server.stop(0);
	}

	@Test
	public void testClientCredentialsTokenSentAsBearer() throws Exception {
		ITokenRequester requester = tokenRequester;
		// Two scopes are requested, and the server must see them joined by a space.
		assertEquals("token-cc", requester.requestAccessToken(Arrays.asList("zone.ingest", "zone.user")).getAccess_token());
		assertTrue(seen.get("form"), seen.get("form").contains("scope=zone.ingest zone.user"));

		IPredixCloudHttpClientFactory cloudFactory = factory;
		IHttpClient client = cloudFactory.createPredixCloudHttpClient();
		HttpResponseWrapper response = client.sendRequest(new HttpGet(base() + "/data"));
		assertEquals(200, response.getStatusCode());
		assertEquals("stored", response.getContent());
		// The factory's client fetched a token through the requester and sent it as a bearer
		// header.
		assertEquals("Bearer token-cc", seen.get("authorization"));
		cloudFactory.deleteHttpClient(client);
	}

	@Test
	public void testJwtBearerGrant() throws Exception {
		// Switching the mocked mode to JWT makes the same requester use the JWT bearer grant.
		when(identity.getAuthMode()).thenReturn(AuthMode.JWT);
		when(identity.constructJWTBearerToken()).thenReturn("h.p.s");
		assertEquals("token-jwt", tokenRequester.requestAccessToken(Collections.emptyList()).getAccess_token());
	}

	@Test
	public void testRefusedTokenFailsWithStatus() throws Exception {
		// A wrong secret changes the Basic header, so the token endpoint answers 401.
		when(identity.getClientSecret()).thenReturn("wrong".toCharArray());
		try {
			tokenRequester.requestAccessToken(Collections.emptyList());
			fail("token issued for a wrong secret");
		} catch (HttpWithStatusCodeException e) {
			assertEquals(401, e.getStatusCode());
		}

		IHttpClient client = factory.createPredixCloudHttpClient();
		// The synchronous request reports the token endpoint's 401 as its status instead of
		// reaching /data.
		assertEquals(401, client.sendRequest(new HttpGet(base() + "/data")).getStatusCode());
		// the HTTP river reads the status from the cause of the failure's cause
		Future<HttpResponse> future = client.sendRequestAsync(new HttpGet(base() + "/data"));
		try {
			// The timeout keeps a hung request from blocking the test.
			future.get(10, TimeUnit.SECONDS);
			fail("request sent without a token");
		} catch (ExecutionException e) {
			assertEquals(401, ((HttpWithStatusCodeException) e.getCause().getCause()).getStatusCode());
		}
		// Neither the synchronous nor the asynchronous request reached /data.
		assertEquals(null, seen.get("authorization"));
	}

	private String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private static void respond(HttpExchange exchange, int status, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		// The exact body length is sent before the body is written; closing the body stream
		// completes the exchange.
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
