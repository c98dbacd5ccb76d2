package com.zalnoren.mbs.impl.framework;

import static org.junit.Assert.assertEquals;

import java.net.URL;

import org.junit.Test;

public class PURLStreamHandlerTest {

    @Test
    public void twoParentSegmentsAfterTwoNamedOnesTakeBothOff() throws Exception {
        // Each ".." removes one named segment, so /a/b/../../c.txt becomes /c.txt.
        URL url = new URL(null, "storage:5:9/a/b/../../c.txt", new PURLStreamHandler());
        assertEquals("5", url.getHost());
        assertEquals("/c.txt", url.getPath());
    }
}
