/*
 * Tracks the platform state as an int and moves it through queued requests. requestState0 switches
 * at once only when the state is 100 and the previous round of events has finished; otherwise it
 * files the request into statesLow (values below 100) or statesHigh. Each switch queues an event
 * for every registered PlatformStateListener reference, plus the pslSE, pslBA and pslEnd entries,
 * on an event thread that is started when first needed. endState, given the highest service id
 * already handled, first sends the current state to listeners registered since then, and only
 * after that takes the next queued state or falls back to 100. The synch lock guards the state,
 * the pending lists, waiting and eventsFinished; eventQueue guards the event thread reference.
 */
package com.zalnoren.mbs.impl.framework.module.platform;

import com.zalnoren.mbs.framework.event.Queue;
import com.zalnoren.mbs.impl.framework.EventEntry;
import com.zalnoren.mbs.impl.framework.FWLog;
import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.mbs.impl.framework.FwImplAccess;
import com.zalnoren.mbs.services.platform.PlatformState;
import com.zalnoren.mbs.services.platform.PlatformStateListener;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;

import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

public class PlatformStateImpl implements PlatformState {
	// states
  int state = -1;
  /**
   * Pending requests below 100, kept in ascending order by insertState; endState removes from the
   * front, so the smallest pending low state runs first.
   */
  List statesLow = new ArrayList(3);
  /**
   * Pending requests of 100 or more, also ascending; endState removes from the end, so the largest
   * runs first, which puts STOPPING ahead of BUSY.
   */
  List statesHigh = new ArrayList(3);
  ServiceRegistration reg;
  /**
   * Reused by sendServiceEvent, which needs both reg and regProps set before it runs.
   */
  Dictionary regProps;
  
  /**
   * Shared boxed values that getState returns for the known state numbers, so list entries and the
   * service property reuse one instance per state.
   */
  static final Integer STARTING_I = new Integer(0);
  static final Integer BACKUPING_I = new Integer(5);
  static final Integer UPDATING_I = new Integer(10);
  static final Integer RESTORING_I = new Integer(20);
  static final Integer INITIALIZING_I = new Integer(30);
  static final Integer VALIDATING_I = new Integer(40);
  static final Integer ACTIVE_I = new Integer(100);
  static final Integer BUSY_I = new Integer(120);
  static final Integer STOPPING_I = new Integer(Integer.MAX_VALUE);
  static boolean shouldPrintState = true;
  Object synch = new Object();
  /**
   * Count of threads blocked in waitForState; setState calls notifyAll only while it is positive.
   */
  int waiting = 0;
  /**
   * Set by endState when nothing is queued while ACTIVE. Only then may requestState0 switch
   * immediately; setState clears it.
   */
  boolean eventsFinished = false;
  
  PSEventThread eventThread;
  Queue eventQueue = new Queue(10);
  
  PSL pslEnd                       = new PSL(this, 0);
  PSL pslSE                        = new PSL(this, 1);
  PSL pslBA                        = new PSL(this, 2);
  PSTimeListener psTime            = new PSTimeListener(this);

  @Override
  public int getPlatformState() {
    return state;
  }
  
  /**
   * Requests platform state change to specified state. It is not guaranteed that
   * the changed can be performed immediatelly, or at all.
   *
   * @param state Requested state
   * @exception IllegalArgumentException If the STARTING, ACTIVE or STOPPING state
   *  is specified
   */
  @Override
  public void requestState(int state) {
    // 0, 100 and Integer.MAX_VALUE are reached only through start, the ACTIVE fallback in endState
    // and stop.
    if(state == 0 || state == 100 || state == Integer.MAX_VALUE) {
      throw new IllegalArgumentException(NLS.fmt("Bad State: {0}", stateName(state)));
    } else {
      requestState0(state);
    }
  }
  
