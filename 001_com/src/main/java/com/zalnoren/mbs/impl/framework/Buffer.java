package com.zalnoren.mbs.impl.framework;

import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

/**
 * Pooled byte buffer.
 */
public final class Buffer implements ObjectCreator {
    /**
     * Pool of reusable buffers.
     */
    private static ObjectPool pool;

    static {
        // The template instance only serves as the pool's factory through getInstance.
        Buffer instance = new Buffer();
        pool = new ObjectPool(instance, 10, 2, 0);
    }

    /**
     * Content of this Buffer.
     */
    public byte[] buff;

    /**
     * Indicates available content in {@link #buff}.
     */
    public int len;

    /** Link on a next buffer. */
    public Buffer    next;

    /**
     * Creates a new object instance for the pool.
     *
     * @return  a new object to be used
     */
    public final Object getInstance() {
        // Pooled buffers always carry 1024 bytes; len marks how many are in use.
        Buffer tmp = new Buffer();
        tmp.buff = new byte[1024];
        return tmp;
    }

    /**
     * Gets buffer to store content.
     * @return a Buffer taken from the pool
     */
    public static Buffer getBuffer() {
      return (Buffer) pool.getObject();
    }

    /**
     * Frees this Buffer.
     */
    public final void freeBuffer() {
        // Reset before release so a reused buffer starts empty and does not keep a chain alive.
        len = 0;
        next = null;
//      Return back to the pool
        pool.releaseObject(this);
    }

}
