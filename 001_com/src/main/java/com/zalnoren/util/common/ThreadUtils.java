/*
 * Creates threads whose stack size comes from the mbs.threads.stacksize framework property, read
 * once when the class loads. The createThread overloads build on each other: group, target, name
 * and stack size first, then priority and context class loader, then the daemon flag. Each returns
 * the thread unstarted.
 */
package com.zalnoren.util.common;

import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.mbs.impl.framework.FwImplAccess;

/**
 *	Thin layer to Thread class
 */
public final class ThreadUtils {
	static final long DEFAULT_THREAD_STACK_SIZE = 0L;
	//Size of new thread stack in bytes taken from mbs.threads.stacksize
	//property
	static long THREAD_STACK_SIZE = DEFAULT_THREAD_STACK_SIZE;
	static {
		// Defaults to 0, which the Thread constructor treats as no stack-size request.
		THREAD_STACK_SIZE = Framework.getLong("mbs.threads.stacksize", DEFAULT_THREAD_STACK_SIZE);
	}
	
	public static class ThreadTSS extends Thread {
		public ThreadTSS(ThreadGroup group, Runnable target, String name) {
			super(group, target, name, THREAD_STACK_SIZE);
		}
	}
	
	public static Thread createThread(ThreadGroup group, Runnable target, String name) {
		return new Thread(group, target, name, THREAD_STACK_SIZE);
	}
	
	public static Thread createThread(ThreadGroup group, Runnable target, String name,
			int priority, ClassLoader contextClassLoader) {
		Thread thread = createThread(group, target, name);
		if (thread != null) {
			//Priority 0 means keep the default priority
			if (priority != 0) {
				thread.setPriority(priority);
			}
			
			if (contextClassLoader != null &&
					!FwImplAccess.getDisableContextClassLoader()) {
				thread.setContextClassLoader(contextClassLoader);
			}
		}
		return thread;
	}
	
	public static Thread createThread(ThreadGroup group, Runnable target, String name,
			int priority, ClassLoader contextClassLoader, boolean isDaemon) {
		Thread thread = createThread(group, target, name, priority, contextClassLoader);
		if (thread != null) {
			// Daemon status can only be set before start, which holds here because the thread is
			// not started yet.
			thread.setDaemon(isDaemon);
		}
		return thread;
	}
}
