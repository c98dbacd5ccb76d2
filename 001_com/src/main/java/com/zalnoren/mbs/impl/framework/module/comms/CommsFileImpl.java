/*
 * Exchanges framework lifecycle events with another process through two plain files. Outgoing
 * events and module messages are appended as single lines to an output file. A watcher thread
 * polls the first line of an input file every 500 ms and stops the system bundle when that line is
 * FW_EXIT. startComms must run before any send, since it assigns and creates both files and starts
 * the watcher. When pings are enabled, sendFrameworkStarted calls time, which sends a ping message
 * and registers this object again as a time listener. One lock serializes all file reads and
 * writes.
 */
package com.zalnoren.mbs.impl.framework.module.comms;

import com.zalnoren.mbs.framework.comms.CommsModule;
import com.zalnoren.mbs.impl.framework.FWLog;
import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.mbs.impl.framework.TimeListener;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Communications module, which exchanges framework events through files.
 */
public final class CommsFileImpl implements CommsModule, TimeListener {

	static final String FW_STARTING = "FW_STARTING"; //$NON-NLS-1$
	static final String FW_STARTED = "FW_STARTED"; //$NON-NLS-1$
	static final String FW_RESTART = "FW_RESTART"; //$NON-NLS-1$
	static final String FW_STOPPING = "FW_STOPPING"; //$NON-NLS-1$
	static final String FW_STOPPED = "FW_STOPPED"; //$NON-NLS-1$
	static final String FW_EXIT = "FW_EXIT"; //$NON-NLS-1$
	static final String FW_PING = "FW_PING"; //$NON-NLS-1$

	/**
	 * Static, so the value read from the system property in startComms is shared by every
	 * instance.
	 */
	static boolean DISABLE_PING_EVENTS = false;
	static String ID_PING_MANAGER = "com.zalnoren.mbsa.mbsmanager"; //$NON-NLS-1$
	/**
	 * Milliseconds, returned by getTimeout; the property replaces this 30000 default only when
	 * pings are enabled.
	 */
	long pingTimeout = 30000l;

	private File outFile; // used as output file
	private File inFile; // used as input file
	private BufferedWriter bw;
	BufferedReader br;
	private final Object lock = new Object();

	private FWExitWatcher fwExitWatcher;

	public boolean startComms() {
		boolean result = false;
		try {
			if (FWLog.LVL >= 4 && FWLog.comms) {
				FWLog.instance.debug(0L, "[CommsImpl] Starting CommsFile Module", //$NON-NLS-1$
					null);
			}

			// Paths default to files named out and in, relative to the working directory.
			// createNewFile leaves an existing file untouched, so its earlier contents remain and
			// new messages are appended after them.
			outFile = new File(Framework.sysprops.getProperty("mbs.commsFile.out", "out")); //$NON-NLS-1$ //$NON-NLS-2$
			outFile.createNewFile();
			inFile = new File(Framework.sysprops.getProperty("mbs.commsFile.in", "in")); //$NON-NLS-1$ //$NON-NLS-2$
			inFile.createNewFile();

			// The watcher reads inFile in its constructor, so it must be created after inFile is
			// assigned.
			fwExitWatcher = new FWExitWatcher();
			fwExitWatcher.start();

			DISABLE_PING_EVENTS = Framework.getBoolean("mbs.mbsa.ping.disable"); //$NON-NLS-1$
			if (!DISABLE_PING_EVENTS) {
				pingTimeout = Framework.getLong("mbs.mbsa.ping.timeout", pingTimeout); //$NON-NLS-1$
			}

			result = true;
		} catch (Exception e) {
			if (FWLog.LVL >= 1) {
				FWLog.instance.error(0L, NLS.fmt("[CommsImpl:start] Failed to start comms: {0}", //$NON-NLS-1$
						e.toString()), e);
			}
		}
		return result;
	}

	public void sendFrameworkStarting() {
		try {
			writeMsgToFile(FW_STARTING);
		} catch (IOException e) {
			if (FWLog.LVL >= 1) {
				FWLog.instance.error(0L, NLS.fmt(
						"[CommsImpl:started] Error Sending Starting Event: {0}", //$NON-NLS-1$
						e.toString()), e);
			}
		}
	}

	public void sendFrameworkStarted() {
		try {
			writeMsgToFile(FW_STARTED);
			if (!DISABLE_PING_EVENTS) {
				time(0);
			}

		} catch (IOException e) {
			if (FWLog.LVL >= 1) {
				FWLog.instance.error(0L, NLS.fmt(
						"[CommsImpl:started] Error Sending Started Event: {0}", //$NON-NLS-1$
						e.toString()), e);
			}
		}
	}

	public void sendFrameworkRestart() {
		try {
			writeMsgToFile(FW_RESTART);

		} catch (IOException e) {
			if (FWLog.LVL >= 1) {
				FWLog.instance.error(0L, NLS.fmt(
						"[CommsImpl:restart] Error Sending Restart Event: {0}", //$NON-NLS-1$
						e.toString()), e);
			}
		}
	}

