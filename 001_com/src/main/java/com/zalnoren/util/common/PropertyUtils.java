package com.zalnoren.util.common;

import org.osgi.framework.BundleContext;

/**
 * Property lookup: from the bundle context when one is given, otherwise from the system
 * properties.
 */
public final class PropertyUtils {

  private PropertyUtils() {
  }

  /** Returns the property key, or def when it is not set. */
  public static String getProperty(Object context, String key, String def) {
    // Any context that is not a BundleContext, null included, falls back to the system properties.
    String value = context instanceof BundleContext ? ((BundleContext) context).getProperty(key) : System.getProperty(key);
    return value != null ? value : def;
  }

  /** Returns the property key as a long, or def when it is not set or not a number. */
  public static long getLong(Object context, String key, long def) {
    String value = getProperty(context, key, null);
    if (value != null) {
      try {
        // Surrounding whitespace is ignored. A malformed or out-of-range value throws and falls
        // through to def.
        return Long.parseLong(value.trim());
      } catch (NumberFormatException e) {
      }
    }
    return def;
  }
}
