/*
 * Holds one event with a snapshot of EventEntry.entryCounter taken at construction; the receiver
 * and removed-listener fields start null.
 */
package com.zalnoren.mbs.impl.framework;

import java.util.Collection;
import java.util.List;

import org.osgi.framework.BundleContext;

class EventWrapper {
  Object event;
  long eventCounter;
  Collection<BundleContext> receivers;
  List<EventEntry> receiversHookAgnostic;
  Object removedListener;
  
  EventWrapper(Object event){
    this.event = event;
    eventCounter = EventEntry.entryCounter;
  }
}
