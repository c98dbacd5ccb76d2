/*
 * Tests FaultManagerImpl through its writes to the file named by the mbs.faultmanager.file system
 * property. Each test sets that property before building a manager. The first test checks that
 * faults written before a reopen stay in the file. The second checks that faults from a second
 * manager come out as whole lines. The third checks that a file that cannot be opened does not
 * stop later faults from returning.
 */
package com.zalnoren.mbs.impl.framework.module.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class FaultManagerImplTest {

    @Test
    public void faultsWrittenBeforeAReopenStayInTheFile() throws Exception {
        File file = new File("target/fm-test/faults.fm");
        file.getParentFile().mkdirs();
        // Deleting an earlier run's file makes sure both faults found below were written by this
        // test.
        file.delete();
        System.setProperty("mbs.faultmanager.file", file.getPath());
        FaultManagerImpl fm = new FaultManagerImpl();
        fm.fault(0, "first fault");
        // The manager is closed before a new one writes to the same path, so the first fault must
        // survive the reopen.
        fm.close();
        new FaultManagerImpl().fault(1, "second fault");
        String text = new String(Files.readAllBytes(file.toPath()), "US-ASCII");
        assertTrue(text, text.contains("first fault") && text.contains("second fault"));
    }

    @Test
    public void aSecondManagerWithoutDatesWritesWholeRecords() throws Exception {
        File file = new File("target/fm-test/nodate.fm");
        file.getParentFile().mkdirs();
        file.delete();
        System.setProperty("mbs.faultmanager.file", file.getPath());
        // This property is cleared in the finally block once both managers are built, so it is
        // only visible while they are constructed.
        System.setProperty("mbs.faultmanager.nodate", "true");
        FaultManagerImpl fm;
        try {
            // The first manager is discarded at once; the faults go through the second one, which
            // shares the same file.
            new FaultManagerImpl();
            fm = new FaultManagerImpl();
        } finally {
            System.clearProperty("mbs.faultmanager.nodate");
        }
        fm.fault(0, "first fault");
        fm.fault(0, "second fault");
        String[] records = new String(Files.readAllBytes(file.toPath()), "US-ASCII").split("\n");
        // Exactly two newline-separated records means each fault ended in one line break and was
        // not split or merged with the other.
        assertEquals(2, records.length);
        assertTrue(records[0], records[0].contains("first fault"));
        assertTrue(records[1], records[1].contains("second fault"));
    }

    /**
     * The timeout turns a hang on the unopenable file into a test failure instead of a stalled
     * build.
     */
    @Test(timeout = 10000)
    public void aFaultFileThatCannotBeOpenedDoesNotBlockLaterFaults() throws Exception {
        // The missing directory is never created by this test, so the file under it cannot be
        // opened.
        System.setProperty("mbs.faultmanager.file", "target/fm-test/missing/faults.fm");
        System.setProperty("mbs.faultmanager.qnxfix", "true");
        FaultManagerImpl fm;
        try {
            fm = new FaultManagerImpl();
        } finally {
            System.clearProperty("mbs.faultmanager.qnxfix");
        }
        // Reaching the end within the timeout, with no exception, is the whole check.
        fm.fault(0, "first fault");
        fm.fault(0, "second fault");
    }
}
