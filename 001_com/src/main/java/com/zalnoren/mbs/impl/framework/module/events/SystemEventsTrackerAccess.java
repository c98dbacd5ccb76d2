package com.zalnoren.mbs.impl.framework.module.events;

import org.osgi.framework.BundleEvent;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.ServiceEvent;

/**
 * Provides access to {@link SystemEventsTracker} related
 * functionality from the <code>Framework</code> and its
 * implementation.
 */
public class SystemEventsTrackerAccess {
  private static SystemEventsTrackerFactory factory;

  /**
   * Initializes the <code>SystemEventsTracker</code> service.
   * @param limit the maximum number of events to keep
   * @return the <code>SystemEventsTracker</code> service implementation
   */
  public static Object initSystemEventsTracker(int limit) {
    // Only the first call creates the factory; a later limit is ignored until
    // disposeSystemEventsTracker clears it.
    if (factory == null) {
      factory = new SystemEventsTrackerFactory(limit);
    }
    return factory;
  }

  /** Cleans the already seen events in the tracker registry.*/
  public static void cleanup() {
    // Reads the field once into a local, so a concurrent dispose setting it to null cannot cause a
    // NullPointerException between the check and the call.
    SystemEventsTrackerFactory f = factory;
    if (f != null) {
      f.cleanup();      
    }
  }

  /**
   * Called by the core during processing of bundle events.
   * <b>Note: </b> Not intended for public use.
   * @param event the event that happened
   * @exclude
   */
  public static void bundleChanged(BundleEvent event) {
    SystemEventsTrackerFactory f = factory;
    if (f != null) {
      f.bundleChanged(event);
    }
  }

  /**
   * Called by the core during processing of service events.
   * <b>Note: </b> Not intended for public use.
   * @param event the event that happened
   * @exclude
   */
  public static void serviceChanged(ServiceEvent event) {
    SystemEventsTrackerFactory f = factory;
    if (f != null) {
      f.serviceChanged(event);
    }
  }

  /**
   * Called by the core during processing of framework events.
   * <b>Note: </b> Not intended for public use.
   * @param event the event that happened
   * @exclude
   */
  public static void frameworkEvent(FrameworkEvent event) {
    SystemEventsTrackerFactory f = factory;
    if (f != null) {
      f.frameworkEvent(event);
    }
  }

  /** Called when a class loader of some module is removed.*/
  public static void classLoaderRemoved(ClassLoader classLoader) {
    SystemEventsTrackerFactory f = factory;
    if (f != null) {
      f.classLoaderRemoved(classLoader);
    }
  }
  
  /**
   * Disposes the <code>SystemEventsTracker</code> service implementation.
   */
  public static void disposeSystemEventsTracker() {
    // The factory is disposed before the field is cleared, and any later event callback is then a
    // no-op until a new init.
    SystemEventsTrackerFactory f = factory;
    if (f != null) {
      f.dispose();
      factory = null;
    }
  }
}
