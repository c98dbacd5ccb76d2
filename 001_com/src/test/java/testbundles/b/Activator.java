/*
 * Start prints a line with the text of a's Api.greet, so it only succeeds when b can load that
 * class from a.
 */
package testbundles.b;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import testbundles.a.Api;

public class Activator implements BundleActivator {
    public void start(BundleContext context) {
        System.out.println("STARTED b " + Api.greet());
    }

    public void stop(BundleContext context) {
        System.out.println("STOPPED b");
    }
}
