/*
 * A BundleEvent that also stores its bundle cast to BundleImpl and a next link for chaining
 * events.
 */
package com.zalnoren.mbs.impl.framework;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;

public final class PBundleEvent extends BundleEvent {

  PBundleEvent next = null;
  BundleImpl bundleImpl = null;

  public PBundleEvent(int type, Bundle bundle) {
    super(type, bundle);
    bundleImpl = (BundleImpl) bundle;
  }
}
