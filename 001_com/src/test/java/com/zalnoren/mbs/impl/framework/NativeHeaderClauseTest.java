/*
 * Fills a NativeHeaderClause through set, turns it into a filter string, and checks that string
 * against a native capability map using the framework's standard filter parser.
 */
package com.zalnoren.mbs.impl.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;

public class NativeHeaderClauseTest {

    @Test
    public void clauseBecomesAnAndFilterThatMatchesTheNativeCapability() throws Exception {
        NativeHeaderClause clause = new NativeHeaderClause();
        // A new clause holds no values, so its filter is empty and isEmpty is true.
        assertEquals("", clause.generateFilter());
        assertTrue(clause.isEmpty);

        // Index 0 takes OS names, and repeated values join in an or; index 1 takes the processor
        // and index 2 a version range. Index 9 leaves no trace in the filter.
        clause.set(0, "Linux");
        clause.set(0, "Solaris");
        clause.set(1, "x86-64");
        clause.set(2, "[3.0,4.0)");
        clause.set(9, "ignored");
        assertFalse(clause.isEmpty);
        String filter = clause.generateFilter();
        // The range [3.0,4.0) becomes >= 3.0.0 and not >= 4.0.0. The ~= operator matches
        // regardless of case, which the lower-case linux below relies on.
        assertEquals("(&(|(osgi.native.osname~=Linux)(osgi.native.osname~=Solaris))(osgi.native.processor~=x86-64)"
            + "(&(osgi.native.osversion>=3.0.0)(!(osgi.native.osversion>=4.0.0))))", filter);

        Filter f = FrameworkUtil.createFilter(filter);
        Hashtable<String, Object> cap = new Hashtable<String, Object>();
        cap.put("osgi.native.osname", "linux");
        cap.put("osgi.native.processor", "x86-64");
        // 3.10.0 lies inside the range; 4.1.0 fails the upper bound.
        cap.put("osgi.native.osversion", new org.osgi.framework.Version("3.10.0"));
        assertTrue(f.match(cap));
        cap.put("osgi.native.osversion", new org.osgi.framework.Version("4.1.0"));
        assertFalse(f.match(cap));
    }
}
