/*
 * Builds a form-encoded POST for each token request, sends it on the one Apache client made at
 * activation, and returns the parsed OAuth response only when the server answers 200 with an
 * access_token. Building failures, connection errors and unreadable bodies surface as
 * HttpException; a status other than 200 raises HttpWithStatusCodeException with that code.
 */
package com.ge.dspmicro.httpclient.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.device.api.clientidentity.AuthMode;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.httpclient.api.HttpWithStatusCodeException;
import com.ge.dspmicro.httpclient.api.ITokenRequester;
import com.ge.dspmicro.httpclient.api.OAuthSuccessResponse;
import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Gets OAuth access tokens from the token URL of the client identity. In the CLIENT_CREDENTIALS
 * mode it sends the client credentials grant with the client id and secret as basic
 * authentication; in the JWT mode the JWT bearer grant (RFC 7523) with the identity's signed
 * assertion. Asked scopes go in the scope parameter, space separated.
 */
@Component(name = "com.ge.dspmicro.httpclient.tokenrequester", provide = ITokenRequester.class,
		configurationPolicy = ConfigurationPolicy.ignore)
public class TokenRequester implements ITokenRequester {

	static final String JWT_BEARER_GRANT = "urn:ietf:params:oauth:grant-type:jwt-bearer";

	/**
	 * Fields of the token JSON that OAuthSuccessResponse does not have are ignored instead of
	 * failing the parse.
	 */
	private static final ObjectMapper _mapper = new ObjectMapper()
			.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private IClientIdentity clientIdentity;
	private ISSLContextFactoryService sslContextFactory;
	private CloseableHttpClient httpClient;

	@Activate
	public void activate() {
		// One client serves all token requests; the SSL context factory is bound before
		// activation, and an exception from createClientSSLContext here fails the activation.
		httpClient = HttpClients.custom().setSSLContext(sslContextFactory.createClientSSLContext()).build();
	}

	@Deactivate
	public void deactivate() throws IOException {
		httpClient.close();
	}

	@Override
	public OAuthSuccessResponse requestAccessToken(List<String> scopes) throws HttpException {
		// The URL is read from the identity on every call, and a missing one fails before anything
		// is sent.
		URL tokenUrl = clientIdentity.getOAuthTokenURL();
		if (tokenUrl == null) {
			throw new HttpException("No OAuth token URL configured");
		}
		HttpPost request;
		try {
			request = new HttpPost(tokenUrl.toURI());
			List<NameValuePair> form = new ArrayList<NameValuePair>();
			// JWT mode sends the signed assertion and client id in the form with no Authorization
			// header; every other mode, not only CLIENT_CREDENTIALS, uses the client credentials
			// grant with Basic authentication.
			if (clientIdentity.getAuthMode() == AuthMode.JWT) {
				form.add(new BasicNameValuePair("grant_type", JWT_BEARER_GRANT));
				form.add(new BasicNameValuePair("assertion", clientIdentity.constructJWTBearerToken()));
				form.add(new BasicNameValuePair("client_id", clientIdentity.getClientId()));
			} else {
				form.add(new BasicNameValuePair("grant_type", "client_credentials"));
				request.setHeader(HttpHeaders.AUTHORIZATION, basicAuthorization(clientIdentity.getClientId(),
						clientIdentity.getClientSecret()));
			}
			if (scopes != null && !scopes.isEmpty()) {
				// Scopes [read, write] give the single value read write, form-encoded; null or
				// empty scopes send no scope parameter.
				form.add(new BasicNameValuePair("scope", String.join(" ", scopes)));
			}
			request.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
		} catch (Exception e) {
			// not enrolled (the identity throws), or a token URL that is no URI
			throw new HttpException("Cannot build the token request: " + e.getMessage(), e);
		}

		// The response is closed by try-with-resources however this block ends.
		try (CloseableHttpResponse response = httpClient.execute(request)) {
			HttpEntity entity = response.getEntity();
			String body = entity == null ? null : EntityUtils.toString(entity, StandardCharsets.UTF_8);
			int status = response.getStatusLine().getStatusCode();
			// Only 200 counts as success, so even 201 fails; the message is the body when it has
			// text, else the reason phrase, e.g. Unauthorized for an empty 401.
			if (status != HttpStatus.SC_OK) {
				throw new HttpWithStatusCodeException(status, body != null && !body.isEmpty() ? body
						: response.getStatusLine().getReasonPhrase());
			}
			// A missing body, a JSON null or a response without access_token all end in the same
			// HttpException.
			OAuthSuccessResponse token = body == null ? null : _mapper.readValue(body, OAuthSuccessResponse.class);
			if (token == null || token.getAccess_token() == null) {
				throw new HttpException("The token response holds no access token");
			}
			return token;
		} catch (IOException e) {
			// Connection failures and unparsable JSON land here with the token URL in the message.
			throw new HttpException("Token request to " + tokenUrl + " failed: " + e.getMessage(), e);
		}
	}

	private static String basicAuthorization(String clientId, char[] secret) {
		// Client id dev with secret sec gives Basic followed by the Base64 of dev:sec encoded as
		// UTF-8.
		return "Basic " + Base64.getEncoder().encodeToString((clientId + ":" + new String(secret)).getBytes(StandardCharsets.UTF_8));
	}

	@Reference
	public void setClientIdentity(IClientIdentity clientIdentity) {
		this.clientIdentity = clientIdentity;
	}

	public void unsetClientIdentity(IClientIdentity clientIdentity) {
		this.clientIdentity = null;
	}

	@Reference
	public void setSslContextFactory(ISSLContextFactoryService sslContextFactory) {
		this.sslContextFactory = sslContextFactory;
	}

	public void unsetSslContextFactory(ISSLContextFactoryService sslContextFactory) {
		this.sslContextFactory = null;
	}
}
