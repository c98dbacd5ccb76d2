/*
 * Tests FileLogger rotation and queuing in a temporary folder. One logger is given a small size
 * limit and two backups, and is filled until its file rotates. Its trace output goes to a separate
 * file. A second logger queues entries up to a threshold, calling a callback for each queued
 * entry, then writes them all at once.
 */
package com.zalnoren.util.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileLoggerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()), "UTF-8");
  }

  @Test
  public void fullFilesMoveToBackupsAndTracesGoToTheTraceFile() throws Exception {
    File dir = tmp.getRoot();
    // The error with an exception is logged before the size limit is lowered, while the defaults
    // still apply.
    FileLogger log = new FileLoggerExt(dir);
    log.setMaxBackups(2);
    log.error(5, "first", new IllegalStateException("boom"));
    // With 300 bytes per file, 12 messages fill several files; two backups allowed means .1 and .2
    // exist and .3 does not.
    log.setMaxFileSize(300);
    for (int i = 0; i < 12; i++) {
      log.info(5, "message number " + i);
    }
    log.close();
    assertTrue(new File(dir, "framework.log.1").exists());
    assertTrue(new File(dir, "framework.log.2").exists());
    assertFalse(new File(dir, "framework.log.3").exists());
    String current = read(new File(dir, "framework.log"));
    // Each log file starts with a TIME header line, and traces start with TH_ID 1.
    assertTrue(current, current.startsWith("TIME "));
    assertTrue(current, current.contains("message number 11"));
    String traces = read(new File(dir, "framework.trace"));
    assertTrue(traces, traces.startsWith("TH_ID 1 ") && traces.contains("IllegalStateException: boom"));
    assertFalse(read(new File(dir, "framework.log.2")).contains("first"));

    // This logger writes q.log in the same folder.
    FileLogger queued = new FileLogger(dir, "q", -1, null, false);
    // With a threshold of 3, the first two entries only reach the queue. The callback runs once
    // for each, and q.log stays empty.
    queued.setEntriesThreshold(3);
    final int[] calls = {0};
    queued.setCallback(new Runnable() {
      public void run() {
        calls[0]++;
      }
    });
    queued.info(1, "a");
    queued.info(1, "b");
    assertEquals(2, calls[0]);
    assertEquals(0, new File(dir, "q.log").length());
    // The third entry reaches the threshold and writes all queued entries, so both a and c are in
    // the file.
    queued.info(1, "c");
    String q = read(new File(dir, "q.log"));
    assertTrue(q, q.contains(" a") && q.contains(" c"));
    queued.close();
  }
}
