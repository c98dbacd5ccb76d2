/*
 * Looks up message text by key in the "DatabusMessages" resource bundle, which is loaded once into
 * one shared instance. When the bundle failed to load or a key is missing, the key itself is
 * returned, so callers always get some text. The formatting overload fills the looked-up text's
 * placeholders with the given arguments.
 */
package com.ge.dspmicro.machineadapter.databus.impl;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabusResources {

	private static final String BUNDLE = "DatabusMessages"; 
	private static Logger _logger = LoggerFactory.getLogger(DatabusResources.class);
	private static DatabusResources _resource;
	private ResourceBundle resources;

	protected DatabusResources() {
		try {
			resources = ResourceBundle.getBundle(BUNDLE);

		} catch (MissingResourceException ee) {
			_logger.error("Missing Resource Bundle " + BUNDLE, ee);
		}
	}

	public static DatabusResources getInstance() {
		if (_resource == null) {
			_resource = new DatabusResources();
		}
		return _resource;
	}

	public ResourceBundle getResourceBundle() {
		return resources;
	}

	/**
	 * Returns the message for the key
	 */
	public String getString(String key) {
		if (resources == null) {
			_logger.error("Missing Resource Bundle " + BUNDLE);
			// Returning the key keeps error messages readable when no bundle was found.
			return key;
		}
		try {
			return resources.getString(key);
		} catch (MissingResourceException ee) {
			_logger.warn("Missing resource key=" + key);
			return key;
		}
	}

	/**
	 * Returns the message for the key, formatted with the given arguments
	 * using {@link MessageFormat}.
	 */
	public String getString(String key, Object... args) {
		// For example, the text "{0} failed" with argument "readData" gives "readData failed".
		MessageFormat formatter = new MessageFormat(getString(key));
		return formatter.format(args);
	}
}
