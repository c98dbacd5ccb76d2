package com.zalnoren.mbs.impl.framework;

/**
 * The implementation of the methods that the
 * TimeListener defines
 */
class TL implements TimeListener {
  public long getTimeout() {
    // The period comes from PackagesManager.store_timeout, so changing that value changes how
    // often package info is stored.
    return PackagesManager.store_timeout;
  }
  public void time(int timeout) {
    // The timeout argument is ignored; each call stores package info with the fixed arguments
    // shown.
    Framework.packages.storePackageInfo(-1, false, null, null);
  }
}
