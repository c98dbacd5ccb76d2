package com.zalnoren.util.string;

/**
 * An unsynchronized, reusable character buffer (a lighter StringBuffer).
 */
public final class CharBuffer {

  /**
   * Only the first count chars are content; toString copies just those.
   */
  private char[] value;
  private int count;

  public CharBuffer() {
    this(16);
  }

  public CharBuffer(int capacity) {
    // A zero or negative capacity falls back to 16.
    value = new char[capacity > 0 ? capacity : 16];
  }

  private void ensure(int min) {
    if (min > value.length) {
      // Grows to double plus 2, or to min if that is larger. Example: 16 becomes 34.
      char[] tmp = new char[Math.max(min, value.length * 2 + 2)];
      System.arraycopy(value, 0, tmp, 0, count);
      value = tmp;
    }
  }

  public CharBuffer append(char c) {
    ensure(count + 1);
    value[count++] = c;
    return this;
  }

  /** Appends s, or "null" when s is null. */
  public CharBuffer append(String s) {
    if (s == null) {
      s = "null";
    }
    int len = s.length();
    ensure(count + len);
    // ensure has made room, so getChars cannot write past the array.
    s.getChars(0, len, value, count);
    count += len;
    return this;
  }

  public int length() {
    return count;
  }

  /** Truncates the content to len chars, or pads it with '\0' up to len. */
  public void setLength(int len) {
    if (len < 0) {
      throw new IndexOutOfBoundsException(String.valueOf(len));
    }
    // The gap is zeroed because, after a truncation, those slots still hold the old chars.
    ensure(len);
    for (int i = count; i < len; i++) {
      value[i] = '\0';
    }
    count = len;
  }

  public String toString() {
    return new String(value, 0, count);
  }
}
