package com.zalnoren.mbs.impl.framework;

import java.util.Vector;

/**
 * StartupWatchdog is responsible for bundle startup.
 * It starts the bundles in a new thread and, if that thread does not
 * finish a bundle within the bundle timeout, marks the starter as waited
 * over and finally disposes it.
 *
 * StartupWatchdog launches another startup thread for the remaining
 * bundles if a thread is blocked in its run method
 */
public final class StartupWatchdog {

  /*
   * synchronization object
   */
  private Object lock = new Object();

  private static final int WAIT_DECREASE = 500;

  /**
   * Constructor
   * @param startingBundles   Vector containing the bundles to start
   * @param start_level       int the start type passed to the bundle starter
   */
  StartupWatchdog(Vector startingBundles, int start_level) {
    this(startingBundles, null, null, 0, start_level, null);
  }

  /**
   * Constructor
   * @param startingBundles   Vector containing the bundles to start
   * @param start_level       int the start type passed to the bundle starter
   * @param statusTable       Vector receiving the bundles whose start
   *           did not finish in time
   */
  StartupWatchdog(Vector startingBundles, int start_level,
                  Vector statusTable) {
    this(startingBundles, null, null, 0, start_level, statusTable);
  }

  /**
   * Constructor
   * @param stoppingBundles   Vector containing the bundles to stop
   * @param startingBundles   Vector containing the bundles to start afterwards
   * @param startingLazyBundles Vector containing the lazily activated bundles
   *           to start afterwards
   * @param start_level       int the start type passed to the bundle starter
   */
  StartupWatchdog(Vector stoppingBundles, Vector startingBundles,
                  Vector startingLazyBundles, int start_level) {
    this(stoppingBundles, startingBundles, startingLazyBundles, 0, start_level, null);
  }


  /**
   * Constructor
   * @param toStart           Vector containing the bundles to stop or start
   * @param toStartAfter      Vector containing the bundles to start afterwards
   * @param toStartAfterLazy  Vector containing the lazily activated bundles
   *           to start afterwards
   * @param status            int unused
   * @param start_level       int the start type passed to the bundle starter
   * @param bundles           Vector receiving the bundles whose start
   *           did not finish in time
   */
  private StartupWatchdog(Vector toStart, Vector toStartAfter, Vector toStartAfterLazy,
                          int status, int start_level, Vector bundles) {
    startBundles(toStart, toStartAfter, toStartAfterLazy, start_level, bundles);
  }


  /**
   * Starts the bundles, watching each bundle starter thread
   * @param toStart           Vector containing the bundles to stop or start
   * @param toStartAfter      Vector containing the bundles to start afterwards
   * @param toStartLazy       Vector containing the lazily activated bundles
   *           to start afterwards
   * @param start_level       int the start type passed to the bundle starter
   * @param status            Vector receiving the bundles whose start
   *           did not finish in time
   *
   */
  private void startBundles(Vector toStart, Vector toStartAfter,
                            Vector toStartLazy, int start_level, Vector status) {
    // An empty list returns at once, so no starter thread is created and get(0) below is never
    // reached.
    if (toStart.isEmpty()) return;
    BundleStarter bundleStarter;
    // The first bundle's timeout governs every bundle in the list.
    long timeout = ((BundleImpl)toStart.get(0)).timeout;
    int i = 0;
    while (i < toStart.size()) {
      bundleStarter = new BundleStarter(start_level, toStart,
                                        toStartAfter, toStartLazy, status, lock, i, Thread.currentThread());
      bundleStarter.start();
      synchronized (lock) {
        while (bundleStarter.index < toStart.size()){
          try{
            // Waits 500 ms less than the timeout; a timeout of 500 or less gives zero or a
            // negative value, and wait(0) waits until notified while a negative value throws
            // IllegalArgumentException.
            lock.wait(timeout - WAIT_DECREASE);
            // The starter reached the end of the list in time, so nothing is marked.
            if (bundleStarter.index == toStart.size()) break;
            bundleStarter.waitover = true;
            if (status != null)
              status.setElementAt(toStart.get(bundleStarter.index), bundleStarter.index);
            int crnt = bundleStarter.index;
            try{
              // give the bundle starter a last chance to proceed
              lock.wait(timeout/10);
            }catch (InterruptedException e){}
            // The index moved, so the bundle finished late and watching resumes without disposing
            // the starter.
            if (bundleStarter.index != crnt) continue;
            // notifying the bundle starter about its dispose
            bundleStarter.dispose = true;
          }catch (InterruptedException e){
            // An interrupt restarts the watch for the current bundle.
            continue;
          }
          break;
        }
      }
      // continue with the bundle after the one that blocked
      i = bundleStarter.index+1;
    }
    // The starters' progress interrupts that came while no wait was running are cleared, so they
    // do not reach the caller.
    Thread.interrupted();
  }
}
