/*
 * Reads the river name and the OPC UA server name from component properties through a bnd
 * Configurable view of OpcuaRiverSendImpl.OpcuaRiverConfiguration. Both are trimmed, and a null or
 * blank one is logged and rejected with a localized RiverException. The values are fixed once
 * construction succeeds and are only read back by the getters and toString.
 */
package com.ge.dspmicro.opcuariver.send.impl;

import aQute.bnd.annotation.metatype.Configurable;

import com.ge.dspmicro.opcuariver.send.api.IOpcuaRiverConfig;
import com.ge.dspmicro.river.api.RiverException;

import java.util.Hashtable;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OPC UA river configuration, read from the component properties.
 */
public class OpcuaRiverConfigImpl implements IOpcuaRiverConfig {
	/**
	 * These keys are used only to name the missing setting in the error message.
	 */
	private static final String PROPKEY_RIVER_NAME = "com.ge.dspmicro.opcuariver.send.river.name";
	private static final String PROPKEY_OPCUA_SERVER_NAME = "com.ge.dspmicro.opcuariver.send.opcua.server.name";

	protected static Logger _logger = LoggerFactory.getLogger(OpcuaRiverConfigImpl.class);
	private static OpcuaRiverResources _resources = OpcuaRiverResources.getInstance();

	private String riverName;
	private String opcuaServerName;

	/**
	 * @param riverProps the component properties
	 * @throws RiverException if the river name or the OPC UA server name is empty
	 */
	public OpcuaRiverConfigImpl(Hashtable<String, String> riverProps) {
		// The Hashtable is read through the configuration interface's methods, so the values come
		// from config.riverName() and config.opcuaServerName().
		OpcuaRiverSendImpl.OpcuaRiverConfiguration config = Configurable.createConfigurable(OpcuaRiverSendImpl.OpcuaRiverConfiguration.class, (Map<String, String>) riverProps);
		// The river name is checked first, so when both values are empty the exception names only
		// the river name key.
		riverName = required(config.riverName(), PROPKEY_RIVER_NAME);
		opcuaServerName = required(config.opcuaServerName(), PROPKEY_OPCUA_SERVER_NAME);

		if (_logger.isDebugEnabled()) {
			_logger.debug(this.toString());
		}
	}

	/**
	 * Returns the trimmed value, e.g. "  river1 " becomes "river1". A null, "" or "   " value is
	 * logged and thrown, with the key formatted into the bundle message.
	 */
	private static String required(String value, String key) {
		if (value == null || value.trim().isEmpty()) {
			String message = _resources.getString("OpcuaRiverConfigImpl.config.empty", key);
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
	public String getOpcuaServerName() {
		return opcuaServerName;
	}

	@Override
	public String toString() {
		return "OpcuaRiver Config: \n\t riverName=" + riverName + "\n\t opcuaServerName=" + opcuaServerName;
	}
}
