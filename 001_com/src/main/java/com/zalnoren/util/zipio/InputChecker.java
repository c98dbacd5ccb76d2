/*
 * Counts the bytes and entries read from an archive and throws an IOException once a configured
 * limit is passed. Limits on total data, manifest size, entry count and compression ratio come
 * from ZipIOFactory. Callers route each read or skip through this class, or report counts to
 * updateDataSizeAndRatio, and register each entry with newEntry. A breach sets a flag. checkFlags
 * runs before every read and skip, so after a breach every later read or skip throws as well.
 */
package com.zalnoren.util.zipio;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

/**
 * This class does the real work for checks on input data.
 * 
 */
class InputChecker {

	// Sizes are counted in mega bytes.
	private static final long MBYTE = 1024 * 1024;

	// Data size limit in MB.
	private int dataSizeLimit;

	// Entry count limit.
	private int entryCountLimit;

	// Compression ratio limit.
	private int compressionRatioLimit;

	// Manifest size limit in MB.
	private int manifestSizeLimit;

	// Count of read entries.
	private int readEntries;

	// Count of read bytes.
	private long readBytes;

	// Count of bytes read from manifest.
	private long readManifesBytes;

	// To calculate uncompressed data size.
	private boolean calcUncompressedBytes;

	// Count of uncompressed data.
	private long uncompressedBytes;
	// Count of compressed data.
	private long compressedBytes;

	private boolean dataLimitExceededFlag;
	private boolean entryLimitExceededFlag;
	private boolean ratioLimitExceededFlag;
	private boolean manifestLimitExceededFlag;

	/**
	 * Limits are read once, so later changes in ZipIOFactory do not affect this checker.
	 */
	InputChecker() {
		dataSizeLimit = ZipIOFactory.getDataSizeLimit();
		entryCountLimit = ZipIOFactory.getEntryCountLimit();
		compressionRatioLimit = ZipIOFactory.getCompressionRatioLimit();
		manifestSizeLimit = ZipIOFactory.getManifestSizeLimit();
	}

	int read(InputStream in, boolean isManifestEntry) throws IOException {
		checkFlags();
		int b = in.read();
		if (b != -1) {
			updateDataSizeAndRatio(1, isManifestEntry);
		}
		return b;
	}

	int read(InputStream in, byte[] b, int off, int len, boolean isManifestEntry) throws IOException {
		checkFlags();
		// The request is capped, so a read can pass the data limit by at most one byte, which is
		// enough to trip it.
		int cnt = in.read(b, off, (int) getMaximumBytesToRead(len));
		updateDataSizeAndRatio(cnt, isManifestEntry);
		return cnt;
	}

	long skip(InputStream in, long n, boolean isManifestEntry) throws IOException {
		checkFlags();
		long cnt = in.skip(getMaximumBytesToRead(n));
		updateDataSizeAndRatio(cnt, isManifestEntry);
		return cnt;
	}

	ZipEntry newEntry(ZipEntry entry) throws IOException {
		if (entry == null) {
			return null;
		}
		// Entries are counted even with protection off, but they are flagged only when protection
		// is on.
		if (++readEntries > entryCountLimit && ZipIOFactory.isProtectionEnabled()) {
			entryLimitExceededFlag = true;
			checkEntryLimit();
		}

		long compressedSize = entry.getCompressedSize();
		// Bytes read after an entry with an unknown or zero compressed size still count toward the
		// data limit, but not toward the ratio.
		this.calcUncompressedBytes = (compressedSize > 0);
		if (calcUncompressedBytes) {
			compressedBytes += compressedSize;
		}

		return entry;
	}

	void updateDataSizeAndRatio(long cnt) throws IOException {
		updateDataSizeAndRatio(cnt, false);
	}

	void updateDataSizeAndRatio(long cnt, boolean isManifestEntry) throws IOException {
		// An end-of-stream result of -1, or an empty read, changes nothing.
		if (cnt <= 0) {
			return;
		}

		if (isManifestEntry) {
			readManifesBytes += cnt;
		}
		readBytes += cnt;
		uncompressedBytes += calcUncompressedBytes ? cnt : 0;

		if (ZipIOFactory.isProtectionEnabled()) {
			if (readBytes > dataSizeLimit * MBYTE) {
				dataLimitExceededFlag = true;
				checkDataLimit();
			}

			// uncompressedBytes grows only after compressedBytes has become positive, so the
			// divisor is nonzero. Example: with 1000 compressed bytes and a limit of 100, the
			// check trips after 100001 uncompressed bytes.
			if (uncompressedBytes > 0 && (double) uncompressedBytes / compressedBytes > compressionRatioLimit) {
				ratioLimitExceededFlag = true;
				checkRatioLimit();
			}

			if (readManifesBytes > manifestSizeLimit * MBYTE) {
				manifestLimitExceededFlag = true;
				checkManifestLimit();
			}
		}
	}

	long getMaximumBytesToRead(long numBytes) {
		if (!ZipIOFactory.isProtectionEnabled()) {
			return numBytes;
		}
		// Example: with a 1 MB limit (1048576 bytes) and 1048570 bytes already read, a request for
		// 8192 is cut to 7. Reading those 7 makes the total 1048577, which trips the limit.
		return Math.min(numBytes, (dataSizeLimit * MBYTE - readBytes + 1));
	}

	void checkFlags() throws IOException {
		checkEntryLimit();
		checkDataLimit();
		checkRatioLimit();
		checkManifestLimit();
	}

	private void checkEntryLimit() throws IOException {
		if (this.entryLimitExceededFlag) {
			throw new IOException(String.format("Possible zip bomb. Number of entries exceeds limit - %d",
					entryCountLimit));
		}
	}

	private void checkDataLimit() throws IOException {
		if (this.dataLimitExceededFlag) {
			throw new IOException(String.format("Possible zip bomb. Size of uncompressed data exceeds limit - %d MB",
					dataSizeLimit));
		}
	}

	private void checkRatioLimit() throws IOException {
		if (this.ratioLimitExceededFlag) {
			throw new IOException(String.format("Possible zip bomb. Compression ratio exceeds limit - %d",
					compressionRatioLimit));
		}
	}

	private void checkManifestLimit() throws IOException {
		if (this.manifestLimitExceededFlag) {
			throw new IOException(String.format("Possible zip bomb. Size of uncompressed data exceeds manifest limit - %d MB",
					manifestSizeLimit));
		}
	}

}
