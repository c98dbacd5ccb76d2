package com.zalnoren.mbs.impl.framework;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * <p>
 * An URLConnection that handles references to files.
 * </p>
 */
class ReferenceURLConnection extends URLConnection {
    protected ReferenceURLConnection(URL url) {
        super(url);
    }
    
    /**
     * <p>
     * If the path of <tt>url</tt> indicates it's pointing to a file
     * then a new <tt>ReferenceInputStream</tt> with that file will
     * be returned. Otherwise a MalformedURLException is thrown.
     * </p>
     */
    public InputStream getInputStream() throws IOException {
        String path = url.getPath();
        String PREFIX = "file:";
        int length = PREFIX.length();
        // The path must start with "file:", matched case-insensitively. For "file:/x" the stream
        // is given "/x".
        if (!PREFIX.regionMatches(true, 0, path, 0, length)) {
            throw new MalformedURLException(path);
        }
        
        return new ReferenceInputStream(path.substring(length));
    }
    
    public void connect() {
    }
}
