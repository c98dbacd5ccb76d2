/*
 * A ZipFile whose entry streams, enumeration and entry stream are checked against the ZipIOFactory
 * limits. It works like the jar variant but has no manifest handling.
 */
package com.zalnoren.util.zipio;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class ProtectedZipFile extends ZipFile {

	private int numEntries = -1;

	private InputChecker inputChecker;

	private Set<String> checkedEntries;

	ProtectedZipFile(File file) throws IOException {
		super(file);
		this.inputChecker = new InputChecker();
		this.checkedEntries = new HashSet<>();
	}

	@Override
	public InputStream getInputStream(ZipEntry ze) throws IOException {
		synchronized (checkedEntries) {
			// The first stream opened for a name counts toward the file-wide checker. Reopening
			// the same entry gets a fresh checker, so its bytes are not counted twice.
			InputStream entryIS = super.getInputStream(ze);
			if (entryIS == null) {
				return null;
			}
			// Only the first stream of an entry shares the file's input checker.
			return (checkedEntries.add(ze.getName())) ? new ProtectedInputStream(entryIS, inputChecker)
					: new ProtectedInputStream(entryIS);
		}
	}

	@Override
	public Enumeration<? extends ZipEntry> entries() {
		return new ProtectedEnumeration<>(super.entries(), ZipIOFactory.getEntryCountLimit());
	}

	@Override
	synchronized public Stream<? extends ZipEntry> stream() {
		if (numEntries == -1) {
			// Entries are counted once through the capped enumeration. A throw there leaves
			// numEntries equal to the limit, so later calls fail the check below.
			checkEntryCount();
		}
		int limit = ZipIOFactory.getEntryCountLimit();
		if (numEntries >= limit) {
			throw new RuntimeException(String.format("Possible zip bomb detected. Number of entries exceeds limit - %d",
					limit));
		}
		return super.stream();
	}

	private void checkEntryCount() {
		numEntries = 0;
		Enumeration<? extends ZipEntry> entries = entries();
		while (entries.hasMoreElements()) {
			numEntries++;
			entries.nextElement();
		}
	}
}
