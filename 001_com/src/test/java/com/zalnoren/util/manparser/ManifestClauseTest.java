/*
 * Tests ManifestClause.match between a requirement and a capability built from namespace,
 * attributes and directives. Without a filter, the namespace and attributes must match, and a
 * version must fall in the requirement's range. A filter directive replaces that comparison. An
 * unparsable version or filter gives no match rather than an exception.
 */
package com.zalnoren.util.manparser;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.osgi.framework.Version;
import org.osgi.resource.Capability;

import com.zalnoren.util.resolver.AdditionalClause;

public class ManifestClauseTest {

    /**
     * attrs holds name and value pairs in turn; the clause is built with null as its second
     * argument.
     */
    private static AdditionalClause entry(String namespace, Map<String, String> dirs, Object... attrs) {
        Map<String, Object> a = new HashMap<String, Object>();
        for (int i = 0; i < attrs.length; i += 2) {
            a.put((String) attrs[i], attrs[i + 1]);
        }
        return new AdditionalClause(namespace, null, a, dirs);
    }

    @Test
    public void requirementWithoutFilterMatchesByAttributesAndVersionRange() {
        Map<String, String> none = Collections.emptyMap();
        AdditionalClause imp = entry("osgi.wiring.package", none, "osgi.wiring.package", "org.a", "version", "[1.0,2.0)");
        // 1.5 lies inside [1.0,2.0). The next line shows a version given as the string "1.0" also
        // matches, because the lower bound is inclusive.
        assertTrue(ManifestClause.match(imp, entry("osgi.wiring.package", none, "osgi.wiring.package", "org.a", "version", new Version("1.5"))));
        assertTrue(ManifestClause.match(imp, entry("osgi.wiring.package", none, "osgi.wiring.package", "org.a", "version", "1.0")));
        // 2.0 is excluded because the range ends with ).
        assertFalse(ManifestClause.match(imp, entry("osgi.wiring.package", none, "osgi.wiring.package", "org.a", "version", new Version("2.0"))));
        assertFalse(ManifestClause.match(imp, entry("osgi.wiring.package", none, "osgi.wiring.package", "org.b", "version", "1.5")));
        // A capability with no version attribute does not satisfy a range.
        assertFalse(ManifestClause.match(imp, entry("osgi.wiring.package", none, "osgi.wiring.package", "org.a")));
        // A different namespace fails even when every attribute agrees.
        assertFalse(ManifestClause.match(imp, entry("osgi.wiring.bundle", none, "osgi.wiring.package", "org.a", "version", "1.5")));

        // a single version is a lower bound
        AdditionalClause atLeast = entry("osgi.wiring.bundle", none, "osgi.wiring.bundle", "b", "bundle-version", "1.2");
        assertTrue(ManifestClause.match(atLeast, entry("osgi.wiring.bundle", none, "osgi.wiring.bundle", "b", "bundle-version", new Version("7.0"))));
        // 1.1.9 is below the lower bound 1.2, so it fails.
        assertFalse(ManifestClause.match(atLeast, entry("osgi.wiring.bundle", none, "osgi.wiring.bundle", "b", "bundle-version", new Version("1.1.9"))));
        // An unparsable capability version gives false, not an exception.
        assertFalse(ManifestClause.match(atLeast, entry("osgi.wiring.bundle", none, "osgi.wiring.bundle", "b", "bundle-version", "not.a.version!")));
    }

    @Test
    public void filterDirectiveDecidesAndABadFilterMatchesNothing() {
        Map<String, String> none = Collections.emptyMap();
        // The version attribute is a list; the filter version>=1.8 matches because one element,
        // 1.8, passes.
        Capability java8 = entry("osgi.ee", none, "osgi.ee", "JavaSE", "version", Arrays.asList(new Version("1.7"), new Version("1.8")));
        assertTrue(ManifestClause.match(entry("osgi.ee", Collections.singletonMap("filter", "(&(osgi.ee=JavaSE)(version>=1.8))")), java8));
        assertFalse(ManifestClause.match(entry("osgi.ee", Collections.singletonMap("filter", "(&(osgi.ee=JavaSE)(version>=9))")), java8));
        // An unbalanced filter string matches nothing instead of throwing.
        assertFalse(ManifestClause.match(entry("osgi.ee", Collections.singletonMap("filter", "(osgi.ee=JavaSE")), java8));
        // the filter replaces the attribute comparison
        assertTrue(ManifestClause.match(entry("osgi.ee", Collections.singletonMap("filter", "(osgi.ee=*)"), "osgi.ee", "CDC"), java8));
    }
}
