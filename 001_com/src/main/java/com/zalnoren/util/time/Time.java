package com.zalnoren.util.time;

/**
 * The framework-wide millisecond clock. By default it reads System.currentTimeMillis(); a
 * subclass installed with {@link #setTime(Time)} (e.g. a native tick source) replaces it.
 */
public class Time {

  /**
   * volatile, so every thread calling getTick sees a clock installed by setTime.
   */
  private static volatile Time impl = new Time();

  public Time() {
  }

  /** Returns the current tick in milliseconds of the installed implementation. */
  public static long getTick() {
    return impl.currentTick();
  }

  /** Installs the implementation getTick() delegates to; null restores the default clock. */
  public static void setTime(Time time) {
    // impl is never null, so getTick needs no null check.
    impl = time != null ? time : new Time();
  }

  /** The tick of this implementation, in milliseconds. Subclasses override it. */
  protected long currentTick() {
    return System.currentTimeMillis();
  }
}
