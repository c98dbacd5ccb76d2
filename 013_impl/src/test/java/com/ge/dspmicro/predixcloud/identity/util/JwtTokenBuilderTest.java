/*
 * Builds an RS256 token with JwtTokenBuilder, using a stub ISecurityUtils that signs with a fresh
 * RSA key pair. The test splits the compact token, decodes the header and claims with a base64url
 * decoder and Jackson, and verifies the signature over "header.payload" with the public key. Only
 * sign matters to the builder; the other stubbed methods do nothing or return null or false.
 */
package com.ge.dspmicro.predixcloud.identity.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ge.dspmicro.security.admin.api.ISecurityUtils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Dictionary;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

public class JwtTokenBuilderTest {

	@Test
	public void tokenIsSignedWithTheDeviceKeyAndCarriesTheClaims() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// A new 2048-bit key is made on each run, so each SHA256withRSA signature is 256 bytes,
		// the modulus length.
		generator.initialize(2048);
		final KeyPair deviceKey = generator.generateKeyPair();
		ISecurityUtils securityUtils = new ISecurityUtils() {
			@Override
			public byte[] sign(byte[] data, String signatureAlgorithm) throws GeneralSecurityException {
				Signature signature = Signature.getInstance(signatureAlgorithm);
				signature.initSign(deviceKey.getPrivate());
				signature.update(data);
				return signature.sign();
			}

			@Override
			public void bindConfigurationToBundle(String pid, String bundleLocation) {
			}

			@Override
			public Dictionary<String, Object> cloneConfigurationsProperties(Dictionary<String, Object> properties) {
				return null;
			}

			@Override
			public boolean encryptConfigPropertyWithStatus(String pid, String key) {
				return false;
			}

			@Override
			public char[] getDecryptedConfigProperty(String pid, String key) {
				return null;
			}
		};

		JwtTokenBuilder builder = new JwtTokenBuilder(securityUtils).setAlg("RS256").setAudience("https://127.0.0.1/oauth/token")
				.setExpiration(1700000300L).setIssuer("client1").setSubject("asdid1");
		builder.addClaim("tenant_id", "tenant1");
		// split takes a regular expression, so the dot is escaped. Base64url text contains no
		// dots, so a well-formed token gives exactly three parts.
		String[] parts = builder.buildToken().split("\\.");

		assertEquals(3, parts.length);
		Base64.Decoder decoder = Base64.getUrlDecoder();
		ObjectMapper mapper = new ObjectMapper();
		assertEquals("RS256", mapper.readValue(decoder.decode(parts[0]), Map.class).get("alg"));
		Map<?, ?> claims = mapper.readValue(decoder.decode(parts[1]), Map.class);
		assertEquals("https://127.0.0.1/oauth/token", claims.get("aud"));
		// Jackson may read the number as Integer or Long depending on its size, so the claim is
		// compared through Number.longValue.
		assertEquals(1700000300L, ((Number) claims.get("exp")).longValue());
		assertEquals("client1", claims.get("iss"));
		assertEquals("asdid1", claims.get("sub"));
		assertEquals("tenant1", claims.get("tenant_id"));

		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(deviceKey.getPublic());
		// The verified input is the first two parts joined by a dot and encoded as ASCII, as
		// buildToken signs it; changing either part makes verify return false.
		verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
		assertTrue(verifier.verify(decoder.decode(parts[2])));
	}
}
