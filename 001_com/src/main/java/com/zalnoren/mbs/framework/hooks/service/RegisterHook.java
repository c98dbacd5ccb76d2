package com.zalnoren.mbs.framework.hooks.service;

import java.security.AccessControlContext;
import java.util.Dictionary;

import org.osgi.annotation.versioning.ConsumerType;
import org.osgi.framework.Bundle;

/**
 * Hook notified when a service is being registered.
 *
 */
@ConsumerType
public interface RegisterHook {

  /**
   * Called when a service is being registered.
   * 
   * @param register
   * 		The bundle registering the service.
   * @param classNames
   * 		The class names the service is registered under.
   * @param serviceObject
   * 		The service object.
   * @param registeringDictionary
   * 		The service properties.
   * @param svcAccControlCont
   * 		The access control context of the registration.
   */
  public void registering(Bundle register, String[] classNames, Object serviceObject, Dictionary<String, ?> registeringDictionary, AccessControlContext svcAccControlCont);
}
