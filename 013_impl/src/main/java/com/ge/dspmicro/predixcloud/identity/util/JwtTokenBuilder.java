package com.ge.dspmicro.predixcloud.identity.util;

import com.ge.dspmicro.security.admin.api.ISecurityUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Builds a signed JWT in compact form (header.payload.signature, base64url without padding). The
 * signature is made with the device key through {@link ISecurityUtils}.
 */
public class JwtTokenBuilder {
	private static final ObjectMapper _mapper = new ObjectMapper();
	private static final String ALG_RS256 = "RS256";
	private static final String SIGNATURE_ALGORITHM_RS256 = "SHA256withRSA";

	private final ISecurityUtils securityUtils;
	private String alg;
	/**
	 * Insertion ordered, so the payload lists the claims in the order they were set. A repeated
	 * name keeps its first position but takes the new value.
	 */
	private final Map<String, Object> claims = new LinkedHashMap<>();

	/**
	 * @param securityUtils signs the token
	 */
	public JwtTokenBuilder(ISecurityUtils securityUtils) {
		this.securityUtils = securityUtils;
	}

	/**
	 * @param alg the JWS algorithm; RS256 is supported
	 */
	public JwtTokenBuilder setAlg(String alg) {
		this.alg = alg;
		return this;
	}

	public JwtTokenBuilder setAudience(String audience) {
		return addClaim("aud", audience);
	}

	/**
	 * @param expiration seconds since the epoch
	 */
	public JwtTokenBuilder setExpiration(long expiration) {
		// Stored as a number, not a string, because exp is a JSON numeric date; e.g. 1700000300
		// stays unquoted.
		claims.put("exp", expiration);
		return this;
	}

	public JwtTokenBuilder setIssuer(String issuer) {
		return addClaim("iss", issuer);
	}

	public JwtTokenBuilder setSubject(String subject) {
		return addClaim("sub", subject);
	}

	/**
	 * Sets a claim, replacing an earlier value of the same name.
	 */
	public JwtTokenBuilder addClaim(String name, String value) {
		claims.put(name, value);
		return this;
	}

	/**
	 * @return the signed token
	 * @throws IllegalStateException if the algorithm is not supported or the token cannot be signed
	 */
	public String buildToken() {
		// Checked before anything is encoded, so a null or different algorithm never reaches the
		// signer.
		if (!ALG_RS256.equals(alg)) {
			throw new IllegalStateException("Unsupported JWT algorithm " + alg);
		}
		Map<String, Object> header = new LinkedHashMap<>();
		header.put("alg", alg);
		header.put("typ", "JWT");
		try {
			// The signature covers exactly the ASCII bytes of header and payload joined by a dot.
			// Changing the separator or the encoding breaks verification.
			String signingInput = encode(_mapper.writeValueAsBytes(header)) + "." + encode(_mapper.writeValueAsBytes(claims));
			byte[] signature = securityUtils.sign(signingInput.getBytes(StandardCharsets.US_ASCII), SIGNATURE_ALGORITHM_RS256);
			return signingInput + "." + encode(signature);
		} catch (IOException | GeneralSecurityException e) {
			throw new IllegalStateException("Unable to sign the JWT", e);
		}
	}

	private static String encode(byte[] bytes) {
		// Compact JWS needs the URL-safe alphabet without padding; e.g. 4 input bytes give 6
		// characters instead of 8 ending in "==".
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}
}
