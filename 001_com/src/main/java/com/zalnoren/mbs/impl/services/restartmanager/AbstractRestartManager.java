/*
 * Tracks RestartListener services in a table and tells them about restarts: one event built at
 * construction from load() and sent once the framework reports STARTED, and one event per
 * requestRestart call. Listeners whose reference has a "Restart Occurred" property are lazy: they
 * are held as the MARKER placeholder, and their service is fetched only when the startup event's
 * params match them. restart() records type, reason and params, then passes persistence to
 * store0() and stopping to stopBundle(). Subclasses supply both, along with debug tracing and
 * permission checks.
 */
package com.zalnoren.mbs.impl.services.restartmanager;

import com.zalnoren.mbs.framework.restartmanager.RestartListener;
import com.zalnoren.mbs.framework.restartmanager.RestartManager;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

public abstract class AbstractRestartManager implements RestartManager, ServiceListener, FrameworkListener {
  protected BundleContext context = null;
  private Hashtable       listeners = null;
  /**
   * Pending restart types as an OR of the requested bits; -1 means no restart is pending.
   */
  private int             type = -1;
  private RestartEventImpl event;
  /**
   * Placeholder stored in listeners for a lazy listener whose service object has not been fetched
   * yet.
   */
  private final static Object MARKER = new Object();
  protected Dictionary paramzzz;
  /**
   * typezzz, reasonzzz and paramzzz are set by store() and returned by the getRestart* methods; -2
   * is what getRestartType returns until store or a subclass assigns it.
   */
  protected int typezzz = -2;
  protected String reasonzzz;

  public AbstractRestartManager(BundleContext context) {
    this.context = context;
    
    ServiceReference[] refs;
    try {
      // Any failure here is swallowed and leaves listeners null until a service event arrives;
      // notifyListeners then has nothing to do.
      refs = context.getServiceReferences(RestartListener.class.getName(), null);
      if (refs != null) {
        for (int t = 0; t < refs.length; t++){
          // A lazy reference keeps MARKER, so its service is not fetched until a matching startup
          // event needs it.
          Object one = lazyListener(refs[t]) ? MARKER : context.getService(refs[t]);

          if (listeners == null) {
            listeners = new Hashtable(10);
          }
          listeners.put(refs[t], one);
        }
      }
    } catch(Exception e) {
    }

    try {
      // The filter limits callbacks to RestartListener registrations, so serviceChanged keeps the
      // table in step after construction.
      context.addServiceListener(this, "(objectClass=" + RestartListener.class.getName() + ")");
    } catch (InvalidSyntaxException ignore) {
      if (isDebugEnabled()) {
        printDebugTrace(null, ignore);
      }
    }
    
    int[] type = new int[1];
    String[] reason = new String[1];
    Dictionary params;
    
    try {
      // load fills type[0] and reason[0] and returns the params; if it throws, no framework
      // listener is added and no startup event is ever sent.
      params = load(type, reason);
      event = new RestartEventImpl(type[0], reason[0], params, true);
      
      context.addFrameworkListener(this);
    } catch (Exception noDictionary) {
    }
  }
  
  protected abstract Dictionary load(int[] type, String[] reason) throws Exception;
  
  public void frameworkEvent(FrameworkEvent fwEvent) {
    if (isDebugEnabled()) {
      printDebugTrace("fw event " + fwEvent.getType(), null);
    }
    
    switch (fwEvent.getType()) {
      case FrameworkEvent.STARTED:
        if (isDebugEnabled()) {
          printDebugTrace("fw event started", null);
        }
        
        // Sent once: the listener is removed and event is cleared, so a later STARTED cannot
        // resend it.
        notifyListeners(event, event.getParams());
        context.removeFrameworkListener(this);
        event = null;
        break;
    }
  }
  
