package com.zalnoren.mbs.impl.framework;

/**
 * The set of threads marked as privileged. Every security check asks contains() for the current
 * thread, so lookups are a scan of a small array; all methods are synchronized.
 */
final class ThreadList {

  private Thread[] threads;
  private int count;

  ThreadList(int capacity) {
    // Capacity is at least 1, so the doubling in put always grows the array.
    threads = new Thread[capacity > 0 ? capacity : 1];
  }

  private int indexOf(Thread t) {
    for (int i = 0; i < count; i++) {
      // Threads are compared by identity, not by equals.
      if (threads[i] == t) {
        return i;
      }
    }
    return -1;
  }

  synchronized boolean contains(Thread t) {
    return indexOf(t) != -1;
  }

  /**
   * @return t if it is in the list, otherwise null
   */
  synchronized Thread get(Thread t) {
    return indexOf(t) != -1 ? t : null;
  }

  /**
   * Adds t.
   *
   * @return null if t was added, or t if it was already in the list
   */
  synchronized Thread put(Thread t) {
    if (indexOf(t) != -1) {
      return t;
    }
    // Doubling needs count > 0, which the constructor's minimum capacity ensures when the array is
    // full.
    if (count == threads.length) {
      Thread[] tmp = new Thread[count * 2];
      System.arraycopy(threads, 0, tmp, 0, count);
      threads = tmp;
    }
    threads[count++] = t;
    return null;
  }

  /**
   * Removes t.
   *
   * @return t if it was in the list, otherwise null
   */
  synchronized Thread remove(Thread t) {
    int i = indexOf(t);
    if (i == -1) {
      return null;
    }
    // The last thread moves into the gap, so order is not kept.
    threads[i] = threads[--count];
    // Clears the freed slot so the list holds no reference to the removed thread.
    threads[count] = null;
    return t;
  }
}
