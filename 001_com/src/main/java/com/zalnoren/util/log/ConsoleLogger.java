package com.zalnoren.util.log;

/**
 * Writes log entries to System.out, in the calling thread.
 */
public class ConsoleLogger extends Logger {

  private static ConsoleLogger instance;

  /** Returns the shared console logger. */
  public static synchronized Logger getInstance() {
    if (instance == null) {
      instance = new ConsoleLogger();
    }
    return instance;
  }

  ConsoleLogger() {
  }

  protected void entry(LogEntry le) {
    String text = getFormatter().format(le);
    // The text is formatted before release because the entry must not be read after release.
    le.release();
    System.out.print(text);
  }

  /** Flushes System.out, which stays open; the logger can still be used. */
  public void close() {
    System.out.flush();
  }
}
