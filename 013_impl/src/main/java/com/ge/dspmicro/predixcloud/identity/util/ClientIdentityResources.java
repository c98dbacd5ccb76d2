package com.ge.dspmicro.predixcloud.identity.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Message bundle access for the client identity. The texts are in ClientIdentityResources.properties at the root of the bundle; a
 * missing bundle or key is logged and the key itself is returned.
 */
public class ClientIdentityResources {
	private static final String BUNDLE = "ClientIdentityResources";
	private static Logger _logger = LoggerFactory.getLogger(ClientIdentityResources.class);

	private static ClientIdentityResources _resource;
	private ResourceBundle resources;

	/**
	 * When the bundle is missing, the error is logged here and resources stays null. Every later
	 * lookup then logs again and returns its key.
	 */
	protected ClientIdentityResources() {
		try {
			resources = ResourceBundle.getBundle(BUNDLE);
		} catch (MissingResourceException ee) {
			_logger.error("Missing Resource Bundle " + BUNDLE, ee);
		}
	}

	/**
	 * @return the one instance, created on first use
	 */
	public static synchronized ClientIdentityResources getInstance() {
		if (_resource == null) {
			_resource = new ClientIdentityResources();
		}
		return _resource;
	}

	/**
	 * @param key the message key
	 * @return the message, or the key if it cannot be found
	 */
	public String getString(String key) {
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
		// The fallback key is itself formatted as the pattern. The arguments are lost unless the
		// key contains placeholders.
		return new MessageFormat(getString(key)).format(args);
	}
}
