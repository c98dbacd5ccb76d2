/*
 * Collects bytes in memory and copies them to the file named by "mbs.output.file" (default
 * "console.txt"), which is opened on the first flush; unless autoflush is disabled, each array
 * write is flushed and synced at once.
 */
package com.zalnoren.mbs.impl.framework;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

final class FileOut extends ByteArrayOutputStream {
	FileOutputStream fos;
	/**
	 * Autoflush stays on when the property is missing; only the exact value "false" turns it off.
	 */
	boolean auto = !"false".equals(Framework.sysprops.getProperty("mbs.output.file.autoflush"));
	
	public FileOut(int size) {
		super(size);
	}

	public void write(byte[] bytes, int off, int len) {
		super.write(bytes, off, len);
		try {
			if (auto) {
				flush0();
			}
		} catch (IOException ignore) {}
	}
	
	void flush0() throws IOException {
		flush();
		fos.getFD().sync();
	}

	public void flush() throws IOException {
		if (fos == null) {
			fos = new FileOutputStream(Framework.sysprops.getProperty("mbs.output.file", "console.txt"));
		}
		writeTo(fos);
		fos.flush();
		// Resetting the count empties the buffer, so the next flush writes only bytes added since
		// this one.
		count = 0;
	}
	
	public synchronized void close() throws IOException {
		try {
			flush();
			fos.close();
		} catch (IOException ignore) {}
		super.close();
	}
}
