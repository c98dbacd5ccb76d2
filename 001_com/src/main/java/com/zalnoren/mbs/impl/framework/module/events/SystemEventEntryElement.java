package com.zalnoren.mbs.impl.framework.module.events;

import com.zalnoren.mbs.framework.SystemEventEntry;

/**
 * An element of the list collecting the system level events. 
 */
class SystemEventEntryElement {
  private SystemEventEntry entry;
  private SystemEventEntryElement next;
  /**
   * Set once by discardAndMoveOn and never cleared, so a tracker can still detect that its pointer
   * fell off the head even though the element keeps its next link.
   */
  private boolean discarded;

  /**
   * Creates entry in the system events list.
   */
  SystemEventEntryElement(SystemEventEntry entry) {
    this.entry = entry;
  }

  /**
   * Gets the next entry in the list.
   * @return the next entry
   */
  SystemEventEntryElement getNext() {
    return next;
  }

  /**
   * Sets the next entry in the events list.
   */
  void setNext(SystemEventEntryElement next) {
    this.next = next;
  }

  /**
   * Marks the entry as discarded and returns the next one,
   * which is the new head of the list.
   * @return the next entry in the list
   */
  SystemEventEntryElement discardAndMoveOn() {
    // The next link is left intact, so a tracker still holding this element can walk forward from
    // it after it left the list.
    discarded = true;
    return next;
  }

  /**
   * Indicates whether this event is valid, i.e. not discarded.
   * @return true if this event hasn't been discarded yet
   *   false otherwise
   */
  boolean isValid() {
    return !discarded;
  }

  /**
   * Gets the <code>SystemEventEntry</code> object for this event.
   * @return the <code>SystemEventEntry</code> object for this event
   */
  SystemEventEntry getEntry() {
    return entry;
  }
}
