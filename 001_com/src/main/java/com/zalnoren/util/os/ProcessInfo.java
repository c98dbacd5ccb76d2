package com.zalnoren.util.os;

/**
 * Figures of one process or task of the OS.
 */
public interface ProcessInfo {

  /**
   * @return the CPU usage in percent since the previous call, or -1 if the OS does not report it.
   */
  public float getCPUUsage();
}
