/*
 * Holds one restart event's type, reason, params and whether the restart already happened, and
 * tests whether a listener reference wants the event.
 */
package com.zalnoren.mbs.impl.services.restartmanager;

import com.zalnoren.mbs.framework.restartmanager.RestartEvent;

import java.util.Dictionary;

import org.osgi.framework.ServiceReference;

public class RestartEventImpl implements RestartEvent {
  private String reason;
  private Dictionary params;
  private int type;
  private boolean restartOccurred;
  
  public RestartEventImpl(int type, String reason, Dictionary params, boolean restartOccurred) {
    this.type = type;
    this.reason = reason;
    this.params = params;
    this.restartOccurred = restartOccurred;
  }
    
  public String getReason() {
    return reason;
  }
  
  public Dictionary getParams() {
    return params;
  }
  
  public int getType() {
    return type;
  }
  
  public boolean restartOccurred() {
    return restartOccurred;
  }
  
  public boolean match(ServiceReference ref, Dictionary params) {
    Object tmp = ref.getProperty("Restart Occurred");
    // A reference without the "Restart Occurred" property accepts every event.
    if (tmp == null) {
      return true;
    }
    
    String key;
    Object value, value1;
    // A String names one key: the reference's property under that key must be non-null and equal
    // the params entry, e.g. property mode="safe" matches params mode="safe".
    if (tmp instanceof String) {
      key = (String)tmp;
      
      value = ref.getProperty(key);
      value1 = params.get(key);
      
      return (value != null) && value.equals(value1);
    } else if (tmp instanceof String[]) {
      // With an array, every named key must match; an empty array matches.
      String[] keys = (String[])tmp;
      for (int t = 0; t < keys.length; t++) {
        key = keys[t];
        
        value = ref.getProperty(key);
        value1 = params.get(key);
        
        if ((value == null) || !value.equals(value1)) {
          return false;
        }
      }
      
      return true;
    } else {
      return false;
    }
  }
}
