/*
 * Builds the river's name and default topic from an OSGi configuration dictionary, read through
 * the typed configuration interface declared in DatabusRiverSendImpl. The constructor sets the
 * name first and the topic second, because an empty topic falls back to the already stored river
 * name. A null or empty name throws RiverException, so a constructed instance never holds a null
 * name.
 */
package com.ge.dspmicro.databusriver.send.impl;

import aQute.bnd.annotation.metatype.Configurable;

import com.ge.dspmicro.databusriver.send.api.IDatabusRiverConfig;
import com.ge.dspmicro.river.api.RiverException;

import java.util.Dictionary;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a simple databus river configuration configuration.
 * 
 */
public class DatabusRiverConfigImpl implements IDatabusRiverConfig {
	protected static Logger _logger = LoggerFactory.getLogger(DatabusRiverConfigImpl.class);
	private static DatabusRiverResources _resources = DatabusRiverResources.getInstance();
	private String riverName;
	private String defaultTopic;	

	/**
	 * Constructor;.
	 * 
	 * @param origDictionary The configuration dictionary;
	 */
	public DatabusRiverConfigImpl(Dictionary<String, Object> origDictionary) {
		DatabusRiverSendImpl.DatabusRiverConfiguration config = Configurable.createConfigurable(DatabusRiverSendImpl.DatabusRiverConfiguration.class, origDictionary);
		// The order matters: setDefaultTopic reads riverName, so if these two calls were swapped
		// an empty topic would default to null.
		setRiverName(config.riverName());
		setDefaultTopic(config.defaultTopic());

		if (_logger.isDebugEnabled()) {
			_logger.debug(this.toString());
		}
	}

	
	@Override
	public String toString() {
		// Only the river name is included; the constructor logs this text at debug level.
		String msg = "DatabusRiver Config: \n";
		msg += "\t riverName=" + riverName;
		return msg;
	}
				
	@Override
	public String getName() {
		return this.riverName;
	}

	private void setRiverName(String name) {
		if (name == null || name.length() == 0) {
			// The property key is passed as the message argument, so the logged and thrown text
			// names the setting that is missing.
			String message = _resources.getString("DatabusRiverConfigImpl.config.empty",
					IDatabusRiverConfig.PROPKEY_RIVER_NAME);
			_logger.error(message);
			throw new RiverException(message);
		}
		this.riverName = name.trim();
	}

	@Override
	public String getDefaultTopic() {
		return defaultTopic;
	}

	/**
	 * Null or empty falls back to riverName, so the name must already be set. For example, with
	 * name "r1" a topic of "" yields "r1", and " t1 " yields "t1".
	 */
	public void setDefaultTopic(String topic) {
		// Default topic is not required.
		if (topic == null || topic.length() == 0) {
			// We'll default the topic to the router name
			this.defaultTopic = riverName;
		} else {
			this.defaultTopic = topic.trim();
		}
	}
	
}
