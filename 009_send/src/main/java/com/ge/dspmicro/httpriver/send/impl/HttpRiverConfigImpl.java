/*
 * Reads the HTTP river's settings from component properties: the table is viewed through the
 * Configurable interface, then the river name and destination host must each be non-blank and are
 * stored trimmed. A blank or missing value is logged and thrown as RiverException carrying a
 * localized message that names the property key.
 */
package com.ge.dspmicro.httpriver.send.impl;

import aQute.bnd.annotation.metatype.Configurable;

import com.ge.dspmicro.httpriver.send.api.IHttpRiverConfig;
import com.ge.dspmicro.river.api.RiverException;

import java.util.Hashtable;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP river configuration, read from the component properties.
 */
public class HttpRiverConfigImpl implements IHttpRiverConfig {
	private static final String PROPKEY_RIVER_NAME = "com.ge.dspmicro.httpriver.send.river.name";
	private static final String PROPKEY_DESTINATION_HOST = "com.ge.dspmicro.httpriver.send.destination.host";

	protected static Logger _logger = LoggerFactory.getLogger(HttpRiverConfigImpl.class);
	private static HttpRiverResources _resources = HttpRiverResources.getInstance();

	private String riverName;
	private String destinationHost;

	/**
	 * @param riverProps the component properties
	 * @throws RiverException if the river name or the destination host is empty
	 */
	public HttpRiverConfigImpl(Hashtable<String, String> riverProps) {
		HttpRiverSendImpl.HttpRiverConfiguration config = Configurable.createConfigurable(HttpRiverSendImpl.HttpRiverConfiguration.class, (Map<String, String>) riverProps);
		// The name is checked first, so when both are blank the error names the river name key.
		riverName = required(config.riverName(), PROPKEY_RIVER_NAME);
		destinationHost = required(config.destinationHost(), PROPKEY_DESTINATION_HOST);

		// The guard skips building the toString text when debug is off.
		if (_logger.isDebugEnabled()) {
			_logger.debug(this.toString());
		}
	}

	private static String required(String value, String key) {
		// Whitespace alone counts as missing: "  " fails, while " host:8080 " is kept as
		// host:8080.
		if (value == null || value.trim().isEmpty()) {
			String message = _resources.getString("HttpRiverConfigImpl.config.empty", key);
			_logger.error(message);
			throw new RiverException(message);
		}
		return value.trim();
	}

	@Override
	public String getName() {
		return riverName;
	}

	@Override
	public String getDestinationHost() {
		return destinationHost;
	}

	@Override
	public String toString() {
		return "HttpRiver Config: \n\t riverName=" + riverName + "\n\t destinationHost=" + destinationHost;
	}
}
