package com.zalnoren.mbs.impl.framework;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Hashtable;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;

/** The best service of each class a service is registered under, after its ranking changes; behind the licence check. */
public class ServicesManagerTest {

    @Test
    public void aRankingChangeReordersEveryClassOfTheService() throws Exception {
        File dir = new File("target/services-test").getAbsoluteFile();
        FrameworkBootTest.deleteAll(dir);
        dir.mkdirs();
        String out = BehindCheck.run(dir, "mbs.storage.root=storage", "mbs.exit.novmshutdown=true",
            "fixture.after=" + ServicesManagerTest.class.getName());
        assertTrue(out, out.contains("DROP true\nRISE true\nRISE AFTER A HIGHER ONE true\n"));
    }

    /**
     * Runs in the booted framework (fixture.after). x is registered under Runnable and Callable; in the Runnable list
     * its neighbours already sort right after each change, in the Callable list y has to pass it.
     */
    public static void run(BundleContext sys) throws Exception {
        String r = Runnable.class.getName(), c = Callable.class.getName();
        ServiceRegistration<?> x = sys.registerService(new String[] {r, c}, new Both(), ranking(10));
        sys.registerService(r, new Both(), ranking(-5));
        ServiceRegistration<?> y = sys.registerService(c, new Both(), ranking(5));
        x.setProperties(ranking(0));
        System.out.println("DROP " + y.getReference().equals(sys.getServiceReference(c)));
        x.setProperties(ranking(20));
        System.out.println("RISE " + x.getReference().equals(sys.getServiceReference(c)));
        sys.registerService(r, new Both(), ranking(30));
        x.setProperties(ranking(1));
        x.setProperties(ranking(10));
        System.out.println("RISE AFTER A HIGHER ONE " + x.getReference().equals(sys.getServiceReference(c)));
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
