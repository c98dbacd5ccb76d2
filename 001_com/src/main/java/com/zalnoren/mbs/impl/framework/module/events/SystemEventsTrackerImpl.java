package com.zalnoren.mbs.impl.framework.module.events;

import com.zalnoren.mbs.framework.SystemEventEntry;
import com.zalnoren.mbs.framework.SystemEventsTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * Fruit of the <code>SystemEventsTrackerFactory</code>. Allows listeners
 * and bundles to access the list of system events. Each tracker points
 * to an event in the list, the one it will return first when requested.
 * The part of the list it can access ranges from that pointed event up to
 * the tail of the list.
 * 
 * <p>
 * The {@link SystemEventsTracker#popEvents()} results in moving the pointer
 * up to the end of the list, so a tracker is actually moved on the next calls
 * to <code>popEvents</code> and only the new events are returned.
 * 
 * <p>
 * The {@link SystemEventsTracker#getEvents()} returns all events kept in the
 * list, regardless of their position.
 * @see com.zalnoren.mbs.framework.SystemEventsTracker
 * @see com.zalnoren.mbs.framework.SystemEventEntry
 */
public class SystemEventsTrackerImpl implements SystemEventsTracker {
  private SystemEventsTrackerFactory trackerFactory;
  /** Pointer to the first not-requested element in the events list.*/
  private SystemEventEntryElement pointer;
  /** The last element walked over by a discarding read.*/
  private SystemEventEntryElement lastSeen;

  /**
   * Creates a tracker for the given list of the events.
   * The param <code>last</code> allows reusing the same tracker by multiple
   * bundles one after the other, i.e. the tracker isn't thread-safe.
   * @param trackerFactory reference to the collector of events; cannot be <code>null</code>
   * @param last the last event this tracker has seen; can be <code>null</code>
   */
  SystemEventsTrackerImpl(SystemEventsTrackerFactory trackerFactory,
      SystemEventEntryElement last) {
    this.trackerFactory = trackerFactory;
    // Null last starts from the head; with an empty list the pointer stays null until newEvent
    // sets it.
    pointer = last != null ? last.getNext() : trackerFactory.getHead();
  }

  @Override
  public List<SystemEventEntry> getEvents() {
    return getEvents(false, true);
  }

  @Override
  public List<SystemEventEntry> popEvents() {
    return getEvents(true, true);
  }

  private List<SystemEventEntry> getEvents(boolean discard, boolean fill) {
    List<SystemEventEntry> events = fill ? new ArrayList<SystemEventEntry>() : null;

    synchronized (trackerFactory) {
      // getEvents walks from the head and never moves the pointer.
      SystemEventEntryElement current = null;
      if (!discard) {
        // return all
        current = trackerFactory.getHead();
      } else {
        // pop events discards the return ones
        // check if pointer is still valid
        if (pointer != null && !pointer.isValid()) {
          // The pointed element was dropped by the limit, so reading restarts from the current
          // head.
          pointer = trackerFactory.getHead(); // restart
        }
        current = pointer;
      }
      while (current != null) {
        if (events != null) {
          events.add(current.getEntry());
        }
        if (discard) {
          lastSeen = current;
        }

        /* The order is important! Always get the next
         * and then use it, it shouldn't change between the call
         * to <code>getNext</code> and the assignment of <code>pointer</code>.
         * The following will happen otherwise: one tracker reaches the
         * end of the list (is stuck at the end) and another updates it.
         * The update of the last tracker doesn't see that, so it sets
         * pointer to the next one, which is <code>null</code>, and stays
         * like that forever even if a non-<code>null</code> value is
         * returned by <code>getNext</code>.
         */
        current = current.getNext();
        if (discard) {
          /* if it wasn't read from the very beginning
           * but there aren't new events yet, so nothing,
           * we can't set the pointer to null
           * we always keep a valid element as a pointer
           */
          if (fill || current != null) {
            // can't move the pointer beyond the last element,
            // so that the last seen element is always known (pointed to)
            pointer = current;
          } else {
            break; // don't read the current entry, it hasn't been given yet
          }
        }
      }
    }

    return events;
  }

  /**
   * Called when a new event has been added and this tracker needs to
   * take it into account.
   * @param element the new event; cannot be <code>null</code>
   */
  void newEvent(SystemEventEntryElement element) {
    if (pointer == null) {
      // Only a tracker that ran past the end, or started on an empty list, gets the new element;
      // others reach it by walking.
      pointer = element; // tracker previously had no access to this event
    }
  }

  /**
   * Moves this tracker as close to the tail of the list as possible and returns
   * a valid reference to a list entry. This is done by setting it to the last entry
   * the tracker has seen. The returned reference is used by the corresponding 
   * {@link SystemEventsTrackerFactory} for registering this tracker as last seen.
   * @return the entry the tracker has last seen - closest it can be to the tail of the list
   */
  SystemEventEntryElement moveToTail() {
    // Advances without collecting events; a pointer left null by popping falls back to the last
    // popped element, and stays null only if nothing was ever seen.
    getEvents(true, false);
    return pointer != null ? pointer : lastSeen;
  }
  
  /**
   * Called when the previously first discarded event is no longer valid
   * and needs to be discarded by the tracker.
   */
  void discardInvalid() {
    // Several heads may have been dropped, so this walks until a valid element or null.
    while (pointer != null && !pointer.isValid()) {
      pointer = pointer.getNext();
    }
  }
}
