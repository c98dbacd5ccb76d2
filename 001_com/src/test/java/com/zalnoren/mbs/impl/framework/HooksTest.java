/*
 * Boots once in boot() with a hook bundle h and a plain bundle w, both at level 1 in boot.ini, and
 * keeps the whole output in out. run is called inside the booted framework and exercises each hook
 * effect in turn, printing one line per effect. Each test method checks one of those lines. Every
 * expected value shows an effect limited to what w or the lookups see, while the system bundle's
 * context still sees h and the copy's events.
 */
package com.zalnoren.mbs.impl.framework;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleListener;
import org.osgi.framework.PrototypeServiceFactory;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.SynchronousBundleListener;

/**
 * Hooks registered as services by bundle testbundles.hooks.h (which resolves only if the system bundle exports the
 * hook packages) hide things from bundle testbundles.hooks.w; one boot, whose report each test reads.
 */
public class HooksTest {
    private static String out;

    @BeforeClass
    public static void boot() throws Exception {
        File dir = new File("target/hooks-test").getAbsoluteFile();
        FrameworkBootTest.deleteAll(dir);
        dir.mkdirs();
        FrameworkBootTest.bundle(new File(dir, "h.jar"), "testbundles.hooks.h", "Import-Package", "org.osgi.framework,"
            + "org.osgi.framework.hooks.bundle,org.osgi.framework.hooks.resolver,org.osgi.framework.hooks.service,org.osgi.framework.hooks.weaving");
        // w needs no extra import, so Bundle-Vendor is just a header to pass.
        FrameworkBootTest.bundle(new File(dir, "w.jar"), "testbundles.hooks.w", "Bundle-Vendor", "test");
        Files.write(new File(dir, "boot.ini").toPath(), ("<main>\n" + FrameworkBootTest.section("base", 1, new File(dir, "h.jar"))
            + FrameworkBootTest.section("app", 1, new File(dir, "w.jar")) + "</main>\n").getBytes("UTF-8"));
        out = BehindCheck.run(dir, "mbs.storage.root=storage", "mbs.boot.bootfile=boot.ini", "mbs.exit.novmshutdown=true",
            "fixture.after=" + HooksTest.class.getName());
    }

    /** Runs in the booted framework (fixture.after). */
    public static void run(BundleContext sys) throws Exception {
        Bundle h = bundle(sys, "testbundles.hooks.h");
        BundleContext w = bundle(sys, "testbundles.hooks.w").getBundleContext();
        // Expected FIND false null true: h is missing from w's bundle list and from w's lookup by
        // id, but is present for the system context.
        System.out.println("FIND " + Arrays.asList(w.getBundles()).contains(h) + " " + w.getBundle(h.getBundleId()) + " "
            + Arrays.asList(sys.getBundles()).contains(h));

        List<String> seen = new CopyOnWriteArrayList<String>();
        // Three listeners, each recording the location of the event's bundle: w synchronous, w
        // asynchronous, and sys asynchronous.
        w.addBundleListener((SynchronousBundleListener) e -> seen.add("w-sync:" + e.getBundle().getLocation()));
        w.addBundleListener(e -> seen.add("w:" + e.getBundle().getLocation()));
        sys.addBundleListener((BundleListener) e -> seen.add("sys:" + e.getBundle().getLocation()));
        // Installs w.jar a second time under the location copy, so the new bundle has the same
        // symbolic name and version as w.
        Bundle copy = sys.installBundle("copy", new FileInputStream("w.jar"));
        System.out.println("COLLISION " + copy.getSymbolicName() + " " + copy.getVersion());
        // The sys listener is asynchronous, so this waits up to ten seconds, in 20 ms steps, for
        // its copy event before printing the list.
        for (long end = System.currentTimeMillis() + 10000; !seen.contains("sys:copy") && System.currentTimeMillis() < end;) {
            Thread.sleep(20);
        }
        System.out.println("BUNDLE EVENTS " + seen);

        // The same list is reused for service events; clearing it drops the bundle events.
        seen.clear();
        w.addServiceListener(e -> seen.add("w"));
        sys.addServiceListener(e -> seen.add("sys"));
        Hashtable<String, Object> hidden = new Hashtable<String, Object>();
        hidden.put("hidden", "true");
        // Expected: only the sys listener sees this registration, and the filtered lookup returns
        // null.
        sys.registerService(Runnable.class, () -> { }, hidden);
        System.out.println("SERVICE EVENTS " + seen + " REFS " + sys.getServiceReferences(Runnable.class.getName(), "(hidden=*)"));

        // A prototype-scoped factory that hands out a new Object for each getService through
        // ServiceObjects.
        ServiceRegistration<?> reg = sys.registerService(Object.class.getName(), new PrototypeServiceFactory<Object>() {
            public Object getService(Bundle b, ServiceRegistration<Object> r) {
                return new Object();
            }

            public void ungetService(Bundle b, ServiceRegistration<Object> r, Object s) {
            }
        }, null);
        ServiceReference<?> ref = reg.getReference();
        w.getServiceObjects(ref).getService();
        // getService on the context is bundle scope, so both calls must give w one cached object,
        // even after a prototype object was taken just above.
        System.out.println("SAME " + (w.getService(ref) == w.getService(ref)));
    }

    private static Bundle bundle(BundleContext sys, String bsn) {
        // Returns the first bundle with that symbolic name as the system context sees it; if none
        // is found, it throws with the name as the message.
        for (Bundle b : sys.getBundles()) {
            if (bsn.equals(b.getSymbolicName())) {
                return b;
            }
        }
        throw new IllegalStateException(bsn);
    }

    @Test
    public void systemBundleExportsTheHookPackages() {
        assertTrue(out, out.contains("BUNDLE testbundles.hooks.h 32"));
    }

    @Test
    public void bundleFindHookHidesABundleFromOneBundle() {
        assertTrue(out, out.contains("FIND false null true"));
    }

    @Test
    public void collisionHookLetsASecondBundleOfTheSameNameAndVersionInstall() {
        assertTrue(out, out.contains("COLLISION testbundles.hooks.w 1.0.0"));
    }

    @Test
    public void bundleEventHookKeepsABundlesEventsFromOneBundlesListeners() {
        assertTrue(out, out.contains("BUNDLE EVENTS [sys:copy") && !out.contains("w:copy") && !out.contains("w-sync:copy"));
    }

    @Test
    public void eventListenerHookKeepsAServiceEventFromOneListener() {
        assertTrue(out, out.contains("SERVICE EVENTS [sys]"));
    }

    @Test
    public void findHookThatRemovesEveryMatchLeavesNull() {
        assertTrue(out, out.contains("REFS null"));
    }

    @Test
    public void prototypeServiceObjectsLeaveTheBundleScopeObjectCached() {
        assertTrue(out, out.contains("SAME true"));
    }
}
