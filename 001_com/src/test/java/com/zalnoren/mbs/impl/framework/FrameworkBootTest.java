/*
 * Builds two test bundles on disk and lists them in a boot.ini at start levels 1 and 2. It then
 * boots the framework through BehindCheck twice: first from the boot file, then, after deleting
 * that file, from the storage the first boot left behind. The static package-visible helpers
 * bundle, section, concat and deleteAll are shared by the other tests in this package. Those tests
 * build their jars, boot files and property arrays with these helpers.
 */
package com.zalnoren.mbs.impl.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class FrameworkBootTest {

    @Test
    public void bootIniInstallsAndStartsBundlesAndTheStorageBringsThemBack() throws Exception {
        File dir = new File("target/boot-test").getAbsoluteFile();
        deleteAll(dir);
        dir.mkdirs();
        // a exports testbundles.a and b imports it, so b can only resolve by wiring to a.
        bundle(new File(dir, "a.jar"), "testbundles.a", "Export-Package", "testbundles.a");
        bundle(new File(dir, "b.jar"), "testbundles.b", "Import-Package", "testbundles.a,org.osgi.framework");
        File bootIni = new File(dir, "boot.ini");
        Files.write(bootIni.toPath(), ("<main>\n" + section("base", 1, new File(dir, "a.jar")) + section("app", 2, new File(dir, "b.jar"))
            + "</main>\n").getBytes("UTF-8"));
        String[] props = {"mbs.storage.root=storage", "mbs.boot.bootfile=boot.ini", "mbs.exit.novmshutdown=true"};

        String out = BehindCheck.run(dir, concat(props, "fixture.class=testbundles.a.Api", "fixture.stop=true"));
        assertTrue(out, out.contains("STARTED a") && out.contains("STARTED b from-a"));
        assertTrue(out, out.indexOf("STARTED a") < out.indexOf("STARTED b"));
        // 32 is Bundle.ACTIVE, and the last number matches the level each jar was given in
        // boot.ini.
        assertTrue(out, out.contains("BUNDLE testbundles.a 32 1") && out.contains("BUNDLE testbundles.b 32 2"));
        // b sees the package through a's class loader, not the class path
        assertEquals(out, loader(out, "testbundles.a"), loader(out, "testbundles.b"));
        assertNotEquals(out, loader(out, "system"), loader(out, "testbundles.a"));
        // Bundles stop in reverse start order, so b at level 2 must stop before a at level 1.
        assertTrue(out, out.indexOf("STOPPED b") >= 0 && out.indexOf("STOPPED b") < out.indexOf("STOPPED a"));
        // 4 is Bundle.RESOLVED: after the stop, both bundles are still installed and resolved.
        assertTrue(out, out.contains("BUNDLE testbundles.a 4 1") && out.contains("BUNDLE testbundles.b 4 2"));

        // With boot.ini gone, the second boot can only find the bundles in the storage directory
        // that the first boot wrote under mbs.storage.root.
        assertTrue(bootIni.delete());
        out = BehindCheck.run(dir, concat(props, "fixture.stop=true"));
        assertTrue(out, out.contains("BUNDLE testbundles.a 32") && out.contains("BUNDLE testbundles.b 32"));
        assertTrue(out, out.contains("STARTED b from-a") && out.contains("BUNDLE testbundles.a 4"));
    }

    private static String loader(String out, String bsn) {
        // Returns the number printed after CLASS and the symbolic name, or null when there is no
        // such line; two missing lines therefore compare equal in assertEquals.
        Matcher m = Pattern.compile("CLASS " + Pattern.quote(bsn) + " (\\d+)").matcher(out);
        return m.find() ? m.group(1) : null;
    }

    /**
     * One section of the boot file: a name, a start level, an install -s action and the jar path.
     * Callers wrap the sections in main tags themselves.
     */
    static String section(String name, int level, File jar) {
        return "<section>\n<name>" + name + "</name>\n<level>" + level + "</level>\n<strategy>\n<action>install -s</action>\n"
            + "</strategy>\n<bundle>\n<name>" + jar.getPath() + "</name>\n</bundle>\n</section>\n";
    }

    /** A bundle of the test classes in package bsn, with its activator and one more header. */
    static void bundle(File jar, String bsn, String header, String value) throws Exception {
        Manifest mf = new Manifest();
        Attributes a = mf.getMainAttributes();
        a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        a.putValue("Bundle-ManifestVersion", "2");
        a.putValue("Bundle-SymbolicName", bsn);
        a.putValue("Bundle-Version", "1.0.0");
        a.putValue("Bundle-Activator", bsn + ".Activator");
        // Every bundle imports org.osgi.framework for its activator. A header of Import-Package
        // replaces this value on the next line, which is why callers list org.osgi.framework
        // again. A Bundle-SymbolicName header likewise overrides the name, while the classes and
        // the activator still come from bsn.
        a.putValue("Import-Package", "org.osgi.framework");
        a.putValue(header, value);
        String path = bsn.replace('.', '/');
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf)) {
            // Takes only the files directly inside target/test-classes/<package path>, so the test
            // classes must already be compiled when the test runs.
            for (File f : new File("target/test-classes/" + path).listFiles()) {
                out.putNextEntry(new JarEntry(path + "/" + f.getName()));
                out.write(Files.readAllBytes(f.toPath()));
            }
        }
    }

    /**
     * Returns a new array with a's elements followed by b's; for example, {x, y} plus z gives {x,
     * y, z}.
     */
    static String[] concat(String[] a, String... b) {
        String[] r = new String[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /**
     * Deletes depth first so each directory is already empty when its own delete runs. For a
     * missing path, listFiles gives null and delete just returns false.
     */
    static void deleteAll(File f) {
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) {
                deleteAll(k);
            }
        }
        f.delete();
    }
}