  void requestState0(int state) {
    if (FWLog.LVL >= 3) {
      FWLog.instance.info(0L, NLS.fmt("[PlatformState] Request State {0}", stateName(state)));
    }
    if (FWLog.LVL >= 4 && FWLog.platformState) {
        FWLog.instance.debug(0L,
            "[PlatformState] State Change requested from the following caller",
            new Exception("PlatformState.requestState() caller examiner!"));
    }
    boolean sendEvents = false;
    synchronized(synch) {
      // Once STOPPING, no further request is accepted, and a request for the current state is
      // dropped.
      if(this.state == Integer.MAX_VALUE || this.state == state) {
        return;
      }
      
      Integer requestedState = null;
      List states = (state < 100 ? statesLow : statesHigh);
      
      // A state already pending in its list is not added a second time.
      for(int i = 0; i < states.size(); i++) {
        requestedState = (Integer) states.get(i);
        if(requestedState.intValue() == state) {
          return;
        }
      }
      
      requestedState = getState(state);
      // Example: requesting 20 while in 10 only inserts 20 into statesLow, and endState picks it
      // later; requesting 20 while in 100 after its events finished switches now.
      if(this.state == 100 && eventsFinished) {
        int oldState = this.state;
        setState(requestedState);

        if (FWLog.LVL >= 3) {
          if(shouldPrintState) {
            if( this.state == ACTIVE_I.intValue()) {
              shouldPrintState = false;
              FWLog.instance.info(0L, NLS.fmt("[PlatformState] State Change from {0} to {1}",
                                              stateName(oldState),
                                              stateName(this.state)));
            } else {
              FWLog.instance.info(0L, NLS.fmt("[PlatformState] State Change from {0} to {1}",
                                              stateName(oldState),
                                              stateName(this.state)));
            }
          } else if(this.state == STOPPING_I.intValue()) {
            shouldPrintState = true;
            FWLog.instance.info(0L, NLS.fmt("[PlatformState] State Change from {0} to {1}",
                                            stateName(oldState),
                                            stateName(this.state)));
          } else {
            FWLog.instance.info(0L, NLS.fmt("[PlatformState] State Change from {0} to {1}",
                                            stateName(oldState),
                                            stateName(this.state)));
          }
        }

        start = (FWLog.measurements || FWLog.intermediate_measurements || FWLog.simple_measurements )
                ? Time.getTick()
                : 0;
        
        sendEvents = true;
      } else {
        insertState(requestedState, states);
      }
    }
    
    // Events are queued after the synch lock is released.
    if(sendEvents) {
        sendEvents(-1);
    }
  }
  
  void waitForState(int state) {
    synchronized(synch) {
      while(this.state != state) {
        waiting++;
        try {
          // The wait is bounded by the general timeout, and an interrupt is ignored, so the loop
          // keeps waiting.
          synch.wait(FwImplAccess.getGeneralTimeout());
        } catch(InterruptedException ie) {
        }
        waiting--;
        if(this.state != state) {
          // On a timeout without reaching the state, the event thread is checked so that a stalled
          // thread can be replaced.
          checkEventThread();
        }
      }
    }
  }
  
  /**
   * Callers must hold synch, because notifyAll needs the monitor; both callers shown do.
   */
  void setState(int state) {
    this.state = state;
    eventsFinished = false;
    if(waiting > 0) {
      synch.notifyAll();
    }
  }
  
  static Integer  getState(int state) {
    switch(state) {
      case 0:
        return STARTING_I;
      case 5:
        return BACKUPING_I;
      case 10:
        return UPDATING_I;
      case 20:
        return RESTORING_I;
      case 30:
        return INITIALIZING_I;
      case 40:
        return VALIDATING_I;
      case 100:
        return ACTIVE_I;
      case 120:
        return BUSY_I;
      case Integer.MAX_VALUE:
        return STOPPING_I;
      default:
        // Values other than the known states get a fresh Integer.
        return new Integer(state);
    }
  }
  
