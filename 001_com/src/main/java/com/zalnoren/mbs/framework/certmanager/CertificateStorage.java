package com.zalnoren.mbs.framework.certmanager;

public interface CertificateStorage {

	/**
	 * The bytes-only form returns a String, while the DN-keyed form returns an int.
	 */
	public String addCert(byte[] cert, boolean checkPresence);
	
	public int addCert(String certDN, byte[] cert);
	
	public int removeCert(String certDN);

	public int updateCert(byte[] cert);

	/**
	 *
	 * @param certDN
	 * @return null when <code>certDN</code> is not available
	 */
	public String getSubjectDN(String certDN);
	
}
