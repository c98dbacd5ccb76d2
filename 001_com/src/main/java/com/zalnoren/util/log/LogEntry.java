package com.zalnoren.util.log;

import com.zalnoren.util.pool.ObjectPool;

/**
 * Represents a log entry
 */
public class LogEntry {
  
  /* object pool for LogEntry objects */
  static final ObjectPool POOL = new ObjectPool(LogEntry.entryClass == null ? (LogEntry.entryClass = classForName("com.zalnoren.util.log.LogEntry")) : LogEntry.entryClass, 8, 4);
  
  /** log level constants */
  public static final int ERR  = 1; 
  public static final int WARN = 2;
  public static final int INFO = 3;
  public static final int DEBUG = 4;
  
  /** log level */
  public int level;
  
  /** time-stamp of the event */
  public long tstamp;
  
  /** vendorID/Module ID/bundleID of the entity, that generated the log entry */
  public long module;
  
  /** message */
  public String message;
  
  /** eventual throwable object, that may be used for details etc. */
  public Throwable throwable;
  
  /** fast generated throwable ID, mapped to the throwable */
  public int throwableID;

  /** Placeholder for the pre-processing result object */
  public Object preprocessResult;

  /**
   * Pooled entries keep old field values, so every field that matters is set here. throwableID is
   * left as it is, and release resets it to -1.
   */
  final static LogEntry get(int level, long module, String message, Throwable throwable) {
    LogEntry le = (LogEntry) POOL.getObject();
    le.tstamp = System.currentTimeMillis();
    le.level = level;
    le.module = module;
    le.message = message;
    le.throwable = throwable;
    return le;
  }

  /**
   * The entry must not be used after this call, because the pool may hand it out again.
   */
  public void release() {
    message = null;
    throwable = null;
    throwableID = -1;
    preprocessResult = null;
    POOL.releaseObject(this);
  }
  
  /**
   * Set on the first use of POOL's initializer and reused after that.
   */
  static Class entryClass;

  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // A missing class becomes an Error, with the original exception kept as its cause.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

}
