package com.zalnoren.mbs.framework.wiring;

import org.osgi.framework.Bundle;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * Extended framework wiring with lookup of exported packages.
 */
public interface FrameworkWiringExt extends FrameworkWiring {

    /**
     * Returns the capabilities exporting the given package.
     */
    BundleCapability[] getExportedPackages(String pkg);

    /**
     * Returns a capability exporting the given package.
     */
    BundleCapability getExportedPackage(String pkg);

    /**
     * Returns the package capabilities exported by the given bundle.
     */
    BundleCapability[] getExportedPackages(Bundle exporter);
}
