package com.ge.dspmicro.databusriver.send.impl;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * R10n properties wrapper for Databus River.
 * 
 */
public class DatabusRiverResources {
	private static final String BUNDLE = "DatabusRiverResources";
	private static Logger _logger = LoggerFactory.getLogger(DatabusRiverResources.class);

	private static DatabusRiverResources _resource;
	private ResourceBundle resources;

	/**
	 * Constructor. 
	 */
	protected DatabusRiverResources() {
    	try {
			// A missing bundle is only logged; resources stays null and every lookup then returns
			// its key.
			resources = ResourceBundle.getBundle(BUNDLE);
		} catch(MissingResourceException ee) {
			_logger.error("Missing Resource Bundle "+BUNDLE,ee);
		}		
	}

	/**
	 * Returns the current instance of the resources class.
	 * 
	 * @return DatabusRiverResources.
	 */
	public static DatabusRiverResources getInstance() {
		// Lazily created without synchronization; the static fields of the other classes call this
		// during class initialization.
		if(_resource == null) {
			_resource = new DatabusRiverResources();
		}
		
		return _resource;
	}

	/**
	 * Returns the resource bundle.
	 * 
	 * @return ResourceBundle.
	 */
	public ResourceBundle getResourceBundle() {
		return resources;
	}
	
	/**
	 * Returns the resource using the key as parameter for lookup.
	 * 
	 * @param key lookup value.
	 * @return the lookup value, if not found returns the key. 
	 */
	public String getString(String key) {
		if(resources == null) {
			_logger.error("Missing Resource Bundle "+BUNDLE);
			// Returning the key keeps messages readable even without a bundle.
			return key;
		}
		
		try {
			return resources.getString(key);
		} catch(MissingResourceException ee) {
			_logger.warn("Missing resource key="+key);
			return key;
		}		
	}

	/**
	 * Returns the resource using the key and arguments as parameters for lookup.
	 * 
	 * @param key lookup value.
	 * @param args list of parameters.
	 * @return the lookup value, if not found returns the key. 
	 */
	public String getString(String key, Object ... args) {
		// When the key is not found, the key itself becomes the format pattern, so the arguments
		// are dropped unless it contains placeholders.
		MessageFormat formatter = new MessageFormat(getString(key));
		return formatter.format(args);
	}	
	
}
