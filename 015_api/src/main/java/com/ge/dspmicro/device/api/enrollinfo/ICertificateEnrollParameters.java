package com.ge.dspmicro.device.api.enrollinfo;

/**
 * Supplies the data for a certificate based enrollment.
 */
public interface ICertificateEnrollParameters {

	/**
	 * @return the edge manager base URL; the enrollment endpoint lies below it
	 */
	public String getEdgeManagerURL();

	/**
	 * @return the device serial number, used as the device id
	 */
	public String getSerialNumber();

	/**
	 * @return the shared secret of the enrollment
	 */
	public String getSharedSecret();
}
