package com.zalnoren.mbs.framework.certmanager.internal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.osgi.framework.Bundle;

/**
 * CertificateManager interface which extends the public one with the additional additional methods needed
 * internaly.
 */
public interface CertificateManager extends com.zalnoren.mbs.framework.certmanager.CertificateManager {

  /**
   * Retrieves or creates new MessageDigest with the specified algorithm name with containing the digested
   * elements needed for certification processing.
   * 
   * @param b the bundel which is managed to retrieve the MessageDigest
   * @param algorithm the algorithm of the digest algorithm
   * @return the MessageDigest with the digested data of certain Object
   */
  public Object getMessageDigest(Bundle b, String algorithm);

  /**
   * Retrieves the generated signature and digest codes.
   * 
   * @param b the bundle which is managed to retrieve the codes
   * @param algorithm the algorithm of the digest and signature
   * @return the signature and digest codes
   */
  public byte[][] getResults(Bundle b, String algorithm);

  /**
   * Releases the internal allocated managed objects for the specified bundle during trusted/untrusted
   * certification checking.
   * 
   * @param b the bundle which is managed to release the allocated objects
   */
  public void release(Bundle b);

  /**
   * Creates CertChain(s) from the input certificate chain file
   * 
   * @param file the certificate chain file
   * @param b the bundle for which the verification is made
   * @param processFile <code>true</code> means that the list of the trusted CertChain should be processed
   * @return Certificate[][] the certCain array
   * @exception IOException
   */
  public Object getCerts(File file, Bundle b, boolean processFile) throws IOException;

  /**
   * Creates CertChain(s) from the input certificate chain stream
   * 
   * @param stream the certificate chain stream
   * @param b the bundle for which the verification is made
   * @param processFile <code>true</code> means that the list of the trusted CertChain should be processed
   * @return Certificate[][] the certCain array
   * @exception IOException
   */
  public Object getCerts(InputStream stream, Bundle b, boolean processFile) throws IOException;

  /**
   * Provides information for the Trusted Cert Chains. The information is presented with separated with tab
   * strings, which represents the subject contains in certificate
   * 
   * @param b the Bundle for which the trusted certificate chains info is retrieved
   * @return the trusted certificates chains information
   */
  public String[][] getTrustedCertChainsInfo(Bundle b) throws IOException;

  /**
   * Provides all certificate chains, related with the trusted distributor certificates.
   * 
   * @param b the bundle
   * @return list of certificate chains
   * @throws IOException if reading/writing to the corresponding file(s) is unsuccessful
   */
  public Vector getTrustedCertChains(Bundle b) throws IOException;

  /**
   * Provides all certificate chains, not related with the trusted distributor certificates.
   * 
   * @param b the bundle
   * @return list of certificate chains
   * @throws IOException if reading/writing to the corresponding file(s) is unsuccessful
   */
  public Vector getUntrustedCertChains(Bundle b) throws IOException;

  /**
   * Checks if a given certificate chain is trusted.
   * 
   * @param cert the certificate chain to check
   * @param b the bundle
   * @return <code>true</code> if the chain is trusted
   * @throws IOException -- if reading/writing to the corresponding file(s) is unsuccessful
   */
  public boolean isTrustedCertChain(Object cert, Bundle b) throws IOException;

  /**
   * Returns the subject distinguished name for the given certificate.
   * 
   * @param cert the certificate
   * @return the subject distinguesed name
   */
  public String getSubjectDN(Object cert);

  /**
   * Saves the CertChain(s) that are not detected to exist in the list of trusted CertChain for the specified
   * Bundle object on the fyle system.
   * 
   * @param b the Bundle to which the certa are added
   */
  public void saveCerts(Bundle b);

  /**
   * Closes the Certificate Manager. Saves if needed any lists to the file system. Closes any streams
   * allocated during certification processing.
   */
  public void close();
}
