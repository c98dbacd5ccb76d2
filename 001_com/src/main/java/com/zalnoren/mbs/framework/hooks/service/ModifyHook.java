package com.zalnoren.mbs.framework.hooks.service;

import java.util.Dictionary;

import org.osgi.annotation.versioning.ConsumerType;
import org.osgi.framework.ServiceReference;

/**
 * Hook notified when a service is being modified.
 *
 */
@ConsumerType
public interface ModifyHook {

  /**
   * Called when a service is being modified.
   * 
   * @param reference
   *            A reference to the service being modified.
   * @param properties
   *            The service properties.
   */
  public void modifying(ServiceReference<?> reference, Dictionary<String, ?> properties);
}
