package com.zalnoren.mbs.impl.framework;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceRegistration;

/** Service properties set again on a registration, behind the licence check. */
public class ServiceRegistrationImplTest {

    @Test
    public void anIntArrayPropertyReplacedByAnotherIsAModification() throws Exception {
        File dir = new File("target/registration-test").getAbsoluteFile();
        FrameworkBootTest.deleteAll(dir);
        dir.mkdirs();
        String out = BehindCheck.run(dir, "mbs.storage.root=storage", "mbs.exit.novmshutdown=true",
            "fixture.after=" + ServiceRegistrationImplTest.class.getName());
        assertTrue(out, out.contains("SET [2] MODIFIED 1\n"));
    }

    /** Runs in the booted framework (fixture.after). */
    public static void run(BundleContext sys) throws Exception {
        Hashtable<String, Object> props = new Hashtable<String, Object>();
        props.put("ports", new int[] {1});
        ServiceRegistration<?> reg = sys.registerService(Runnable.class.getName(), (Runnable) () -> { }, props);
        List<Integer> seen = new CopyOnWriteArrayList<Integer>();
        sys.addServiceListener(e -> seen.add(e.getType()));
        props.put("ports", new int[] {2});
        try {
            reg.setProperties(props);
        } catch (RuntimeException e) {
            System.out.println("SET FAILED " + e);
        }
        int modified = 0;
        for (int type : seen) {
            if (type == ServiceEvent.MODIFIED) {
                modified++;
            }
        }
        System.out.println("SET " + Arrays.toString((int[]) reg.getReference().getProperty("ports")) + " MODIFIED " + modified);
    }
}