  static void insertState(Integer state, List states) {
    for(int i = 0; i < states.size(); i++) {
      Integer state_tmp = (Integer) states.get(i);
      // Inserts before the first larger entry, so equal values go after existing ones; inserting
      // 20 into [5, 30] gives [5, 20, 30].
      if(state_tmp.intValue() > state.intValue()) {
        states.add(i, state);
        return;
      }
    }
    states.add(state);
  }
  
  boolean sendEvents(int lastSID) {
    // lastSID of -1 marks a new state: pslSE and pslBA are queued with type 1 ahead of the
    // listener events.
    if(lastSID == -1) {
      addEvent(pslSE, 1);
      addEvent(pslBA, 1);
    }
    
      ServiceReference[] psls = null;
      
      try {
        // If InvalidSyntaxException is thrown, psls stays null and only the pslEnd entry can
        // follow.
        psls = Framework.services.getServiceReference(null, null, PlatformStateListener.class.getName(), null, false, null);
      } catch(InvalidSyntaxException ise) {
      }
      
      int maxSID = 0;
      int sid = 0;
      if(psls != null) {
        for(int i = 0; i < psls.length; i++) {
          if (psls[i] == null) {
            if (FWLog.LVL >= 1) { FWLog.instance.error(0L, "Null platform state listener." , null); }
            continue;
          }

          try {
            // Only listeners whose service id is above lastSID get a type 0 event; the largest id
            // seen is kept for pslEnd.
            if((sid = ((Long) psls[i].getProperty(Constants.SERVICE_ID)).intValue()) > lastSID) {
              if(sid > maxSID) {
                maxSID = sid;
              }
              addEvent(psls[i], 0);
            }
          } catch (Exception e) {
            if (FWLog.LVL >= 1) { FWLog.instance.error(0L, NLS.fmt("Error processing platform state listener {0} - service has been unregistered." , psls[i]), null); }
            continue;
          }
        }
      }
    // Example: lastSID 7 with listener ids 5 and 9 queues 9, sets pslEnd.lastSID to 9 and returns
    // true; with no id above 7 nothing is queued and false tells endState to go on.
    if(lastSID >= 0) {
      if(maxSID > 0) {
        pslEnd.lastSID = maxSID;
        addEvent(pslEnd, 1);
        return true;
      } else {
        return false;
      }
    } else {
      // For a new state, pslEnd is queued even with no listeners, carrying 0, so the round still
      // ends.
      pslEnd.lastSID = maxSID;
      addEvent(pslEnd, 1);
      return false;
    }
  }
  
  void addEvent(Object listener, int type) {
    EventEntry ee = (EventEntry) EventEntry.pool.getObject();
    ee.listener   = listener;
    // Stamps each entry with the state current when it was queued.
    ee.aiteration = state;
    ee.type       = type;

    synchronized(eventQueue) {
      // The event thread and the psTime timer are created lazily under the eventQueue lock, so two
      // callers cannot start two threads.
      if(eventThread == null) {
        eventThread = new PSEventThread(this);
        eventThread.start();
        Framework.events.addTimeEvent(psTime, 0);
      }
      
      eventThread.addEvent(ee);
    }
  }
  
  void checkEventThread() {
    synchronized(eventQueue) {
      if(eventThread != null) {
        // An inactive thread is dropped so that the next addEvent starts a new one; otherwise it
        // is pinged and the timer is armed again.
        if(eventThread.stopInactiveThread()) {
          eventThread = null;
        } else {
          eventThread.ping();
          Framework.events.addTimeEvent(psTime, 0);
        }
      }
    }
  }
  
  void sendServiceEvent() {
    // Publishes the current state as the "mbs.platform.state" registration property.
    regProps.put("mbs.platform.state", getState(state));
    reg.setProperties(regProps);
  }
  
