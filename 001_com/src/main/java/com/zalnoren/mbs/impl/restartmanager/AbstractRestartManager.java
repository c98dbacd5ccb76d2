/*
 * Keeps restart listener services, records pending restart requests, and replays a previous
 * restart to listeners once the framework has started. Listeners sit in a table keyed by service
 * reference. Those with a "Restart Occurred" property are held as the MARKER placeholder and
 * fetched through getService only when an event's params match them. Subclasses supply persistence
 * through load and store0, plus permission checks, debug output and the actual bundle stop.
 */
package com.zalnoren.mbs.impl.restartmanager;

import com.zalnoren.mbs.framework.restartmanager.RestartListener;
import com.zalnoren.mbs.framework.restartmanager.RestartManager;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

public abstract class AbstractRestartManager implements RestartManager, ServiceListener, FrameworkListener {
  
  /**
   * These hold the last values passed to restart and are returned by the getRestart getters;
   * typezzz stays -2 until restart is first called.
   */
  protected Dictionary paramzzz = null;
  protected int typezzz = -2;
  protected String reasonzzz = null;
  
  /**
   * -1 if no restart is pending, otherwise the OR of the requested restart types
   */
  private int type = -1;
  protected BundleContext context = null;
  private Hashtable listeners = null;
  private RestartEventImpl event;
  
  private static final Object MARKER = new Object();
  
  public AbstractRestartManager(BundleContext bc)
  {
    context = bc;
    // get already registered listeners
    try {
      ServiceReference[] refs = context.getServiceReferences(RestartListener.class.getName(), null);
      if (refs != null) {
        for (int t = 0; t < refs.length; t++) {
          // Lazy listeners are put in the table without getService, so their service object is
          // obtained only for a matching replayed restart.
          Object one = lazyListener(refs[t]) ? MARKER : context.getService(refs[t]);
          if (listeners == null)
            listeners = new Hashtable(10);
          listeners.put(refs[t], one);
        }
      }
    } catch (Exception ex) {
    }
    // listen for new listeners
    try {
      context.addServiceListener(this, "(objectClass=" + RestartListener.class.getName() + ")");
    } catch (InvalidSyntaxException noListener) {
      if(isDebugEnabled()) {
        printDebugTrace(null, noListener);
      }
    }
    // check is restarting
    final int[] type = new int[1];
    final String[] reason = new String[1];
    try {
      // If load throws, nothing is replayed: event stays null and no framework listener is added.
      Dictionary params = load(type, reason);
      event = new RestartEventImpl(type[0], reason[0], params, true);
      context.addFrameworkListener(this);
    } catch (Exception noDictionary) {
    }
  }
  
  public void frameworkEvent(FrameworkEvent fwEvent) {
    if(isDebugEnabled()) {
      printDebugTrace("fw event " + fwEvent.getType(), null);
    }
    switch (fwEvent.getType()) {
    // The stored restart is delivered once, with its params so that lazy listeners can match, and
    // then the manager detaches and drops the event.
    case FrameworkEvent.STARTED:
      if(isDebugEnabled()) {
        printDebugTrace("fw event started", null);
      }
      notifyListeners(event, event.getParams());
      context.removeFrameworkListener(this);
      event = null;
      break;
    default:
      break;
    }
  }

  public void serviceChanged(ServiceEvent event)
  {
    int type = event.getType();
    ServiceReference ref = event.getServiceReference();
    Object removed;
    switch (type) {
    case ServiceEvent.REGISTERED:
      Object toPut = lazyListener(ref) ? MARKER : context.getService(ref);
      if (listeners == null) listeners = new Hashtable(10);
      listeners.put(ref, toPut);
      break;
    case ServiceEvent.MODIFIED:
      removed = listeners.remove(ref);
      if (removed != null) context.ungetService(ref);
      // Laziness is checked again because the modified properties may have added or removed
      // "Restart Occurred".
      toPut = lazyListener(ref) ? MARKER : context.getService(ref);
      listeners.put(ref, toPut);
      break;
    case ServiceEvent.UNREGISTERING:
      removed = listeners.remove(ref);
      if (removed != null) context.ungetService(ref);
      break;
    }
  }

