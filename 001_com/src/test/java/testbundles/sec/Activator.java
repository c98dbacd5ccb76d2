/*
 * Start reads a system property and prints whether the security check allowed it.
 */
package testbundles.sec;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
    public void start(BundleContext context) {
        try {
            // The value is unused; only whether the check throws matters.
            System.getProperty("sec.prop");
            System.out.println("SEC read");
        } catch (SecurityException e) {
            System.out.println("SEC denied");
        }
    }

    public void stop(BundleContext context) {
    }
}
