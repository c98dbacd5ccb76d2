/*
 * Holds the framework's log level, a set of static per-area debug flags and one shared Debug
 * instance that writes entries to a main logger and an optional console logger. initDebug parses a
 * semicolon list of numeric codes and passes each to processDebug, which sets one flag, or clears
 * them all for code 0. Callers test LVL and a flag before logging, and entry reports a marker line
 * when that test was skipped. MicroBench timing runs only while measurements is set, and dispose
 * closes both loggers.
 */
package com.zalnoren.mbs.impl.framework;

import com.zalnoren.util.log.AsyncLogger;
import com.zalnoren.util.log.ConsoleLogger;
import com.zalnoren.util.log.FileLogger;
import com.zalnoren.util.log.FileLoggerExt;
import com.zalnoren.util.log.LogEntry;
import com.zalnoren.util.log.Logger;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.File;
import java.io.IOException;

/**
 * The debugging services for the implementation.
 */
public final class Debug extends Logger {

  static long loadTime = 0;
  /** Flag indicating whether to print exceptions when debugging. */
  public static boolean debugExceptions = Framework.getBooleanRev("mbs.log.errorlevel");

  /** Framework log level, given as a level letter (E, W, I, D) or a digit. Defaults to 4. */
  public final static int LVL = initLogLevel();

  private final static int initLogLevel() {
    String x = Framework.sysprops.getProperty("mbs.framework.log.level");
    if (x != null && x.length() > 0) {
      char ch = x.charAt(0);
      switch (ch) {
        case 'D':
        case 'd':
          return 4;
        case 'E':
        case 'e':
          return 1;
        case 'I':
        case 'i':
          return 3;
        case 'W':
        case 'w':
          return 2;
        default:
          if (ch >= '0' && ch <= '9') {
            return ch - '0';
          }
          break;
      }
    }
    return 4;
  }

  /**
   * For "1;5;22" this sets framework, bundles and restartManager. Tokens longer than two
   * characters are warned about and skipped. Empty or non-numeric tokens, as in "1;;5", log
   * "Invalid debug level" and parsing goes on. A null argument does nothing.
   */
  protected static void initDebug (String debug) {
    if (debug != null) {
      int tmp;
      int pos = 0;
      while ((tmp = debug.indexOf(';', pos)) != -1) {
        if (tmp - pos > 2) {
          instance.warning(0,
                          NLS.fmt("Unsupported debug level: {0}"
                                  , debug.substring(pos, tmp)), null);
          pos = ++tmp;
          // A trailing semicolon, as in "1;", ends parsing here, so no empty last token is read.
          if (pos == debug.length()) {
            return;
          } else {
            continue;
          }
        }

        final String levelStr = debug.substring(pos, tmp);
        try {
          int level = Integer.parseInt(levelStr);
          // True means code 0 cleared the flags and later tokens are ignored. "3;0;5" sets
          // services, clears it again and never reaches 5.
          if (processDebug(level)) {
            return;
          }
        } catch (Throwable t) {
          instance.warning(0,NLS.fmt("Invalid debug level : {0}"
                                     , levelStr), t);
        }
        pos = ++tmp;
        if (pos == debug.length()) {
          return;
        }
      }
      // The text after the last semicolon, or the whole string when there is none, gets the same
      // length check and parse.
      final String levelStr = debug.substring(pos);
      if (levelStr.length() > 2) {
        instance.warning(0,
                        NLS.fmt("Unsupported debug level: {0}", levelStr), null);
      } else {
        try {
          int level = Integer.parseInt(levelStr);
          processDebug(level);
        } catch (Throwable t) {
          instance.warning(0,NLS.fmt("Invalid debug level : {0}"
                                     , levelStr), t);
        }
      }
    }
  }

