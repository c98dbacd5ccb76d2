/*
 * Delivers queued platform state events to PlatformStateListener instances on a separate thread
 * and watches for listeners that hang. processEvent stores the running listener in bad and its
 * start tick in time, so checkTime can report a stuck dispatch once the listener's timeout has
 * passed, or report a dead thread. newEventDispatcher then marks this thread to stop and starts a
 * copy, sharing the same PlatformStateImpl, as ps.eventThread. addEvent records lastActivity, and
 * stopInactiveThread checks it against a three minute window to end an idle thread.
 */
package com.zalnoren.mbs.impl.framework.module.platform;

import com.zalnoren.mbs.framework.event.EventThread;
import com.zalnoren.mbs.impl.framework.EventEntry;
import com.zalnoren.mbs.impl.framework.FWLog;
import com.zalnoren.mbs.impl.framework.FwImplAccess;
import com.zalnoren.mbs.impl.framework.ServiceReferenceImpl;
import com.zalnoren.mbs.services.platform.PlatformStateListener;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;

class PSEventThread extends EventThread {
  PlatformStateImpl ps;
  /**
   * Default limit for one listener call; processEvent replaces it with the listener's own value
   * unless that value is 0.
   */
  long timeout = FwImplAccess.getGeneralTimeout();
  long lastActivity = 0;

  protected PSEventThread(PlatformStateImpl ps) {
    super(null, "Platform State Notifier ", ps.eventQueue);// $NON-NLS-1$
    this.ps = ps;
  }

  public PSEventThread(PSEventThread td) {
    super(td);
    this.ps = td.ps;
  }

  @Override
  public boolean checkTime() {
    // Each field is read once into a local, so the condition tests one consistent pair while the
    // dispatching thread may change them.
    long t = time;
    Object bad = this.bad;
    return !thread.isAlive() ||
           bad != null && t > 0 &&
           Time.getTick() - t > timeout;
  }

  @Override
  public int getThreadPriority() {
    return Thread.NORM_PRIORITY;
  }

  @Override
  public void newEventDispatcher() {
    state |= 1; // terminates the old thread
    try {
      String msg = NLS.fmt(
          "[PlatformState] Events Thread #{0} not responding. Bad listener: {1} loaded by {2}", //$NON-NLS-1$
          new Integer(counter), bad, bad == null ? null : bad.getClass().getClassLoader());
      if (FWLog.LVL >= 2) {
        FWLog.instance.warning(0, msg, null);
      }

      if (FWLog.LVL >= 2) {
        FWLog.instance.warning(0,
            "[PlatformState] Creating new events thread", null); //$NON-NLS-1$
      }

      // The copy constructor keeps ps from this thread; if creating or starting it throws, the
      // catch keeps this thread as the dispatcher.
      ps.eventThread = new PSEventThread(this);
      ps.eventThread.start();
    } catch (Throwable e) {
      if (FWLog.LVL >= 1) {
        FWLog.instance.error(0,
            "[PlatformState] Unable to create or start new events thread", e);
      }
      ps.eventThread = this;
    }
  }

  @Override
  public void print(Throwable t) {
    if ((FWLog.LVL >= 4) &&
        (FWLog.platformState || FWLog.debugExceptions)) {
      FWLog.instance.warning(0, "Error in Platform State Notifier", t);
    }
  }

  @Override
  public void processEvent() {
    EventEntry ee = (EventEntry) element;
    PlatformStateListener psl = null;
    // Entries of type 0 hold a service reference that must be resolved first; a failed lookup
    // leaves psl null, so no listener is called.
    if (ee.type == 0) {
      ServiceReferenceImpl pslRef = (ServiceReferenceImpl) ee.listener;
      try {
        psl = (PlatformStateListener) FwImplAccess.getService(pslRef);
      } catch (Throwable e) {
        if (FWLog.LVL >= 2 && (FWLog.platformState || FWLog.debugExceptions)) {
          FWLog.instance.warning(0, NLS.fmt("Error getting PlatformSateListener service {0}", pslRef), e); //$NON-NLS-1$
        }
      }
    } else {
      psl = (PlatformStateListener) ee.listener;
    }
    if (psl != null) {
      bad = psl;
      time = Time.getTick();

      long oldTimeout = timeout;
      // A listener that returns 0 for this iteration keeps the previous timeout, e.g. the general
      // timeout on the very first event.
      timeout = psl.getTimeout(ee.aiteration);
      if (timeout == 0) {
        timeout = oldTimeout;
      }
      try {
        psl.stateChanged(ee.aiteration);
      } catch (Throwable t) {
        if (FWLog.LVL >= 2 &&
            (FWLog.platformState || FWLog.debugExceptions)) {
          FWLog.instance.warning(0, NLS.fmt("Error in Platform State Notifier", //$NON-NLS-1$
              psl), t);
        }
      }
      bad = null;
    }
    // The entry is freed even when no listener was resolved.
    ee.free();
  }

  /**
   * Stops this event thread if it has been inactive for a long time, e. g. 3 minutes.
   * @return true if the thread has been interrupted and <code>false</code> otherwise.
   */
  public boolean stopInactiveThread() {
    boolean interrupted = false;
    // The window is 3 * 60 * 1000 = 180000 ticks; a first call with no recorded activity only sets
    // lastActivity and returns false.
    if ((state & 2) != 0
        && lastActivity > 0 && Time.getTick() - lastActivity > 3 * 60 * 1000) { // inactive for 3 minutes
      state |= 1; // terminates the old thread
      queue.notify();
      interrupted = true;
    } else if (lastActivity == 0) {
      lastActivity = Time.getTick();
    }
    return interrupted;
  }

  public void stop() {
    synchronized (queue) {
      state |= 1; // terminates the old thread
      queue.notify();
    }
  }

  public void addEvent(Object event) {
    /* Set the time of last activity of this thread. For now each addition of an event
     * is considered as thread activity. */
    lastActivity = Time.getTick();
    super.addEvent(event, true);
  }
}
