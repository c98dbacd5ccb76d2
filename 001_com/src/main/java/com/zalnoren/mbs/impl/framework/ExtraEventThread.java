/*
 * Runs one of two deferred framework jobs on whatever thread executes it. Built with a bundle
 * array, it refreshes packages for those bundles and then dispatches PACKAGES_REFRESHED from the
 * system bundle; built with a bundle and a listener, it dispatches a listener add or remove event.
 */
package com.zalnoren.mbs.impl.framework;

import com.zalnoren.mbs.impl.framework.module.resman.ResManAccess;

import java.util.EventListener;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkEvent;

/**
 * Helper class for posting events asynchronously.
 */
public class ExtraEventThread implements Runnable {

    private Bundle[] bundles;
    private BundleImpl b;
    private EventListener l;
    private boolean bundleL;
    private boolean add;

    ExtraEventThread(Bundle[] bundles) {
        this.bundles = bundles;
    }

    ExtraEventThread(BundleImpl b, EventListener l, boolean bundleL,
            boolean add) {
        this.b = b;
        this.l = l;
        this.bundleL = bundleL;
        this.add = add;
    }

    public void run() {
        // Any instance missing b or l takes the refresh branch, including one made by the second
        // constructor with a null argument.
        if (b == null || l == null) {
            Framework.packages.refreshPackages0(bundles, false);
            FrameworkEvent element = new FrameworkEvent(
                    FrameworkEvent.PACKAGES_REFRESHED, Framework.systemBundle,
                    null);
            EventsManager.disp.processFrameworkEventWhileStopping(element);
        } else {
            Object oldSpace = null;
            // When resource management is on, the listener event is dispatched in the system
            // context, and the previous context is restored in finally even if dispatch throws.
            if (Framework.resmanEnabled)
                oldSpace = Framework.resManAccess.switchToContext(ResManAccess.SYS_CONTEXT);
            try {
                // The entry is taken from EventEntry's pool and filled with the bundle, listener,
                // add flag and listener kind before processEvent0 receives it.
                EventEntry ee = (EventEntry) EventEntry.pool.getObject();
                ee.newEventEntry(b, l);
                ee.add = add;
                ee.bundleListener = bundleL;
                EventsManager.inc(1);
                EventsManager.disp.processEvent0(ee);
            } finally {
                if (oldSpace != null) {
                    Framework.resManAccess.switchToContext(oldSpace);
                }
            }
        }
    }
}
