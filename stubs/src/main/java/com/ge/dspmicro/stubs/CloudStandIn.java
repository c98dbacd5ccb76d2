// Stand-in for the cloud services the bundles talk to (OAuth token server, device enrollment, upload and
// callback endpoints, the HTTPS data save endpoint), which cannot be had here; run on 127.0.0.1 by the tests.
package com.ge.dspmicro.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * The cloud side of the jobs on 127.0.0.1, in the test JVM: an OAuth token endpoint (client credentials
 * with basic authentication, and the JWT bearer grant checked against the certificate the enrollment
 * issued), the device enrollment endpoints (token-based form post, and certificate-based with a CSR signed
 * by a test CA), upload and callback endpoints that need a bearer token from this token endpoint, and the
 * HTTPS data save endpoint {@code /v1/save}. Every request is recorded.
 */
public final class CloudStandIn implements AutoCloseable {

	public static final String JWT_BEARER = "urn:ietf:params:oauth:grant-type:jwt-bearer";

	/** A request as the stand-in received it. */
	public static final class Request {
		public final String method;
		public final String path;
		public final String authorization;
		public final String contentType;
		public final byte[] body;
		public final List<Multipart.Part> parts;

		public Request(String method, String path, String authorization, String contentType, byte[] body,
				List<Multipart.Part> parts) {
			this.method = method;
			this.path = path;
			this.authorization = authorization;
			this.contentType = contentType;
			this.body = body;
			this.parts = parts;
		}

		public String text() {
			return new String(body, StandardCharsets.UTF_8);
		}

		public String part(String name) {
			Multipart.Part part = Multipart.part(parts, name);
			return part == null ? null : part.text();
		}
	}

	private static final class Client {
		final String secret;
		final PublicKey jwtKey;

		Client(String secret, PublicKey jwtKey) {
			this.secret = secret;
			this.jwtKey = jwtKey;
		}
	}

	private final ObjectMapper mapper = new ObjectMapper();
	private final SecureRandom random = new SecureRandom();
	private final HttpServer http;
	private final HttpsServer https;
	private final Map<String, Client> clients = new ConcurrentHashMap<>();
	private final Map<String, Set<String>> tokens = new ConcurrentHashMap<>();
	private final Map<String, String> deviceSecrets = new ConcurrentHashMap<>();
	private final Set<String> callbacks = ConcurrentHashMap.newKeySet();
	public final List<Request> requests = new CopyOnWriteArrayList<>();
	public final KeyPair caKeys;
	public final X509Certificate caCert;

