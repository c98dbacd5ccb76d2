/*
 * Tests SecurityUtils wired to a SecurityConfigAdmin, with both using the same mocked
 * ConfigurationAdmin from a ConfigStore. Values seeded with store.put are therefore what the code
 * reads, and what it writes back lands in store.properties. One test checks binding a
 * configuration to a given bundle location. The other takes a secret from plain text through
 * encryption in place and decryption, then checks a signature made with the device key.
 */
package com.ge.dspmicro.security.admin.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.testutil.ConfigStore;
import com.ge.dspmicro.testutil.Keytool;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Signature;

import org.junit.Test;

public class SecurityUtilsTest {

	private static final String PID = "com.ge.dspmicro.predixcloud.identity";
	private static final String SECRET_KEY = PID + ".uaa.clientsecret";

	private ConfigStore store;

	/**
	 * Replaces store on every call, so each test must call this before its first store.put.
	 */
	private ISecurityUtils securityUtils() throws Exception {
		store = new ConfigStore();
		SecurityConfigAdmin securityConfigAdmin = new SecurityConfigAdmin();
		securityConfigAdmin.setConfigAdmin(store.admin);
		SecurityUtils utils = new SecurityUtils();
		utils.setConfigAdmin(store.admin);
		utils.setSecurityConfigAdmin(securityConfigAdmin);
		return utils;
	}

	@Test
	public void testBindConfigurationToBundle() throws Exception {
		ISecurityUtils utils = securityUtils();
		store.put(PID, "some.key", "value");

		utils.bindConfigurationToBundle(PID, "file:bundles/013_impl.jar");

		assertEquals("file:bundles/013_impl.jar", store.locations.get(PID));
		// the one-argument form would bind the configuration to the caller's own bundle
		verify(store.admin, never()).getConfiguration(anyString());
	}

	@Test
	public void testSecretEncryptedInPlaceAndDeviceKeySigns() throws Exception {
		ISecurityUtils utils = securityUtils();
		// The temporary directory is created under target relative to the working directory, and
		// creation fails if target does not exist. The key pair gets alias "1".
		File keyStore = new File(Files.createTempDirectory(Paths.get("target"), "keys").toFile(), "default.p12");
		Keytool.genKeyPair(keyStore, "storepw", "1", "device");
		store.put(PID, SECRET_KEY, "s3cret");

		// no default keystore configured: the value stays in plain text
		assertFalse(utils.encryptConfigPropertyWithStatus(PID, SECRET_KEY));
		// Without a configured default keystore there is no device key, so sign must throw
		// GeneralSecurityException.
		try {
			utils.sign(new byte[] { 1 }, "SHA256withRSA");
			fail("signed without a device key");
		} catch (GeneralSecurityException expected) {
		}

		// The alias "1" and the password match the key pair generated above, so the stored secret
		// can now be encrypted and data signed.
		store.put(SecurityConfigAdmin.SERVICE_PID, "com.ge.dspmicro.securityadmin.default.keystore.path", keyStore.getAbsolutePath(),
				"com.ge.dspmicro.securityadmin.default.keystore.type", "PKCS12",
				"com.ge.dspmicro.securityadmin.default.keystore.password", "storepw",
				"com.ge.dspmicro.securityadmin.default.keystore.alias", "1",
				"com.ge.dspmicro.securityadmin.default.keystore.aliasPassword", "storepw");

		// Encryption reports true only on the first call. The stored value then starts with
		// "{AES}" and no longer holds the plain text, so a second call reports false.
		assertTrue(utils.encryptConfigPropertyWithStatus(PID, SECRET_KEY));
		String stored = (String) store.properties.get(PID).get(SECRET_KEY);
		assertTrue(stored, stored.startsWith("{AES}") && !stored.contains("s3cret"));
		assertFalse("already encrypted", utils.encryptConfigPropertyWithStatus(PID, SECRET_KEY));
		assertArrayEquals("s3cret".toCharArray(), utils.getDecryptedConfigProperty(PID, SECRET_KEY));

		byte[] data = "header.payload".getBytes(StandardCharsets.US_ASCII);
		byte[] signature = utils.sign(data, "SHA256withRSA");
		// The signature is checked with the public key read from the same PKCS12 file under alias
		// "1".
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStore)) {
			ks.load(in, "storepw".toCharArray());
		}
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(ks.getCertificate("1").getPublicKey());
		verifier.update(data);
		assertTrue(verifier.verify(signature));
	}
}
