/*
 * Checks that a functional group's one-line stored form reads back what it holds: a
 * colon-separated line ending in permissions is parsed, toString output goes back through the line
 * constructor field by field, and an encoding stream is checked for leaving its input array alone.
 */
package com.zalnoren.mbs.impl.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zalnoren.mbs.framework.pbxorio.PBXOROutputStream;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.osgi.service.permissionadmin.PermissionInfo;

public class FunctionalGroupImplTest {

    @Test(timeout = 10000)
    public void storedLineWithParenthesesInAPermissionNameIsRead() {
        String perm = "(java.io.FilePermission \"/opt/app (1)/data\" \"read\")";
        // The quoted path "/opt/app (1)/data" carries its own parentheses, yet exactly one
        // permission must come out, equal to the one parsed directly.
        PermissionInfo[] perms = new FunctionalGroupImpl("files:Files:-1::" + perm).getPermissions();
        assertEquals(1, perms.length);
        assertEquals(new PermissionInfo(perm), perms[0]);
    }

    @Test(timeout = 10000)
    public void aDescriptionWithColonsAndBackslashesIsReadBack() {
        PermissionInfo perm = new PermissionInfo("(java.io.FilePermission \"c:/data\" \"read\")");
        // The colon and trailing backslash in the description must survive toString and the line
        // constructor unchanged.
        String line = new FunctionalGroupImpl("files", "Files: c:\\data\\", null, "l10n", new PermissionInfo[] {perm}).toString();
        FunctionalGroupImpl read = new FunctionalGroupImpl(line);
        assertEquals("Files: c:\\data\\", read.getDescription());
        assertEquals("l10n", read.getLocalizationFile());
        assertArrayEquals(new PermissionInfo[] {perm}, read.getPermissions());
    }

    @Test(timeout = 10000)
    public void theEncodedGroupFileStreamLeavesTheWrittenArray() throws Exception {
        byte[] data = "files:Files:-1::".getBytes("UTF-8");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PBXOROutputStream enc = new PBXOROutputStream(out, new byte[] {1, 2, 3, 4});
        enc.write(data, 0, data.length);
        enc.flush();
        // After the write, the input array must still hold the plain bytes, and the sink must have
        // one byte per input byte.
        assertArrayEquals("files:Files:-1::".getBytes("UTF-8"), data);
        assertEquals(data.length, out.size());
    }
}
