package com.zalnoren.mbs.impl.framework;

/**
 * TL timeout listener.
 */
class TL implements TimeListener {
  public long getTimeout() {
    // The interval comes from PackagesManager.store_timeout.
    return PackagesManager.store_timeout;
  }

  public void time(int e) {
    Framework.packages.storeCapabilityInfo(-1, false, null, null);
  }
}
