package com.zalnoren.mbs.impl.framework;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>
 * An InputStream for a referenced file that fails on any read.
 * See <tt>ReferenceURLConnection</tt>.
 * </p>
 */
class ReferenceInputStream extends InputStream {
    /**
     * <p>
     * Contains the name of the referenced file.
     * </p>
     */
    protected String fileName;
    /**
     * <p>
     * Create a <tt>ReferenceInputStream</tt> that leads to 
     * <tt>fileName</tt>.
     * </p>
     *
     * @param fileName the referenced file.
     */
    public ReferenceInputStream(String fileName) {
        // The name is kept but never opened, and every read fails.
        this.fileName = fileName;
    }
    /**
     * <p>
     * Always throws an IOException.
     * </p>
     */
    public int read() throws IOException {
        // Since only read() is overridden, the inherited bulk reads fail on the first byte too.
        throw new IOException();
    }
}
