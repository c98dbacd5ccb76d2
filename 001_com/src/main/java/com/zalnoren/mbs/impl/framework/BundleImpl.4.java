package com.zalnoren.mbs.impl.framework;
import com.zalnoren.mbs.impl.framework.module.resman.ResManAccess;
import com.zalnoren.mbs.impl.framework.module.resman.ResourceContext;
import com.zalnoren.mbs.services.transaction.TransactionContext;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.propertiesfile.ResourceBundle;
import com.zalnoren.util.time.Time;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.util.Dictionary;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.Version;

/**
 * Implementation of the <code>Bundle</code> interface.
 *
 * @see Bundle
 * @see PackagesManager
 *
 */
public final class BundleImpl implements Bundle {
	/**
	 * Bundle identifier.
	 */
	protected long bid;

	/**
	 * Location the bundle was installed from.
	 */
	String location;

	/**
	 * Class loader of the bundle.
	 */
	BundleLoader loader;

	/**
	 * Archive of the bundle.
	 */
	ArchiveParser archive;

	/**
	 * Native code entries of the bundle.
	 */
	Vector nativepath;

	/**
	 * Current bundle state.
	 */
	int state;

	/**
	 * Last known state.
	 */
	protected int rstate;

	/**
	 * Autostart setting of the bundle.
	 */
	int autostart = 0;

	/**
	 * Import/export processing marker.
	 */
	protected int importExportDone = 0;

	/**
	 * Bundle start/stop timeout.
	 */
	protected long timeout = general_timeout;

	/**
	 * Specifies whether manifest is kept in memory or read from disk when needed.
	 */
	static boolean keepmf;

	/**
	 * Time of the last modification of the bundle.
	 */
	protected long lastModified = 0;

	/**
	 * Whether lazy activation headers are processed.
	 */
	static boolean uselazy;

	/**
	 * Bundle lazy state.
	 */
	int lazyState = 0;

	/**
	 * Indicates if this bundle can be resolved.
	 */
	boolean resolvable = true;

	/**
	 * Default fragment attachment type.
	 */
	static byte defaultFragAttach;

	/**
	 * Non-zero while updates of the bundle have to wait.
	 */
	protected int blocked = 0;

	/**
	 * Indicates if processing operation of the bundle has already timed out.
	 */
	boolean timedout = false;

	/**
	 * Identifies the current operation on the bundle.
	 */
	int actual = 0;

	/**
	 * Helper flag to prevent double notification.
	 */
	protected boolean notified = true;

	/**
	 * To provide synchronization on bundle data.
	 */
	Object synch = new Object();

	/**
	 * Locks of the threads firing bundle events, in order of arrival.
	 */
	private Vector eventMonitors = new Vector();

	/**
	 * Contains information about this bundle storage.
	 */
	Object storageInfo;

	// Bundle manifest fields
	/**
	 * Manifest main fields for avoiding manifest parsing at different places.
	 */
	protected Dictionary manifest;

	/**
	 * When true, the fragment host is parsed for any bundle with a symbolic name, even if its
	 * manifest is not R4.
	 */
	final static boolean no_strctR4;
	/**
	 * Defines if the manifest is an R4 one.
	 */
	boolean isR4;
	/**
	 * Defines the symbolic name of the bundle.
	 */
	String symbolicName;
	/**
	 * If the bundle symbolic name has 'singleton:=true' directive.
	 */
	boolean isSingleton;
	/**
	 * Defines the version of the bundle.
	 */
	Version bundleVersion;
	/**
	 * If bundle is a fragment - host version information.
	 */
	VersionRange fragmentHostVersion;

	/**
	 * Bundle activator class name.
	 */
	String activator;

	/**
	 * Location to update the bundle from, if set.
	 */
	String updateUrl;

	/**
	 * Defines if the bundle is a fake one.
	 */
	boolean isFakeBundle = false;
	/**
	 * Indicates if the bundle is an extension that was already resolved.
	 */
	boolean exExt = false;

	/**
	 * Jar added to the framework loader for an extension bundle.
	 */
	Object xzip = null;


	/**
	 * Resource management access.
	 */
	static ResManAccess resman;

	/**
	 * Resource context active while an update runs.
	 */
	static Object sysContext;

