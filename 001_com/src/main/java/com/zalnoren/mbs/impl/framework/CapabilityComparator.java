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
   * @return -1 if the capabilities are in different namespaces or o1 is not
   * after o2 in the manifest, 1 otherwise.
   */
  public int compare(BundleCapability o1, BundleCapability o2) {
    // The comparator is not symmetric: capabilities of different namespaces always give -1 in both
    // orders, so the order between namespaces depends on the sort.
    if (o1.getNamespace() == null || !o1.getNamespace().equals(o2.getNamespace())) {
      return -1;
    }

    ExportedCapabilityInfo info1 = (ExportedCapabilityInfo) o1;
    ExportedCapabilityInfo info2 = (ExportedCapabilityInfo) o2;
    // Equal manifest positions give -1, so the comparator never returns 0.
    return (info1.manifestPos <= info2.manifestPos) ? -1
      : 1;
  }

  /**
   * This raw overload is what Collections.sort calls, and it casts to the typed overload.
   */
  public int compare(Object o1, Object o2) {
    return compare((BundleCapability) o1, (BundleCapability) o2);
  }

}
