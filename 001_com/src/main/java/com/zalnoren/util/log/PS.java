package com.zalnoren.util.log;

import java.io.PrintWriter;

import org.osgi.framework.BundleException;

/**
 * High performance interface for printing a stack trace on a char buffer
 */
final class PS extends PrintWriter {
  /**
   * One shared writer and instance; getStackTrace is synchronized on it, which serializes every
   * caller of print.
   */
  static PS ps;
  static CharWriter writer;

  static {
    writer = new CharWriter();
    ps = new PS();
  }

  PS() {
    super(writer);
  }

  /**
   * Takes the writer's chars after the flush and detaches them from the writer, so the next trace
   * starts with a fresh buffer.
   */
  private synchronized char[] getStackTrace(Throwable throwable) {
    throwable.printStackTrace(this);
    if (throwable instanceof BundleException) {
      BundleException be = (BundleException) throwable;
      //also print the cause of a bundle exception
      throwable = be.getCause();
      if (throwable != null) {
        // The cause is printed as well, under a "Caused by: " line.
        println("Caused by: ");
        throwable.printStackTrace(this);
      } //end of if ()
    } //end of if ()
    writer.flush();
    char[] res = writer.chars;
    writer.chars = null;
    return res;
  }

  final static char[] print(Throwable throwable) {
    return ps.getStackTrace(throwable);
  }

}
