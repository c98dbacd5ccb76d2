// Stand-in for the management agent's library (com.zalnoren.mbsa), which can't be had here.
// Holds only what the framework's Comms3Impl uses. The real library's byte layout is not known
// here; this one writes numbers big-endian and a string as its UTF-8 length (DWord, -1 for null)
// followed by its UTF-8 bytes.
package com.zalnoren.mbsa.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the values of message payloads.
 */
public class DataFormatter {

    public static void writeByte(OutputStream out, byte v) throws IOException {
        out.write(v);
    }

    public static void writeDWord(OutputStream out, int v) throws IOException {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    public static void writeQWord(OutputStream out, long v) throws IOException {
        writeDWord(out, (int) (v >>> 32));
        writeDWord(out, (int) v);
    }

    public static void writeString(OutputStream out, String s) throws IOException {
        if (s == null) {
            writeDWord(out, -1);
            return;
        }
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        writeDWord(out, b.length);
        out.write(b);
    }
}
