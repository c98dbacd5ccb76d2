/*
 * Builds a WebSocket river configuration from component properties through a bnd Configurable view
 * and validates it once in the constructor. A blank or unreadable river name, or a timeout that is
 * unreadable or not positive, raises a ConfigurationException naming the offending key. The
 * destination URL and zone header values are trimmed, and null becomes "", so their getters never
 * return null.
 */
package com.ge.dspmicro.websocketriver.send.impl;

import aQute.bnd.annotation.metatype.Configurable;

import com.ge.dspmicro.websocketriver.send.api.IWebSocketRiverConfig;

import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;

/**
 * WebSocket river configuration, read from the component properties.
 */
public class WebSocketRiverConfigImpl implements IWebSocketRiverConfig {
	private static final String PROPKEY_RIVER_NAME = "com.ge.dspmicro.websocketriver.send.river.name";
	private static final String PROPKEY_TIMEOUT = "com.ge.dspmicro.websocketriver.send.timeout";

	private static WebSocketRiverResources _resources = WebSocketRiverResources.getInstance();

	private final String name;
	private final String destinationUrl;
	private final String zoneHeaderName;
	private final String zoneHeaderValue;
	private final int timeout;

	/**
	 * @param properties the component properties
	 * @throws ConfigurationException if the river name is empty or the timeout is not a positive
	 *             number
	 */
	public WebSocketRiverConfigImpl(Dictionary<String, Object> properties) throws ConfigurationException {
		// The calls to riverName and timeout below are wrapped because they can throw
		// RuntimeException when a value is absent or cannot be converted.
		WebSocketSendImpl.WebSocketRiverConfiguration config = Configurable.createConfigurable(WebSocketSendImpl.WebSocketRiverConfiguration.class, properties);

		String riverName;
		try {
			riverName = config.riverName();
		} catch (RuntimeException e) {
			// a required value that is not set
			riverName = null;
		}
		// A null, "" or whitespace-only name fails the same way; the message comes from the
		// resource bundle with the key filled in.
		if (riverName == null || riverName.trim().isEmpty()) {
			throw new ConfigurationException(PROPKEY_RIVER_NAME, _resources.getString("WebSocketRiverConfigImpl.config.empty", PROPKEY_RIVER_NAME));
		}
		this.name = riverName.trim();
		// The URL and zone values are not checked here, so an empty destination URL is accepted as
		// "".
		this.destinationUrl = trim(config.destinationUrl());
		this.zoneHeaderName = trim(config.zoneHeaderName());
		this.zoneHeaderValue = trim(config.zoneHeaderValue());

		int configuredTimeout;
		try {
			configuredTimeout = config.timeout();
		} catch (RuntimeException e) {
			// A timeout that cannot be read as an int is reported with the same key and message as
			// a non-positive one, with the cause attached.
			throw new ConfigurationException(PROPKEY_TIMEOUT, _resources.getString("WebSocketRiverConfigImpl.config.invalid", PROPKEY_TIMEOUT), e);
		}
		// For example, 0 or -5000 is rejected, while 30000 is kept as a 30000 millisecond timeout.
		if (configuredTimeout <= 0) {
			throw new ConfigurationException(PROPKEY_TIMEOUT, _resources.getString("WebSocketRiverConfigImpl.config.invalid", PROPKEY_TIMEOUT));
		}
		this.timeout = configuredTimeout;
	}

	/**
	 * Maps null to "" and trims anything else, so "  zone " becomes "zone".
	 */
	private static String trim(String value) {
		return value == null ? "" : value.trim();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDestinationUrl() {
		return destinationUrl;
	}

	@Override
	public String getZoneHeaderName() {
		return zoneHeaderName;
	}

	@Override
	public String getZoneHeaderValue() {
		return zoneHeaderValue;
	}

	@Override
	public int getTimeout() {
		return timeout;
	}
}
