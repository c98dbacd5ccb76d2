package com.ge.dspmicro.autoenroll.certificate.impl;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Message bundle access for the certificate auto-enroller. The texts are in Resources.properties at the root of the bundle; a
 * missing bundle or key is logged and the key itself is returned.
 */
public class Resources {
	private static final String BUNDLE = "Resources";
	private static Logger _logger = LoggerFactory.getLogger(Resources.class);

	/**
	 * Created lazily, and only inside the synchronized getInstance.
	 */
	private static Resources _resource;
	private ResourceBundle resources;

	protected Resources() {
		try {
			// When this fails, resources stays null and every lookup returns its key.
			resources = ResourceBundle.getBundle(BUNDLE);
		} catch (MissingResourceException ee) {
			_logger.error("Missing Resource Bundle " + BUNDLE, ee);
		}
	}

	/**
	 * @return the one instance, created on first use
	 */
	public static synchronized Resources getInstance() {
		if (_resource == null) {
			_resource = new Resources();
		}
		return _resource;
	}

	/**
	 * @param key the message key
	 * @return the message, or the key if it cannot be found
	 */
	public String getString(String key) {
		// A missing bundle is logged again on each lookup, not only once.
		if (resources == null) {
			_logger.error("Missing Resource Bundle " + BUNDLE);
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
	 * @param key the message key
	 * @param args the arguments of the {@link MessageFormat} pattern
	 * @return the formatted message, or the key formatted as the pattern if it cannot be found
	 */
	public String getString(String key, Object... args) {
		// With a missing key, the key becomes the pattern, so ("x.empty", "a") returns "x.empty"
		// unchanged.
		return new MessageFormat(getString(key)).format(args);
	}
}
