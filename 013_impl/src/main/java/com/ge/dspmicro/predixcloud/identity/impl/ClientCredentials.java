/*
 * Jackson bean for the JSON body of a token based enrollment. It holds a client id and secret,
 * verification and repository URLs, bootstrap info and a license key. Unknown JSON fields are
 * ignored, so extra response fields do not fail the mapping.
 */
package com.ge.dspmicro.predixcloud.identity.impl;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Response body of a token based enrollment (JSON).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClientCredentials {
	private String clientId;
	/**
	 * getClientSecret returns this same array, not a copy, so a caller that clears it also clears
	 * the stored secret.
	 */
	private char[] clientSecret;
	private String verificationUrl;
	private String repositoryUrl;
	private String bootstrapInfo;
	/** base64 in the JSON text */
	private byte[] licenseKey;

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public char[] getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(char[] clientSecret) {
		this.clientSecret = clientSecret;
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
	 * Like the secret, the license key array is handed out and taken in as is, without copying.
	 */
	public byte[] getLicenseKey() {
		return licenseKey;
	}

	public void setLicenseKey(byte[] licenseKey) {
		this.licenseKey = licenseKey;
	}
}
