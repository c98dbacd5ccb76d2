/*
 * Checks that BackupUtil.extractFiles unpacks a zip stream that has an explicit directory entry
 * before the file inside it. The file must end up under the target folder with its content intact.
 */
package com.zalnoren.mbs.services.backup;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class BackupUtilTest {

    @Test
    public void zipWithDirectoryEntriesIsExtracted() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zout = new ZipOutputStream(bytes);
        // The directory entry comes first, so extraction must handle a "conf/" entry and later
        // write into that directory.
        zout.putNextEntry(new ZipEntry("conf/"));
        zout.closeEntry();
        zout.putNextEntry(new ZipEntry("conf/a.txt"));
        zout.write("data".getBytes("US-ASCII"));
        zout.closeEntry();
        zout.close();
        File dir = new File("target/backup-util-test");
        // The file is deleted before its directory because File.delete fails on a non-empty
        // directory. This leaves no output from an earlier run.
        new File(dir, "conf/a.txt").delete();
        new File(dir, "conf").delete();
        dir.mkdirs();
        BackupUtil.extractFiles(dir, null, new ByteArrayInputStream(bytes.toByteArray()));
        // Reading conf/a.txt back proves the directory entry did not stop the file from being
        // extracted.
        assertEquals("data", new String(Files.readAllBytes(new File(dir, "conf/a.txt").toPath()), "US-ASCII"));
    }
}
