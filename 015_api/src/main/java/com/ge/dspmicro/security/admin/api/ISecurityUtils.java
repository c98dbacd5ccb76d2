package com.ge.dspmicro.security.admin.api;

import java.security.GeneralSecurityException;
import java.util.Dictionary;

/**
 * Security helper service: configuration binding, encrypted configuration properties and signing
 * with the device key.
 */
public interface ISecurityUtils {

	/**
	 * Binds the configuration of a PID to a bundle location, so no other bundle receives it.
	 *
	 * @param pid the configuration PID
	 * @param bundleLocation the location of the bundle that owns it
	 */
	public void bindConfigurationToBundle(String pid, String bundleLocation);

	/**
	 * Copies configuration properties into a new dictionary that can be changed and handed to
	 * {@code Configuration.update}.
	 *
	 * @param properties the properties to copy; may be null
	 * @return the copy, or null if it cannot be made
	 */
	public Dictionary<String, Object> cloneConfigurationsProperties(Dictionary<String, Object> properties);

	/**
	 * Encrypts a configuration property in place if it is still in plain text.
	 *
	 * @param pid the configuration PID
	 * @param key the property key
	 * @return true if the value was encrypted and the configuration rewritten, false if nothing
	 *         changed
	 */
	public boolean encryptConfigPropertyWithStatus(String pid, String key);

	/**
	 * @param pid the configuration PID
	 * @param key the property key
	 * @return the decrypted value of the property
	 */
	public char[] getDecryptedConfigProperty(String pid, String key);

	/**
	 * Signs data with the device's private key.
	 *
	 * @param data the data to sign
	 * @param signatureAlgorithm the JCA signature algorithm, e.g. SHA256withRSA
	 * @return the signature
	 * @throws GeneralSecurityException if there is no device key or the signing fails
	 */
	public byte[] sign(byte[] data, String signatureAlgorithm) throws GeneralSecurityException;
}
