package com.zalnoren.util.log;

import com.zalnoren.util.text.DateFormat;

import java.io.File;
import java.io.IOException;

/**
 * A {@link FileLogger} that keeps stack traces out of the log: the trace of an entry goes to
 * framework.trace (with the same size and backup settings) under a number, and the log line
 * shows that number in its TH_ID column.
 */
public class FileLoggerExt extends FileLogger {

  private final Output traces;
  private int lastId;

  /** An inline logger of dir. */
  public FileLoggerExt(File dir) throws IOException {
    this(dir, -1, true);
  }

  /**
   * @param bufferSize size of the output buffers, -1 for the default
   * @param inline whether entries are written in the calling thread
   */
  public FileLoggerExt(File dir, int bufferSize, boolean inline) throws IOException {
    super(dir, null, bufferSize, null, inline);
    traces = Output.get(dir, NAME + ".trace", this.bufferSize);
  }

  void write(LogEntry le) throws IOException {
    if (le.throwable != null) {
      // Wraps to 1 on overflow, so trace numbers are always positive.
      if (++lastId <= 0) {
        lastId = 1;
      }
      StringBuffer text = new StringBuffer(1024);
      text.append("TH_ID ").append(lastId).append(' ');
      DateFormat.formatSimple(le.tstamp, text);
      text.append("\r\n").append(PS.print(le.throwable)).append("\r\n");
      // A null formatter means the trace file gets no header or footer.
      traces.write(text.toString(), null, maxFileSize, maxBackups);
      traces.flush();
      le.throwableID = lastId;
      // The throwable is replaced by its number before the entry reaches the log file.
      le.throwable = null;
    }
    super.write(le);
  }

  void closeFiles() throws IOException {
    super.closeFiles();
    traces.close();
  }
}
