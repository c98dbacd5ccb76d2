package com.zalnoren.mbs.framework;

import java.util.List;

import org.osgi.annotation.versioning.ProviderType;

/**
 * <code>SystemEventsTracker</code> provides the tracked system events
 * (entries corresponding to each system event).
 * 
 * <p>For internal use only.
 */
@ProviderType
public interface SystemEventsTracker {
  /**
   * Returns the tracked events without clearing them.
   * 
   * @return The current events.
   */
  public List<SystemEventEntry> getEvents();

  /**
   * Returns the tracked events and clears the current tracked events.
   * 
   * @return The current events.
   */
  public List<SystemEventEntry> popEvents();
}
