package com.zalnoren.util.log;

import com.zalnoren.util.text.DateFormat;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * This class provides the default log info formatting and cares for {@link LogEntry} optional
 * pre-processing. Sub-classes may extend this class in order to customize the log formatting.
 */
public class Formatter {

  /* default formatter instance */
  private static Formatter instance = null;

  /* format buffer, synchronized to provide both minimal memory consumption, and optimization of memory allocations */
  protected static final StringBuffer sb;
  /**
   * out writes into the same buffer as sb, so stack traces printed through out land in the text
   * that format builds.
   */
  protected static final PrintWriter   out;

  /** Returns the default formatter (whitout {@link LogEntry} pre-processing */
  public final static Formatter getDefault() {
    // The lazy creation is unsynchronized; two first callers may each build an instance, which is
    // harmless since the class holds no per-instance state.
    if(instance == null) {
      instance = new Formatter();
    } //end of if ()
    return instance;
  }

  /** No pre-processing by default .. */
  public void preprocess(LogEntry entry) {
  }

  /** Formats the specified log entry to a string in this implementation */
  public String format(LogEntry entry) {
    String ret = null;
    //use synchronization here as the buffer is static
    synchronized(sb) {
      // Layout columns: time, padded to 31, module, padded to 36, level, padded to 44 when a
      // throwable ID is present, then message from 51.
      getTimeString(entry.tstamp, sb);
      align(sb, 31);
      sb.append(Long.toString(entry.module));
      align(sb, 36);
      sb.append(getLevelName(entry.level));
      // IDs of zero or below, including the -1 set on release, are left out, and the message still
      // starts at column 51.
      if (entry.throwableID > 0) {
        align(sb, 44);
        sb.append(entry.throwableID);
      } //end of if ()
      align(sb, 51);
      sb.append(entry.message);
      // println goes through out into sb, ending the message line before any stack trace.
      out.println();
      if(entry.throwable != null) {
        //write to buffer
        entry.throwable.printStackTrace(out);
      } //end of if ()
      out.flush();
      // The buffer is copied and then cleared while the lock is still held, so the next caller
      // starts from an empty buffer.
      ret = sb.toString();
      sb.setLength(0);
    } //end of synchronized block
    return ret;
  }

  /** Returns the header/title string describing the log format, used if the associated
   * log is a file. This implementation returns the following string: <pre>
   * TIME                           B_ID LEVEL   TH_ID  MESSAGE\r\n
   * </pre>
   */
  public String getHeader() {
    /*              1         2         3         4         5          6         7          8
       1     5    0    5    0    5    0    5    0    5    0    5    0    5    0.. */
    return "TIME                           B_ID LEVEL   TH_ID  MESSAGE\r\n";
  }

  /**
   * Empty footer by default; sub-classes may supply one.
   */
  public String getFooter() {
    return "";
  }

  /**
   * At least one space is always added, so a field that already reaches the column still stays
   * separated from the next one.
   */
  protected final static void align(StringBuffer sb, int column) {
    sb.append(' ');
    // Pads to an absolute column of the whole buffer, so sb must be empty before each entry; a
    // value that overruns a column shifts every field after it.
    for (int i = sb.length(); i < column; i++) {
      sb.append(' ');
    } //end of for ()
  }

  /**
   * Appends the formatted time to dateBuffer and returns the same buffer.
   */
  protected final static StringBuffer getTimeString(long tstamp, StringBuffer dateBuffer) {
    DateFormat.formatSimple(tstamp, dateBuffer);
    return dateBuffer;
  }

  protected String getLevelName(int level) {
    switch (level) {
    case LogEntry.ERR:
      return "ERROR";
    case LogEntry.WARN:
      return "WARNING";
    case LogEntry.INFO:
      return "INFO";
    case LogEntry.DEBUG:
      return "DEBUG";
    default:
      // Unknown levels print as their number, e.g. level 7 prints as "7".
      return Integer.toString(level);
    } //end of switch ()
  }


  static {
    // sb is the StringWriter's own buffer, not a copy, which ties sb and out to one shared store.
    StringWriter sw = new StringWriter();
    sb = sw.getBuffer();
    sb.ensureCapacity(1024);
    out = new PrintWriter(sw);
  }
}
