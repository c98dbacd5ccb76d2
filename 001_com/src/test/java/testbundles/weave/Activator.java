package testbundles.weave;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/** Its string constant is rewritten by a weaving hook when the class loads. */
public class Activator implements BundleActivator {
    public void start(BundleContext context) {
        // This literal is the constant that the weaving hook rewrites.
        System.out.println("STARTED weave ORIGINAL");
    }

    public void stop(BundleContext context) {
    }
}
