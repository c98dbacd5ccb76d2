/*
 * Boots the framework three times, each time with a different nested class run after boot through
 * fixture.after. The runs check the system bundle adapted to FrameworkWiring, adapted to
 * FrameworkStartLevel, and the install of a bundle that exports one package twice. Each nested
 * class installs the jars its test method built in the working directory and prints one report
 * line per step. The test asserts those lines appear together and in order. got waits for one
 * framework event; boot adds the storage, exit and fixture settings.
 */
package com.zalnoren.mbs.impl.framework;

import static com.zalnoren.mbs.impl.framework.FrameworkBootTest.bundle;
import static org.junit.Assert.assertTrue;

import com.zalnoren.mbs.framework.wiring.FrameworkWiringExt;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.startlevel.FrameworkStartLevel;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.FrameworkWiring;
import org.osgi.resource.Requirement;

/** The system bundle adapted to FrameworkWiring and FrameworkStartLevel, behind the licence check. */
public class FrameworkWiringTest {

    @Test
    public void refreshRewiresTheImporterResolveTellsAnUnresolvableSetAndTheExportsAreFound() throws Exception {
        File dir = dir("refresh");
        bundle(new File(dir, "api.jar"), "testbundles.wiring.api", "Export-Package", "testbundles.wiring.api");
        bundle(new File(dir, "user.jar"), "testbundles.wiring.user", "Import-Package", "testbundles.wiring.api");
        // none.jar reuses the level package's classes and imports a package that no jar exports,
        // so any resolve that includes it must fail.
        bundle(new File(dir, "none.jar"), "testbundles.wiring.level", "Import-Package", "testbundles.wiring.none");
        String out = boot(dir, Refresh.class, "mbs.update=lazy");
        // Expected: x with y resolves and x with z does not; api is the only provider; before the
        // refresh, y still sees the old class, x is pending removal and y depends on x; after the
        // refresh a PACKAGES_REFRESHED event arrives and y sees x's new class.
        assertTrue(out, out.contains("RESOLVE true false\nPROVIDERS [testbundles.wiring.api] true true\nBEFORE false true true\nREFRESHED true true\n"));
    }

    @Test
    public void startLevelStopsAndStartsBundlesInLevelOrder() throws Exception {
        File dir = dir("levels");
        for (int i = 1; i <= 3; i++) {
            // The three jars share the level package's classes and differ only in the
            // Bundle-SymbolicName header, which overrides the name bundle set.
            bundle(new File(dir, "level" + i + ".jar"), "testbundles.wiring.level", "Bundle-SymbolicName", "level" + i);
        }
        String out = boot(dir, Levels.class);
        // Going down to 1 stops level3, level2, level1 in that order (their levels are 4, 3, 2),
        // and going up to 4 starts them in the reverse order.
        assertTrue(out, out.contains("STOPPED level3\nSTOPPED level2\nSTOPPED level1\ntrue LEVEL 1\n"
            + "STARTED level1\nSTARTED level2\nSTARTED level3\ntrue LEVEL 4\n"));
    }

    @Test
    public void aBundleExportingAPackageWithAndWithoutAVersionInstalls() throws Exception {
        File dir = dir("exports");
        // One clause carries version=1.0 and the second names the same package with no version;
        // the install must succeed with two declared package capabilities.
        bundle(new File(dir, "api.jar"), "testbundles.wiring.api", "Export-Package", "testbundles.wiring.api;version=1.0,testbundles.wiring.api");
        String out = boot(dir, Exports.class);
        assertTrue(out, out.contains("EXPORTS 2\n"));
    }

