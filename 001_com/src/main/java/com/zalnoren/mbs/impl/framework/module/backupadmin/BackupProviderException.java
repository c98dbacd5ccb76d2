/*
 * Builds an Exception whose message, stack trace, printing and string form all come from a
 * ThrowableWrapper. Instances are created only through getInstance.
 */
package com.zalnoren.mbs.impl.framework.module.backupadmin;

import com.zalnoren.util.log.ThrowableWrapper;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Exception that delegates its message, stack trace and string form
 * to a <b><i>ThrowableWrapper</i></b>.
 */
class BackupProviderException extends Exception {
  private static final long serialVersionUID = 1L;
  private ThrowableWrapper wrapper;
  /**
   * Holds the wrapper only while getInstance builds an instance, for the fillInStackTrace call
   * made from Throwable's constructor.
   */
  private static ThrowableWrapper tw;

  /**
   * Class-level synchronization stops concurrent calls from overwriting tw in the middle of a
   * construction.
   */
  static synchronized BackupProviderException getInstance(ThrowableWrapper wrapper) {
    tw = wrapper;
    BackupProviderException result = new BackupProviderException(wrapper);
    // Cleared afterwards so that the static field does not keep the last wrapper reachable.
    tw = null;
    return result;
  }

  private BackupProviderException(ThrowableWrapper wrapper) {
    this.wrapper = wrapper;
  }

  // Called from the super constructor before wrapper is set, hence the static fallback.
  public synchronized Throwable fillInStackTrace() {
    // Returns the wrapper's result rather than this exception.
    return wrapper != null ? wrapper.fillInStackTrace() : tw.fillInStackTrace();
  }

  public String getLocalizedMessage() {
    return wrapper.getLocalizedMessage();
  }

  public String getMessage() {
    return wrapper.getMessage();
  }

  public StackTraceElement[] getStackTrace() {
    return wrapper.getStackTrace();
  }

  public void printStackTrace() {
    wrapper.printStackTrace();
  }

  public void printStackTrace(PrintStream ps) {
    wrapper.printStackTrace(ps);
  }

  public void printStackTrace(PrintWriter pw) {
    wrapper.printStackTrace(pw);
  }

  public String toString() {
    return wrapper.toString();
  }

}
