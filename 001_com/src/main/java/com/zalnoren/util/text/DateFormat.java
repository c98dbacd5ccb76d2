package com.zalnoren.util.text;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Date/time formatting in the local time zone.
 */
public final class DateFormat {

  // 29 characters whatever the zone: the date field of a fault manager record
  private static final DateTimeFormatter FULL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss 'GMT'xxx");
  /**
   * DateTimeFormatter is immutable and thread-safe, so the shared instances need no locking.
   */
  private static final DateTimeFormatter SIMPLE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

  private DateFormat() {
  }

  /** The current date and time, as yyyy-MM-dd HH:mm:ss GMT+hh:mm. */
  public static String format() {
    return format(System.currentTimeMillis());
  }

  /** The given time (ms since the epoch), as yyyy-MM-dd HH:mm:ss GMT+hh:mm. */
  public static String format(long time) {
    // Lowercase xxx prints a zero offset as +00:00, not Z, which keeps the length fixed, e.g.
    // GMT+00:00.
    return FULL.format(Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()));
  }

  /** Appends the given time (ms since the epoch) as yyyy-MM-dd HH:mm:ss.SSS to out. */
  public static void formatSimple(long time, StringBuffer out) {
    // ZoneId.systemDefault() is read on every call, so a change of the default zone takes effect
    // at once.
    SIMPLE.formatTo(Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()), out);
  }
}
