package com.zalnoren.mbs.framework;

import java.util.List;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * This interface is extended by a plugin that optimizes the processing of
 * service listener's query and therefore the service registration.
 * 
 * @see ServiceRegistrationInfo
 *
 */
@ConsumerType
public interface ServiceQueryOptimizerPlugin {
  
  /**
   * Returns the service registrations known to this plugin.
   * 
   * @return List of found service registrations optimized for service listener queries.
   */
  List<ServiceRegistrationInfo> getServiceRegistrationInfos();
}
