package testbundles.wiring.level;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/** The start level test's bundles, one per level, told apart by their symbolic names. */
public class Activator implements BundleActivator {
    public void start(BundleContext context) {
        // The symbolic name is printed because every level's bundle shares this class.
        System.out.println("STARTED " + context.getBundle().getSymbolicName());
    }

    public void stop(BundleContext context) {
        System.out.println("STOPPED " + context.getBundle().getSymbolicName());
    }
}
