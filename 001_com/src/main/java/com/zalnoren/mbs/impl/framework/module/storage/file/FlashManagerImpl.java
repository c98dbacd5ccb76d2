package com.zalnoren.mbs.impl.framework.module.storage.file;

import com.zalnoren.mbs.framework.flash.FileListener;
import com.zalnoren.mbs.framework.flash.FlashManager;
import com.zalnoren.mbs.framework.security.AbstractPEA;
import com.zalnoren.mbs.impl.framework.BundleImpl;
import com.zalnoren.mbs.impl.framework.FWLog;
import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.mbs.impl.framework.FwImplAccess;
import com.zalnoren.mbs.impl.framework.PrivThManagerImpl;
import com.zalnoren.mbs.impl.framework.module.resman.ResManAccess;
import com.zalnoren.mbs.impl.framework.module.storage.Util;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.Bundle;

/**
 * Background thread that copies files staged in RAM back to their place under the storage root.
 * Producers queue SaveUnits under this object's monitor and the run loop drains them one at a
 * time.
 */
final class FlashManagerImpl extends Thread implements FlashManager {
	// StorageImpl instance
	static StorageImpl storage;

	// define if old files waiting to be flushed should be replaced from new
	// files with same path waiting too
	private boolean replace = Framework.getBoolean("mbs.storage.flashmgr.replace");

	// List of all files that still need to be saved to flash
	private Vector all = new Vector(15);

	// true if thread is waiting for elements
	private boolean waiting = false;

	// true if flush thread is active
	boolean go = true;

	// true if flush thread has been started
	boolean started = false;

	// provides mapping file->storage root
	Hashtable fileMap;

	// Create saver thread
	FlashManagerImpl(StorageImpl storage) {
		super("FlashManager Thread");
		FlashManagerImpl.storage = storage;
		setPriority(Thread.MIN_PRIORITY + 1);
	}

	// index, that will be used to create names of file in ram (so that every
	// file has unique name in ram)
	private static long index = 0;

