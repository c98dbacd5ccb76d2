package com.zalnoren.mbs.impl.framework;
import com.zalnoren.mbs.impl.framework.module.resman.ResManAccess;
import com.zalnoren.mbs.services.transaction.TransactionContext;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.propertiesfile.ResourceBundle;
import com.zalnoren.util.time.Time;
import java.io.IOException;
import java.security.AccessController;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.Version;

public final class BundleImpl implements Bundle {
	protected long bid;
	String location;
	BundleLoader loader;
	ArchiveParser archive;
	int state;
	static Object sysContext;

	protected void unresolve(Object context) throws BundleException {
		if (Framework.useSecurity) {
			Framework.security.checkAdminPermission(this, "lifecycle");
			if ((loader.fragmentType & 4) != 0) {
				Framework.security.checkAdminPermission(this, "extensionLifecycle");
			}
		}
		int result = 0;

		synchronized (synch) {
			switch (rstate) {
				case 1: {
					// uninstalled
					throw new IllegalStateException(NLS.fmt("Bundle with id {0} is in {1} state!",
							Long.toString(bid), formatBundleState(this)));
				}
				case 2: {
					resolvable = false;
					setUnresolvableState(true);
					return;
				}
				case 4:
				case 128: {
					// A bundle still blocked by an unfinished unresolve falls through to the
					// default case and waits.
					if (blocked == 0) {
						rstate = 64;
						result = 2;
						break;
					}
					// blocked: wait like in the default case
				}
				default: {
					notified = false;
					try {
						// A state with bit 0x40 set marks an operation in progress, so the wait
						// has no time limit. Otherwise the wait ends after timeout milliseconds.
						synch.wait((rstate & 0x40) != 0 ? 0 : timeout);
					}
					catch (Exception exc) {
						if (FWLog.LVL >= 1) {
							FWLog.instance.error(0, "Error while waiting!", exc);
						}
						throw new BundleException(exc.toString(), 0, exc);
					}
					if (!notified) {
						// timeout
						throw new BundleException(
								NLS.fmt("Timed out while unresolving bundle {0}", this),
								4);
					}
					break;
				}
				case 32: {
					if (Framework.useSecurity) {
						Framework.security.checkAdminPermission(this, "execute");
					}
					rstate = 16;
					state = 16;
					result = 1;
					break;
				}
			}
		}

		// The STOPPING event is sent after the lock on synch is released, so listeners run without
		// holding it.
		if (result == 1) {
			Framework.events.bundleChanged(new BundleEvent(
					BundleEvent.STOPPING, this), null);
		}

		unresolve0(result, context);
	}

