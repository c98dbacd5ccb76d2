/*
 * Restores bundle service data from a zip backup file when the framework starts on new or changed
 * storage, and writes a fresh backup to that same file whenever a local client connects to a
 * loopback port. At construction the zip's entries are indexed by name ("symbolicName
 * dataVersion"). As each BackupProvider service registers, serviceChanged matches its label, or
 * its alias labels, to an entry and streams that entry to the provider, optionally on a timed
 * worker thread. Restored labels are appended to a file in the bundle data area so a restart skips
 * them, and each attempt's status is appended to the admin's last-restore record. setBundleContext
 * must run before any service event, because it sets the context and loads the restored-label
 * list.
 */
package com.zalnoren.mbs.impl.framework.module.backupadmin;

import com.zalnoren.mbs.impl.framework.FWLog;
import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.backup.BackupStatus;
import com.zalnoren.mbs.services.backup.MultiBackupStatus;
import com.zalnoren.util.common.ThreadUtils;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.zipio.ProtectedEnumeration;
import com.zalnoren.util.zipio.ZipIOFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

class AutoBackupRestore implements ServiceListener {
	
	/**
	 * Default loopback port for the backup listener; the mbs.backupadmin.listener.port property
	 * overrides it.
	 */
	private static final int AUTO_BACKUP_PORT = 23174;
	
	/**
	 * A timeout of zero or less makes autoRestoreProvider run each provider on the calling thread
	 * with no time limit.
	 */
	private static final long DEFAULT_RESTORE_WAIT = 0;
	
	private static final String AUTO_RESTORE_TIMEOUT_PROPERTY = "mbs.backupadmin.autorestore.timeout";
	
	private long autoRestoreTimeout;
	
	private String autoBackupFile;
	
	private ZipFile autoBackupZf;
	
	private int backupListenerPort;
	
	private BackupAdminImpl backup;
	
	/**
	 * Labels already restored, one per line of entryDataFile; unset until setBundleContext runs,
	 * and null after stopAutoRestore.
	 */
	private List<String> restoreInfo;
	
	/**
	 * Maps zip entry name, expected as "symbolicName dataVersion", to its entry; null when nothing
	 * was loaded or the restore has stopped, which turns serviceChanged into a no-op.
	 */
	private Map<String, ZipEntry> entryMap;
	
	private File entryDataFile;
	
	/**
	 * Lock shared by serviceChanged and stopAutoRestore, so entryMap can't be cleared in the
	 * middle of a provider's restore.
	 */
	private Object monitor = new Object();
	
	private BundleContext bc;
	
	/**
	 * When true, a provider with no matching entry is still called with a null stream and its
	 * attempt is recorded.
	 */
	private boolean restoreOnNoData = Framework.getBoolean("mbs.backupadmin.autobackup.notifyOnNoData");
	private static final String ENTRY_DATA_FILENAME = "entries.bak";
	
	/**
	 * Maps a bundle symbolic name to a comma or space separated list of extra labels to search in
	 * the zip.
	 */
	private Properties aliases;
	
	private Thread autoBackupThread;
	private ServerSocket autoBackupSocket;
	/**
	 * Read by the listener thread on each loop pass and set by dispose.
	 */
	private volatile boolean isTerminated = false;
	
	private boolean autoBackupListenerDisabled = false;
	
	AutoBackupRestore(BackupAdminImpl backup, String file, Properties aliases) {
		this.autoBackupFile = file;
		this.backupListenerPort = Framework.getInt("mbs.backupadmin.listener.port", AUTO_BACKUP_PORT);
		this.autoRestoreTimeout = Framework.getLong(AUTO_RESTORE_TIMEOUT_PROPERTY, DEFAULT_RESTORE_WAIT);
		this.backup = backup;
		this.aliases = aliases;
		// Entries are loaded before the listener starts, so a backup request arriving on the
		// socket already sees entryMap and stops the restore first.
		readBackupEntries();
		this.autoBackupListenerDisabled = Framework.getBoolean("mbs.backupadmin.autobackup.restoreOnly", false);
		if(!autoBackupListenerDisabled) {
			runAutoBackupListener();
		}
	}