  public void serviceChanged(ServiceEvent event) {
    int type = event.getType();
    ServiceReference ref = event.getServiceReference();
    Object value;
    Object tmp;
    switch (type) {
      // MODIFIED drops the old entry and falls through to REGISTERED so the reference is read
      // again, which can switch it between lazy and eager.
      case ServiceEvent.MODIFIED:
        tmp = listeners.remove(ref);
        if (tmp != null) {
          context.ungetService(ref);
        }
      case ServiceEvent.REGISTERED:
        value = lazyListener(ref) ? MARKER : context.getService(ref);
        
        if (listeners == null) {
          listeners = new Hashtable(10);
        }
        listeners.put(ref, value);
        break;
      case ServiceEvent.UNREGISTERING:
        tmp = listeners.remove(ref);
        if (tmp != null) {
          context.ungetService(ref);
        }
        break;
    }
  }
  
  private void notifyListeners(RestartEventImpl event, Dictionary params) {
    if (listeners == null) {
      return;
    }
    
    synchronized(listeners) {
      Enumeration enum1 = listeners.keys();
      ServiceReference key = null;
      RestartListener listener = null;
      Object tmp;
      while (enum1.hasMoreElements()) {
        listener = null;
        key =(ServiceReference) enum1.nextElement();
        tmp = listeners.get(key);
        // A lazy listener is resolved only for an event with params that match its reference.
        // requestRestart passes null params, so lazy listeners still holding MARKER are skipped
        // there. Once resolved, the real listener is stored, and later events reach it through the
        // instanceof branch.
        if ((params != null) && lazyListener(key) && event.match(key, params)) {
          if (tmp == MARKER) {
            listener = (RestartListener) context.getService(key);
            listeners.put(key, listener);
          } else {
            listener = (RestartListener) tmp;
          }
        } else if (tmp instanceof RestartListener) {
          listener = (RestartListener) tmp;
        }
        
        if (listener != null) {
          listener.restartEventOccurred(event);
        }
      }
    }
  }
  
  private boolean lazyListener(ServiceReference ref) {
    Object tmp = ref.getProperty("Restart Occurred");
    return (tmp != null);
  }
  
  public int getRestartPending() {
    return type;
  }
  
  public void requestRestart(int type, String reason, Dictionary params) throws IllegalArgumentException {
    checkPermission();
    
    if (isDebugEnabled()) {
      printDebugTrace("requestRestart has been issued with type: " + type + " for reason: " + reason + " and params: " + params, null);
    }
    
    // At least one of the three low bits must be set: type 8 gives 8 & 7 = 0 and is rejected,
    // while type 5 is accepted.
    if ((type & 7) == 0) {
      throw new IllegalArgumentException("Invalid type for requestRequest: " + type);
    }
    // Turns the -1 "none pending" value into 0 before OR-ing, so requests of 1 then 4 leave 5
    // pending.
    if (this.type < 0) {
        this.type = 0;
    }
    this.type = this.type | type;
    
    RestartEventImpl event = new RestartEventImpl(type, reason, params, false);
    notifyListeners(event, null);
  }
  
  public void restart(int type, String reason, Dictionary params) {
    checkPermission();
    
    if (isDebugEnabled()) {
      printDebugTrace("restart has been issued with type: " + type + " for reason: " + reason + " and params: " + params, null);
    }
    
    // Pending requests are cleared before the restart state is stored and the bundle is stopped.
    this.type = -1;
    store(params, type, reason);
    
    try {
      stopBundle(type);
    } catch (BundleException be) {
      if (isDebugEnabled()) {
        printDebugTrace("Error in restart", be);
      }
    }
  }
  
  public String getRestartReason() {
    return reasonzzz;
  }
  
  public int getRestartType() {
    return typezzz;
  }
  
  public Dictionary getRestartParams() {
    return paramzzz;
  }
  
  protected abstract boolean isDebugEnabled();
  protected abstract void printDebugTrace(String msg, Throwable t);
  protected abstract void checkPermission();
  protected abstract void stopBundle(int type) throws BundleException;
  
  private void store(Dictionary params, int type, String reason) {
    // Null params become a one-entry Hashtable, so getRestartParams returns a non-null value after
    // any restart call.
    if (params == null) {
        Dictionary paramxxx = new Hashtable();
        
        paramxxx.put("RESTART_PARAMS", "no params");
        params= paramxxx;
    }
    
    this.paramzzz = params;
    this.typezzz = type;
    this.reasonzzz = reason;
    
    store0();
  }
  
  protected abstract void store0();
}
