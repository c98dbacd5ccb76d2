package com.zalnoren.mbs.impl.framework.protectedtypes;

import com.zalnoren.mbs.impl.framework.PrivThManagerImpl;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that will be provided to protected bundle. It is needed to implement the so called bundle space context.
 * 
 */
public class ProtectedInputStream extends InputStream {

	/**
	 * The encapsulated input stream.
	 */
	private InputStream is;

	/**
	 * Creates ProtectedInputStream instance.
	 * 
	 * @param is
	 *            the encapsulated <code>InputStream</code>.
	 */
	public ProtectedInputStream(InputStream is) {
		// The wrapped stream is kept as given and every call below is forwarded to it. A null
		// stream is not rejected here, so the first forwarded call on it fails.
		this.is = is;
	}

	/**
	 * Reads the next byte of data from the input stream. The value byte is returned as an <code>int</code> in the range
	 * <code>0</code> to <code>255</code>. If no byte is available because the end of the stream has been reached, the
	 * value <code>-1</code> is returned. This method blocks until input data is available, the end of the stream is
	 * detected, or an exception is thrown.
	 * 
	 * @exception IOException
	 *                if an I/O error occurs.
	 * 
	 * @see InputStream#read() read()
	 */
	public int read() throws IOException {
		// Each forwarded call follows the same pattern. unmark() is called first and its result is
		// remembered. mark() is called again only if that result was true, so a thread that
		// entered without the flag set never gains it here. Restoring it in finally keeps the
		// thread state the same even when the wrapped stream throws.
		boolean mark = PrivThManagerImpl.unmark();
		try {
			// The value comes straight from the wrapped stream: a byte from 0 to 255, or -1 at end
			// of stream.
			return is.read();
		} finally {
			if (mark) {
				PrivThManagerImpl.mark();
			}
		}
	}

	/**
	 * Reads some number of bytes from the input stream and stores them into the buffer array <code>b</code>. The
	 * number of bytes actually read is returned as an integer. This method blocks until input data is available, end of
	 * file is detected, or an exception is thrown.
	 * <p>
	 * If <code>b</code> is <code>null</code>, a <code>NullPointerException</code> is thrown.
	 * <p>
	 * If the length of <code>b</code> is zero, then no bytes are read and <code>0</code> is returned; otherwise, there
	 * is an attempt to read at least one byte. If no byte is available because the stream is at the end of the stream,
	 * the value <code>-1</code> is returned; otherwise, at least one byte is read and stored into <code>b</code>.
	 * <p>
	 * The first byte read is stored into element <code>b[0]</code>, the next one into <code>b[1]</code>, and so on. The
	 * number of bytes read is, at most, equal to the length of <code>b</code>. Let <i>k</i> be the number of bytes
	 * actually read; these bytes will be stored in elements <code>b[0]</code> through <code>b[</code><i>k</i><code>-1]</code>,
	 * leaving elements <code>b[</code><i>k</i><code>]</code> through <code>b[b.length-1]</code> unaffected.
	 * <p>
	 * The <code>read(b)</code> method for class <code>InputStream</code> has the same effect as:
	 * 
	 * <pre>
	 * 
	 * read(b, 0, b.length)
	 * </pre>
	 * 
	 * @param b
	 *            the buffer into which the data is read.
	 * @return the total number of bytes read into the buffer, or <code>-1</code> if there is no more data because the
	 *         end of the stream has been reached.
	 * @exception IOException
	 *                if an I/O error occurs.
	 * @see InputStream#read(byte[], int, int) read(byte[], int, int)
	 */
	public int read(byte[] b) throws IOException {
		// The same unmark/mark bracket as in read(). The whole array read is forwarded as one call
		// rather than split into single-byte reads, so the bracket is entered once per call.
		boolean mark = PrivThManagerImpl.unmark();
		try {
			// The wrapped stream's own read(byte[]) runs here, so its handling of null and empty
			// arrays applies unchanged.
			return is.read(b);
		} finally {
			if (mark) {
				PrivThManagerImpl.mark();
			}
		}
	}

