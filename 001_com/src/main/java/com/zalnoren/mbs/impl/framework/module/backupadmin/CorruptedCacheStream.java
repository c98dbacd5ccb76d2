/*
 * An InputStream for unreadable data: every read rethrows the IOException given at construction,
 * while available still reports the supplied byte count.
 */
package com.zalnoren.mbs.impl.framework.module.backupadmin;

import java.io.IOException;
import java.io.InputStream;

class CorruptedCacheStream extends InputStream {
  private IOException ioe;
  private int available;

  CorruptedCacheStream(IOException ioe, int available) {
    this.ioe = ioe;
    this.available = available;
  }

  public int read() throws IOException {
    throw ioe;
  }

  public int read(byte[] buff) throws IOException {
    throw ioe;
  }

  public int read(byte[] buff, int off, int len) throws IOException {
    throw ioe;
  }

  public int available() {
    return available;
  }

}
