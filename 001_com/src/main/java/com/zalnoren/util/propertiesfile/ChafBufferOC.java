/*
 * Creates a new CharBuffer on every getInstance call; this class never caches or reuses an
 * instance.
 */
package com.zalnoren.util.propertiesfile;

import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.string.CharBuffer;

/**
 * Object creator producing new <code>CharBuffer</code> instances.
 */
final class ChafBufferOC implements ObjectCreator {

  public Object getInstance() throws Exception {
    return new CharBuffer();
  }  
}
