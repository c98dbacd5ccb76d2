package com.zalnoren.mbs.framework.certmanager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.osgi.framework.Bundle;

public interface CertificateManager {

	/**
	 * These three are the defined values for getOCSPPolicy and setOCSPPolicy.
	 */
	public final static int OCSP_POLICY_OFF = 0;
	public final static int OCSP_POLICY_ON = 1;
	public final static int OCSP_POLICY_MUST = 2;


	/** Checks whether the certificate chain is trusted.
	 * @param chain
	 * @return trusted?
	 */
	public boolean isTrustedCertChain(Object chain);


	/** Gets signers of file or s files in zip file. */
	public Vector getCerts(File file) throws IOException ;

	/** Gets certificates for certificate chain info. */
	public Vector getCerts(InputStream is) throws IOException ;

	/**
	 * Reads whole chains from the stream, while getCerts(InputStream) returns certificates; both
	 * return a raw Vector.
	 */
	public Vector getCertificateChains(InputStream is) throws IOException;


	/**
	 *
	 * @return <code>String[][]</code> where DN's are in chain
	 */
	public String[][] getTrustedCertChainsInfo(Object signer);

	/**
	 * Gets if certificate is present in the certmanager application database.
	 *
	 * @param cert <code>java.security.cert.X509Certificate</code>
	 * @return true if <code>cert</code> is present in the certmanager application database, otherwise - false.
	 */
	public boolean isCertPresentInDB(Object cert);

	/**
	 * Gets if certificate is trusted by a cerrtificate that is in the certmanager application database.
	 *
	 * @param cert <code>java.security.cert.X509Certificate</code>
	 * @return true if <code>cert</code> is trusted by a certificate in the certmanager application database, otherwise - false.
	 */
	public boolean isCertTrustedBySomeCertInDB(Object cert);

	/**
	 *
	 * @return the DN's of the representable as string in chain trusted certificates
	 */
	public String[] getSubjectDNs();

	/**
	 * Return's  <code>Set</code>. set([i++] = (java.security.cert.X509Certificate)). Where [last]
	 * should be the root certificate in the parts of the cert that input <code>id</code> represent
	 * .
	 */
	public Object getCerts(long id);

	/** Returns root cert and next to root cert of (current or last) certificate chain. */
	public String[][] getTrustedCerts(long id);

	public boolean matchDNChain(Bundle b, String dnChain);

	/**
	 * Summarize ocsp checking.
	 * @param serverURL
	 * @param cert
	 * @return certificate.CERT_ACCEPT, CERT_REJECT, CERT_VALIDITY_UNKNOWN, CERT_CANCEL
	 */
	public int ocspCheck(String serverURL, byte[] cert);

	/**
	 * Overload of ocspCheck that takes a certificate object instead of its encoded bytes, and
	 * returns the same result codes.
	 */
	public int ocspCheck(String serverURL, Object cert);

	public int ocspCheckCancel();

	public int getOCSPPolicy();

	public void setOCSPPolicy(int val);

	public String getOCSPServerURL();

	public void setOCSPServerURL(String val);

	/**
	 * The storage is the side used to add, update and remove certificates by DN.
	 */
	public CertificateStorage getStorage();

}
