package com.zalnoren.util.threads;

import com.zalnoren.util.text.DateFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;

/**
 * Utility class making thread stack dump. This class could be used in any place 
 * where diagnostic information on the current state of the threads is needed.
 */
public class ThreadStackUtils {
	/**
	 * Format arguments are the timestamp, the VM name and the Java specification version.
	 */
	private static final String FULL_THREAD_DUMP = "%s Full thread dump %s %s";
	private static final String THREAD_ID = "%s, id: %d, state: %s";
	private static final String STACK_TRACE_EL = "%s.%s(at line %d)";
	
	
	/**
	 * Log thread dump of the calling java program without header.
	 * @see #logThreadDump(OutputStream, String)
	 * @param os OutputStream to accept the thread dump
	 */
	public static void logThreadDump(final OutputStream os) {
		logThreadDump(os, null);
	}

	/**
	 * Log thread dump of the calling java program to supplied
	 * OutputStream. When there is a security manager installed
	 * ThreadStackUtils class also has appropriate RuntimePermissions
	 * to access the current threads.
	 * @param os OutputStream to accept the thread dump
	 * @param reason header to be printed before the dump. When null no header is printed.
	 */
	public static void logThreadDump(final OutputStream os, final String reason) {
		// Captured before the privileged block, so the caller's own permissions govern reading all
		// thread stacks.
		final Map<Thread, StackTraceElement[]> allThreadStacks = Thread.getAllStackTraces();
		
		if (System.getSecurityManager() != null) {
			// Only the writing runs privileged; the stream may need permissions that the caller
			// lacks.
			AccessController.doPrivileged(new PrivilegedAction() {
					public Object run() {
						logThreadDump0(os, reason, allThreadStacks);
						return null;
					}
				});
			
		} else {
			logThreadDump0(os, reason, allThreadStacks);
		}
	}

	/**
	 * Writes thread dump into the supplied OutputStream and closes it
	 * @param os
	 * @param reason
	 * @param allThreadStacks
	 */
	private static void logThreadDump0(OutputStream os, String reason,
			Map<Thread, StackTraceElement[]> allThreadStacks) {
		// Returns without closing os in this case, unlike the normal path.
		if (allThreadStacks == null) {
			return;
		}

		// Wrapping os means that closing ps also closes the supplied stream.
		PrintStream ps = new PrintStream(os);
		
		if (reason != null) {
			ps.println(reason);
			ps.println();
		}		
		ps.println(String.format(FULL_THREAD_DUMP, DateFormat.format(),
				System.getProperty("java.vm.name"),
				System.getProperty("java.specification.version")));
		ps.println();
		for (Map.Entry<Thread, StackTraceElement[]> entry : allThreadStacks.entrySet()) {
		    Thread t = entry.getKey();
		    ps.println(String.format(THREAD_ID, t.getName(), t.getId(), t.getState().toString()));
		    StackTraceElement[] stackTrace = entry.getValue();	    
		    // Threads with no frames print only their header line and a blank line.
		    for (StackTraceElement ste : stackTrace) {
			if (ste != null) {
			    ps.print("\t");
			    ps.println(String.format(STACK_TRACE_EL,
			    	ste.getClassName(), ste.getMethodName(), ste.getLineNumber()));
			}
		    }
		    ps.println();
		}
		ps.flush();
		// The caller's stream is always closed after a dump, so it cannot be reused.
		ps.close();		
	}
	
	/**
	 * Log thread dump of the calling java program without header.
	 * @see #logThreadDump(File, String)
	 * @param file a File to accept the thread dump
	 */
	public static void logThreadDump(final File file) {
		logThreadDump(file, null);
	}
	
	/**
	 * Log thread dump of the calling java program to supplied
	 * File in append mode, i.e. an existing file will be appended.
	 * When there is a security manager installed
	 * ThreadStackUtils class also has appropriate RuntimePermissions
	 * to access the current threads.
	 * @param file a File to accept the thread dump 
	 * @param reason header to be printed before the dump. When null, no header is printed.
	 */
	public static void logThreadDump(final File file, final String reason) {
		final Map<Thread, StackTraceElement[]> allThreadStacks = Thread.getAllStackTraces();
		
		if (System.getSecurityManager() != null) {
			AccessController.doPrivileged(new PrivilegedAction() {
					public Object run() {
						try {
							// Opened with append true, so earlier dumps in the file are kept; an
							// open failure skips the dump silently.
							logThreadDump0(new FileOutputStream(file, true), 
								reason, allThreadStacks);
						} catch (IOException e) {
							/* ignore the dump */
						}
						return null;
					}
				});
			
		} else {
			try {
				logThreadDump0(new FileOutputStream(file, true), reason, allThreadStacks);
			} catch (IOException e) {
				/* ignore the dump */
			}
		}
	}
	
	/**
	 * Returns the first non-null frame of the current thread's stack, which is usually
	 * Thread.getStackTrace itself rather than the caller; null when the stack is empty.
	 */
	public static String getLastStackTraceElement() {
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		for (StackTraceElement ste : stackTrace) {
			if (ste != null) {
				return String.format(STACK_TRACE_EL, 
						ste.getClassName(), ste.getMethodName(), ste.getLineNumber());
			}
		}
		return null;
	}
	
}