	public void setBundleContext(BundleContext bc) {
		this.bc = bc;
		// The restored-label file lives in the bundle's private data area; readRestoreInfo must
		// follow, because restoreServiceData reads restoreInfo without a null check.
		this.entryDataFile = bc.getDataFile(ENTRY_DATA_FILENAME);
		readRestoreInfo();
	}
	 
	private void readBackupEntries() {
		File f = null;
		if(autoBackupFile != null && (f = new File(autoBackupFile)).isFile()) {
			// Restore runs only on changed or empty storage, or when forced; otherwise entryMap
			// stays null and no provider is restored.
			if(!(Framework.storageChanged || Framework.getBoolean("mbs.backupadmin.autorestore.always") || 
					Framework.getBoolean("mbs.storage.empty"))) {
				return;
			}

			if(FWLog.LVL >= 3) {
				FWLog.instance.info(0L, NLS.fmt("Started loading restore data {0}", autoBackupFile));
			}
			//keep a ".bak" copy of the restore data file
			copyBackupData(f);
			entryMap = new HashMap<String, ZipEntry>();
			try {
				autoBackupZf = new ZipFile(f);
				// Every entry is indexed by name up front, so lookups by label need no further
				// scan of the zip; the enumeration is wrapped with the factory's entry count
				// limit.
				Enumeration<? extends ZipEntry> entries = (Enumeration<? extends ZipEntry>) new ProtectedEnumeration(
						autoBackupZf.entries(), ZipIOFactory.getEntryCountLimit());
				while(entries.hasMoreElements()) {
					ZipEntry ze = entries.nextElement();
					entryMap.put(ze.getName(), ze);
				}
			} catch(Exception e) {
				if(FWLog.LVL >= 1) {
					FWLog.instance.error(0L, NLS.fmt("Loading restore data failed", autoBackupFile),
							e);
				}
				// On any load failure the zip is closed and entryMap is reset to null, which
				// disables auto restore rather than working from a partial index.
				if(autoBackupZf != null)
					try {
						autoBackupZf.close();
					} catch(IOException ignore) {
					}
				entryMap = null;
			}
		}
	}
	
	private void runAutoBackupListener() {
		autoBackupThread = ThreadUtils.createThread(null, new Runnable() {
			public void run() {
				try {
					synchronized (this) {
						if(!isTerminated)
							autoBackupSocket = new ServerSocket(backupListenerPort, 1, InetAddress.getByAddress(new byte[] {127,0,0,1})); 
					}
				} catch(IOException ioe) {
					if(FWLog.LVL >= 1) {
						FWLog.instance.error(0L, 
								NLS.fmt("Failed to open BackupAdmin listener at port {0}",
								String.valueOf(backupListenerPort)), ioe);
					}
					// If the port can't be opened the thread ends and no backups are served, while
					// restore still works.
					return;
				}
				while(!isTerminated) {
					boolean failed = false;
					Socket s = null;
					OutputStream out = null;
					File f = null;
					try {
						// Each accepted connection acts only as a trigger: nothing is read from or
						// written to the socket, and it is closed once the backup file has been
						// stored.
						s = autoBackupSocket.accept();
						if(entryMap != null) {
							// A backup replaces the restore source, so any running auto restore is
							// stopped with clean set; the old file is deleted once the restore
							// side has also allowed it.
							stopAutoRestore(true);
						}
						// The backup is written to a sibling "_tmp" file first, so a failed backup
						// never overwrites the existing backup file.
						f = new File(autoBackupFile + "_tmp");
						File parent = f.getParentFile();
						if(parent != null && !parent.isDirectory()) {
							parent.mkdirs();
						}
						out = new FileOutputStream(f);
						MultiBackupStatus status = backup.backup0(out, false, null);
						// Status 1 marks a failed backup; the temp file is then deleted in the
						// finally block.
						if(status.getStatus() == 1) {
							if(FWLog.LVL >= 1) {
								FWLog.instance.error(0L, NLS.fmt("Backup initiated by listener failed {0}", 
										autoBackupFile), null);
							}
							failed = true;
						}
					} catch(Exception e) {
						// Closing the socket in dispose makes accept throw; with isTerminated set
						// this is the normal exit and is not logged as a failure.
						if(!isTerminated) {
							if(FWLog.LVL >= 1) {
								FWLog.instance.error(0L, NLS.fmt("Backup initiated by listener failed {0}", 
										autoBackupFile), e);
							}
							failed = true;
						}
					} finally {
						if(out != null) {
							try {
								out.close();
							} catch(IOException ignore) {
							}
						}
						if(f != null && f.isFile()) {
							if(failed) {
								if(!f.delete()) {
									f.deleteOnExit();
								}
							} else {
								File target = new File(autoBackupFile);
								// Tries a plain rename first; if that fails, it deletes the target
								// and renames again.
								if(!f.renameTo(target) && !(target.delete() && f.renameTo(target))) {
									if(FWLog.LVL >= 1) {
										FWLog.instance.error(0L, NLS.fmt("Failed to store backup initiated by listener {0}", 
												autoBackupFile), null);
									}
								}
							}
						}
						if(s != null) {
							try {
								s.close();
							} catch(IOException ignore) {
							}
						}
					}
				}
			}
		}, "Auto Backup Listener thread");
		autoBackupThread.start();
	}
	
