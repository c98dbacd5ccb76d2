/*
 * Checks that an Import-Package value is split into clauses only at unquoted commas and into
 * parameters only at unquoted semicolons, so quoted text keeps both characters.
 */
package com.zalnoren.util.manparser;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class ManifestParserTest {

    @Test
    public void quotedCommasAndSemicolonsStayInsideTheirValue() throws Exception {
        ManifestHeader h = ManifestParser.parseValue(
            "org.a;version=\"[1.0,2.0)\";resolution:=optional, org.b;x=\"p;q,r\";uses:=\"org.c,org.d\"", "Import-Package", true);
        List<ManifestClause> cl = h.getClauses();
        assertEquals(2, cl.size());
        ManifestEntry a = new ManifestEntry(cl.get(0), new ResourceInfo(), "osgi.wiring.package");
        ManifestEntry b = new ManifestEntry(cl.get(1), new ResourceInfo(), "osgi.wiring.package");
        // An entry built for the package namespace exposes the clause's package name as an
        // attribute under that namespace key.
        assertEquals("org.a", a.getAttributes().get("osgi.wiring.package"));
        assertEquals("[1.0,2.0)", a.getAttributes().get("version"));
        assertEquals("optional", a.getDirectives().get("resolution"));
        assertEquals("p;q,r", b.getAttributes().get("x"));
        assertEquals("org.c,org.d", b.getDirectives().get("uses"));
    }
}