	public void sendFrameworkStopping() {
		try {
			writeMsgToFile(FW_STOPPING);

		} catch (IOException e) {
			if (FWLog.LVL >= 1) {
				FWLog.instance.error(0L, NLS.fmt(
						"[CommsImpl:started] Error Sending Stopping Event: {0}", //$NON-NLS-1$
						e.toString()), e);
			}
		}
	}

	public void sendFrameworkExit() {
		try {
			// The exit notice writes FW_STOPPED. Cancelling the watcher afterwards makes its loop
			// end without stopping the system bundle.
			writeMsgToFile(FW_STOPPED);

		} catch (IOException e) {
			if (FWLog.LVL >= 1) {
				FWLog.instance.error(0L, NLS.fmt("[CommsImpl:exit] Can't Exit Comms: {0}", //$NON-NLS-1$
					e.toString()), e);
			}
		}

		if (fwExitWatcher != null) {
			fwExitWatcher.cancel();
		}

	}

	public void sendMsg(String moduleId, int action) {
		sendMsg(moduleId, action, ""); //$NON-NLS-1$
	}

	public void sendMsg(String moduleId, int action, byte[] data) {
		// The bytes are decoded with the platform default charset.
		sendMsg(moduleId, action, new String(data));
	}

	public void sendMsg(String moduleId, int action, String data) {
		// For example, module m, action 0 and data FW_PING give the line
		// M_ID:m|ACTION:0|DATA:FW_PING.
		String msg = "M_ID:" + moduleId + "|" + "ACTION:" + action + //$NON-NLS-1$ //$NON-NLS-2$
			"|DATA:" + data; //$NON-NLS-1$

		try {
			writeMsgToFile(msg);
		} catch (IOException e) {
			if (FWLog.LVL >= 1) {
				FWLog.instance.error(0L, NLS.fmt("[CommsImpl:sendMsg] Error Sending Event: {0}", //$NON-NLS-1$
						e.toString()), e);
			}
		}
	}

	private final void writeMsgToFile(String action) throws IOException {
		synchronized (lock) {
			if (FWLog.LVL >= 3 && FWLog.comms) {
				FWLog.instance
					.info(0L, NLS
							.fmt("[CommsImpl:writeMsgToFile] Writing message to file >>\" {0}", //$NON-NLS-1$
									action));
			}
			// If the output file has been removed, the message is dropped without an error. Write
			// errors are logged here, but an IOException from flush or close reaches the caller.
			if (outFile.exists()) {
				try {
					if (FWLog.LVL >= 4 && FWLog.comms) {
						FWLog.instance.debug(0L, NLS.fmt(
								"[CommsImpl:sendMsg] Sending Message: {0} !", //$NON-NLS-1$
								action), null);
					}
					// Each call opens the file in append mode and closes it in finally, so no
					// writer stays open between messages.
					bw = new BufferedWriter(new FileWriter(outFile, true));
					bw.write(action);
					bw.newLine();
				} catch (IOException e) {
					if (FWLog.LVL >= 1) {
						FWLog.instance.error(0L, NLS.fmt(
								"[CommsImpl:sendMsg] Error Sending Event: {0}", e.toString()), e);
					}
				} finally {
					if (bw != null) {
						bw.flush();
						bw.close();
						bw = null;
					}
				}

			}
		}
	}

	private final String getMsgFromFile() throws IOException {
		String msg = null;
		synchronized (lock) {
			if (inFile.exists()) {
				try {
					br = new BufferedReader(new FileReader(inFile));
					// Only the first line is read, so a request must sit on the file's first line;
					// an empty or missing file gives null.
					msg = br.readLine();
				} finally {
					if (br != null) {
						br.close();
					}
				}
			}
		}
		return msg;
	}

	public long getTimeout() {
		return pingTimeout;
	}

	/**
	 * elapsedTime is not used. Each call sends one ping through Framework.comms and registers this
	 * listener again with the framework events.
	 */
	public void time(int elapsedTime) {
		Framework.comms.sendMsg(ID_PING_MANAGER, 0,
			FW_PING);
		Framework.events.addTimeEvent(this, 0);
	}

	private class FWExitWatcher extends Thread {

		private AtomicBoolean fwStopped = new AtomicBoolean();

		public FWExitWatcher() {
			setName("FWExitWatcher" + ":" + inFile.getName()); //$NON-NLS-1$ //$NON-NLS-2$
		}

		public void run() {
			try {
				// poll the input file until an exit request arrives or the watcher is canceled
				String msg = getMsgFromFile();
				// A null msg never equals FW_EXIT, so an empty or missing input file just keeps
				// the loop polling.
				while (!FW_EXIT.equals(msg) && !fwStopped.get()) {
					Thread.sleep(500);
					msg = getMsgFromFile();
				}

				// A canceled watcher ends without stopping the framework. Any exception also ends
				// the watcher, and it is logged only when comms logging is on.
				if (!fwStopped.get()) {
					// stop the FW
					Framework.systemBundle.stop();
				}
			} catch (Exception e) {
				if (FWLog.LVL >= 1 && FWLog.comms) {
					FWLog.instance.error(0L,
						"Error getting message from file", e); //$NON-NLS-1$
				}
			}
		}

		void cancel() {
			fwStopped.set(true);
		}
	}

}