	/**
	 * Restores one provider whose label is "symbolicName dataVersion". It collects candidate
	 * entries and tries them in order until one is accepted, recording each attempt's status and
	 * firing framework events. Runs under monitor, as called from serviceChanged.
	 */
	private void restoreServiceData(String label, Object backupAliases, BackupProvider provider, Bundle b) {
		if(restoreInfo.contains(label)) {
			if(FWLog.LVL >= 2) {
				FWLog.instance.warning(0L, NLS.fmt("Entry {0} has been restored already", label),
						null);
			}
			return;
		}
		StringTokenizer token = new StringTokenizer(label, " ", false);
		// Exactly two space-separated tokens are required, since the part before the space is used
		// as the bundle name and the rest as the data version.
		if(token.countTokens() != 2) {
			if(FWLog.LVL >= 2) {
				FWLog.instance.warning(0L, NLS.fmt("Invalid label format: {0}", label), null);
			}
			return;
		}

		List labels = findLabels(backupAliases, b.getSymbolicName(), label, token);
		if(labels.size() == 0) {
			if(FWLog.LVL >= 2) {
				FWLog.instance.warning(0L, NLS.fmt("No entries found for bundle {0}", label), null);
			}
			// The bundle name is the text before the first space, e.g. "com.x.app 1.2" gives
			// "com.x.app".
			String bundleName = label.substring(0, label.indexOf(' '));
			if(restoreOnNoData) {
				BackupStatus status = null;
				Framework.events.frameworkEvent(new FrameworkEvent(79110004, b, null)); 
				// A null stream and a null version tell the provider there is no stored data for
				// it.
				ParameterData resultData = autoRestoreProvider(provider, null, null);
				if(resultData == null) { //operation interrupted
					if(FWLog.LVL >= 2) {
						FWLog.instance.warning(0L, NLS.fmt("Auto restore for provider {0} is taking too much time!", 
								provider), null);
					}
					status = new BackupStatus(bundleName, null, 1, null);
				} else if(resultData.status.getStatus() == 0 && resultData.result) {
					status = new BackupStatus(bundleName, null, 0, null);
				} else {
					status = new BackupStatus(bundleName, null, 1, resultData.status.getCause());
					if(FWLog.LVL >= 1) {
						FWLog.instance.error(0L, NLS.fmt("Auto restore service data for {0} failed", label),
								resultData.status.getCause());
					}
				}
				// The label is persisted but not added to restoreInfo, so it is skipped after a
				// restart but does not count toward the in-memory completion check.
				writeRestoreInfoEntry(label);
				updateBARestoreStatus(status);
				//notify for restore attempt
				Framework.events.frameworkEvent(new FrameworkEvent(((status != null && 
						status.getStatus() != 0) 
						? 79110006 
						: 79110005), b, null));
			}
			return;
		}
		ZipEntry ze = null;
		for(int i = 0; i < labels.size(); i++) {
			String entryLabel = (String) labels.get(i);
			// Once one candidate has been accepted, label is in restoreInfo and the remaining
			// candidates are skipped.
			if(restoreInfo.contains(label)) {
				break;
			} else if(restoreInfo.contains(entryLabel)) {
				if(FWLog.LVL >= 2) {
					FWLog.instance.warning(0L, NLS.fmt("Entry {0} has been restored already", entryLabel), null);
				}
			} else {
				// The version passed to the provider is the entry's own, which may differ from the
				// provider's, e.g. entry "com.x.app 1.0" offered to a provider at version 2.0.
				ze = entryMap.get(entryLabel);
				InputStream in = null;
				BackupStatus status = null;
				//notify first
				Framework.events.frameworkEvent(new FrameworkEvent(79110004, b, null));
				String bundleName = entryLabel.substring(0, entryLabel.indexOf(' '));
				try {
					in = ZipIOFactory.protectStreamIfNeeded(autoBackupZf.getInputStream(ze));
					ParameterData resultData = autoRestoreProvider(provider, in,
							entryLabel.substring(entryLabel.indexOf(' ') + 1));
					if(resultData == null) { //operation interrupted
						if(FWLog.LVL >= 2) {
							FWLog.instance.warning(0L, NLS.fmt("Auto restore for provider {0} is taking too much time!", 
									provider), null);
						}
						status = new BackupStatus(bundleName, null, 1, null);
					} else if(resultData.status.getStatus() == 0) {
						// Only an accepted result marks the label restored; a refusal still yields
						// status 0, and the loop then tries the next candidate.
						if(resultData.result) {
							restoreInfo.add(label);
							writeRestoreInfoEntry(label);
							if(FWLog.LVL >= 3) {
								FWLog.instance.info(0L, NLS.fmt("Service data restored for {0}", label));
							}
						} else if(FWLog.LVL >= 2) {
							FWLog.instance.warning(0L, 
									NLS.fmt("Provider {0} did not accept data version {1}", label,
									entryLabel.substring(entryLabel.indexOf(' ') + 1)), null);
						}
						status = new BackupStatus(bundleName, null, 0, null);
					} else {
						status = new BackupStatus(bundleName, null, 1, resultData.status.getCause());
						if(FWLog.LVL >= 1) {
							FWLog.instance.error(0L, NLS.fmt("Auto restore service data for {0} failed", label),
									resultData.status.getCause());
						}
					}
				} catch(Exception e) {
					status = new BackupStatus(bundleName, null, 1, e);
					if(FWLog.LVL >= 1) {
						FWLog.instance.error(0L, NLS.fmt("Auto restore service data for {0} failed", label), e);
					}
				} finally {
					if(in != null) {
						try {
							in.close();
						} catch(IOException ignore) {
						}
					}
					// Runs even after an exception, so failed attempts also append a status and
					// fire a completion event.
					updateBARestoreStatus(status);
					//notify
					Framework.events.frameworkEvent(new FrameworkEvent(
							(status.getStatus() == 0) ? 
									79110005 : 79110006,
									b, null));
				}
			}
		}
		// Compares counts only: e.g. a zip of three entries stops the restore once three labels
		// are recorded, whatever those labels are. cleanAllowed1 records that the restore has
		// finished; the file is deleted now only if cleanAutoBackupFile was already called.
		if(entryMap.size() == restoreInfo.size()) {
			boolean clean = false;
			synchronized (this) {
				cleanAllowed1 = true;
				clean = cleanAllowed2;
			}
			stopAutoRestore(clean);
			
		}
	}
	
