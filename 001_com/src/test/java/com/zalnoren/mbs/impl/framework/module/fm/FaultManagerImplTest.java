package com.zalnoren.mbs.impl.framework.module.fm;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class FaultManagerImplTest {

    @Test
    public void faultsWrittenBeforeAReopenStayInTheFile() throws Exception {
        File file = new File("target/fm-test/faults.fm");
        file.getParentFile().mkdirs();
        file.delete();
        System.setProperty("mbs.faultmanager.file", file.getPath());
        FaultManagerImpl fm = new FaultManagerImpl();
        fm.fault(0, "first fault");
        fm.close();
        new FaultManagerImpl().fault(1, "second fault");
        String text = new String(Files.readAllBytes(file.toPath()), "US-ASCII");
        assertTrue(text, text.contains("first fault") && text.contains("second fault"));
    }
}
