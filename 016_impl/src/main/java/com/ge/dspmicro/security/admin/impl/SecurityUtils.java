/*
 * Reads and rewrites Configuration Admin properties and the keystore file named by the security
 * admin properties. Encrypting and decrypting both fetch the configuration, then ask configKey for
 * the AES key; configKey goes through loadKeyStore, so the keystore file is reread on every call,
 * and signing reads it the same way. That file is the only state shared between calls, and
 * configKey may rewrite it, so the two synchronized property methods keep key creation and key use
 * on this instance from interleaving. Both service references must be bound first, since every
 * method except the dictionary copy uses one of them without a null check.
 */
package com.ge.dspmicro.security.admin.impl;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.security.admin.api.ISecurityConfigAdmin;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Security helpers for the components: binds configurations to bundles, copies configuration
 * dictionaries, keeps secret configuration values encrypted and signs with the device key.
 * <p>
 * Encrypted values are stored as {@value #ENCRYPTED_PREFIX} + Base64(IV + AES-GCM cipher text). The AES
 * key is a secret-key entry ({@value #CONFIG_KEY_ALIAS}) of the default keystore of the security admin,
 * created on first use; a keystore type that holds no secret keys (JKS) leaves values in plain text.
 * The device key is the default keystore's entry named by the default alias.
 * </p>
 */
@Component(name = "com.ge.dspmicro.securityadmin.utils", provide = ISecurityUtils.class,
		configurationPolicy = ConfigurationPolicy.ignore)
public class SecurityUtils implements ISecurityUtils {

	/**
	 * Marks a stored value as encrypted: a value that already starts with it is never encrypted
	 * again, and a value without it is returned as plain text by the decrypt method.
	 */
	static final String ENCRYPTED_PREFIX = "{AES}";
	static final String CONFIG_KEY_ALIAS = "com.ge.dspmicro.config.key";

	/**
	 * Keys of the security admin properties that locate the default keystore and the device key
	 * entry; each is read through securityConfigAdmin on every use, never cached.
	 */
	private static final String KEYSTORE_PATH = "com.ge.dspmicro.securityadmin.default.keystore.path";
	private static final String KEYSTORE_TYPE = "com.ge.dspmicro.securityadmin.default.keystore.type";
	private static final String KEYSTORE_PASSWORD = "com.ge.dspmicro.securityadmin.default.keystore.password";
	private static final String KEY_ALIAS = "com.ge.dspmicro.securityadmin.default.keystore.alias";
	private static final String KEY_ALIAS_PASSWORD = "com.ge.dspmicro.securityadmin.default.keystore.aliasPassword";
	/**
	 * GCM with a 96-bit IV and a 128-bit tag: a 5-byte value becomes 12 IV bytes + 5 cipher bytes
	 * + 16 tag bytes = 33 bytes, which is 44 Base64 characters, or 49 with the prefix.
	 */
	private static final String CIPHER = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;

	private static Logger _logger = LoggerFactory.getLogger(SecurityUtils.class);

	/**
	 * One generator supplies both the IVs and the AES key generation.
	 */
	private final SecureRandom random = new SecureRandom();
	private ConfigurationAdmin configAdmin;
	private ISecurityConfigAdmin securityConfigAdmin;

	@Override
	public void bindConfigurationToBundle(String pid, String bundleLocation) {
		try {
			// the two-argument form neither creates a binding to this bundle nor checks the location
			Configuration configuration = configAdmin.getConfiguration(pid, null);
			// A location that already matches is left alone, so setBundleLocation is called only
			// when the binding differs; bundleLocation must not be null, because equals is called
			// on it.
			if (!bundleLocation.equals(configuration.getBundleLocation())) {
				configuration.setBundleLocation(bundleLocation);
			}
		} catch (IOException e) {
			// Failures are logged and swallowed, so callers get no signal that the binding did not
			// happen.
			_logger.error("Cannot bind configuration " + pid + " to " + bundleLocation, e);
		}
	}

	@Override
	public Dictionary<String, Object> cloneConfigurationsProperties(Dictionary<String, Object> properties) {
		// A new Hashtable, so null keys or values cannot be put into it; a null input gives an
		// empty dictionary. The value objects are shared with the input, not copied.
		Dictionary<String, Object> copy = new Hashtable<String, Object>();
		if (properties != null) {
			for (Enumeration<String> keys = properties.keys(); keys.hasMoreElements();) {
				String key = keys.nextElement();
				copy.put(key, properties.get(key));
			}
		}
		return copy;
	}

	@Override
	public synchronized boolean encryptConfigPropertyWithStatus(String pid, String key) {
		try {
			// getConfiguration returns a configuration even for an unknown PID; its properties
			// stay null until it has been updated once, which the null check below covers.
			Configuration configuration = configAdmin.getConfiguration(pid, null);
			Dictionary<String, Object> props = configuration.getProperties();
			Object value = props == null ? null : props.get(key);
			// Absent, empty and already prefixed values return false without touching the
			// configuration, so a repeated call still leaves the value encrypted only once.
			// Non-string values are encrypted in their toString form and come back as a string.
			if (value == null || value.toString().isEmpty() || value.toString().startsWith(ENCRYPTED_PREFIX)) {
				return false;
			}
			// Passing true creates and stores the AES key on first use; null here means no default
			// keystore is configured.
			SecretKey secretKey = configKey(true);
			if (secretKey == null) {
				return false;
			}
			// Each encryption gets a fresh random IV, because GCM must not reuse an IV under the
			// same key; the IV is therefore stored with the cipher text.
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(128, iv));
			byte[] cipherText = cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8));
			// The layout is the IV followed by the cipher text, with GCM's tag at its end; the
			// decrypt method splits the array at IV_LENGTH in the same order.
			byte[] stored = new byte[iv.length + cipherText.length];
			System.arraycopy(iv, 0, stored, 0, iv.length);
			System.arraycopy(cipherText, 0, stored, iv.length, cipherText.length);
			props.put(key, ENCRYPTED_PREFIX + Base64.getEncoder().encodeToString(stored));
			// update persists the whole dictionary, replacing the plain value with the prefixed
			// one.
			configuration.update(props);
			return true;
		} catch (IOException | GeneralSecurityException e) {
			_logger.warn("Property " + key + " of " + pid + " stays in plain text: " + e);
			return false;
		}
	}

	@Override
	public synchronized char[] getDecryptedConfigProperty(String pid, String key) {
		try {
			Dictionary<String, Object> props = configAdmin.getConfiguration(pid, null).getProperties();
			Object value = props == null ? null : props.get(key);
			// A missing configuration or property gives null, while an unprefixed value is
			// returned as it is, so callers can read plain and encrypted values the same way.
			if (value == null) {
				return null;
			}
			String text = value.toString();
			if (!text.startsWith(ENCRYPTED_PREFIX)) {
				return text.toCharArray();
			}
			// Passing false means decryption never creates a key, since a new key could not open
			// values sealed with an earlier one.
			SecretKey secretKey = configKey(false);
			if (secretKey == null) {
				throw new GeneralSecurityException("No key to decrypt with");
			}
			byte[] stored = Base64.getDecoder().decode(text.substring(ENCRYPTED_PREFIX.length()));
			Cipher cipher = Cipher.getInstance(CIPHER);
			// The first IV_LENGTH bytes form the IV; a stored array shorter than that makes the
			// spec throw IllegalArgumentException, which is caught below together with bad Base64.
			cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, stored, 0, IV_LENGTH));
			// doFinal checks the GCM tag and throws AEADBadTagException for an altered value or a
			// different key, which surfaces as an IllegalStateException.
			byte[] plain = cipher.doFinal(stored, IV_LENGTH, stored.length - IV_LENGTH);
			CharBuffer chars = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(plain));
			// The plain bytes are wiped once they have been decoded into chars.
			Arrays.fill(plain, (byte) 0);
			// The decoder's backing array can be longer than its content; copying only up to limit
			// drops the unused tail.
			return Arrays.copyOf(chars.array(), chars.limit());
		} catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
			throw new IllegalStateException("Cannot decrypt property " + key + " of " + pid, e);
		}
	}

	@Override
	public byte[] sign(byte[] data, String signatureAlgorithm) throws GeneralSecurityException {
		String alias = securityConfigAdmin.getProperty(KEY_ALIAS);
		String aliasPassword = securityConfigAdmin.getProperty(KEY_ALIAS_PASSWORD);
		// An empty alias counts as unconfigured, but an empty alias password is accepted.
		if (alias == null || alias.isEmpty() || aliasPassword == null) {
			throw new GeneralSecurityException("No device key configured");
		}
		KeyStore keyStore = loadKeyStore();
		if (keyStore == null) {
			throw new GeneralSecurityException("No default keystore configured");
		}
		// getKey returns null for a missing alias or a certificate-only entry, and a wrong
		// password throws UnrecoverableKeyException; the type check below rejects both null and
		// secret keys.
		Key key = keyStore.getKey(alias, aliasPassword.toCharArray());
		if (!(key instanceof PrivateKey)) {
			throw new GeneralSecurityException("No private key under alias " + alias);
		}
		// The algorithm must fit the key type, for example SHA256withRSA for an RSA key, or
		// initSign throws InvalidKeyException.
		Signature signature = Signature.getInstance(signatureAlgorithm);
		signature.initSign((PrivateKey) key);
		signature.update(data);
		return signature.sign();
	}

	// The configuration encryption key of the default keystore; created and stored when missing if
	// create is set. Null when no default keystore is configured.
	private SecretKey configKey(boolean create) throws IOException, GeneralSecurityException {
		KeyStore keyStore = loadKeyStore();
		if (keyStore == null) {
			return null;
		}
		// The entry is protected with the keystore password itself, so no separate entry password
		// has to be configured.
		char[] password = securityConfigAdmin.getProperty(KEYSTORE_PASSWORD).toCharArray();
		Key key = keyStore.getKey(CONFIG_KEY_ALIAS, password);
		// A missing alias gives null and falls through, either to key creation or to a null
		// result.
		if (key instanceof SecretKey) {
			return (SecretKey) key;
		}
		if (!create) {
			return null;
		}
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		generator.init(256, random);
		SecretKey secretKey = generator.generateKey();
		// Any existing entry under the alias is replaced. The whole keystore, all its other
		// entries included, is then written back over the file it was read from, with the same
		// password.
		keyStore.setEntry(CONFIG_KEY_ALIAS, new KeyStore.SecretKeyEntry(secretKey), new KeyStore.PasswordProtection(password));
		try (OutputStream out = new FileOutputStream(keyStoreFile())) {
			keyStore.store(out, password);
		}
		return secretKey;
	}

	/**
	 * Returns null when the path is absent or empty or the password is absent; an empty password
	 * is allowed. A configured path whose file cannot be read throws instead of returning null.
	 */
	private KeyStore loadKeyStore() throws GeneralSecurityException {
		String path = securityConfigAdmin.getProperty(KEYSTORE_PATH);
		String password = securityConfigAdmin.getProperty(KEYSTORE_PASSWORD);
		if (path == null || path.isEmpty() || password == null) {
			return null;
		}
		String type = securityConfigAdmin.getProperty(KEYSTORE_TYPE);
		// An absent or empty type falls back to the runtime's default keystore type.
		KeyStore keyStore = KeyStore.getInstance(type == null || type.isEmpty() ? KeyStore.getDefaultType() : type);
		try (InputStream in = new FileInputStream(keyStoreFile())) {
			keyStore.load(in, password.toCharArray());
		} catch (IOException e) {
			throw new GeneralSecurityException("Cannot read the default keystore", e);
		}
		return keyStore;
	}

	/**
	 * Loading and storing both go through this method, so a generated key is written to the same
	 * file that later loads read.
	 */
	private File keyStoreFile() {
		return DataFolder.resolve(securityConfigAdmin.getProperty(KEYSTORE_PATH));
	}

	/**
	 * Bound by the component runtime before the component is used; the matching unset method
	 * clears the field.
	 */
	@Reference
	public void setConfigAdmin(ConfigurationAdmin configAdmin) {
		this.configAdmin = configAdmin;
	}

	public void unsetConfigAdmin(ConfigurationAdmin configAdmin) {
		this.configAdmin = null;
	}

	@Reference
	public void setSecurityConfigAdmin(ISecurityConfigAdmin securityConfigAdmin) {
		this.securityConfigAdmin = securityConfigAdmin;
	}

	public void unsetSecurityConfigAdmin(ISecurityConfigAdmin securityConfigAdmin) {
		this.securityConfigAdmin = null;
	}
}
