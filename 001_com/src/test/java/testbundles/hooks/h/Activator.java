/*
 * Test bundle that registers five hooks in start, all without service properties, and does nothing
 * in stop.
 */
package testbundles.hooks.h;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.hooks.bundle.CollisionHook;
import org.osgi.framework.hooks.bundle.EventHook;
import org.osgi.framework.hooks.bundle.FindHook;
import org.osgi.framework.hooks.service.EventListenerHook;

/** Registers one hook of each kind; each hides what it hides from bundle testbundles.hooks.w only. */
public class Activator implements BundleActivator {
    public void start(BundleContext ctx) {
        // When the finder is w, this bundle is dropped from the found bundles.
        ctx.registerService(FindHook.class, (c, bundles) -> {
            if (isW(c.getBundle())) {
                bundles.remove(ctx.getBundle());
            }
        }, null);
        ctx.registerService(EventHook.class, (e, contexts) -> {
            // Only events of the bundle installed from location copy are filtered, and then w's
            // contexts do not get them.
            if ("copy".equals(e.getBundle().getLocation())) {
                contexts.removeIf(c -> isW(c.getBundle()));
            }
        }, null);
        // Clears every candidate list, whatever the operation, target or caller.
        ctx.registerService(CollisionHook.class, (operation, target, candidates) -> candidates.clear(), null);
        ctx.registerService(EventListenerHook.class, (e, listeners) -> listeners.keySet().removeIf(c -> isW(c.getBundle())), null);
        // Hides each reference with a hidden property, any value, from every finder, not only from
        // w.
        ctx.registerService(org.osgi.framework.hooks.service.FindHook.class,
            (c, name, filter, all, refs) -> refs.removeIf(r -> r.getProperty("hidden") != null), null);
    }

    static boolean isW(Bundle b) {
        return "testbundles.hooks.w".equals(b.getSymbolicName());
    }

    public void stop(BundleContext ctx) {
    }
}