  private void notifyListeners(RestartEventImpl event, Dictionary params)
  {
    if (listeners == null) return;
    synchronized (listeners) {
      Enumeration enumL = listeners.keys();
      ServiceReference key = null;
      Object listenerValue;
      RestartListener listener = null;
      while (enumL.hasMoreElements()) {
        key = (ServiceReference) enumL.nextElement();
        listenerValue = listeners.get(key);
        listener = null;
        // lazy listeners are fetched only when their properties match the restart params
        if (params != null && lazyListener(key) && event.match(key, params)) {
          if (listenerValue == MARKER) {
            listener = (RestartListener)context.getService(key);
            // The fetched service replaces the MARKER so that later notifications reuse it.
            listeners.put(key, listener);
          } else {
            listener = (RestartListener)listenerValue;
          }
        } else if (listenerValue instanceof RestartListener) {
          listener = (RestartListener) listenerValue;
        }
        if (listener != null) {
          listener.restartEventOccurred(event);
        }
      }
    }
  }

  private boolean lazyListener(ServiceReference ref)
  {
    return ref.getProperty("Restart Occurred") != null;
  }

  public int getRestartPending()
  {
    return type;
  }

  public void requestRestart(int type, String reason, Dictionary params) throws IllegalArgumentException
  {
    checkPermission();
    if(isDebugEnabled()) {
      printDebugTrace("requestRestart has been issued with type: " + type + " for reason: " +
        reason + " and params: " + params, null);
    }
    // At least one of the three low type bits must be set: 4 passes and 8 is rejected.
    if ((type & 7) == 0) throw new IllegalArgumentException("Invalid type for " +
        "requestRequest: " + type);

    // Pending types accumulate: starting from -1, requesting 1 and then 4 leaves getRestartPending
    // at 5 until restart resets it to -1.
    if (this.type < 0) this.type = 0;
    this.type |= type;
    RestartEventImpl event = new RestartEventImpl(type, reason, params,
      false);
    // Listeners get an event with restartOccurred false and null params, so no lazy listener is
    // fetched here.
    notifyListeners(event, null);
  }

  public void restart(int type, String reason, Dictionary params)
  {
    checkPermission();
    if(isDebugEnabled()) {
      printDebugTrace("restart has been issued with type: " + type + " for reason: " +
        reason + " and params: " + params, null);
    }
    // The pending requests are cleared, then the state is stored, and only then is the bundle
    // stopped.
    this.type = -1;
    store(params, type, reason);
    stopBundle(type);
  }

  public String getRestartReason()
  {
    return reasonzzz;
  }

  public int getRestartType()
  {
    return typezzz;
  }

  public Dictionary getRestartParams()
  {
    return paramzzz;
  }

  private void store(Dictionary params, int type, String reason)
  {
    // A null params dictionary is replaced by one mapping "RESTART_PARAMS" to "no params", so
    // getRestartParams is non-null after restart.
    if (params == null) {
      Dictionary defaultParams = new Hashtable();
      defaultParams.put("RESTART_PARAMS", "no params");
      paramzzz = defaultParams;
    } else {
      paramzzz = params;
    }
    typezzz = type;
    reasonzzz = reason;
    store0();
  }
  
  //methods to be overriden
  
  /**
   * Loads params / type / reason of a previous restart.
   * 
   * @param type
   * @param reason
   * @throws Exception if there was no restart
   */
  protected abstract Dictionary load(int type[], String reason[]) throws Exception;
  
  protected abstract boolean isDebugEnabled();
  
  protected abstract void printDebugTrace(String traceMsg, Throwable ex);
  
  protected abstract void checkPermission();
  
  protected abstract void stopBundle(int type);
  
  /**
   * Called by store after paramzzz, typezzz and reasonzzz have been updated.
   */
  protected abstract void store0();
}
