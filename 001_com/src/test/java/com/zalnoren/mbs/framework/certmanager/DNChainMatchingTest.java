/*
 * Checks DNChainMatching on a single canonical DN chain: an attribute value must match the
 * pattern's value whole, and a leading wildcard ties the rest of the pattern to the end of the DN.
 */
package com.zalnoren.mbs.framework.certmanager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class DNChainMatchingTest {

    @Test
    public void valueThatOnlyBeginsWithThePatternValueDoesNotMatch() {
        Vector chain = DNChainMatching.getCanonicalDNChain("cn=Test Signer Two, o=Test");
        assertTrue(DNChainMatching.match(chain, "cn=Test Signer Two, o=Test"));
        assertFalse(DNChainMatching.match(chain, "cn=Test Signer, o=Test"));
    }

    @Test
    public void leadingWildcardMatchesOnlyTheEndOfTheDN() {
        Vector chain = DNChainMatching.getCanonicalDNChain("cn=Test Signer, o=Test, c=US");
        assertTrue(DNChainMatching.match(chain, "*, o=Test, c=US"));
        assertFalse(DNChainMatching.match(chain, "*, cn=Test Signer, o=Test"));
    }
}
