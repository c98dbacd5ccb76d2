package com.zalnoren.mbs.framework.access;

import java.util.List;

import org.osgi.annotation.versioning.ConsumerType;
import org.osgi.framework.Bundle;

/**
 * Listener notified by the Framework during bootup when the archives of
 * installed bundles have been updated.
 * 
 * <p>For internal use only.
 * 
 *
 */
@ConsumerType
public interface FrameworkBootupListener {
  /**
   * Called when bundle archives have been updated.
   * 
   * @param bundles List of the affected bundles.
   */
  public void bundleArchivesUpdated(List<Bundle> bundles);
}