	/**
	 * Queues a RAM file to be written back. When replace is true a private copy is taken first, so
	 * later writes to the RAM file do not change what gets flushed. Failures while queueing are
	 * logged and not rethrown.
	 */
	void flushFile(File file, FileListener listener, boolean replace, BundleVersionRec bvr, int subJarIndex) {
		long startup = FWLog.storage ? Time.getTick() : 0;
		// Work is done in the system resource context, and the caller's context is restored at the
		// end, also when a RuntimeException or Error escapes.
		Object oldSpace = Framework.resmanEnabled
				? Framework.resManAccess.switchToContext(ResManAccess.SYS_CONTEXT)
				: null;
		try {
			char[] relativeNameArray = getRelativeNameArray(file, StorageImpl.ramDir, false);
			if (file.isFile()) {
				long tmpIndex;
				synchronized (this) {
					// The counter is shared by all callers, so each copy gets a distinct suffix,
					// for example name + DELIMITER + 7.
					tmpIndex = index++;
				}
				try {
					File tmp;
					if (replace) {
						tmp = new File(file.getAbsolutePath() + StorageImpl.DELIMITER + tmpIndex);
						Util.saveFile(new FileInputStream(file), new FileOutputStream(tmp));
					} else {
						tmp = file;
					}

					if (StorageImpl.flatRAM) {
						// In flat RAM layout nested paths are flattened with DELIMITER, so the
						// first separator or separators are restored here to rebuild the
						// flash-side path.
						switch (relativeNameArray[0]) {
							case 'b' :// bundle_* bundle_<id>/xxx
								if (relativeNameArray.length > 7) {
									// For a "bundle_<id>" prefix, position 7 is the character
									// right after "bundle_".
									relativeNameArray[7] = File.separatorChar;
								}
								break;
							case 'd' : // data/xxx or data/bundle-<id>/xxx or
								// data/conf/bundle-<xxx>/
								// count number of / and replace corr occurences
								if (relativeNameArray.length > 4) {
									// For a "data" prefix followed by a "b", the character at
									// position 5 is dropped and position 4 becomes a separator, so
									// the array shrinks by one.
									if (relativeNameArray[4] == 'b') {
										// dbundle-
										char[] array = new char[relativeNameArray.length - 1];
										System.arraycopy(relativeNameArray, 0, array, 0, 4);
										array[4] = File.separatorChar;
										System.arraycopy(relativeNameArray, 6, array, 5,
												relativeNameArray.length - 6);
										relativeNameArray = array;
									} else {
										int i = relativeNameArray.length;
										while (i-- > 0) {
											if (relativeNameArray[i] == StorageImpl.DELIMITER) {
												relativeNameArray[i] = File.separatorChar;
											}
										}
									}
								}
								break;
							default :
						}
					}

					String relativeName = new String(relativeNameArray);

					// A storage root registered for this file takes precedence, and the entry is
					// consumed so that it is used only once.
					String storageRoot = (String) fileMap.get(file);

					if (storageRoot == null) {
						// is it bundle file
						int index = (relativeNameArray[0] == 'd') ? 5 : -1;
						if (index > -1) {
							// digits are read from index, and checkIndex tracks the same position
							int checkIndex = index;
							long bid = 0;
							while (checkIndex < relativeNameArray.length
									&& relativeNameArray[checkIndex] != File.separatorChar) {
								if (relativeNameArray[checkIndex] > '9' || relativeNameArray[checkIndex] < '0') {
									bid = 0;
									break;
								} else {
									// Digits are accumulated left to right, so "12" gives 1*10+2 =
									// 12. Any non-digit resets bid to 0, and then no bundle root
									// is looked up.
									bid = bid * 10 + (relativeNameArray[index++] - '0');
									checkIndex++;
								}
							}
							// The id must be positive, and a separator must follow the digits,
							// before the bundle's own storage root is used.
							if (bid > 0 && checkIndex < relativeNameArray.length) {
								BundleImpl bundle = (BundleImpl) StorageImpl.bc.getBundle(bid);
								if (bundle != null) {
									storageRoot = ((BundleRec) FwImplAccess.getStorageInfo(bundle)).storageRoot;
								}
							}
						}
					} else {
						fileMap.remove(file);
					}

					synchronized (this) {
						// add new element
						if (addElement(storageRoot, relativeName, listener, tmp, replace, bvr, subJarIndex)) {
							if (waiting) {
								try {
									notifyAll(); // notify thread, if some
								}
								// elements are added to flush
								// list
								catch (Exception exc) {
								}
							}
						}
					}
				} catch (Exception exc) {
					if (FWLog.LVL >= 2) {
						FWLog.instance.warning(0, "Problem while flushing", exc);
					}
				}
			}
			if (FWLog.storage) {
				startup = Time.getTick() - startup;
				FWLog.instance.measure(NLS.fmt(
						"[Flash Manager Service] Request to add file for flushing: {0} -> {1}",
						file.getAbsolutePath(), String.valueOf(startup)), false);
			}
		} catch (RuntimeException rte) {
			if (FWLog.LVL >= 1) {
				FWLog.instance.error(0, "Runtime error while flushing file", rte);
			}
			throw rte;
		} catch (Error err) {
			if (FWLog.LVL >= 1) {
				FWLog.instance.error(0, "Error while flushing! Flushing is terminated.", err);
			}
			// An Error is rewrapped as a RuntimeException carrying only its text, so the original
			// stack trace is not passed to the caller.
			throw new RuntimeException(err.toString());
		} finally {
			if (oldSpace != null) {
				Framework.resManAccess.switchToContext(oldSpace);
			}
		}
	}

	/**
	 * Adds element - called only within synchronized block. If an
	 * element with specified properties is already added, only its
	 * temp file is replaced.
	 * flush thread should not run simultaneously with it
	 */
	private boolean addElement(String storageRoot, String relativeName, FileListener listener, File tmp,
			boolean replace, BundleVersionRec bvr, int subJarIndex) {
		// Replace
		if (this.replace && replace) {
			SaveUnit one;
			for (int t = 0; t < all.size(); t++) {
				one = (SaveUnit) all.elementAt(t);
				if (one.relativeName.equals(relativeName) && one.listener == listener
						&& one.dataFile == replace) {
					// remove old temp
					if (!one.tmp.delete()) {
						// If the superseded temp copy cannot be deleted now, it is handed to
						// storage for later cleanup.
						storage.addGarbage(one.tmp);
					}
					one.tmp = tmp;
					return false;
				}
			}
		}

		// Add new unit to list
		all.addElement(new SaveUnit(storageRoot, relativeName, listener, tmp, replace, bvr, subJarIndex));
		return true;
	}

