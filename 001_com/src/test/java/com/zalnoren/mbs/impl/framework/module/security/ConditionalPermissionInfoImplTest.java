/*
 * Decodes encoded conditional permission infos and checks the parsed parts and the canonical
 * re-encoding. A well-formed info is decoded, its canonical form is compared, and that form is
 * decoded again to show it reproduces itself. A minimal deny info without conditions or name is
 * also checked. Each malformed string in a list must be rejected with IllegalArgumentException.
 */
package com.zalnoren.mbs.impl.framework.module.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.osgi.service.condpermadmin.ConditionalPermissionInfo;

/**
 * The encoded form of conditional permission infos, decoded with ConditionalPermissionInfoImpl.newEncoded
 * as ConditionalPermissionAdminImpl.newConditionalPermissionInfo(String) does.
 */
public class ConditionalPermissionInfoImplTest {

    /**
     * All decoding goes through newEncoded, so these tests do not need an admin instance.
     */
    private static ConditionalPermissionInfo decode(String encoded) {
        return ConditionalPermissionInfoImpl.newEncoded(encoded);
    }

    @Test
    public void encodedFormRoundTrips() throws Exception {
        // The input has extra blanks at both ends and no blanks between elements, and the parser
        // must accept both.
        ConditionalPermissionInfo cpi = decode(
            "  ALLOW {[org.osgi.service.condpermadmin.BundleLocationCondition \"file:/a/*\"]"
            + "  (java.io.FilePermission \"/tmp/x\" \"read,write\")(org.osgi.framework.ServicePermission \"*\" \"get\")}"
            + "   \"row \\\"1\\\"\\\\\\nend\"  ");
        assertSame(ConditionalPermissionInfo.ALLOW, cpi.getAccessDecision());
        // In the name, \" decodes to a quote, \\ to one backslash and \n to a newline, so the
        // result is row "1", a backslash, a newline, then end.
        assertEquals("row \"1\"\\\nend", cpi.getName());
        assertEquals(1, cpi.getConditionInfos().length);
        assertEquals("file:/a/*", cpi.getConditionInfos()[0].getArgs()[0]);
        assertEquals(2, cpi.getPermissionInfos().length);
        assertEquals("read,write", cpi.getPermissionInfos()[0].getActions());

        // In the canonical form the decision is lower case, one blank separates braces and
        // elements, there are no outer blanks, and the name is escaped again with the same rules.
        String canonical = "allow { [org.osgi.service.condpermadmin.BundleLocationCondition \"file:/a/*\"]"
            + " (java.io.FilePermission \"/tmp/x\" \"read,write\") (org.osgi.framework.ServicePermission \"*\" \"get\") }"
            + " \"row \\\"1\\\"\\\\\\nend\"";
        assertEquals(canonical, cpi.getEncoded());
        // Re-decoding the canonical form gives the same name and encoding, so the encoding is a
        // fixed point.
        ConditionalPermissionInfo again = decode(cpi.getEncoded());
        assertEquals(cpi.getName(), again.getName());
        assertEquals(canonical, again.getEncoded());

        // no conditions, no name, deny
        ConditionalPermissionInfo deny = decode("deny { (java.security.AllPermission) }");
        assertSame(ConditionalPermissionInfo.DENY, deny.getAccessDecision());
        // A missing name decodes to null and is left out of the encoding, as the next lines show,
        // together with an empty condition array.
        assertNull(deny.getName());
        assertEquals(0, deny.getConditionInfos().length);
        assertEquals("deny { (java.security.AllPermission) }", deny.getEncoded());
    }

    @Test
    public void malformedEncodedFormsAreRejected() throws Exception {
        // Each string breaks one rule, named in its comment, and must raise
        // IllegalArgumentException rather than give a partial result.
        String[] malformed = {
            "grant { (java.security.AllPermission) }",                                // access decision
            "allow (java.security.AllPermission)",                                    // no braces
            "allow { (java.security.AllPermission) ",                                 // unclosed brace
            "allow { [org.osgi.service.condpermadmin.BundleLocationCondition \"x\"] }", // no permission
            "allow { (java.security.AllPermission) [a.B \"x\"] }",                    // condition after permission
            "allow { (java.io.FilePermission \"/x\" \"read\" }",                      // unclosed permission
            "allow { (java.security.AllPermission) } name",                           // unquoted name
            "allow { (java.security.AllPermission) } \"a\"b\"",                       // unescaped quote in name
        };
        for (String s : malformed) {
            try {
                decode(s);
                fail("accepted: " + s);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