    /** Installs an exporter, an importer and a bundle whose import nothing exports; updates the exporter. */
    public static class Refresh {
        public static void run(BundleContext ctx) throws Exception {
            Bundle x = ctx.installBundle(new File("api.jar").toURI().toString());
            Bundle y = ctx.installBundle(new File("user.jar").toURI().toString());
            Bundle z = ctx.installBundle(new File("none.jar").toURI().toString());
            FrameworkWiring fw = ctx.getBundle(0).adapt(FrameworkWiring.class);
            // resolveBundles returns true only when every listed bundle resolves, so pairing x
            // with the unresolvable z gives false.
            System.out.println("RESOLVE " + fw.resolveBundles(Arrays.asList(x, y)) + " " + fw.resolveBundles(Arrays.asList(x, z)));
            // the importer's requirement filters out the system bundle's and the other bundles' exports
            Requirement req = y.adapt(BundleRevision.class).getDeclaredRequirements(BundleRevision.PACKAGE_NAMESPACE).get(0);
            List<String> providers = new ArrayList<String>();
            fw.findProviders(req).forEach(c -> providers.add(c.getRevision().getSymbolicName()));
            // The cast assumes the adapted FrameworkWiring also implements this framework's
            // FrameworkWiringExt.
            BundleCapability[] exports = ((FrameworkWiringExt) fw).getExportedPackages("testbundles.wiring.api");
            System.out.println("PROVIDERS " + providers + " " + (exports.length == 1) + " " + (exports[0].getRevision().getBundle() == x));
            String api = "testbundles.wiring.api.Api";
            // Loading through y first wires y to x's current revision. After the update, y keeps
            // that old revision, and x shows up as pending removal.
            y.loadClass(api);
            x.update();
            System.out.println("BEFORE " + (y.loadClass(api) == x.loadClass(api)) + " " + fw.getRemovalPendingBundles().contains(x)
                + " " + fw.getDependencyClosure(Collections.singleton(x)).contains(y));
            BlockingQueue<FrameworkEvent> events = new LinkedBlockingQueue<FrameworkEvent>();
            // refreshBundles returns before the work is done; the listener puts each event into
            // the queue, which got polls for up to 30 seconds.
            fw.refreshBundles(Collections.singleton(x), events::add);
            System.out.println("REFRESHED " + got(events, FrameworkEvent.PACKAGES_REFRESHED) + " " + (y.loadClass(api) == x.loadClass(api)));
        }
    }

    /** Installs bundles of levels 2, 3 and 4 and starts them (the framework is at 5); then it goes down to 1 and up to 4. */
    public static class Levels {
        public static void run(BundleContext ctx) throws Exception {
            FrameworkStartLevel fsl = ctx.getBundle(0).adapt(FrameworkStartLevel.class);
            for (int i = 1; i <= 3; i++) {
                // Sets the level the next installed bundle gets: level1 gets 2, level2 gets 3,
                // level3 gets 4.
                fsl.setInitialBundleStartLevel(i + 1);
                ctx.installBundle(new File("level" + i + ".jar").toURI().toString()).start();
            }
            BlockingQueue<FrameworkEvent> events = new LinkedBlockingQueue<FrameworkEvent>();
            for (int level : new int[] {1, 4}) {
                // Waiting for each change's STARTLEVEL_CHANGED event before printing makes the
                // LEVEL line read the level after the change has finished.
                fsl.setStartLevel(level, events::add);
                System.out.println(got(events, FrameworkEvent.STARTLEVEL_CHANGED) + " LEVEL " + fsl.getStartLevel());
            }
        }
    }

    /** Installs a bundle that exports one package twice, once with a version and once without. */
    public static class Exports {
        public static void run(BundleContext ctx) throws Exception {
            try {
                Bundle x = ctx.installBundle(new File("api.jar").toURI().toString());
                System.out.println("EXPORTS " + x.adapt(BundleRevision.class).getDeclaredCapabilities(BundleRevision.PACKAGE_NAMESPACE).size());
            } catch (BundleException e) {
                // A failed install prints instead of throwing, so the test's assertion message
                // shows the exception.
                System.out.println("NOT INSTALLED " + e);
            }
        }
    }

    static boolean got(BlockingQueue<FrameworkEvent> events, int type) throws InterruptedException {
        // Takes only the first event to arrive; a timeout yields null and false, and an event of
        // another type also gives false.
        FrameworkEvent e = events.poll(30, TimeUnit.SECONDS);
        return e != null && e.getType() == type;
    }

    static File dir(String name) {
        File dir = new File("target/wiring-" + name).getAbsoluteFile();
        FrameworkBootTest.deleteAll(dir);
        dir.mkdirs();
        return dir;
    }

    static String boot(File dir, Class<?> after, String... props) throws Exception {
        // The test's own properties come first, followed by the fixed storage, exit and
        // fixture.after settings.
        return BehindCheck.run(dir, FrameworkBootTest.concat(props, "mbs.storage.root=storage", "mbs.exit.novmshutdown=true",
            "fixture.after=" + after.getName()));
    }
}