	/**
	 * Ends auto restore once; later calls return at the null entryMap check. The listener is
	 * removed first to stop new events, and clearing entryMap under monitor waits for any restore
	 * still running in serviceChanged.
	 */
	void stopAutoRestore(boolean clean) {
		if(entryMap == null) {
			return;
		}
		bc.removeServiceListener(this);
		synchronized (monitor) {
			entryMap = null;
		}
		restoreInfo = null;
		// The restored-label file only matters while a restore is pending, so it is removed here;
		// deleteOnExit retries if deletion fails now.
		if(!entryDataFile.delete()) {
			entryDataFile.deleteOnExit();
		}
		try {
			autoBackupZf.close();
		} catch(IOException ignore) {
		}
		if(clean) {
			cleanAutoBackupFile();
		}
	}

	/**
	 * Deletion handshake: cleanAllowed1 is set when the restore has covered all entries and
	 * cleanAllowed2 when cleanAutoBackupFile is called; the file is deleted only when both are
	 * set, whichever comes last.
	 */
	private volatile boolean autoBackupFileDeleted = false;
	private volatile boolean cleanAllowed1 = false;
	private volatile boolean cleanAllowed2 = false;
	/**
	 * Deletes the backup zip at most once. A call made before the restore finishes only records
	 * permission, and the deletion then happens through stopAutoRestore when the entry count is
	 * reached.
	 */
	public void cleanAutoBackupFile() {
		if(this.autoBackupFileDeleted) {
			return;
		}
		synchronized (this) {
			cleanAllowed2 = true;	
			if( !cleanAllowed1) {
				return;
			}
			if(!this.autoBackupFileDeleted) {
				File f = new File(autoBackupFile);
				if(!f.delete()) {
					if(FWLog.LVL >= 1) {
						FWLog.instance.error(0L, NLS.fmt(
								"Failed to delete auto restore file {0}, restore will be performed again on restart!",
								autoBackupFile), null);
					}
					// deleteOnExit retries the removal when the JVM exits.
					f.deleteOnExit();
				} else {
					if(FWLog.LVL >= 3) {
						FWLog.instance.info(0L, NLS.fmt("Autobackup file {0} successfully deleted", f.toString()));
					}
				}
					
				if(FWLog.LVL >= 3) {
					FWLog.instance.info(0L, "Auto Restore operation stopped");
				}
				autoBackupFileDeleted = true;
			}			
		}
	}
	
