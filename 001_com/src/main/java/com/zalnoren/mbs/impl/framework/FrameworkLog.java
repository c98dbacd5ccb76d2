/*
 * Keeps one shared log that writes every entry to a main logger and copies entries whose level is
 * not 3 to an optional console logger. The main logger is a file logger in the directory given by
 * "mbs.log.file.dir", or a console logger when that property is absent or the file logger cannot
 * be created. get() builds the instance lazily, and dispose() closes both loggers and clears it so
 * the next get() builds a fresh one.
 */
package com.zalnoren.mbs.impl.framework;

import com.zalnoren.util.log.ConsoleLogger;
import com.zalnoren.util.log.FileLogger;
import com.zalnoren.util.log.FileLoggerExt;
import com.zalnoren.util.log.Formatter;
import com.zalnoren.util.log.LogEntry;
import com.zalnoren.util.log.Logger;

import java.io.File;
import java.io.IOException;

import org.osgi.framework.BundleException;

public final class FrameworkLog extends Logger {
	
	Logger main;
	Logger console;

	private static FrameworkLog instance;

	public static FrameworkLog get() {
		if (instance == null) {
			instance = new FrameworkLog();
		}
		return instance;
	}

	static void dispose() {
		if (instance != null) {
			if (instance.console != null) {
				instance.console.close();
				instance.console = null;
			}
			instance.main.info(0, "--- log closed ---");
			instance.main.close();
			instance.main = null;
			instance = null;
		}
	}

	private FrameworkLog() {
		// The console copy exists only when "mbs.log.errorlevel" is true; otherwise console stays
		// null and entry() skips it.
		if (Framework.getBoolean("mbs.log.errorlevel")) {
			console = ConsoleLogger.getInstance();
			console.setFormatter(new ShortFormatter());
		}

		String file = Framework.sysprops.getProperty("mbs.log.file.dir");
		if (file != null) {
			File basedir = new File(file);
			basedir.mkdirs();
			try {
				boolean notInline = Framework.getBoolean("mbs.log.file.not_inline");
				main = notInline ? new FileLoggerExt(basedir) : new FileLogger(basedir);
				FileLogger f = (FileLogger) main;

				// Rotation defaults to 4 backups and 65536-byte files; an unparsable
				// "mbs.log.file.size" keeps the default.
				int backups = Framework.getInt("mbs.log.file.backups", 4);
				long maxFileSize = 64 * 1024;
				String prop = Framework.sysprops.getProperty("mbs.log.file.size");
				if (prop != null) {
					try {
						maxFileSize = Long.parseLong(prop);
					} catch (NumberFormatException nfe) {
					}
				}
				f.setMaxBackups(backups);
				f.setMaxFileSize(maxFileSize);
			} catch (IOException e) {
				System.out.println("Failed to initialized file logger, using console for dump.");
			}
		} else {
			// console may still be null here, which the fallback below covers.
			main = console;
		}
		if (main == null) {
			main = ConsoleLogger.getInstance();
			main.setFormatter(new ShortFormatter());
		}
		// Debug output starts enabled and is passed on to both loggers.
		setDebugOn(true);
	}

	/**
	 * Does nothing, so the loggers stay open; only dispose() closes them.
	 */
	public void close() {
	}

	public void setDebugOn(boolean value) {
		super.setDebugOn(value);
		if (console != null) {
			console.setDebugOn(value);
		}
		main.setDebugOn(value);
	}

	protected void entry(LogEntry entry) {
		try {
			main.log(entry.level, entry.tstamp, entry.module, entry.message, entry.throwable);
			// info entries are not repeated on the console
			if (console != main && console != null && entry.level != 3) {
				console.log(entry.level, entry.tstamp, entry.module, entry.message, entry.throwable);
			}
		} finally {
			// Released in finally so the entry is returned even if a logger throws.
			entry.release();
		}
	}

	public final void trace(int moduleID, int msgID, String message,
			boolean synch) {
		if (Framework.tracer != null) {
			Framework.tracer.trace(moduleID, msgID, message, synch);
		} else {
			String m = message;
			debug(0, m, null);
		}
	}

	static class ShortFormatter extends Formatter {
		public String format(LogEntry entry) {
			String ret = null;
			synchronized (sb) {
				sb.append('#');
				sb.append(entry.module);
				align(sb, 5);

				// Levels 1 to 4 get names; any other level is written as its number.
				switch (entry.level) {
				case 1:
					sb.append("ERROR");
					break;
				case 2:
					sb.append("WARNING");
					break;
				case 3:
					sb.append("INFO");
					break;
				case 4:
					sb.append("DEBUG");
					break;
				default:
					sb.append(entry.level);
					break;
				}
				align(sb, 13);

				sb.append("> ");
				sb.append(entry.message);
				out.println();
				if (entry.throwable != null) {
					entry.throwable.printStackTrace(out);
					if (entry.throwable instanceof BundleException) {
						BundleException be = (BundleException) entry.throwable;
						if (be.getCause() != null) {
							sb.append("Nested exception is:");
							out.println();
							be.getCause().printStackTrace(out);
						}
					}
				}
				out.flush();
				ret = sb.toString();
				// The shared buffer is emptied after use so the next entry starts clean.
				sb.setLength(0);
			}
			return ret;
		}
	}
}
