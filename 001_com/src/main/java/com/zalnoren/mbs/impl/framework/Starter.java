/*
 * Runnable that finishes the framework launch with the stored time and type, logging any error
 * rather than letting it escape.
 */
package com.zalnoren.mbs.impl.framework;

class Starter implements Runnable {
  long after;
  int type;
  
  public Starter(long after, int type) {
    this.after = after;
    this.type = type;
  }
  
  public void run() {
    try {
      FrameworkLauncher.finishLaunch(after, type);
    } catch (Throwable t) {
      if (FWLog.LVL >= 1) {
        FWLog.instance.error(0L, "Error in launching!", t);
      }
    }
  }
}
