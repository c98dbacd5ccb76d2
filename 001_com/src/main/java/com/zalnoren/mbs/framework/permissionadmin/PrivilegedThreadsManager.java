package com.zalnoren.mbs.framework.permissionadmin;

/**
 * Marking applies only to the calling thread; unmarking accepts any thread.
 */
public interface PrivilegedThreadsManager {

	/**
	 * Marks the current thread privileged.
	 *
	 * @return the now privileged thread
	 */
	public Thread markCurrent();

	/**
	 * Unmark the given thread from privileged.
	 * 
	 * @param t thread to unmark privileged
	 * @return thread unmarked
	 */
	public Thread unmark(Thread t);

	/**
	 * @return whether the current thread is marked privileged
	 */
	public boolean isMarked();

}