	/**
	 * Bundle resource context instance.
	 */
	ResourceContext resourceContext;

	/**
	 * Signer permissions are rechecked on update only when this is set and checkSigners is on.
	 */
	boolean system = false;

	TransactionContext trCtx;

	BundleLocalization bundleLocalization;

	private static boolean checkSigners;

	/**
	 * Shared by all bundles; the restore after a failed update rewrites it under
	 * Framework.bundles.
	 */
	private static StringBuffer newClaspath;

	/**
	 * When set and the bundle ends resolving in STARTING, a STARTING event follows RESOLVED.
	 */
	boolean activationPolicyHeader = false;


	/**
	 * A result of 0 delegates to stop; otherwise returns 1 when lazyState was 3 (lazy services are
	 * unregistered, the bundle is not stopped), or 2 after a full stop.
	 */
	private int stop0(int result, boolean fromPM, boolean setPersistent, boolean ignoreState, boolean invokeStop, int previous) throws BundleException {
		if (result == 0) {
			return stop(fromPM, setPersistent, ignoreState);
		}
		boolean exception = true;
		boolean stopper = false;
		Object foreignLock = null;
		Object myLock = new Object();
		try {
			if (lazyState == 3) {
				lazyState = 1;
				unregisterLazyServices();
				exception = false;
				return 1;
			}
			stopIt(fromPM, invokeStop, previous);
			if (ignoreState && Framework.resManAccess != null) {
				Framework.resManAccess.destroyContext(resourceContext);
			}
			exception = false;
			return 2;
		} finally {
			synchronized (synch) {
				if (timedout) {
					if (exception) {
						Framework.events.frameworkEvent(new FrameworkEvent(FrameworkEvent.ERROR, this, new BundleException(NLS.fmt("Uninstalled while stopping bundle {0}", this), BundleException.STATECHANGE_ERROR)));
					}
				} else {
					// The outcome is applied only if no other operation has replaced this one
					// since it began (actual still equals previous) and it has not timed out;
					// otherwise a failure is reported as a framework ERROR event.
					stopper = previous == actual;
					if (!stopper) {
						if (exception) {
							Framework.events.frameworkEvent(new FrameworkEvent(FrameworkEvent.ERROR, this, new BundleException(NLS.fmt("Killed while stopping bundle {0}", this), BundleException.STATECHANGE_ERROR)));
						}
					} else {
						// Becomes RESOLVED only for a call not from the packages manager whose
						// state lacked the INSTALLED bit; otherwise INSTALLED.
						state = rstate = !fromPM && (state & Bundle.INSTALLED) == 0 ? Bundle.RESOLVED : Bundle.INSTALLED;
						if (!notified) {
							notified = true;
							synch.notifyAll();
						}
					}
				}
				// Each stopper queues its own lock and waits for the one queued before it, so
				// STOPPED events from overlapping stops fire in arrival order, each wait bounded
				// by timeout.
				if (stopper) {
					if (eventMonitors.isEmpty()) {
						foreignLock = null;
					} else {
						foreignLock = eventMonitors.lastElement();
					}
					eventMonitors.addElement(myLock);
				}
			}
			// The outer check skips locking a monitor that has already been released; the inner
			// check, made under the same lock the owner holds while removing and notifying, stops
			// this thread from waiting on a notify that has already fired.
			if (foreignLock != null && eventMonitors.contains(foreignLock)) {
				synchronized (foreignLock) {
					if (eventMonitors.contains(foreignLock)) {
						try {
							foreignLock.wait(timeout);
						} catch (Throwable t) {
						}
					}
				}
			}
			//Fire the event
			if (stopper) {
				Framework.events.bundleChanged(new BundleEvent(BundleEvent.STOPPED, this), null);
				// Removing and notifying under myLock pairs with the waiter's contains check under
				// that lock.
				synchronized (myLock) {
					eventMonitors.remove(myLock);
					myLock.notifyAll();
				}
			}
		}
	}

