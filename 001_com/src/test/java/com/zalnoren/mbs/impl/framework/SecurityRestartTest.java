package com.zalnoren.mbs.impl.framework;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.condpermadmin.ConditionalPermissionAdmin;
import org.osgi.service.condpermadmin.ConditionalPermissionInfo;
import org.osgi.service.condpermadmin.ConditionalPermissionUpdate;

public class SecurityRestartTest {

    @Test
    public void aCommittedDenyRowHoldsAfterARestart() throws Exception {
        File dir = new File("target/security-test").getAbsoluteFile();
        String[] props = secured(dir);
        String out = BehindCheck.run(dir, FrameworkBootTest.concat(props, "fixture.after=" + getClass().getName(), "fixture.stop=true"));
        assertTrue(out, out.matches("(?s).*SEC read\n.*SEC denied\n.*EXIT 0\n"));
        out = BehindCheck.run(dir, props);
        assertTrue(out, out.matches("(?s).*SEC denied\n.*EXIT 0\n") && !out.contains("SEC read"));
    }

    /** Fills dir with the sec bundle in boot.ini and a policy; returns the properties of a boot with security on. */
    static String[] secured(File dir) throws Exception {
        FrameworkBootTest.deleteAll(dir);
        dir.mkdirs();
        File jar = new File(dir, "sec.jar");
        FrameworkBootTest.bundle(jar, "testbundles.sec", "Bundle-Name", "sec");
        Files.write(new File(dir, "boot.ini").toPath(), ("<main>\n" + FrameworkBootTest.section("base", 1, jar) + "</main>\n").getBytes("UTF-8"));
        // the framework's own classes on the class path hold every permission, as with its policy.all
        Files.write(new File(dir, "policy.all").toPath(), "grant { permission java.security.AllPermission; };".getBytes("UTF-8"));
        return new String[] {"java.security.policy=policy.all", "mbs.sm=true", "mbs.security=jdk12", "mbs.storage.root=storage",
            "mbs.boot.bootfile=boot.ini", "mbs.exit.novmshutdown=true"};
    }

    /** Run in the first boot: commits a row that denies the test bundle its property, and starts the bundle again. */
    public static void run(BundleContext ctx) throws Exception {
        ConditionalPermissionAdmin cpa = ctx.getService(ctx.getServiceReference(ConditionalPermissionAdmin.class));
        ConditionalPermissionUpdate u = cpa.newConditionalPermissionUpdate();
        List<ConditionalPermissionInfo> rows = u.getConditionalPermissionInfos();
        rows.add(cpa.newConditionalPermissionInfo("DENY { [org.osgi.service.condpermadmin.BundleLocationCondition \"*sec.jar\"]"
            + " (java.util.PropertyPermission \"sec.prop\" \"read\") }"));
        rows.add(cpa.newConditionalPermissionInfo("ALLOW { (java.security.AllPermission) }"));
        assertTrue(u.commit());
        for (Bundle b : ctx.getBundles()) {
            if ("testbundles.sec".equals(b.getSymbolicName())) {
                b.stop();
                b.start();
            }
        }
    }
}
