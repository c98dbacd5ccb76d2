package com.zalnoren.util.jar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/**
 * The main attributes of a MANIFEST.MF, as a table of header name to value.
 * <p>
 * Lines end with CR LF, LF or CR; a line that starts with a space continues the previous one.
 * The main section ends at the first empty line; the named sections after it (per-entry
 * attributes) are not part of the table. A value starting with '%' is a localization key and
 * sets {@link #localized}.
 * <p>
 * {@link #parseStream} can also store a copy of the manifest, which {@link #parseFile} reads
 * back: normally the main section alone, one line per header; after {@link #setUseSecurity()}
 * the original bytes, so that the copy still matches the signature of a signed jar.
 */
public class Manifest extends Hashtable {

  /** The manifest path relative to the root of an unpacked jar. */
  public static final String FMAN = File.separator + "META-INF" + File.separator + "MANIFEST.MF";

  private static boolean useSecurity = false;

  /** True when a main attribute value is a localization key (starts with '%'). */
  protected boolean localized;

  public Manifest(int capacity) {
    super(capacity);
  }

  /** Makes stored copies keep the manifest bytes unchanged (see the class comment). */
  public static void setUseSecurity() {
    // Static and one-way: it affects every Manifest from now on, and no method sets it back.
    useSecurity = true;
  }

  /** Parses a manifest, e.g. a stored copy; size is the stream length or -1 if unknown. */
  protected void parseFile(InputStream in, int size) throws IOException {
    parse(readAll(in, size), null);
  }

  /**
   * Parses a manifest of a jar; size is the stream length or -1 if unknown. When out is not
   * null, a copy of the manifest that {@link #parseFile} reads is written through
   * {@link #writeFile} to out (file names the target).
   */
  protected void parseStream(InputStream in, int size, OutputStream out, File file) throws IOException {
    byte[] data = readAll(in, size);
    // No rewritten copy is built when nothing is stored, or when the raw bytes must be kept for
    // the signature.
    ByteArrayOutputStream copy = out != null && !useSecurity ? new ByteArrayOutputStream(data.length) : null;
    parse(data, copy);
    if (out != null) {
      writeFile(copy != null ? copy.toByteArray() : data, out, file);
    }
  }

  /** Writes buff (a manifest copy) to out. */
  protected void writeFile(byte[] buff, OutputStream out, File file) throws IOException {
    out.write(buff);
    out.flush();
  }

  private static byte[] readAll(InputStream in, int size) throws IOException {
    // When the size is unknown (0 or less), the buffer starts at 1 KB. It grows as needed either
    // way.
    ByteArrayOutputStream buf = new ByteArrayOutputStream(size > 0 ? size : 1024);
    byte[] b = new byte[4096];
    for (int n; (n = in.read(b)) != -1;) {
      buf.write(b, 0, n);
    }
    return buf.toByteArray();
  }

  /** Fills the table from the main section of data, and writes it, one line a header, to copy. */
  private void parse(byte[] data, ByteArrayOutputStream copy) throws IOException {
    String text = new String(data, StandardCharsets.UTF_8);
    StringBuilder header = null;
    boolean started = false;
    int len = text.length();
    // Using <= lets a last line without a terminator be handled. After the last line, pos becomes
    // len + 1.
    for (int pos = 0; pos <= len;) {
      int end = pos;
      while (end < len && text.charAt(end) != '\n' && text.charAt(end) != '\r') {
        end++;
      }
      String line = text.substring(pos, end);
      // CR LF counts as one terminator; a lone CR or LF ends the line by itself.
      if (end < len && text.charAt(end) == '\r' && end + 1 < len && text.charAt(end + 1) == '\n') {
        end++;
      }
      pos = end + 1;
      if (line.length() > 0 && line.charAt(0) == ' ') {
        if (header == null) {
          throw new IOException("Continuation line without a header: " + line);
        }
        // The leading space is dropped and the rest is joined with no separator, e.g. "Name: ab"
        // plus " cd" gives "Name: abcd".
        header.append(line, 1, line.length());
        continue;
      }
      if (header != null) {
        addHeader(header.toString(), copy);
        header = null;
      }
      if (line.length() == 0) {
        // pos > len means the empty line is the end of the data, not a real blank line.
        if (pos > len || started) {
          // end of data or of the main section
          break;
        }
        // empty lines before the first header
        continue;
      }
      header = new StringBuilder(line);
      started = true;
    }
    if (header != null) {
      addHeader(header.toString(), copy);
    }
  }

  private void addHeader(String line, ByteArrayOutputStream copy) throws IOException {
    int colon = line.indexOf(':');
    // Rejects both a missing colon and an empty header name.
    if (colon <= 0) {
      throw new IOException("Invalid manifest header: " + line);
    }
    String name = line.substring(0, colon).trim();
    String value = line.substring(colon + 1).trim();
    // Calls Hashtable.put directly, so a subclass override of put does not see parsed headers. A
    // repeated header replaces the earlier value.
    super.put(name, value);
    if (value.length() > 0 && value.charAt(0) == '%') {
      localized = true;
    }
    if (copy != null) {
      // The copy holds trimmed values on single CR LF lines, so continuations and named sections
      // are not kept.
      copy.write((name + ": " + value + "\r\n").getBytes(StandardCharsets.UTF_8));
    }
  }
}