	/**
	 * Updates the bundle from its location.
	 *
	 * @throws IllegalStateException If the bundle is already in the UNINSTALLED state.
	 * @throws BundleException       If the update fails.
	 * @throws SecurityException 	If the caller does not have "permission" to update the bundle.
	 * @see Bundle#update
	 */
	public void update() throws BundleException {
		// Runs in the system resource context and switches back afterwards, unless the previous
		// context was null or already the system one.
		Object prev = null;
		if (Framework.resmanEnabled) {
			prev = resman.switchToContext(sysContext);
		}
		try {
			Thread oldT = PrivThManagerImpl.markCurrent0();
			try {
				if (Framework.useDoPrivileged) {
					try {
						Framework.security.doPrivileged(117,
								this, null, AccessController.getContext(), null);
					} catch (Exception e) {
						// Unchecked and bundle exceptions pass through unchanged; anything else is
						// wrapped in a BundleException.
						if (e instanceof SecurityException) {
							throw (SecurityException) e;
						} else if (e instanceof BundleException) {
							throw (BundleException) e;
						} else if (e instanceof IllegalStateException) {
							throw (IllegalStateException) e;
						} else {
							throw new BundleException("Error while updating bundle!", e);
						}
					}
				} else {
					update0(null, null);
				}
			} finally {
				if (oldT != null)
					PrivThManagerImpl.unmark0(oldT);
			}
		} finally {
			if (prev != null && prev != sysContext) {
				resman.switchToContext(prev);
			}
		}
	}

	/**
	 * Updates the bundle from the given InputStream.
	 *
	 * @param is - Indicates the source InputStream. It is used when not null.
	 * @throws IllegalStateException If the bundle is already in the UNINSTALLED state.
	 * @throws BundleException       If the update fails.
	 * @throws SecurityException     if the caller does not have "permission" to update the bundle.
	 * @see Bundle#update
	 */
	public void update(InputStream is) throws BundleException {
		Object prev = null;
		if (Framework.resmanEnabled) {
			prev = resman.switchToContext(sysContext);
		}
		try {
			Thread oldT = PrivThManagerImpl.markCurrent0();
			try {
				if (Framework.useDoPrivileged) {
					try {
						Framework.security.doPrivileged(117,
								this, is, AccessController.getContext(), null);
					} catch (Exception e) {
						if (e instanceof SecurityException) {
							throw (SecurityException) e;
						} else if (e instanceof BundleException) {
							throw (BundleException) e;
						} else if (e instanceof IllegalStateException) {
							throw (IllegalStateException) e;
						} else {
							throw new BundleException("Error while updating bundle!", e);
						}
					}
				} else {
					update0(is, null);
				}
			} finally {
				if (oldT != null)
					PrivThManagerImpl.unmark0(oldT);
			}
		} finally {
			if (prev != null && prev != sysContext) {
				resman.switchToContext(prev);
			}
		}
	}

	protected void update0(InputStream is, Object ctx) throws BundleException {
		long ct = 0;
		if (FWLog.LVL >= 4 && FWLog.bundles) {
			ct = Time.getTick();
			FWLog.instance.debug(0L, NLS.fmt("[Bundles] [BEGIN] Updating bundle: {0} in {1}", getLocation0(), Thread.currentThread()), null);
		}
		// A plain update always passes activate 2; the mbs.update.keep property decides saveData.
		update(is, location, Framework.getBoolean("mbs.update.keep"), 2, ctx);
		if (FWLog.LVL >= 4 && FWLog.bundles)
			FWLog.instance.debug(0L, NLS.fmt("[Bundles] [END] Updating bundle: {0} took {1}", getLocation0(), Long.toString(Time.getTick() - ct)), null);
	}

