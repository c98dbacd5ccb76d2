/*
 * Jackson bean for the JSON body of a certificate based enrollment. Besides the URLs, bootstrap
 * info and license key, it carries the certificate chain text, a UAA URL, the device UUID and a
 * client id, but no client secret. Unknown JSON fields are ignored, and the values are stored
 * exactly as mapped, with no checks.
 */
package com.ge.dspmicro.predixcloud.identity.impl;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Response body of a certificate based enrollment (JSON).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClientCredentialsCBE {
	/** base64 of the X.509 certificate chain, device certificate first */
	private String cert;
	private String uaaUrl;
	/**
	 * The device UUID stays a String here; nothing in this class parses or checks its form.
	 */
	private String deviceUUID;
	private String clientId;
	private String verificationUrl;
	private String repositoryUrl;
	private String bootstrapInfo;
	/** base64 in the JSON text */
	private byte[] licenseKey;

	/**
	 * The certificate chain is returned as the base64 text from the JSON; decoding it into
	 * certificates is left to the caller.
	 */
	public String getCert() {
		return cert;
	}

	public void setCert(String cert) {
		this.cert = cert;
	}

	public String getUaaUrl() {
		return uaaUrl;
	}

	public void setUaaUrl(String uaaUrl) {
		this.uaaUrl = uaaUrl;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getVerificationUrl() {
		return verificationUrl;
	}

	public void setVerificationUrl(String verificationUrl) {
		this.verificationUrl = verificationUrl;
	}

	public String getRepositoryUrl() {
		return repositoryUrl;
	}

	public void setRepositoryUrl(String repositoryUrl) {
		this.repositoryUrl = repositoryUrl;
	}

	public String getBootstrapInfo() {
		return bootstrapInfo;
	}

	public void setBootstrapInfo(String bootstrapInfo) {
		this.bootstrapInfo = bootstrapInfo;
	}

	/**
	 * The stored array itself is returned, not a copy, so changes by a caller show up in this
	 * object.
	 */
	public byte[] getLicenseKey() {
		return licenseKey;
	}

	public void setLicenseKey(byte[] licenseKey) {
		this.licenseKey = licenseKey;
	}
}
