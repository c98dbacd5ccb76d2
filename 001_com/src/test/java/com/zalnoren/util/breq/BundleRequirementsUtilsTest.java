/*
 * Checks that getLocation picks, from a comma-separated header, the entry whose requirement
 * attribute matches the type, and returns null when no entry names it.
 */
package com.zalnoren.util.breq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BundleRequirementsUtilsTest {

    @Test
    public void aTypeThatNoEntryNamesHasNoLocation() {
        String header = "r.xml;requirement=resources, p.xml;requirement=permissions";
        assertEquals("p.xml", BundleRequirementsUtils.getLocation(header, BundleRequirementsUtils.PERMISSIONS));
        assertNull(BundleRequirementsUtils.getLocation("r.xml;requirement=resources", BundleRequirementsUtils.PERMISSIONS));
    }
}
