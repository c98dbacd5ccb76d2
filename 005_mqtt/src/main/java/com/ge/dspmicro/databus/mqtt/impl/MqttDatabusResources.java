/*
 * Looks up message strings in the "MqttDatabusResources" resource bundle through one lazily
 * created shared instance. When the bundle or a key is missing, it logs the problem and returns
 * the key itself. The varargs form then fills the MessageFormat placeholders in the looked-up
 * text.
 */
package com.ge.dspmicro.databus.mqtt.impl;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttDatabusResources {

	private static final String BUNDLE = "MqttDatabusResources";
	private static Logger _logger = LoggerFactory.getLogger(MqttDatabusResources.class);

	private static MqttDatabusResources _resource; // singleton

	private ResourceBundle resources;

	/**
	 * Default constructor
	 */
	protected MqttDatabusResources() {

		try {
			// If loading fails, resources stays null for the life of the instance, so every later
			// lookup logs an error and returns the key.
			this.resources = ResourceBundle.getBundle(BUNDLE);

		} catch (MissingResourceException ee) {
			_logger.error("Missing Resource Bundle " + BUNDLE, ee);

		}
	}

	public static MqttDatabusResources getInstance() {
		if (_resource == null) // need to synchronize ?
			_resource = new MqttDatabusResources();
		return _resource;
	}

	public ResourceBundle getResourceBundle() {

		return this.resources;

	}

	public String getString(String key) {
		if (this.resources == null) {
			_logger.error("Missing Resource Bundle " + BUNDLE);
			return key;

		}
		try {
			return this.resources.getString(key);
		} catch (MissingResourceException ee) {
			_logger.warn("Missing resource key=" + key);
			return key;
		}
	}

	public String getString(String key, Object... args) {

		// A missing key becomes the pattern itself, so the args are substituted only if the key
		// text holds placeholders such as {0}.
		MessageFormat formatter = new MessageFormat(getString(key));
		return formatter.format(args);
	}

}