  static String stateName(int state) {
    switch(state) {
      case 0:
        return "STARTING";
      case 1:
        return "APP_AGENT_INIT";
      case 5:
        return "BACKUPING";
      case 10:
        return "UPDATING";
      case 11:
        return "DRIVERS_INIT";
      case 20:
        return "RESTORING";
      case 30:
        return "INITIALIZING";
      case 40:
        return "VALIDATING";
      case 100:
        return "ACTIVE";
      case 120:
        return "BUSY";
      case Integer.MAX_VALUE:
        return "STOPPING";
      default:
        return "STATE " + state;
    }
  }
  
  void endState(int lastSID) {
    // Starts timing here only if no request has already set start.
    start = ((start == 0) && (FWLog.measurements || FWLog.intermediate_measurements || FWLog.simple_measurements))
            ? Time.getTick()
            : start;

    Integer nextState = null;
    synchronized(synch) {
      // Outside STARTING, listeners registered during the round get the current state first;
      // endState then returns and is expected to run again when those events end.
      if(state != 0 && sendEvents(lastSID)) {
        return;
      }
      
      // STOPPING is final: the event thread is stopped and no next state is chosen.
      if(state == Integer.MAX_VALUE) {
        synchronized(eventQueue) {
          if(eventThread != null) {
            eventThread.stop();
            eventThread = null;
          }
        }
        return;
      }
      
      // nextState
      if(statesLow.size() > 0) {
        nextState = (Integer) statesLow.remove(0);
      } else if(statesHigh.size() > 0) {
        nextState = (Integer) statesHigh.remove(statesHigh.size() - 1);
      } else {
    	  // With nothing queued, an ACTIVE platform only marks its events finished; any other
    	  // state falls back to ACTIVE.
    	  if(state == 100) {
    	    eventsFinished = true;
    	  return;
    	  } else {
    		  nextState = ACTIVE_I;
    	  }
      }
      
      int oldState = state;
      setState(nextState);

      // log State changed
      if(shouldPrintState) {
        if( state == ACTIVE_I.intValue()) {
          shouldPrintState = false;
          if (FWLog.LVL >= 3) {
            FWLog.instance.info(0L, NLS.fmt("[PlatformState] State Change from {0} to {1}",
                                            stateName(oldState),
                                            stateName(state)));
          }
        } else {
          if (FWLog.LVL >= 3) {
            FWLog.instance.info(0L, NLS.fmt("[PlatformState] State Change from {0} to {1}",
                                            stateName(oldState),
                                            stateName(state)));
          }
        }
      } else if(state == STOPPING_I.intValue()) {
        shouldPrintState = true;
        if (FWLog.LVL >= 3) {
          FWLog.instance.info(0L, NLS.fmt("[PlatformState] State Change from {0} to {1}",
                                          stateName(oldState),
                                          stateName(state)));
        }
      } else {
        if (FWLog.LVL >= 3) {
          FWLog.instance.info(0L, NLS.fmt("[PlatformState] State Change from {0} to {1}",
                                          stateName(oldState),
                                          stateName(state)));
        }
      }

      // Logs the time spent in the old state and resets start for the next measurement.
      if (FWLog.measurements || FWLog.intermediate_measurements || FWLog.simple_measurements) {
      	long end = Time.getTick();
        FWLog.instance.measure(NLS.fmt("[PlatformState] Total time spent in state {0} before change to {1} was {2} ms",
                                       stateName(oldState),
                                       stateName(state),
                                       String.valueOf(end - start)), true);
        start = 0;
      }
    }

    // Queues the new state's events after the synch lock is released.
    sendEvents(-1);
  }
  
  private long start =0;
  void start() {
    // Sets STARTING without sending events; stop relies on state being -1 to tell that start never
    // ran.
    start =  (FWLog.measurements || FWLog.intermediate_measurements || FWLog.simple_measurements ) ? Time.getTick() : 0;
    state = 0;
  }
  
  void stop() {
    synchronized(synch) {
      if(state == -1) {
        return;
      }
    }
    // Goes through requestState0 because requestState rejects STOPPING, then blocks until endState
    // makes it current.
    requestState0(Integer.MAX_VALUE);
    waitForState(Integer.MAX_VALUE);
  }
}
