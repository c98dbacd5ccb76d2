/*
 * Orders bundle wires by their requirements. The first key is the namespace, and a null namespace
 * sorts before any other. Within one namespace the requirement's manifest position decides. When
 * both namespaces are null, the requirement hash codes decide.
 */
package com.zalnoren.mbs.impl.framework;

import java.util.Comparator;

import org.osgi.framework.wiring.BundleWire;
import org.osgi.resource.Requirement;

class WireComparatorReq implements Comparator<BundleWire> {
	public int compare(BundleWire o1, BundleWire o2) {
		Requirement req1 = o1.getRequirement();
		Requirement req2 = o2.getRequirement();
		
		String ns1 = req1.getNamespace();
		String ns2 = req2.getNamespace();
		if (ns1 == null) {
			if (ns2 == null) {
				// Both namespaces are null, then compare their hash-codes.
				int hc1 = req1.hashCode();
				int hc2 = req2.hashCode();
				return (hc1 == hc2) ? 0 : ((hc1 < hc2) ? -1 : 1);
			} else {
				// [1] A null namespace sorts first.
				return -1;
			}
			
		} else if (!ns1.equals(ns2)) {
			if (req2.getNamespace() == null) {
				// [1]
				return 1;
			} else {
				// Different namespaces and none is null.
				return ns1.compareTo(ns2);
			}
			
		} else { // Same namespaces.
			int pos1;
			int pos2;
			
			// With equal namespaces, both requirements must be RequirementInfo or
			// RequireBundleInfo, because every other type goes to the RequireBundleInfo cast. For
			// example, positions 3 and 7 give -1.
			if (req1 instanceof RequirementInfo)
				pos1 = ((RequirementInfo) req1).manifestPos;
			else
				pos1 = ((RequireBundleInfo) req1).manifestPos;
			if (req2 instanceof RequirementInfo)
				pos2 = ((RequirementInfo) req2).manifestPos;
			else
				pos2 = ((RequireBundleInfo) req2).manifestPos;
			
			return (pos1 == pos2) ? 0 : ((pos1 < pos2) ? -1 : 1);
		}
	}
}
