package com.zalnoren.mbs.framework;

import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;

/**
 * This extension to ServiceEvent provides information for event when service
 * is removed completely.
 * Intended to be used with {@link ExtServiceListener} and {@link ExtServiceTrackerCustomizer}.
 */

public class ExtServiceEvent extends ServiceEvent {
  private static final long serialVersionUID = 8173901683909429291L;
  /**
   * This is a private system extension type that indicates that a certain service is completely removed 
   * along with all the object references. This implies that for every service that delivers 
   * this event here no listener/tracker object will hold a reference to this service object.
   */
  public static final int UNREGISTERED = 0x00000014;

  /**
   * @see org.osgi.framework.ServiceEvent#ServiceEvent(int, ServiceReference)
   */
  public ExtServiceEvent(int type, ServiceReference<?> reference) {
    // The type is passed through unchanged, so this can carry standard service event types as well
    // as UNREGISTERED.
    super(type, reference);
  }

  /**
   * @see org.osgi.framework.ServiceEvent#getServiceReference()
   */
  public ServiceReference<?> getServiceReference() {
    return super.getServiceReference();
  }
}