	/**
	 * Reads up to <code>len</code> bytes of data from the input stream into an array of bytes. An attempt is made to
	 * read as many as <code>len</code> bytes, but a smaller number may be read. The number of bytes actually read is
	 * returned as an integer.
	 * 
	 * <p>
	 * This method blocks until input data is available, end of file is detected, or an exception is thrown.
	 * 
	 * <p>
	 * If <code>b</code> is <code>null</code>, a <code>NullPointerException</code> is thrown.
	 * 
	 * <p>
	 * If <code>off</code> is negative, or <code>len</code> is negative, or <code>off+len</code> is greater than the
	 * length of the array <code>b</code>, then an <code>IndexOutOfBoundsException</code> is thrown.
	 * 
	 * <p>
	 * If <code>len</code> is zero, then no bytes are read and <code>0</code> is returned; otherwise, there is an
	 * attempt to read at least one byte. If no byte is available because the stream is at end of file, the value
	 * <code>-1</code> is returned; otherwise, at least one byte is read and stored into <code>b</code>.
	 * 
	 * <p>
	 * The first byte read is stored into element <code>b[off]</code>, the next one into <code>b[off+1]</code>, and so on.
	 * The number of bytes read is, at most, equal to <code>len</code>. Let <i>k</i> be the number of bytes actually
	 * read; these bytes will be stored in elements <code>b[off]</code> through <code>b[off+</code><i>k</i><code>-1]</code>,
	 * leaving elements <code>b[off+</code><i>k</i><code>]</code> through <code>b[off+len-1]</code> unaffected.
	 * 
	 * <p>
	 * In every case, elements <code>b[0]</code> through <code>b[off]</code> and elements <code>b[off+len]</code> through
	 * <code>b[b.length-1]</code> are unaffected.
	 * <p>
	 * The <code>read(b,</code> <code>off,</code> <code>len)</code> method for class <code>InputStream</code> simply
	 * calls the method <code>read()</code> repeatedly. If the first such call results in an <code>IOException</code>,
	 * that exception is returned from the call to the <code>read(b,</code> <code>off,</code> <code>len)</code> method.
	 * If any subsequent call to <code>read()</code> results in a <code>IOException</code>, the exception is caught and
	 * treated as if it were end of file; the bytes read up to that point are stored into <code>b</code> and the number
	 * of bytes read before the exception occurred is returned.
	 * 
	 * @param b
	 *            the buffer into which the data is read.
	 * @param off
	 *            the start offset of the data.
	 * @param len
	 *            the maximum number of bytes to read.
	 * @return the total number of bytes read into the buffer, or <code>-1</code> if there is no more data because the
	 *         end of the stream has been reached.
	 * @exception IOException
	 *                if an I/O error occurs.
	 * @see InputStream#read() read()
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		// Bracketed like the other reads. The flag is restored in finally, so an
		// IndexOutOfBoundsException from bad off or len still leaves the thread as it was.
		boolean mark = PrivThManagerImpl.unmark();
		try {
			// Argument checks and partial reads are left entirely to the wrapped stream.
			return is.read(b, off, len);
		} finally {
			if (mark) {
				PrivThManagerImpl.mark();
			}
		}
	}

	/**
	 * Returns the number of bytes that can be read (or skipped over) from this input stream without blocking by the
	 * next caller of a method for this input stream. The next caller might be the same thread or or another thread.
	 * <p>
	 * The <code>available</code> method for class <code>InputStream</code> always returns <code>0</code>.
	 * <p>
	 * This method should be overridden by subclasses.
	 * 
	 * @return the number of bytes that can be read from this input stream without blocking.
	 * @exception IOException
	 *                if an I/O error occurs.
	 */
	public int available() throws IOException {
		// Even a non-blocking query such as available() goes through the bracket. Every call into
		// the wrapped stream therefore runs with the flag cleared.
		boolean mark = PrivThManagerImpl.unmark();
		try {
			return is.available();
		} finally {
			if (mark) {
				PrivThManagerImpl.mark();
			}
		}
	}

	/**
	 * Marks the current position in this input stream. A subsequent call to the <code>reset</code> method repositions
	 * this stream at the last marked position so that subsequent reads re-read the same bytes.
	 * <p>
	 * The <code>readlimit</code> arguments tells this input stream to allow that many bytes to be read before the mark
	 * position becomes invalid.
	 * <p>
	 * The general contract of <code>mark</code> is that, if the method <code>markSupported</code> returns <code>true</code>,
	 * the stream somehow remembers all the bytes read after the call to <code>mark</code> and stands ready to
	 * supply those same bytes again if and whenever the method <code>reset</code> is called. However, the stream is
	 * not required to remember any data at all if more than <code>readlimit</code> bytes are read from the stream
	 * before <code>reset</code> is called.
	 * <p>
	 * The <code>mark</code> method of <code>InputStream</code> does nothing.
	 * 
	 * @param readlimit
	 *            the maximum limit of bytes that can be read before the mark position becomes invalid.
	 * @see InputStream#reset() reset()
	 */
	public void mark(int readlimit) {
		// mark(int) declares no exception, but the finally block still restores the flag if the
		// wrapped stream throws an unchecked exception.
		boolean mark = PrivThManagerImpl.unmark();
		try {
			// The local variable named mark is the saved flag and is unrelated to this stream mark
			// call.
			is.mark(readlimit);
		} finally {
			if (mark) {
				PrivThManagerImpl.mark();
			}
		}
	}

