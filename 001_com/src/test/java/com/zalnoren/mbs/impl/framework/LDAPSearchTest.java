/*
 * Checks that a filter whose and-operator has a single negated child keeps the negation: with a=2,
 * (!(a=1)) must match and (!(a=2)) must not.
 */
package com.zalnoren.mbs.impl.framework;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

public class LDAPSearchTest {

    @Test
    public void theNegatedOnlyChildOfAnAndKeepsItsNegation() throws Exception {
        Hashtable<String, Object> props = new Hashtable<String, Object>();
        props.put("a", "2");
        assertTrue(LDAPSearch.createFilter("(&(!(a=1)))").match(props));
        assertFalse(LDAPSearch.createFilter("(&(!(a=2)))").match(props));
    }
}
