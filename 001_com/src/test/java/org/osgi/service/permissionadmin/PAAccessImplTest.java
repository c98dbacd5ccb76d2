package org.osgi.service.permissionadmin;

import static org.junit.Assert.assertEquals;

import com.zalnoren.mbs.impl.framework.module.security.CPAImplAccess;

import org.junit.Test;

/**
 * ConditionalPermissionAdminImpl stores permission infos as the indexes PAAccess gives and reads
 * them back through the CPAImplAccess tables, so the indexes must point at the info's own strings.
 */
public class PAAccessImplTest {

    @Test
    public void indexesPointAtTheInfoStrings() {
        PAAccessImpl pa = new PAAccessImpl();

        PermissionInfo known = pa.createPermissionInfo("org.osgi.framework.PackagePermission", 0, "*", 0, "import", 0);
        // A type found in the table is stored as its index, so looking the index up gives the
        // string back.
        assertEquals("org.osgi.framework.PackagePermission", CPAImplAccess.PERM_TYPES[pa.getIType(known)]);
        assertEquals("*", CPAImplAccess.PERM_PARAMS[pa.getIName(known)]);
        assertEquals("import", CPAImplAccess.PERM_PARAMS[pa.getIActions(known)]);

        // strings outside the tables are stored in full, a missing name or actions as null
        PermissionInfo other = pa.createPermissionInfo("com.acme.FooPermission", 0, "some.name", 0, null, 0);
        // An unknown type gets the OTHER marker instead of an index.
        assertEquals(CPAImplAccess.PERM_TYPE_OTHER, pa.getIType(other));
        assertEquals(CPAImplAccess.PERM_PARAM_OTHER, pa.getIName(other));
        // Null actions are stored as the NULL marker, not as OTHER.
        assertEquals(CPAImplAccess.PERM_PARAM_NULL, pa.getIActions(other));
    }
}
