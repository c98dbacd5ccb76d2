/*
 * Describes a restart: whether one occurred, its type, parameters and reason.
 */
package com.zalnoren.mbs.framework.restartmanager;

import java.util.Dictionary;

public interface RestartEvent {
  public boolean restartOccurred();

  public int getType();

  public Dictionary getParams();

  public String getReason ();
}