  /**
   * Sets one flag per code and returns false so parsing continues; only code 0 returns true. A
   * code with no case, such as 18 or 23, logs a warning and changes nothing.
   */
  private final static boolean processDebug (int debug) {
    switch (debug) {
      case 0: {
        // Resets the area flags named here; the three measurement flags keep their values.
        Debug.framework = Debug.packages = Debug.services = Debug.events
          = Debug.bundles = Debug.classProvider = Debug.storage = Debug.boot
          = Debug.handlers = Debug.securitySimple = Debug.securityIntermediate
          = Debug.securityFull = Debug.resman = Debug.startLevel
          = Debug.fwaccess = Debug.faultman = Debug.certManager = Debug.comms
          = Debug.restartManager = false;
          return true;
      }
      case 1: {
        Debug.framework = true;
        break;
      }
      case 2: {
        Debug.packages = true;
        break;
      }
      case 3: {
        Debug.services = true;
        break;
      }
      case 4: {
        Debug.events = true;
        break;
      }
      case 5: {
        Debug.bundles = true;
        break;
      }
      case 6: {
        Debug.classProvider = true;
        break;
      }
      case 7: {
        Debug.storage = true;
        break;
      }
      case 8: {
        Debug.boot = true;
        break;
      }
      case 9: {
        Debug.handlers = true;
        break;
      }
      case 10: {
        Debug.securitySimple = true;
        break;
      }
      case 11: {
        Debug.securityIntermediate = true;
        break;
      }
      case 12: {
        Debug.securityFull = true;
        break;
      }
      case 13: {
        Debug.resman = true;
        break;
      }
      case 14: {
        Debug.startLevel = true;
        break;
      }
      case 15: {
        Debug.fwaccess = true;
        break;
      }
      case 16: {
        Debug.faultman = true;
        break;
      }
      case 17: {
        Debug.certManager = true;
        break;
      }
      case 19: {
        Debug.transactions = true;
        break;
      }
      case 21: {
        Debug.comms = true;
        break;
      }
      case 22: {
        Debug.restartManager = true;
        break;
      }
      default: {
        instance.warning(0,
                        NLS.fmt("Unsupported debug level: {0}", Integer.toString(debug)), null);
        return false;
      }
    }
    return false;
  }


  /** Framework. */
  public static boolean framework = false;
  /** Packages exporting, importing, removing, resolving and etc. */
  public static boolean packages = false;
  /** Services registration, updating and removing. */
  public static boolean services = false;
  /** Core events. */
  public static boolean events = false;
  /** Bundles start*, stop*, install, uninstall, update*, refresh* and etc. */
  public static boolean bundles = false;
  /** Class Providers - ClassLoader. */
  public static boolean classProvider = false;
  /** Storage information : Binding of files and etc. */
  public static boolean storage = false;
  /** Boot Jar loading. */
  public static boolean boot = false;
  /** Handlers Loading. */
  public static boolean handlers = false;
  /** Simple Secure framework. */
  public static boolean securitySimple = false;
  /** Intermediate Secure framework. */
  public static boolean securityIntermediate = false;
  /** Full Secure framework. */
  public static boolean securityFull = false;
  /** Resource Manager. */
  public static boolean resman = false;
  /** Start Level debugging. */
  public static boolean startLevel = false;
  /** Framework Access debugging. */
  public static boolean fwaccess = false;
  /** Fault Manager debugging. */
  public static boolean faultman = false;
  /** Certificate Manager debugging. */
  public static boolean certManager = false;
  /** Transactions. */
  public static boolean transactions = false;
  /** Communications. */
  public static boolean comms = false;

  /** Restart Manager */
  public static boolean restartManager = false;

  /** Measurements with a MicroBench. */
  public static boolean measurements = false;

  public static boolean simple_measurements = false;

  public static boolean intermediate_measurements = false;


  /**
   * The console is closed and nulled before the closing line is written through main. Both fields
   * are null afterwards, and entry and setDebugOn use main directly.
   */
  static void dispose() {
    if (instance != null) {
      if (instance.console != null) {
        instance.console.close();
        instance.console = null;
      }
      instance.main.info(0, "--- log closed ---");
      instance.main.close();
      instance.main = null;
    }
  }

  private final MicroBench bench;
  /**
   * main receives every entry, and console receives echoes within LVL. They are the same object
   * when no log directory is set.
   */
  Logger main,
         console;

  public final static Debug instance = new Debug();

