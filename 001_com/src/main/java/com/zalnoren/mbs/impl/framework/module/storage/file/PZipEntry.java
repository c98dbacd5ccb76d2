package com.zalnoren.mbs.impl.framework.module.storage.file;

import java.util.zip.ZipEntry;

/**
 * An entry of a PZipFile; PZipFile.getInputStream reads the wrapped ZipEntry.
 */
public final class PZipEntry {

  final ZipEntry zipEntry;

  /**
   * @param entry a ZipEntry, as given by ZipFile.getEntry or the elements of ZipFile.entries()
   */
  public PZipEntry(Object entry) {
    // The cast throws ClassCastException for anything but a ZipEntry, and a null entry leaves
    // every getter throwing NullPointerException.
    this.zipEntry = (ZipEntry) entry;
  }

  public String getName() {
    return zipEntry.getName();
  }

  public long getSize() {
    return zipEntry.getSize();
  }

  public long getTime() {
    return zipEntry.getTime();
  }
}
