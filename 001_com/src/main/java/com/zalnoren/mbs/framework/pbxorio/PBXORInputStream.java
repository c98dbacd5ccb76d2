package com.zalnoren.mbs.framework.pbxorio;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Class that implements an input stream filter
 * for partial-byte XOR reading.
 */
public final class PBXORInputStream extends InputStream {
    /** The BufferedInputStream. */
    private final BufferedInputStream is;
    /** The mask. */
    private byte[] mask = new byte[4];
    /** The current mask position. */
    private int position;

    /**
     * Creates a PBXORInputStream and saves its argument, the
     * input stream.
     *
     * @param is the input stream of bytes for reading
     * @param mask the 4-bytes mask
     * @throws IOException if the mask is uncompatible
     */
    public PBXORInputStream(InputStream is, byte mask[]) throws IOException {
        this.is = new BufferedInputStream(is);
        if (mask.length < 4)
            throw new IOException("Uncompatible mask!");
        for (int i = 0; i < 4; i++)
            this.mask[i] = mask[i];
        this.position = 0;
    }

    public int read() throws IOException {
        int b = is.read();
        // Position is incremented before use, so the first byte uses mask[1] and every fourth byte
        // uses mask[0].
        int p = ++position % 4;
        // The 0xFF mask is needed because the mask byte is sign-extended. For p of 0, 1, 2 and 3,
        // the shift supplies bits 24-31, 16-23, 8-15 and 0-7 of position - p. For example,
        // position 7 gives p 3 and an extra XOR with 4.
        return (b == -1) ? b : ((b ^ mask[p]) ^ ((position - p) >>> (24 - 8 * p))) & 0xFF;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int ret = is.read(b, off, len);
        // At end of stream ret is -1, so the loop does nothing and -1 is returned.
        for (int i = off; i < (off + ret); i++) {
            int p = ++position % 4;
            b[i] = (byte) ((b[i] ^ mask[p]) ^ ((position - p) >>> (24 - 8 * p)));
        }
        return ret;
    }

    /**
     * Stateless method.
     *
     * @param data buffer of data to decrypt
     * @param pos position within the stream
     * @param mask 4-byte mask to use
     */
    public static void decodeBytes(byte data[], int pos,
            byte[] mask) {
        decodeBytes(data, 0, data.length, pos, mask);
    }

    /**
     * Stateless method.
     *
     * @param data  buffer of data to decrypt
     * @param off the start offset in data
     * @param len the number of bytes to decrypt
     * @param pos position within the stream
     * @param mask 4-byte mask to use
     */
    public static void decodeBytes(byte data[], int off, int len, int pos,
            byte[] mask) {
        for (int i = off; i < (off + len); i++) {
            ++pos;
            int p = pos % 4;
            data[i] = (byte) ((data[i] ^ mask[p]) ^ ((pos - p) >>> (24 - 8 * p)));
        }
    }

    public void close() throws IOException {
        is.close();
    }

}