	// returns the path of the file relative to the root (or to the bundle's
	// own storage root if allowed and the file is not under the root)
	static char[] getRelativeNameArray(File file, String root, boolean toCheckExternalStorageRoot) {
		// The path is canonicalised so that the prefix test against root is not fooled by "..",
		// links or mixed spellings.
		String fullName = StorageImpl.getCanonicalPath(file);
		if (!fullName.startsWith(root)) {
			boolean throwException = true;
			if (toCheckExternalStorageRoot) {
				Bundle[] bundles = StorageImpl.bc.getBundles();
				BundleRec brec;
				// start from 1 in order to escape system bundle (id=0)
				for (int b = 1; b < bundles.length; b++) {
					brec = (BundleRec) FwImplAccess.getStorageInfo((BundleImpl) bundles[b]);
					if (brec.storageRoot != null && fullName.startsWith(brec.storageRoot)) {
						throwException = false;
						root = brec.storageRoot;
						break;
					}
				}
			}
			if (throwException) {
				throw new IllegalArgumentException(NLS.fmt("{0} should be under root {1}", fullName, root));
			}
		}

		// The result starts right after the root prefix. With root "/r/" and file "/r/a/b" the
		// result is "a/b".
		char[] array = new char[fullName.length() - root.length()];
		fullName.getChars(root.length(), fullName.length(), array, 0);
		return array;
	}

	// //////////////////////////////////
	// interface FlashManager implementation
	// //////////////////////////////////

