/*
 * Stops the system bundle, then waits until FrameworkLauncher.notified is set or ten minutes pass,
 * logging an error on timeout or failure.
 */
package com.zalnoren.mbs.impl.framework;

class ShutdownHookThread implements Runnable {
    public void run() {
        FrameworkLauncher.shutdownHookActive=true;
        try {
            Framework.systemBundle.stop(); 
            // When the stop runs on the event dispatcher's own thread, that dispatcher is replaced
            // before this thread blocks below.
            if (Thread.currentThread()==EventsManager.disp.getThread())
              synchronized (EventDispatcher.SYNCH) {EventsManager.disp.newEventDispatcher();}
              synchronized (FrameworkLauncher.LOCK) {
                if (!FrameworkLauncher.notified)
                  try {FrameworkLauncher.LOCK.wait(600000L);} catch(Exception e) {}
              }
              if (!FrameworkLauncher.notified)
                FWLog.instance.error(0,"Timedout while stopping the System Bundle", null);
        } catch (Throwable t) { 
          // Failures are logged only when FWLog.LVL is 1 or more.
          if (FWLog.LVL>=1)
          FWLog.instance.error(0, "Error occurred while stopping system bundle!", t);
        }
    }
}
