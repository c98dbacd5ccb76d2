package com.zalnoren.mbs.framework;

import com.zalnoren.mbs.impl.framework.BundleImpl;
import com.zalnoren.mbs.impl.framework.FwImplAccess;
import com.zalnoren.util.log.ThrowableWrapper;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;

/**
 * Describes a single framework, bundle or service event.
 * 
 * <p>For internal use.
 */
public class SystemEventEntry {
  /**
   * Event scope - Framework event. 
   */
  public final static int SCOPE_FRAMEWORK         = 1;
  /**
   * Event scope - Bundle event. 
   */
  public final static int SCOPE_BUNDLE            = 2;
  /**
   * Event scope - Service event. 
   */
  public final static int SCOPE_SERVICE           = 3;
    
  /**
   * Fields not set by the constructor keep their defaults: bundle fields are null and bundleId is
   * 0 when the event has no bundle.
   */
  private int             eventScope;
  private int             eventType;
  private long            bundleId;
  private String          bundleLocation;
  private String          bundleSymbolicName;
  private Version         bundleVersion;
  private Throwable       throwable;
  private ServiceReference<?>  serviceReference;
  private long            timestamp;

  /**
   * Creates system event entry from a Framework event.
   * 
   * @param event Framework event to build this entry from.
   */
  public SystemEventEntry(FrameworkEvent event) {
    this.eventScope = SCOPE_FRAMEWORK;
    this.eventType = event.getType();
    // The timestamp marks when this entry was created, which may be later than when the event
    // fired.
    this.timestamp = System.currentTimeMillis();
    Throwable t = event.getThrowable();
    if (t != null) {
      // The original throwable is wrapped rather than kept, so getThrowable never returns the
      // event's own instance.
      this.throwable = new ThrowableWrapper(t);
    }
    initBundleInfo(event.getBundle());
  }

  /**
   * Creates system event entry from a Bundle event.
   * 
   * @param event Bundle event to build this entry from.
   */
  public SystemEventEntry(BundleEvent event) {
    this.eventScope = SCOPE_BUNDLE;
    this.eventType = event.getType();
    this.timestamp = System.currentTimeMillis();
    initBundleInfo(event.getBundle());
  }

  /**
   * Creates system event entry from a Service event.
   * 
   * @param event Service event to build this entry from.
   */
  public SystemEventEntry(ServiceEvent event) {
    this.eventScope = SCOPE_SERVICE;
    this.eventType = event.getType();
    this.timestamp = System.currentTimeMillis();
    // A service event with no reference leaves both the bundle fields and serviceReference unset.
    ServiceReference<?> reference = event.getServiceReference();
    if (reference != null) {
      // Bundle details come from the registering bundle of the reference, not from the listener.
      initBundleInfo(reference.getBundle());
      // The live reference is kept, so toString reflects its state when printed, not when the
      // event was recorded.
      this.serviceReference = reference;
    }
  }

  /**
   * A null bundle leaves every bundle field at its default.
   */
  private void initBundleInfo(Bundle bundle) {
    if (bundle != null) {
      this.bundleId = bundle.getBundleId();
      // The system bundle is no BundleImpl and reports its location itself.
      this.bundleLocation = bundle instanceof BundleImpl ? FwImplAccess.getLocation((BundleImpl) bundle) : bundle.getLocation();
      this.bundleSymbolicName = bundle.getSymbolicName();
      this.bundleVersion = bundle.getVersion();
    }
  }

  /**
   * Returns the scope of the event. Event scope can be {@link #SCOPE_FRAMEWORK},
   * {@link #SCOPE_BUNDLE} or {@link #SCOPE_SERVICE}.
   * 
   * @return Event scope.
   */
  public int getEventScope() {
    return eventScope;
  }

  /**
   * Returns the event type as delivered by the originating Framework, Bundle
   * or Service event.
   * 
   * @return Event type.
   */
  public int getEventType() {
    return eventType;
  }

  /**
   * Returns the bundle id.
   * 
   * @return Bundle id.
   */
  public long getBundleId() {
    return bundleId;
  }

  /**
   * Returns the bundle location.
   * 
   * @return Bundle location.
   */
  public String getBundleLocation() {
    return bundleLocation;
  }

  /**
   * Returns the bundle symbolic name.
   * 
   * @return Bundle symbolic name.
   */
  public String getBundleSymbolicName() {
    return bundleSymbolicName;
  }

