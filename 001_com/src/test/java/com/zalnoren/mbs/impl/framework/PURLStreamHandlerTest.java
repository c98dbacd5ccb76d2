/*
 * Tests the storage URL handler. One test parses a path with parent segments. The other boots a
 * secured framework through BehindCheck with this class named as fixture.after, so the booted run
 * calls run here and prints whether opening a bundle's storage URL with no permissions was denied.
 */
package com.zalnoren.mbs.impl.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Permissions;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;

import org.junit.Test;
import org.osgi.framework.BundleContext;

public class PURLStreamHandlerTest {

    @Test
    public void twoParentSegmentsAfterTwoNamedOnesTakeBothOff() throws Exception {
        // Each ".." removes one named segment, so "/a/b/../../c.txt" becomes "/c.txt", and "5" is
        // taken as the host.
        URL url = new URL(null, "storage:5:9/a/b/../../c.txt", new PURLStreamHandler());
        assertEquals("5", url.getHost());
        assertEquals("/c.txt", url.getPath());
    }

    @Test
    public void aRefSGivenWithoutParsingIsStillChecked() throws Exception {
        File dir = new File("target/purl-test").getAbsoluteFile();
        String out = BehindCheck.run(dir, FrameworkBootTest.concat(SecurityRestartTest.secured(dir), "fixture.after=" + getClass().getName()));
        assertTrue(out, out.contains("PURL denied"));
    }

    /** Run once booted with security: opens a bundle's storage URL whose ref is "s" from code that holds no permission. */
    public static void run(BundleContext ctx) throws Exception {
        String id = String.valueOf(ctx.getBundles()[1].getBundleId());
        // This constructor splits "#s" off as the ref without calling the handler's parseURL, so
        // the test shows the refusal still happens on openConnection.
        URL url = new URL("storage", id, 1002, "/META-INF/MANIFEST.MF#s", new PURLStreamHandler());
        // A single protection domain with an empty Permissions set, so code run under this context
        // holds no permission.
        AccessControlContext none = new AccessControlContext(new ProtectionDomain[] {new ProtectionDomain(null, new Permissions())});
        try {
            AccessController.doPrivileged((PrivilegedExceptionAction<Object>) () -> url.openConnection(), none);
            System.out.println("PURL opened");
        } catch (SecurityException e) {
            System.out.println("PURL denied");
        } catch (Exception e) {
            System.out.println("PURL " + e);
        }
    }
}
