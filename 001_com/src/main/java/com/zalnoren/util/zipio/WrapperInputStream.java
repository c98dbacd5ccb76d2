package com.zalnoren.util.zipio;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Base of the streams of this package that wrap another stream.
 */
class WrapperInputStream extends FilterInputStream {

	/**
	 * Protected, so only subclasses create it; FilterInputStream forwards every call to in.
	 */
	protected WrapperInputStream(InputStream in) {
		super(in);
	}
}
