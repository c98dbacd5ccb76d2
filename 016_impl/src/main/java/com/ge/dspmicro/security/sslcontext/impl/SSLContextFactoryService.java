/*
 * createClientSSLContext builds a TLS context in one pass. loadKeyStore reads the client keystore,
 * a SunX509 key manager factory turns it into key managers, and each manager may be wrapped in
 * AliasKeyManager to pin the client alias; the truststore goes to the default trust manager
 * factory. Every setting is read through property, which adds the prefix and maps empty values to
 * null, so an empty setting counts as unset. The service reference is the only state kept, and
 * every failure is rethrown as an IllegalStateException.
 */
package com.ge.dspmicro.security.sslcontext.impl;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.security.admin.api.ISecurityConfigAdmin;
import com.ge.dspmicro.security.admin.impl.DataFolder;
import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

/**
 * Builds client SSL contexts from the security admin properties (configuration
 * com.ge.dspmicro.securityadmin): the client keystore with its key manager alias and password, and the
 * client truststore. Without a keystore the context presents no client certificate; without a
 * truststore it trusts the Java runtime's CAs. The properties are read on every call, so a context
 * made after an enrollment uses the new client key.
 */
@Component(name = "com.ge.dspmicro.securityadmin.sslcontext", provide = ISSLContextFactoryService.class,
		configurationPolicy = ConfigurationPolicy.ignore)
public class SSLContextFactoryService implements ISSLContextFactoryService {

	private static final String PREFIX = "com.ge.dspmicro.securityadmin.sslcontext.client.";

	private ISecurityConfigAdmin securityConfigAdmin;

	@Override
	public SSLContext createClientSSLContext() {
		try {
			KeyManager[] keyManagers = null;
			KeyStore keyStore = loadKeyStore("keystore");
			if (keyStore != null) {
				// The key password falls back to the keystore password, then to an empty array.
				// With keymanager.password unset and keystore.password "p1", every key is
				// recovered with "p1".
				String keyPassword = property("keymanager.password");
				if (keyPassword == null) {
					keyPassword = property("keystore.password");
				}
				// SunX509 names its entries by their keystore aliases, which AliasKeyManager relies on
				KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
				// SunX509 recovers every key in the store with this one password; a key protected
				// with a different password makes init throw UnrecoverableKeyException.
				kmf.init(keyStore, keyPassword == null ? new char[0] : keyPassword.toCharArray());
				keyManagers = kmf.getKeyManagers();
				String alias = property("keymanager.alias");
				// Without an alias, the factory's own choice of client key applies.
				if (alias != null) {
					// Every X509 key manager from the factory is wrapped, and any other entries in
					// the array are kept as they are.
					for (int i = 0; i < keyManagers.length; i++) {
						if (keyManagers[i] instanceof X509KeyManager) {
							keyManagers[i] = new AliasKeyManager((X509KeyManager) keyManagers[i], alias);
						}
					}
				}
			}
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// a null keystore selects the runtime's default CAs
			tmf.init(loadKeyStore("truststore"));

			SSLContext context = SSLContext.getInstance("TLS");
			// A null random selects the default SecureRandom.
			context.init(keyManagers, tmf.getTrustManagers(), null);
			return context;
		} catch (GeneralSecurityException | IOException e) {
			throw new IllegalStateException("Cannot create the client SSL context: " + e.getMessage(), e);
		}
	}

	/**
	 * store is "keystore" or "truststore" and selects the property group, for example
	 * truststore.path, truststore.type and truststore.password. No path gives null; a path whose
	 * file is missing throws FileNotFoundException, which is an IOException.
	 */
	private KeyStore loadKeyStore(String store) throws GeneralSecurityException, IOException {
		String path = property(store + ".path");
		if (path == null) {
			return null;
		}
		String type = property(store + ".type");
		String password = property(store + ".password");
		KeyStore keyStore = KeyStore.getInstance(type == null ? KeyStore.getDefaultType() : type);
		try (InputStream in = new FileInputStream(DataFolder.resolve(path))) {
			// A missing password is passed as null, not as an empty array.
			keyStore.load(in, password == null ? null : password.toCharArray());
		}
		return keyStore;
	}

	// null for an absent or empty property
	private String property(String key) {
		String value = securityConfigAdmin.getProperty(PREFIX + key);
		return value == null || value.isEmpty() ? null : value;
	}

	@Reference
	public void setSecurityConfigAdmin(ISecurityConfigAdmin securityConfigAdmin) {
		this.securityConfigAdmin = securityConfigAdmin;
	}

	public void unsetSecurityConfigAdmin(ISecurityConfigAdmin securityConfigAdmin) {
		this.securityConfigAdmin = null;
	}

	/**
	 * Presents the configured alias as the client certificate.
	 */
	private static class AliasKeyManager extends X509ExtendedKeyManager {
		/**
		 * The factory's manager, which still supplies the keys, chains and server-side choices.
		 */
		private final X509KeyManager delegate;
		private final String alias;

		AliasKeyManager(X509KeyManager delegate, String alias) {
			this.delegate = delegate;
			this.alias = alias;
		}

		/**
		 * Returns the configured alias whatever key types or issuers the server asks for; the
		 * chain and key for that alias then come from the delegate.
		 */
		@Override
		public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
			return alias;
		}

		/**
		 * Overridden as well, because X509ExtendedKeyManager returns null here by default, which
		 * would send no certificate on SSLEngine connections.
		 */
		@Override
		public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
			return alias;
		}

		/**
		 * Alias listing and server-side selection are passed through unchanged.
		 */
		@Override
		public String[] getClientAliases(String keyType, Principal[] issuers) {
			return delegate.getClientAliases(keyType, issuers);
		}

		@Override
		public String[] getServerAliases(String keyType, Principal[] issuers) {
			return delegate.getServerAliases(keyType, issuers);
		}

		@Override
		public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
			return delegate.chooseServerAlias(keyType, issuers, socket);
		}

		@Override
		public X509Certificate[] getCertificateChain(String alias) {
			return delegate.getCertificateChain(alias);
		}

		@Override
		public PrivateKey getPrivateKey(String alias) {
			return delegate.getPrivateKey(alias);
		}
	}
}
