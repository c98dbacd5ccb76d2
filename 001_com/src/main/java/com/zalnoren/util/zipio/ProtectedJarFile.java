/*
 * A JarFile whose manifest, entry streams, entry enumeration and entry stream are checked against
 * the ZipIOFactory limits. The manifest entry is first drained through a checker marked as
 * manifest before the superclass parses it. The parsed manifest is then cached in a soft
 * reference. The first stream opened for each entry name shares one file-wide checker, which
 * bounds the total data read across entries. Enumeration is capped by ProtectedEnumeration, and
 * stream() counts entries through that enumeration before returning the superclass stream.
 */
package com.zalnoren.util.zipio;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

class ProtectedJarFile extends JarFile {

	// Cached manifest.
	private SoftReference<Manifest> manRef;

	/**
	 * -1 means the entries have not been counted yet.
	 */
	private int numEntries = -1;

	private InputChecker inputChecker = new InputChecker();

	private Set<String> checkedEntries = new HashSet<>();
	 
	private Exception manifestError;

	ProtectedJarFile(File file, boolean verify) throws IOException {
		super(file, verify);
	}

	ProtectedJarFile(File file, boolean verify, Manifest manifest, Exception manifestError) throws IOException {
		super(file, verify);
		manRef = new SoftReference<>(manifest);
		this.manifestError = manifestError;
	}

	@Override
	synchronized public Manifest getManifest() throws IOException {
		// A manifest error passed to the constructor makes every call fail.
		if (manifestError != null)
			throw new IOException(manifestError.getMessage(), manifestError.getCause());

		if (manRef != null) {
			// The soft reference may have been cleared, in which case the manifest is reread.
			Manifest cached = manRef.get();
			if (cached != null) {
				return cached;
			}
		}
		Manifest man = getManifest0();
		manRef = new SoftReference<>(man);
		return man;
	}

	private Manifest getManifest0() throws IOException {
		JarEntry manEntry = super.getJarEntry(JarFile.MANIFEST_NAME);
		if (manEntry == null) {
			return null;
		}

		// Read the manifest manually to prevent zip bomb attack.
		try (ProtectedInputStream is = new ProtectedInputStream(
				super.getInputStream(manEntry), new InputChecker(), true)) {

			// Force read the manifest.
			byte[] buf = new byte[8192];
			// Draining every byte lets the manifest size limit throw before the superclass reads
			// the manifest.
			while (is.read(buf, 0, buf.length) != -1)
				;
		}

		return super.getManifest();
	}

	@Override
	synchronized public InputStream getInputStream(ZipEntry ze) throws IOException {
		synchronized (checkedEntries) {
			InputStream entryIS = super.getInputStream(ze);
			if (entryIS == null) {
				return null;
			}
			// Only the first stream of an entry shares the file's input checker.
			return (checkedEntries.add(ze.getName()))
					? new ProtectedInputStream(entryIS, 
							inputChecker, JarFile.MANIFEST_NAME.equalsIgnoreCase(ze.getName()))
					: new ProtectedInputStream(entryIS);
		}
	}

	@Override
	public Enumeration<JarEntry> entries() {
		return new ProtectedEnumeration<>(super.entries(), ZipIOFactory.getEntryCountLimit());
	}

	@Override
	synchronized public Stream<JarEntry> stream() {
		if (numEntries == -1) {
			// Entries are counted only once. If the walk throws at the limit, numEntries stays
			// equal to the limit, so later calls throw at the check below.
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
		Enumeration<JarEntry> entries = entries();
		while (entries.hasMoreElements()) {
			numEntries++;
			entries.nextElement();
		}
	}
}
