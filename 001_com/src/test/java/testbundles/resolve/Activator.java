package testbundles.resolve;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/** Imports testbundles.resolve.api, which test bundles a and b both export. */
public class Activator implements BundleActivator {
    public void start(BundleContext context) {
        // The printed line shows the import was resolved and the bundle started.
        System.out.println("STARTED resolve");
    }

    public void stop(BundleContext context) {
    }
}
