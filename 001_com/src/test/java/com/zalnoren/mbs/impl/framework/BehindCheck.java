package com.zalnoren.mbs.impl.framework;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.startlevel.BundleStartLevel;

/**
 * Test fixture that begins behind the licence check: it runs, in order, the steps that FrameworkLauncher runs once
 * checkCertificate has passed (properties, Framework.init, with mbs.sm=true the security manager, loadBundles, system
 * bundle STARTING, start). The framework
 * keeps its state in static fields, so each boot runs in a JVM of its own ({@link #run}).
 */
public class BehindCheck {

    /**
     * Child JVM: the arguments are system properties (key=value). Boots, prints the bundles, and with fixture.stop
     * stops the system bundle and prints them again. With fixture.class, prints which loader each bundle gets for
     * that class. With fixture.after, calls that class's static run(BundleContext) once booted (the jobs' tests).
     */
    public static void main(String[] args) throws Exception {
        // Each argument must contain '='; without it, substring(0, -1) throws.
        for (String arg : args) {
            int i = arg.indexOf('=');
            // Set before boot, so the framework reads them.
            System.setProperty(arg.substring(0, i), arg.substring(i + 1));
        }
        boot();
        // The same array is reported again after stop, so both reports list the same bundles with
        // their new states.
        Bundle[] bundles = Framework.systemBundle.getBundleContext().getBundles();
        report(bundles);
        String cls = System.getProperty("fixture.class");
        if (cls != null) {
            // Identity hash codes of the loaders let the parent JVM tell which bundles load the
            // class from the system class path.
            System.out.println("CLASS system " + System.identityHashCode(BehindCheck.class.getClassLoader()));
            for (Bundle b : bundles) {
                // The system bundle (id 0) is left out; it is printed as "system" above.
                if (b.getBundleId() != 0) {
                    System.out.println("CLASS " + b.getSymbolicName() + " " + System.identityHashCode(b.loadClass(cls).getClassLoader()));
                }
            }
        }
        String after = System.getProperty("fixture.after");
        if (after != null) {
            // A static method, invoked with a null target; its output follows the BUNDLE lines.
            Class.forName(after).getMethod("run", BundleContext.class).invoke(null, Framework.systemBundle.getBundleContext());
        }
        if (System.getProperty("fixture.stop") != null) {
            Framework.systemBundle.stop();
            // Waits up to 30 s for the system bundle to leave both ACTIVE and STOPPING.
            long end = System.currentTimeMillis() + 30000;
            while ((Framework.systemBundle.getState() & (Bundle.ACTIVE | Bundle.STOPPING)) != 0 && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            report(bundles);
        }
        // halt runs no shutdown hooks and does not wait for framework threads, so output is
        // flushed first or it could be lost.
        System.out.flush();
        Runtime.getRuntime().halt(0);
    }

    static void boot() throws Exception {
        FrameworkLauncher.loadSystemProperties(new String[0], -1, null);
        // what a passed check leaves behind for Framework.init
        FrameworkLauncher.serialNumber = "fixture";
        FrameworkLauncher.expirationTime = "fixture";
        // with mbs.sm=true, the launcher's security manager steps around Framework.init
        boolean sm = "true".equals(System.getProperty("mbs.sm"));
        if (sm) {
            // The manager is created before Framework.init but installed only after it.
            Framework.sm = new PSecurityManager();
        }
        Framework.init();
        if (sm) {
            System.setSecurityManager(Framework.sm);
            PrivThManagerImpl.markCurrent0();
        }
        // existsStorage is private in FrameworkLauncher, so the result of loadBundles is set by
        // reflection.
        Field exists = FrameworkLauncher.class.getDeclaredField("existsStorage");
        exists.setAccessible(true);
        exists.setBoolean(null, Framework.bundles.loadBundles());
        // STARTING is set before start, the order the launcher uses.
        Framework.systemBundle.setState(Bundle.STARTING);
        FrameworkLauncher.start();
    }

    private static void report(Bundle[] bundles) {
        for (Bundle b : bundles) {
            System.out.println("BUNDLE " + b.getSymbolicName() + " " + b.getState() + " " + b.adapt(BundleStartLevel.class).getStartLevel());
        }
    }

    /**
     * Runs {@link #main} in a child JVM on this JVM's class path, in dir; returns what it printed and, when it ended
     * within the time limit, a last line "EXIT code".
     */
    public static String run(File dir, String... props) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        // Opens java.base/java.net to class-path code for deep reflection.
        cmd.add("--add-opens=java.base/java.net=ALL-UNNAMED");
        // Lets the child install a SecurityManager at run time on runtimes that disallow it by
        // default.
        cmd.add("-Djava.security.manager=allow");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(BehindCheck.class.getName());
        for (String p : props) {
            cmd.add(p);
        }
        // stderr is merged into stdout, so one stream holds all the output in order.
        final Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Drained on its own thread, so the child cannot block on a full pipe while waitFor runs.
        Thread reader = new Thread() {
            public void run() {
                try (InputStream in = p.getInputStream()) {
                    in.transferTo(out);
                } catch (Exception ignore) {
                }
            }
        };
        reader.start();
        boolean ended = p.waitFor(120, TimeUnit.SECONDS);
        if (!ended) {
            // On timeout the child is killed and no EXIT line is added, which lets the caller tell
            // a hang from an exit.
            p.destroyForcibly();
        }
        // Waits for the output that was still in flight when the child ended or was killed.
        reader.join(10000);
        // the JVM's exit code tells a framework restart (23, after a system bundle update) from other ends
        return out.toString() + (ended ? "EXIT " + p.exitValue() + "\n" : "");
    }
}
