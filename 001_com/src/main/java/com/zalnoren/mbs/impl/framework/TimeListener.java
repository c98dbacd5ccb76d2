package com.zalnoren.mbs.impl.framework;

/**
 * TimeListener gets a callback when an event with
 * certain timeout is received
 */
public interface TimeListener {

  /**
   *  get the timeout value
   * @return timeout
   */
  public long getTimeout();

  /**
   * time(int timeout) gets called at approximately after
   * timeout milliseconds
   *  @param timeout  int
   */
  public void time(int timeout);

}
