package com.zalnoren.mbs.impl.framework;

import java.util.Comparator;

import org.osgi.framework.wiring.BundleWire;

/**
 * Orders bundle wires by the namespace and manifest position of their capabilities; capabilities
 * must be ExportedCapabilityInfo or the casts throw.
 */
class WireComparator implements Comparator<BundleWire> {

    /**
     * Compares two wires by the capabilities they provide.
     * It uses the following logic:
     * <ul><li>if the first namespace is null then, if the second namespace
     *     is null too, return the comparison of the capabilities based on
     *     the {@code hashCode()} result, otherwise return -1.</li>
     *     <li>if the two namespaces differ then return 1 when the second
     *     namespace is null, otherwise return the comparison of the two
     *     namespaces using {@code String.compareTo()} method.</li>
     *     <li>if the two namespaces are equal then compare the positions
     *     of the capabilities in the manifest.</li>
     *    </ul>
     *
     * @param o1, the first object to compare
     * @param o2, the second object to compare
     */
    public int compare(BundleWire o1, BundleWire o2) {
        ExportedCapabilityInfo info1 = (ExportedCapabilityInfo) o1.getCapability();
        ExportedCapabilityInfo info2 = (ExportedCapabilityInfo) o2.getCapability();
        if (info1.namespace == null) {
            if (info2.namespace == null) {
                // Never returns 0 when both namespaces are null, even for the same capability, so
                // two such wires never compare as equal.
                return info1.hashCode() < info2.hashCode() ? -1 : 1;
            } else {
                return -1;
            }
        } else if (!info1.namespace.equals(info2.namespace)) {
            // Reached only when info1.namespace is non-null, so a null second namespace sorts
            // after any named one.
            if (info2.namespace == null) {
                return 1;
            } else {
                return info1.namespace.compareTo(info2.namespace);
            }
        } else {
            // Same namespace: the capability declared earlier in the manifest sorts first.
            if (info1.manifestPos == info2.manifestPos) {
                return 0;
            } else {
                return info1.manifestPos < info2.manifestPos ? -1 : 1;
            }
        }
    }

}
