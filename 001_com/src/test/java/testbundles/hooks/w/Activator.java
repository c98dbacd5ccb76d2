package testbundles.hooks.w;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/** The bundle the hooks of testbundles.hooks.h hide things from. */
public class Activator implements BundleActivator {
    /**
     * Does nothing; the hooks only need this bundle to be present.
     */
    public void start(BundleContext ctx) {
    }

    public void stop(BundleContext ctx) {
    }
}
