package com.zalnoren.mbs.impl.framework.module.events;

import com.zalnoren.mbs.framework.SystemEventEntry;
import com.zalnoren.mbs.framework.SystemEventsTracker;
import com.zalnoren.mbs.impl.framework.FwImplAccess;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * Implementation of the <code>SystemEventsTracker</code> service, providing access
 * to system level events. These are the events retrieved via {@link FrameworkEvent},
 * {@link BundleEvent}, {@link ServiceEvent} listeners in the core. This service, however,
 * doesn't actually register any listeners. It gets notified by the core
 * as soon as an event is registered. When the factory is informed about the event,
 * it adds the new event to the events list, notifies all existing trackers for the
 * event and removes the first form head of the list, if the maximum number of
 * events, it is configured to keep, exceeds.
 *
 * <p>
 * For each bundle there is a single <code>SystemEventsTracker</code> instance
 * available to him. A bundle can always get the same instance with
 * a single call to <code>getService</code> on <code>BundleContext</code> while
 * the <code>SystemEventsTracker</code> service is registered.
 * The same tracks the position of the bundle in the collecting events list
 * and allows him to get the events that happened since its last call to
 * {@link SystemEventsTracker#popEvents()}.
 * @see com.zalnoren.mbs.framework.SystemEventsTracker
 * @see com.zalnoren.mbs.framework.SystemEventEntry
 */
class SystemEventsTrackerFactory implements ServiceFactory<SystemEventsTracker> {
  private SystemEventEntryElement head;
  private SystemEventEntryElement tail;
  /** The number of entries in the list.*/
  private int size = 0;
  /** The maximum number of events to keep.*/
  private int limit;
  /** Keeps the last seen <code>SystemEventEntryElement</code> for each bundle.*/
  private Map<Bundle, Object> trackerRegistry = new WeakHashMap<Bundle, Object>(4);

  /**
   * Constructs the factory with the given parameter.
   * @param limit the number of events to keep in the list
   */
  SystemEventsTrackerFactory(int limit) {
    this.limit = limit;
  }

  @Override
  public synchronized SystemEventsTracker getService(Bundle bundle,
      ServiceRegistration<SystemEventsTracker> registration) {
    // A stored element means the bundle got the service before, so the new tracker resumes just
    // after the last event it saw.
    Object last = trackerRegistry.get(bundle);
    SystemEventsTracker tracker = new SystemEventsTrackerImpl(this,
        last instanceof SystemEventEntryElement ? (SystemEventEntryElement) last : null);
    trackerRegistry.put(bundle, tracker);
    
    return tracker;
  }

  /** Move the tracker element to the end of the queue, so it can be reused faster.
   * The <code>popEvents</code>, <code>getEvents</code> methods works that way too.
   * @param bundle the bundle to unget the <code>SystemEventsTracker</code> for
   * @param registration the <code>ServiceRegistration</code> of the <code>SystemEventsTracker</code> service
   * @param service the service to be unget
   */
  @Override
  public synchronized void ungetService(Bundle bundle,
      ServiceRegistration<SystemEventsTracker> registration, SystemEventsTracker service) {
    Object tracker = trackerRegistry.get(bundle);
    if (tracker instanceof SystemEventsTrackerImpl) {
      // Replaces the tracker with its last seen element, so the next getService does not return
      // events this bundle already popped.
      trackerRegistry.put(bundle, ((SystemEventsTrackerImpl) tracker).moveToTail());
    }
  }

  /**
   * Cleanups the already seen events from all system level event trackers.
   */
  public void cleanup() {
    // Not synchronized, unlike the other registry accesses.
    trackerRegistry.clear();
  }

  public void bundleChanged(BundleEvent event) {
    // also cleanup the uninstalled bundle
    if (event.getType() == BundleEvent.UNINSTALLED) {
      // Removed before the event is added, so the uninstalled bundle's own UNINSTALLED event no
      // longer notifies its tracker.
      trackerRegistry.remove(event.getBundle());
    }
    addEvent(new SystemEventEntry(event));
  }

  public void serviceChanged(ServiceEvent event) {
    addEvent(new SystemEventEntry(event));
  }

  public void frameworkEvent(FrameworkEvent event) {
    addEvent(new SystemEventEntry(event));
  }

  /**
   * Traverses all old system level events and cleanups the properties of the
   * <code>ServiceReference</code>s in the removed <code>ClassLoader</code>.
   * @param classLoader the removed <code>ClassLoader</code>
   */
  public synchronized void classLoaderRemoved(ClassLoader classLoader) {
    for (SystemEventEntryElement current = head; current != null; current = current.getNext()) {
      ServiceReference<?> ref = current.getEntry().getServiceReference();
      if (ref != null) {
        FwImplAccess.cleanPropertiesFromClassLoader(ref, classLoader);
      }
    }
  }

  /**
   * Adds the new <code>SystemEventEntry</code> to the events list.
   * @param entry the new event to be processed
   */
  private synchronized void addEvent(SystemEventEntry entry) {
    SystemEventEntryElement element = new SystemEventEntryElement(entry);
    if (head == null) {
      tail = element;
      head = element;
      size = 1;// the very first one
      for (Object tracker : trackerRegistry.values()) {
        if (tracker instanceof SystemEventsTrackerImpl) {
          ((SystemEventsTrackerImpl) tracker).newEvent(element);
        }
      }
    } else {
      // Linked before trackers are notified, so a tracker whose pointer is the old tail, left
      // there by popEvents, reaches the new element through getNext.
      tail.setNext(element);

      // notify all registered trackers that a new event is available
      for (Object tracker : trackerRegistry.values()) {
        if (tracker instanceof SystemEventsTrackerImpl) {
          ((SystemEventsTrackerImpl) tracker).newEvent(element);
        }
      }
      
      // A limit of zero or less keeps every event.
      tail = element;
      size++;

      // remove the oldest kept event, if the number exceeds
      if (limit > 0 && size > limit) {
        // remove head from registry
        Iterator<Map.Entry<Bundle, Object>> regiter = trackerRegistry.entrySet().iterator();
        // A stored last seen element equal to the head would become discarded; dropping the entry
        // makes that bundle start over from the head on its next getService.
        while (regiter.hasNext()) {
          if (regiter.next().getValue() == head) {
            regiter.remove();
          }
        }
        // remove it from list
        head = head.discardAndMoveOn();
        // The count only grows by one per call, so after dropping one head it equals the limit,
        // e.g. a limit of 100 and 101 entries leave 100.
        size = limit;

        // remove it from already pointing at it trackers
        for (Object tracker : trackerRegistry.values()) {
          if (tracker instanceof SystemEventsTrackerImpl) {
            ((SystemEventsTrackerImpl) tracker).discardInvalid();
          }
        }
      }
    }
  }

  /**
   * Returns the head of the events list.
   * @return head of the list
   */
  SystemEventEntryElement getHead() {
    return head;
  }

  /**
   * Not synchronized; trackers already handed out keep their pointers into the old list.
   */
  void dispose() {
    trackerRegistry.clear();
    tail = null;
    head = null;
  }
}