	/**
	 * Flush the specified file.
	 * @param file the file to flush.
	 * @param listener the notification listener.
	 */
	public void flushFile(File file, FileListener listener) {
		// Marks the current thread for the privileged-thread manager, and the finally block always
		// unmarks it.
		Thread th = PrivThManagerImpl.markCurrent0();
		try {
			if (Framework.useDoPrivileged) {
				try {
					// In privileged mode failures are only logged, so the caller gets no signal
					// that queueing failed.
					pea.doPrivileged(METHOD_FLUSH_FILE, file, listener);
				} catch (Exception e) {
					if (FWLog.LVL >= 2) {
						FWLog.instance.warning(0, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
					}
				}
			} else {
				flushFile(file, listener, true, null, -1);
			}
		} finally {
			if (th != null) {
				PrivThManagerImpl.unmark0(th);
			}
		}
	}

	/**
	 * Returns a file in the RAM on the base of an existing file on a flash file system.
	 * @param file the flash file that will be copied in RAM.
	 * @return the copied file in RAM.
	 */
	public File getFile(File file) {
		Thread th = PrivThManagerImpl.markCurrent0();
		try {
			if (!Framework.useDoPrivileged) {
				// Returns null on any failure rather than throwing.
				return getFile0(file);
			} else {
				try {
					return (File) pea.doPrivileged(METHOD_GET_FILE, file, null);
				} catch (Exception e) {
					if (FWLog.LVL >= 2) {
						FWLog.instance.warning(0, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
					}
					return null;
				}
			}
		} finally {
			if (th != null) {
				PrivThManagerImpl.unmark0(th);
			}
		}
	}

	/**
	 * Non privileged implementation of getFile
	 */
	private File getFile0(File file) {
		long startup = FWLog.storage ? Time.getTick() : 0;
		// Files under an external bundle storage root are accepted here as well, and their name is
		// taken relative to that root.
		char[] relativeNameArray = getRelativeNameArray(file, StorageImpl.dir, true);
		if (StorageImpl.flatRAM) {
			int i = relativeNameArray.length;
			while (i-- > 0) {
				if (relativeNameArray[i] == File.separatorChar) {
					// In flat RAM layout every separator becomes DELIMITER, so the whole relative
					// path turns into a single file name in ramDir.
					relativeNameArray[i] = StorageImpl.DELIMITER;
				}
			}
		}
		String relativeName = new String(relativeNameArray);
		FileInputStream fis;
		FileOutputStream fos;
		try {
			String newName = StorageImpl.ramDir + relativeName;
			File ramFile = new File(newName);

			if (!file.exists()) {
				// If only the ".tmp" leftover of an interrupted save exists, it is renamed into
				// place first so that its content is picked up.
				File tmp = new File(file.getAbsolutePath() + ".tmp");
				if (tmp.exists()) {
					tmp.renameTo(file);
				}
			}

			// make dirs for ram file
			int index = newName.lastIndexOf(File.separatorChar);
			if (index != -1) {
				File parentDir = new File(newName.substring(0, index));
				// The fallback mkdirs runs only on the skelmir platform when File.mkdirs fails.
				if (!parentDir.exists() && !parentDir.mkdirs() && StorageImpl.skelmir) {
					StorageImpl.mkdirs(parentDir);
				}
			}

			// save file in ram
			if (file.exists()) {// don't create a file if the source one doesn't exist
				if (file.isDirectory()) {
					if (!ramFile.mkdirs() && StorageImpl.skelmir) {
						StorageImpl.mkdirs(ramFile);
					}
				} else {
					fis = new FileInputStream(file);
					fos = new FileOutputStream(ramFile);
					Util.saveFile(fis, fos);
				}
			}

			if (FWLog.storage) {
				startup = Time.getTick() - startup;
				FWLog.instance.measure(NLS.fmt(
						"[Flash Manager Service] Reading file from flash in ram: {0} -> {1}",
						file.getAbsolutePath(), String.valueOf(startup)), false);
			}

			// A ramFile is returned even when the source did not exist. In that case nothing was
			// created at that path.
			return ramFile;

		} catch (Exception exc) {
			if (FWLog.LVL >= 1) {
				FWLog.instance.error(0, "Problems with getting file", exc);
			}
			return null;
		}
	}

	/** Refill loop */
	public void run() {
		while (go) {
			try {
				synchronized (this) {
					// If list is zero - do nothing & wait
					while (all.size() == 0) {
						if (!go) {
							return;
						}

						try {
							waiting = true;
							wait();
							waiting = false;
						} catch (InterruptedException exc) {
						}
					}
				}

				while (true) {
					SaveUnit element;
					synchronized (this) {
						// break if no more job
						if (all.size() == 0) {
							break;
						}
						// retrieve next element to save
						element = (SaveUnit) all.elementAt(0);
						// The unit is taken out under the lock, but the copy happens outside it,
						// so producers are not blocked during I/O.
						all.removeElementAt(0);
					}

					// A unit whose temp file is gone is dropped without a notification.
					if (!element.tmp.exists()) {
						continue;
					}

					long startup = FWLog.storage ? Time.getTick() : 0;

					// retrieve flash file
					String newName = (element.storageRoot != null ? element.storageRoot : StorageImpl.dir)
							+ element.relativeName;
					File flashFile = new File(newName);

					// temp file name
					String tmpName = newName.concat(".tmp");

					// The temp name depends on whether the target exists: ".tmp" if it does,
					// ".tmp1" if it does not. getFile0 only recovers from the ".tmp" form.
					File flashFileTemp = flashFile.exists()
							? new File(tmpName)
							: new File(tmpName.concat("1"));

					// make dirs - just in case ...
					int index = newName.lastIndexOf(File.separatorChar);
					if (index != -1) {
						File parentDir = new File(newName.substring(0, index));
						if (!parentDir.exists() && !parentDir.mkdirs() && StorageImpl.skelmir) {
							StorageImpl.mkdirs(parentDir);
						}
					}

					// save in temp file
					FileOutputStream fos = new FileOutputStream(flashFileTemp);
					FileInputStream fis = new FileInputStream(element.tmp);
					Util.saveFile(fis, fos);

					// remove real file
					if (flashFile.exists()) {
						// The old file is deleted before the rename because renameTo may fail when
						// the target exists. Between the delete and the rename only the temp file
						// holds the data.
						flashFile.delete();
					}

					if (!flashFileTemp.renameTo(flashFile)) {
						// try again
						all.insertElementAt(element, 0);
						flashFileTemp.delete();
						flashFile.delete();
						continue;
					}

					if (FWLog.storage) {
						startup = Time.getTick() - startup;
						FWLog.instance.measure(NLS.fmt(
								"[Flash Manager Service] File was flushed from ram in flash: {0} -> {1}",
								flashFile.getAbsolutePath(), String.valueOf(startup)), false);
					}

					// remove temp file
					if (element.dataFile) {
						if (!element.tmp.delete()) {
							storage.addGarbage(element.tmp);
						}
					}

					// notify receiver for success
					if (element.listener != null) {
						try {
							if (Framework.resmanEnabled) {
								Framework.resManAccess.switchToObjectContext(element.listener);
							}
                            if (element.bvr != null) {
                                // The subJarIndex is written into the version record just before
                                // the listener is told.
                                element.bvr.subJarIndex = element.subJarIndex;
                            }
							element.listener.flushed(flashFile);
						} catch (Throwable t) {
							if (FWLog.storage) {
							FWLog.instance.measure(NLS.fmt(
									"[Flash Manager Service] Error notifying FlashListener for file: {0}",
									flashFile.getAbsolutePath()), false);
							}
							if (FWLog.LVL >= 1) {
								FWLog.instance.error(0, NLS.fmt(
									"[Flash Manager Service] Error notifying FlashListener for file: {0}",
									flashFile.getAbsolutePath()), t);
							}
						}
						if (Framework.resmanEnabled) {
							// The system context is set again after the callback, whether or not
							// the callback succeeded.
							Framework.resManAccess.switchToContext(ResManAccess.SYS_CONTEXT);
						}
					}
				}// while(true) stack operation over

			} catch (Throwable t) {
				if (FWLog.LVL >= 1) {
					FWLog.instance.error(0, "Error occurred", t);
				}
			}
		} // while(go) over
	}

	/**
	 * Gets a stream for reading a file in the RAM provided by the flush manager
	 * service.
	 * @param file The file in the RAM for which a stream is to be obtained.
	 * @return an input stream.
	 * @throws IOException If a stream cannot be obtained.
	 * @throws IllegalArgumentException If the path of the file is not in the
	 *             RAM, or if the file is a directory.
	 */
	public InputStream getInputStream(File file) throws IOException {
		Thread th = PrivThManagerImpl.markCurrent0();
		try {
			if (!Framework.useDoPrivileged) {
				return getInputStream0(file);
			} else {
				try {
					return (InputStream) pea.doPrivileged(METHOD_GET_IS, file, null);
				} catch (Exception e) {
					// IOException and IllegalArgumentException are rethrown unchanged so that the
					// declared contract holds. Other failures yield null.
					if (e instanceof IOException) {
						throw (IOException) e;
					}
					if (e instanceof IllegalArgumentException) {
						throw (IllegalArgumentException) e;
					}
					if (FWLog.LVL >= 2) {
						FWLog.instance.warning(0, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
					}
					return null;
				}
			}
		} finally {
			if (th != null) {
				PrivThManagerImpl.unmark0(th);
			}
		}
	}

	/**
	 * Non privileged implementation of getInputStream
	 */
	private InputStream getInputStream0(File file) throws IOException {
		String name = file.getCanonicalPath();
		// Only files whose canonical path lies under ramDir are opened.
		if (!name.startsWith(StorageImpl.ramDir)) {
			throw new IllegalArgumentException(NLS.fmt("Not a RAM file {0}", name));
		}
		return new FileInputStream(file);
	}

	/**
	 * Gets a stream for writing into a file in the RAM provided by the flush
	 * manager service.
	 * @param file The file in the RAM for which a stream is to be obtained.
	 * @return an output stream.
	 * @throws IOException If a stream cannot be obtained.
	 * @throws IllegalArgumentException If the path of the file is not in the
	 *             RAM, or if the file is a directory.
	 */
	public OutputStream getOutputStream(File file) throws IOException {
		Thread th = PrivThManagerImpl.markCurrent0();
		try {
			if (!Framework.useDoPrivileged) {
				return getOutputStream0(file);
			} else {
				try {
					return (OutputStream) pea.doPrivileged(METHOD_GET_OS, file, null);
				} catch (Exception e) {
					if (e instanceof IOException) {
						throw (IOException) e;
					}
					if (e instanceof IllegalArgumentException) {
						throw (IllegalArgumentException) e;
					}
					if (FWLog.LVL >= 2) {
						FWLog.instance.warning(0, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
					}
					return null;
				}
			}
		} finally {
			if (th != null) {
				PrivThManagerImpl.unmark0(th);
			}
		}
	}

	/**
	 * Non privileged implementation of getOutputStream
	 */
	private OutputStream getOutputStream0(File file) throws IOException {
		String name = file.getCanonicalPath();
		if (!name.startsWith(StorageImpl.ramDir)) {
			throw new IllegalArgumentException(NLS.fmt("Not a RAM file {0}", name));
		}
		return new FileOutputStream(file);
	}

	// //////////////////////////////////
	// methods_id values
	// //////////////////////////////////
	private static final int METHOD_FLUSH_FILE = 1;
	private static final int METHOD_GET_FILE = 2;
	private static final int METHOD_GET_IS = 3;
	private static final int METHOD_GET_OS = 4;

	// //////////////////////////////////
	// PEA implementation
	// //////////////////////////////////
	private AbstractPEA pea = Framework.useDoPrivileged ? new FlashPEA() : null;

	/**
	 * inner PEA class to be used for doPrivileged calls
	 */
	private class FlashPEA extends AbstractPEA {

		/**
		 * Maps the METHOD_* ids to the non-privileged implementations. For unknown ids it returns
		 * null.
		 */
		protected Object dispatch(int method_id, Object arg1, Object arg2, Object arg3,
				Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, Object arg9) throws Exception {
			switch (method_id) {
				case METHOD_FLUSH_FILE :
					FlashManagerImpl.this.flushFile((File) arg1, (FileListener) arg2, true, null, -1);
					return null;

				case METHOD_GET_FILE :
					return FlashManagerImpl.this.getFile0((File) arg1);

				case METHOD_GET_IS :
					return FlashManagerImpl.this.getInputStream0((File) arg1);

				case METHOD_GET_OS :
					return FlashManagerImpl.this.getOutputStream0((File) arg1);
			}
			return null;
		}

	}
}
