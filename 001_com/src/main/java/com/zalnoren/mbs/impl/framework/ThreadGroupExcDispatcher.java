package com.zalnoren.mbs.impl.framework;

/**
 * The class dispatches uncaught exceptions to the application-defined
 * uncaught exception handler, if one is provided. 
 * Otherwise the default ThreadGroup handling is used.
 *
 */
public class ThreadGroupExcDispatcher extends ThreadGroup {

  public ThreadGroupExcDispatcher(ThreadGroup tg, String name) {
    super(tg, name);
  }
  
  /**
   * Handles uncaught exceptions from every thread in this group.
   */
  public void uncaughtException(Thread t, Throwable e) {
    // Framework.uem is checked when each exception arrives, so setting it later still takes
    // effect.
    if (Framework.uem != null)
      Framework.uem.uncaughtException(t, e);
    else super.uncaughtException(t, e);
  }

}