  /**
   * Returns the bundle version.
   * 
   * @return Bundle version.
   */
  public Version getBundleVersion() {
    return bundleVersion;
  }

  /**
   * Returns the throwable if provided.
   * 
   * @return Throwable or null.
   */
  public Throwable getThrowable() {
    return throwable;
  }

  /**
   * Returns the service reference if provided.
   * 
   * @return Service reference or null.
   */
  public ServiceReference<?> getServiceReference() {
    return serviceReference;
  }

  /**
   * Returns the event timestamp.
   * 
   * @return The timestamp indicating when the event has occurred.
   */
  public long getTimestamp() {
    return timestamp;
  }

  /**
   * Returns string representation of the system event with all
   * available details.
   * 
   * @return String representation of the system event.
   */
  public String toString() {
    // The scope decides which type-name table is used, because the same numeric type means
    // different things across framework, bundle and service events.
    StringBuffer buffer = new StringBuffer();
    switch (eventScope) {
      case SCOPE_FRAMEWORK:
        buffer.append("Framework event ");
        buffer.append(getFrameworkEventStr());
        break;
      case SCOPE_BUNDLE:
        buffer.append("Bundle event ");
        buffer.append(getBundleEventStr());
        break;
      case SCOPE_SERVICE:
        buffer.append("Service event ");
        buffer.append(getServiceEventStr());
    }
    // Bundle details are printed only when a symbolic name exists, so a bundle without one shows
    // no id either.
    if (bundleSymbolicName != null) {
      buffer.append(", source (id: ");
      buffer.append(bundleId);
      buffer.append(", symbolic name: ");
      buffer.append(bundleSymbolicName);
      buffer.append(')');
    }
    if (serviceReference != null) {
      buffer.append(", service: ");
      buffer.append(serviceReference);
    }
    if (throwable != null) {
      buffer.append(", ");
      // Only the throwable message is printed here, not its stack trace.
      buffer.append(throwable.getMessage());
    }
    return buffer.toString();
  }
  
  private String getFrameworkEventStr() {
    switch (eventType) {
      case FrameworkEvent.STARTED:
        return "STARTED";
      case FrameworkEvent.ERROR:
        return "ERROR";
      case FrameworkEvent.INFO:
        return "INFO";
      case FrameworkEvent.WARNING:
        return "WARNING";
      case FrameworkEvent.PACKAGES_REFRESHED:
        return "PACKAGES REFRESHED";
      case FrameworkEvent.STARTLEVEL_CHANGED:
        return "START LEVEL CHANGED";
      // framework specific backup/restore event types
      case 79110001:
        return "BACKUP STARTED";
      case 79110002:
        return "BACKUP SUCCESS";
      case 79110003:
        return "BACKUP ERROR";
      case 79110004:
        return "RESTORE STARTED";
      case 79110005:
        return "RESTORE SUCCESS";
      case 79110006:
        return "RESTORE ERROR";
    }
    // Any type not listed here, including future standard types, is printed as CHANGED.
    return "CHANGED";
  }
  
  private String getBundleEventStr() {
    switch (eventType) {
      case BundleEvent.INSTALLED:
          return "INSTALLED";
      case BundleEvent.STARTED:
        return "STARTED";
      case BundleEvent.STOPPED:
        return "STOPPED";
      case BundleEvent.STOPPING:
          return "STOPPING";
      case BundleEvent.STARTING:
          return "STARTING";
      case BundleEvent.UPDATED:
        return "UPDATED";
      case BundleEvent.UNINSTALLED:
        return "UNINSTALLED";
      case BundleEvent.RESOLVED:
        return "RESOLVED";
      case BundleEvent.UNRESOLVED:
        return "UNRESOLVED";
    }
    // Types not listed here, including LAZY_ACTIVATION, print as CHANGED.
    return "CHANGED";
  }
  
  private String getServiceEventStr() {
    switch (eventType) {
      case ServiceEvent.REGISTERED:
        return "REGISTERED";
      case ServiceEvent.MODIFIED:
        return "MODIFIED";
      case ServiceEvent.UNREGISTERING:
        return "UNREGISTERING";
      case ExtServiceEvent.UNREGISTERED:
        return "UNREGISTERED";
    }
    return "CHANGED";
  }
}
