package com.zalnoren.util.log;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;

/**
 * Throwable wrapper. 
 * Keeps copies of the messages and the printed stack trace of the wrapped throwable
 * instead of a reference to it.
 */
public class ThrowableWrapper extends Throwable {
  public final char[] stackTrace;
  private final String message; 
  private final String lMessage; 
  private final String toString;
  StackTraceElement []  strace_elements;
  /**
   * Set after the first NoSuchMethodError; later wrappers skip getLocalizedMessage, and their
   * lMessage stays null.
   */
  private static boolean isJ9RM = false;
  private static Field be_straceField;
  private static Field se_straceField;

  public ThrowableWrapper(Throwable in) {
    String _lmessage = null;
    char[] strace = null;
    this.message = in.getMessage();
    this.toString = in.toString();
    if (!isJ9RM) {
      try {
        _lmessage = in.getLocalizedMessage();
      } catch (NoSuchMethodError nsm) {
        isJ9RM = true;
      }
    } //end of if ()
    this.lMessage = _lmessage; 
    // The trace is stored as characters, so the wrapper keeps no reference to the original
    // throwable.
    strace = PS.print(in);
    stackTrace = strace;
    // The wrapped throwable's frames are copied, since fillInStackTrace is overridden and the
    // wrapper captures none of its own.
    this.strace_elements = in.getStackTrace();
  }

  public void printStackTrace() {
    if(stackTrace == null) {
      System.err.println(this);
    } else {
      // print(char[]) writes the trace text as it was captured, with no added newline.
      System.err.print(this.stackTrace);
    } //end of if ()
  }

  public void printStackTrace(java.io.PrintStream ps) {
    if(stackTrace == null) {
      return;
    } //end of if ()
    ps.print(this.stackTrace);
  }

  public void printStackTrace(java.io.PrintWriter pw) {
    if(stackTrace == null) {
      return;
    } //end of if ()
    pw.print(this.stackTrace);
  }

  public StackTraceElement[] getStackTrace() {
    return strace_elements == null ? new StackTraceElement[0] : strace_elements;
  }

  /**
   * Returning this skips the costly capture of the wrapper's own frames.
   */
  public Throwable fillInStackTrace() {
    return this;
  }

  public String getLocalizedMessage() {
    return this.lMessage;
  }

  public String getMessage() {
    return this.message;
  }

  public String toString() {
    return this.toString;
  }

  public static final char [] getStackTrace(Throwable throwable) {
    return PS.print(throwable);
  }

  public final boolean equals(Object obj) {
    // Equality is based on toString text, so it can match any Throwable, including an unwrapped
    // one, whose text is the same.
    return (obj instanceof Throwable) && obj.toString().equals(toString);
  }

  public final int hashCode() {
    return toString.hashCode();
  }

}
