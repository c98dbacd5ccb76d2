package com.zalnoren.mbs.framework.event;

/**
 * Base of the framework's event threads. One thread takes the events put in a shared Queue, which
 * is also the lock for the queue and the state, and hands each to processEvent(). A watchdog calls
 * ping(); when checkTime() reports the thread as hung, newEventDispatcher() retires it and starts a
 * replacement built with EventThread(EventThread), which takes over the same queue.
 * State bits: 1 means retired (the loop exits), 2 means waiting on the queue, 4 means an event is
 * being processed.
 */
public abstract class EventThread implements Runnable {

  protected Queue queue;

  protected Thread thread;

  protected int state;

  /**
   * Number of the thread in its chain of replacements, starting at 1. It is appended to the name.
   */
  protected int counter;

  /** The event being processed. */
  protected Object element;

  /** The listener being called and the tick its call started, for checkTime(); time 0 is idle. */
  protected Object bad;

  protected long time;

  private final ThreadGroup group;

  private final String name;

  public EventThread(ThreadGroup group, String name, Queue queue) {
    this.group = group;
    this.name = name;
    this.queue = queue;
    this.counter = 1;
    createThread();
  }

  /**
   * Replacement for a hung thread: same queue, name and group, next counter.
   */
  public EventThread(EventThread old) {
    this.group = old.group;
    this.name = old.name;
    this.queue = old.queue;
    this.counter = old.counter + 1;
    createThread();
  }

  private void createThread() {
    // The thread name is the name plus the counter, so with name "events" the first thread is
    // "events1" and its replacement "events2".
    thread = new Thread(group, this, name + counter);
    thread.setPriority(getThreadPriority());
  }

  public void start() {
    thread.start();
  }

  public Thread getThread() {
    return thread;
  }

  /**
   * Queues an event. With notify the waiting thread is woken.
   */
  public void addEvent(Object event, boolean notify) {
    synchronized (queue) {
      queue.put(event);
      if (notify) {
        queue.notifyAll();
      }
    }
  }

  /**
   * Watchdog call. A thread that is not retired and that checkTime() reports as hung or dead is
   * replaced through newEventDispatcher().
   */
  public void ping() {
    synchronized (queue) {
      if ((state & 1) == 0 && checkTime()) {
        newEventDispatcher();
      }
    }
  }

  public void run() {
    for (;;) {
      synchronized (queue) {
        // Bit 1 is tested before get(), so a retired thread takes no further events and leaves
        // them for its replacement. The element is taken while the lock is held.
        while ((state & 1) == 0 && (element = queue.get()) == null) {
          state |= 2;
          try {
            // wait() releases the queue lock. It is woken by addEvent with notify or by the
            // notifyAll after an event.
            queue.wait();
          } catch (InterruptedException ie) {
            // the loop checks the state and the queue again
          }
          // Bit 2 is cleared at once, so it is set only while the thread is actually waiting.
          state &= ~2;
        }
        if ((state & 1) != 0) {
          return;
        }
        // Bit 4 is set under the lock before processing starts, so ping() and checkTime() see the
        // thread as busy.
        state |= 4;
      }
      try {
        // processEvent runs without the lock, so addEvent and ping are not blocked while an event
        // is handled.
        processEvent();
      } catch (Throwable t) {
        // Any Throwable is reported and the loop goes on, so one failing event does not end the
        // thread.
        print(t);
      } finally {
        synchronized (queue) {
          element = null;
          state &= ~4;
          // Wakes every thread waiting on the queue, including any that waits for the current
          // event to finish.
          queue.notifyAll();
        }
      }
    }
  }

  /**
   * Handles the current element.
   */
  public abstract void processEvent();

  /**
   * @return true when the thread is hung or dead and must be replaced.
   */
  public abstract boolean checkTime();

  public abstract int getThreadPriority();

  /**
   * Retires this thread and starts its replacement. Called with the queue lock held.
   */
  public abstract void newEventDispatcher();

  /**
   * Reports an error thrown while an event was processed.
   */
  public abstract void print(Throwable t);
}
