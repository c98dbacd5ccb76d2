package com.ge.dspmicro.machinegateway.api.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class responsible for translation bundle access. Use
 * <ul>
 * <li>Be aware that resource bundle will be loaded only when the class is initialized.
 * <li>If the resource bundle has not been loaded any keys, it will not pick them up.
 * </ul>
 */
public class Messages {

    /**
     * Base name of the bundle, resolved for the default locale.
     */
    private static final String BUNDLE = "messages";

    /**
     * Class Logger
     */
    private static Logger _logger = LoggerFactory.getLogger(Messages.class);

    /**
     * One and only instance of the Messages class (implemented as a Singleton).
     */
    private static Messages _resource = null;

    /**
     * Translation bundle (resource bundle) in use.
     */
    private ResourceBundle resources;

    /**
     * Constructor
     * <p>
     * Attempt to create a resource bundle.
     */
    protected Messages() {
        /*
         * Attempt to create a resource bundle.
         */
        try {
            // A missing bundle is logged, not thrown, and leaves resources null, so every lookup
            // falls back to returning its key.
            this.resources = ResourceBundle.getBundle(BUNDLE);
        } catch (MissingResourceException ee) {
            Messages._logger.error("Missing Resource Bundle " + Messages.BUNDLE, ee);
        }
    }

    /**
     * Obtain the one and only instance of the Messages class, creating it if necessary (Singleton).
     *
     * @return The one and only instance of the Messages class.
     */
    public static Messages getInstance() {
        // Created on first use, so the bundle is read only once and later changes to it are not
        // picked up.
        if (Messages._resource == null) {
            Messages._resource = new Messages();
        }
        return Messages._resource;
    }

    /**
     * Obtain the current resource bundle.
     *
     * @return The current resource bundle.
     */
    public ResourceBundle getResourceBundle() {
        return this.resources;
    }

    /**
     * Return the localized string from the resource bundle.
     * Returns the key itself if the bundle or the key is missing.
     *
     * @param key Key representing the message.
     * @return The localized version of the message.
     */
    public String getString(String key) {
        // This method never returns null. With no bundle or no entry,
        // "E2EPingMessage.null_pong_notification" itself becomes the exception text.
        if (this.resources == null) {
            Messages._logger.error("Missing Resource Bundle " + Messages.BUNDLE);
            return key;
        }

        try {
            return this.resources.getString(key);
        } catch (MissingResourceException ee) {
            Messages._logger.warn("Missing resource key=" + key);
            return key;
        }
    }

    /**
     * Return the formatted localized message.
     * Assume a message format such as {@link java.text.MessageFormat}
     *
     * @param key  Key representing the message to format.
     * @param args List of objects to use within the string.
     * @return Formatted string.
     */
    public String getString(String key, Object... args) {
        /*
         * Convert to MessageFormat and then format.
         */
        final MessageFormat formatter = new MessageFormat(this.getString(key));

        // MessageFormat rules apply: "Unknown node {0}" with "n1" gives "Unknown node n1", and
        // literal apostrophes must be doubled. A call with only a key resolves to the
        // single-argument overload instead.
        return formatter.format(args);
    }
}
