package com.zalnoren.mbs.framework;

import org.osgi.annotation.versioning.ConsumerType;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * @see ServiceTrackerCustomizer
 */

@ConsumerType
public interface ExtServiceTrackerCustomizer<S, T> extends ServiceTrackerCustomizer<S, T> {
  /**
   * Indicates that the tracked service has been completely removed along with all references.
   * User code must ensure that no reference to object parameter object "service" is left when
   * this method returns.
   * 
   * @param reference The reference to the tracked service.
   * @param service The object in the bundle framework.
   */
  void removedServiceCompleted(ServiceReference<S> reference, T service);
}
