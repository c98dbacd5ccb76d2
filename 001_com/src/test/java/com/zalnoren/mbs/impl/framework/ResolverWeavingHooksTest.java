/*
 * Boots the framework without a security manager and, in one test, again with one. run is called
 * in the booted framework and registers a resolver hook factory, a weaving hook and a woven-class
 * listener. It then installs a, b, resolve and weave, and appends what happens to events, printed
 * at the end as one EVENTS line. In that line, BEGIN and END mark each resolve operation, FAILED
 * or STARTED the outcome of a start, WIRED the exporter resolve got, and WOVEN each state the
 * listener saw. The hooks read the static fields at call time, so clearing unresolvable between
 * the two starts changes what gets filtered.
 */
package com.zalnoren.mbs.impl.framework;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collection;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.hooks.resolver.ResolverHook;
import org.osgi.framework.hooks.resolver.ResolverHookFactory;
import org.osgi.framework.hooks.weaving.WeavingHook;
import org.osgi.framework.hooks.weaving.WovenClassListener;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleRequirement;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;

/** Resolver and weaving hooks registered through the system bundle, in one boot ({@link #run}). */
public class ResolverWeavingHooksTest {

    private static String out;
    /** what the hooks and the steps of run saw, printed at its end, apart from the framework's log */
    private static StringBuilder events = new StringBuilder();
    /** the bundle the resolver hook keeps from resolving, and the exporter it takes out of the matches */
    static String unresolvable = "testbundles.resolve", hiddenExporter = "testbundles.a";

    @BeforeClass
    public static void boot() throws Exception {
        // One report shared by the tests in this class; the security variant boots separately in
        // its own directory.
        out = boot("hooks-test");
    }

    /** Boots in target/<name> with the given properties beside the usual ones (with security on, the security module defines the classes). */
    static String boot(String name, String... props) throws Exception {
        File dir = new File("target/" + name).getAbsoluteFile();
        FrameworkBootTest.deleteAll(dir);
        dir.mkdirs();
        // a and b both export the package that resolve imports
        FrameworkBootTest.bundle(new File(dir, "a.jar"), "testbundles.a", "Export-Package", "testbundles.resolve.api");
        FrameworkBootTest.bundle(new File(dir, "b.jar"), "testbundles.b", "Export-Package", "testbundles.resolve.api");
        FrameworkBootTest.bundle(new File(dir, "resolve.jar"), "testbundles.resolve", "Import-Package", "testbundles.resolve.api,org.osgi.framework");
        // weave's classes are the ones the weaving hook rewrites; Bundle-Name is only a header to
        // pass.
        FrameworkBootTest.bundle(new File(dir, "weave.jar"), "testbundles.weave", "Bundle-Name", "weave");
        // the framework's own classes on the class path hold every permission, as with its policy.all
        Files.write(new File(dir, "policy.all").toPath(), "grant { permission java.security.AllPermission; };".getBytes("UTF-8"));
        return BehindCheck.run(dir, FrameworkBootTest.concat(props, "mbs.storage.root=storage", "mbs.exit.novmshutdown=true",
            "fixture.after=" + ResolverWeavingHooksTest.class.getName()));
    }

    @Test
    public void aBundleTheResolverHookFiltersOutDoesNotResolveAndEachResolveBeginsAndEndsOnce() {
        // First start: BEGIN, END, then FAILED, because the hook kept resolve out of the
        // resolvable set. The second start, after unresolvable is cleared, resolves and starts.
        assertTrue(out, out.contains("EVENTS START resolve BEGIN END FAILED START resolve BEGIN END STARTED "));
    }

    @Test
    public void theImporterWiresToTheExporterThatFilterMatchesLeaves() {
        // a is taken out of the matches, leaving b as the only exporter of
        // testbundles.resolve.api.
        assertTrue(out, out.contains(" STARTED WIRED testbundles.b "));
    }

