/*
 * Holds one deprecated send request: a data stream, optional content metadata and a random
 * transfer id made for each instance. It is built either from a caller's stream or from a file,
 * which it opens itself and records by name. A null stream or a null content type is rejected with
 * a logged, localized IllegalArgumentException. close releases the stream only when the request
 * opened it from a file.
 */
package com.ge.dspmicro.opcuariver.send.api;

import com.ge.dspmicro.opcuariver.send.impl.OpcuaRiverResources;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class OpcuaRiverSendRequest implements Closeable {
    protected static Logger _logger = LoggerFactory.getLogger(OpcuaRiverSendRequest.class);
    private static OpcuaRiverResources _resources = OpcuaRiverResources.getInstance();
    public static final String PROPKEY_CONTENT_TYPE = "contentType";
    public static final String PROPKEY_CONTENT_DISPOSITION = "contentDisposition";
    public static final String PROPKEY_CONTENT_DESCRIPTION = "contentDescription";
    /**
     * Made once per request; it is exposed to callers and appears in the close warning.
     */
    private UUID transferId = UUID.randomUUID();
    private String contentType;
    private String contentDisposition;
    private String contentDescription;
    private InputStream stream;
    private String filename;

    /**
     * Opening the file can throw FileNotFoundException before any field is set. The name is
     * recorded afterwards, and having a name is what lets close release the stream.
     */
    public OpcuaRiverSendRequest(File file) throws FileNotFoundException {
        this(new FileInputStream(file));
        filename = file.getName();
    }

    public OpcuaRiverSendRequest(InputStream stream) {
        setStream(stream);
    }

    public UUID getTransferId() {
        return transferId;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * Unlike disposition and description, content type can't be set to null; it stays null only if
     * it is never set.
     */
    public void setContentType(String contentType) {
        if (contentType == null) {
            String message = _resources.getString("OpcuaRiverSendRequest.contentType.null");
            _logger.error(message);
            throw new IllegalArgumentException(message);
        }
        this.contentType = contentType;
    }

    public String getContentDisposition() {
        return contentDisposition;
    }

    public void setContentDisposition(String contentDisposition) {
        this.contentDisposition = contentDisposition;
    }

    public String getContentDescription() {
        return contentDescription;
    }

    public void setContentDescription(String contentDescription) {
        this.contentDescription = contentDescription;
    }

    public InputStream getStream() {
        return stream;
    }

    /**
     * Private and called only from the constructor, so the stream can't be replaced after
     * construction.
     */
    private void setStream(InputStream stream) {
        if (stream == null) {
            String message = _resources.getString("OpcuaRiverSendRequest.stream.null");
            _logger.error(message);
            throw new IllegalArgumentException(message);
        }
        this.stream = stream;
    }

    public String getFileName() {
        return filename;
    }

    @Override
    public void close() {
        // A stream passed in by the caller is left open for its owner; only a stream opened from a
        // file is closed. A close failure is logged as a warning and not thrown.
        if (filename != null && stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                _logger.warn(_resources.getString("OpcuaRiverSendRequest.failed.to.close.input.stream", transferId), e);
            }
        }
    }
}
