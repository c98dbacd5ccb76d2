/*
 * Carries the type, reason, params and occurred flag of a restart request or a replayed past
 * restart. It also holds the rule that decides whether a lazy listener matches given params.
 */
package com.zalnoren.mbs.impl.restartmanager;

import com.zalnoren.mbs.framework.restartmanager.RestartEvent;

import java.util.Dictionary;

import org.osgi.framework.ServiceReference;

public class RestartEventImpl implements RestartEvent {
  
  private String reason = null;
  private Dictionary params;
  private int type;
  private boolean restartOccurred;

  public RestartEventImpl(int type, String reason, Dictionary params, boolean restartOccurred) {
    this.type = type;
    this.reason = reason;
    this.params = params;
    this.restartOccurred = restartOccurred;
  }
  
  public String getReason()
  {
    return reason;
  }

  public Dictionary getParams()
  {
    return params;
  }

  public int getType()
  {
    return type;
  }

  public boolean restartOccurred() {
    return restartOccurred;
  }
  
  /**
   * A reference without "Restart Occurred" always matches. A String property names one key, and a
   * String[] property names keys that must all match. Any other property type never matches.
   */
  public boolean match(ServiceReference ref, Dictionary params) {
    Object property = ref.getProperty("Restart Occurred");
    if (property == null)
      return true;
    if (property instanceof String) {
      String key = (String)property;
      Object value = ref.getProperty(key);
      Object expected = params.get(key);
      // The service's own property value is compared with the params entry under the same key. For
      // key "mode", a service value "safe" matches only if params maps "mode" to "safe", and a
      // missing service value fails.
      return value != null && value.equals(expected);
    } else if (property instanceof String[]) {
      String[] keys = (String[])property;
      String key;
      Object value, expected;
      for (int t = 0; t < keys.length; t++) {
        key = keys[t];
        value = ref.getProperty(key);
        expected = params.get(key);
        if (value == null || !value.equals(expected))
          return false;
      }
      return true;
    }
    return false;
  }
  
}