  /**
   * console exists only when the mbs.log.errorlevel check passes. main is a file logger when
   * mbs.log.file.dir is set and the console otherwise. A ConsoleLogger is the last fallback, so
   * main ends non-null.
   */
  private Debug () {
    if (Framework.getBooleanRev("mbs.log.errorlevel")) {
      console = Start.useLogDispatcher ?
                AsyncLogger.getInstance()
                : ConsoleLogger.getInstance();
      console.setFormatter(new ShortFormatter());
    }
    final String file = Framework.sysprops.getProperty("mbs.log.file.dir");
    if (file != null) {
      File basedir = new File(file);
      basedir.mkdirs();
      try {
        boolean notInline = Framework.getBoolean("mbs.log.file.not_inline");
        main = notInline ? new FileLoggerExt(basedir) : new FileLogger(basedir);
        FileLogger f = (FileLogger)main;
        int backups = Framework.getInt("mbs.log.file.backups", 4);
        // The defaults are 4 backups and 64*1024 = 65536 as the maximum size. A mbs.log.file.size
        // value that is not a valid long is ignored.
        long maxFileSize = 64*1024L;
        String prop = Framework.sysprops.getProperty("mbs.log.file.size");
        if (prop != null) {
          try {
            maxFileSize = Long.parseLong(prop);
          } catch (NumberFormatException e) {
          }
        }
        f.setMaxBackups(backups);
        f.setMaxFileSize(maxFileSize);
      } catch (IOException e) {
        // main stays null here, so the fallback below uses a console logger.
        System.out.println("Failed to initialized file logger, using console for dump.");
      }
    } else {
      main = console;
    }
    // Covers both a failed file logger and a missing console when no directory is set.
    if (main == null) {
      main = ConsoleLogger.getInstance();
      main.setFormatter(new ShortFormatter());
    }
    setDebugOn(true);
    // The bench is always created, because measurements can be switched on after this runs;
    // begin, end and printMeasurements check measurements before using it.
    bench = new MicroBench();
  }


  /**
   * Does nothing; the loggers are closed only by dispose.
   */
  public void close() {
  }

  /**
   * console may be null, but main is always set by the constructor.
   */
  public void setDebugOn(boolean value) {
    super.setDebugOn(value);
    if (console != null) console.setDebugOn(value);
    main.setDebugOn(value);
  }

  /**
   * Every entry goes to main. With LVL 3, a level 2 entry is also echoed to a separate console,
   * while a level 4 entry makes the marker below fire. The echo is skipped when console is main,
   * so no line is doubled.
   */
  protected void entry(LogEntry entry) {
    try {
      main.log(entry.level, entry.tstamp, entry.module, entry.message, entry.throwable);
      // entries above LVL mean a caller logged without checking the LVL flag
      if (Debug.LVL >= entry.level) {
        if (console != main && console != null) {
          console.log(entry.level, entry.tstamp, entry.module, entry.message, entry.throwable);
        }
      } else {
        // This path falls back to main when no console exists.
        (console != null ? console : main).log(2, -1, 0, "--------------- Error using FW Log, always check the LVL flag", new Throwable());
      }
    } finally {
      // Runs even when a logger throws, so the entry is released on every path.
      entry.release();
    }
  }

  /**
   * Any of the three measurement flags sends the message to Framework.fwMeasurement; otherwise it
   * becomes a debug line. Throwables are swallowed so measuring cannot disturb the caller.
   */
  public final void measure(String message, boolean display) {
    try {
      if (measurements || simple_measurements || intermediate_measurements) {
        Framework.fwMeasurement.log(message, display);
      } else {
        debug(0, message, null);
      }
    } catch (Throwable t) {
      //ignore
    }
  }

  /**
   * Only measurements enables the bench; simple_measurements and intermediate_measurements do not.
   */
  public final void begin (String event) {
    if (!measurements) return;
    bench.begin(event);
  }

  public final long end (String event) {
    if (!measurements) return 0;
    return bench.end(event);
  }

  public void printMeasurements () {
    if (!measurements) return;
    measure(bench.toString(), false);
  }

}
