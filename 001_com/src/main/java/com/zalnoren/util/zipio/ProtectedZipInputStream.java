/*
 * Wraps a ZipInputStream and forwards every call to it, passing each read and skip through an
 * InputChecker and registering each new entry. The superclass is built over an empty stream, so
 * its own state is not used. Moving to the next entry or closing the current one first drains the
 * rest of the current entry through the checker. Unread bytes therefore still count toward the
 * limits.
 */
package com.zalnoren.util.zipio;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class ProtectedZipInputStream extends ZipInputStream {

	private static final InputStream EMPTY_STREAM = new ByteArrayInputStream(new byte[0]);

	private InputChecker inputChecker;

	private ZipInputStream zipIn;
	
	private boolean hasCurrentEntry = false;

	ProtectedZipInputStream(ZipInputStream zipIn) {
		super(EMPTY_STREAM);
		this.inputChecker = new InputChecker();
		this.zipIn = zipIn;
	}

	@Override
	public int read() throws IOException {
		return inputChecker.read(zipIn, false);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return inputChecker.read(zipIn, b, off, len, false);
	}

	@Override
	public long skip(long n) throws IOException {
		return inputChecker.skip(zipIn, n, false);
	}

	@Override
	public ZipEntry getNextEntry() throws IOException {
		if(hasCurrentEntry) {
			closeEntry();
		}
		ZipEntry entry = inputChecker.newEntry(zipIn.getNextEntry());
		hasCurrentEntry = entry != null;  
		return entry;
	}

	@Override
	public void closeEntry() throws IOException {
		if(hasCurrentEntry) {
			readAndCheckCurrentEntry(false);
		}
		zipIn.closeEntry();
	}

	@Override
	public int available() throws IOException {
		return zipIn.available();
	}

	@Override
	synchronized public void reset() throws IOException {
		zipIn.reset();
	}

	@Override
	public void close() throws IOException {
		hasCurrentEntry = false;
		zipIn.close();
	}

	@Override
	synchronized public void mark(int readLimit) {
		zipIn.mark(readLimit);
	}

	@Override
	public boolean markSupported() {
		return zipIn.markSupported();
	}

	void readAndCheckCurrentEntry(boolean isManifestEntry) throws IOException {
		byte[] buf = new byte[8192];
		// Reads in 8 KB chunks until the end of the entry. Each chunk is checked, so an oversized
		// entry throws part way through.
		while (inputChecker.read(zipIn, buf, 0, buf.length, isManifestEntry) != -1)
			;
	}

}
