package com.zalnoren.mbs.framework.restartmanager;

/**
 * Listener notified when a restart event occurs.
 */
public interface RestartListener {
  /**
   * Property key under which the restart-occurred state is published.
   */
  public final static String RESTART_OCCURRED_PROPERTY = "Restart Occurred";

  public void restartEventOccurred(RestartEvent re);
}
