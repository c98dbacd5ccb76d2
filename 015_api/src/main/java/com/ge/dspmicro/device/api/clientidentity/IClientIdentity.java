package com.ge.dspmicro.device.api.clientidentity;

import java.net.URI;
import java.net.URL;
import java.util.Map;

/**
 * The device's identity towards the cloud: enrollment, OAuth client credentials and the cloud
 * URLs that come with them.
 */
public interface IClientIdentity {

	/**
	 * Enrolls the device with an access token that has the enrollment scope.
	 *
	 * @param accessToken the bearer token
	 * @param enrollParams form parameters of the enrollment request
	 * @param baseUaaUri base of the OAuth server the credentials belong to
	 * @param newEnrollUrl the enrollment endpoint
	 * @throws PredixCloudIdentityException if the enrollment fails
	 */
	public void enroll(String accessToken, Map<String, String> enrollParams, URI baseUaaUri, URL newEnrollUrl)
			throws PredixCloudIdentityException;

	/**
	 * Enrolls the device with a certificate, using the configured MAC address, device id, shared
	 * secret and enrollment URL.
	 *
	 * @throws PredixCloudIdentityException if the enrollment fails
	 */
	public void enrollCertificateBased() throws PredixCloudIdentityException;

	/**
	 * Enrolls the device with a certificate.
	 *
	 * @throws PredixCloudIdentityException if the enrollment fails
	 */
	public void enrollCertificateBased(String macAddr, String deviceId, char[] sharedSecret, URL enrollmentURL)
			throws PredixCloudIdentityException;

	public URL getAuthorizeUrl();

	/**
	 * The endpoint where the client credentials or the JWT assertion are presented, as getAuthMode
	 * chooses.
	 */
	public URL getOAuthTokenURL();

	public String getDeviceId();

	public String getClientId();

	/**
	 * Together with getClientId, this is used when getAuthMode is CLIENT_CREDENTIALS. Under JWT,
	 * constructJWTBearerToken is used instead.
	 */
	public char[] getClientSecret();

	public boolean isEnrolled();

	public URL getEnrollUrl();

	public URL getCloudUploadURL();

	public URL getYetiSignatureURL();

	/**
	 * @return a signed JWT bearer assertion of this device for the OAuth token endpoint
	 */
	public String constructJWTBearerToken();

	/**
	 * @return true if device id, MAC address and enrollment URL are all configured
	 */
	public boolean autoEnrollParamsDefined();

	public AuthMode getAuthMode();

	public String getAsdid();

	/**
	 * autoEnrollParamsDefined requires this, the device id and the enrollment URL.
	 */
	public String getMacAddress();
}
