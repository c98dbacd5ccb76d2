/*
 * Forwards writes and flushes to a wrapped stream, but closing only marks this wrapper closed, so
 * later writes throw IOException while flush still reaches the wrapped stream.
 */
package com.zalnoren.mbs.impl.framework.module.backupadmin;

import java.io.IOException;
import java.io.OutputStream;

public final class BackupOutputStream extends OutputStream {

	private OutputStream out;
	private boolean closed = false;

	public BackupOutputStream(OutputStream out) {
		this.out = out;
	}

	public void write(int b) throws IOException {
		if (this.closed) {
			throw new IOException();
		}

		out.write(b);
	}

	public void write(byte[] data) throws IOException {
		if (this.closed) {
			throw new IOException();
		}

		out.write(data);
	}

	public void write(byte[] data, int off, int len) throws IOException {
		if (this.closed) {
			throw new IOException();
		}

		out.write(data, off, len);
	}

	public void flush() throws IOException {
		out.flush();
	}

	/**
	 * The wrapped stream stays open here, so whoever supplied it must still close it.
	 */
	public void close() {
		this.closed = true;
	}
}
