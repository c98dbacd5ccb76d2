package com.zalnoren.mbs.impl.framework;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.osgi.service.permissionadmin.PermissionInfo;

public class FunctionalGroupImplTest {

    @Test(timeout = 10000)
    public void storedLineWithParenthesesInAPermissionNameIsRead() {
        // The parentheses sit inside the quoted name, so reading the stored line must not split
        // the entry at them.
        String perm = "(java.io.FilePermission \"/opt/app (1)/data\" \"read\")";
        PermissionInfo[] perms = new FunctionalGroupImpl("files:Files:-1::" + perm).getPermissions();
        assertEquals(1, perms.length);
        assertEquals(new PermissionInfo(perm), perms[0]);
    }
}
