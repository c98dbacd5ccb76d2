package com.zalnoren.util.log;

/**
 * Writes log entries to System.out from its own daemon thread, so that callers do not wait for
 * the console. Entries are written in time-stamp order.
 */
public class AsyncLogger extends Logger implements Runnable {

  private static AsyncLogger instance;

  private final LogEntryQueue queue = new LogEntryQueue(32);

  /** the dispatcher thread; null when none runs */
  private Thread thread;

  /** set by close(): the thread writes what is queued and ends */
  private boolean stop;

  /** Returns the shared asynchronous console logger. */
  public static synchronized Logger getInstance() {
    if (instance == null) {
      instance = new AsyncLogger();
    }
    return instance;
  }

  AsyncLogger() {
  }

  protected void entry(LogEntry le) {
    getFormatter().preprocess(le);
    synchronized (queue) {
      queue.put(le);
      // The thread starts lazily. It ends when stopped with an empty queue, and the next entry
      // then starts a new one.
      if (thread == null) {
        thread = new Thread(this, "Log Dispatcher");
        thread.setDaemon(true);
        thread.start();
      }
      queue.notify();
    }
  }

  public void run() {
    while (true) {
      LogEntry[] entries;
      synchronized (queue) {
        while (queue.size() == 0 && !stop) {
          try {
            queue.wait();
          } catch (InterruptedException e) {
          }
        }
        // The queue is empty here only after close(). Clearing thread under the lock lets a later
        // entry start a fresh one.
        if (queue.size() == 0) {
          thread = null;
          return;
        }
        entries = queue.flushAndGet();
      }
      Formatter formatter = getFormatter();
      StringBuffer text = new StringBuffer(entries.length * 100);
      for (int i = 0; i < entries.length; i++) {
        text.append(formatter.format(entries[i]));
        // Entries are released once formatted and are not used after this.
        entries[i].release();
      }
      System.out.print(text);
    }
  }

  /** Waits (up to 5 s) until the queued entries are written and the thread ends. */
  public void close() {
    Thread t;
    synchronized (queue) {
      t = thread;
      stop = true;
      queue.notify();
    }
    // Joining from the dispatcher thread itself would wait on itself.
    if (t != null && t != Thread.currentThread()) {
      try {
        t.join(5000);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    synchronized (queue) {
      // Clears the flag so the logger keeps working after close. If the 5 s wait ran out, the old
      // thread goes on as usual.
      stop = false;
    }
    System.out.flush();
  }
}
