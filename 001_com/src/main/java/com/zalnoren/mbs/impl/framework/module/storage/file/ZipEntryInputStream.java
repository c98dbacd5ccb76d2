package com.zalnoren.mbs.impl.framework.module.storage.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * ZipEntryInputStream is used as a wrapper
 * for ZipEntry's input stream. It tracks the usage
 * of the owning PZipFile and deletes the zip file
 * when the last stream is closed and deletion is enabled.
 */
final class ZipEntryInputStream extends InputStream {

  InputStream is = null;
  PZipFile pzip;
  boolean closed = false;
  boolean closed_is = false;

  ZipEntryInputStream(PZipFile pzip, InputStream is) {
    this.pzip = pzip;
    this.is = is;
  }

  public int read() throws IOException {
    if(closed) {
      return -1;
    }
    int res = is.read();
    if(res == -1) {
      close();
    }
    return res;
  }

  public int read(byte[] buff, int off, int len) throws IOException {
    if(closed) {
      return -1;
    }
    int res = is.read(buff, off, len);
    if(res == -1) {
      close();
    }
    return res;
  }

  public int read(byte[] buff) throws IOException {
    return read(buff, 0, buff.length);
  }

  public void close() {
    // pzip is nulled after deletion, so later close calls return early.
    final PZipFile zip = pzip;
    if (zip == null) {
      return;
    }
    boolean ok= false;
    synchronized(zip.synch) {
      // closed makes the usage decrement happen once even when close is reached both from read at
      // end of stream and from the caller.
      if(!closed) {
        if(!closed_is) {
          try {
            closed_is = true;
            is.close();
          } catch(IOException ignore) {
          }
        }
        closed = true;
        // The ZIP may be deleted only when its last stream closes and deletion has been enabled.
        ok = --zip.usage == 0 && zip.deleteEnabled;
      }
    }
    // Deletion runs outside the lock so file system work does not block other opens and closes.
    if (ok) {
      File add = StorageImpl.deleteZip(zip);
      if(add != null) {
        FlashManagerImpl.storage.addGarbage(add);
      }
      pzip = null;
    }
  }

  public int available() throws IOException {
    return closed ? -1 : is.available();
  }
}