	/**
	 * Builds the candidate entry names from the exact label (logging when it is missing), then
	 * from each label in the service's alias property (a String split on commas or spaces, or a
	 * String[]), then from the aliases table entry for the symbolic name. The result may list the
	 * same key more than once.
	 */
	private List<String> findLabels(Object backupAliases, String symbolicName, String labelName, StringTokenizer token) {
		List<String> result = new ArrayList<String>();
		findLabels(labelName, token, result, true);
		if(backupAliases instanceof String) {
			StringTokenizer als = new StringTokenizer((String) backupAliases, ", ", false);
			while(als.hasMoreTokens()) {
				findLabels(als.nextToken(), null, result, false);
			}
		} else if(backupAliases instanceof String[]) {
			String[] als = (String[]) backupAliases;
			for(String label: als) {
				findLabels(label, new StringTokenizer(label, " ", false), result, false);
			}
		}
		if(symbolicName != null) {
			String str = aliases != null ? (String) aliases.get(symbolicName) : null;
			if(str != null) {
				StringTokenizer tokenizer = new StringTokenizer(str, ", ", false);
				while(tokenizer.hasMoreTokens()) {
					findLabels(tokenizer.nextToken().trim(), null, result, false);
				}
			}
		}
		return result;
	}
	
	/**
	 * Adds the label itself when it is an entry name; otherwise adds every two-token entry whose
	 * name starts with the label's first token plus a space. E.g. "com.x.app 3.0" with entries
	 * "com.x.app 1.0" and "com.x.app 2.0" yields both, in HashMap iteration order; an alias given
	 * without a version matches every version.
	 */
	private void findLabels(String label, StringTokenizer token, List<String> result, boolean strict) {
		if(token == null) {
			token = new StringTokenizer(label, " ", false);
		}
		if(!(entryMap.containsKey(label))) {
			if(strict && FWLog.LVL >= 2) {
				FWLog.instance.warning(0L, 
						NLS.fmt("No cached entry found for {0}, will search for other data version", label),null);
			}
			String name = token.nextToken();
			Iterator<String> it = entryMap.keySet().iterator();
			String target = name + " ";
			while(it.hasNext()) {
				String key = it.next();
				token = new StringTokenizer(key, " ", false);
				if(token.countTokens() != 2) {
					if(FWLog.LVL >= 2) {
						FWLog.instance.warning(0L, NLS.fmt("Invalid label format: {0}", key), null);
					}
				} else if(key.startsWith(target)) {
					result.add(key);
				}
			}
		} else {
			result.add(label);
		}
	}
	