    @Test
    public void aWeavingHookRewritesAClassOfAnotherBundleAndTheListenerSeesItTransformedThenDefined() throws Exception {
        // The same run with a security manager and the all-permission policy, checked with the
        // same expectations below.
        String sec = boot("hooks-sec-test", "java.security.policy=policy.all", "mbs.sm=true", "mbs.security=jdk12");
        for (String o : new String[] {out, sec}) {
            // WOVEN 2 and WOVEN 4 are WovenClass.TRANSFORMED and WovenClass.DEFINED. The separate
            // line STARTED weave REWOVEN! shows the rewritten text reached the running bundle.
            assertTrue(o, o.contains("START weave BEGIN END WOVEN 2 WOVEN 4 STARTED") && o.contains("STARTED weave REWOVEN!"));
        }
    }

    /** In the child JVM: registers the hooks, installs the test bundles and starts resolve twice, then weave. */
    public static void run(BundleContext ctx) throws Exception {
        // The factory is called once for each resolve operation, so each BEGIN pairs with the END
        // of the hook it returns.
        ctx.registerService(ResolverHookFactory.class, triggers -> {
            event("BEGIN");
            return new ResolverHook() {
                public void filterResolvable(Collection<BundleRevision> candidates) {
                    // Reads the static field on every call; while it names resolve, resolve is
                    // never a candidate and its start fails.
                    candidates.removeIf(r -> r.getSymbolicName().equals(unresolvable));
                }

                public void filterSingletonCollisions(BundleCapability singleton, Collection<BundleCapability> candidates) {
                }

                public void filterMatches(BundleRequirement requirement, Collection<BundleCapability> candidates) {
                    candidates.removeIf(c -> c.getRevision().getSymbolicName().equals(hiddenExporter));
                }

                public void end() {
                    event("END");
                }
            };
        }, null);
        ctx.registerService(WeavingHook.class, c -> {
            if (c.getClassName().startsWith("testbundles.weave.")) {
                // ISO_8859_1 maps each byte to one char and back unchanged, so only the replaced
                // text differs. REWOVEN! has the same 8 characters as ORIGINAL, so the length of
                // every string stored in the class file stays the same.
                c.setBytes(new String(c.getBytes(), ISO_8859_1).replace("ORIGINAL", "REWOVEN!").getBytes(ISO_8859_1));
            }
        }, null);
        ctx.registerService(WovenClassListener.class, c -> {
            if (c.getClassName().startsWith("testbundles.weave.")) {
                // Only the state number is recorded, giving 2 after the hook ran and 4 once the
                // class is defined.
                event("WOVEN " + c.getState());
            }
        }, null);
        // a and b are installed but never started; both export the package that resolve imports.
        for (String name : new String[] {"a", "b"}) {
            ctx.installBundle(new File(name + ".jar").toURI().toString());
        }
        Bundle resolve = ctx.installBundle(new File("resolve.jar").toURI().toString());
        Bundle weave = ctx.installBundle(new File("weave.jar").toURI().toString());
        start(resolve);
        // Clearing the name lets filterResolvable keep resolve as a candidate on the second start.
        unresolvable = null;
        start(resolve);
        // Only the wire for testbundles.resolve.api is reported, skipping the org.osgi.framework
        // import.
        for (BundleWire w : resolve.adapt(BundleWiring.class).getRequiredWires(BundleRevision.PACKAGE_NAMESPACE)) {
            if ("testbundles.resolve.api".equals(w.getCapability().getAttributes().get(BundleRevision.PACKAGE_NAMESPACE))) {
                event("WIRED " + w.getProvider().getSymbolicName());
            }
        }
        start(weave);
        System.out.println("EVENTS " + events);
    }

    private static void event(String e) {
        events.append(e).append(' ');
    }

    private static void start(Bundle b) {
        // substring(12) drops the 12-character prefix testbundles., so testbundles.resolve prints
        // as resolve.
        event("START " + b.getSymbolicName().substring(12));
        try {
            b.start();
            event("STARTED");
        } catch (BundleException e) {
            // A failed start is recorded rather than thrown, so run goes on to the next start.
            event("FAILED");
        }
    }
}
