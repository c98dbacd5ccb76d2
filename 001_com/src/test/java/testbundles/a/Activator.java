/*
 * Test bundle activator that only prints STARTED a and STOPPED a, so tests can follow it in the
 * output.
 */
package testbundles.a;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
    public void start(BundleContext context) {
        System.out.println("STARTED a");
    }

    public void stop(BundleContext context) {
        System.out.println("STOPPED a");
    }
}
