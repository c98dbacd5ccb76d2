package com.zalnoren.mbs.impl.framework;

import java.util.Comparator;

import org.osgi.framework.wiring.BundleCapability;

/**
 * This class implements comparator interface and sorts
 * capabilities.
 */
class CapabilityComparator implements Comparator {

  /**
   * Compares two BundleCapabilities based on the
   * manifest position.
   *
   * @param o1 The first BundleCapability.
   * @param o2 The second BundleCapability.
   * @return the namespace order if the namespaces differ, otherwise -1, 0 or 1
   * as o1 is before, at or after o2 in the manifest.
   */
  public int compare(BundleCapability o1, BundleCapability o2) {
    // Capabilities of different namespaces are ordered by namespace, a null namespace first.
    String ns1 = o1.getNamespace();
    String ns2 = o2.getNamespace();
    if (ns1 == null || !ns1.equals(ns2)) {
      if (ns1 == null) {
        return (ns2 == null) ? 0 : -1;
      }
      return (ns2 == null) ? 1 : ns1.compareTo(ns2);
    }

    ExportedCapabilityInfo info1 = (ExportedCapabilityInfo) o1;
    ExportedCapabilityInfo info2 = (ExportedCapabilityInfo) o2;
    // Equal manifest positions give 0.
    return (info1.manifestPos < info2.manifestPos) ? -1
      : (info1.manifestPos == info2.manifestPos) ? 0 : 1;
  }

  /**
   * This raw overload is what Collections.sort calls, and it casts to the typed overload.
   */
  public int compare(Object o1, Object o2) {
    return compare((BundleCapability) o1, (BundleCapability) o2);
  }

}