	//appends a restored label to the restore info file
	private void writeRestoreInfoEntry(String label) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(entryDataFile, true);
			// Uses the platform default charset, the same one readRestoreInfo reads lines back
			// with.
			fos.write((label + "\n").getBytes());
		} catch(Exception exc) {
			if(FWLog.LVL >= 1) {
				FWLog.instance.error(0L,
						NLS.fmt("Error while writing restore info for entry {0}", label),
						exc);
			}
		} finally {
			if(fos != null) {
				try {
					fos.close();
				} catch(IOException ignore) {
				}
			}
		}
	}
	
	private void readRestoreInfo() {
		// A missing or unreadable file leaves the list empty or partly filled, so the entries it
		// lacks are restored again.
		restoreInfo = new ArrayList<String>();
		if(entryDataFile != null && entryDataFile.isFile()) {
			if(FWLog.LVL >= 4 && FWLog.backupAdmin) {
				FWLog.instance.debug(0L, "Started loading restore info", null);
			}
			BufferedReader in = null;
			try {
				in = new BufferedReader(new FileReader(entryDataFile));
				String line = null;
				while((line = in.readLine()) != null) {
					restoreInfo.add(line);
				}
			} catch(Exception exc) {
				if(FWLog.LVL >= 1) {
					FWLog.instance.error(0L, "Error while reading restore info", exc);
				}
			} finally {
				if(in != null) {
					try {
						in.close();
					} catch(IOException ignore) {
					}
				}
			}
			if(FWLog.LVL >= 4 && FWLog.backupAdmin) {
				FWLog.instance.debug(0L, "Finished loading restore info", null);
			}
		} else { 
			if(FWLog.LVL >= 3) {
				FWLog.instance.info(0L,
						NLS.fmt("No restore entry info file {0} from an incomplete auto restore procedure found. A complete auto restore process will be performed.",
								(entryDataFile == null) ? "<unknown file>" : entryDataFile.toString()));
			}
		}
	}
	
	private void copyBackupData(File f) {
		// The copy sits beside the source as name.bak and is overwritten on each load; a copy
		// failure is only logged.
		File bak = new File(f.getParentFile(), f.getName() + ".bak");
		OutputStream out = null;
		InputStream in = null;
		try {
			in = new FileInputStream(f);
			out = new FileOutputStream(bak);
			byte[] buf = new byte[2048];
			int read = -1;
			while((read = in.read(buf)) != -1) {
				out.write(buf, 0, read);
			}
		} catch(Exception e) {
			if(FWLog.LVL >= 1) {
				FWLog.instance.error(0L, NLS.fmt("Failed to copy auto restore file {0} to {1}", f, bak), null);
			}
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch(IOException ignore) {
				}
			}
			if(out != null) {
				try {
					out.close();
				} catch(IOException ignore) {
				}
			}
		}
	}

	public void serviceChanged(ServiceEvent evt) {
		// Only registrations start a restore; all other event types are ignored.
		if(evt.getType() == ServiceEvent.REGISTERED) {
			ServiceReference sRef = evt.getServiceReference();
			String labelName = null;
			try {
				// The lock is held for the whole restore, so stopAutoRestore can't clear entryMap
				// or close the zip mid-read.
				synchronized (monitor) {
					if(entryMap == null) {
						return;
					}
					BackupProvider provider = (BackupProvider) bc.getService(sRef);
					// The label uses the same format as the zip entry names: symbolic name, a
					// space, then the provider's data version.
					labelName = new StringBuilder().append(sRef.getBundle().getSymbolicName())
							.append(' ').append(provider.getDataVersion()).toString();
					restoreServiceData(labelName, sRef.getProperty("mbs.backupadmin.provider.aliases"), 
							provider, evt.getServiceReference().getBundle());
				}
			} catch(Throwable t) {
				if(FWLog.LVL >= 2) {
					FWLog.instance.error(0L, NLS.fmt(
							"Auto restoring of data failed in BackupProvider of bundle {0}", labelName), t);
				}
			} finally {
				if(sRef != null)
					bc.ungetService(sRef);
			}
		}
	}

	/**
	 * Appends s to the admin's last-restore record by copying into an array one element longer
	 * (e.g. 2 statuses become 3), then persists it; a null status is ignored.
	 */
	private void updateBARestoreStatus(BackupStatus s) {
		if(s == null)
			return;
		if(backup.lastRestore != null) {
			BackupStatus[] list = backup.lastRestore.getList();
			BackupStatus[] newList = new BackupStatus[list.length + 1];
			System.arraycopy(list, 0, newList, 0, list.length);
			newList[newList.length - 1] = s;
			backup.lastRestore = new MultiBackupStatus(newList);
			backup.persistStatus(backup.lastRestore, "lastRestore.st");
		} else {
			backup.lastRestore = new MultiBackupStatus(new BackupStatus[] {s});
			backup.persistStatus(backup.lastRestore, "lastRestore.st");
		}
	}
	
	/**
	 * Runs the provider's restore and returns its ParameterData, or null when the timeout elapsed
	 * before it finished. With autoRestoreTimeout at or below zero it runs on the calling thread;
	 * otherwise it runs on a fresh BackupProcessor thread that is closed afterward.
	 */
	private ParameterData autoRestoreProvider(BackupProvider provider, InputStream in, String dataVersion) {
		if(autoRestoreTimeout <= 0) {
			ParameterData data = new ParameterData(provider, in, dataVersion);
			BackupProcessor.processProviderAutoRestore(data);
			return data;
		}
		Object restoreListener = new Object();
		BackupProcessor autoRestoreProc = new BackupProcessor(restoreListener);
		autoRestoreProc.start();
		try {
			// The lock is taken before the work is queued; since notify needs this same monitor,
			// the processor's wake-up can't be sent until wait releases it.
			synchronized (restoreListener) {
				ParameterData data = autoRestoreProc.addBackupProvider(provider, in, dataVersion);
				for(long rem = autoRestoreTimeout; rem > 0; ) {
					long startAt = Time.getTick();
					try {
						restoreListener.wait(rem);
					} catch(InterruptedException ignore) {
					}
					// Subtracts the elapsed ticks plus 10, so even a spurious wake-up shrinks the
					// budget, e.g. 5000 with a 1200-tick wait leaves 3790.
					rem -= (Time.getTick() - startAt + 10);
					if(data.operationFinished) {
						return data;
					} else {
						if(rem <= 0) {
							// On timeout the processor thread is interrupted, and returning null
							// reports the timeout to the caller.
							backup.interruptThread(autoRestoreProc);
							return null;
						}
					}
				}
				return null;
			}
		} finally {
			autoRestoreProc.close();
			autoRestoreProc = null;
			restoreListener = null;
		}
	}

	/**
	 * Stops service events and the listener thread; closing the socket unblocks accept, so the
	 * loop sees isTerminated and exits.
	 */
	void dispose() {
		synchronized (this) {
			bc.removeServiceListener(this);
			isTerminated = true;
			if(autoBackupSocket != null) {
				try {
					autoBackupSocket.close();
				} catch(Exception e) {
				}
				autoBackupThread = null;
			}
		}
	}
}
