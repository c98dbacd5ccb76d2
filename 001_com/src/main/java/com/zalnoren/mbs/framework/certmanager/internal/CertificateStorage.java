package com.zalnoren.mbs.framework.certmanager.internal;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Defines the interface to the functionalities for storing and retrieving information about certificates.
 */
public interface CertificateStorage {

	/**
	 * Verifies whether a certificate is trusted.
	 * @param cert the certificate to check
	 * @return true if <code>cert</code> is trusted, otherwise false
	 */
	boolean isTrusted(X509Certificate cert);

	/**
	 * Verifies whether <code>cert</code> is trusted by some certificate.
	 * @param cert the certificate to check
	 * @return true if there is a trust relationship between <code>cert</code> and the certificates from the data base 
	 */
	boolean isCertTrustedBySomeCertInDB(X509Certificate cert);

	/**
	 * Returns subject DNs of all certificates stored in the data base.
	 * @return a list containing all subject DNs from data base
	 */
	String[] getSubjectDNs();

	/**
	 * Returns the key stores that hold the trusted certificates.
	 * @return the key stores, or null if the storage keeps its certificates elsewhere
	 */
	List<KeyStore> getKeyStores();
}
