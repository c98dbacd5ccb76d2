/*
 * Funnels log output through one background thread. The static add methods queue messages,
 * throwables and markers under a shared lock and wake the thread, which drains the queue to
 * standard output. A Boolean entry makes the next entry print without a newline, and the lock
 * object itself stands for an empty line. The thread sleeps while the queue is empty and returns
 * only when stopIt has been called and the queue is empty.
 */
package com.zalnoren.mbs.framework.logdispatcher;

import com.zalnoren.mbs.framework.event.Queue;

import java.security.AccessController;
import java.security.PrivilegedAction;

public final class LogDispatcher extends Thread {

	private Queue queue;

	private Object message;

	private boolean waiting = false;

	private boolean go = true;

	static LogDispatcher instance = null;

	private static final Object LOCK = new Object();

	/**
	 * Every caller holds LOCK, so at most one instance is created, and its constructor starts the
	 * thread straight away.
	 */
	private static final LogDispatcher getInstance() {
		if (instance == null) {
			AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					instance = new LogDispatcher();
					return null;
				}
			});
		}
		return instance;
	}

	LogDispatcher() {
		super("FW Log Dispatcher Thread");
		this.queue = new Queue(100);
		this.start();
	}

	public void stopIt() {
		synchronized (LOCK) {
			this.go = false;
			LOCK.notifyAll();
		}
	}

	public static void addLineLog(Object message, Throwable t) {
		synchronized (LOCK) {
			getInstance().addLog0(message, t);
		}
	}

	public static void addLog(Object message, Throwable t) {
		synchronized (LOCK) {
			// Boolean marker: the next entry is printed without a line break
			getInstance().queue.put(Boolean.FALSE);
			instance.addLog0(message, t);
		}
	}

	public static void addLineLog(Object message) {
		addLineLog(message, null);
	}

	public static void addLog(Object message) {
		addLog(message, null);
	}

	public static void addEmptyLine() {
		synchronized (LOCK) {
			// LOCK itself is queued as the empty line marker
			getInstance().addLog0(LOCK, null);
		}
	}

	private void addLog0(Object message, Throwable t) {
		if (message != null) {
			this.queue.put(message);
		}
		if (t != null) {
			this.queue.put(t);
		}
		// This notifies only when run is blocked in wait. The caller already holds LOCK, which
		// notifyAll requires.
		if (this.waiting) {
			try {
				LOCK.notifyAll();
			} catch (Exception e) {
			}
		}
	}

	public void run() {
		while (true) {
			try {
				synchronized (LOCK) {
					while (this.queue.size() == 0) {
						// The stop flag is checked only once the queue is empty, so entries queued
						// before stopIt are still printed.
						if (!go) {
							return;
						}
						try {
							this.waiting = true;
							LOCK.wait();
							this.waiting = false;
						} catch (InterruptedException ie) {
						}
					}
				}
				// Printing happens outside the outer LOCK block, so producers can keep queueing
				// while output is written. getNext takes the lock again for each entry.
				while ((this.message = getNext()) != null) {
					if (this.message instanceof Boolean) {
						this.message = getNext();
						if (this.message instanceof Throwable) {
							((Throwable) this.message).printStackTrace();
						} else {
							System.out.print(this.message);
						}
					} else if (this.message == LOCK) {
						System.out.println();
					} else if (this.message instanceof Throwable) {
						((Throwable) this.message).printStackTrace();
					} else {
						System.out.println(this.message);
					}
				}
			} catch (Exception ignore) {
			}
		}
	}

	private Object getNext() {
		synchronized (LOCK) {
			return this.queue.get();
		}
	}
}
