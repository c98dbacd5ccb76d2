/*
 * Sorts bundle wires by their capabilities, which must be ExportedCapabilityInfo instances, or the
 * cast throws ClassCastException.
 */
package com.zalnoren.mbs.impl.framework;

import java.util.Comparator;

import org.osgi.framework.wiring.BundleWire;

/**
 * Orders wires by capability namespace and manifest position.
 */
class WireComparatorCap implements Comparator<BundleWire> {

	public int compare(BundleWire o1, BundleWire o2) {
		ExportedCapabilityInfo info1 = (ExportedCapabilityInfo) o1.getCapability();
		ExportedCapabilityInfo info2 = (ExportedCapabilityInfo) o2.getCapability();
		// A null namespace sorts first; two null namespaces fall back to hash codes, giving 0 only
		// for equal hashes.
		if (info1.namespace == null) { // info2.namespace can be null as well
			if (info2.namespace == null) {
				int hc1 = info1.hashCode();
				int hc2 = info2.hashCode();
				return hc1 == hc2 ? 0 : hc1 < hc2 ? -1 : 1;
			} 
			return -1;
				
		}
		if (!info1.namespace.equals(info2.namespace)) {
			if (info2.namespace == null) 
				return 1;
			return info1.namespace.compareTo(info2.namespace);
		}
		// Within the same namespace, the lower manifestPos comes first.
		if (info1.manifestPos == info2.manifestPos)
			return 0;
		return info1.manifestPos < info2.manifestPos ? -1 : 1;
	}

}
