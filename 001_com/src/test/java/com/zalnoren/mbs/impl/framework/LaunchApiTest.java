package com.zalnoren.mbs.impl.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public class LaunchApiTest {

    @Test
    public void initRefusesWithoutLicenceAndTheCallerGoesOn() throws Exception {
        // The first FrameworkFactory on the class path; which one depends on the test class path.
        FrameworkFactory factory = ServiceLoader.load(FrameworkFactory.class).iterator().next();
        Map<String, String> config = new HashMap<String, String>();
        config.put("org.osgi.framework.storage", "target/launch-api/storage");
        Framework fw = factory.newFramework(config);
        assertNotNull(fw);
        try {
            fw.init();
            fail("init passed the licence check");
        } catch (BundleException e) {
            // The reason is in the cause of the BundleException, not in its own message.
            assertTrue(String.valueOf(e.getCause()), e.getCause().getMessage().contains("Certificate file is missing"));
        }
        // After the refused init the framework is still INSTALLED, so the caller can go on.
        assertEquals(Bundle.INSTALLED, fw.getState());
    }
}