	private void unresolve0(int result, Object context)
			throws BundleException {
		int previous = actual;
		switch (result) {
			// Result 0 means this thread woke from a wait, so unresolve runs again to re-read the
			// state.
			case 0: {
				// recursive call from sync  
				unresolve(context);
				break;
			}
			case 1: {
				// must stop bundle
				stop0(2, false, false, false, true, previous);
				unresolve(context);
				return;
			}
			case 2: {
				// must unresolve
				PackagesManager.resolveInfoChanged(this, true);
				// block bundle till unresolving is complete		
				synchronized (synch) {
					state = 2;
					rstate = 2;
					// While blocked is above zero, unresolve callers that see state 4 or 128 wait
					// instead of unresolving a second time. It is decremented only after package
					// removal ends.
					++blocked;
					resolvable = false;
					setUnresolvableState(true);
					if (!notified) {
						notified = true;
						synch.notifyAll();
					}
				}
				Vector toStart = new Vector(3), toStartLazy = new Vector(3);
				Framework.packages.removeBundlePackages(loader, true, false, toStart, toStartLazy);
				if (loader != null && loader.attachedFragments != null) {
					BundleImpl bundle = null;
					for (int i = 0; i < loader.attachedFragments.size(); ++i) {
						bundle = ((BundleLoader)loader.attachedFragments.elementAt(i)).bundle;
						if (bundle != null) {
							synchronized (bundle.synch) {
								if (bundle.blocked > 0) {
									bundle.blocked = 0;
									// Fragments that are still blocked are released and finished
									// by uninstall0 with result 2, under their own lock.
									bundle.uninstall0(2, false, previous, null);
								}
							}
						}
					}
				}
				lastModified = System.currentTimeMillis();
				// unblock bundle				
				synchronized (synch) {
					// Either the wait timed out or actual changed while packages were being
					// removed, which means the bundle was reset elsewhere. In that case blocked is
					// left as it is and the released bundles are not started.
					if (timedout || previous != actual) {
						return;
					}
					--blocked;
					if (!notified) {
						notified = true;
						synch.notifyAll();
					}
				}
				// start bundles released by unresolving
				processBundles(toStart, null, null, 0);
				processBundles(toStartLazy, null, null, 1);
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Starts or stops bundles, using the startup watchdog if it is enabled.
	 * @param bundles	bundles to process
	 * @param type		start   if 0
	 * 					lazy    if 1
	 * 					stop    if 2 or more
	 */
	static void processBundles(Vector bundles, Vector toStart, Vector toStartLazy, int type) {
		if (bundles != null && bundles.size() > 0) {
			if (BundlesManager.useWatchdog) {
				// The watchdog gets type + 3, so types 0, 1 and 2 become 3, 4 and 5.
				new StartupWatchdog(bundles, toStart, toStartLazy, type + 3);
			}
			else {
				BundleImpl bundle = null;
				boolean gc = true;
				// start bundles sequentially
				for (int i = 0; i < bundles.size(); ++i) {
					try {
						bundle = (BundleImpl)bundles.elementAt(i);
						if (bundle != null) {
							if (type < 2) {
								// System.gc runs twice at most once per call, just before the
								// first bundle with native libraries is started.
								if (gc) {
									// force garbage collector
									if (bundle.archive.nativeLibs != null) {
										gc = false;
										System.gc();
										System.gc();
									}
								}
								bundle.start(false, false, true, type);
							}
							else {
								PackagesManager.stopBundle(bundle, toStart, toStartLazy);
							}
						}
					}
					catch (Throwable be) {
						if (FWLog.LVL >= 4
							&& (FWLog.bundles || FWLog.debugExceptions)) {
							FWLog.instance.debug(0, NLS.fmt("Error starting bundle {0}", bundle), be);
						}
						Framework.events.frameworkEvent(new FrameworkEvent(
								FrameworkEvent.ERROR, bundle, be));
					}
				}
			}
		}
	}

	protected void reresolve(Object context) throws BundleException {
		if (Framework.useSecurity) {
			Framework.security.checkAdminPermission(this, "lifecycle", context);
			if ((loader.fragmentType & 4) != 0) {
				Framework.security.checkAdminPermission(this, "extensionLifecycle");
			}
		}
		createPD(true);
		Dictionary mf;
		synchronized (synch) {
			if (resolvable) {
				return;
			}
			rstate = 64;
		}
		boolean new_loader = false;
		BundleLoader oldLoader = loader;
		synchronized (PackagesManager.SYNCH) {
			// A loader the packages manager has not removed is reused. Otherwise a new loader is
			// built from a freshly read manifest and keeps the old fragment host and type.
			if (!(new_loader = loader.removed)) {
				// loader is still in use, so it is no longer a zombie
				loader.zombie = false;
			}
		}
		if (new_loader) {
			try {
				mf = (manifest = Framework.storage.getJarManifest(storageInfo));
				loader = createClassLoader(mf, 2);
			}
			catch (IOException ioExc) {
				if (FWLog.LVL >= 2) {
					FWLog.instance.warning(0, "Error while getting headers!", ioExc);
				}
				notify0();
				throw new BundleException(
						NLS.fmt("Can't open manifest for {0} : {1}", this, ioExc),
						3);
			}
			loader.initial(oldLoader.fragmentHost, oldLoader.fragmentType);
			loader.archive = archive;
			importExportDone = 0;
		}
		loader.initial();
		synchronized (synch) {
			rstate = 2;
			resolvable = true;
			setUnresolvableState(false);
			if (!notified) {
				notified = true;
				synch.notifyAll();
			}
		}
		if (loader.resolved == 2) {
			start(true, false, true, 2);
		}
	}

	protected void createNewFragmentsBundleLoaders(Vector unresolved) {
		// create new loaders for fragments
		for (int i = loader.attachedFragments.size(); i > 0;) {
			BundleLoader fragment = (BundleLoader)loader.attachedFragments.elementAt(--i);
			if (fragment.canBeUnloaded(false)) {
				fragment.bundle.lockState();
				if (fragment.bundle != null && fragment.bundle.archive != null) {
					// The old archive keeps its jar because the old loader is handed to the
					// packages manager as a zombie.
					fragment.bundle.archive.doNotDeleteJar = true;
				}
				fragment.bundle.archive = new ArchiveParser();
				BundleLoader newLoader = new BundleLoader(fragment);
				// remove old loader from packages manager
				Framework.packages.addZombie(fragment);
				unresolved = PackagesManager.addToUnresolved(loader, unresolved);
				fragment.bundle.loader = newLoader;
				fragment.bundle.unlockState(true);
			}
		}
	}

	public void uninstall() throws BundleException {
		Object ctx = null;
		if (Framework.resmanEnabled) {
			// set system context during uninstall
			ctx = resman.switchToContext(sysContext);
		}
		try {
			Thread current = PrivThManagerImpl.markCurrent0();
			try {

				if (Framework.useDoPrivileged) {
					try {
						Framework.security.doPrivileged(
								116, 
								this,
								AccessController.getContext(), 
								null,
								null);
					} catch (Exception e) {
						// The exceptions uninstall may throw are rethrown unchanged, and anything
						// else is wrapped in a BundleException.
						if (e instanceof SecurityException) { 
							throw (SecurityException) e; 
						} else if (e instanceof IllegalStateException) {
							throw (IllegalStateException) e; 
						} else if (e instanceof BundleException) {
							throw (BundleException) e;
						} else {
							throw new BundleException(
									"Error while uninstalling bundle!", e);
						}
					}
				} else {
					uninstall(false, actual, null);
				}

			} finally {
				if (current != null) {
					PrivThManagerImpl.unmark0(current);
				}
			}
		} finally {
			// The earlier context is restored only if there was one and it was not already the
			// system context.
			if (ctx != null && ctx != sysContext) {
				resman.switchToContext(ctx);
			}
		}
	}

	protected void uninstall0(Object context) throws BundleException {
		uninstall(false, actual, context);
	}

	private int counter = 0; // depth of nested uninstall calls, tracked only for bundle debug logging

	void uninstall(boolean tobeFakeBundle, int previous, Object context)
			throws BundleException {
		long startup = 0;
		if (FWLog.LVL >= 4 && FWLog.bundles) {
			startup = Time.getTick();
			if (counter == 0) {
				FWLog.instance.debug(0, NLS.fmt("[Bundles] [BEGIN] Uninstalling bundle: {0} in {1}",
						getLocation0(), Thread.currentThread()), null);
			}
			counter++;
		}
		if (Framework.useSecurity) {
			if ((loader.fragmentType & 4) != 0) {
				Framework.security.checkAdminPermission(this, "extensionLifecycle", context);
			}
			else {
				Framework.security.checkAdminPermission(this, "lifecycle", context);
			}
		}
		int result = 0;
		SecurityException sexc = null;

		synchronized (synch) {
			// While trCtx is set, only that transaction may uninstall the bundle.
			if (trCtx != null && trCtx != Framework.itm.getTransaction()) {
				throw new IllegalStateException(NLS.fmt("{0} Processed by a transaction", this));
			}
			switch (rstate) {
				case 1: {
					// uninstalled
					throw new IllegalStateException(NLS.fmt("Bundle with id {0} is in {1} state!",
							Long.toString(bid), formatBundleState(this)));
				}
				case 32: {
					if (Framework.useSecurity) {
						try {
							Framework.security.checkAdminPermission(this, "execute", context);
						} catch (SecurityException se) {
							sexc = se;
						}
					}
					// If the execute permission is denied, the active bundle is uninstalled
					// without being stopped. The SecurityException is then reported as a framework
					// ERROR event rather than thrown.
					if (sexc == null) {
						rstate = 64;
						result = 1; // must stop bundle
						break;
					} // else try to uninstall as if not active
				}
				case 2:
				case 4:
				case 128: {
					rstate = 64;
					result = 2; // must unresolve bundle
					break;
				}
				default: {
					notified = false;
					try {
						synch.wait((rstate & 0x40) != 0 ? 0 : timeout);
					}
					catch (Exception exc) {
						if (FWLog.LVL >= 1) {
							FWLog.instance.error(0, "Error while waiting!", exc);
						}
					}
					// If actual changed during the wait, the bundle was reset and this uninstall
					// stops here.
					if (previous != actual) {
						return; // unblocked by forced reset
					}
					// On the first timeout the uninstall goes ahead as an unresolve without the
					// other operation finishing. timedout keeps later waits from doing this again
					// and makes uninstall0 skip freeResources.
					if (!notified && !timedout) {
						timedout = true;
						rstate = 64;
						result = 2;
					}
					break;
				}
			}
		}

		uninstall0(result, tobeFakeBundle, previous, context);

		if (sexc != null) {
			if (FWLog.LVL >= 1) {
				FWLog.instance.error(0, "Error while uninstalling bundle!", sexc);
			}
			Framework.events.frameworkEvent(new FrameworkEvent(FrameworkEvent.ERROR, this, sexc));
		}

		if (FWLog.LVL >= 4 && FWLog.bundles) {
			counter--;
			if (counter == 0) {
				FWLog.instance.debug(0,
						NLS.fmt("[Bundles] [END] Uninstalling bundle: {0} took {1}",
								getLocation0(), Long.toString(Time.getTick() - startup)), null);
			}
		}
	}

	boolean inUninstall = false; // used inside uninstall
	private boolean callLazyRestore = false;

	private void uninstall0(int result, boolean tobeFakeBundle, int previous, Object context) throws BundleException {
		PackagesManager.resolveInfoChanged(this, true);
		if (result == 0) {
			// recursive call from sync  
			uninstall(tobeFakeBundle, previous, context);
		}
		else {
			// must stop or unresolve bundle
			Throwable t = null;
			if (result == 1) {
				// must stop bundle first
				try {
					state = 16;
					inUninstall = previous == actual;
					notify0();
					Framework.events.bundleChanged(new BundleEvent(
							BundleEvent.STOPPING, this), null);
					stop0(2, false, false, false, true, previous);
				}
				catch (Throwable exc) {
					t = exc;
					if (FWLog.LVL >= 1) {
						FWLog.instance.error(0, "Error occurred while trying to stop bundle!", exc);
					}
					Framework.events.frameworkEvent(new FrameworkEvent(FrameworkEvent.ERROR, this, exc));
				}
				uninstall(tobeFakeBundle, previous, context);
				// A stop failure is rethrown only when actual changed during the stop. Otherwise
				// it has already been logged and sent as an ERROR event, and the uninstall
				// completes.
				if (previous == actual || t == null) {
					return;
				}
				if (t instanceof Error) {
					throw (Error)t;
				}
				else if (t instanceof RuntimeException) {
					throw (RuntimeException)t;
				}
				else {
					// Other throwables, including BundleException, are wrapped in Error.
					throw new Error(t.toString(), t);
				}
			} else {
				inUninstall = previous == actual;

				if (!timedout && inUninstall) {
					freeResources(false);
				}
			}

			state = 2;
			if (tobeFakeBundle) {
				isFakeBundle = true;
			} else if (!isFakeBundle) {
				try {
					// keep the headers available after the bundle is uninstalled
					if (localized) {
						manifestDL = getHeaders(null, true);
					}
					// When keepmf is false, getHeadersSimple clears manifest after reading it, but
					// this assignment keeps the headers cached after uninstall anyway.
					manifest = getHeaders0(true);
					bundleLocalization = null;
				}
				catch (Throwable ttt) {
					if (FWLog.LVL >= 2) {
						FWLog.instance.warning(0, "Error while getting headers!", ttt);
					}
					// A non-null empty table makes later getHeaders0 calls return it instead of
					// reading storage.
					manifest = new Hashtable(1);
				}
			}
			
			synchronized (synch) {
				// A fake bundle keeps state 2 here instead of becoming 1.
				rstate = isFakeBundle ? state : 1;
				if (!notified) {
					notified = true;
					synch.notifyAll();
				}
			}

			// remove cached permissions
			if (Framework.useSecurity) {
				Framework.security.removeCachedAdminPermissions(bid);
			}

			if (!isFakeBundle || tobeFakeBundle) {
				ResourceBundle.removeFromCache(this);
			}

			if (Framework.checkCertificates) {
				Framework.certManager.release(this);
			}

			Vector toStart = new Vector(3);
			Vector toStartLazy = new Vector(3);
			if (!isFakeBundle || tobeFakeBundle) {
				try {
					// fragmentType 12 bundles are also removed through removeFromBCP and require a
					// framework restart.
					if (loader.fragmentType == 12) {
						removeFromBCP(Framework.storage.getArchiveName(storageInfo));
						PackagesManager.restartNeeded = true;
					}
					archive.removeData = true;
					Framework.packages.removeBundlePackages(loader, tobeFakeBundle, true, toStart, toStartLazy);
					if (loader.removed && loader.attachedFragments != null) {
						BundleImpl bundle = null;
						for (int i = 0; i < loader.attachedFragments.size(); ++i) {
							bundle = ((BundleLoader)loader.attachedFragments.elementAt(i)).bundle;
							if (bundle != null) {
								synchronized (bundle.synch) {
									if (bundle.blocked > 0) {
										bundle.blocked = 0;
										bundle.uninstall0(2, false, previous, context);
									}
								}
							}
						}
					}
					if (loader.fragmentType == 12
							|| loader.fragmentType == 4) {
						PackagesManager.restartNeeded = true;
					}
				}
				catch (Exception exc) {
					if (FWLog.LVL >= 1) {
						FWLog.instance.error(0, "Error occurred while trying to uninstall bundle!", exc);
					}
				}
			}
			if (tobeFakeBundle) {
				doFakeBundle();
			}
			else {
				try {
					Framework.bundles.afterUninstall(this);
					if (Framework.useSecurity) {
						Framework.security.clear(protectionDomain);
					}
				}
				catch (Exception e) {
					if (FWLog.LVL >= 1) {
						FWLog.instance.error(0,
								"Error informing BundlesManger about successful uninstallation!", e);
					}
				}
				// decrement bundles count
				synchronized (Framework.bundles) {
					// The bundle count is changed only while holding the lock on
					// Framework.bundles.
					Framework.bundles.dec();
				}
			}

			if (!tobeFakeBundle) {
				archive = null;
				lastModified = System.currentTimeMillis();
				state = rstate;
				Framework.events.bundleChanged(new BundleEvent(BundleEvent.UNINSTALLED, this), null);
			}
			// release the activator
			bActivator = null;
			removeBuddy(this);
			// start bundles released by uninstall
			processBundles(toStart, null, null, 0);
			processBundles(toStartLazy, null, null, 1);
			if (callLazyRestore) {
				lazyRestore();
			}
			callLazyRestore = false;
		}
	}

	private BundleActivator bActivator;
	boolean localized;
	BundleLocalization bundleLocalization;
	protected String[][] certs;
	protected Vector trustedCertChains;
	protected Vector untrustedCertChains;
	protected Dictionary manifest;
	Dictionary manifestDL; // manifest with default locale
	ProtectionDomain protectionDomain;
	
	boolean isFakeBundle = false;
	boolean resolvable = true;
	protected int blocked = 0;
	protected int importExportDone = 0;
	
	Object synch = new Object();
	protected boolean notified = true;
	protected int rstate;
	protected long timeout = general_timeout;
	Object storageInfo;
	protected long lastModified = 0;
	static boolean keepmf;
	
	TransactionContext trCtx;
	int actual = 0;
	boolean timedout = false;

	String getHeader(String key) {
		if (Framework.cacheHeaders != null) {
			for (int i = 0; i < Framework.cacheHeaders.length; ++i) {
				// Keys are compared by identity, so only the same String instance as in
				// cacheHeaders uses the bit mask. Bit i of cachedHeaders records whether that
				// header exists. For example, i = 3 tests mask 8, and a clear bit returns null
				// without reading the manifest.
				if (Framework.cacheHeaders[i] == key) {
					return (cachedHeaders & (1 << i)) != 0 ? (String)getHeaders0(true).get(key) : null;
				}
			}
		}
		return (String)getHeaders0(true).get(key);
	}

	public Dictionary getHeaders() {
		return getHeaders(null);
	}

	public Dictionary getHeaders(String locale) {
		return getHeaders(locale, false);
	}

	Dictionary getHeaders(String locale, boolean innercall) {
		Object ctx = null;
		if (!innercall && Framework.resmanEnabled) {
			// set system context while reading the headers
			ctx = resman.switchToContext(sysContext);
		}
		try {
			Thread current = PrivThManagerImpl.markCurrent0();
			try {
				if (!Framework.useDoPrivileged) {
					return getHeaders0(locale, innercall, null);
				}
				try {
					return (Dictionary) Framework.security.doPrivileged(111, this, locale,
							innercall ? Boolean.TRUE : Boolean.FALSE, AccessController.getContext());
				} catch (Exception e) {
					if (e instanceof SecurityException) {
						throw (SecurityException) e;
					}
					if (FWLog.LVL >= 2) {
						FWLog.instance.warning(0, "Error while getting headers!", e);
					}
					// Failures other than SecurityException are logged and produce null.
					return null;
				}
			} finally {
				if (current != null) {
					PrivThManagerImpl.unmark0(current);
				}
			}
		} finally {
			if (ctx != null && ctx != sysContext) {
				resman.switchToContext(ctx);
			}
		}
	}

	protected Dictionary getHeaders0(String locale, boolean innercall, Object context) {
		// innercall skips the metadata permission check here and the resman context switch in
		// getHeaders.
		if (!innercall && Framework.useSecurity) {
			Framework.security.checkAdminPermission(this, "metadata", context);
		}
		Dictionary headers;
		if (localized && !isFakeBundle) {
			if (manifestDL == null) {
				BundleLocalization localization;
				if (bundleLocalization == null) {
					bundleLocalization = localization = new BundleLocalization(this);
				} else {
					localization = bundleLocalization;
				}
				headers = localization.getHeaders(locale, innercall);
			} else {
				headers = manifestDL;
			}
		} else {
			headers = getHeaders0(innercall);
		}
		return headers;
	}

	Dictionary getHeaders0(boolean innercall) {
		Dictionary tmp = manifest;
		if (tmp != null) {
			return tmp;
		}
		if (innercall) {
			return getHeadersSimple();
		}
		synchronized (synch) {
			waitForStateChange(false, false);
			return getHeadersSimple();
		}
	}

	private Dictionary getHeadersSimple() {
		long time = FWLog.bundles ? Time.getTick() : 0;
		try {
			Dictionary result;
			if (manifest == null) {
				manifest = result = Framework.storage.getJarManifest(storageInfo);
			} else {
				result = manifest;
			}
			if (FWLog.LVL >= 4 && FWLog.bundles) {
				time = Time.getTick() - time;
				FWLog.instance.debug(0,
						NLS.fmt("[Bundles] Getting manifest headers: {0} for {1}", getLocation0(), Long.toString(time)),
						null);
			}
			// the manifest is cached only if configured so
			if (!keepmf) {
				// Without keepmf, every call reads the manifest from storage again, although the
				// current result is still returned.
				manifest = null;
			}
			return result;
		} catch (IOException ioe) {
			if (FWLog.LVL >= 2) {
				FWLog.instance.warning(0, "Error while getting headers!", ioe);
			}
			return null;
		}
	}
	
	int cachedHeaders;
	
	static ResManAccess resman;
	private static Vector removed;
	
	public Version getVersion() {
		return bundleVersion != null ? bundleVersion : Version.emptyVersion;
	}

	public Map getSignerCertificates(int signersType) {
		HashMap signers = null;
		switch (signersType) {
			// SIGNERS_ALL adds the untrusted chains and falls through. Both types then add the
			// trusted chains, so a trusted chain replaces an untrusted one that has the same first
			// certificate.
			case Bundle.SIGNERS_ALL: {
				if (untrustedCertChains != null) {
					signers = new HashMap(untrustedCertChains.size() + 5);
					addCerts(signers, untrustedCertChains);
				}
				// fall through
			}
			case Bundle.SIGNERS_TRUSTED: {
				break;
			}
			default: {
				throw new IllegalArgumentException(NLS.fmt("Invalid signers type: {0} ",
						new Integer(signersType)));
			}
		}
		if (trustedCertChains != null) {
			if (signers == null) {
				signers = new HashMap(trustedCertChains.size() + 5);
			}
			addCerts(signers, trustedCertChains);
		}
		// When there are no signers, an empty immutable map is returned, never null.
		return signers == null ? Collections.EMPTY_MAP : signers;
	}

	void addCerts(HashMap signers, Vector certChains) {
		for (int i = 0; i < certChains.size(); ++i) {
			Object[] certs = (Object[])certChains.elementAt(i);
			ArrayList certChain = new ArrayList(certs.length);
			for (int j = 0; j < certs.length; ++j) {
				certChain.add(certs[j]);
			}
			// The first certificate of each chain is the key, so every chain must be non-empty.
			signers.put(certs[0], certChain);
		}
	}
	
	/* (non-Javadoc)
	 * @see org.osgi.framework.Bundle#getBundleId()
	 */
	public long getBundleId() {
		return bid;
	}
	
	String location0 = null;
	Version bundleVersion;

	public String getLocation() {
		Thread current = PrivThManagerImpl.markCurrent0();
		try {
			if (Framework.useSecurity) {
				Framework.security.checkAdminPermission(this, "metadata");
			}
			return location;
		} finally {
			if (current != null) {
				PrivThManagerImpl.unmark0(current);
			}
		}
	}
}
