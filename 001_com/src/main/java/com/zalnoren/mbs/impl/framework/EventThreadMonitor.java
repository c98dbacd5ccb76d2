/*
 * Endless thread that pings the framework's event dispatcher every half of
 * BundleImpl.general_timeout, or earlier when notified; interruptions are ignored.
 */
package com.zalnoren.mbs.impl.framework;

class EventThreadMonitor extends Thread {
  public EventThreadMonitor() {
    super("Framework Events Dispatcher Monitor");
  }
  
  static final long timeout = BundleImpl.general_timeout / 2;
  
  public void run() {
    // periodically pings the event dispatcher
    while(true){
      synchronized(this) {
        try{
          wait(timeout);
        } catch (Exception exc) {
        }
      }
        Framework.events.ping();
    }
  }
}