	/**
	 * Updates the bundle, waiting for other operations on it to finish first.
	 *
	 * @param is       - source stream of the new content, or null to use the location
	 * @param oldLoc   - location to update from
	 * @param saveData - passed to the archive initialization
	 * @param activate - flags for starting the bundle again
	 */
	protected void update(InputStream is, String oldLoc, boolean saveData, int activate, Object vt) throws BundleException {
		if (Framework.useSecurity) {
			// Bundles whose fragmentType has bit 4 set need extensionLifecycle instead of
			// lifecycle permission.
			if ((loader.fragmentType & 4) != 0) {
				Framework.security.checkAdminPermission(this,
						"extensionLifecycle", vt);
			} else {
				Framework.security.checkAdminPermission(this,
						"lifecycle", vt);
			}
		}
		//Wait for other operations on the bundle to finish.
		int type = 0;
		synchronized (synch) {
			// While a transaction owns the bundle, only that transaction may update it.
			if (trCtx != null && trCtx != Framework.itm.getTransaction()) {
				throw new IllegalStateException(NLS.fmt("{0} Processed by a transaction", this));
			}
			switch (rstate) {
				case Bundle.UNINSTALLED:
					throw new IllegalStateException(NLS.fmt("Bundle with id {0} is in {1} state!", Long.toString(bid), BundleImpl.formatBundleState(this)));
				// Falls through into the INSTALLED and RESOLVED cases with activate forced to 3.
				case 128:
					activate = 3;
				case Bundle.INSTALLED:
				case Bundle.RESOLVED:
					if (blocked == 0) {
						rstate = 64;
						type = 2;
						break;//break switch
					}
				// Reached when the bundle is busy, including INSTALLED or RESOLVED with blocked
				// non-zero. The wait is unbounded while rstate has bit 0x40 set and limited to
				// timeout otherwise; waking without notified set counts as a timeout. type stays
				// 0, so update0 re-enters update and tries again.
				default:
					//Serialize updates/uninstalls.
					notified = false;
					try {
						synch.wait((rstate & 0x40) != 0 ? 0L : timeout);
					} catch (Exception e) {
						if (FWLog.LVL >= 1) {
							FWLog.instance.error(0L, "Error while waiting!", e);
						}
						throw new BundleException(e.toString(), BundleException.UNSPECIFIED, e);
					}
					if (!notified) {
						throw new BundleException(NLS.fmt("Timed out while updating bundle {0}", this), BundleException.STATECHANGE_ERROR);
					}
					break;
				// The STOPPING event is fired after the lock is released.
				case Bundle.ACTIVE: {
					if (Framework.useSecurity) {
						Framework.security.checkAdminPermission(this,
								"execute", vt);
					}
					rstate = Bundle.STOPPING;
					state = Bundle.STOPPING;
					type = 1;
					break;
				}
			}
		}
		if (type == 1) {
			Framework.events.bundleChanged(new BundleEvent(BundleEvent.STOPPING, this), null);
		}
		update0(type, is, oldLoc, saveData, activate, vt);
	}

