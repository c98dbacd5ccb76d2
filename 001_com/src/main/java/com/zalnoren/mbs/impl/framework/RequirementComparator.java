/*
 * Orders bundle requirements by namespace first, then places RequireBundleInfo ahead of other
 * requirements, ordering each kind by manifestPos.
 */
package com.zalnoren.mbs.impl.framework;

import java.util.Comparator;

import org.osgi.framework.wiring.BundleRequirement;

class RequirementComparator implements Comparator<BundleRequirement> {

  public int compare(BundleRequirement req1,
                     BundleRequirement req2) {
   int res;
    if ((res = BundleWiringImpl.compareNamespaces(req1.getNamespace(), req2.getNamespace())) != 0) return res;
    // Two RequireBundleInfo keep manifest order; against another type, RequireBundleInfo sorts
    // first.
    if (req1 instanceof RequireBundleInfo) {
      if (!(req2 instanceof RequireBundleInfo)) {
        return -1;
      }
      int m1 = ((RequireBundleInfo)req1).manifestPos;
      int m2 = ((RequireBundleInfo)req2).manifestPos;
      return (m1 == m2) ? 0 : (m1 < m2) ? -1 : 1;
    }
    if (req2 instanceof RequireBundleInfo) {
      return 1;
    }
    // A req2 of any other type sorts after req1.
    if (!(req2 instanceof RequirementInfo)) {
      return -1;
    }
    //both RequirementInfo here
    int m1 = ((RequirementInfo)req1).manifestPos;
    int m2 = ((RequirementInfo)req2).manifestPos;
    return (m1 == m2) ? 0 : (m1 < m2) ? -1 : 1;
  }
}
