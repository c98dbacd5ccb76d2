/*
 * Drives the framework through the OSGi launch API, taking the first FrameworkFactory that
 * ServiceLoader finds. The tests check three things: a missing licence certificate makes init
 * throw while the framework stays installed; a configuration the factory refuses raises
 * IllegalStateException with a cause instead of returning null; and the mbs.server.jar system
 * property puts a jar on the framework's class loader even when no configuration map is passed.
 */
package com.zalnoren.mbs.impl.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public class LaunchApiTest {

    @Test
    public void initRefusesWithoutLicenceAndTheCallerGoesOn() throws Exception {
        FrameworkFactory factory = ServiceLoader.load(FrameworkFactory.class).iterator().next();
        Map<String, String> config = new HashMap<String, String>();
        // Storage goes under target, inside the build output.
        config.put("org.osgi.framework.storage", "target/launch-api/storage");
        Framework fw = factory.newFramework(config);
        assertNotNull(fw);
        try {
            fw.init();
            fail("init passed the licence check");
        } catch (BundleException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause().getMessage().contains("Certificate file is missing"));
        }
        // A refused init leaves the framework in INSTALLED, so the caller can still go on with it.
        assertEquals(Bundle.INSTALLED, fw.getState());
    }

    @Test
    public void aConfigurationTheFrameworkRefusesIsThrownNotAnsweredWithNull() {
        Map<String, String> config = new HashMap<String, String>();
        // A null value for the storage key is the configuration the factory refuses.
        config.put("org.osgi.framework.storage", null);
        try {
            fail("created: " + ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config));
        } catch (IllegalStateException e) {
            assertNotNull(e.getCause());
        }
    }

    @Test
    public void theServerJarPropertyHoldsWithoutAConfiguration() throws Exception {
        File jar = new File("target/launch-api/extra.jar").getAbsoluteFile();
        jar.getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("launch-extra.txt"));
        }
        System.setProperty("mbs.server.jar", jar.getPath());
        try {
            Framework fw = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(null);
            assertNotNull(fw.getClass().getClassLoader().getResource("launch-extra.txt"));
        } finally {
            // Cleared in finally so the property does not carry into later tests in the same JVM.
            System.clearProperty("mbs.server.jar");
        }
    }
}
