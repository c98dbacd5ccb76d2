package com.zalnoren.mbs.impl.framework;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceRegistration;

/** Service rankings and properties changed on registrations, behind the licence check (one boot). */
public class ServicesManagerTest {

    /**
     * Holds the whole output of the single boot; each test looks for its own lines in it.
     */
    private static String out;

    @BeforeClass
    public static void boot() throws Exception {
        File dir = new File("target/services-test").getAbsoluteFile();
        FrameworkBootTest.deleteAll(dir);
        dir.mkdirs();
        out = BehindCheck.run(dir, "mbs.storage.root=storage", "mbs.exit.novmshutdown=true",
            "fixture.after=" + ServicesManagerTest.class.getName());
    }

    /** The best service of each class a service is registered under, after its ranking changes. */
    @Test
    public void aRankingChangeReordersEveryClassOfTheService() {
        assertTrue(out, out.contains("DROP true\nRISE true\nRISE AFTER A HIGHER ONE true\n"));
    }

    @Test
    public void anIntArrayPropertyReplacedByAnotherIsAModification() {
        assertTrue(out, out.contains("SET [2] MODIFIED 1\n"));
    }

    /**
     * Runs in the booted framework (fixture.after). x is registered under Runnable and Callable; in the Runnable list
     * its neighbours already sort right after each change, in the Callable list y has to pass it. Then an int[]
     * property of another registration is replaced.
     */
    public static void run(BundleContext sys) throws Exception {
        String r = Runnable.class.getName(), c = Callable.class.getName();
        ServiceRegistration<?> x = sys.registerService(new String[] {r, c}, new Both(), ranking(10));
        sys.registerService(r, new Both(), ranking(-5));
        ServiceRegistration<?> y = sys.registerService(c, new Both(), ranking(5));
        // Ranking 0 is still above the -5 service under Runnable, so nothing moves there. Under
        // Callable, y at 5 must now come first.
        x.setProperties(ranking(0));
        System.out.println("DROP " + y.getReference().equals(sys.getServiceReference(c)));
        // At 20, x must pass y (5) again under Callable.
        x.setProperties(ranking(20));
        System.out.println("RISE " + x.getReference().equals(sys.getServiceReference(c)));
        // This service is registered under Runnable only. It goes above x there and must not
        // affect the Callable order.
        sys.registerService(r, new Both(), ranking(30));
        // x drops and comes back to 10 while the 30 stays ahead of it under Runnable. Under
        // Callable it must again beat y (10 > 5).
        x.setProperties(ranking(1));
        x.setProperties(ranking(10));
        System.out.println("RISE AFTER A HIGHER ONE " + x.getReference().equals(sys.getServiceReference(c)));

        Hashtable<String, Object> props = new Hashtable<String, Object>();
        props.put("ports", new int[] {1});
        ServiceRegistration<?> reg = sys.registerService(r, new Both(), props);
        List<Integer> seen = new CopyOnWriteArrayList<Integer>();
        // The listener is added after the registration, so only events caused by setProperties are
        // counted.
        sys.addServiceListener(e -> seen.add(e.getType()));
        // A new array in the same key, with different content, must give exactly one MODIFIED
        // event and the reference must report [2].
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

    private static Hashtable<String, Object> ranking(int ranking) {
        Hashtable<String, Object> props = new Hashtable<String, Object>();
        props.put(Constants.SERVICE_RANKING, ranking);
        return props;
    }

    static class Both implements Runnable, Callable<Object> {
        public void run() {
        }

        public Object call() {
            return null;
        }
    }
}
