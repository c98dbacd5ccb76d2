/*
 * Serves one MIME type by looking up a registered content handler on every call and delegating to
 * it, falling back to the connection's raw input stream.
 */
package com.zalnoren.mbs.impl.framework;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;

final public class DelegatingContentHandler
    extends ContentHandler
{
    private String mimetype;

    public DelegatingContentHandler(String mimetype) {
        this.mimetype = mimetype;
    }

    public Object getContent(URLConnection conn) throws IOException {
        ContentHandler handler = DelegatingHandlersManager.findContentHandler(mimetype);
        // With no handler found, the caller receives the unparsed stream instead of a decoded
        // object.
        return (handler != null) ? handler.getContent(conn) : conn.getInputStream();
    }
}
