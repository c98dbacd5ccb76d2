/*
 * Checks BundleWiring.listResources with recursion. In a framework booted over a folder that holds
 * an exporting and an importing bundle, listing the importer's own package folder should name only
 * its own class, not the imported package.
 */
package com.zalnoren.mbs.impl.framework;

import static com.zalnoren.mbs.impl.framework.FrameworkBootTest.bundle;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.framework.wiring.FrameworkWiring;

public class BundleWiringImplTest {

    @Test
    public void aRecursiveListingOfAFolderLeavesOutImportedPackagesOutsideIt() throws Exception {
        File dir = FrameworkWiringTest.dir("list");
        bundle(new File(dir, "api.jar"), "testbundles.wiring.api", "Export-Package", "testbundles.wiring.api");
        bundle(new File(dir, "user.jar"), "testbundles.wiring.user", "Import-Package", "testbundles.wiring.api");
        String out = FrameworkWiringTest.boot(dir, List.class);
        assertTrue(out, out.contains("LISTED [testbundles/wiring/user/User.class]\n"));
    }

    /** Installs an exporter and its importer and lists the importer's own folder with recurse. */
    public static class List {
        public static void run(BundleContext ctx) throws Exception {
            // The relative names resolve against the JVM's working directory, so the jars written
            // by the test are found only when it runs there.
            Bundle api = ctx.installBundle(new File("api.jar").toURI().toString());
            Bundle user = ctx.installBundle(new File("user.jar").toURI().toString());
            // Resolving both together wires the user's import to the api's export before the
            // listing.
            ctx.getBundle(0).adapt(FrameworkWiring.class).resolveBundles(Arrays.asList(api, user));
            System.out.println("LISTED " + user.adapt(BundleWiring.class).listResources("testbundles/wiring/user", "*",
                BundleWiring.LISTRESOURCES_RECURSE));
        }
    }
}
