package com.ge.dspmicro.httpriver.send.impl;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * {@code UncloseableInputStream} is a wrapper for a InputStream and prevents the underlying stream from being closed. The Apache httpclient code will attempt
 * to close the input stream after a response is received, preventing reuse of the stream. This class allows the original stream to be used again.
 * 
 */
public class UncloseableInputStream extends FilterInputStream {
	/**
	 * The constructor is protected, so only this package and subclasses can wrap streams.
	 */
	protected UncloseableInputStream(InputStream in) {
		super(in);
	}

	/**
	 * Does nothing.
	 */
	public void close() throws IOException {
		// The underlying stream is deliberately left open. Closing it is the job of the code that
		// created it, not of the HTTP client.
		return;
	}
}
