package com.zalnoren.util.log;

import com.zalnoren.util.common.PropertyUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * The Logger interface 
 */
public abstract class Logger {

  /** Alternate logging mode; it simply dumps the input on the output as is */
  public final static boolean LOG_SIMPLE = PropertyUtils.getProperty(null, "mbs.log.simple", "false").equalsIgnoreCase("true") ||
      PropertyUtils.getProperty(null, "mbs.log.console", "false").equalsIgnoreCase("true");

  /**
   * Debug output is off by default. debug() and log() drop DEBUG entries until setDebugOn(true) is
   * called.
   */
  private   boolean debug = false;

  private Formatter formatter;

  /**
   * Whether it is possible to change log attributes (including log level or formatter)
   */
  boolean mutable = true;


  /**
   * The whole message and trace are built in memory first and then written to System.out in one
   * call.
   */
  public final void dumpMsg(String msg, Throwable t) {
    ByteArrayOutputStream byteArray = new ByteArrayOutputStream(1024);
    PrintStream out = new PrintStream(byteArray, false);
    out.println(msg);
    if (t != null) {
      t.printStackTrace(out);
    }
    out.flush();
    try {
      byteArray.writeTo(System.out);
    } catch (Exception e) {
      // Fallback path: it prints the message again, and t is used here without a null check.
      System.out.println(msg);
      t.printStackTrace();
    }
  }

  /**
   * Logs the specified error
   */
  public final void error(long module, String message, Throwable throwable) {
    if(LOG_SIMPLE) {
      // Simple mode bypasses the LogEntry pool and the formatter entirely.
      dumpMsg(" [ERROR]" + module + " : " + message, throwable);
    } else {
      entry(LogEntry.get(LogEntry.ERR, module, message, throwable));
    }
  }

  /**
   * Logs the specified warning
   */
  public final void warning(long module, String message, Throwable throwable) {
    if(LOG_SIMPLE) {
      dumpMsg(" [WARNING] " + module + " : " + message, throwable);
    } else {
      entry(LogEntry.get(LogEntry.WARN, module, message, throwable));
    }
  }

  /**
   * Logs the specified info
   */
  public final void info(long module, String message) {
    if(LOG_SIMPLE) {
      dumpMsg(" [INFO] " + module + " : " + message, null);
    } else {
      entry(LogEntry.get(LogEntry.INFO, module, message, null));
    }
  }

  /**
   * Logs the specified debug information
   */
  public final void debug(long module, String message, Throwable throwable) {
    // A disabled debug call returns before building any entry or string.
    if(this.debug) {
      if(LOG_SIMPLE) {
        dumpMsg(" [DEBUG] " + module + " : " + message, throwable);
      } else {
        entry(LogEntry.get(LogEntry.DEBUG, module, message, throwable));
      }
    } //end of if ()
  }

  /**
   * Logs the specified log entry; a positive tstamp overrides the entry's time-stamp
   */
  public final void log(int level, long tstamp, long module, String message, Throwable throwable) {
    // DEBUG entries are filtered here, so the simple-mode debug() call below sees the same flag.
    if(level == LogEntry.DEBUG && !this.debug) {
      return;
    } //end of if ()
    if(LOG_SIMPLE) {
      // In simple mode the tstamp argument is ignored, and levels outside ERR..DEBUG produce no
      // output.
      switch (level) {
      case LogEntry.ERR:
        error(module, message, throwable);
        break;
      case LogEntry.WARN:
        warning(module, message, throwable);
        break;
      case LogEntry.INFO:
        info(module, message);
        break;
      case LogEntry.DEBUG:
        debug(module, message, throwable);
        break;
      } //end of switch ()
    } else {
      LogEntry entry = LogEntry.get(level, module, message, throwable);
      // A tstamp of zero or less keeps the current time that get() assigned.
      if(tstamp > 0) {
        entry.tstamp = tstamp;
      } //end of if ()
      entry(entry);
    }
  }

  /**
   * Enables debug output if the param is true; disables debug output otherwise
   */
  public void setDebugOn(boolean value) {
    this.debug = value;
  }

  /**
   * Returns true if debug output is enabled; false otherwise
   */
  public boolean isDebug() {
    return this.debug;
  }

  /* Enqueues the specified log entry; depending on the actual log implementation, the entry
   * may be passed to the native log entry processing routine immediately, or placed in the
   * log entry queue.
   */
  protected abstract void entry(LogEntry le);

  /** Returns the used formatter */
  public final Formatter getFormatter() {
    // The default formatter is picked up lazily when none is set. setFormatter(null) falls back to
    // it again.
    if(this.formatter == null) {
      this.formatter = Formatter.getDefault();
    } //end of if ()
    return this.formatter;
  }

  /** Sets the formatter, used when logs are flushed to a file/stream */
  public void setFormatter(Formatter formatter) {
    // While immutable, the call is silently ignored.
    if(this.mutable) {
      this.formatter = formatter;
    } //end of if ()
  }

  /**
   * Whether the object can be modified. Overwrites may return an
   * always true or false value, where appropriate
   */
  public boolean isMutable() {
    return this.mutable;
  }

  /**
   * Setting whether the object can be modified.
   */
  public void setMutable(boolean m) {
    this.mutable = m;
  }

  /**
   * Closes the logger
   */
  public abstract void close();
  
}
