/*
 * Checks that SSLContextFactoryService builds a client SSLContext from the client truststore and
 * keystore settings it reads through SecurityConfigAdmin. A local HttpsServer requires a client
 * certificate and answers with that certificate's subject name, so the response shows which
 * keystore alias the client presented. A second request made after the truststore path is cleared
 * must fail the handshake. The @After method stops the server even when an assertion fails.
 */
package com.ge.dspmicro.security.sslcontext.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ge.dspmicro.security.admin.impl.SecurityConfigAdmin;
import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;
import com.ge.dspmicro.testutil.ConfigStore;
import com.ge.dspmicro.testutil.Keytool;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

public class SSLContextFactoryServiceTest {

	private static final String PREFIX = "com.ge.dspmicro.securityadmin.sslcontext.client.";

	/**
	 * Stays null until startServer runs, which is why stopServer checks it.
	 */
	private HttpsServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void testClientContextTrustsConfiguredCertificateAndPresentsConfiguredAlias() throws Exception {
		File dir = Files.createTempDirectory(Paths.get("target"), "keys").toFile();
		File serverStore = new File(dir, "server.p12");
		File trustStore = new File(dir, "trust.p12");
		File clientStore = new File(dir, "client.p12");
		Keytool.genKeyPair(serverStore, "changeit", "server", "127.0.0.1");
		Keytool.trust(serverStore, "changeit", "server", trustStore);
		Keytool.genKeyPair(clientStore, "changeit", "a", "device-a");
		Keytool.genKeyPair(clientStore, "changeit", "b", "device-b");
		startServer(serverStore);

		ConfigStore store = new ConfigStore();
		// keymanager.alias selects b even though a is also in the client store, so the expected
		// response body is "CN=device-b".
		store.put(SecurityConfigAdmin.SERVICE_PID, PREFIX + "truststore.path", trustStore.getAbsolutePath(),
				PREFIX + "truststore.type", "PKCS12", PREFIX + "truststore.password", "changeit",
				PREFIX + "keystore.path", clientStore.getAbsolutePath(), PREFIX + "keystore.type", "PKCS12",
				PREFIX + "keystore.password", "changeit", PREFIX + "keymanager.alias", "b",
				PREFIX + "keymanager.password", "changeit");
		SecurityConfigAdmin securityConfigAdmin = new SecurityConfigAdmin();
		securityConfigAdmin.setConfigAdmin(store.admin);
		SSLContextFactoryService service = new SSLContextFactoryService();
		service.setSecurityConfigAdmin(securityConfigAdmin);
		ISSLContextFactoryService factory = service;

		assertEquals("CN=device-b", get(factory.createClientSSLContext()));

		// without the configured truststore the runtime's CAs do not know the server
		securityConfigAdmin.setProperties(Collections.singletonMap(PREFIX + "truststore.path", null));
		// After the truststore path is set to null, the next context must fail the handshake with
		// SSLException; reaching fail means the server was trusted anyway.
		try {
			get(factory.createClientSSLContext());
			fail("connected to an untrusted server");
		} catch (SSLException expected) {
		}
	}

	private void startServer(File keyStoreFile) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStoreFile)) {
			keyStore.load(in, "changeit".toCharArray());
		}
		// Initialized with the store password, which genKeyPair also set as the key password.
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(keyStore, "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// the server takes any client certificate; the test reads which one came
		context.init(kmf.getKeyManagers(), new TrustManager[] { new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		// Port 0 binds a free port, which get reads back from server.getAddress.
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters parameters = context.getDefaultSSLParameters();
				// Requiring client auth makes the handshake fail when the client context offers no
				// certificate.
				parameters.setNeedClientAuth(true);
				params.setSSLParameters(parameters);
			}
		});
		server.createContext("/", exchange -> {
			// Element 0 of the peer chain is the client's own certificate; getName gives its
			// subject in RFC 2253 form, such as "CN=device-b".
			X509Certificate peer = (X509Certificate) ((HttpsExchange) exchange).getSSLSession().getPeerCertificates()[0];
			byte[] body = peer.getSubjectX500Principal().getName().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	private String get(SSLContext context) throws Exception {
		URL url = new URL("https://127.0.0.1:" + server.getAddress().getPort() + "/");
		HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
		// Only this connection uses the context under test, with 10-second connect and read
		// timeouts. A handshake failure surfaces from getResponseCode as SSLException.
		connection.setSSLSocketFactory(context.getSocketFactory());
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		try {
			assertEquals(200, connection.getResponseCode());
			return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			connection.disconnect();
		}
	}
}
