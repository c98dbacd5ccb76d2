package com.zalnoren.util.io;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * An object that writes its state to a stream and reads it back.
 */
public interface Externalizable {

  /**
   * The byte format is up to the implementation; readObject must accept what writeObject produced.
   */
  void writeObject(OutputStream out) throws Exception;

  void readObject(InputStream in) throws Exception;
}
