/*
 * Records bytes as they are read from a stream and can later replay them ahead of a fresh stream.
 * An instance built with the one-argument constructor records every byte that read returns or skip
 * passes over. An instance built from such a recorder serves those recorded bytes first, then
 * continues from its own stream.
 */
package com.zalnoren.util.zipio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

class CacheableInputStream extends WrapperInputStream {

	private ByteArrayOutputStream cacheWriter;

	private ByteArrayInputStream cacheReader;

	CacheableInputStream(InputStream in) {
		super(in);
		this.cacheWriter = new ByteArrayOutputStream();
	}

	CacheableInputStream(CacheableInputStream cache, InputStream in) {
		super(in);
		this.cacheReader = new ByteArrayInputStream(cache.cacheWriter.toByteArray());
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (cacheWriter != null) {
			return readBytesToCache(b, off, len);
		}
		// In replay mode, a read takes cached bytes first. Example: with 3 cached bytes and len
		// 10, 3 come from the cache and up to 7 more from the stream; if the stream is at its end,
		// the call returns 3.
		int available = cacheReader.available();
		if (available > 0) {
			int rd = 0;
			rd = cacheReader.read(b, off, Math.min(available, len));
			if (rd < len) {
				int more = in.read(b, off + rd, len - rd);
				if (more > 0) {
					rd += more;
				}
			}
			return rd;
		}
		return in.read(b, off, len);
	}

	@Override
	public int read() throws IOException {
		if (cacheWriter != null) {
			return readToCache();
		}
		return (cacheReader.available() > 0) ? cacheReader.read() : in.read();
	}

	private int readBytesToCache(byte[] b, int off, int len) throws IOException {
		int cnt = in.read(b, off, len);
		if (cnt > 0) {
			cacheWriter.write(b, off, cnt);
		}
		return cnt;
	}

	private int readToCache() throws IOException {
		int b = in.read();
		if (b != -1) {
			cacheWriter.write(b);
		}
		return b;
	}

	@Override
	public long skip(long n) throws IOException {
		if (cacheWriter != null) {
			long skip = 0;
			// Skipping in record mode reads through a buffer, so the skipped bytes are still
			// recorded.
			byte[] buf = new byte[8192];
			while (skip < n) {
				long cr = readBytesToCache(buf, 0, (int) Math.min(n - skip, buf.length));
				if (cr == -1) {
					break;
				}
				skip += cr;
			}
			return skip;
		}
		long skip = cacheReader.skip(n);
		return (skip == n) ? n : skip + in.skip(n - skip);
	}
}
