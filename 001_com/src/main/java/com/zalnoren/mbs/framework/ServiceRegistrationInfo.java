package com.zalnoren.mbs.framework;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class contains information about a registered service.
 * 
 * @see ServiceQueryOptimizerPlugin#getServiceRegistrationInfos()
 *
 */
public final class ServiceRegistrationInfo {
  private String objectClass;
  private List<String> propertyNames;

  /**
   * Creates information object for a registered service.
   * 
   * @param objectClass Object class of the service.
   * @param propertyNames Non-empty list of property names of the service.
   */
  public ServiceRegistrationInfo(String objectClass, List<String> propertyNames) {
    if (objectClass == null || objectClass.length() == 0) {
      throw new IllegalArgumentException("ObjectClass null or empty.");
    }
    
    if (propertyNames == null || propertyNames.isEmpty()) {
      throw new IllegalArgumentException("No property names specified.");
    }

    this.objectClass = objectClass;
    // A copy is taken, so later changes to the caller's list do not affect this info object.
    this.propertyNames = new ArrayList<String>(propertyNames);
  }

  /**
   * Creates information object for a registered service.
   * 
   * @param objectClass Object class of the service.
   * @param propertyNames Non-empty array of property names of the service.
   */
  public ServiceRegistrationInfo(String objectClass, String... propertyNames) {
    if (objectClass == null || objectClass.length() == 0) {
      throw new IllegalArgumentException("ObjectClass null or empty.");
    }
    
    // A null array passed explicitly fails here with NullPointerException rather than
    // IllegalArgumentException.
    if (propertyNames.length == 0) {
      throw new IllegalArgumentException("No property names specified.");
    }

    this.objectClass = objectClass;
    // Arrays.asList wraps the caller's array without copying, so writes to that array show
    // through, and the returned list cannot grow or shrink.
    this.propertyNames = Arrays.asList(propertyNames);
  }
  
  /**
   * Retrieves object class of the registered service.
   * 
   * @return Object class of the registered service.
   */
  public String getObjectClass() {
    return objectClass;
  }
  
  /**
   * Retrieves property names of the registered service.
   * 
   * @return Property names of the registered service.
   */
  public List<String> getPropertyNames() {
    // Returns the internal list itself, not a copy.
    return propertyNames;
  }
}
