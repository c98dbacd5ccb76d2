/*
 * Runs at most one background thread that keeps retrying the framework's output socket.
 * reconnect() starts the thread if none is running. The thread waits timeout milliseconds, then
 * calls FrameworkLauncher.initOutputSocket(false), and repeats until that returns true or close()
 * clears running and wakes it. The lazily loaded Reconnect Class object is the shared lock and
 * wait monitor guarding running.
 */
package com.zalnoren.mbs.impl.framework;

/**
 * Helper class for reconnecting remote stream
 */
class Reconnect extends Thread {
	/**
	 * Milliseconds between attempts; replaced by the system property when it parses as an integer,
	 * otherwise kept at 20000 and the error is logged.
	 */
	static int timeout = 20000;

	static boolean running = false;

	static Class reconnectClass;

	static {
		try {
			String stimeout = Framework.sysprops.getProperty(
				"mbs.output.remote.reconnectTimeout");
			if (stimeout != null) {
				timeout = Integer.parseInt(stimeout);
			}
		} catch (Exception exc) {
			if (FWLog.LVL >= 1) {
				FWLog.instance.error(0,
					"Error parsing reconnect timeout:", exc);
			}
		}
	}

	static void reconnect() {
		synchronized ( (reconnectClass == null) ? (reconnectClass = classForName("com.zalnoren.mbs.impl.framework.Reconnect")) : reconnectClass) {
			if (running) {
				return;
			}
			// Set under the lock before starting, so concurrent callers start at most one thread.
			running = true;
			new Reconnect().start();
		}
	}

	static void close() {
		synchronized ( (reconnectClass == null) ? (reconnectClass = classForName("com.zalnoren.mbs.impl.framework.Reconnect")) : reconnectClass) {
			if (running) {
				running = false;
				((reconnectClass == null) ? (reconnectClass = classForName("com.zalnoren.mbs.impl.framework.Reconnect")) : reconnectClass).notify();
			}
		}
	}

	public void run() {
		while (true) {
			synchronized ( (reconnectClass == null) ? (reconnectClass = classForName("com.zalnoren.mbs.impl.framework.Reconnect")) : reconnectClass) {
				if (!running) {
					return;
				}

				try {
					 ((reconnectClass == null) ? (reconnectClass = classForName("com.zalnoren.mbs.impl.framework.Reconnect")) : reconnectClass).
					 wait(timeout);
				} catch (Exception exc) {
				}

				// Rechecked after waking, because close() notifies to cut the wait short.
				if (!running) {
					return;
				}
			}
			// Called outside the lock, so close() is not blocked during a connection attempt.
			if (FrameworkLauncher.initOutputSocket(false)) {
				break;
			}
		}
	}

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
