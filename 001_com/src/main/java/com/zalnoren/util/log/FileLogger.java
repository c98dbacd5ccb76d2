package com.zalnoren.util.log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Writes log entries to the file framework.log in a directory (loggers of the same file share
 * it). When the file reaches the maximum size it becomes framework.log.1, the older backups
 * move up by one (framework.log.1 to .2, ...) and the one beyond the maximum number of backups
 * is deleted.
 * A new file starts with the formatter's header.
 * <p>
 * An inline logger writes each entry through to the file in the calling thread. Otherwise
 * entries are queued and written by {@link #flush()}: at once when the queue holds the entries
 * threshold; else the callback is run, whose owner calls flush() later (e.g. after the time
 * threshold); without a callback, at the first entry after the time threshold has passed since
 * the last flush, and on close.
 */
public class FileLogger extends Logger {

  static final String NAME = "framework";

  private static final LogEntry[] NONE = new LogEntry[0];

  final int bufferSize;
  private final Output log;
  private final boolean inline;
  private final LogEntryQueue queue;
  private Runnable callback;
  private boolean closed;
  private long lastFlush = System.currentTimeMillis();

  int maxBackups = 4;
  long maxFileSize = 64 * 1024;
  private long timeThreshold = 10000;
  private int entriesThreshold = 100;

  /** An inline logger of dir. */
  public FileLogger(File dir) throws IOException {
    this(dir, null, -1, null, true);
  }

  /**
   * @param name base name of the log files, null for framework
   * @param bufferSize size of the output buffer, -1 for the default
   * @param formatter the formatter, null for the default one
   * @param inline whether entries are written in the calling thread
   */
  public FileLogger(File dir, String name, int bufferSize, Formatter formatter, boolean inline) throws IOException {
    // A bufferSize of 0 or less selects 8192 bytes.
    this.bufferSize = bufferSize > 0 ? bufferSize : 8192;
    this.inline = inline;
    // Inline loggers keep no queue, so flush() then only resets lastFlush.
    queue = inline ? null : new LogEntryQueue(16);
    if (formatter != null) {
      setFormatter(formatter);
    }
    log = Output.get(dir, (name != null ? name : NAME) + ".log", this.bufferSize);
  }

  /** Sets what is run when an entry is queued and not yet written. */
  public void setCallback(Runnable callback) {
    this.callback = callback;
  }

  public void setMaxBackups(int n) {
    if (isMutable()) {
      maxBackups = n;
    }
  }

  public int getMaxBackups() {
    return maxBackups;
  }

  public void setMaxFileSize(long size) {
    if (isMutable()) {
      maxFileSize = size;
    }
  }

  public long getMaxFileSize() {
    return maxFileSize;
  }

  public void setTimeThreshold(long ms) {
    if (isMutable()) {
      timeThreshold = ms;
    }
  }

  public long getTimeThreshold() {
    return timeThreshold;
  }

  public void setEntriesThreshold(int n) {
    if (isMutable()) {
      entriesThreshold = n;
    }
  }

  public int getEntriesThreshold() {
    return entriesThreshold;
  }

  protected void entry(LogEntry le) {
    if (inline) {
      // The lock keeps this logger's entries whole and in order, and stops writes after close.
      synchronized (this) {
        if (!closed) {
          try {
            write(le);
            log.flush();
          } catch (IOException e) {
            failed(e);
          }
        }
      }
      // Released outside the lock, also when the logger was closed and nothing was written.
      le.release();
      return;
    }
    // Preprocessing runs in the caller's thread, before the entry waits in the queue.
    getFormatter().preprocess(le);
    boolean flushNow;
    Runnable cb;
    synchronized (this) {
      if (closed) {
        le.release();
        return;
      }
      queue.put(le);
      cb = callback;
      // With a callback set, elapsed time never triggers a flush here; the callback's owner
      // decides when.
      flushNow = queue.size() >= entriesThreshold
          || (cb == null && System.currentTimeMillis() - lastFlush >= timeThreshold);
    }
    // Both run outside the lock, so a callback may take its own locks without holding this one.
    if (flushNow) {
      flush();
    } else if (cb != null) {
      cb.run();
    }
  }

  /** Writes the queued entries to the file. */
  public void flush() {
    LogEntry[] entries;
    synchronized (this) {
      // lastFlush is reset even when nothing was queued, which postpones the next time-triggered
      // flush.
      entries = queue != null ? queue.flushAndGet() : NONE;
      lastFlush = System.currentTimeMillis();
      // After close, queued entries are dropped but still released.
      if (!closed) {
        try {
          for (int i = 0; i < entries.length; i++) {
            write(entries[i]);
          }
          log.flush();
        } catch (IOException e) {
          failed(e);
        }
      }
    }
    for (int i = 0; i < entries.length; i++) {
      entries[i].release();
    }
  }

  /** Writes the queued entries and closes the file; later entries are dropped. */
  public void close() {
    // Flushing first makes queued entries reach the file before it closes.
    flush();
    synchronized (this) {
      // A second close does nothing, so the shared Output's user count drops only once per logger.
      if (!closed) {
        closed = true;
        try {
          closeFiles();
        } catch (IOException e) {
          failed(e);
        }
      }
    }
  }

  /** Writes one entry; the caller holds the lock. */
  void write(LogEntry le) throws IOException {
    Formatter formatter = getFormatter();
    log.write(formatter.format(le), formatter, maxFileSize, maxBackups);
  }

  void closeFiles() throws IOException {
    log.close();
  }

  static void failed(IOException e) {
    System.err.println("[FileLogger] Error writing log file: " + e);
  }

  /**
   * A file with numbered backups: dir/name, then dir/name.1 ... Loggers of one file share its
   * Output, which serializes their writes.
   */
  static final class Output {
    private static final HashMap<File, Output> OPEN = new HashMap<File, Output>();

    private final File dir;
    private final String name;
    private final int bufferSize;
    private OutputStream out;
    private long size;
    private int users;

    /** Returns the Output of dir/name, opening it if no logger uses it yet. */
    static Output get(File dir, String name, int bufferSize) throws IOException {
      // The key is the canonical file, so different paths to the same file share one Output.
      File key = new File(dir, name).getCanonicalFile();
      synchronized (OPEN) {
        Output o = OPEN.get(key);
        if (o == null) {
          o = new Output(dir, name, bufferSize);
          OPEN.put(key, o);
        }
        // Counts the loggers using this Output; close() closes the file only when the count
        // reaches zero.
        o.users++;
        return o;
      }
    }

    private Output(File dir, String name, int bufferSize) throws IOException {
      this.dir = dir;
      this.name = name;
      this.bufferSize = bufferSize;
      open();
    }

    private File file(int i) {
      return new File(dir, i == 0 ? name : name + '.' + i);
    }

    private void open() throws IOException {
      File f = file(0);
      // Opens in append mode. An existing file's length counts towards the size limit, and a
      // non-empty file gets no new header.
      size = f.length();
      out = new BufferedOutputStream(new FileOutputStream(f, true), bufferSize);
    }

    /**
     * Writes text; a new file starts with the formatter's header (if formatter is not null),
     * and one that reaches maxSize is moved to the backups.
     */
    synchronized void write(String text, Formatter formatter, long maxSize, int backups) throws IOException {
      // Size 0 means a new or emptied file, so the header goes first.
      if (size == 0 && formatter != null) {
        write(formatter.getHeader());
      }
      write(text);
      // The check follows the write, so a file can exceed maxSize by up to one entry plus the
      // footer.
      if (size >= maxSize) {
        if (formatter != null) {
          write(formatter.getFooter());
        }
        out.close();
        // With no backups, the full file is deleted and a new one started.
        if (backups <= 0) {
          file(0).delete();
        } else {
          // The oldest backup is deleted first so each rename has a free target. With backups = 4:
          // .4 is deleted, .3 goes to .4, .2 to .3, .1 to .2, then the log to .1.
          file(backups).delete();
          for (int i = backups; i-- > 1;) {
            file(i).renameTo(file(i + 1));
          }
          file(0).renameTo(file(1));
        }
        // The log file is normally absent after the rename, so size starts at 0 and the next write
        // adds a header.
        open();
      }
    }

    private void write(String text) throws IOException {
      byte[] b = text.getBytes(StandardCharsets.UTF_8);
      out.write(b);
      size += b.length;
    }

    synchronized void flush() throws IOException {
      out.flush();
    }

    /** Closes the file when its last logger closes it. */
    void close() throws IOException {
      synchronized (OPEN) {
        // Other loggers still use the file, so it is only flushed.
        if (--users > 0) {
          flush();
          return;
        }
        // Removed by value because the canonical key is not kept here.
        OPEN.values().remove(this);
      }
      synchronized (this) {
        out.close();
      }
    }
  }
}
