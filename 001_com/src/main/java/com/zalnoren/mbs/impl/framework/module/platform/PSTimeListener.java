/*
 * On each time callback, asks the platform state to check its event thread, and reports a timeout
 * of 60000.
 */
package com.zalnoren.mbs.impl.framework.module.platform;

import com.zalnoren.mbs.impl.framework.TimeListener;

class PSTimeListener implements TimeListener {
  PlatformStateImpl ps;
  public PSTimeListener(PlatformStateImpl ps) {
    this.ps = ps;
  }
  @Override
  public long getTimeout() {
    return 60 * 1000;
  }
  @Override
  public void time(int iteration) {
    ps.checkEventThread();
  }
}
