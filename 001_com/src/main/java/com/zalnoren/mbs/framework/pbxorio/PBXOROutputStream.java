package com.zalnoren.mbs.framework.pbxorio;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This class implements a mask bit XOR OutputStream.
 */
public final class PBXOROutputStream extends OutputStream {
    /** The underlying buffered output stream. */
    private final BufferedOutputStream os;
    /** The mask. */
    private byte[] mask = new byte[4];
    /** The current mask position. */
    private int position;

    /**
     * Creates a PBXOROutputStream.
     *
     * @param os the output stream to write the encoded bytes to
     * @param mask the 4-bytes mask
     * @throws IOException if the mask is uncompatible
     */
    public PBXOROutputStream(OutputStream os, byte mask[]) throws IOException {
        this.os = new BufferedOutputStream(os);
        if (mask.length < 4)
            throw new IOException("Uncompatible mask!");
        for (int i = 0; i < 4; i++)
            this.mask[i] = mask[i];
        this.position = 0;
    }

    public void write(int b) throws IOException {
        int p = ++position % 4;
        // Only the low eight bits reach the stream, so no 0xFF mask is needed here.
        os.write((b ^ mask[p]) ^ ((position - p) >>> (24 - 8 * p)));
    }

    public void write(byte[] b, int off, int len) throws IOException {
        // The OR is negative if off or len is negative, or if off + len overflows or passes
        // b.length. For example, off 2, len 5 and length 6 give -1.
        if ((off | len | (b.length - (len + off)) | (off + len)) < 0)
            throw new IndexOutOfBoundsException();
        // The bytes are encoded into a copy, so the caller's array is left as it was.
        byte[] encoded = new byte[len];
        for (int i = off; i < (off + len); i++) {
            int p = ++position % 4;
            encoded[i - off] = (byte) ((b[i] ^ mask[p]) ^ ((position - p) >>> (24 - 8 * p)));
        }
        os.write(encoded, 0, len);
    }

    /**
     * Encoding the bytes from the passed position and with the position mask.
     *
     * @param data buffer of data to encrypt
     * @param pos position within the stream
     * @param mask 4-byte mask to use
     */
    public static void encodeBytes(byte data[], int pos,
            byte[] mask) {
        encodeBytes(data, 0, data.length, pos, mask);
    }

    /**
     * Encoding the bytes starting from the specified position and
     * length with the position mask.
     *
     * @param data buffer of data to encrypt
     * @param off the start offset in data
     * @param len the number of bytes to encrypt
     * @param pos position within the stream
     * @param mask 4-byte mask to use
     */
    public static void encodeBytes(byte data[], int off, int len, int pos,
            byte[] mask) {
        for (int i = off; i < (off + len); i++) {
            pos++;
            int p = pos % 4;
            // This is the same transform as decodeBytes. XOR undoes itself, so decoding with the
            // same pos restores the data.
            data[i] = (byte) ((data[i] ^ mask[p]) ^ ((pos - p) >>> (24 - 8 * p)));
        }
    }

    public void flush() throws IOException {
        os.flush();
    }

    public void close() throws IOException {
        os.close();
    }

}
