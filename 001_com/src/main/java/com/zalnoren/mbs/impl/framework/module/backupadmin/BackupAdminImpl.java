package com.zalnoren.mbs.impl.framework.module.backupadmin;

import com.zalnoren.mbs.impl.framework.FWLog;
import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.mbs.impl.framework.FwImplAccess;
import com.zalnoren.mbs.services.backup.BackupAdmin;
import com.zalnoren.mbs.services.backup.BackupAdminException;
import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.backup.BackupStatus;
import com.zalnoren.mbs.services.backup.MultiBackupStatus;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class BackupAdminImpl implements BackupAdmin {

	/**
	 * Default port on which the BackupAdmin listener listens for incoming backup
	 * requests.
	 */
	private static final int AUTO_BACKUP_PORT = 23174;

    public static final boolean debug = true;

	/**
	 * The bundle context used to look up backup providers.
	 */
	private org.osgi.framework.BundleContext bc;

	/** Monitor used to guarantee synchronization of each export/import. */
	private final Object monitor = new Object();

	/**
	 * Path and filename of the file that the listener saves the exported data to.
	 */
	String autoBackupFile = Framework.sysprops
			.getProperty("mbs.backupadmin.autobackup.file");

	/**
	 * The port on which the BackupAdmin listener listens for incoming backup
	 * requests. The default value is 23174, unless overridden by the
	 * mbs.backupadmin.listener.port system property.
	 */
	int backupListenerPort;

	/**
	 * Longest time a BackupProcessor waits for its next entry before it checks again whether it
	 * was closed.
	 */
	static long backupProviderOpTimeout = FwImplAccess.getGeneralTimeout();

	/** The statuses of the last restore, persisted as "lastRestore.st". */
	MultiBackupStatus lastRestore;

	/** The socket of the auto-backup listener; closed by disposeABR. */
	private ServerSocket listenerSocket;
	private boolean listenerDisposed = false;

	public BackupAdminImpl() {
		// The listener starts only when the auto-backup file property is set. It begins accepting
		// at once, so setContext must be called before the first connection, or backup() will fail
		// on a null bc.
		if (autoBackupFile != null) {
			backupListenerPort = Framework.getInt(
					"mbs.backupadmin.listener.port", AUTO_BACKUP_PORT);

			runAutoBackupListener();
		}
	}

	public void setContext(org.osgi.framework.BundleContext context) {
		bc = context;
	}

	private void runAutoBackupListener() {
		Thread listener = new Thread() {
			public void run() {
				ServerSocket serverSocket = null;
				try {
					// Binds to the loopback address only, with a backlog of 1, so only local
					// processes can start an export. Each connection starts one full export;
					// nothing is read from the socket.
					serverSocket = new ServerSocket(backupListenerPort, 1,
							InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }));
					synchronized (BackupAdminImpl.this) {
						if (listenerDisposed) {
							serverSocket.close();
							return;
						}
						listenerSocket = serverSocket;
					}
				} catch (IOException ioe) {
					if (FWLog.LVL >= 1)
						FWLog
								.instance
								.error(
										0,
										(NLS
												.fmt(
														"Failed to open BackupAdmin listener at port {0}",
														String
																.valueOf(backupListenerPort))),
										ioe);
					// Without a socket the listener thread ends; the framework keeps running
					// without auto backup.
					return;
				}

				while (!serverSocket.isClosed()) {
					Socket socket = null;
					OutputStream out = null;
					File file = null;
					try {
						socket = serverSocket.accept();
						// The export is written to a "_tmp" sibling first and renamed only when
						// done, so a partial export never replaces the auto-backup file that
						// autoRestore reads.
						file = new File(autoBackupFile + "_tmp");
						File parent = file.getParentFile();
						if (parent != null && !parent.isDirectory())
							parent.mkdirs();

						out = new FileOutputStream(file);
						MultiBackupStatus status = backup(out, false);
						// Status 1 marks a failure. The temp file is deleted so the finally block
						// finds no file to rename, and the previous backup file is kept.
						if (status.getStatus() == 1) {
							if (FWLog.LVL >= 1)
								FWLog.instance.error(0,
										(NLS.fmt("Export initiated by listener failed {0}", autoBackupFile)),
										null);
							if (!file.delete())
								file.deleteOnExit();
						}

					} catch (Exception ex) {
						// accept() fails once disposeABR has closed the socket; that ends the loop
						if (serverSocket.isClosed())
							continue;
						if (FWLog.LVL >= 1)
							FWLog.instance.error(0,
									(NLS.fmt("Export initiated by listener failed {0}", autoBackupFile)),
									ex);
						// file is assigned after accept(), so it is null when accept() itself threw.
						if (file != null && !file.delete())
							file.deleteOnExit();
					} finally {
						if (out != null) {
							try {
								out.close();
							} catch (IOException ignore) {
							}
						}
						// Runs after out is closed, so the rename moves a fully flushed file.
						// If the rename fails, an existing backup file is deleted and the rename tried once more.
						if (file != null && file.isFile()) {
							File target = new File(autoBackupFile);
							if (!file.renameTo(target) && target.delete())
								file.renameTo(target);
						}
						if (socket != null) {
							try {
								socket.close();
							} catch (IOException ignore) {
							}
						}
					}
				}
			}
		};
		listener.start();
	}

	/**
	 * Restores from the auto-backup file if one is present, then deletes it so the same data is
	 * not restored again on the next start.
	 */
	public void autoRestore() {
		if (autoBackupFile == null) {
			return;
		}

		File file = new File(autoBackupFile);
		if (!file.isFile()) {
			return;
		}

		if (FWLog.LVL >= 3)
			FWLog.instance.info(0,
				(NLS.fmt("Auto restoring backup file on startup: {0}", autoBackupFile)));

		InputStream in = null;
		try {
			in = new FileInputStream(file);
			MultiBackupStatus status = restore(in, false);
			if (status.getStatus() == 1) {
				if (FWLog.LVL >= 1)
			        FWLog.instance.error(0,
					    (NLS.fmt("Automated restore from backu up failed", autoBackupFile)),
					    null);
			}
		} catch (Exception ex) {
			if (FWLog.LVL >= 1)
				FWLog.instance.error(0,
						(NLS.fmt("Automated restore from backu up failed", autoBackupFile)),
						ex);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignore) {
				}
			}
			// The file is removed even when the restore failed, so a bad backup is not retried on
			// every start. file is never null at this point.
			if (file != null && !file.delete()) {
				if (FWLog.LVL >= 1)
					FWLog.instance.error(0,
							(NLS.fmt("Failed to delete auto import file {0}, restore will be performed again on restart!", autoBackupFile)),
							null);
				file.deleteOnExit();
			}
		}
	}

	/**
	 * Stops the auto-backup listener; later backup requests are not accepted.
	 */
	public void disposeABR() {
		synchronized (this) {
			listenerDisposed = true;
			if (listenerSocket != null) {
				try {
					listenerSocket.close();
				} catch (IOException ignore) {
				}
			}
		}
	}

	/**
	 * Deletes the auto-backup file, so its data is not restored again on the next start.
	 */
	public void cleanAutoBackupFile() {
		if (autoBackupFile == null) {
			return;
		}
		File file = new File(autoBackupFile);
		if (file.isFile() && !file.delete()) {
			if (FWLog.LVL >= 1)
				FWLog.instance.error(0,
						(NLS.fmt("Failed to delete auto import file {0}, restore will be performed again on restart!", autoBackupFile)),
						null);
			file.deleteOnExit();
		}
	}

	/**
	 * The platform gives the backup admin its RESTORING state (20) to restore the auto-backup data.
	 */
	public void platformStateChanged(Integer state) {
		if (state.intValue() == 20) {
			autoRestore();
		}
	}

	public void backupProviderAdded(ServiceReference<?> ref) {
		if (FWLog.LVL >= 4 && FWLog.backupAdmin)
			FWLog.instance.debug(0, NLS.fmt("Backup provider added: {0}", ref), null);
	}

	public void backupProviderRemoved(ServiceReference<?> ref) {
		if (FWLog.LVL >= 4 && FWLog.backupAdmin)
			FWLog.instance.debug(0, NLS.fmt("Backup provider removed: {0}", ref), null);
	}

	/**
	 * Backs up the data of the given bundles, or of all bundles when bundles is null.
	 */
	public MultiBackupStatus backup0(OutputStream out, boolean failOnError, List bundles) throws BackupAdminException {
		return bundles == null ? backup(out, failOnError) : backup(bundles, out, failOnError);
	}

	/**
	 * Restores the data of the given bundles, or of all bundles when bundles is null.
	 */
	public MultiBackupStatus restore0(InputStream in, boolean failOnError, List bundles) throws BackupAdminException {
		return bundles == null ? restore(in, failOnError) : restore(bundles, in, failOnError);
	}

	/**
	 * Writes the statuses to the data file of the given name, one line each:
	 * "&lt;status&gt; &lt;name&gt; &lt;version&gt;[ &lt;cause&gt;]". A failure is only logged.
	 */
	void persistStatus(MultiBackupStatus status, String fileName) {
		PrintStream out = null;
		try {
			out = new PrintStream(new FileOutputStream(bc.getDataFile(fileName)), false, "UTF-8");
			BackupStatus[] list = status.getList();
			for (int i = 0; i < list.length; i++) {
				out.println(list[i].getStatus() + " " + list[i].getName() + " " + list[i].getVersion()
						+ (list[i].getCause() == null ? "" : " " + list[i].getCause()));
			}
		} catch (Exception ex) {
			if (FWLog.LVL >= 1)
				FWLog.instance.error(0, NLS.fmt("Failed to persist backup status {0}", fileName), ex);
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Interrupts a thread of the backup admin, whatever the permissions of the caller.
	 */
	void interruptThread(final Thread t) {
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			public Object run() {
				t.interrupt();
				return null;
			}
		});
	}

	/**
	 * Saves all data of the configurable bundles in the specified
	 * <code>OutputStream</code>. The data that is written to the
	 * <code>OutputStream</code> should contain also the name of each configurable
	 * bundle and the data version each bundle uses while writing its data. The
	 * <code>OutputStream</code> is not closed. <p>
	 *
	 * @param out the <code>OutputStream</code> in which the
	 *        configurations will be saved
	 * @param failOnError if <code>true</code> the backup process will
	 *        stop on the first error
	 * @return a <code>MultiBackupStatus</code> representing the statuses of each
	 *         executed backup with details of the errors during the backup.
	 * @throws com.zalnoren.mbs.services.backup.BackupAdminException if
	 *         fatal problem occurs (such as invalid data for example)
	 */
	public MultiBackupStatus backup(OutputStream out, boolean failOnError) throws BackupAdminException {
		if (FWLog.LVL >= 3)
			FWLog.instance.info(0, "Exporting configurations started");

		// With a null filter InvalidSyntaxException cannot occur, so the catch is empty; a null
		// result means no providers are registered.
		ServiceReference[] cfgRefs = null;
		try {
			cfgRefs = bc.getAllServiceReferences(BackupProvider.class.getName(),
					null);
		} catch (InvalidSyntaxException ex) {
		}
		if (cfgRefs == null) {
			if (FWLog.LVL >= 4)
				FWLog.instance.debug(0, "No configurations to export found",
						null);
			return new MultiBackupStatus(new BackupStatus[0]);
		}

		List result = new ArrayList();
		try {
			// One export or import runs at a time, across all callers and the listener thread.
			synchronized (monitor) {
				executeBackup(cfgRefs, out, failOnError, result);
			}
		} catch (Exception ex) {
			if (FWLog.LVL >= 1)
				FWLog
						.instance
						.error(
								0,
								(NLS
										.fmt(
												"Error writing backup data to stream, bundle {0}",
												null)), ex);
			throw new BackupAdminException(ex);
		}
		if (FWLog.LVL >= 3)
			FWLog.instance.info(0, "Exporting configurations finished");
		return new MultiBackupStatus((BackupStatus[]) result
				.toArray(new BackupStatus[result.size()]));
	}

	/**
	 * Saves all data of the provided bundles in the specified
	 * <code>OutputStream</code>. The data that is written to the
	 * <code>OutputStream</code> should contain also the name of each configurable
	 * bundle and the data version each bundle uses while writing its data. The
	 * <code>OutputStream</code> is not closed. <p>
	 *
	 * Should there not be any configurable bundles in the container, an empty
	 * <code>MultiBackupStatus</code> object will be returned. However, if the list
	 * of bundles is <code>null</code> a <code>IllegalArgumentException</code> will
	 * be thrown. If the list contains <code>null</code> it will be ignored.
	 *
	 * @param bundles a <code>List</code> of <code>Bundle</code> objects. Should not
	 *        be <code>null</code>.
	 * @param out the <code>OutputStream</code> in which the configurations
	 *        will be saved
	 * @param failOnError if <code>true</code> the backup process will
	 *        stop on the first error
	 * @return a <code>MultiBackupStatus</code> representing the statuses of each
	 *         executed backup with details of the errors during the backup.
	 * @throws IllegalArgumentException if the bundle list is <code>null</code>
	 * @throws com.zalnoren.mbs.services.backup.BackupAdminException if
	 *         fatal problem occurs (such as invalid data for example)
	 */
	public MultiBackupStatus backup(List bundles, OutputStream out, boolean failOnError)
			throws BackupAdminException {
		if (bundles == null) {
			throw new IllegalArgumentException("The list of bundles can not be null");
		}
		if (FWLog.LVL >= 3)
			FWLog.instance.info(0, "Exporting configurations started");

		List results = new ArrayList();
		org.osgi.framework.ServiceReference[] backupSrvRefs = getBackupServices(bundles, results);
		// Bundles without providers already have a status 2 entry in results, but that list is
		// dropped here and an empty status is returned.
		if (backupSrvRefs.length == 0) {
			if (FWLog.LVL >= 4)
				FWLog.instance.debug(0, "No configurations to export found", null);
			return new MultiBackupStatus(new BackupStatus[0]);
		}

		try {
			synchronized (monitor) {
				executeBackup(backupSrvRefs, out, failOnError, results);
			}
		} catch (Exception ex) {
			if (FWLog.LVL >= 1)
				FWLog
						.instance
						.error(
								0,
								(NLS
										.fmt(
												"Error writing backup data to stream, bundle {0}",
												null)), ex);
			throw new BackupAdminException(ex);
		}
		if (FWLog.LVL >= 3)
			FWLog.instance.info(0, "Exporting configurations finished");
		return new MultiBackupStatus((BackupStatus[]) results
				.toArray(new BackupStatus[results.size()]));
	}

	private org.osgi.framework.ServiceReference[] getBackupServices(List bundles, List results) {
		List backupSrvRefs = new ArrayList();
		for (int i = 0; i < bundles.size(); i++) {
			Bundle current = (Bundle) bundles.get(i);
			if (current == null) {
				if (FWLog.LVL >= 4)
					FWLog.instance.debug(0, "The list of bundles to back up contains NULL", null);
				continue;
			}

			boolean found = false;
			org.osgi.framework.ServiceReference[] regged = current.getRegisteredServices();
			if (regged != null) {
				for (int j = 0; j < regged.length; j++) {
					if (regged[j] == null) {
						continue;
					}
					// Each registered service is fetched only to test its type, then released.
					// Refs for several providers of one bundle are all collected.
					Object service = bc.getService(regged[j]);
					if (service instanceof BackupProvider) {
						backupSrvRefs.add(regged[j]);
						found = true;
					}
					bc.ungetService(regged[j]);
				}
			}
			if (!found) {
				if (FWLog.LVL >= 2)
					FWLog.instance.warning(0,
							(NLS.fmt("Bundle {0} does not register a BackupService", current.getSymbolicName())),
								null);

				// Status 2 marks a bundle that registers no BackupProvider. Its version string
				// goes into the status, where a restore status would carry a data version.
				if (results != null) {
					results.add(new BackupStatus(current.getSymbolicName(), current
							.getVersion().toString(), 2, null));
				}
			}
		}
		return (org.osgi.framework.ServiceReference[]) backupSrvRefs
				.toArray(new org.osgi.framework.ServiceReference[backupSrvRefs.size()]);
	}

	private void executeBackup(org.osgi.framework.ServiceReference[] backupRefs, OutputStream out, boolean failOnError, List statusList)
			throws Exception {
		ZipOutputStream zout = null;
		Bundle bundle = null;
		try {
			zout = new ZipOutputStream(out);
			for (int i = 0; i < backupRefs.length; i++) {
				if (backupRefs[i] == null) {
					if(FWLog.LVL >= 4) FWLog.instance.debug(0, "Service has disappeared" ,null); 
					continue;
				}

				BackupProvider conf = (BackupProvider) bc.getService(backupRefs[i]);
				if (conf == null) {
					if(FWLog.LVL >= 4) FWLog.instance.debug(0, "Service has disappeared" ,null);
					continue;
				}

				bundle = backupRefs[i].getBundle();
				// The entry name joins the symbolic name and provider data version with one space;
				// restoreMatchingConfigurations splits it back on that space.
				String label = bundle.getSymbolicName() + " " + conf.getDataVersion();

				if(FWLog.LVL >= 4) FWLog.instance.debug(0, (NLS.fmt("Adding Entry: {0}", label)) ,null);
				ZipEntry e = new ZipEntry(label);
				zout.putNextEntry(e);

				// Providers write through this wrapper instead of zout directly.
				BackupOutputStream backs = new BackupOutputStream(zout);

				BackupStatus status = null;
				try {
					conf.backup(backs);
					status = new BackupStatus(bundle.getSymbolicName(), bundle
							.getVersion().toString(), 0, null);
				} catch (Exception ex) {
					status = new BackupStatus(bundle.getSymbolicName(), bundle.getVersion()
							.toString(), 1, ex);
					if (FWLog.LVL >= 1)
						FWLog.instance.error(0,
							(NLS.fmt("Error writing backup data to stream, bundle {0}",
									bundle.getSymbolicName() + " " + bundle.getVersion())), ex);
					if (failOnError) {
						return;
					}
				} finally {
					// The entry is closed and a status recorded even when the provider threw, so
					// the archive stays well formed. With failOnError the return at line 396 still
					// runs this block first, and finish() in the outer finally writes the central
					// directory for the entries written so far.
					zout.closeEntry();
					statusList.add(status);
					bc.ungetService(backupRefs[i]);
				}
			}
		} catch (Exception ex) {
			// Falls back to this framework bundle so the log names some bundle when the failure
			// happened before any provider was reached.
			if (bundle == null) {
				bundle = bc.getBundle();
			}
			if (FWLog.LVL >= 1)
				FWLog
						.instance
						.error(
								0,
								(NLS
										.fmt(
												"Error writing backup data to stream, bundle {0}",
												bundle == null ? "" : bundle
														.getSymbolicName()
														+ " "
														+ bundle.getVersion())),
								ex);
			throw ex;
		} finally {
			if (zout != null) {
				// finish() rather than close(): the zip trailer is written but the caller's
				// OutputStream stays open, as the backup methods document.
				zout.finish();
			}
		}
	}

	/**
	 * Restores the data for all configurable bundles in the framework from the
	 * provided <code>InputStream</code>.
	 *
	 * @param in the <code>InputStream</code> from which the  configurations
	 *        will be loaded
	 * @param failOnError if <code>true</code> the restore of an entry will
	 *        stop on the first error
	 * @return a <code>MultiBackupStatus</code> representing the statuses of each
	 *         executed restore with details of the errors during the restore.
	 * @throws com.zalnoren.mbs.services.backup.BackupAdminException if
	 *         fatal problem occurs (such as invalid data for example)
	 */
	public MultiBackupStatus restore(InputStream in, boolean failOnError)
			throws BackupAdminException {
		if (FWLog.LVL >= 3)
			FWLog.instance.info(0, "Importing configurations started");

		org.osgi.framework.ServiceReference[] cfgRefs = null;
		try {
			cfgRefs = bc.getAllServiceReferences(BackupProvider.class.getName(),
					null);
		} catch (InvalidSyntaxException ex) {
		}
		if (cfgRefs == null) {
			if (FWLog.LVL >= 4)
				FWLog.instance.debug(0, "No configurations to export found", null);
			return new MultiBackupStatus(new BackupStatus[0]);
		}
		List result = new ArrayList();

		try {
			synchronized (monitor) {
				executeImport(cfgRefs, in, failOnError, result);
			}
		} catch (Exception ex) {
			if (FWLog.LVL >= 1)
				FWLog
						.instance
						.error(
								0,
								(NLS
										.fmt("Error reading data from stream, bundle {0}", null)),
								ex);
			throw new BackupAdminException(ex);
		}
		if (FWLog.LVL >= 3)
			FWLog.instance.info(0, "Importing configurations finished");
		return new MultiBackupStatus((BackupStatus[]) result.toArray(new BackupStatus[result.size()]));
	}

	/**
	 * Restores the data for the provided bundles in the framework from the provided
	 * <code>InputStream</code>.<p>
	 *
	 * If the list of bundles is <code>null</code> a
	 * <code>IllegalArgumentException</code> will be thrown. If the list contains
	 * <code>null</code> it will be ignored.
	 *
	 * @param bundles a <code>List</code> of <code>Bundle</code> objects. Should not
	 *        be <code>null</code>.
	 * @param in the <code>InputStream</code> from which the configurations
	 *        will be loaded
	 * @param failOnError if <code>true</code> the restore of an entry will
	 *        stop on the first error
	 * @return a <code>MultiBackupStatus</code> representing the statuses of each
	 *         executed restore with details of the errors during the restore.
	 * @throws com.zalnoren.mbs.services.backup.BackupAdminException if
	 *         fatal problem occurs (such as invalid data for example)
	 */
	public MultiBackupStatus restore(List bundles, InputStream in, boolean failOnError)
			throws BackupAdminException {
		if (bundles == null) {
			throw new IllegalArgumentException("The list of bundles can not be null");
		}

		if (FWLog.LVL >= 3)
			FWLog.instance.info(0, "Importing configurations started");

		List result = new ArrayList();
		// Unlike the backup variant, an empty ref array is not short-circuited: the zip is still
		// read through, and each entry finds no match.
		org.osgi.framework.ServiceReference[] cfgRefs = getBackupServices(bundles, result);

		try {
			synchronized (monitor) {
				executeImport(cfgRefs, in, failOnError, result);
			}
		} catch (Exception ex) {
			if (FWLog.LVL >= 1)
				FWLog
						.instance
						.error(
								0,
								(NLS
										.fmt("Error reading data from stream, bundle {0}", null)),
								ex);
			throw new BackupAdminException(ex);
		}
		if (FWLog.LVL >= 3)
			FWLog.instance.info(0, "Importing configurations finished");
		return new MultiBackupStatus(
				(BackupStatus[]) result.toArray(new BackupStatus[result.size()]));
	}

	private void executeImport(org.osgi.framework.ServiceReference[] backupRefs, InputStream in, boolean failOnError, List statusList)
		throws Exception {

		ZipInputStream zin = null;
		String label = null;
		try {
			zin = new ZipInputStream(in);
			while (true) {
				ZipEntry e = null;
				try {
					if (FWLog.LVL >= 4)
						FWLog.instance.debug(0, "Trying to read data from stream", null);
					if ((e = zin.getNextEntry()) == null) {
						return;
					}
					if (FWLog.LVL >= 4)
						FWLog.instance.debug(0, (NLS.fmt("Reading entry {0}", e.getName())), null);
				} catch (Exception ex) {
					// Unreadable entry header: skip one byte and try again
					if (FWLog.LVL >= 4)
						FWLog.instance.debug(0, "Failed to read entry data", null);
					// available() on a ZipInputStream returns 0 only after the current entry
					// reaches EOF, so this is the end-of-data test for the resync loop.
					if (zin.available() == 0) {
						if (FWLog.LVL >= 4)
							FWLog.instance.debug(0, "EOF reached", null);
						zin.closeEntry();
						return;
					}
					try {
						zin.skip(1);
					} catch (Exception ex1) {
						if (FWLog.LVL >= 4)
							FWLog.instance.debug(0, "Failed to skip 1 byte", null);
						zin.closeEntry();
						return;
					}
					if (FWLog.LVL >= 4)
						FWLog.instance.debug(0, "Skipped 1 byte OK", null);
					continue;
				}

				label = e.getName();
				if (FWLog.LVL >= 4)
					FWLog.instance.debug(0, (NLS.fmt("Starting searching for entry: {0}", label)), null);
				restoreMatchingConfigurations(label, backupRefs, zin, failOnError, statusList);
				zin.closeEntry();
			}
		} catch (Exception ex) {
			if (FWLog.LVL >= 1)
				FWLog.instance.error(0, (NLS.fmt("Error reading data from stream, bundle {0}",
						label == null ? "" : label)), ex);
			throw ex;
		} finally {
			// Closing the zip stream also closes the caller's InputStream, so autoRestore's own
			// close afterwards does nothing more.
			zin.close();
		}
	}

	private void restoreMatchingConfigurations(String label, org.osgi.framework.ServiceReference[] refs,
			InputStream stream, boolean failOnError, List statusList) throws Exception {
		// Splits the entry name on single spaces only; exactly two tokens are accepted.
		StringTokenizer tokenizer = new StringTokenizer(label, " ", false);
		if(tokenizer.countTokens() != 2) {
			if (FWLog.LVL >= 2)
				FWLog.instance.warning(0, (NLS.fmt("Invalid label format: {0}", label)), null);
			return;
		}
		String labelName = tokenizer.nextToken();
		String labelDataVersion = tokenizer.nextToken();
		boolean matchFound = false;		
		for (int i = 0; i < refs.length; i++) {
			if (refs[i] == null) {
				continue;
			}
			BackupProvider conf = (BackupProvider) bc.getService(refs[i]);
			if (conf == null) {
				continue;
			}
			Bundle bundle = refs[i].getBundle();
			// Matching is by bundle symbolic name only; the data version from the label is passed
			// to the provider to decide compatibility. Several providers from one bundle may each
			// be offered the same entry.
			if (bundle.getSymbolicName().equals(labelName)) {
				BackupStatus status = null;
				try {
					// The provider reads straight from the shared zip stream. If it returns false
					// no status is recorded and the next matching provider reads from wherever the
					// previous one stopped, so a provider that consumes data and then returns
					// false leaves the stream advanced.
					if (conf.restore(stream, labelDataVersion)) {
						status = new BackupStatus(labelName, labelDataVersion, 0, null);
                		// Entry names are "<symbolicName> <dataVersion>", as written by
                		// executeBackup; a symbolic name that contains a space yields more than
                		// two tokens, so its entry is skipped with a warning on restore.
                		String crLabel = bundle.getSymbolicName() + " " + labelDataVersion;
                		if (FWLog.LVL >= 4)
                			FWLog.instance.debug(0, (NLS.fmt("Entry match for {0} found: {1}", label, crLabel)) ,null);
                		matchFound = true;					
					} else {
						// Skips status recording for this provider, but the finally block still
						// runs, so the service is ungot before the loop moves on.
						continue;
					}
				} catch (Exception ex) {
					if (FWLog.LVL >= 1)
						FWLog.instance.error(0, (NLS.fmt("Error reading data from stream, bundle {0}",
								bundle.getSymbolicName() + " " + bundle.getVersion())), ex);
					status = new BackupStatus(labelName, labelDataVersion, 1, ex);
					if (failOnError) {
						// With failOnError the remaining providers for this entry are not tried,
						// but executeImport still goes on to the next entry, so failOnError stops
						// work per entry, not for the whole restore.
						return;
					}
				} finally {
					if (status != null) {
						statusList.add(status);	
					}
					bc.ungetService(refs[i]);
				}
			}
		}
	    if (FWLog.LVL >= 4 && !matchFound) {
			FWLog.instance.debug(0, (NLS.fmt("No valid entry found: {0}", label)), null);
	    }
	}
}