	/**
	 * @param tlsStore PKCS12 store with the HTTPS key under alias "save"
	 * @param password its password
	 */
	public CloudStandIn(File tlsStore, String password) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		caKeys = generator.generateKeyPair();
		X500Name caName = new X500Name("CN=Stand-in Device CA");
		caCert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(caName, BigInteger.ONE,
				new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L), caName,
				caKeys.getPublic()).addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));

		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/oauth/token", recorded(this::token));
		http.createContext("/enroll", recorded(this::enroll));
		http.createContext("/svc/device/v2/enroll", recorded(this::enrollCertificateBased));
		http.createContext("/callback/", recorded(this::callback));
		http.createContext("/upload/", recorded(this::upload));
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();

		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(tlsStore)) {
			store.load(in, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, password.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/v1/save", recorded(this::save));
		https.setExecutor(Executors.newCachedThreadPool());
		https.start();
	}

	public String base() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public int httpsPort() {
		return https.getAddress().getPort();
	}

	/** A client that may get tokens with the client credentials grant. */
	public void addClient(String clientId, String secret) {
		clients.put(clientId, new Client(secret, null));
	}

	/** A device that may enroll with its certificate, proving itself with the shared secret. */
	public void addDevice(String deviceId, String sharedSecret) {
		deviceSecrets.put(deviceId, sharedSecret);
	}

	/** A callback URL the cloud hands out with a command; answers PUTs with a bearer token. */
	public String callbackUrl(String name) {
		callbacks.add("/callback/" + name);
		return base() + "/callback/" + name;
	}

	/** A token for the client, as a user or installer would get it. */
	public String issueToken(String clientId) {
		String token = new BigInteger(130, random).toString(32);
		tokens.put(token, Collections.singleton(clientId));
		return token;
	}

	/** The scopes granted to the token of a "Bearer ..." header, null for no valid token. */
	public Set<String> grantedScopes(String authorization) {
		if (authorization == null || !authorization.startsWith("Bearer ")) {
			return null;
		}
		return tokens.get(authorization.substring("Bearer ".length()));
	}

	public List<Request> requests(String path) {
		List<Request> found = new ArrayList<>();
		for (Request request : requests) {
			if (request.path.equals(path)) {
				found.add(request);
			}
		}
		return found;
	}

	@Override
	public void close() {
		http.stop(0);
		https.stop(0);
	}

	private interface Endpoint {
		public void handle(HttpExchange exchange, Request request) throws Exception;
	}

	private HttpHandler recorded(Endpoint endpoint) {
		return exchange -> {
			try {
				byte[] body = exchange.getRequestBody().readAllBytes();
				String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
				List<Multipart.Part> parts = contentType != null && contentType.startsWith("multipart/form-data")
						? Multipart.parse(contentType, body) : Collections.<Multipart.Part> emptyList();
				Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
						exchange.getRequestHeaders().getFirst("Authorization"), contentType, body, parts);
				requests.add(request);
				endpoint.handle(exchange, request);
			} catch (Exception e) {
				respond(exchange, 400, error(400, "Bad Request", String.valueOf(e.getMessage()), exchange));
			} finally {
				exchange.close();
			}
		};
	}

	// OAuth 2 token endpoint (RFC 6749 4.4 and RFC 7523)
	private void token(HttpExchange exchange, Request request) throws Exception {
		Map<String, String> form = form(request.text());
		String clientId = null;
		if ("client_credentials".equals(form.get("grant_type")) && request.authorization != null
				&& request.authorization.startsWith("Basic ")) {
			// The decoded Basic value is split at the first colon and used as it is, with no
			// form-URL-decoding. An OAuth 2 server decodes the id and secret, because clients
			// form-encode them before Basic encoding. So an id or secret holding characters such
			// as a space, % or + that a client encodes won't match here.
			String[] basic = new String(Base64.getDecoder().decode(request.authorization.substring(6)), StandardCharsets.UTF_8)
					.split(":", 2);
			Client client = clients.get(basic[0]);
			if (client != null && client.secret != null && basic.length == 2 && client.secret.equals(basic[1])) {
				clientId = basic[0];
			}
		} else if (JWT_BEARER.equals(form.get("grant_type")) && form.get("assertion") != null) {
			clientId = verifiedJwtIssuer(form.get("assertion"));
		}
		// Every failure here gets 401 invalid_client, including a grant type other than the two
		// handled and a JWT that does not verify. An OAuth 2 server answers an unknown grant type
		// with 400 unsupported_grant_type and a bad JWT assertion with 400 invalid_grant.
		if (clientId == null) {
			respond(exchange, 401, "{\"error\":\"invalid_client\",\"error_description\":\"Bad credentials\"}");
			return;
		}
		Set<String> scopes = new HashSet<>();
		if (form.get("scope") != null) {
			scopes.addAll(Arrays.asList(form.get("scope").split(" ")));
		}
		scopes.add(clientId);
		String token = new BigInteger(130, random).toString(32);
		tokens.put(token, scopes);
		respond(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\",\"expires_in\":43199,\"scope\":\""
				+ String.join(" ", scopes) + "\"}");
	}

	// the client id of a valid RS256 assertion signed with a key this stand-in certified, else null
	private String verifiedJwtIssuer(String jwt) throws Exception {
		String[] pieces = jwt.split("\\.");
		if (pieces.length != 3) {
			return null;
		}
		Base64.Decoder decoder = Base64.getUrlDecoder();
		JsonNode header = mapper.readTree(decoder.decode(pieces[0]));
		JsonNode claims = mapper.readTree(decoder.decode(pieces[1]));
		Client client = claims.get("iss") == null ? null : clients.get(claims.get("iss").asText());
		// The client is taken from iss alone, and sub and nbf are never read, whereas a JWT bearer
		// server requires a sub claim and honours nbf. aud must be a single string equal to this
		// endpoint, so an aud given as an array, which JWT allows, is rejected here.
		if (client == null || client.jwtKey == null || !"RS256".equals(header.path("alg").asText())
				|| !(base() + "/oauth/token").equals(claims.path("aud").asText())
				|| claims.path("exp").asLong() < System.currentTimeMillis() / 1000) {
			return null;
		}
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initVerify(client.jwtKey);
		signature.update((pieces[0] + "." + pieces[1]).getBytes(StandardCharsets.US_ASCII));
		return signature.verify(decoder.decode(pieces[2])) ? claims.get("iss").asText() : null;
	}

	// token-based enrollment: an authorized form post with the device id; answers new client credentials
	private void enroll(HttpExchange exchange, Request request) throws Exception {
		Map<String, String> form = form(request.text());
		if (grantedScopes(request.authorization) == null) {
			respond(exchange, 401, error(401, "Unauthorized", "Invalid access token", exchange));
			return;
		}
		String deviceId = form.get("deviceId");
		if (deviceId == null || deviceId.isEmpty()) {
			respond(exchange, 400, error(400, "Bad Request", "deviceId is required", exchange));
			return;
		}
		String clientId = "device-" + deviceId;
		String secret = new BigInteger(130, random).toString(32);
		clients.put(clientId, new Client(secret, null));
		Map<String, Object> credentials = new HashMap<>();
		credentials.put("clientId", clientId);
		credentials.put("clientSecret", secret);
		credentials.put("repositoryUrl", base() + "/upload/cloud");
		credentials.put("verificationUrl", base() + "/verify");
		credentials.put("bootstrapInfo", "bootstrap-" + deviceId);
		respond(exchange, 200, mapper.writeValueAsString(credentials));
	}

	// certificate-based enrollment: JSON with a PKCS#10 CSR; the test CA signs it for a device that knows its secret
	private void enrollCertificateBased(HttpExchange exchange, Request request) throws Exception {
		JsonNode payload = mapper.readTree(request.body);
		String deviceId = payload.path("deviceId").asText();
		String secret = deviceSecrets.get(deviceId);
		if (secret == null || !secret.equals(payload.path("sharedSecret").asText())) {
			respond(exchange, 401, error(401, "Unauthorized", "Unknown device or wrong shared secret", exchange));
			return;
		}
		String pem = new String(Base64.getUrlDecoder().decode(payload.path("csr").asText()), StandardCharsets.US_ASCII);
		PKCS10CertificationRequest csr;
		try (PEMParser parser = new PEMParser(new StringReader(pem))) {
			csr = (PKCS10CertificationRequest) parser.readObject();
		}
		if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))
				|| !deviceId.equals(IETFUtils.valueToString(csr.getSubject().getRDNs(BCStyle.CN)[0].getFirst().getValue()))) {
			respond(exchange, 400, error(400, "Bad Request", "CSR signature or subject does not match", exchange));
			return;
		}
		PublicKey devicePublic = new JcaPKCS10CertificationRequest(csr).getPublicKey();
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
				new X500Principal(caCert.getSubjectX500Principal().getName()), new BigInteger(64, random),
				new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L),
				new X500Principal(csr.getSubject().toString()), devicePublic)
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
		String clientId = "device-" + deviceId;
		clients.put(clientId, new Client(null, cert.getPublicKey()));
		byte[] leaf = cert.getEncoded();
		byte[] ca = caCert.getEncoded();
		byte[] chain = Arrays.copyOf(leaf, leaf.length + ca.length);
		System.arraycopy(ca, 0, chain, leaf.length, ca.length);
		Map<String, Object> credentials = new HashMap<>();
		credentials.put("cert", Base64.getEncoder().encodeToString(chain));
		credentials.put("uaaUrl", base());
		credentials.put("deviceUUID", UUID.nameUUIDFromBytes(deviceId.getBytes(StandardCharsets.UTF_8)).toString());
		credentials.put("clientId", clientId);
		credentials.put("repositoryUrl", base() + "/upload/cloud");
		credentials.put("bootstrapInfo", "bootstrap-" + deviceId);
		respond(exchange, 200, mapper.writeValueAsString(credentials));
	}

	// callback URLs handed out with commands: authorized PUTs only
	private void callback(HttpExchange exchange, Request request) throws IOException {
		if (!callbacks.contains(request.path)) {
			respond(exchange, 404, error(404, "Not Found", "No such callback", exchange));
		} else if (!"PUT".equals(request.method)) {
			respond(exchange, 405, error(405, "Method Not Allowed", request.method, exchange));
		} else if (grantedScopes(request.authorization) == null) {
			respond(exchange, 401, error(401, "Unauthorized", "Invalid access token", exchange));
		} else {
			respond(exchange, 204, null);
		}
	}

	// configuration uploads: the cloud repository needs a token, the extra repository names the device
	private void upload(HttpExchange exchange, Request request) throws IOException {
		if (!"POST".equals(request.method) || Multipart.part(request.parts, "file") == null) {
			respond(exchange, 400, error(400, "Bad Request", "A multipart POST with a file part is required", exchange));
		} else if (request.path.equals("/upload/cloud") && grantedScopes(request.authorization) == null) {
			respond(exchange, 401, error(401, "Unauthorized", "Invalid access token", exchange));
		} else if (request.path.equals("/upload/extra") && request.part("deviceid") == null) {
			respond(exchange, 400, error(400, "Bad Request", "deviceid is required", exchange));
		} else if (!request.path.equals("/upload/cloud") && !request.path.equals("/upload/extra")) {
			respond(exchange, 404, error(404, "Not Found", "No such repository", exchange));
		} else {
			respond(exchange, 202, null);
		}
	}

	// the data river's save endpoint
	private void save(HttpExchange exchange, Request request) throws IOException {
		if (grantedScopes(request.authorization) == null) {
			respond(exchange, 401, error(401, "Unauthorized", "Invalid access token", exchange));
			return;
		}
		for (String required : new String[] {"transferId", "riverName", "contentType", "timestamp", "data"}) {
			if (Multipart.part(request.parts, required) == null) {
				respond(exchange, 400, error(400, "Bad Request", required + " is required", exchange));
				return;
			}
		}
		respond(exchange, 200, "{\"saved\":\"" + request.part("transferId") + "\",\"bytes\":"
				+ Multipart.part(request.parts, "data").data.length + "}");
	}

	private String error(int status, String error, String message, HttpExchange exchange) {
		Map<String, Object> body = new HashMap<>();
		body.put("timestamp", System.currentTimeMillis());
		body.put("status", status);
		body.put("error", error);
		body.put("message", message);
		body.put("path", exchange.getRequestURI().getPath());
		try {
			return mapper.writeValueAsString(body);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> form(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static void respond(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		if (body != null) {
			exchange.getResponseHeaders().set("Content-Type", "application/json");
		}
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		}
	}
}
