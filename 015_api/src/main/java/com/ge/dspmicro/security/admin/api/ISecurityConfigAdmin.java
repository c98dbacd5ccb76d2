package com.ge.dspmicro.security.admin.api;

import java.io.IOException;
import java.util.Map;

/**
 * Read and write access to the security admin properties (keystores, SSL contexts).
 */
public interface ISecurityConfigAdmin {

	/**
	 * @param key the property key
	 * @return the property value, or null if it is not set
	 */
	public String getProperty(String key);

	/**
	 * Sets and stores the given properties; other properties keep their values.
	 *
	 * @param properties the keys and values to set
	 * @throws IOException if the properties cannot be stored
	 */
	public void setProperties(Map<String, String> properties) throws IOException;
}
