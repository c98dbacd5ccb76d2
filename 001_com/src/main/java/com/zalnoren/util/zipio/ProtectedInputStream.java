/*
 * Routes every read and skip of a wrapped stream through an InputChecker. Each stream is tagged as
 * manifest or not, so that manifest bytes also count toward the manifest limit.
 */
package com.zalnoren.util.zipio;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class wraps the received input stream in order to do input data checks.
 * 
 */
class ProtectedInputStream extends WrapperInputStream {

	private InputChecker inputChecker;

	private boolean isManifestEntry;

	ProtectedInputStream(InputStream in) {
		// Gets its own checker, so its counts are kept apart from those of any other stream.
		this(in, new InputChecker(), false);
	}

	ProtectedInputStream(InputStream in, InputChecker inputChecker) {
		this(in, inputChecker, false);
	}

	ProtectedInputStream(InputStream in, InputChecker inputChecker, boolean isManifestEntry) {
		super(in);
		this.inputChecker = inputChecker;
		this.isManifestEntry = isManifestEntry;
	}

	@Override
	public int read() throws IOException {
		return inputChecker.read(in, isManifestEntry);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return inputChecker.read(in, b, off, len, isManifestEntry);
	}

	@Override
	public long skip(long n) throws IOException {
		return inputChecker.skip(in, n, isManifestEntry);
	}

}