	/**
	 * Tests if this input stream supports the <code>mark</code> and <code>reset</code> methods.
	 * <p>
	 * The <code>markSupported</code> method of <code>InputStream</code> returns <code>false</code>.
	 * 
	 * @return <code>true</code> if this stream instance supports the <code>mark</code> and <code>reset</code>
	 *         methods, <code>false</code> in other case.
	 */
	public boolean markSupported() {
		// Support for mark and reset is whatever the wrapped stream reports; this class adds no
		// buffering of its own.
		boolean mark = PrivThManagerImpl.unmark();
		try {
			return is.markSupported();
		} finally {
			if (mark) {
				PrivThManagerImpl.mark();
			}
		}
	}

	/**
	 * Repositions this stream to the position at the time the <code>mark</code> method was last called on this input
	 * stream.
	 * <p>
	 * The general contract of <code>reset</code> is:
	 * <ul>
	 * <li>If the method <code>markSupported</code> returns <code>true</code>, then:
	 * <ul>
	 * <li>If the method <code>mark</code> has not been called since the stream was created, or the number of bytes
	 * read from the stream since <code>mark</code> was last called is larger than the argument to <code>mark</code>
	 * at that last call, then an <code>IOException</code> might be thrown.
	 * <li>If such an <code>IOException</code> is not thrown, then the stream is reset to a state such that all the
	 * bytes read since the most recent call to <code>mark</code> (or since the start of the file, if <code>mark</code>
	 * has not been called) will be resupplied to subsequent callers of the <code>read</code> method, followed by any
	 * bytes that otherwise would have been the next input data as of the time of the call to <code>reset</code>.
	 * </ul>
	 * <li>If the method <code>markSupported</code> returns <code>false</code>, then:
	 * <ul>
	 * <li>The call to <code>reset</code> may throw an <code>IOException</code>.
	 * <li>If an <code>IOException</code> is not thrown, then the stream is reset to a fixed state that depends on the
	 * particular type of the input stream and how it was created. The bytes that will be supplied to subsequent
	 * callers of the <code>read</code> method depend on the particular type of the input stream.
	 * </ul>
	 * </ul>
	 * <p>
	 * The method <code>reset</code> for class <code>InputStream</code> does nothing except throw an
	 * <code>IOException</code>.
	 * 
	 * @exception IOException
	 *                if this stream has not been marked or if the mark has been invalidated.
	 * @see InputStream#mark(int) mark(int)
	 */
	public void reset() throws IOException {
		// Whether reset succeeds depends only on the wrapped stream and on earlier mark calls
		// forwarded to it.
		boolean mark = PrivThManagerImpl.unmark();
		try {
			is.reset();
		} finally {
			if (mark) {
				PrivThManagerImpl.mark();
			}
		}
	}

	/**
	 * Skips over and discards <code>n</code> bytes of data from this input stream. The <code>skip</code> method may,
	 * for a variety of reasons, end up skipping over some smaller number of bytes, possibly <code>0</code>. This may
	 * result from any of a number of conditions; reaching end of file before <code>n</code> bytes have been skipped
	 * is only one possibility. The actual number of bytes skipped is returned. If <code>n</code> is negative, no
	 * bytes are skipped.
	 * <p>
	 * The <code>skip</code> method of <code>InputStream</code> creates a byte array and then repeatedly reads into it until
	 * <code>n</code> bytes have been read or the end of the stream has been reached. Subclasses are encouraged to
	 * provide a more efficient implementation of this method.
	 * 
	 * @param n
	 *            the number of bytes to be skipped.
	 * @return the number of bytes actually skipped.
	 * @exception IOException
	 *                if an I/O error occurs.
	 */
	public long skip(long n) throws IOException {
		// The count actually skipped is passed back unchanged, so it may be smaller than n or 0.
		boolean mark = PrivThManagerImpl.unmark();
		try {
			return is.skip(n);
		} finally {
			if (mark) {
				PrivThManagerImpl.mark();
			}
		}
	}

	/**
	 * Closes this input stream and releases any system resources associated with the stream. A closed stream cannot
	 * perform input operations and cannot be reopened.
	 * <p>
	 * The <code>close</code> method of <code>InputStream</code> does nothing.
	 * 
	 * @exception IOException
	 *                if an I/O error occurs.
	 */
	public void close() throws IOException {
		// Closing closes the wrapped stream as well. Repeated close calls behave as the wrapped
		// stream does.
		boolean mark = PrivThManagerImpl.unmark();
		try {
			is.close();
		} finally {
			if (mark) {
				PrivThManagerImpl.mark();
			}
		}
	}

}