	private void update0(int type, InputStream is, String oldLoc, boolean saveData, int activate, Object vt) throws BundleException {
		// prev is the operation token; later steps compare it with actual to tell whether a newer
		// operation has taken over the bundle.
		int prev = actual;
		PackagesManager.resolveInfoChanged(this, true);
		switch (type) {
			case 0:
				update(is, oldLoc, saveData, activate, vt);
				break;
			case 1: {
				//Stop in order to perform the update.
				stop0(2, false, false, false, true, prev);
				// Re-enters with activate 3 once stopped, so the bundle goes through the normal
				// update path and is started again.
				update(is, oldLoc, saveData, 3, vt);
				return;
			}
			case 2: {
				// Without a stream, an update from the bundle's own location (the same String
				// object as the location field) is taken from updateUrl when one is set.
				if (is == null && oldLoc == location && updateUrl != null) oldLoc = updateUrl;
				// Old values are kept so the catch block can roll them back if the new archive or
				// manifest is rejected.
				Vector oldnp = nativepath;
				nativepath = null;
				ArchiveParser oldAp = this.archive;
				BundleLoader nl;
				Dictionary mf = null;
				boolean oldR = isR4;
				boolean oldF = this.isFakeBundle;
				String oldS = symbolicName;
				boolean oldb = isSingleton;
				VersionRange oldhv = fragmentHostVersion;
				Version oldv = bundleVersion;
				boolean oldExExt = exExt;
				this.exExt = exExt || (loader.resolved == 2 && (loader.fragmentType & 4) != 0);
				String oldBCP = newClaspath == null ? null : newClaspath.toString();
				boolean bcp_mod = false;
				int oie = importExportDone;
				String oac = activator, ouu = updateUrl;
				try {
					String origLoc = null;
					// With fragmentType 12 the archive is on the boot class path; it is removed
					// first, and bcp_mod lets a failure restore the saved path.
					if (loader.fragmentType == 12) {
						origLoc = Framework.storage.getArchiveName(storageInfo);
						removeFromBCP(origLoc);
						bcp_mod = true;
					}
					removeBuddy(this);

					archive = new ArchiveParser();
					archive.initArchive(oldLoc, null, false, true, null, false, is, this, saveData);
					if (BundleImpl.checkSigners && system) {
						if (Framework.useSecurity && Framework.checkCertificates)
							checkSignersPermissions();
					}

					isFakeBundle = false;
					mf = this.manifest = Framework.storage.getJarManifest(storageInfo);
					doNative(mf);
					byte[] fragAttach = new byte[]{defaultFragAttach};
					parseSymbolicName(mf, true, fragAttach);
					String fhost = null;
					if ((isR4) || ((BundleImpl.no_strctR4) && (symbolicName != null))) {
						fhost = parseFragmentHost(mf, fragAttach);
						if (fhost != null) {
							// A host naming the system bundle forces attach flag 4; any other host
							// combined with flag 4 is a manifest error.
							if (fhost == "system.bundle" || fhost == "com.zalnoren.mbs.system_bundle") {
								if ((fragAttach[0] & 4) == 0) {
									fragAttach[0] = 4;
								}
							} else {
								if ((fragAttach[0] & 4) == 4) {
									throw new BundleException(NLS.fmt("The {0} symbolic name is not referring to the system bundle", "Fragment-Host"), BundleException.MANIFEST_ERROR);
								}
							}
						}
					}
					bundleLocalization = null;
					ResourceBundle.removeFromCache(this);
					if (Framework.useSecurity)
						Framework.security.removeCachedAdminPermissions(bid);
					checkEE();
					nl = this.createClassLoader(mf, Framework.nativeFlag ? 2 : 1);
					nl.initial(fhost, fragAttach[0]);
					if ((fragAttach[0] & 4) != 0) {
						validateExtension(fragAttach[0], false, true, vt);
						if (!Framework.storage.isInTrustedStorage(storageInfo)) {
							throw new BundleException("Can't install extension bundles in untrusted storage", BundleException.INVALID_OPERATION);
						}
						if (nl.fragmentType == 12) {
							nl.existsInBCP = false;
							String loc = Framework.storage.getArchiveName(storageInfo);
							addToBCP(loc);
							bcp_mod = true;
						} else if (!exExt) {
							if (PackagesManager.fwloader != null) {
								xzip = PackagesManager.fwloader.addJar(Framework.storage.getArchiveName(storageInfo));
							}
						}
					}

					doNative(mf);
					importExportDone = 0;
					doImportExport(mf, nl, false);

				} catch (Throwable t) {
					if (FWLog.LVL >= 1) {
						FWLog.instance.error(0L, "Error while updating bundle!", t);
					}
					nativepath = oldnp;
					// The manifest is cleared rather than restored; the new archive is deleted
					// only if it replaced the old one.
					manifest = null;
					bundleLocalization = null;
					ResourceBundle.removeFromCache(this);
					isR4 = oldR;
					symbolicName = oldS;
					isSingleton = oldb;
					bundleVersion = oldv;
					isFakeBundle = oldF;
					fragmentHostVersion = oldhv;
					this.exExt = oldExExt;
					importExportDone = oie;
					activator = oac;
					updateUrl = ouu;
					if (archive != oldAp) {
						try {
							archive.removeArchive();
						} catch (IOException e) {
							if (FWLog.LVL >= 2) {
								FWLog.instance.warning(0L, "Error while removing archive!", e);
							}
						}
						this.archive = oldAp;
					}
					if (bcp_mod && oldBCP != null) {
						synchronized (Framework.bundles) {
							newClaspath = new StringBuffer(oldBCP);
							try {
								writeBCP();
							} catch (IOException e) {
								if (FWLog.LVL >= 2) {
									FWLog.instance.warning(0L, "Error storing boot class path", e);
								}
							}
						}
					}
					// With activate bit 1 set the bundle is started again after a failed update;
					// otherwise notify0 releases waiters.
					if ((activate & 1) != 0) {
						try {
							start0((lazyState == 1 && checkLazyMf() && checkLazySerices()) ? 3 : 2, false, false, false, autostart == 2, prev);
						} catch (Throwable ts) {
							if (FWLog.LVL >= 2) {
								FWLog.instance.warning(0L, "Error checking lazy manifest or services!", ts);
							}
						}
					} else {
						notify0();
					}
					if (t instanceof BundleException) {
						throw (BundleException) t;
					}
					throw new BundleException(t.toString(), BundleException.UNSPECIFIED, t);
				}
				if ((loader.fragmentType & 4) != 0) {
					exExt = true;
					PackagesManager.restartNeeded = true;
				} else {
					if (uselazy) {
						doLazy(mf);
					}
					doEclipseLazyStart(mf);
					doBuddyPolicy(mf);
				}
				doTimeOut(mf);
				synchronized (synch) {
					state = Bundle.INSTALLED;
					rstate = Bundle.INSTALLED;
					isFakeBundle = false;
					// blocked stays non-zero while the old loader is swapped out, so a concurrent
					// update waits in the default branch instead of claiming the bundle.
					blocked++;
					if (!notified) {
						notified = true;
						synch.notifyAll();
					}
				}
				Vector toProcess = new Vector(3);
				Vector toStart = new Vector(3);
				if (this.resolvable) {
					Framework.packages.removeBundlePackages(this.loader, false, true, toProcess, toStart);
				}
				//Set new loader
				this.loader = nl;
				long lm = System.currentTimeMillis();
				// Guarantees lastModified changes: if it was 1000 and the clock still reads 1000,
				// it becomes 1001.
				this.lastModified = (lm == this.lastModified) ? lm + 1 : lm;
				Framework.events.bundleChanged(new BundleEvent(BundleEvent.UPDATED, this), null);
				Framework.bundles.matchLazy(mf);
				synchronized (synch) {
					//Check if updated bundle is not already obsolete and being processed again.
					if (timedout || prev != actual)
						return;
					rstate = 64;
					blocked--;
					if (!notified) {
						notified = true;
						synch.notifyAll();
					}
				}

				if (Framework.nativeFlag && this.resolvable && !exExt && nativepath != null) {
					try {
						extractNatives(true);
					} catch (Throwable t) {
						if (FWLog.LVL >= 1) {
							FWLog.instance.error(0L, "Error extracting natives!", t);
						}
					}
				}

				Framework.storage.initFilePerms(storageInfo, archive.path);

				Throwable th = null;
				try {
					boolean ok = true;
					int eid = -100;
					if (this.resolvable && !exExt) {
						createPD(true);
						loader.initial();
						if (loader.fragmentHost == null) {
							ok = false;
							// An eid of -2 sends no event, -1 sends RESOLVED (plus STARTING under
							// an activation policy), and any other value sends the resolved events
							// for the range eid to eid + 1. In every case ok stays false, so state
							// is not reset to INSTALLED here.
							eid = initialResolve(mf, activate);
							switch (eid) {
								case -2:
									break;
								case -1: {
									Framework.events.bundleChanged(new BundleEvent(BundleEvent.RESOLVED, this), null);
									if (activationPolicyHeader && (state == Bundle.STARTING)) {
										Framework.events.bundleChanged(new BundleEvent(BundleEvent.STARTING, this), null);
									}
									break;
								}
								default: {
									Framework.packages.sendResolvedEvents(eid, eid + 1);
									break;
								}
							}
						} else {
							doImportExport(mf, loader, true);
						}
					}
					if (ok) {
						synchronized (synch) {
							rstate = Bundle.INSTALLED;
							state = Bundle.INSTALLED;
							if (!notified) {
								notified = true;
								synch.notifyAll();
							}
						}
					}
				} catch (Throwable t) {
					th = t;
					if (FWLog.LVL >= 1) {
						FWLog.instance.error(0L, "Error while updating!", t);
					}
				}

				// Dependent bundles are processed even when resolving failed; the failure is
				// rethrown afterwards, Errors unchanged and other non-BundleExceptions wrapped.
				processBundles(toProcess, null, null, 0);
				processBundles(toStart, null, null, 1);

				// The manifest stays in memory only when keepmf is set.
				if (!BundleImpl.keepmf) {
					manifest = null;
				}
				if (th != null) {
					if (th instanceof BundleException) {
						throw (BundleException) th;
					} else if (th instanceof Error) {
						throw (Error) th;
					} else {
						throw new BundleException(th.toString(), BundleException.UNSPECIFIED, th);
					}
				}
				break;
			}
			default:
				break;
		}
	}
	
}
