/*
 * Checks the filter string Util.createFilter builds from a requirement's attributes, namespace,
 * name and bundle symbolic name. It parses that string with FrameworkUtil and matches it against
 * capability maps.
 */
package com.zalnoren.mbs.impl.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.junit.Test;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;

public class RequirementFilterTest {

    @Test
    public void filterDirectiveSelectsTheCapabilitiesOfTheRequirement() throws Exception {
        Hashtable<String, Object> attrs = new Hashtable<String, Object>();
        attrs.put("vendor", "a(b)*c");
        attrs.put("bundle-version", "1.0");
        Filter pkg = FrameworkUtil.createFilter(
            Util.createFilter(attrs, false, "osgi.wiring.package", "org.example", "ex.bundle"));
        Map<String, Object> cap = new HashMap<String, Object>();
        cap.put("osgi.wiring.package", "org.example");
        cap.put("bundle-symbolic-name", "ex.bundle");
        cap.put("vendor", "a(b)*c");
        cap.put("bundle-version", "1.0");
        assertTrue(pkg.matches(cap));
        cap.put("vendor", "aXbYc");
        // The parentheses and asterisk in a(b)*c must come out escaped; otherwise * would act as a
        // wildcard and aXbYc would match.
        assertFalse("special characters of values are matched literally", pkg.matches(cap));

        // A required bundle leaves its version and symbolic name attributes to the resolver.
        attrs.put("vendor", "v");
        // bcap has no bundle-version entry, so its match shows that with true the bundle-version
        // attribute adds no term.
        Filter bundle = FrameworkUtil.createFilter(Util.createFilter(attrs, true, "osgi.wiring.bundle", "ex.bundle", null));
        Map<String, Object> bcap = new HashMap<String, Object>();
        bcap.put("osgi.wiring.bundle", "ex.bundle");
        bcap.put("vendor", "v");
        assertTrue(bundle.matches(bcap));

        // A single clause stands alone, an empty wildcard name and no clause at all match any value.
        assertEquals("(osgi.wiring.package=org.ex*)", Util.createFilter(null, false, "osgi.wiring.package", "org.ex*", null));
        assertEquals("(osgi.wiring.package=*)", Util.createFilter(null, false, "osgi.wiring.package", "", null));
        // Both an empty name and a null name give a presence test on the namespace attribute.
        assertEquals("(osgi.ee=*)", Util.createFilter(new Hashtable<String, Object>(), false, "osgi.ee", null, null));
    }
}
