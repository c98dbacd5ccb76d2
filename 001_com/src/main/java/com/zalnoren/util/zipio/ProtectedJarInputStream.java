/*
 * A JarInputStream that runs the InputChecker flag checks before each read and skip and counts the
 * returned bytes afterwards. Read and skip requests are capped, so the data limit is passed by at
 * most one byte. Each entry fetch registers the entry with the checker and notes whether it is the
 * manifest. The manifest's bytes then also count toward the manifest limit.
 */
package com.zalnoren.util.zipio;

import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

class ProtectedJarInputStream extends JarInputStream {

	private InputChecker inputChecker;
	private boolean isCurrentEntryManifest;

	// Set while an entry is being fetched, so nested calls skip the checks.
	private ThreadLocal<Boolean> getEntryFlag = new ThreadLocal<>();

	ProtectedJarInputStream(InputStream in, boolean verify) throws IOException {
		super(in, verify);
	}

	/**
	 * Created on first use rather than in a field initializer, so a call that reaches this class
	 * while the superclass constructor runs still gets a checker.
	 */
	synchronized InputChecker getInputChecker() {
		if (inputChecker == null) {
			inputChecker = new InputChecker();
		}
		return inputChecker;
	}

	@Override
	public int read() throws IOException {
		getInputChecker().checkFlags();
		int b = 
				super.read();
		if (b != -1) {
			inputChecker.updateDataSizeAndRatio(1, isCurrentEntryManifest);
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		getInputChecker().checkFlags();
		int cnt = super.read(b, off, (int) inputChecker.getMaximumBytesToRead(len));
		inputChecker.updateDataSizeAndRatio(cnt, isCurrentEntryManifest);
		return cnt;
	}

	@Override
	public long skip(long n) throws IOException {
		getInputChecker().checkFlags();
		long cnt = super.skip(inputChecker.getMaximumBytesToRead(n));
		inputChecker.updateDataSizeAndRatio(cnt, isCurrentEntryManifest);
		return cnt;
	}

	@Override
	public JarEntry getNextJarEntry() throws IOException {
		// This is a nested call from inside an outer fetch, so the entry is registered only by the
		// outer call.
		if (Boolean.TRUE == getEntryFlag.get()) {
			return super.getNextJarEntry();
		}
		getEntryFlag.set(Boolean.TRUE);
		try {
			getInputChecker().checkFlags();
			JarEntry entry = super.getNextJarEntry();
			isCurrentEntryManifest = entry != null && JarFile.MANIFEST_NAME.equalsIgnoreCase(entry.getName());
			return (JarEntry) inputChecker.newEntry(entry);

		} finally {
			getEntryFlag.remove();
		}
	}

	@Override
	public ZipEntry getNextEntry() throws IOException {
		if (Boolean.TRUE == getEntryFlag.get()) {
			return super.getNextEntry();
		}
		getEntryFlag.set(Boolean.TRUE);
		try {
			getInputChecker().checkFlags();
			ZipEntry entry = super.getNextEntry();
			isCurrentEntryManifest = entry != null && JarFile.MANIFEST_NAME.equalsIgnoreCase(entry.getName());
			return inputChecker.newEntry(entry);

		} finally {
			getEntryFlag.remove();
		}
	}

}
