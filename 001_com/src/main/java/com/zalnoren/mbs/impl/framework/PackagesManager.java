package com.zalnoren.mbs.impl.framework;
import com.zalnoren.mbs.framework.classloader.ClassProvider;
import com.zalnoren.mbs.framework.classloader.IFrameworkLoader;
import com.zalnoren.mbs.framework.packages.PackageAdmin;
import com.zalnoren.mbs.impl.framework.hooks.ResolverHookJob;
import com.zalnoren.mbs.impl.framework.module.resman.ResManAccess;
import com.zalnoren.mbs.impl.framework.protectedtypes.NonExpandableCollectionExt;
import com.zalnoren.util.common.ThreadUtils;
import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.hash.HashLongObjNS;
import com.zalnoren.util.hash.HashLongObjS;
import com.zalnoren.util.hash.HashObjIntNS;
import com.zalnoren.util.io.PDataStream;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.Version;
import org.osgi.framework.hooks.resolver.ResolverHook;
import org.osgi.framework.hooks.resolver.ResolverHookFactory;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleRequirement;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.service.packageadmin.ExportedPackage;
import org.osgi.service.packageadmin.RequiredBundle;

/**
 * This class implements functionality for Packages Management in MB Server.
 *
 * <p>The module  maintains system package hash table and prepares Bundles for resolve
 * by updating their info to make it appropriate for resolve, as well as manage all Bundles' packages info.
 * It implements interface PackageAdmin, whose methods are used to get
 * Exported packages from the Packages Manager by name or version, and other info
 * related to Packages Manager operation.
 */
public final class PackagesManager implements PackageAdmin
{
	// Exported Packages Index
	static Hashtable packageTable = new Hashtable(50);

	/**
	 * The package table seen as capabilities, read-only: get(name) gives the capabilities of the
	 * exports of that package, chained through next as the exports are.
	 */
	static final Map<String, ExportedCapabilityInfo> capabilityTable = new AbstractMap<String, ExportedCapabilityInfo>() {
		// Returns the capability view of the chain headed by the table entry for name; for an
		// unknown name packageTable.get gives null and that null is what capabilityChain receives.
		// Each call reads the live table, so a change to the chain shows in the next call.
		public ExportedCapabilityInfo get(Object name) {
			return BundleLoader.capabilityChain((ExportedPackageInfo) packageTable.get(name));
		}

		// Builds a new snapshot set on every call rather than a live view, so iterating it is not
		// disturbed by later wiring changes, and removing from it has no effect on packageTable.
		public Set<Map.Entry<String, ExportedCapabilityInfo>> entrySet() {
			Set<Map.Entry<String, ExportedCapabilityInfo>> entries = new HashSet<Map.Entry<String, ExportedCapabilityInfo>>();
			// Holding the Hashtable's own monitor keeps its synchronized put and remove calls out
			// while the keys are enumerated; names whose chain yields a null capability are left
			// out of the snapshot.
			synchronized (packageTable) {
				for (Enumeration keys = packageTable.keys(); keys.hasMoreElements();) {
					String name = (String) keys.nextElement();
					ExportedCapabilityInfo cap = get(name);
					if (cap != null) {
						entries.add(new AbstractMap.SimpleImmutableEntry<String, ExportedCapabilityInfo>(name, cap));
					}
				}
			}
			return entries;
		}
	};

	/** The thread working off the queued refresh jobs (PackageRefresherThread); null when none runs. */
	volatile Thread refreshThread;

	/**
	 * Values of mbs.update: the constructor sets EAGER when the property is absent, and
	 * checkUpdate treats every value except "lazy" as eager, which makes uninstall and update stop
	 * dependents at once instead of leaving zombies until a refresh.
	 */
	protected static final String EAGER = "eager";
	protected static final String LAZY = "lazy";

	// Zombies are already removed bundles that left strong ref to some other
	Vector zombies = new Vector(2, 3);
	/**
	 * Scratch list of loaders reused by the resolve and zombie walks: checkIfResolved passes it as
	 * the checked list, removeFreeZombies and removeUnusedLoaders collect users in it, and each
	 * empties it before returning, so every use starts from an empty list.
	 */
	private Vector users = new Vector(5, 5);
	
	/**
	 * These named values match the codes getProvider returns as literals: 0 means the package
	 * comes from an imported provider, 1 from the bundle's own class loader, 2 that the loader was
	 * removed.
	 */
	private final static byte CLASSLOADER_REMOVED = 2, NOT_IMPORTED = 1, IMPORTED = 0;

	/**
	 * Number of threads currently waiting on SYNCH inside lockResolve; every release path sends
	 * notifyAll only when this is above zero.
	 */
	static int waiting = 0;

	int state = 0;
	/**
	 * Count of eager update or refresh phases between their synch phase and stop phase; while it
	 * is above zero and ignoreLock is false, lockResolve holds back callers that do not pass
	 * alwaysLock, and resolveBundles waits once.
	 */
	static int lock = 0;
	/**
	 * True while one thread holds the resolve lock taken by lockResolve; it is read and written
	 * only with SYNCH held and released by unlockReoslve.
	 */
	static boolean resolveLock = false;
	/**
	 * Bumped before each notifyAll on SYNCH, so a waiter in lockResolve comparing it with the
	 * value it saw before waiting can tell a real notification from a timed-out wait.
	 */
	static int lockNotified = 0;
	/**
	 * Raised while a security check runs for the resolver; lockResolve callers that pass
	 * blockForCheckPerms false wait until it drops, and the code clearing it wakes them.
	 */
	static boolean permCheck = false;

	/**
	 * Failure threshold per import used by resolveImport: once an import whose package has
	 * exporters has failed more than this many times, backtracking stops at that loader; the
	 * default is 100.
	 */
	static int ERR_MAX = Framework.getInt("mbs.resolve.maxErrors", 100);
	protected String sysExported;
	
	// $$$ to access while in synch block of PackagesManager
	static final Object SYNCH = new Object();
	// $$$ boot delegation
	static String[] bootDelegate;
	/**
	 * Prefixes taken from boot delegation entries of the form "name.*", stored without the
	 * trailing ".*"; isSystemPackage accepts a package equal to a prefix or starting with it
	 * followed by a dot. Exact entries go into bootDelegate.
	 */
	static String[] bootDelegateW;
	/**
	 * Set when boot delegation contains a lone "*" or the framework loader reports delegate-all;
	 * isSystemPackage then answers true for every package.
	 */
	static boolean delegateAll;

	// resolve 
	ExportedPackageInfo fwp;

	// Resolve Exception event
	int resolvedEventsID = 0;
	/**
	 * Chains of RESOLVED events built by finishResolve, keyed by the id it takes from
	 * resolvedEventsID; sendResolvedEvents removes and fires them later, so no event is fired
	 * while SYNCH is held.
	 */
	HashIntObjNS resolvedEvents = new HashIntObjNS(4);

	private static final int ACTIVE = 120;

	/**
	 * True unless the property is exactly "false". When true, the lock count does not hold
	 * lockResolve callers back; instead canBeResolved fails at once for a bundle blocked by a
	 * running refresh.
	 */
	static boolean ignoreLock = !"false".equals(Framework.sysprops.getProperty("mbs.packages.ignorelock"));

	/**
	 * Returned by checkIfResolved for a loader that has no bundle.
	 */
	static String LOCKED = "locked";

	//=============================== Resolve ===============================

	// ExportedPackage object to be resolved by the current thread
	ExportedPackageInfo pkg;
	/**
	 * Together with pkg above, reqLoaders and reqImport are the extra results of getProvider:
	 * further required-bundle exports, and whether the chosen provider came only from a required
	 * bundle. Every caller reads and resets all three inside the same SYNCH block, because
	 * getProvider assumes pkg is null on entry.
	 */
	Vector reqLoaders;
	boolean reqImport;

	/**
	 * Set only when this class was loaded by a class loader implementing IFrameworkLoader and
	 * mbs.ltt.ignoreExtBundles is not "true"; it then handles boot delegation, fragments attached
	 * to the system bundle and loads for system exports.
	 */
	static IFrameworkLoader fwloader = null;
	/**
	 * Class loader used for packages exported by the system bundle; when this class came from the
	 * bootstrap loader, getClassLoader returns null and a SysLoader is created in its place.
	 */
	static ClassLoader sysloader = null;

	static
	{
		sysloader = PackagesManager.class.getClassLoader();

		if (sysloader == null)
			sysloader = new SysLoader();
		else if (!"true".equals(Framework.sysprops.getProperty("mbs.ltt.ignoreExtBundles")) && sysloader instanceof IFrameworkLoader)
			fwloader = (IFrameworkLoader)sysloader;
	}
	/**
	 * Sentinels passed between the lookup methods: CYCLED_RES means a delegation loop was hit or
	 * the provider had nothing, so the caller tries the next source; NULL_RES means the lookup is
	 * decided and ends with no result, which public callers turn into null.
	 */
	static final Object CYCLED_RES = new Object(), NULL_RES = new Object();
	/**
	 * rp counts refreshes in progress and rp_wait the threads in resolveBundles waiting for them;
	 * both are used only when Framework.osgi_tc_hacks is set and are guarded by rp_synch.
	 */
	int rp = 0, rp_wait= 0;
	Object rp_synch = new Object();
	/**
	 * Set by isUsed when a fragment attached to the system bundle would have to be refreshed and
	 * noFwRestart is false; the refresh then restarts the framework instead of stopping bundles.
	 */
	boolean restartfw = false;

	/**
	 * Position in the checked list from which the resolver stops trying other exports:
	 * resolveImport retries only while this is -1 or greater than the loader's checkedInd. With
	 * faildInd 2, loaders at positions 2 and above give up at once while those at 0 and 1 still
	 * try their next candidate; checkIfResolved and getProviderDyn reset it to -1.
	 */
	static int faildInd = -1;

	/**
	 * Pass counters for used and matchConstarint: each pass increments them, and exports or
	 * loaders stamped with the current value count as visited, so no flags need clearing between
	 * passes.
	 */
	static int umark = 0;
	static int cmark = 0;

	/**
	 * Prefix bytes that getPackage0 writes before the package name when no export of that name is
	 * visible.
	 */
	byte[] _404_ = new byte[] {(byte)'N', (byte)'o', (byte)' ', (byte)'i', (byte)'n', (byte)'f', (byte)'o', (byte)' ',
			(byte)'f', (byte)'o', (byte)'u', (byte)'n', (byte)'d', (byte)' ', (byte)'f', (byte)'o', (byte)'r', (byte)':', (byte)' '};

	// $$$ noFwRestart
	static boolean noFwRestart = true;
	/**
	 * restartNeeded decides whether refreshing the system bundle restarts the framework;
	 * refreshPackages0 then rereads mbs.noFwRestart into noFwRestart, which also steers isUsed.
	 */
	static boolean restartNeeded = false;

	static int max = -1;
	/**
	 * Bundle id to loader map filled while resolve info is read: getLoader makes a placeholder
	 * loader the first time an id is met, so records can refer to bundles stored later. A failed
	 * read drops the map and the constructor makes a new one.
	 */
	static HashLongObjNS loaders = new HashLongObjNS(50);

	/**
	 * resolveInfo holds the system data and app_resolveInfo the application bundles' data, both in
	 * the storage data directory. mark is created on the first change after a store and deleted by
	 * a store, so a mark found at startup shows the stored info is older than the last change, and
	 * readSysPackages discards both files.
	 */
	static File resolveInfo, app_resolveInfo, mark;
	/**
	 * String tables for the resolve info files: each string is written in full once and later by
	 * its index, and the reader numbers strings in the same order, so stringIndex restarts at zero
	 * for every file read or written.
	 */
	static HashIntObjNS stringCacheR;
	static HashObjIntNS stringCacheW;
	static int stringIndex = 0;

	/**
	 * Size of the read buffer and of the BufferedOutputStream used when storing, from
	 * mbs.resolveinfo.buffSize, default 8192.
	 */
	private static final int bufSize;
	/**
	 * True unless the property is "false"; then bundles without system wiring are stored in
	 * app_resolveInfo and read from it after the system file.
	 */
	static final boolean appbundles = !"false".equals(Framework.sysprops.getProperty("mbs.resolveinfo.useappfile"));
	/**
	 * When set, each resolve info change hands tl to the event manager for an immediate run,
	 * except while the system bundle is starting. store_timeout defaults to the general bundle
	 * timeout and may be overridden by a property; a value that is not a number is logged and the
	 * default kept.
	 */
	static final boolean autosave = Framework.getBoolean("mbs.resolveinfo.autosave");
	static long store_timeout = BundleImpl.general_timeout;

	static
	{
		if (!appbundles)
			max = Integer.MAX_VALUE;

		bufSize = Framework.getInt("mbs.resolveinfo.buffSize", 8192);

		if (autosave)
		{
			tl = new TL();
			String sstore_timeout = Framework.sysprops.getProperty("mbs.resolveinfo.autosave.timeout");
			if (sstore_timeout != null)
				try
				{
					store_timeout = Long.parseLong(sstore_timeout);
				}
				catch (NumberFormatException nfe)
				{
					if (FWLog.LVL >= 2)
						FWLog.instance.warning(0, NLS.fmt("Bad "+"mbs.resolveinfo.autosave.timeout"+" value {0}, using default.", sstore_timeout), nfe);
				}
		}
	}

	static TL tl;

	/**
	 * Pending changes: SAVE_APP marks the application file, SAVE_SYS the system file, MARK_CREATED
	 * that the mark directory exists. storePackageInfo writes the files named by the bits and
	 * clears the mask.
	 */
	static int resinfoMask = 0;
	static final int SAVE_APP = 1;
	static final int SAVE_SYS = 2;
	static final int SAVE_ALL = 3;
	static final int MARK_CREATED = 4;
	/**
	 * Resolve stamp: bumped on each change marked as a state change, written near the start of
	 * each file, raised to the larger stored value when read, and set from the clock tick after a
	 * failed read.
	 */
	static int rstamp = 0;
	/**
	 * Format version of the resolve info files; storePackages writes 27 as the first byte and
	 * readPackages rejects any other value, so a format change needs a new number on both sides.
	 */
	static final int ver = 27;

	/**
	 * Read state shared by the read helpers: buff holds bytes from the file, pos is the next
	 * unread byte and size the count of valid bytes; ensureCapacity refills it and readPackages
	 * drops it when done.
	 */
	byte[] buff;
	int pos;
	int size;

	/**
	 * Releases the resolve lock; the caller must hold SYNCH because notifyAll needs the monitor.
	 * lockNotified is bumped before waking so the waiters see a real wakeup, and only when some
	 * are counted.
	 */
	void unlockReoslve()
	{
		resolveLock = false;
		if (waiting > 0)
		{
			lockNotified ++;
			SYNCH.notifyAll();
		}
	}

	/**
	 * Waits for and takes the resolve lock.
	 * @param blockForCheckPerms - whether to go on while permissions are being checked
	 * @param alwaysLock - whether to take the lock also while the packages are locked
	 * @return true - if resolving can go on
	 */
	boolean lockResolve(boolean blockForCheckPerms, boolean alwaysLock)
	{
		// Must be called with SYNCH held, since it waits on that monitor; every caller pairs it
		// with unlockReoslve in a finally block. It returns true with the lock taken, or false in
		// two ways: with alwaysLock true while the packages are locked it still takes the lock and
		// returns false, so that caller must still release it; in the timeout cases below it
		// returns false without the lock.
		boolean canResolve = true, failIfNotAlways = false, failIfNotBFCP = false;
		int localLockNotified = 0;
		while (true)
		{
			// Packages lock gate. An alwaysLock caller passes with the result marked false; others
			// wait at most the general timeout. A wait that ends without lockNotified changing
			// counts as a timeout: the caller loops once more, and if the lock is still held it
			// gives up.
			if (lock > 0 && !ignoreLock)
			{
				canResolve = false;
				if (!alwaysLock)
				{
					if (failIfNotAlways)
						return false;
					try
					{
						waiting ++;
						localLockNotified = lockNotified;
						SYNCH.wait(BundleImpl.general_timeout);
					}
					catch (Throwable t){}
					waiting --;
					if (lockNotified == localLockNotified)
					{
						failIfNotAlways = true;
						canResolve = true;
					}
					continue;
				}
			}
			// Permission gate: while the resolver checks permissions, callers that must not block
			// for it wait the same way, and a second busy check after a timed-out wait returns
			// false.
			if (permCheck && !blockForCheckPerms)
			{
				if (failIfNotBFCP)
					return false;
				try
				{
					waiting ++;
					localLockNotified = lockNotified;
					SYNCH.wait(BundleImpl.general_timeout);
				}
				catch (Throwable t){}
				waiting --;
				if (lockNotified == localLockNotified)
					failIfNotBFCP = true;
				continue;
			}
			// Resolve lock gate: only one thread holds resolveLock; others wait without a timeout
			// until unlockReoslve wakes them, and the result then starts again as true.
			if (!resolveLock)
			{
				resolveLock = true;
				return canResolve;
			}
			try
			{
				waiting ++;
				SYNCH.wait();
			}
			catch (Throwable t){}
			waiting --;
			canResolve = true;
		}
	}

	/**
	 * Constructor for PackagesManager object. Reads the stored resolve info of the system
	 * and application bundles; if it cannot be used, marks it as changed and makes
	 * the system packages.
	 */
	PackagesManager() throws BundleException
	{
		// A missing mbs.update is set to eager, so the rest of the framework reads an explicit
		// mode.
		if (Framework.sysprops.getProperty("mbs.update") == null)
			Framework.sysprops.put("mbs.update", EAGER);
		// loaders is nulled after a failed read, so a new PackagesManager needs a fresh map before
		// reading.
		if (loaders == null)
			loaders = new HashLongObjNS(50);
		// The application file is read only after the system file succeeds, because its records
		// refer to system exports and loaders already in the tables; a missing application file is
		// not an error.
		if (readSysPackages())
		{
			boolean ok = true;
			if (appbundles)
			{
				if (app_resolveInfo.exists())
					ok = readPackages(app_resolveInfo, false);
				else if (FWLog.LVL >= 4 && FWLog.packages)
					FWLog.instance.debug(0, NLS.fmt("Resolve info file missing: {0}", app_resolveInfo), null);
			}
			if (ok)
			{
				// The read string table is dropped on both paths; it is only needed while a file
				// is read.
				stringCacheR = null;
				return;
			}
		}
		stringCacheR = null;
		// Reaching this point means there is no usable stored info: every file is marked for
		// storing and the system exports are built from scratch.
		resolveInfoChanged (SAVE_ALL, true);
		makeSysPackages();
	}

        /**
         * Builds the system bundle's exports from a fixed list and then from three properties;
         * makePackage's third argument indexes Util.VERSIONS for common versions, and -1 parses
         * the string. The first entry is kept in fwp because getProvider wires non-R4 bundles to
         * it without a declared import.
         */
        void makeSysPackages() throws BundleException
        {

		// the core API on the class path (osgi.core 7) that the framework implements
		fwp = makePackage("org.osgi.framework", "1.9", -1);
		makePackage("org.osgi.framework.wiring", "1.2", 2);
		makePackage("org.osgi.framework.startlevel", "1.0", 0);
		makePackage("org.osgi.framework.dto", "1.8", -1);
		makePackage("org.osgi.dto", "1.1", 1);
		makePackage("org.osgi.resource", "1.0", 0);
		makePackage("org.osgi.util.tracker", "1.5.2", -1);

		//System Services framework
		makePackage("org.osgi.service.condpermadmin", "1.1", 1);
		makePackage("org.osgi.service.packageadmin", "1.2", 2);
		makePackage("org.osgi.service.permissionadmin", "1.2", 2);
		makePackage("org.osgi.service.startlevel", "1.1", 1);
		makePackage("org.osgi.service.url", "1.0", 0);

		//System utilities
		makePackage("com.zalnoren.mbs.framework.access", "3.5", -1);
		makePackage("com.zalnoren.mbs.framework.pbxorio", "1.0", 0);
		makePackage("com.zalnoren.mbs.framework.certmanager", "1.1", 1);
		makePackage("com.zalnoren.mbs.framework.condpermadmin", "1.0", 0);
		makePackage("com.zalnoren.mbs.framework.event", "2.1", 4);
		makePackage("com.zalnoren.mbs.framework.policy", "1.0", 0);
		makePackage("com.zalnoren.mbs.framework.flash", "1.0", 0);
		makePackage("com.zalnoren.mbs.framework.restartmanager", "2.0", 3);
		makePackage("com.zalnoren.mbs.framework.updatemanager", "1.1", 1);
		makePackage("com.zalnoren.mbs.services.backup", "1.0", 0);
		makePackage("org.osgi.framework.hooks.service", "1.0", 0);
		makePackage("org.osgi.framework.hooks.bundle", "1.1", 1);
		makePackage("org.osgi.framework.hooks.resolver", "1.0", 0);
		makePackage("org.osgi.framework.hooks.weaving", "1.1", 1);
		makePackage("org.osgi.framework.launch", "1.0", 0);
		makePackage("com.zalnoren.mbs.framework.fm", "1.0", 0);
		makePackage("com.zalnoren.mbs.framework.packages", "1.0", 0);
		makePackage("com.zalnoren.mbs.framework.permissionadmin", "1.0", 0);
		makePackage("com.zalnoren.mbs.framework.resman", "1.1", 1);
		makePackage("com.zalnoren.mbs.framework.resman.j9", "1.0", 0);
		makePackage("com.zalnoren.security.domain", "1.0", 0);

		//System utilities
		makePackage("com.zalnoren.util.hash", "1.0", 0);
		makePackage("com.zalnoren.util.io", "3.0", 6);
		makePackage("com.zalnoren.util.jar", "1.0", 0);
		makePackage("com.zalnoren.util.log", "2.0", 3);
		makePackage("com.zalnoren.util.os", "1.0", 0);
		makePackage("com.zalnoren.util.pool", "2.0", 3);
		makePackage("com.zalnoren.util.propertiesfile", "1.1", 1);
		makePackage("com.zalnoren.util.security", "3.2", 8);
		makePackage("com.zalnoren.util.string", "1.0", 0);
		makePackage("com.zalnoren.util.text", "2.1", 4);
		makePackage("com.zalnoren.util.time", "1.0", 0);
		makePackage("com.zalnoren.util.common", "1.1", 1);
		//EDC
		makePackage("javax.microedition.io", "1.0", 0);
		makePackage("com.zalnoren.mbs.framework.uem", "1.0", 0);
		// BSERV 3.0
		makePackage("com.zalnoren.mbsa.comms", "3.0", 6);
		makePackage("com.zalnoren.mbsa.core", "3.0", 6);
		makePackage("com.zalnoren.mbsa.runtimecontroller", "3.0", 6);
		makePackage("com.zalnoren.mbsa.targetmanager", "3.0", 6);
		makePackage("com.zalnoren.mbsa.transport", "3.0", 6);
		makePackage("com.zalnoren.mbsa.utils", "3.0", 6);
		makePackage("com.zalnoren.mbs.services.transaction", "1.0", 0);
		makePackage("com.zalnoren.mbs.services.transaction.file", "1.0", 0);
		// Order matters: processSysPackages keeps the first export of a name and drops later
		// duplicates, so the fixed list wins over mbs.syspackages, which wins over the standard
		// properties.
		processSysPackages(Framework.sysprops.getProperty("mbs.syspackages"));
		processSysPackages(Framework.sysprops.getProperty("org.osgi.framework.system.packages"));
		processSysPackages(Framework.sysprops.getProperty("org.osgi.framework.system.packages.extra"));
		// $$$ Boot delegabion
		processBootDelegation();
	}

	/**
	 * Merges boot delegation from the framework loader with org.osgi.framework.bootdelegation. An
	 * entry "*" sets delegateAll, "a.b.*" adds prefix "a.b" to bootDelegateW, and any other entry
	 * is an exact name in bootDelegate; all are interned so isSystemPackage can compare with ==.
	 */
	void processBootDelegation() throws BundleException
	{
		Object[] parsed = null;
		String bootDelegationProp = null;
		if (fwloader != null)
		{
			parsed = fwloader.getBootDelegation();
			if (parsed != null)
			{
				delegateAll = parsed[0] == Boolean.TRUE;
				bootDelegate = (String[])parsed[1];
				bootDelegateW = (String[])parsed[2];
				bootDelegationProp = (String)parsed[3];
			}
		}
		String bootDelegation = Framework.sysprops.getProperty("org.osgi.framework.bootdelegation");
		// When the framework loader gave its own list, the property is rewritten to that list
		// followed by the property's value, joined by one comma; if the loader delegates
		// everything, or the execution environment turns boot delegation off, the property is not
		// parsed.
		if (bootDelegationProp != null)
		{
			if (bootDelegation != null)
			{
				StringBuffer buf = new StringBuffer(bootDelegationProp.length() + bootDelegation.length() + 1);
				buf.append(bootDelegationProp);
				if (bootDelegationProp.charAt(bootDelegationProp.length()-1) != ',')
					buf.append(',');
				buf.append(bootDelegation);
				bootDelegationProp = buf.toString();
			}
			Framework.sysprops.setProperty("org.osgi.framework.bootdelegation", bootDelegationProp);
			if (delegateAll || !ExecutionEnvironment.bootDelegation)
				return;
		}
		if (bootDelegation != null)
		{
			int begin = 0, end = 0;
			String packageName;
			Vector delegation = null;
			Vector delegationW = null;
			while (true)
			{
				// removeSpaces gives -1 or an index past the end when nothing is left.
				if ((begin = BundleImpl.removeSpaces(bootDelegation, begin)) >= bootDelegation.length() || begin == -1)
					break;
				end = BundleImpl.readToken(bootDelegation, begin, true, '.', false);
				// readToken returning -1 means this entry runs to the end of the string: a lone
				// "*" there sets delegateAll, anything else is an exact name.
				if (end == -1)
				{
					if (bootDelegation.length() == begin+1 && bootDelegation.charAt(begin) == '*')
						delegateAll = true;
					else
					{
						if (delegation == null)
							delegation = new Vector(3);
						delegation.addElement(bootDelegation.substring(begin, bootDelegation.length()).intern());
					}
					break;
				}
				// A bare "*" in the middle of the list also delegates everything and discards the
				// names gathered so far, including those from the framework loader.
				if ((end == begin) && (bootDelegation.charAt(end) == '*'))
				{
					delegateAll = true;
					bootDelegateW = bootDelegate = null;
					delegationW = delegation = null;
					break;
				}
				packageName = null;
				// A token stopping at '*' must have a '.' right before it; the prefix is stored
				// without that dot and parsing resumes after the '*'. Any other shape is logged
				// and parsing stops, keeping what the framework loader gave.
				if (bootDelegation.charAt(end) == '*')
				{
					if (bootDelegation.charAt(end-1) != '.')
					{
						if (FWLog.LVL >= 1)
							FWLog.instance.error(0, "Bad org.osgi.framework.bootdelegation Format!", null);
						return;
					}
					packageName = bootDelegation.substring(begin, end-1).intern();
					if (delegationW == null)
						delegationW = new Vector(3);
					delegationW.addElement(packageName);
					end ++;
					begin = end;
				}
				else
				{
					packageName = bootDelegation.substring(begin, end).intern();
					if (delegation == null)
						delegation = new Vector(3);
					delegation.addElement(packageName);
					begin = end;
				}
				// Between entries only spaces and one comma are allowed; anything else is logged
				// and parsing stops.
				begin = BundleImpl.removeSpaces(bootDelegation, begin);
				if (begin == -1)
					break;
				if (bootDelegation.charAt(begin++) != ',')
				{
					if (FWLog.LVL >= 1)
						FWLog.instance.error(0, "Bad org.osgi.framework.bootdelegation Format!", null);
					return;
				}
			}
			String[] tmp;
			// New names are appended after the names that came from the framework loader.
			if (delegation != null)
			{
				tmp = new String[delegation.size()];
				delegation.copyInto(tmp);
				if (bootDelegate == null)
					bootDelegate = tmp;
				else
				{
					String[] sa = new String[bootDelegate.length+tmp.length];
					System.arraycopy(bootDelegate, 0, sa, 0, bootDelegate.length);
					System.arraycopy(tmp, 0, sa, bootDelegate.length, tmp.length);
					bootDelegate = sa;
				}
			}
			if (delegationW != null)
			{
				tmp = new String[delegationW.size()];
				delegationW.copyInto(tmp);
				if (bootDelegateW == null)
					bootDelegateW = tmp;
				else
				{
					String[] sa = new String[bootDelegateW.length+tmp.length];
					System.arraycopy(bootDelegateW, 0, sa, 0, bootDelegateW.length);
					System.arraycopy(tmp, 0, sa, bootDelegateW.length, tmp.length);
					bootDelegateW = sa;
				}
			}
			// The framework loader gets the merged lists back, so its own loads follow the same
			// rules.
			if (fwloader != null)
				fwloader.setBootDelegation(delegateAll, bootDelegate, bootDelegateW);
		}
	}

	/**
	 * Parses a comma-separated export list, such as the value of
	 * org.osgi.framework.system.packages, into system bundle exports. Each clause becomes an
	 * ExportedPackageInfo; a parse error is logged, and a clause that still got a name is kept.
	 * The loop ends at the end of the string or at a clause without a name.
	 */
	void processSysPackages (String sysExported)
	{
		if (sysExported != null)
		{
			int begin=0;
			ExportedPackageInfo info =null, prevInfo = null;
			do
			{
				begin = BundleImpl.removeSpaces(sysExported, begin);
				if (begin >= sysExported.length() || begin == -1)
					break;

				info = new ExportedPackageInfo();
				try
				{
					begin = BundleImpl.readExportedPackage(sysExported, begin, info, false);
				}
				catch (BundleException bExc)
				{
					if (FWLog.LVL >= 1)
						FWLog.instance.error(0, "Error occurred while reading exported package: ", bExc);
				}

				// put returns the previous head; for a duplicate name that head is put back and
				// the new clause dropped, so the first export of a name wins and only new names
				// are added to the system bundle's exports.
				if (info.name != null)
				{
					// Exported Packages Index
					if ((prevInfo = (ExportedPackageInfo) packageTable.put(info.name, info)) != null)
					{
						if (FWLog.LVL >= 2)
							FWLog.instance.warning(0, NLS.fmt("Duplicate System Exports {0}", prevInfo.name), null);
						packageTable.put(prevInfo.name, prevInfo);
					}
					else
						BundleLoader.SYS_BUNDLE_LOADER.exportPackages.addElement(info);
				}
				else
					break;
			}
			while (begin != -1);
		}
	}

	// $$$ Boot delegation
	static boolean isSystemPackage(String name)
	{
		// Names are compared with ==, so callers pass interned package names, as the stored
		// entries are. With prefix "javax", both "javax.net" and "javax.net.ssl" match, while
		// "javaxfoo" does not, since the character after the prefix must be '.'.
		if (delegateAll)
			return true;
		int i;
		if (bootDelegate != null)
			for (i = 0; i < bootDelegate.length; i ++)
				if (name == bootDelegate[i])
					return true;
		if (bootDelegateW != null)
			for (i = 0; i < bootDelegateW.length; i ++)
				if ((bootDelegateW[i] == name) || (name.startsWith(bootDelegateW[i]) && (name.charAt(bootDelegateW[i].length()) == '.')))
					return true;
		return false;
	}

	private ExportedPackageInfo makePackage (String pkg, String ver, int verInd)
	{
		// Replaces any chain already stored under this name and appends to the system bundle's
		// exports.
		ExportedPackageInfo info = new ExportedPackageInfo(pkg, ver, verInd == -1 ? Util.newVersion(ver) : Util.VERSIONS[verInd]);
		// Exported Packages Index
		packageTable.put(pkg, info);
		BundleLoader.SYS_BUNDLE_LOADER.exportPackages.addElement(info);
		return info;
	}

	void addZombie (BundleLoader loader)
	{
		if (loader.removed)
			return;
		loader.zombie = true;
		zombies.addElement(loader);
	}

	/**
	 * Takes the wiring of an uninstalled or updated bundle out of use. Under SYNCH and the resolve
	 * lock, a loader with no links is dropped at once; otherwise it becomes a zombie and, in eager
	 * mode, its dependents are collected and then stopped in eagerUpdateStopPhase outside SYNCH,
	 * so their stop code runs without the monitor. UNRESOLVED events are sent last, after every
	 * lock is released.
	 */
	protected void removeBundlePackages (BundleLoader loader, boolean tobeFakeBundle, boolean removeArchive, Vector toStart, Vector toStartLazy)
	{
		Vector unresolved = null;
		try
		{
			Vector[] v = null;

			synchronized (SYNCH)
			{
				if (loader.removed)
					return;

				// alwaysLock true: the lock is taken even while a refresh holds the packages lock,
				// and the result is not needed.
				lockResolve(true, true);
				try
				{
					if (loader.bundle.inUninstall)
						loader.inUninstall = true;

					unresolved = addToUnresolved(loader, unresolved);
					// A loader whose archive is kept is marked unresolvable, so removeLoader and
					// unload leave the archive in place.
					loader.unresolvable = !removeArchive;

					// Nothing else refers to this loader: no fragmentType bit value 4, no hosts,
					// fragments, imports or exports. It is torn down here without becoming a
					// zombie.
					if (!((loader.fragmentType & 4) != 0
						|| loader.hostBundles != null
						|| loader.attachedFragments != null
						|| (loader.importPackages != null && loader.importPackages.size() != 0)
						|| (loader.exportPackages != null && loader.exportPackages.size() != 0)))
					{
						if (removeArchive)
						{
							if (ArchiveParser.toRemove == null)
								ArchiveParser.toRemove = new Vector(5);
							ArchiveParser.toRemove.addElement(loader.archive);
						}
						if (loader.provider != null)
							loader.unload(false);

						loader.removed = true;
						loader.disposedWiring = true;
						loader.zombie = true;
						loader.resolved = 0;
						return;
					}

					addZombie(loader);
					// Fragments attached to the old loader get new loaders so they outlive the
					// host's removal; bundles left unresolved by this are added to the list.
					if (loader.attachedFragments != null)
						loader.bundle.createNewFragmentsBundleLoaders(unresolved);
					// Eager mode, or an update that leaves a fake bundle, stops dependents now;
					// lazy mode only frees zombies nobody uses.
					if (tobeFakeBundle || checkUpdate())
					{
						v = eagerUpdateSynchPhase(new Bundle[] {loader.bundle}, false);
						// eagerUpdateSynchPhase raised lock; when a fragment attached to the
						// system bundle is among the dependents, that lock is released at once,
						// waiters are woken and restartfw is cleared.
						if (restartfw)
						{
							lock --;
							restartfw = false;
							if (lock == 0 && waiting > 0)
							{
								lockNotified ++;
								SYNCH.notifyAll();
							}
						}
					}
					else
						unresolved = removeFreeZombies(unresolved, false, false);
				}
				finally
				{
					unlockReoslve();
				}
				// v is null when the lazy path was taken; returning here skips the stop phase.
				if (v == null)
					return;
			}
			// Runs without SYNCH so bundles being stopped can call back into the framework.
			eagerUpdateStopPhase(v, toStart, toStartLazy);
		}
		finally
		{
			// These events carry the bundles that stopped being resolved; they are sent even when
			// the code above returned early or threw.
			if (unresolved != null)
			{
				BundleImpl bundle;
				for (int i = 0; i < unresolved.size(); i ++)
				{
					bundle = (BundleImpl)unresolved.elementAt(i);
					resolveInfoChanged(bundle, true);
					Framework.events.bundleChanged(new BundleEvent(BundleEvent.UNRESOLVED, bundle), null);
				}
			}
		}
	}

	/**
	 * Collects the dependents of the bundles and raises lock, which holds back resolvers that do
	 * not pass alwaysLock until eagerUpdateStopPhase lowers it again; the caller must hold SYNCH.
	 */
	private Vector[] eagerUpdateSynchPhase (Bundle[] bundles, boolean addAll)
	{
		Vector[] v = getDependents(bundles, addAll);
		
		if (FWLog.LVL >= 4 && FWLog.packages)
		{
			FWLog.instance.debug(0, NLS.fmt("all dependents {0}", v[0]), null);
			FWLog.instance.debug(0, NLS.fmt("all dependents {0}", v[1]), null);
		}

		lock ++;
		return v;
	}

	private void eagerUpdateStopPhase (Vector[] v, Vector toStart, Vector toStartLazy)
	{

		// Stops the non-zombie dependents; toStart and toStartLazy receive the bundles to start
		// again afterwards.
		BundleImpl.processBundles(v[0], toStart, toStartLazy, 2);
		
		BundleLoader loader = null;

		Vector unresolved = null;
		synchronized (SYNCH)
		{
			lockResolve(true, true);
			try
			{
				// With the dependents stopped, zombies nobody uses are removed, and every
				// dependent still resolved whose loader canBeUnloaded is unloaded so it resolves
				// again later.
				unresolved = removeFreeZombies(unresolved, false, true);
				for (int i = 0; i < v[0].size(); i ++)
				{
					loader = ((BundleImpl)v[0].elementAt(i)).loader;
					if (loader.resolved == 2 && loader.canBeUnloaded(true))
						unresolved = unload(loader, unresolved, false, true);
				}
			}
			finally
			{
				// Undoes the lock raised in eagerUpdateSynchPhase and wakes waiters once it
				// reaches zero, even when unloading throws.
				lock --;
				if (lock == 0 && waiting > 0)
				{
					lockNotified ++;
					SYNCH.notifyAll();
				}
				unlockReoslve();
			}
		}
		if (unresolved != null)
		{
			BundleImpl bundle;
			for (int i = 0; i < unresolved.size(); i ++)
			{
				bundle = (BundleImpl)unresolved.elementAt(i);
				resolveInfoChanged(bundle, true);
				Framework.events.bundleChanged(new BundleEvent(BundleEvent.UNRESOLVED, bundle), null);
			}
		}
	}

    /**
     * Tries to stop the bundle.
     *
     * @param bundle
     * @param toStart
     * @param toStartLazy
     */
    static void stopBundle(BundleImpl bundle, Vector toStart, Vector toStartLazy) {

        // Stops a bundle affected by a refresh and records how to restart it: stop returns 1 for a
        // lazily activated bundle and 2 for an active one, which go to toStartLazy and toStart. A
        // failing stop leaves the bundle out of both lists.
        BundleLoader loader = bundle.loader;

        //special handling of fragments
        if (loader.fragmentHost != null) {
            //fragments cannot be stopped, but still their state has to be changed ...
            synchronized (bundle.synch) {
                // Fragments have no activation; under the bundle's synch their state and rstate
                // drop to INSTALLED, unless the bundle was uninstalled meanwhile.
                if (bundle.state == Bundle.UNINSTALLED) {
                    return;
                }
                bundle.state = Bundle.INSTALLED;
                bundle.rstate = Bundle.INSTALLED;
            }

            //detach this fragment from the system bundle ...
            if (loader.hostBundles != null && loader.hostBundles.contains(BundleLoader.SYS_BUNDLE_LOADER)) {
                //system bundle loader is unique!
                if (BundleLoader.SYS_BUNDLE_LOADER.attachedFragments.size() == 1) {
                    // Removing the last fragment sets the list to null, which the rest of the code
                    // reads as no attached fragments.
                    BundleLoader.SYS_BUNDLE_LOADER.attachedFragments = null;
                } else {
                    BundleLoader.SYS_BUNDLE_LOADER.attachedFragments.removeElement(loader);
                }
                loader.hostBundles = null;
            }

            return;
        }

        try {
            int active = bundle.stop(true, false, false);

            if (active == 1) {
                toStartLazy.addElement(bundle);
            } else if (active == 2) {
                toStart.addElement(bundle);
            }
        } catch (BundleException be) {
            //ignore
        }
    }

    /**
     * Checks if the bundle (zombie loader) is used by other bundles. The loaders that depend on it
     * are added to the users list.
     *
     * @param loader
     * @param users
     * @param allImporters if true, all bundles that depend on this loader are added to the users list
     * @param eagerUpdate
     * @return true if the loader is used
     */
    private boolean isUsed(BundleLoader loader, Vector users, boolean allImporters, boolean eagerUpdate) {
        // Walks everything that depends on loader and adds the dependents to users, marking each
        // checked so cycles end. With allImporters it gathers all of them and returns false,
        // except when a fragment of the system bundle is met or an add fails. Without it each
        // dependent goes through processUser, and the walk stops with true at the first one that
        // blocks the removal.
        if (loader.fragmentHost != null) {
            //detached fragment; nothing to refresh
            if (loader.hostBundles == null) {
                return false;
            }

            // A fragment of the system bundle cannot be refreshed without a framework restart;
            // restartfw records whether a restart is allowed, and the loader counts as used.
            if (loader.hostBundles.contains(BundleLoader.SYS_BUNDLE_LOADER)) {
                //system bundle serves as a host
                restartfw = !noFwRestart;
                return true;
            }

            if (allImporters) {
                isUsed(users, loader.hostBundles);
            } else {
                for (int i = 0; i < loader.hostBundles.size(); i++) {
                    BundleLoader host = (BundleLoader) loader.hostBundles.elementAt(i);
                    if (host.checked) {
                        continue;
                    }

                    if (processUser(host, users, eagerUpdate)) {
                        return true;
                    }
                }
            }

            return false;
        }

        // Marked before its dependents are visited, so a dependent leading back here stops.
        loader.checked = true;

        //fragments attached to this bundle
        if (loader.attachedFragments != null) {
            for (int i = 0; i < loader.attachedFragments.size(); i++) {
                BundleLoader fragment = (BundleLoader) loader.attachedFragments.elementAt(i);

                if (allImporters) {
                    if (!fragment.checked) {
                        fragment.checked = true;
                        // An add failure unmarks the fragment and reports the loader as used, so
                        // nothing is removed on a partial list.
                        try {
                            users.addElement(fragment);
                        } catch (Throwable t) {
                            if (FWLog.LVL >= 1) {
                                FWLog.instance.error(0L, "[Packages] Error adding fragment to the list of users", t);
                            }

                            fragment.checked = false;

                            return true;
                        }
                    }
                } else {
                    if (!fragment.checked) {
                        // The result of processUser for a fragment is not checked here.
                        processUser(fragment, users, eagerUpdate);
                    }
                }
            }
        }

        // Importers of each export, then bundles requiring this one, are the remaining dependents.
        if (loader.exportPackages != null) {
            //bundles that import packages from the bundle
            for (int i = 0; i < loader.exportPackages.size(); i++) {
                ExportedPackageInfo pkgInfo = (ExportedPackageInfo) loader.exportPackages.elementAt(i);

                if (pkgInfo.importers == null) {
                    continue;
                }

                if (allImporters) {
                    isUsed(users, pkgInfo.importers);
                } else {
                    for (int j = 0; j < pkgInfo.importers.size(); j++) {
                        BundleLoader user = (BundleLoader) pkgInfo.importers.elementAt(j);

                        if (user.checked) {
                            continue;
                        }

                        if (processUser(user, users, eagerUpdate)) {
                            return true;
                        }
                    }
                }
            }
        }

        if (loader.requiredBy != null) {
            //bundles that require the bundle
            for (int i = 0; i < loader.requiredBy.size(); i++) {
                RequireBundleInfo req = (RequireBundleInfo) loader.requiredBy.elementAt(i);

                if (allImporters) {
                    isUsed(users, req.requiringBundle);
                } else if (!req.requiringBundle.checked) {
                    if (processUser(req.requiringBundle, users, eagerUpdate)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * @param users
     * @param loaders
     */
    private void isUsed(Vector users, Vector loaders) {
        // Adds each loader of the list, and through isUsed their dependents, to users.
        for (int j = 0; j < loaders.size(); j++) {
            BundleLoader user = (BundleLoader) loaders.elementAt(j);
            isUsed(users, user);
        }
    }

    /**
     * @param users
     * @param user
     */
    private void isUsed(Vector users, BundleLoader user) {
        // Loaders already checked are skipped, which ends cycles; on an add failure the walk stops
        // at this loader.
        if (user.checked) {
            return;
        }

        user.checked = true;

        try {
            users.addElement(user);
        } catch (Throwable t) {
            if (FWLog.LVL >= 1) {
                FWLog.instance.error(0L, NLS.fmt("[Packages] Error adding bundle loader {0} the list of users {1}",
                                                                user, users), t);
            }

            return;
        }

        if (FWLog.LVL >= 4 && FWLog.packages) {
            FWLog.instance.debug(0L, NLS.fmt("users {0}", users), null);
        }

        isUsed(user, users, true, true);
    }

    /**
     * @param user
     * @param users
     * @param eagerUpdate
     * @return true if the user blocks the removal
     */
    private boolean processUser(BundleLoader user, Vector users, boolean eagerUpdate) {
        // Decides whether a dependent may be removed with the zombie. A live (non-zombie) user is
        // allowed, with eager update, when its rstate has none of the bits 0x78, which include
        // STARTING, STOPPING and ACTIVE; without eager update, only when its rstate has
        // UNINSTALLED. An allowed user's bundle.blocked is raised so nothing resolves it
        // meanwhile; uncheck and removeLoader call unlockState for it later.
        if (!user.zombie) {
            synchronized (user.bundle.synch) {
                if ((!eagerUpdate || (user.bundle.rstate & 0x78) == 0)
                        && (eagerUpdate || (user.bundle.rstate & Bundle.UNINSTALLED) != 0)) {
                    //the bundle may be processed; block it meanwhile
                    user.bundle.blocked++;
                } else {
                    if (FWLog.LVL >= 4 && FWLog.packages) {
                        FWLog.instance.debug(0L, NLS.fmt("bundle {0} is {1} {2}", user, String.valueOf(user.bundle.rstate),
                                                                        String.valueOf(user.bundle.state)), null);
                    }

                    return true;
                }
            }
        }

        //a fragment is used while one of its hosts is neither a zombie nor removed
        if (user.hostBundles != null) {
            // A fragment with any host that is neither zombie nor removed is still in use, and the
            // block taken above is undone.
            for (int i = user.hostBundles.size(); i-- > 0; ) {
                BundleLoader host = (BundleLoader) user.hostBundles.elementAt(i);
                if (host.zombie || host.removed) {
                    continue;
                }

                if (!user.zombie) {
                    synchronized (user.bundle.synch) {
                        user.bundle.blocked--;
                    }
                }

                return true;
            }
        }

        user.checked = true;

        try {
            users.addElement(user);
        } catch (Throwable t) {
            if (FWLog.LVL >= 1) {
                FWLog.instance.error(0L, NLS.fmt("[Packages] Error adding bundle loader {0} the list of users {1}",
                                                                user, users), t);
            }

            return true;
        }

        if (FWLog.LVL >= 4 && FWLog.packages) {
            FWLog.instance.debug(0L, NLS.fmt("users {0}", users), null);
        }

        // The user's own dependents must be free too, so the walk goes on from it.
        return isUsed(user, users, false, eagerUpdate);
    }

    /**
     * @param unresolved
     * @param exit
     * @param eagerUpdate
     * @return
     */
    private Vector removeFreeZombies(Vector unresolved, boolean exit, boolean eagerUpdate) {
        // Removes each zombie nothing still uses, together with the dependents collected while
        // checking it. k is not advanced after a removal because removeLoader takes the zombie out
        // of zombies, shifting the next one into slot k. Used zombies keep their wiring and their
        // bundles are queued for UNRESOLVED events. With exit set, resolved fragment zombies are
        // detached too.
        if (FWLog.LVL >= 4 && FWLog.packages) {
            FWLog.instance.debug(0L, NLS.fmt("checking zombies: {0}", zombies), null);
        }

        //traverse the zombie list and remove the unused ones with their users
        int k = 0;
        while (k < zombies.size()) {
            BundleLoader zombie = (BundleLoader) zombies.elementAt(k);

            if (FWLog.LVL >= 4 && FWLog.packages) {
                FWLog.instance.debug(0L, NLS.fmt("processing {0} checked: {1}",
                                                                zombie,
                                                                String.valueOf(zombie.checked)), null);
            }

            if (zombie.checked) {
                k++;
                continue;
            }

            // Fragment zombies with fragmentType bit value 4 that never finished resolving are
            // removed right away; resolved ones stay until exit.
            if ((zombie.fragmentType & 4) != 0) {
                if (zombie.resolved < 2) {
                    unresolved = removeLoader(zombie, unresolved, exit, false);
                } else {
                    if (!exit) {
                        k++;
                        continue;
                    }
                    //the fragment is detached and its exported packages are removed
                    zombie.fragmentHost = null;
                    // On exit a resolved fragment zombie of this kind is detached and its exports
                    // leave the system bundle's list, so they are not stored.
                    ExportedPackageInfo export = null;
                    if (zombie.exportPackages != null) {
                        for (int j = 0; j < zombie.exportPackages.size(); j++) {
                            export = (ExportedPackageInfo) zombie.exportPackages.elementAt(j);
                            BundleLoader.SYS_BUNDLE_LOADER.exportPackages.removeElement(export);
                            export.fragmentExporter = null;
                        }
                    }
                }
            }

            zombie.checked = true;

            try {
                users.addElement(zombie);
            } catch (Throwable t) {
                if (FWLog.LVL >= 1) {
                    FWLog.instance.error(0L, NLS.fmt("[Packages] Error adding zombie bundle loader {0} the list of " +
                                                                    "users {1}", zombie, users), t);
                }

                // An add failure undoes the checks so far and ends the pass, keeping the remaining
                // zombies.
                uncheck(zombies, k);
                users.removeAllElements();

                break;
            }

            if (!isUsed(zombie, users, exit, eagerUpdate)) {

                if (FWLog.LVL >= 4 && FWLog.packages) {
                    FWLog.instance.debug(0L, "not used, removing", null);
                }

                int i;

                // Not used. Remove
                for (i = 0; i < users.size(); i++) {
                    // Non-zombie users get their class loader made again; zombies are dropped
                    // entirely.
                    unresolved = removeLoader((BundleLoader) users.elementAt(i), unresolved, exit,
                                              !((BundleLoader) users.elementAt(i)).zombie);
                }
            } else {
                //zombie is used; uncheck the users and keep the zombie
                uncheck(users, users.size() - 1);

                //processed ...
                k++;

                // Its bundle is queued for an UNRESOLVED event, once per pending flag.
                unresolved = addToUnresolved(zombie, unresolved);

                if (FWLog.packages) {
                    FWLog.instance.debug(0L, "used ...", null);
                }
            }

            // users must be empty before the next zombie's walk.
            users.removeAllElements();
        }

        // Clears the checked flags of zombies still listed; those removed above are already gone
        // from the list.
        uncheck(zombies, zombies.size() - 1);

        return unresolved;
    }

    protected static Vector addToUnresolved(BundleLoader loader, Vector unresolved) {
        // Only a resolved loader with a pending event is reported, and the flag is cleared, so
        // each bundle gets one UNRESOLVED event until unload sets the flag again.
        if (loader.resolved == 2 && loader.unresolvedEvent) {
            loader.unresolvedEvent = false;

            if (unresolved == null) {
                unresolved = new Vector(2);
            }

            unresolved.addElement(loader.bundle);
        }

        return unresolved;
    }

    /**
     * @param loaders
     * @param k
     */
    private static void uncheck(Vector loaders, int k) {
        // Unmarks entries 0 through k inclusive, so k equal to -1 does nothing. Every non-zombie
        // among them was blocked by processUser and is unlocked here.
        for (int i = 0; i <= k; i++) {
            BundleLoader user = (BundleLoader) loaders.elementAt(i);
            user.checked = false;

            //a loader that is not a zombie is blocked -> unlock the bundle state
            if (!user.zombie) {
                user.bundle.unlockState(false);
            }
        }
    }

    /**
     * @param loader
     * @param unresolved
     * @param exit
     * @return
     */
    private Vector removeLoader(BundleLoader loader, Vector unresolved, boolean exit, boolean restartloader) {
        // Removes one loader found unused. A zombie is marked removed and its wiring disposed, its
        // archive is queued for deletion unless the loader is unresolvable, and it leaves zombies.
        // A live loader only has its state unlocked. Both then go through unload.
        if (FWLog.LVL >= 4 && FWLog.packages) {
            FWLog.instance.debug(0L, NLS.fmt("removing loader {0}", loader), null);
        }

        if (loader.zombie) {
            if (FWLog.LVL >= 4 && FWLog.packages) {
                FWLog.instance.debug(0L, NLS.fmt("removing archive of {0}", loader), null);
            }

            loader.removed = true;
            loader.disposedWiring = true;

            if (!loader.unresolvable) {
                if (ArchiveParser.toRemove == null) {
                    ArchiveParser.toRemove = new Vector(5);
                }

                ArchiveParser.toRemove.addElement(loader.archive);
            }

            //remove loader from zombies list
            zombies.removeElement(loader);
        } else {
            loader.bundle.unlockState(true);
        }

        return unload(loader, unresolved, exit, restartloader);
    }

    /**
     * Removes the exported package from the package table, keeping the other packages with the same name.
     *
     * @param exported
     * @param resetSingleFlags
     */
    void removeExport(ExportedPackageInfo exported, boolean resetSingleFlags) {
        // Unlinks one export from its name's chain. The head is taken out first and the right head
        // put back: if exported is the head, its next becomes the head, or the name leaves the
        // table when it was alone; otherwise the previous link skips it and the old head returns.
        // For A→B→C, removing B leaves A→C, and removing A leaves B→C.
        ExportedPackageInfo first = (ExportedPackageInfo) packageTable.remove(exported.name);

        if (first == null) {
            return;
        }

        ExportedPackageInfo tmp = first,  prev = null;

        do {
            if (tmp == exported) {
                if (prev == null) {
                    if (first.next != null) {
                        packageTable.put(exported.name, first.next);
                    }
                } else {
                    prev.next = tmp.next;
                    packageTable.put(exported.name, first);
                }

                //_after_ removing the export, otherwise it will not be removed ...
                exported.next = null;

                break;
            }

            prev = tmp;
            tmp = tmp.next;
        }
        while (tmp != null);

        // Removing one of several exporters can leave exports that all come from one bundle, which
        // resetSingleFlags detects.
        if (resetSingleFlags) {
            resetSingleFlags(exported);
        }
    }

    /**
     * Remove all exports and imports of this loader.
     *
     * @param loader
     * @param host
     */
    protected void unImportExport(BundleLoader loader, boolean host) {

        // Undoes the wiring of a loader before it is unloaded; host is false for fragments, which
        // then only lose their exports. A loader that never wired anything and has no fragments or
        // requirers is left as it is.
        if (!loader.importExportDone && loader.attachedFragments == null && loader.requiredBy == null) {
            //no references to any resources exported by/imported from this bundle
            return;
        }

        int expSize = -1;

        if (host && loader.importPackages != null) {
            for (int j = 0; j < loader.importPackages.size(); j++) {
                UnresolvedImportInfo imported = (UnresolvedImportInfo) loader.importPackages.elementAt(j);

                // The import is taken off the export's importers and users lists; when it was the
                // only importer, the list becomes null.
                if (imported.wired != null && imported.wired != ExportedPackageInfo.NULL_EXP) {
                    if (imported.wired.importers.size() == 1) {
                        imported.wired.importers = null;
                    } else {
                        imported.wired.importers.removeElement(loader);
                    }

                    if (imported.wired.users != null) {
                        imported.wired.users.removeElement(loader);

                        if (imported.wired.users.size() == 0) {
                            imported.wired.users = null;
                        }
                    }
                }

                imported.wired = null;

                // Dynamic and required-bundle imports are created during resolving, so a live
                // loader drops them and gets them again at the next resolve; a zombie keeps its
                // lists as recorded.
                if (!loader.zombie && (imported.dyn || imported.required)) {
                    loader.importPackages.removeElementAt(j);

                    j--;

                    continue;
                }

                //the import comes from an attached fragment
                if (imported.fragmentImporter != null) {
                    // An import that came from an attached fragment goes back to the fragment, and
                    // a live host drops it from its own list.
                    imported.importer = imported.fragmentImporter;
                    imported.fragmentImporter = null;
                    imported.wired = null;

                    if (!loader.zombie) {
                        loader.importPackages.removeElementAt(j);

                        j--;

                        continue;
                    }
                }
            }
        }

        //exports have to be removed
        if (loader.exportPackages != null) {

            // expSize records the index of the first export taken from a fragment or re-exported
            // by a live loader, and the list is cut there once all exports are processed.
            for (int j = 0; j < loader.exportPackages.size(); j++) {
                ExportedPackageInfo exported = (ExportedPackageInfo) loader.exportPackages.elementAt(j);

                //fragment export processing
                if (exported.fragmentExporter != null && host) {
                    //the export is kept while the fragment is attached to another valid host
                    boolean remove = true;

                    // The export stays in the table while its fragment is attached to another host
                    // that is neither zombie nor removed, unless this loader is being uninstalled.
                    if (!loader.inUninstall && exported.fragmentExporter.hostBundles != null) {
                        for (int i = 0; i < exported.fragmentExporter.hostBundles.size(); i++) {
                            BundleLoader frhost = (BundleLoader) exported.fragmentExporter.hostBundles.elementAt(i);

                            if (frhost.zombie || frhost.removed) {
                                continue;
                            }

                            remove = false;

                            break;
                        }
                    }

                    exported.exporter = exported.fragmentExporter;
                    exported.fragmentExporter = null;

                    if (expSize == -1) {
                        expSize = j;
                    }

                    if (remove) {
                        removeExport(exported, false);
                    }
                } //export is removed if the bundle is a zombie or the package is re-exported
                else if (loader.zombie || exported.reexported) {
                    removeExport(exported, false);

                    if (exported.reexported && !loader.zombie && expSize == -1) {
                        expSize = j;
                    }
                } //export of a bundle that is not a zombie
                else if (exported.state > 1) {
                    // States above 1 are reset: to 2 when the loader also imports the package,
                    // which keeps the export hidden behind that import, and to 0 otherwise.
                    exported.state = 0;

                    //the package is also imported by the bundle itself
                    if (loader.importPackages != null) {
                        for (int i = 0; i < loader.importPackages.size(); i++) {
                            UnresolvedImportInfo imported = (UnresolvedImportInfo) loader.importPackages.elementAt(i);

                            if (imported.name == exported.name) {
                                exported.state = 2;

                                break;
                            }
                        }
                    }
                }
                else {
                    exported.state = 0;
                }

                resetSingleFlags(exported);
            }

            if (expSize != -1) {
                if (expSize == 0) {
                    loader.exportPackages = null;
                } else {
                    loader.exportPackages.setSize(expSize);
                }
            }
        }

        if (host && loader.dynImportPackages != null) {
            //dynamic imports; scan downward while the imports come from attached fragments
            int i = loader.dynImportPackages.size();
            // Fragment-origin dynamic imports sit at the tail, so the scan runs from the end and
            // stops at the first own entry. After the loop i is the index of the last own entry,
            // or -1, so ++i gives the count of own entries: with 3 entries whose last 2 came from
            // a fragment, the list is cut to 1; with all from fragments it becomes null.
            for (; i-- > 0; ) {
                UnresolvedImportInfo imported = (UnresolvedImportInfo) loader.dynImportPackages.elementAt(i);

                if (imported.fragmentImporter == null) {
                    break;
                }

                imported.importer = imported.fragmentImporter;
                imported.fragmentImporter = null;
            }

            if (++i == 0) {
                loader.dynImportPackages = null;
            } else if (i < loader.dynImportPackages.size()) {
                loader.dynImportPackages.setSize(i);
            }
        }

        if (host && loader.requireBundles != null) {
            // Required-bundle wires are undone on both sides; requirements from a fragment go back
            // to it, and a live host drops them.
            for (int j = 0; j < loader.requireBundles.size(); j++) {
                RequireBundleInfo requireInfo = (RequireBundleInfo) loader.requireBundles.elementAt(j);

                if (requireInfo.wired != null) {
                    if (requireInfo.wired.requiredBy.size() == 1) {
                        requireInfo.wired.requiredBy = null;
                    } else {
                        requireInfo.wired.requiredBy.removeElement(requireInfo);
                    }

                    requireInfo.wired = null;
                }

                //the requirement comes from an attached fragment
                if (requireInfo.fragmentRequiringBundle != null) {
                    requireInfo.requiringBundle = requireInfo.fragmentRequiringBundle;

                    requireInfo.fragmentRequiringBundle = null;

                    if (!loader.zombie) {
                        loader.requireBundles.removeElementAt(j);

                        j--;
                    }
                }
            }
        }
    }

    /**
     * Indirection to loader.unload; restartloader tells it whether the class loader is to be made
     * again.
     */
    static void unload0(BundleLoader loader, boolean restartloader) {
        loader.unload(restartloader);
    }

    /**
     * @param loader
     * @param unresolved
     * @param exit
     * @return
     */
    private Vector unload(BundleLoader loader, Vector unresolved, boolean exit, boolean restartloader) {

        // Resets one loader to unresolved. Outside exit, a resolved loader is queued for an
        // UNRESOLVED event if it is live, or a zombie with a pending event; live loaders get the
        // pending flag set again. Fragments keep their class loader; hosts lose their wiring and,
        // outside exit, their class loader. Zombies also drop all metadata and their bundle.
        if (!exit) {
            if (loader.resolved == 2 && (!loader.zombie ||
                    loader.unresolvedEvent)) {
                loader.unresolvedEvent = !loader.zombie;

                if (unresolved == null) {
                    unresolved = new Vector(3);
                }

                unresolved.addElement(loader.bundle);
            }
        }

        loader.resolved = 0;
        loader.syswire = 0;

        if (loader.fragmentHost != null) {
            if (loader.zombie) {
                unImportExport(loader, false);
            }

            loader.checked = false;
        } else {
            unImportExport(loader, true);

            if (!exit) {
                unload0(loader, restartloader);
            }
        }

        // A zombie's archive reference is kept only when it is unresolvable, that is, when the
        // archive was not queued for removal.
        if (loader.zombie) {
            if (!loader.unresolvable) {
                loader.archive = null;
            }

            loader.dynImportPackages = null;
            loader.exportPackages = null;
            loader.importPackages = null;
            loader.requireBundles = null;
            loader.bundle = null;
        }

        // Links between hosts and fragments are cut both ways; when this loader was the only
        // partner, the other side's list becomes null.
        if (loader.attachedFragments != null) {//fragment and host are not connected anymore
            for (int i = loader.attachedFragments.size(); i-- > 0; ) {
                BundleLoader temp = (BundleLoader) loader.attachedFragments.elementAt(i);

                if (temp.hostBundles.size() > 1) {
                    temp.hostBundles.removeElement(loader);
                } else {
                    temp.hostBundles = null;
                }
            }

            loader.attachedFragments = null;
        }

        if (loader.hostBundles != null) {
            for (int i = loader.hostBundles.size(); i-- > 0; ) {
                BundleLoader temp = (BundleLoader) loader.hostBundles.elementAt(i);

                if (temp.attachedFragments.size() > 1) {
                    temp.attachedFragments.removeElement(loader);
                } else {
                    temp.attachedFragments = null;
                }
            }

            loader.hostBundles = null;
        }

        return unresolved;
    }

    /**
     * Collects the dependents of the given bundles: the first vector holds the bundles that are
     * not zombies, the second one the zombie loaders that are not fragments.
     *
     * @param bundles
     * @param addAll
     * @return
     */
    Vector[] getDependents(Bundle[] bundles, boolean addAll) {
        // Collects every bundle depending on the given bundles. Zombie loaders without
        // fragmentType bit value 4 whose bundle id matches are walked with isUsed in allImporters
        // mode; with addAll, the bundles' own loaders are added and walked too. The loaders are
        // then turned into bundles placed by BundlesManager.insertBundle, while zombie
        // non-fragments go to v[1] and zombie fragments are dropped.
        Vector[] v = new Vector[2];
        v[0] = new Vector(2, 3);
        v[1] = new Vector(2, 3);

        for (int i = 0; i < zombies.size(); i++) {
            BundleLoader zombie = (BundleLoader) zombies.elementAt(i);

            if ((zombie.fragmentType & 4) == 0) {
                for (int j = 0; j < bundles.length; j++) {
                    if (zombie.bundle.bid == bundles[j].getBundleId()) {
                        zombie.checked = true;
                        v[0].addElement(zombie);
                        isUsed(zombie, v[0], true, true);

                        break;
                    }
                }
            }
        }

        if (addAll) {
            for (int i = 0; i < bundles.length; i++) {
                if (bundles[i] != null) {
                    BundleImpl b = (BundleImpl) bundles[i];

                    if (!b.loader.checked) {
                        b.loader.checked = true;
                        v[0].addElement(b.loader);
                        isUsed(b.loader, v[0], true, true);
                    }
                }
            }
        }

        //replace the loaders with their bundles; zombies go to the second vector
        int i = 0;
        // i counts the bundles already placed at the front; the loader at index i is removed and
        // its bundle inserted among the first i entries, so index i then holds the next loader.
        // Every checked flag set by the walks is cleared here.
        while (i < v[0].size()) {
            BundleLoader user = (BundleLoader) v[0].elementAt(i);
            v[0].removeElementAt(i);
            user.checked = false;

            if (user.zombie) {
                if (user.fragmentHost != null) {
                    continue;
                }

                v[1].addElement(user);

                continue;
            }

            BundlesManager.insertBundle(v[0], 0, i, user.bundle);
            i++;
        }

        return v;
    }

    void wireRequired(RequireBundleInfo req, BundleLoader wLoader) {
        // Wires a Require-Bundle entry to wLoader and then makes each of its exports visible to
        // the requiring loader through processRequiredExport.
        BundleLoader loader = req.requiringBundle;
        req.wired = wLoader;

        if (wLoader.requiredBy == null) {
            wLoader.requiredBy = new Vector(3);
        }

        wLoader.requiredBy.addElement(req);

        if (wLoader.exportPackages != null) {
            for (int i = 0; i < wLoader.exportPackages.size(); i++) {
                ExportedPackageInfo exportPackage = (ExportedPackageInfo) wLoader.exportPackages.elementAt(i);
                processRequiredExport(exportPackage, loader, req);
            }
        }
    }

    /**
     * Removes the wiring of the required bundle, together with the exports from index expInd and the imports
     * from index impInd of the requiring bundle.
     *
     * @param req
     * @param expInd
     * @param impInd
     */
    void unwireRequired(RequireBundleInfo req, int expInd, int impInd) {
        // Undoes a required-bundle wire. expInd and impInd are the sizes the requiring loader's
        // export and import lists had before this requirement was wired, so everything from those
        // indexes on came from it; re-exports are first withdrawn from loaders that require this
        // one, then the lists are cut back.
        BundleLoader loader = req.requiringBundle;
        BundleLoader wired = req.wired;
        boolean required = loader.requiredBy != null;

        if (loader.exportPackages != null && loader.exportPackages.size() > expInd) {
            int size = loader.exportPackages.size();

            for (int i = expInd; i < size; i++) {
                ExportedPackageInfo exp = (ExportedPackageInfo) loader.exportPackages.elementAt(i);

                if (required) {
                    exportRemoved(exp, exp.exporter);
                }

                removeExport(exp, true);
            }

            // Zero means the list was empty before, so it goes back to null.
            if (expInd == 0) {
                loader.exportPackages = null;
            } else {
                loader.exportPackages.setSize(expInd);
            }
        }

        if (loader.importPackages != null && loader.importPackages.size() > impInd) {
            for (int i = impInd; i < loader.importPackages.size(); i++) {
                UnresolvedImportInfo importPackage = (UnresolvedImportInfo) loader.importPackages.elementAt(i);
                unwire(importPackage.wired, importPackage, true);
            }

            if (impInd == 0) {
                loader.importPackages = null;
            } else {
                loader.importPackages.setSize(impInd);
            }
        }

        if (wired.requiredBy.size() == 1) {
            wired.requiredBy = null;
        } else {
            wired.requiredBy.removeElement(req);
        }

        req.wired = null;
    }

    /**
     * @param loader the loader whose permissions are checked
     * @param name package name
     * @param action
     * @param exporter the exporting loader, or null
     * @return
     */
    boolean checkPackagePerm(BundleLoader loader, String name, String action, BundleLoader exporter) {
        // Returns true at once when security is off, for the system bundle's loader, or for a
        // system bundle when all_perms_for_sys is set. Otherwise the check runs with permCheck
        // raised; with an exporter it uses the form that also names the exporting bundle. The flag
        // is lowered and waiters woken even when the check throws.
        boolean res = true;

        if (Framework.useSecurity && loader != BundleLoader.SYS_BUNDLE_LOADER) {
            if (loader.bundle.system && Framework.all_perms_for_sys) {
                return true;
            }

            synchronized (SYNCH) {
                permCheck = true;
            }

            try {
                res = (exporter == null) ? Framework.security.checkPackagePermission(loader.bundle.perms, name, action)
                      :
                      Framework.security.checkPackagePermission(loader.bundle.perms, exporter.bundle, name, action);
            } finally {
                synchronized (SYNCH) {
                    permCheck = false;

                    if (waiting > 0) {
                        lockNotified++;
                        SYNCH.notifyAll();
                    }
                }
            }
        }

        return res;
    }

	/**
	 * Makes the given export of a required bundle visible to the requiring loader:
	 * re-exports it if allowed and wires a required import to it.
	 * @param exportPackage export of the required bundle
	 * @param loader requiring loader
	 * @param req the require bundle definition
	 */
	void processRequiredExport(ExportedPackageInfo exportPackage, BundleLoader loader,
			RequireBundleInfo req){
		// Handles one export of a required bundle for the requiring loader. If the loader has its
		// own non-required import of the name that is already wired, nothing happens; if that
		// import is unwired, ownImport is set, so the re-export below is hidden (state 2) and no
		// extra import is made.
		ExportedPackageInfo newExp = null;
		boolean ownImport = false;
		// check if the bundle already imports this package
		scan: if(loader.importPackages != null) {
			for (int i = loader.importPackages.size(); i-- > 0; ) {
				UnresolvedImportInfo imp = (UnresolvedImportInfo) loader.importPackages.elementAt(i);
				if (imp.name == exportPackage.name && !imp.required) {
					if(imp.wired != null && imp.wired != ExportedPackageInfo.NULL_EXP) {
						//the import is already wired
						return;
					} 
					ownImport = true;
					break scan;
				}
			}
		}
		ExportedPackageInfo realExp = exportPackage;
		// An export in state 2 is hidden behind its exporter's own import of the package, so the
		// wire follows that import to the export really used; if it is not wired yet, the export
		// is parked in ownRequiredExp, and wire announces it once that import gets wired.
		if(!ownImport && exportPackage.state == 2) {
			//resolved through already added re-export --> find the real one to wire
			UnresolvedImportInfo imported = null;
			BundleLoader required = exportPackage.exporter == null ? BundleLoader.SYS_BUNDLE_LOADER 
					: exportPackage.exporter; 
			if(required.importPackages != null) {
				for(int i = 0; i < required.importPackages.size(); i++) {
					imported = (UnresolvedImportInfo) required.importPackages.elementAt(i);
					if(exportPackage.name == imported.name) {
						break;
					}
				}
			}
			realExp = imported.wired;  
			if(realExp == null) {
				//when the required bundle was not resolved with a wire
				//then it will export its wired packages later and the current 
				//required bundle will import them
				imported.ownRequiredExp = exportPackage;
				return;
			}
		}  

		//export package
		if (req.exported) {
			// Four cases: no lists allows every package; only excludes allows names not listed;
			// only includes allows names listed; both allows names included and not excluded.
			// indexOf matches whole names only.
			if(req.includes == null && req.excludes == null || //all exports are allowed
					req.includes == null && req.excludes.indexOf(exportPackage.name)== -1 ||
					req.excludes == null && req.includes.indexOf(exportPackage.name) != -1 ||
					req.includes != null && req.includes.indexOf(exportPackage.name) != -1 &&
					req.excludes != null && req.excludes.indexOf(exportPackage.name) == -1) {
			//check if the re-exported package does not already exist
				if (exportPackage.reexported && loader.exportPackages != null) {
					// A re-export from the same original provider already present is not added
					// twice.
					for (int i = loader.exportPackages.size(); i-- > 0; ) {
						ExportedPackageInfo oldExp = (ExportedPackageInfo) loader.exportPackages.elementAt(i);
						if (oldExp.name == exportPackage.name && oldExp.reexportProvider == exportPackage.reexportProvider) {
							return;
						}
					}
				}

				// The new export names the loader as exporter and the original as its provider;
				// putExportPackageInTable adds it to the name's chain.
				newExp = new ExportedPackageInfo(exportPackage, loader);
				if(ownImport) {
					newExp.state = 2;
				}
				if (loader.exportPackages == null)
					loader.exportPackages = new Vector(3);
				loader.exportPackages.addElement(newExp);

				// add it to the exported packages table
				BundleImpl.putExportPackageInTable(newExp);
			}
		}
		if(!ownImport) {
			// The required import is wired without the fragment check, so the loader always
			// becomes an importer of realExp.
			UnresolvedImportInfo importPackage = new UnresolvedImportInfo(loader);
			importPackage.required = true;
			importPackage.name = exportPackage.name;
			wire(realExp, importPackage, false);
			if (loader.importPackages == null) 
				loader.importPackages = new Vector(3);
			loader.importPackages.addElement(importPackage);

			// the re-exports of the new bundle must be propagated by all the bundles that imports the 
			// exports of the new bundle
			if (req.exported && newExp != null && loader.requiredBy != null) {
				// Loaders requiring this one with re-export get the new export in turn.
				exportAdded(newExp, loader);
			}
		}
	}	

	/**
	 * Removes the re-export and the required import that the requiring loader
	 * has for the given export of a required bundle.
	 * @param exportPackage export of the required bundle
	 * @param loader requiring loader
	 * @param req the require bundle definition
	 */
	void removeRequiredExport(ExportedPackageInfo exportPackage, BundleLoader loader,
			RequireBundleInfo req) {

		// remove all exports provided by the same bundle
		ExportedPackageInfo reexportProvider = exportPackage.reexported ? exportPackage.reexportProvider : exportPackage;
		// Reverses processRequiredExport. The original provider is reached through
		// reexportProvider for a re-export; the first re-export from that provider is removed from
		// the loader and the table, and loaders requiring this one are told. Then the first
		// required import wired to exportPackage is unwired and dropped.
		if (req.exported) {
			if (loader.exportPackages != null) {
				for (int i = loader.exportPackages.size(); i-- > 0; ) {
					ExportedPackageInfo newExp = (ExportedPackageInfo) loader.exportPackages.elementAt(i);
					if (newExp.reexportProvider == reexportProvider) {
						if (loader.exportPackages.size() == 1) {
							loader.exportPackages = null;
						} else {
							loader.exportPackages.removeElementAt(i);
						}
						removeExport(newExp, true);

						// all dependencies on this package should be removed
						if (loader.requiredBy != null) {
							exportRemoved(exportPackage, loader);
						}

						break;
					}
				}
			}
		}

		// remove dependency on this package
		if (loader.importPackages != null) {
			for (int i = loader.importPackages.size(); i-- > 0; ) {
				UnresolvedImportInfo imp = (UnresolvedImportInfo) loader.importPackages.elementAt(i);
				if (imp.required && imp.wired == exportPackage) {
					unwire(exportPackage, imp, true);
					if (loader.importPackages.size() == 1) {
						loader.importPackages = null;
					} else {
						loader.importPackages.removeElementAt(i);
					}
					return;
				}
			}
		}
	}

	
	private static void exportAdded(ExportedPackageInfo newExp, BundleLoader loader) {
		// Announces a new export of loader to each loader requiring it; processRequiredExport
		// announces further, so the export travels along chains of re-exporting requirers.
		for (int i = 0; i < loader.requiredBy.size(); i++) {
			RequireBundleInfo req = (RequireBundleInfo) loader.requiredBy.elementAt(i);
				Framework.packages.processRequiredExport(newExp, req.requiringBundle, req);
		}
	}

	private static void exportRemoved(ExportedPackageInfo export, BundleLoader exporter) {
		// Each requirer withdraws its re-export and required import for this export; the list is
		// walked from the end.
		for (int i = exporter.requiredBy.size(); i-- > 0; ) {
			RequireBundleInfo req = (RequireBundleInfo) exporter.requiredBy.elementAt(i);
			Framework.packages.removeRequiredExport(export, req.requiringBundle, req);
		}
	}

	
	/**
	 * Add the exports of the argument fragment to the exports of the argument host. 
	 * @param host host bundle
	 * @param exporter exporter of the fragment exports
	 * @param fragment Fragment bundle from which the exports will be added. 
	 * @param multipleHosts Whether the fragment has multiple hosts.
	 */
	static void attachExports(BundleLoader host, BundleLoader exporter, BundleLoader fragment, boolean multipleHosts) {
		// Adds a fragment's exports to a host. A host without exports takes the fragment's list,
		// copied with Util.copy when the fragment already has other hosts and cloned otherwise;
		// each added export then gets the host as exporter.
		ExportedPackageInfo exportPkg = null;
		if (host.exportPackages == null) {
		  host.exportPackages = multipleHosts ? Util.copy(fragment.exportPackages) : 
		    (Vector) fragment.exportPackages.clone();
			for(int f = host.exportPackages.size(); f-- > 0; ) {
			  exportPkg = (ExportedPackageInfo) host.exportPackages.elementAt(f);
			  attachExport(host, exporter, exportPkg, multipleHosts);
			}
		} else {
			
			// check whether the export packages already are attached, avoid duplications
			int hostPkgSize = host.exportPackages.size();
			int fragmentPkgSize = fragment.exportPackages.size();
			nextFragExport: for(int f = 0; f < fragmentPkgSize; f++) {
			  exportPkg = multipleHosts ? new ExportedPackageInfo((ExportedPackageInfo) 
			      fragment.exportPackages.elementAt(f)) : (ExportedPackageInfo) 
			      fragment.exportPackages.elementAt(f);
				// exports pending removal are always added, the others only if the host
				// has no export with the same definition
				if ((exportPkg.state & 1) == 0) {
					// Only the host's original exports are compared, since hostPkgSize was taken
					// before this loop.
					for(int h = 0; h < hostPkgSize; h++) {
						if(exportPkg.equalsInDefinition((ExportedPackageInfo) 
								host.exportPackages.elementAt(h))) {
							continue nextFragExport;
						}
					}
				}
				// add it to the host export packages table
				host.exportPackages.addElement(exportPkg);
				attachExport(host, exporter, exportPkg, multipleHosts);
			}
		}
	}

  static void attachExport(BundleLoader host, BundleLoader exporter, 
      ExportedPackageInfo exportPkg, boolean multipleHosts) {

    // The fragment stays in fragmentExporter so detaching can return the export to it. With
    // several hosts the export is a copy that needs its own place in the table; a hidden export
    // (state 2) is not announced to requirers.
    exportPkg.fragmentExporter = exportPkg.exporter;
    exportPkg.exporter = exporter;

    // add it to the exported packages table
    if (multipleHosts) {
      BundleImpl.putExportPackageInTable(exportPkg);
    }

    // make sure that the importers see the change
    if (exportPkg.state != 2 && host.requiredBy != null) {
      exportAdded(exportPkg, host);
    }
  }


	/**
	 * Check if the bundle can be resolved and do resolve.
	 * If bundle can be resolved wire all its imports to exporters,
	 * resolve the thus created exporters, etc.
	 * @return null if the bundle is resolved, otherwise the description
	 * of the failed import or requirement
	 */
	protected String checkIfResolved(BundleLoader loader) {
		// Entry point of a resolve. After canBeResolved and checkIfResolved0, finishResolve
		// settles every loader gathered in users, and each hook gets END through hookAsyncUtil. On
		// failure the reason is replaced by the package of the highest bad import or the symbolic
		// name of the bad requirement, where recorded. faildInd goes back to -1 for the next
		// resolve.
		try {
		  if(loader.resolved == 2) {
		    return null;
		  } else if(loader.bundle == null){
		            new Exception("************************").printStackTrace();
		    return LOCKED;
		  }
		  List<ResolverHook> hooks = beginResolverHooks(loader);
		  String pckName = canBeResolved(loader, hooks).problem;
			// checkIfResolved0 uses users as the checked list, so every loader made pending in
			// this resolve ends up in it.
			if(pckName == null) {
			  pckName = checkIfResolved0(false, loader, users, null, 0, null, null, hooks);
			}
			if(pckName != null) {
				if(loader.badImport != -1) {
					pckName = ((UnresolvedImportInfo) loader.importPackages.elementAt(loader.badImport)).name;
				} else if(loader.badReq != -1) {
					pckName = ((RequireBundleInfo) loader.requireBundles.elementAt(loader.badReq)).bundle_symbolic_name;
				}
			}
		  finishResolve(loader, pckName, users, false);
		  for (ResolverHook hook : hooks) {
		    Framework.hookAsyncUtil.callResolverHook(ResolverHookJob.END, hook, null, null, null, null);
		  }
			faildInd = -1;
			return pckName;
		} catch (RuntimeException re) {
			System.out.println(" **************************************** ");
			re.printStackTrace();
			// A runtime error leaves users partly filled, so it is emptied before the error goes
			// on.
			users.removeAllElements();
			throw re;
		}  catch (Error re) {
			System.out.println(" **************************************** ");
			re.printStackTrace();
			users.removeAllElements();
			throw re;
		}
	}

	/** Set on the thread that runs a resolver hook factory's begin. */
	static ThreadLocal<Boolean> isResolving = new ThreadLocal<Boolean>();

	/**
	 * Asks every resolver hook factory for the hook of the resolve that the loader triggers.
	 * @return the hooks given, in the order the factories were registered
	 */
	List<ResolverHook> beginResolverHooks(BundleLoader loader) {
		// Called once per resolve; each factory sees the trigger loader, which is a
		// BundleRevision, and isResolving is handed on to the factory call. The factory list is
		// copied to an array so registrations may change meanwhile. Results that are not
		// ResolverHook are skipped; the rest are wrapped with their sync flag and registration.
		List<ResolverHook> hooks = new ArrayList<ResolverHook>(1);
		Object[] regs = ServicesManager.allResolverHookFactories.toArray();
		for (int i = 0; i < regs.length; i++) {
			ServiceRegistrationImpl<?> reg = (ServiceRegistrationImpl<?>) regs[i];
			Object hook = Framework.hookAsyncUtil.callResolverHookFactory((ResolverHookFactory) FwImplAccess.getService(reg.sRef),
					Collections.singleton((BundleRevision) loader), reg, isResolving);
			if (hook instanceof ResolverHook) {
				hooks.add(new ResolverHookExt((ResolverHook) hook, HookProcessor.isSyncHook(reg), reg));
			}
		}
		return hooks;
	}

	/**
	 * Returns whether the bundle to which this loader is set is resolvable.
	 * @param loader BundleLoader
	 * @param hooks resolver hooks of the current resolve, or null
	 * @return the status, whose problem is the reason why the bundle is not resolvable
	 */
	protected ResolveStatus canBeResolved(BundleLoader loader, List<ResolverHook> hooks) {
		// Checks in a fixed order and returns the first failure: no bundle or unresolvable flag,
		// bundle missing from storage, updated extension, singleton collision, bundle in a
		// transaction, bundle blocked by a refresh while ignoreLock lets resolvers through instead
		// of waiting, environment or native code mismatch, and finally the hooks'
		// filterResolvable.
		if(loader.bundle == null || !loader.bundle.resolvable) {
			String msg = NLS.fmt("Can't resolve {0} : Unresolvable flag raised!", this);
            if (FWLog.LVL >= 4 && FWLog.packages) {
                FWLog.instance.debug(0L, 
                		msg, null);
            }
			return new ResolveStatus(msg);
		} else {
			if(loader.bundle.isFakeBundle) {
                if(FWLog.LVL >= 4 && FWLog.packages) {
                    FWLog.instance.debug(0L, loader.bundle + "Not available in the persistent storage!", null);
                  }
                return new ResolveStatus("Not available in the persistent storage!");
            } else if (loader.bundle.exExt) {
                if (FWLog.LVL >= 4 && FWLog.packages) {
                    FWLog.instance.debug(0L, "Updated extension bundle! " + loader.bundle, null);
                }
                return new ResolveStatus("Updated extension bundle!");
            } else if(loader.bundle.isSingleton && checkSingleton(loader.bundle, hooks)) {
                if (FWLog.LVL >= 4 && FWLog.packages) {
                    FWLog.instance.debug(0L, "Singleton check failed! " + loader.bundle, null);
                }
                return new ResolveStatus("Singleton check failed!");
			} else if(loader.bundle.trCtx != null)  {
                if (FWLog.LVL >= 4 && FWLog.packages) {
                    FWLog.instance.debug(0L, "Processed by a transaction!", null);
                }
                return new ResolveStatus("Processed by a transaction!");
			} else if(ignoreLock && lock > 0 && loader.bundle.blocked > 0)  { 
            //the packages are locked and the bundle is blocked, do not wait
                if (FWLog.LVL >= 4 && FWLog.packages) {
                    FWLog.instance.debug(0L, "Refreshing bundle packages!", null);
                }
                return new ResolveStatus("Refreshing bundle packages!");
            }
            String msg = null;
            if((msg = loader.bundle.checkEE()) != null) {
            	return new ResolveStatus(msg);
            } else if (loader.bundle.nativepathError) {
            	//no proper native library was found for the bundle
            	return new ResolveStatus(NLS.fmt("Can't find proper native library for bundle {0}", loader.bundle));
            }
            // A resolver hook may take the bundle out of the resolvable candidates.
            if (hooks != null && !hooks.isEmpty()) {
            	// The hooks get a one-element list holding this loader; if any hook removes it the
            	// bundle is not resolvable, and a hook that throws fails the check with the error
            	// attached.
            	ArrayList<BundleRevision> candidates = new ArrayList<BundleRevision>(1);
            	candidates.add(loader);
            	try {
            		for (ResolverHook hook : hooks) {
            			hook.filterResolvable(candidates);
            		}
            	} catch (Throwable t) {
            		return new ResolveStatus("HookError", t);
            	}
            	if (candidates.isEmpty()) {
            		return new ResolveStatus("Filtered by resolver hook!");
            	}
            }
		}
		return new ResolveStatus();
	}

	/**
	 * Marks the loader as pending and tries to resolve it: a host with the given
	 * fragment attached, a fragment by finding its host, or a plain bundle by
	 * resolving its imports and requirements.
	 * @param attachFrags true if attachFrag is to be attached to loader
	 * @param loader loader to resolve
	 * @param checked Vector of checked loaders
	 * @param attachFrag fragment to attach when attachFrags is true
	 * @return null if the loader can be resolved, otherwise the reason why not
	 */
	protected String checkIfResolved0(boolean attachFrags, BundleLoader loader, Vector checked, 
			BundleLoader prev, int prevInd, ResolveObj prevResolve, BundleLoader attachFrag, List<ResolverHook> hooks) {
	  // Three ways in: attaching a fragment to this host, resolving a fragment by finding a host,
	  // or resolving a plain bundle. Each loader is put into checked and marked pending (resolved
	  // 1), and checkedInd remembers its slot so a failure can take it out again.
	  String name = null;
	  boolean clearChecked = true;
	  if (attachFrags) {
	    // impSize and reqSize are the host's list sizes before the fragment's entries are added;
	    // detachFragment cuts back to them.
	    int impSize = loader.importPackages == null ? 0 : loader.importPackages.size();
	    int reqSize = 0;
      reqSize = loader.requireBundles == null ? 0 : loader.requireBundles.size();
	    // check attaching because the fragment may not have host any more
	    if (!attachFragment(loader, attachFrag, impSize, reqSize)) {
	      if(FWLog.LVL >= 4 && FWLog.packages) {
	        FWLog.instance.debug(0L, NLS.fmt("Can't attach to host {0}", attachFrag.fragmentHost), null);
	      }
	      return NLS.fmt("Can't attach to host {0}", attachFrag.fragmentHost);
	    }
	    // A host already pending or resolved keeps its checked entry when attaching fails, because
	    // its own resolve owns that entry.
	    if(clearChecked = (loader.resolved == 0)) {
	      loader.badImport = -1;
	      loader.badReq = -1;
	      loader.checkedInd = checked.size();
	      loader.resolved = 1;
	      checked.addElement(loader);
	    }
	    // resolveHost starts with the host's required bundles and then its imports, so the
	    // fragment's added constraints are resolved with the rest.
	    name = resolveHost(loader, 3, 0, 
	        0, checked, prev, 
	        4, prevInd, prevResolve, hooks).problem;
	    if (name == null) {
	    	finishWires(loader, attachFrag);
	    } else {
	    	detachFragment(loader, attachFrag, impSize, reqSize);
	    }
	  } else if (loader.fragmentHost != null) {
      if(FWLog.LVL >= 4 && FWLog.packages) {
        FWLog.instance.debug(0L, "The loader is an unresolved fragment bundle!", null);
      }
      // fragmentType 4 attaches to the system bundle through the framework loader and fails
      // without one; 12 attaches only when existsInBCP is set.
      if (loader.fragmentType == 4) {
        if (fwloader != null) {
          loader.resolved = 1;
          checked.addElement(loader);
          //attach to system bundle
          loader.bundle.attachToSystem();
          return null;
        } else { 
          if (FWLog.LVL >= 4) {
            FWLog.instance.debug(0L, "No framework loader support!" + loader.bundle, null);
          }
          return "No framework loader support!" + loader.bundle;
        }
      } else if(loader.fragmentType == 12) {
        if(loader.existsInBCP) {
          loader.resolved = 1;
          checked.addElement(loader);
          //attach to system bundle
          loader.bundle.attachToSystem();
          return null;
        } else { 
          if (FWLog.LVL >= 4) {
            FWLog.instance.debug(0L, "Can't attach boot cp extension " + loader.bundle, null);
          }
          return "Can't attach boot cp extension " + loader.bundle;
        }
      }
      loader.checkedInd = checked.size();
      loader.resolved = 1;
      checked.addElement(loader);
      // findHost may attach the fragment to several hosts, resolving each through checkIfResolved0
      // in attach mode.
      name = findHost(loader, 0, checked, prev, prevInd, prevResolve, hooks);
    } else {
      loader.checkedInd = checked.size();
      loader.resolved = 1;
      checked.addElement(loader);
      name = resolveHost(loader, 3, 0, 
          0, checked, prev, 
          4, prevInd, prevResolve, hooks).problem;
    }
    // On failure the loader leaves checked and becomes unresolved again, undoing the start of this
    // call.
    if(name != null && clearChecked) {
      loader.resolved = 0;
      checked.removeElementAt(loader.checkedInd);
    }
    return name;
	}

	/**
	 * Finds hosts for a fragment and attaches it to every one that resolves with it. maxBid is the
	 * bundles' nextBid at the last scan: the recursive call at the end scans again only when
	 * bundles were installed since, and otherwise fails at once, which ends the recursion.
	 */
	String findHost(BundleLoader fragment, long maxBid, Vector checked, BundleLoader prev, int prevInd, ResolveObj prevResolve, List<ResolverHook> hooks) {
	  Vector hosts = null;
	  BundleImpl fHost = null; 
	  boolean found = false;
	  
	  synchronized (Framework.bundles) {
	    if (Framework.bundles.nextBid == maxBid) {
	      return NLS.fmt("Can't attach to host {0}", fragment.fragmentHost);
	    }
	    maxBid = Framework.bundles.nextBid;
	    HashLongObjNS bundles = Framework.bundles.bundles;
	    BundleImpl tmpHost = null;
	    for (int i = 0; i < bundles.keys.length; i++) {
	      if (bundles.values[i] == null || bundles.values[i] == fragment) {
	        continue;
	      }
	      tmpHost = (BundleImpl) bundles.values[i];
	      if (tmpHost.loader.removed) {
	        continue;
	      }
	      // Symbolic names are compared by reference, relying on interned names. Only non-fragment
	      // bundles whose fragmentType has bit 1 qualify; an unresolved host must be resolvable,
	      // and a pending or resolved one qualifies only with fragmentType 3.
	      if (! (tmpHost.isR4 || BundleImpl.no_strctR4) || tmpHost.symbolicName != fragment.fragmentHost || 
	            tmpHost.loader.fragmentHost != null ||
	            (tmpHost.loader.fragmentType & 1) != 1) { // only hosts
	        continue;
	      }
	      // the host must be resolvable, or already taken with fragment type 3
	      if (!(tmpHost.loader.resolved == 0 && canBeResolved(tmpHost.loader, hooks).problem == null || 
	            tmpHost.loader.resolved > 0 && tmpHost.loader.fragmentType == 3)) {
	        continue;
	      }
	      // check versions
	      if (fragment.bundle.fragmentHostVersion != null && 
	            !fragment.bundle.fragmentHostVersion.isIncluded(tmpHost.bundleVersion == null ? Version.emptyVersion : tmpHost.bundleVersion)) {
	        continue;
	      }
	      // A host is left to another fragment of the same host with a higher version that also
	      // accepts it.
	      if (!noFragmentWithHigherVersion(fragment, tmpHost.loader, hooks)) {
	        continue;
	      }
    
	      // the first matching host
	      if (fHost == null) {
	        fHost = tmpHost;
	        continue;
	      }
	      // if the current fHost is with lower version then use the new one
	      BundleImpl tmp = null;
	      // fHost keeps the highest version and hosts the others, highest first. With hosts 1.0,
	      // 2.0 and 1.5 met in that order: fHost becomes 1.0, then 2.0 with 1.0 moved to hosts,
	      // then 1.5 goes before 1.0, giving hosts [1.5, 1.0].
	      if (tmpHost.bundleVersion != null && 
	            tmpHost.bundleVersion.compareTo(fHost.bundleVersion == null ? Version.emptyVersion : fHost.bundleVersion) > 0) {
	        tmp = tmpHost;
	        tmpHost = fHost;
	        fHost = tmp;
	      }
	      // add all other possible hosts in a vector
	      if (hosts != null) {
	        boolean add = true;
	        for (int j = 0; j < hosts.size(); j++) { // sort by version
	          tmp = (BundleImpl) hosts.elementAt(j);
	          if (tmpHost.bundleVersion != null && 
	                tmpHost.bundleVersion.compareTo(tmp.bundleVersion == null ? Version.emptyVersion : tmp.bundleVersion) > 0) {
	            hosts.insertElementAt(tmpHost, j);
	            add = false;
	            break;
	          } 
	        }
	        if (add) {
	          hosts.addElement(tmpHost);
	        }
	      } else {
	        hosts = new Vector(3);
	        hosts.addElement(tmpHost);
	      }
	    }
	  }
	  // The resolver hooks may take hosts out of the matches of the fragment's host requirement.
	  if (fHost != null && hooks != null && !hooks.isEmpty()) {
	    // The hooks filter the host capabilities offered to the fragment's host requirement; hosts
	    // whose capability is removed are dropped, and a throwing hook ends the search with
	    // "HookError".
	    fragment.initializeNameVersionCapability();
	    if (fragment.fhReq != null) {
	      ArrayList<BundleCapability> caps = new ArrayList<BundleCapability>(hosts == null ? 1 : hosts.size() + 1);
	      fHost.loader.initializeNameVersionCapability();
	      caps.add(fHost.loader.fhCap);
	      for (int i = 0; hosts != null && i < hosts.size(); i++) {
	        BundleLoader host = ((BundleImpl) hosts.elementAt(i)).loader;
	        host.initializeNameVersionCapability();
	        caps.add(host.fhCap);
	      }
	      try {
	        for (ResolverHook hook : hooks) {
	          hook.filterMatches(fragment.fhReq, caps);
	        }
	      } catch (Throwable t) {
	        return "HookError";
	      }
	      for (int i = hosts == null ? -1 : hosts.size() - 1; i >= 0; i--) {
	        if (!caps.contains(((BundleImpl) hosts.elementAt(i)).loader.fhCap)) {
	          hosts.removeElementAt(i);
	        }
	      }
	      if (!caps.contains(fHost.loader.fhCap)) {
	        fHost = null;
	      }
	    }
	  }
	  // Every host that resolves with the fragment gets it attached, so one fragment may end with
	  // several hosts.
	  if(fHost != null && checkHostPerms(fHost, fragment.bundle) && 
	        checkIfResolved0(true, fHost.loader, checked, prev, prevInd, prevResolve, fragment, hooks) == null) {
      found = true;
	  }
	  if (hosts != null) {
	    for (int i = 0; i < hosts.size(); i++) {
	      fHost = (BundleImpl) hosts.elementAt(i);
	      if(checkHostPerms(fHost, fragment.bundle) && 
	            checkIfResolved0(true, fHost.loader, checked, prev, prevInd, prevResolve, fragment, hooks) == null) {
          found = true;
	      }
	    }
	  }
	  // | does not short-circuit, so the rescan runs even after a success; it returns at once when
	  // no bundle was installed since.
	  return found | (findHost(fragment, maxBid, checked, prev, prevInd, prevResolve, hooks) == null) ? null :
	    NLS.fmt("Can't attach to host {0}", fragment.fragmentHost);
  }

	
	boolean checkHostPerms(BundleImpl host, BundleImpl fragment) {
	  // Both directions are checked: the host needs "host" permission for the fragment's name and
	  // the fragment needs "fragment" permission for the host's name. permCheck is raised
	  // meanwhile and cleared with a wakeup in the finally.
	  boolean res = true;
	  if (Framework.useSecurity) {
	    synchronized (SYNCH) {
	      permCheck = true;
	    }
	    try {
	      res = Framework.security.checkBundlePermission(host, fragment.symbolicName, "host") && 
	             Framework.security.checkBundlePermission(fragment, host.symbolicName, "fragment");
	    } finally {
	      synchronized (SYNCH) {
	        permCheck = false;
	        //wake up the threads waiting for the permission check to end
	        if (waiting > 0) {
	          lockNotified++;
	          SYNCH.notifyAll();	          
	        }
	      }
	    }
	  }
	  return res;
	}

	/**
	 * Notifies all the bundles that are resolved, removes the pending and bad flags,
	 * and resets some flags.
	 * @param loader BundleLoader
	 * @param pckName name of the package that was not resolved. may be null
	 * @param users loaders checked during the resolve
	 */
	void finishResolve(BundleLoader loader, String pckName, Vector users, boolean dynImportResolving) {
		// Applies the outcome to every loader in users under SYNCH. On success each becomes
		// resolved, its bad markers and import error counters are cleared, hosts with fragments
		// get their classpath updated and localization caches are cleared. RESOLVED events are
		// chained under one new id in resolvedEvents; the dynamic importer itself gets none, since
		// it was resolved already.
		synchronized(SYNCH) {
			int id = resolvedEventsID++;
			PBundleEvent event = null;
			if(pckName == null) {
				for(int i = 0; i < users.size(); i++) {
					BundleLoader resolved = (BundleLoader) users.elementAt(i);
					resolved.resolved = 2;
				    resolveInfoChanged(resolved.bundle, true);
					resolved.badImport = -1; // clear bad flag
					resolved.badReq = -1; // clear bad flag
					//no resolved event here for the dynamic importer
					if(!dynImportResolving || resolved != loader) {
						//check if new library was attached 
						if (resolved.attachedFragments != null) {
							//update bundle classpath with the attached fragments
							resolved.archive.updateBundleClasspath(resolved);
								// clear localizations cache for this bundle
								if (resolved.bundle.bundleLocalization != null &&
										resolved.bundle.bundleLocalization.cache != null) {
									resolved.bundle.bundleLocalization.cache.clear();
								}
						} else if (resolved.hostBundles != null && resolved.bundle.bundleLocalization != null &&
										resolved.bundle.bundleLocalization.cache != null) {
							// clear localizations cache for this bundle
							resolved.bundle.bundleLocalization.cache.clear();
						}
						if(event == null) {
							event = new PBundleEvent(BundleEvent.RESOLVED, resolved.bundle);
							resolvedEvents.put(id, event);
						} else {
							event = event.next = new PBundleEvent(BundleEvent.RESOLVED, resolved.bundle);
						}
					}
					UnresolvedImportInfo imp = null;
					if(resolved.importPackages != null) {
						for (int j = 0; j < resolved.importPackages.size(); j++) {
							imp = (UnresolvedImportInfo) resolved.importPackages.elementAt(j);
							imp.errCounter = 0; // clear bad flag
							imp.ownRequiredExp = null;
						}
					}
				}
			} else {
				// On failure every loader goes back to unresolved, except those with fragmentType
				// bit value 4, which stay resolved and get their event; with dynamic resolving,
				// index 0 is the importer itself and is left untouched.
				for(int i = dynImportResolving ? 1 : 0; i < users.size(); i++) {
					BundleLoader resolved = (BundleLoader) users.elementAt(i);
					resolved.badImport = -1; // clear bad flag
					resolved.badReq = -1; // clear bad flag
					if((resolved.fragmentType & 4) != 0) {
						resolved.resolved = 2;
				        resolveInfoChanged(3, true);
						if(event == null) {
							event = new PBundleEvent(BundleEvent.RESOLVED, resolved.bundle);
							resolvedEvents.put(id, event);
						} else {
							event = event.next = new PBundleEvent(BundleEvent.RESOLVED, resolved.bundle);
						}
					} else {
						resolved.resolved = 0;
					}
					UnresolvedImportInfo imp = null;
					if(resolved.importPackages != null) {
						for (int j = 0; j < resolved.importPackages.size(); j++) {
							imp = (UnresolvedImportInfo) resolved.importPackages.elementAt(j);
							imp.errCounter = 0; // clear bad flag
							imp.ownRequiredExp = null;
						}
					}
				}
			}
			// users is emptied for the next resolve.
			users.removeAllElements();
		}
	}

  void sendResolvedEvents(int fid, int lid) {
    // Fires the event chains stored under ids fid up to lid - 1. Each chain is removed under SYNCH
    // but fired outside it, so listeners run without the packages monitor.
    for (int id = fid; id < lid; id++) {
      PBundleEvent event = null;
      synchronized(SYNCH) {
        event = (PBundleEvent) resolvedEvents.remove(id);
      }
      while(event != null) {
        Framework.events.bundleChanged(event, null);
        event = event.next;
      }
    }
  }

	/**
	 * Checks if there is an already resolved or pending singleton with the same symbolic name.
	 * @param b checked bundle
	 * @param hooks resolver hooks of the current resolve, or null
	 * @return true if such a singleton exists and no hook took all of them out of the collisions
	 */
	boolean checkSingleton(BundleImpl b, List<ResolverHook> hooks) {
		// True means a collision: another singleton with the same symbolic name is pending or
		// resolved. Without hooks the first such bundle decides; with hooks their identity
		// capabilities are collected and the hooks may remove them, and the collision stands if
		// any remain or a hook throws.
		boolean useHooks = hooks != null && !hooks.isEmpty();
		ArrayList<BundleCapability> collisions = null;
		synchronized(Framework.bundles) {
			HashLongObjNS bundles = Framework.bundles.bundles;
			BundleImpl bundle = null;
			for(int i = 0; i < bundles.keys.length; i++) {
				bundle = (BundleImpl) bundles.values[i];
				if(bundle == null || bundle == b || !bundle.isSingleton || b.symbolicName != bundle.symbolicName) {
					continue;
				}
				if(bundle.loader.resolved > 0) {
					if (!useHooks) {
						return true;
					}
					if (collisions == null) {
						collisions = new ArrayList<BundleCapability>(2);
					}
					bundle.loader.initializeIdentityCapability();
					collisions.add(bundle.loader.idCap);
				}
			}
		}
		if (collisions == null) {
			return false;
		}
		// The resolver hooks may take singletons out of the collisions; a failing hook keeps them.
		b.loader.initializeIdentityCapability();
		try {
			for (ResolverHook hook : hooks) {
				hook.filterSingletonCollisions(b.loader.idCap, collisions);
			}
		} catch (Throwable t) {
			return true;
		}
		return !collisions.isEmpty();
	}

  /* =====================================================================================
   *		GETTERS
   * =====================================================================================
   */
  private byte getProvider(BundleLoader  loader, String packageName, boolean delegated){
    // classloader should be the valid one
    if (loader.removed) {
      // Finds where a class or resource of packageName comes from: 2 when the loader was removed,
      // 1 when the loader itself is to be used, 0 when pkg holds the export to delegate to. Must
      // run under SYNCH with pkg null on entry, and the caller reads and resets pkg, reqImport and
      // reqLoaders before leaving that block.
      return 2;
    }

    // "" is the default package; names are compared by reference, which assumes interned names.
    if (packageName == "")
      return 1; // the default package is loaded by the bundle itself

    boolean weakImport = false; //will be set only with the framework import package
    ExportedPackageInfo required = null;
    
  	if(loader.importPackages != null){
      for (int i = 0; i < loader. importPackages.size(); i++) {
        UnresolvedImportInfo info = (UnresolvedImportInfo)loader. importPackages.elementAt(i);

        // Optional imports left unwired (NULL_EXP) and imports not yet resolved are ignored.
        if (info.name == packageName && info.wired != ExportedPackageInfo.NULL_EXP && info.resolved){
          
          // Wires from required bundles are collected: the first is kept in required and the
          // others in reqLoaders, to be tried in order.
          if (info.required) { // wires coming from required bundles are collected
            if(required == null){
              required = info.wired;
            } else {
              if (reqLoaders == null)
              	reqLoaders = new Vector(3);
              reqLoaders.addElement(info.wired);
            }
          } else {
            // when delegated only the wires from required bundles are used
            if (!delegated){
              // A normal import wins at once, unless this is a delegation from a requiring bundle,
              // which may follow only required-bundle wires.
              pkg = info.wired;
              break;
            }
          }
        }
      }
    }
    if (pkg == null){
      // A non-R4 bundle sees the framework package without importing it; weakImport records that
      // this implicit import must be added to its imports.
      if (packageName == fwp.name && !loader.bundle.isR4){
        // for non-R4 bundles the framework package is imported implicitly
        pkg = fwp;
        weakImport = true;
      } else {
        pkg = required;
        // Only required-bundle wires are left, so reqImport tells callers to fall back to the
        // loader's own content when those fail. A provider that is the loader itself, or a
        // re-export of its own export, then means the loader loads the package itself.
        reqImport = (pkg != null);
      }
    }

    // pkg.exporter  must be not the same as loader
    if (pkg == null || pkg.exporter == loader ||
          (pkg.reexportProvider != null && pkg.reexportProvider.exporter == loader))
      return 1;

    // record the loader as a user of the provider package
    if (!reqImport){
      // The loader is recorded once as a user of the export; already being a user clears
      // weakImport, so the implicit import is added only on the first lookup.
      if(pkg.users == null){
        pkg.users = new Vector(3);
        pkg.users.addElement(loader);
      } else if (!pkg.users.contains(loader)) {
        pkg.users.addElement(loader);
      } else {
        weakImport = false;
      }

      // implicit imports are recorded as importers as well
      if (weakImport) {
        if (pkg.importers == null)
          pkg.importers = new Vector(3);
        pkg.importers.addElement(loader);
          
        // add this loader to linked list of imports
        if (loader.importPackages == null)
          loader.importPackages = new Vector(3);
        loader.importPackages.addElement(new UnresolvedImportInfo(loader, fwp));
      }
    }

    return 0;

  }

  /* ========================================================================

   The dynamic import class loading procedures

   ========================================================================*/

  ExportedPackageInfo getProviderDyn(BundleLoader  loader, String packageName){
    // Resolves a dynamic import on demand. For each dynamic import pattern that matches, an import
    // for the exact package is appended and resolved alone; the first that succeeds is returned,
    // and one that fails is taken out again before the next pattern is tried.
    if (packageName.length() == 0)
      return null;

    if (loader.dynImportPackages != null) {

      // go through the dynamic import list and try to resolve only the needed package
      // following the normal resolving procedure in the framework
      loop: for (int i = 0; i < loader.dynImportPackages.size(); i++) {
        UnresolvedImportInfo info = 
            (UnresolvedImportInfo) loader.dynImportPackages.elementAt(i);

        // Matches when the pattern is the exact name, or is a wildcard whose name is empty, or
        // whose name without its last character starts the package case-insensitively and is
        // followed by the end of the package name or a '.'.
        if (!((info.wildcard && (info.name.length() == 0 || packageName.regionMatches(true, 0, info.name, 0, info.name.length() - 1) && (packageName.length() == info.name.length() - 1 || packageName.charAt(info.name.length() - 1) == '.')) || packageName == info.name))) {
          continue;
        }
        if (loader. importPackages == null)
          loader. importPackages = new Vector(2);
            
        //  prepare the element used for resolving
        UnresolvedImportInfo toResolve = new UnresolvedImportInfo(info, packageName);
        loader.importPackages.addElement(toResolve);
            
        String notResolved = null;
        try {
          users.addElement(loader);

          // The loader is the only pending entry; resolveHost starts at the new import, which is
          // the last one.
          notResolved = resolveHost(loader, 4, loader.importPackages.size() - 1, 0, users, null, 
                                    0, 0, null, null).problem; 
                
          finishResolve(loader, notResolved, users, true);
        } finally {
          users.removeAllElements();
        }
            
        toResolve.resolved = true;
        faildInd = -1;
        loader.badImport = -1;
        loader.badReq = -1;
              
        // On success the loader becomes a user of the export once, and importExportDone tells
        // unImportExport there is wiring to undo.
        if(notResolved == null){
          if (toResolve.wired.users == null) {
            toResolve.wired.users = new Vector(3);
            toResolve.wired.users.addElement(loader);
          }else if (!toResolve.wired.users.contains(loader)) {
            toResolve.wired.users.addElement(loader);
          }
          // the package was successfully resolved and there is nothing else to do -> return
          loader.importExportDone = true;
          return toResolve.wired;
        } else {
          if (toResolve.wired != null) {
            if (toResolve.wired != ExportedPackageInfo.NULL_EXP) {
              // The failed attempt left this loader as the last importer of the wired export,
              // which is removed directly.
              toResolve.wired.importers.removeElementAt(toResolve.wired.importers.size() - 1);
            }
            toResolve.wired = null;
          }
          if (loader.importPackages.size() == 1) {
            loader.importPackages = null;
          } else {
            loader.importPackages.removeElementAt(loader.importPackages.size() - 1);
          }
              
          continue loop;
        } // if(notResolved != null)  
      }
    } // if(dynImportPackages != null)

    return null;
  }

  /* ==========================================================================

        Loads imported stuff

   ==========================================================================*/

  Class loadImportedClass(BundleLoader loader, String packageName,
            String name, boolean resolve, Vector delegated, boolean delegate) 
              throws ClassNotFoundException {
    // delegated holds the class providers already visited through required bundles;
    // delegate makes the lookup use only the wires from required bundles
      Vector reqLoaders = null;
      boolean reqImport = false;
      byte tmp;
      ExportedPackageInfo export;
      // Picks the provider under SYNCH and loads outside it, so class definition never runs while
      // the packages monitor is held. Case 0 delegates and, when the class comes only through
      // required bundles and is not found there, falls back to the bundle itself; case 1 uses the
      // bundle itself.
      synchronized (SYNCH) {
          tmp = getProvider(loader, packageName, delegate);
          export = pkg;
          reqImport = this.reqImport;
          reqLoaders = this.reqLoaders;
          this.reqLoaders = null;
          this.reqImport = false;
          pkg = null;
      }
      
      Class c = null;
      switch (tmp) {
            case 1 : // from the bundle's class-loader
                break;
                
            case 2 : // removed
                throw new ClassNotFoundException(NLS.fmt("Can't Load {0} . ClassLoader was removed for bundle {1}", name, loader.bundle));
            case 0 : // from imported-provider
                ClassProvider cprovider = loader.provider;
            	if(cprovider != null){
            		Object clazz = loadImportedClass0(cprovider, export, packageName, name, 
            		                                resolve, delegated, reqLoaders, reqImport);
            		// CYCLED_RES means a required-bundle delegation came back to a bundle already
            		// on the path; it counts as not found.
            		c = clazz == CYCLED_RES ? null : (Class)clazz; 
                    if(c != null){
                      return c;
                    }
                    
                    if(!reqImport){
                      throw new ClassNotFoundException(NLS.fmt("{0} , from bundle {1}", name, loader.bundle));
                    }
            	} else {
                    throw new ClassNotFoundException(NLS.fmt("Can't Load {0}. ClassLoader was removed for bundle {1}", name, loader.bundle));
                }
                break;
            default :
              return c;
       }
      //  if all fails -> from the bundle itself
      c = loader.provider.loadClass0(name, resolve);

      // A class missing from the bundle's own content ends with an exception when the package is
      // imported or exported by this bundle, since no other source may supply it; otherwise null
      // lets the caller go on, for example to buddy loading.
      if (c == null) {
          synchronized (SYNCH) {
              if (export != null) {
                  throw new ClassNotFoundException(NLS.fmt("{0}, for bundle {1}", name, loader.bundle));
              } else if (loader.exportPackages != null) {
                  // the package is exported by this bundle itself
                  for (ExportedPackageInfo exp = (ExportedPackageInfo)packageTable.get(packageName); exp != null; exp = exp.next) {
                      if (exp.exporter == loader ) {
                          throw new ClassNotFoundException(NLS.fmt("{0}, for bundle {1}", name, loader.bundle));
                      }
                  }
              }
          }
      }

    return c;
  }

  /**
   * Loads through one export. A null exporter means a system bundle export, loaded through the
   * framework loader, the system loader or the caller's system lookup, with timing when measured.
   * A bundle export must pass its include and exclude filters; the exporter then loads with
   * delegate set, which limits it to its own content and its required bundles.
   */
  private Object loadFromProvider(ClassProvider caller, ExportedPackageInfo export, String packageName, String name, 
    boolean resolve, Vector delegated, boolean required){
    BundleLoader provider = export.exporter;
    Class c = null;
	try {
      if(provider == null){ // packages without an exporting bundle are loaded through the system loaders
        long time =  (FWLog.measurements || FWLog.classProvider)? Time.getTick() : 0;
        c = sysloader == null ? 
              caller.findSystemClassP(name) :
                (fwloader != null ? 
                    fwloader.loadDelegationClass(name, false) : 
                    sysloader.loadClass(name));
        if(FWLog.measurements || FWLog.classProvider){
          synchronized (DefaultClassProvider.systemLock){
            DefaultClassProvider.frameworkTime += (Time.getTick() - time);
            if(c != null)
              DefaultClassProvider.frameworkCount++;
          }
        }
      } else {
        ClassProvider cprovider = provider.provider;
        if (!checkFilter(export, name)){ 
        	if(FWLog.LVL >= 4 && FWLog.classProvider)
                FWLog.instance.debug(0L, NLS.fmt("[class Provider] The class name doesn't satisfy include/exclude directives of the export package: {0} : {1}", 
                                                name, caller.getBundle().getLocation()), null);
        } else {
          if(cprovider != null){
            if(!required){
              c = cprovider == caller ? 
                      cprovider.loadClass0(name, resolve) : 
                      loadImportedClass(provider, packageName, name, resolve, delegated, true);
            } else {
              // delegated lists the callers already on the required-bundle path; reaching one of
              // them again returns CYCLED_RES instead of recursing.
              if(delegated == null || !delegated.contains(provider)){
              	if(delegated == null)
              		delegated = new Vector(3);
                delegated.addElement(caller);
                c = loadImportedClass(provider, packageName, name, resolve, delegated, true);
              } else {
            	/* cycle a call to itself.*/
                return CYCLED_RES;
              }
            }
          }
        }
      } 
    } catch (ClassNotFoundException cnfe){};  
    
    return c;
  }

  /**
   * Loads through export and, for classes that come from required bundles, through each export in
   * reqLoaders in turn, then from the caller's own classes. dSize saves the length of delegated so
   * every attempt starts from the same path: setSize trims what a failed attempt added.
   */
  Object loadImportedClass0(ClassProvider caller, ExportedPackageInfo export, String packageName, String name, 
    boolean resolve, Vector delegated, Vector reqLoaders, boolean reqImport) throws ClassNotFoundException{
    // first check the import-requirements
    int dSize = delegated == null ? 0 : delegated.size();
    Object c = loadFromProvider(caller, export, packageName, name, resolve, delegated, reqImport);
    if(c == null || c == CYCLED_RES){
      // For a normal import the imported package is the only source, so not finding the class
      // there is final.
      if (!reqImport) {
          if(FWLog.LVL >= 4 && FWLog.classProvider)
            FWLog.instance.debug(0L, NLS.fmt("[Class Provider] The class is not found in import: {0} : {1}", 
                                                        name, caller.getBundle().getLocation()), null);
          throw new ClassNotFoundException(NLS.fmt("{0}: not in imports of bundle {1}", name, caller.getBundle()));
      } else {
          //try to load from requiring bundles if any
          if(reqLoaders != null){
            for (int i = 0; i < reqLoaders.size(); i++) {
              if(delegated != null)
              	delegated.setSize(dSize);
              c = loadFromProvider(caller, (ExportedPackageInfo) reqLoaders.elementAt(i), packageName, name, resolve, delegated, true);
              
              if(c != null && c != CYCLED_RES){
                  return c;
              }
            }
        }
      }
      
      if(delegated != null)
	      delegated.setSize(dSize);
      c = caller.loadOwnClass(name, resolve); 
    }
    
    return c;
  }

  
  /* ==========================================================================

        Buddy class loading

   ==========================================================================*/
  
  Class invokeBuddyClassLoading(BundleLoader loader, String packageName, String name, boolean resolve){
    // Runs the bundle's buddy policies in declared order and stops at the first that finds the
    // class; only the first character of each policy name selects the policy.
    Class c = null;
    Vector policies;
    if (loader != null && !loader.removed && loader.bundle != null && 
        (policies = loader.bundle.buddyPolicies) != null){
      for (int i = 0; i < policies.size() && 
        (c = doBuddyClassLoading(((String)policies.elementAt(i)).charAt(0), loader, packageName, name, resolve)) == null; i++);
    }
    return c;
  }

  
  /**
   * r registered buddies, a application loader, b boot loader, e extension loader, d dependent
   * bundles, g every visible export of the package; any other letter finds nothing.
   */
  Class doBuddyClassLoading(char policy, BundleLoader loader, String packageName, String name, boolean resolve){
    switch(policy){
      case 'r':
        return doRegistered(loader, packageName, name, resolve);
      case 'a':
        return doApp(name);
      case 'b':
        return doBoot(name);
      case 'e':
        return doExt(name);
      case 'd':
        return doDependant(loader, packageName, name, resolve);
      case 'g':
        return doGlobal(loader, packageName, name, resolve);
    }
    return null;
  }

  
  /**
   * Looks through the bundles registered as buddies for this bundle's symbolic name. The list is
   * copied under BUDDY_SYNCH and walked without it; a buddy is tried only if it is not removed and
   * depends on this bundle, as validateRegisteredBuddy checks, and it loads with delegate set.
   */
  Class doRegistered(BundleLoader loader, String packageName, String name, boolean resolve){
    if(FWLog.LVL >= 4 && FWLog.classProvider)
      FWLog.instance.debug(0L, NLS.fmt("[Class Provider] Invoking defined buddy policy [registered] for class: {0}", name), null);
    
    Class c = null;
    Vector buddies = null;
    String symbolicName = loader.bundle.symbolicName;
    
    if(symbolicName == null) {
        return null;
    }
    
    synchronized (BundleImpl.BUDDY_SYNCH) {
        if (BundleImpl.registeredBuddies == null) {
            return null;
        }  else if (BundleImpl.registeredBuddies.get(symbolicName) == null) {
            return null;  
        } else {
            buddies = (Vector)((Vector)BundleImpl.registeredBuddies.get(symbolicName)).clone();
        }
    }
    
    for(int i = 0; i < buddies.size(); i++){
      BundleImpl buddy = (BundleImpl)buddies.elementAt(i);
      
      if(buddy == null || buddy.loader == null || buddy.loader.removed || !validateRegisteredBuddy(buddy.loader, loader)) {
        continue;
      }
      
      if(FWLog.LVL >= 4 && FWLog.classProvider)
        FWLog.instance.debug(0L, NLS.fmt("[Class Provider] Loading class through buddy: {0}", buddy.location), null);
      
      try {
        c = loadImportedClass(buddy.loader, packageName, name, resolve, null, true);
        if(c != null){
          return c;
        } 
      } catch (ClassNotFoundException cnfe) {};
      
      if(FWLog.LVL >= 4 && FWLog.classProvider)
        FWLog.instance.debug(0L, NLS.fmt("[Class Provider] The class was not found anywhere through buddy: {0}", buddy.location), null);
    }
    return null;
  }

  
  /**
   * Loads from Framework.apploader when it is set; a missing class gives null.
   */
  Class doApp(String name){
    if(FWLog.LVL >= 4 && FWLog.classProvider)
      FWLog.instance.debug(0L, NLS.fmt("[Class Provider] Invoking defined buddy policy [app] for class: {0}", name), null);
    
    if(Framework.apploader != null){
      if(FWLog.LVL >= 4 && FWLog.classProvider)
        FWLog.instance.debug(0L, NLS.fmt("[Class Provider] Loading class through the application classloader : {0}", Framework.apploader), null);
      try {
        return Framework.apploader.loadClass(name);
      } catch (ClassNotFoundException e) {
        if(FWLog.LVL >= 4 && FWLog.classProvider)
          FWLog.instance.debug(0L, NLS.fmt("[Class Provider] The class was not found anywhere through the application classloader : {0}", Framework.apploader), null);
      }
    } else 
      if(FWLog.LVL >= 4 && FWLog.classProvider)
          FWLog.instance.debug(0L, "[Class Provider] The application classloader is null!", null);
          
    return null;
  }

  
  /**
   * Same as doApp, with Framework.extloader.
   */
  Class doExt(String name){
    if(FWLog.LVL >= 4 && FWLog.classProvider)
      FWLog.instance.debug(0L, NLS.fmt("[Class Provider] Invoking defined buddy policy [ext] for class: {0}", name), null);
    
    if(Framework.extloader != null){
      if(FWLog.LVL >= 4 && FWLog.classProvider)
        FWLog.instance.debug(0L, NLS.fmt("[Class Provider] Loading class through the extension classloader : {0}", Framework.extloader), null);
      try {
        return Framework.extloader.loadClass(name);
      } catch (ClassNotFoundException e) {
        if(FWLog.LVL >= 4 && FWLog.classProvider)
          FWLog.instance.debug(0L, NLS.fmt("[Class Provider] The class was not found anywhere through the extension classloader : {0}", Framework.extloader), null);
      }
    } else 
      if(FWLog.LVL >= 4 && FWLog.classProvider)
          FWLog.instance.debug(0L, "[Class Provider] The extension classloader is null!", null);
    return null;
  }

  
  /**
   * Same as doApp, with Framework.bootloader.
   */
  Class doBoot(String name){
    if(FWLog.LVL >= 4 && FWLog.classProvider)
      FWLog.instance.debug(0L, NLS.fmt("[Class Provider] Invoking defined buddy policy [boot] for class: {0}", name), null);
    
    if(Framework.bootloader != null){
      if(FWLog.LVL >= 4 && FWLog.classProvider)
        FWLog.instance.debug(0L, NLS.fmt("[Class Provider] Loading class through the boot classloader : {0}", Framework.bootloader), null);
      try {
        return Framework.bootloader.loadClass(name);
      } catch (ClassNotFoundException e) {
        if(FWLog.LVL >= 4 && FWLog.classProvider)
          FWLog.instance.debug(0L, NLS.fmt("[Class Provider] The class was not found anywhere through the boot classloader : {0}", Framework.bootloader), null);
      }
    } else 
      if(FWLog.LVL >= 4 && FWLog.classProvider)
          FWLog.instance.debug(0L, "[Class Provider] The boot classloader is null!", null);

    return null;
  }

  
  /**
   * Searches breadth first through bundles depending on this one: each bundle tried appends its
   * own dependents to the list, visited keeps any bundle from being tried twice, and only resolved
   * bundles that are not removed are tried.
   */
  Class doDependant(BundleLoader loader, String packageName, String name, boolean resolve){
    if(FWLog.LVL >= 4 && FWLog.classProvider)
      FWLog.instance.debug(0L, NLS.fmt("[Class Provider] Invoking defined buddy policy [dependant] for class: {0}", name), null);
    
    Class c = null;
    BundleLoader next = null;
    Vector visited = new Vector(5,5);
    visited.add(loader);
    Vector dependents = new Vector(5,5);
    addDependents(loader, dependents);
    if(dependents.size() == 0)
      return null;
    
    for(int i =0; i < dependents.size(); i++){
      next = (BundleLoader)dependents.elementAt(i);
      if(next == null || next.bundle == null || next.removed || next.resolved != 2 || visited.contains(next)){
        continue;
      }
      
   	  visited.add(next);
      if(FWLog.LVL >= 4 && FWLog.classProvider)
        FWLog.instance.debug(0L, NLS.fmt("[Class Provider] Loading class through buddy : {0}", next.bundle.location), null);
      
      try {
        c = loadImportedClass(next, packageName, name, resolve, null, true);
        if(c != null){
        	return c;
        }
      } catch (ClassNotFoundException cnfe) {};
      
      if(FWLog.LVL >= 4 && FWLog.classProvider)
        FWLog.instance.debug(0L, NLS.fmt("[Class Provider] The class was not found anywhere through buddy: {0}", next), null);
      addDependents(next, dependents);
    }
    return null;
  }

  
  /**
   * Tries every visible export of the package in turn: each round picks, under SYNCH and the
   * resolve lock, the first export not tried yet whose exporter is resolved and that is neither a
   * host-only copy nor hidden, then loads through it outside the lock. The loop ends when no
   * untried export is found.
   */
  Class doGlobal(BundleLoader loader, String packageName, String name, boolean resolve){
	if(FWLog.LVL >= 4 && FWLog.classProvider)
	  FWLog.instance.debug(0L, NLS.fmt("[Class Provider] Invoking defined buddy policy [global] for class: {0}", name), null);
    
    Vector tried = new Vector(3,2);
    Class c = null;
    ExportedPackageInfo exported = null;
    do{
      synchronized (SYNCH) {
        if (loader.removed) {
          return null;
        }
        if (lockResolve(false, false)) {
          try {
            exported = (ExportedPackageInfo)packageTable.get(packageName);
            while (exported != null) {
              if(!tried.contains(exported)){
                if (exported.exporter != null 
                     && (exported.exporter.hostBundles == null || exported.fragmentExporter != null) //fragments exporters are not allowed
                     && exported.exporter.resolved == 2 
                     && exported.state != 2) {
                  tried.add(exported);
                  break;
                }
              }
              exported = exported.next;
            }
          }
          finally {
            unlockReoslve();
          }
        }
      }
      if (exported != null) {
        if(FWLog.LVL >= 4 && FWLog.classProvider)
          FWLog.instance.debug(0L, NLS.fmt("[Class Provider] Loading class through buddy: {0}", exported.exporter.bundle.location), null);
        try{
        	c = (Class)loadImportedClass0(loader.provider, exported, packageName, name, resolve, null, null, false);
            if(c != null){
              return c;
            }
        }catch(ClassNotFoundException e){}
        if(FWLog.LVL >= 4 && FWLog.classProvider)
          FWLog.instance.debug(0L, NLS.fmt("[Class Provider] The class was not found anywhere through buddy: {0}", exported.exporter), null);
      }
    }while(exported != null);
    
    return null;
  }

  
  /* ==========================================================================

        Buddy resource loading

   ==========================================================================*/
  
  Object invokeBuddyResourceLoading(BundleLoader loader, String packageName, String name, boolean isEnumeration, boolean asStream){
    // Resource version of invokeBuddyClassLoading; the first policy returning non-null wins.
    Object resources = null;
    Vector policies;
    if (loader != null && !loader.removed && loader.bundle != null && 
        (policies = loader.bundle.buddyPolicies) != null){
      for (int i = 0; i < policies.size() && 
        (resources = doBuddyResourceLoading(((String)policies.elementAt(i)).charAt(0), 
        		loader, packageName, name, isEnumeration, asStream)) == null; i++);
    }
    return resources;
  }

  
  /**
   * Same letters as doBuddyClassLoading.
   */
  Object doBuddyResourceLoading(char policy, BundleLoader loader, String packageName, String name, boolean isEnumeration, boolean asStream){
    switch(policy){
      case 'r':
        return doRegisteredResources(loader, packageName, name, isEnumeration, asStream);
      case 'a':
        return doAppResources(name, isEnumeration, asStream);
      case 'b':
        return doBootResources(name, isEnumeration, asStream);
      case 'e':
        return doExtResources(name, isEnumeration, asStream);
      case 'd':
        return doDependantResources(loader, packageName, name, isEnumeration, asStream);
      case 'g':
        return doGlobalResources(loader, packageName, name, isEnumeration, asStream);
    }
    return null;
  }

  //delegation

  Object doRegisteredResources(final BundleLoader loader, String packageName, String name, boolean isEnumeration, final boolean asStream) {
    // Resource version of doRegistered; NULL_RES from a buddy means that buddy decided on no
    // result, and the next buddy is tried.
    if (FWLog.LVL >= 4 && FWLog.classProvider) {
      FWLog.instance.debug(0, NLS.fmt("[Class Provider] Invoking defined buddy policy [registered] for resource: {0}", name), null);
    }
    Object resources = null;
    Vector buddies = null;
    final String symbolicName = loader.bundle.symbolicName;
    if (symbolicName == null) return null;
    // This code is used to ensure some security restrictions.
    // Each registered buddy is validated against its required bundles
    // and imported packages: a buddy that does not depend on loader
    // is not consulted for any resources.
    synchronized (BundleImpl.BUDDY_SYNCH) {
      if (BundleImpl.registeredBuddies == null) return null;
      if (BundleImpl.registeredBuddies.get(symbolicName) == null) return null;
      buddies = ((Vector) ((Vector) BundleImpl.registeredBuddies.get(symbolicName)).clone());
    }
    for (int i = 0; i < buddies.size(); i++) {
      final BundleImpl buddy = (BundleImpl) buddies.elementAt(i);
      if (buddy != null && buddy.loader != null && !buddy.loader.removed) {
        if (validateRegisteredBuddy(buddy.loader, loader)) {
          if (FWLog.LVL >= 4 && FWLog.classProvider) {
            FWLog.instance.debug(0, NLS.fmt("[Class Provider] Loading resource through buddy: {0}", buddy.location), null);
          }
          try {
            if (asStream) {
              resources = getImportedResourceAsStream(buddy.loader, packageName, name, null, true);
            } else {
              resources = getImportedResource(buddy.loader, packageName, name, isEnumeration, null, true);
            }
            if (resources != null && resources != NULL_RES) return resources;
          } catch (Exception ioe) {/*ok*/
          }
          if (FWLog.LVL >= 4 && FWLog.classProvider) {
            FWLog.instance.debug(0, NLS.fmt("[Class Provider] The resource was not found anywhere through buddy: {0}", buddy.location), null);
          }
        }
      }
    }
    return null;
  }

  /**
   * asStream asks for a stream, isEnumeration for all matching URLs, otherwise one URL; an
   * IOException counts as not found.
   */
  Object doAppResources(String name, boolean isEnumeration, boolean asStream) {
    if (FWLog.LVL >= 4 && FWLog.classProvider) {
      FWLog.instance.debug(0, NLS.fmt("[Class Provider] Invoking defined buddy policy [app] for resource: {0}", name), null);
    }
    if (Framework.apploader != null) {
      if (FWLog.LVL >= 4 && FWLog.classProvider) {
        FWLog.instance.debug(0, NLS.fmt("[Class Provider] Loading resource through the application classloader : {0}", Framework.apploader), null);
      }
      try {
        if (asStream) {
          return Framework.apploader.getResourceAsStream(name);
        } else if (isEnumeration) {
          return Framework.apploader.getResources(name);
        } else {
          return Framework.apploader.getResource(name);
        }
      } catch (IOException ioe) {/*ok*/
      }
      if (FWLog.LVL >= 4 && FWLog.classProvider) {
        FWLog.instance.debug(0, NLS.fmt("[Class Provider] The resource was not found anywhere through the application classloader : {0}", Framework.apploader), null);
      }
    } else {
      if (FWLog.classProvider) {
        FWLog.instance.debug(0, "[Class Provider] The application classloader is null!", null);
      }
    }
    return null;
  }

  /**
   * Same as doAppResources, with Framework.extloader.
   */
  Object doExtResources(String name, boolean isEnumeration, boolean asStream) {
    if (FWLog.LVL >= 4 && FWLog.classProvider) {
      FWLog.instance.debug(0, NLS.fmt("[Class Provider] Invoking defined buddy policy [ext] for resource: {0}", name), null);
    }
    if (Framework.extloader != null) {
      if (FWLog.LVL >= 4 && FWLog.classProvider) {
        FWLog.instance.debug(0, NLS.fmt("[Class Provider] Loading resource through the extension classloader : {0}", Framework.extloader), null);
      }
      try {
        if (asStream) {
          return Framework.extloader.getResourceAsStream(name);
        } else if (isEnumeration) {
          return Framework.extloader.getResources(name);
        } else {
          return Framework.extloader.getResource(name);
        }
      } catch (IOException e) {/*ok*/
      }
      if (FWLog.LVL >= 4 && FWLog.classProvider) {
        FWLog.instance.debug(0, NLS.fmt("[Class Provider] The resource was not found anywhere through the extension classloader : {0}", Framework.extloader), null);
      }
    } else {
      if (FWLog.LVL >= 4 && FWLog.classProvider) {
        FWLog.instance.debug(0, "[Class Provider] The extension classloader is null!", null);
      }
    }
    return null;
  }

  /**
   * Same as doAppResources, with Framework.bootloader.
   */
  Object doBootResources(String name, boolean isEnumeration, boolean asStream) {
    if (FWLog.LVL >= 4 && FWLog.classProvider) {
      FWLog.instance.debug(0, NLS.fmt("[Class Provider] Invoking defined buddy policy [boot] for resource: {0}", name), null);
    }
    if (Framework.bootloader != null) {
      if (FWLog.LVL >= 4 && FWLog.classProvider) {
        FWLog.instance.debug(0, NLS.fmt("[Class Provider] Loading resource through the boot classloader : {0}", Framework.bootloader), null);
      }
      try {
        if (asStream) {
          return Framework.bootloader.getResourceAsStream(name);
        } else if (isEnumeration) {
          return Framework.bootloader.getResources(name);
        } else {
          return Framework.bootloader.getResource(name);
        }
      } catch (IOException e) {/*ok*/
      }
      if (FWLog.LVL >= 4 && FWLog.classProvider) {
        FWLog.instance.debug(0, NLS.fmt("[Class Provider] The resource was not found anywhere through the boot classloader : {0}", Framework.bootloader), null);
      }
    } else {
      if (FWLog.LVL >= 4 && FWLog.classProvider) {
        FWLog.instance.debug(0, "[Class Provider] The boot classloader is null!", null);
      }
    }
    return null;
  }

  /**
   * Resource version of doDependant; unlike the class version it does not require a dependent to
   * be resolved.
   */
  Object doDependantResources(BundleLoader loader, String packageName, String name, boolean isEnumeration, boolean asStream) {
    if (FWLog.LVL >= 4 && FWLog.classProvider) {
      FWLog.instance.debug(0, NLS.fmt("[Class Provider] Invoking defined buddy policy [dependant] for resource: {0}", name), null);
    }
    Object resources = null;
    BundleLoader next = null;
    Vector visited = new Vector(5, 5);
    visited.add(loader);
    Vector dependents = new Vector(5, 5);
    addDependents(loader, dependents);
    if (dependents.size() == 0) {
      return null;
    }
    for (int i = 0; i < dependents.size(); i++) {
      next = (BundleLoader) dependents.elementAt(i);
      if (next != null && next.bundle != null && !next.removed && !visited.contains(next)) {
        visited.add(next);
        if (FWLog.LVL >= 4 && FWLog.classProvider) {
          FWLog.instance.debug(0, NLS.fmt("[Class Provider] Loading resource through buddy : {0}", next.bundle.location), null);
        }
        try {
          if (asStream) {
            resources = getImportedResourceAsStream(next, packageName, name, null, true);
          } else {
            resources = getImportedResource(next, packageName, name, isEnumeration, null, true);
          }
          if (resources != null && resources != NULL_RES) return resources;
        } catch (IOException ioe) {/*ok*/
        }
        if (FWLog.LVL >= 4 && FWLog.classProvider) {
          FWLog.instance.debug(0, NLS.fmt("[Class Provider] The resource was not found anywhere through buddy : {0}", next), null);
        }
        addDependents(next, dependents);
      }
    }
    return null;
  }

  /**
   * Resource version of doGlobal; CYCLED_RES from an export means the resource was not found
   * there.
   */
  Object doGlobalResources(BundleLoader loader, String packageName, String name, boolean isEnumeration, boolean asStream) {
    if (FWLog.LVL >= 4 && FWLog.classProvider) {
      FWLog.instance.debug(0, NLS.fmt("[Class Provider] Invoking defined buddy policy [global] for resource: {0}", name), null);
    }
    Vector tried = new Vector(3, 2);
    Object resources = null;
    ExportedPackageInfo exported = null;
    do {
      synchronized (SYNCH) {
        if (loader.removed) return null;
        if (lockResolve(false, false)) {
          try {
            exported = ((ExportedPackageInfo) packageTable.get(packageName));
            while (exported != null) {
              if (!tried.contains(exported) && exported.exporter != null && (exported.exporter.hostBundles == null || exported.fragmentExporter != null) && exported.exporter.resolved == 2 && exported.state != 2) {
                tried.add(exported);
                break;
              }
              exported = exported.next;
            }
          } finally {
            unlockReoslve();
          }
        }
      }
      if (exported != null) {
        if (FWLog.LVL >= 4 && FWLog.classProvider) {
          FWLog.instance.debug(0, NLS.fmt("[Class Provider] Loading resource through buddy: {0}", exported.exporter.bundle.location), null);
        }
        try {
          if (asStream) {
            resources = getImportedResourceAsStream0(loader, exported, packageName, name, null, false, null);
          } else {
            resources = getImportedResource0(loader, exported, name, packageName, isEnumeration, null, false, null);
          }
          if (resources != null && resources != CYCLED_RES) return resources;
        } catch (IOException ioe) {/*ok*/
        }
        if (FWLog.LVL >= 4 && FWLog.classProvider) {
          FWLog.instance.debug(0, NLS.fmt("[Class Provider] The resource was not found anywhere through buddy: {0}", exported.exporter), null);
        }
      }
    } while (exported != null);
    return null;
  }

  /**
   * Adds two kinds of dependents of loader: what getDependents returns, collected under SYNCH and
   * the resolve lock, and every resolved bundle whose required-bundle wire points at loader. The
   * bundle table is copied under its own lock, and each bundle is then checked under SYNCH
   * separately, so neither lock is held for long.
   */
  private void addDependents(BundleLoader loader, Vector dependents) {
    synchronized (SYNCH) {
      lockResolve(true, true);
      try {
        if (loader != null && loader.bundle != null && !loader.removed && loader.resolved == 2) {
          Vector nonzombies = getDependents(new Bundle[]{loader.bundle}, false)[0];
          if (nonzombies.size() > 0) {
            dependents.addAll(nonzombies);
          }
        }
      } finally {
        unlockReoslve();
      }
    }
    BundleLoader bloader = null;
    RequireBundleInfo required = null;
    BundleImpl bundles[] = null;
    int size = 0;
    synchronized (Framework.bundles) {
      HashLongObjNS hashbundles = Framework.bundles.getAllBundles();
      if ((size = hashbundles.keys.length) > 0) {
        bundles = new BundleImpl[size];
        System.arraycopy(hashbundles.values, 0, bundles, 0, size);
      }
    }
    if (bundles != null) {
      for (int i = 0; i < bundles.length; i++) {
        if (bundles[i] == null) continue;
        bloader = bundles[i].loader;
        synchronized (SYNCH) {
          lockResolve(false, true);
          try {
            if (bloader != null && !bloader.removed && bloader.resolved == 2 && bloader.requireBundles != null) {
              for (int j = 0; j < bloader.requireBundles.size(); j++) {
                required = (RequireBundleInfo) bloader.requireBundles.elementAt(j);
                if (required.wired != null && required.wired == loader) {
                  dependents.addElement(bloader);
                  break;
                }
              }
            }
          } finally {
            unlockReoslve();
          }
        }
      }
    }
  }

  /**
   * A registered buddy is consulted only if it requires loader or imports a package exported by
   * it; otherwise a warning is logged and false returned.
   */
  private boolean validateRegisteredBuddy(BundleLoader buddy, BundleLoader loader) {
    synchronized (SYNCH) {
      lockResolve(false, true);
      try {
        if (buddy.requireBundles != null) {
          for (int i = 0; i < buddy.requireBundles.size(); i++) {
            RequireBundleInfo required = (RequireBundleInfo) buddy.requireBundles.get(i);
            if (required.wired != null && loader == required.wired) return true;
          }
        }
        if (buddy.importPackages != null) {
          for (int i = 0; i < buddy.importPackages.size(); i++) {
            UnresolvedImportInfo imported = (UnresolvedImportInfo) buddy.importPackages.get(i);
            if (imported.wired != null && loader == imported.wired.exporter) return true;
          }
        }
      } finally {
        unlockReoslve();
      }
    }
    if (FWLog.LVL >= 2) {
      FWLog.instance.warning(0, (NLS.fmt("[Class Provider] Invalid registered buddy: {0} is not dependent on a package exported by bundle {1} will not be consulted during class loading.", buddy.bundle.location, loader.bundle.symbolicName)), null);
    }
    return false;
  }

  /**
   * Applies an export's include and exclude lists to the simple class name after the package and
   * its dot. Entries ending in '*' match as prefixes, others must match the whole name, both
   * ignoring case. For export a.b and class a.b.Foo, packageSize is 4 and nameSize 3: "Fo*"
   * compares 2 characters and matches, "Foo" has length 3 and matches, "Bar" does not. No includes
   * allows every name; excludes apply only to allowed names.
   */
  static boolean checkFilter(ExportedPackageInfo export, String name) {
    boolean allowed = false;
    String iname = null;
    int packageSize = export.name.length() + 1;
    int nameSize = name.length() - packageSize;
    int tmpSize = 0;
    if (!(allowed = (export.includes == null))) {
      for (int i = 0; i < export.includes.size(); i++) {
        iname = (String) export.includes.elementAt(i);
        if (iname.charAt(iname.length() - 1) == '*') {
          tmpSize = iname.length() - 1;
        } else if (iname.length() == nameSize) {
          tmpSize = nameSize;
        } else {
          continue;
        }
        if (name.regionMatches(true, packageSize, iname, 0, tmpSize)) {
          allowed = true;
          break;
        }
      }
    }
    if (allowed && export.excludes != null) {
      for (int i = 0; i < export.excludes.size(); i++) {
        iname = (String) export.excludes.elementAt(i);
        if (iname.charAt(iname.length() - 1) == '*') {
          tmpSize = iname.length() - 1;
        } else if (iname.length() == nameSize) {
          tmpSize = nameSize;
        } else {
          continue;
        }
        if (name.regionMatches(true, packageSize, iname, 0, tmpSize)) {
          allowed = false;
          break;
        }
      }
    }
    return allowed;
  }

  /**
   * Resource version of loadImportedClass. A null result lets the caller look further; NULL_RES
   * means the lookup is decided with no result. Case 0 falls into case 1 when the resource comes
   * only through required bundles and none had it.
   */
  Object getImportedResource(BundleLoader loader, String packageName, String name, boolean isEnumeration, Vector delegated, boolean delegate) throws IOException {
    Object url = null;
    byte tmp = 0;
    boolean reqImport = false;
    Vector reqLoaders = null;
    ExportedPackageInfo export = null;
    synchronized (SYNCH) {
      tmp = getProvider(loader, packageName, delegate);
      export = pkg;
      reqImport = this.reqImport;
      reqLoaders = this.reqLoaders;
      this.reqLoaders = null;
      this.reqImport = false;
      pkg = null;
    }
    switch (tmp) {
      case 0:
        url = getImportedResource0(loader, export, name, packageName, isEnumeration, reqLoaders, reqImport, delegated);
        if (url == CYCLED_RES) url = null;
        if (url != null) {
          break;
        } else if (!reqImport) {
          return NULL_RES;
        }
      case 1:
        url = loader.getOwnResource(name, true, isEnumeration);
        if (url == null) {
          synchronized (SYNCH) {
            if (loader.exportPackages != null) {
              ExportedPackageInfo exp = (ExportedPackageInfo) packageTable.get(packageName);
              while (exp != null) {
                if (exp.exporter == loader) {
                  return NULL_RES;
                }
                exp = exp.next;
              }
            }
          }
        }
        break;
      case 2:
        return NULL_RES;
    }
    return url;
  }

  /**
   * Looks up through one export: the system loaders for a system export, wrapping a single URL
   * into an enumeration when isEnumeration is set, and otherwise the exporter with delegate set.
   * NULL_RES from the exporter becomes null here.
   */
  Object getImportedResourceP(BundleLoader caller, ExportedPackageInfo export, String packageName, String name, boolean isEnumeration, Vector delegated, boolean required) throws IOException {
    Object url = null;
    BundleLoader provider = export.exporter;
    if (provider == null) {
      url = sysloader == null ? ClassLoader.getSystemResource(name) : fwloader != null ? fwloader.getDelegationResource(name, false) : sysloader.getResource(name);
      if (isEnumeration && url != null) {
        Vector resources = new Vector(1);
        resources.addElement(url);
        url = resources.elements();
      }
    } else if (required) {
      if (delegated != null && delegated.contains(provider)) {
        return CYCLED_RES;
      }
      if (delegated == null) {
        delegated = new Vector(3);
      }
      delegated.addElement(caller);
      url = getImportedResource(provider, packageName, name, isEnumeration, delegated, true);
    } else {
      url = provider == caller ? provider.getOwnResource(name, true, isEnumeration) : getImportedResource(provider, packageName, name, isEnumeration, delegated, true);
    }
    return url == NULL_RES ? null : url;
  }

  /**
   * Tries the export, then each required-bundle export in reqLoaders, then the caller's own
   * resources; CYCLED_RES is returned for not found so callers can tell it from a decided
   * NULL_RES.
   */
  Object getImportedResource0(BundleLoader caller, ExportedPackageInfo export, String name, String packageName, boolean isEnumeration, Vector reqLoaders, boolean reqImport, Vector delegated) throws IOException {
    int dSize = delegated == null ? 0 : delegated.size();
    Object url = getImportedResourceP(caller, export, packageName, name, isEnumeration, delegated, reqImport);
    if (url == null || url == CYCLED_RES) {
      if (!reqImport) {
        return CYCLED_RES;
      }
      if (reqLoaders != null) {
        for (int i = 0; i < reqLoaders.size(); i++) {
          if (delegated != null) delegated.setSize(dSize);
          url = getImportedResourceP(caller, (ExportedPackageInfo) reqLoaders.elementAt(i), packageName, name, isEnumeration, delegated, true);
          if (url == null || url == CYCLED_RES) continue;
          return url;
        }
      }
      if (delegated != null) delegated.setSize(dSize);
      url = caller.getOwnResource(name, true, isEnumeration);
      if (url == null)
        return CYCLED_RES;
    }
    return url;
  }

  /**
   * Stream version of getImportedResource.
   */
  Object getImportedResourceAsStream(BundleLoader loader, String packageName, String name, Vector delegated, boolean delegate) {
    Object is = null;
    byte tmp = 0;
    boolean reqImport = false;
    Vector reqLoaders = null;
    ExportedPackageInfo export = null;
    synchronized (SYNCH) {
      tmp = getProvider(loader, packageName, delegate);
      export = pkg;
      reqImport = this.reqImport;
      reqLoaders = this.reqLoaders;
      this.reqLoaders = null;
      this.reqImport = false;
      pkg = null;
    }
    switch (tmp) {
      case 0:
        is = getImportedResourceAsStream0(loader, export, packageName, name, reqLoaders, reqImport, delegated);
        if (is == CYCLED_RES) is = null;
        if (is == null && !reqImport) is = NULL_RES;
        break;
      case 1:
        is = loader.getOwnResourceAsStream(name, true);
        if (is == null) {
          synchronized (SYNCH) {
            if (loader.exportPackages != null) {
              ExportedPackageInfo exp = (ExportedPackageInfo) packageTable.get(packageName);
              while (exp != null) {
                if (exp.exporter == loader) {
                  return NULL_RES;
                }
                exp = exp.next;
              }
            }
          }
        }
        break;
      case 2:
        return NULL_RES;
    }
    return is;
  }

  /**
   * Stream version of getImportedResourceP.
   */
  Object getImportedResourceAsStreamP(BundleLoader caller, ExportedPackageInfo export, String packageName, String name, Vector delegated, boolean required) {
    Object is = null;
    BundleLoader provider = export.exporter;
    if (provider == null) {
      is = sysloader == null ? ClassLoader.getSystemResourceAsStream(name) : fwloader != null ? fwloader.getDelegationResourceAsStream(name, false) : sysloader.getResourceAsStream(name);
    } else if (required) {
      if (delegated != null && delegated.contains(provider)) {
        return CYCLED_RES;
      }
      if (delegated == null) {
        delegated = new Vector(3);
      }
      delegated.addElement(caller);
      is = getImportedResourceAsStream(provider, packageName, name, delegated, true);
    } else {
      is = provider == caller ? provider.getOwnResourceAsStream(name, true) : getImportedResourceAsStream(provider, packageName, name, delegated, true);
    }
    return is == NULL_RES ? null : is;
  }

  /**
   * Stream version of getImportedResource0; after a delegation loop the caller's own stream is not
   * tried.
   */
  Object getImportedResourceAsStream0(BundleLoader caller, ExportedPackageInfo export, String pkgName, String name, Vector reqLoaders, boolean reqImport, Vector delegated) {
    int dSize = delegated == null ? 0 : delegated.size();
    Object is = getImportedResourceAsStreamP(caller, export, pkgName, name, delegated, reqImport);
    if (is == null || is == CYCLED_RES) {
      if (!reqImport) {
        return CYCLED_RES;
      }
      if (reqLoaders != null) {
        for (int i = 0; i < reqLoaders.size(); i++) {
          if (delegated != null) delegated.setSize(dSize);
          is = getImportedResourceAsStreamP(caller, (ExportedPackageInfo) reqLoaders.elementAt(i), pkgName, name, delegated, true);
          if (is == null || is == CYCLED_RES) continue;
          return is;
        }
      }
      if (delegated != null) delegated.setSize(dSize);
      if (is != CYCLED_RES) {
        is = caller.getOwnResourceAsStream(name, true);
      }
      if (is == null)
        return CYCLED_RES;
    }
    return is;
  }

//end delegation

  private static boolean checkUpdate() {
    return !"lazy".equals(System.getProperty("mbs.update"));
  }

  /**
   * Returns the packages exported by the specified bundle. If the specified bundle is null, all packages exported
   * by all bundles are returned. This method returns null when there are no exported packages for the specified bundle.
   *
   * @param bundle the bundle whose exported packages are to be returned or null to return all exported packages.
   * @return the array of exported packages or null.
   * @see org.osgi.service.packageadmin.PackageAdmin#getExportedPackages(org.osgi.framework.Bundle)
   */
  public ExportedPackage[] getExportedPackages(final Bundle bundle) {
    Thread oldId = PrivThManagerImpl.markCurrent0();
    try {
      ExportedPackage[] _packages = null;
      Vector tmpPackages = null;
      synchronized (SYNCH) {
        lockResolve(false, true);
        try {
          ExportedPackageInfo el = null;
          Enumeration e = packageTable.elements();
          if (bundle == null) {
            tmpPackages = new Vector(packageTable.size());
            while (e.hasMoreElements()) {
              el = (ExportedPackageInfo) e.nextElement();
              do {
                if (el.exporter == null ||
                    ((el.exporter.hostBundles == null ||
                    el.fragmentExporter != null)&& el.exporter.resolved == 2) && el.state != 2) {
                  tmpPackages.addElement(el);
                }
                el = el.next;
              } while (el != null);
            }
          } else {
            if (bundle.getBundleId() == 0) {
              tmpPackages = new Vector(30);
              while (e.hasMoreElements()) {
                el = (ExportedPackageInfo) e.nextElement();
                do {
                  if (el.exporter == null) {
                    tmpPackages.addElement(el);
                  }
                  el = el.next;
                } while (el != null);
              }
            } else {
              tmpPackages = new Vector(5);
              while (e.hasMoreElements()) {
                el = (ExportedPackageInfo) e.nextElement();
                do {
                  if (el.exporter != null && (
                      el.exporter.hostBundles == null || el.fragmentExporter != null) &&
                      el.exporter.bundle == bundle &&
                      el.exporter.resolved == 2 &&
                      el.state != 2) {
                    tmpPackages.addElement(el);
                  }
                  el = el.next;
                } while (el != null);
              }
            }
          }
        } finally {
          unlockReoslve();
        }
      }
      int tmp = tmpPackages.size();
      if (tmp > 0) {
        _packages = new ExportedPackage[tmp];
        tmpPackages.copyInto(_packages);
      }
      return _packages;
    } finally {
      if (oldId != null) {
        PrivThManagerImpl.unmark0(oldId);
      }
    }
  }

  /**
   * Returns the exported package for the specified package name or null if there is no exported package for the
   * package name.
   * If there are several exporters of the package, the exporter with the highest version is returned.
   *
   * @param pkgName the name of the package to be returned.
   * @return the exported package, or null if no exported package exists
   * @see org.osgi.service.packageadmin.PackageAdmin#getExportedPackage(java.lang.String)
   */
  public ExportedPackage getExportedPackage(String pkgName) {
    Thread oldId = PrivThManagerImpl.markCurrent0();
    try {
      if (pkgName == null) {
        return null;
      }
      ExportedPackageInfo info = null;
      synchronized (SYNCH) {
        info = (ExportedPackageInfo) packageTable.get(pkgName);
        if (info == null) {
          return null;
        }
        ExportedPackageInfo el = info;
        info = info.exporter == null ||
                ((info.exporter.hostBundles == null || info.fragmentExporter != null)
                && info.exporter.resolved == 2) &&
                info.state != 2
              ? info
              : null;
        while ((el = el.next) != null) {
          if (el.version != null) {
            if ((info == null ||
                info.version == null ||
                el.version.compareTo(info.version) > 0)
                &&
                (el.exporter == null ||
             ((el.exporter.hostBundles == null || el.fragmentExporter != null)
                    && el.exporter.resolved == 2) &&
                 el.state != 2)) {
              info = el;
            }
          }
        }
      }
      return info;
    } finally {
      if (oldId != null) {
        PrivThManagerImpl.unmark0(oldId);
      }
    }
  }

  private static String toString(Bundle[] bundles) {
    if (bundles == null) {
      return null;
    }
    StringBuffer buff = new StringBuffer(50);
    for (int t=0; t<bundles.length; t++) {
      if (bundles[t] != null) {
        buff.append(bundles[t].getLocation()).append(";");
      }
    }
    return buff.toString();
  }

  protected void refreshPackages0(final Bundle[] b, boolean sendFWEvent) {
    long current0 = 0;
    if (FWLog.measurements) {
      current0 = com.zalnoren.util.time.Time.getTick();
    }
    Bundle[] bundles = b;
    try {
      if (bundles == null) {
        if (zombies.size()==0) {
          return; // nothing to do
        }
        bundles = new Bundle[zombies.size()];
        for (int i=0; i<bundles.length; i++) {
          bundles[i] = ((BundleLoader)zombies.elementAt(i)).bundle;
        }
      }
      boolean _restartfw = false;
      for (int i=0; i<bundles.length; i++) {
        if (bundles[i].getBundleId()!=0) {
          ((BundleImpl)bundles[i]).lockState();
        } else {
          bundles[i]=null;

          //We'll restart if required
          if (restartNeeded &&
              ! (noFwRestart = Framework.getBoolean("mbs.noFwRestart"))) {
            for (int j=0; j<i; j++) {
              if (bundles[i] != null) {
                ((BundleImpl)bundles[i]).unlockState(true);
              }
            }
            if (sendFWEvent) {
              Framework.events.frameworkEvent(new FrameworkEvent(FrameworkEvent.PACKAGES_REFRESHED, Framework.systemBundle, null));
            }

            if (Framework.restartManager != null) {
              Framework.restartManager.restart(1, 0, "Refreshing system bundle packages!");
            } else {
              Framework.systemBundle.stop0(23, false, false);
            }
          }
        }
      }
        Vector[] v = null;
        synchronized (SYNCH) {
          lockResolve(true, true);
          try {
            v = eagerUpdateSynchPhase(bundles, true);
            if ((_restartfw = restartfw)) {
              lock--;
              if (lock==0 && waiting>0) {
                lockNotified++;
                SYNCH.notifyAll();
              }
            }
            restartfw = false;
          } finally {
            unlockReoslve();
          }
        }
        if (_restartfw) {
          for (int i=0; i<bundles.length; i++) {
            if (bundles[i] != null) {
              ((BundleImpl)bundles[i]).unlockState(true);
            }
          }
          if (sendFWEvent) {
            Framework.events.frameworkEvent(new FrameworkEvent(FrameworkEvent.PACKAGES_REFRESHED, Framework.systemBundle, null));
          }

          if (Framework.restartManager != null) {
            Framework.restartManager.restart(1, 0, "Refreshing system bundle packages!");
          } else {
            Framework.systemBundle.stop0(23, false, false);
          }
          return;
        }
        // Stop the affected bundles
        Vector toStart = new Vector(3);
        Vector toStartLazy = new Vector(3);
        eagerUpdateStopPhase(v, toStart, toStartLazy);
        for (int i=0; i<bundles.length; i++) {
          if (bundles[i] != null) {
            ((BundleImpl)bundles[i]).unlockState(true);
          }
        }
        if (Framework.systemBundle.state != Bundle.STOPPING) {
          BundleImpl.processBundles(toStart, null, null, 0);
          BundleImpl.processBundles(toStartLazy, null, null, 1);
        }
    } finally {
      if (Framework.osgi_tc_hacks) {
        synchronized (rp_synch) {
          rp--;
          if (rp_wait>0) {
            rp_synch.notifyAll();
          }
        }
      }
      if (sendFWEvent) {
        Framework.events.frameworkEvent(new FrameworkEvent(FrameworkEvent.PACKAGES_REFRESHED, Framework.systemBundle, null));
        EventsManager.saveStorage(EventsManager.storageEventMask);
      }
      if (FWLog.measurements) {
        long tFW = com.zalnoren.util.time.Time.getTick();
        FWLog.instance.measure(com.zalnoren.util.propertiesfile.NLS.fmt(
                  "[Framework] Refreshing packages for: {0} took: {1}",
                  toString(bundles), String.valueOf(tFW-current0)), false);
      }
    }
  }

  /**
   * Refreshes the bundles of a queued refresh job (see refreshPackages0(Bundle[], boolean)) and then
   * tells each of its listeners that the packages were refreshed; a failing listener is logged. The
   * trigger revisions are not read here: no resolver hook factory is called on a refresh.
   */
  void refreshPackages0(Collection<BundleRevision> triggers, Bundle[] bundles, boolean sendFWEvent,
      FrameworkListener[] listeners) {
    try {
      refreshPackages0(bundles, sendFWEvent);
    } finally {
      if (listeners != null) {
        FrameworkEvent event = new FrameworkEvent(FrameworkEvent.PACKAGES_REFRESHED, Framework.systemBundle, null);
        for (int i = 0; i < listeners.length; i++) {
          try {
            if (listeners[i] != null) {
              listeners[i].frameworkEvent(event);
            }
          } catch (Throwable t) {
            if (FWLog.LVL >= 2) {
              FWLog.instance.warning(0L, NLS.fmt("Error in listener {0} of a package refresh", listeners[i]), t);
            }
          }
        }
      }
    }
  }

  /**
   * Lets every resolver hook filter the candidate capabilities of the requirement.
   *
   * @return what a hook threw, the other hooks then not being called, or null
   */
  static Throwable callFilterMatches(List<ResolverHook> hooks, BundleRequirement requirement,
      Collection<BundleCapability> candidates) {
    try {
      for (ResolverHook hook : hooks) {
        hook.filterMatches(requirement, candidates);
      }
    } catch (Throwable t) {
      return t;
    }
    return null;
  }

  /** Whether the resolver hooks, if any, leave the export among the matches of the import. */
  static boolean keptByHooks(List<ResolverHook> hooks, UnresolvedImportInfo imp, ExportedPackageInfo exp) {
    if (hooks == null || hooks.isEmpty()) {
      return true;
    }
    NonExpandableCollectionExt<BundleCapability> caps = new NonExpandableCollectionExt<BundleCapability>();
    caps.addInner(BundleLoader.capabilityOf(exp));
    return callFilterMatches(hooks, BundleLoader.requirementOf(imp), caps) == null && !caps.isEmpty();
  }

  public void refreshPackages(final Bundle[] b) {
    long current1 = 0;
    if (FWLog.measurements) {
      current1 = com.zalnoren.util.time.Time.getTick();
    }
    Thread oldId = PrivThManagerImpl.markCurrent0();
    Object context = null;
    try {
      if (Framework.resmanEnabled) {
        context = Framework.resManAccess.switchToContext(ResManAccess.SYS_CONTEXT);
      }
      if (Framework.useSecurity) {
        Framework.security.checkAdminPermission(Framework.systemBundle, "resolve");
      }
      if (Framework.useDoPrivileged) {
        try {
          Framework.security.doPrivileged(257, b, null, null, null);
        } catch (Exception e) {
          if (FWLog.LVL >= 2) {
            FWLog.instance.warning(0L, com.zalnoren.util.propertiesfile.NLS.fmt("Error occurred: {0}", e.getMessage()), e);
          }
        }
      } else {
        refreshPackages1(b);
      }
      if (FWLog.measurements) {
        long tFW = com.zalnoren.util.time.Time.getTick();
        FWLog.instance.measure(com.zalnoren.util.propertiesfile.NLS.fmt(
                  "[Framework] Request to refresh packages for: {0} took: {1}",
                  toString(b), String.valueOf(tFW-current1)), false);
      }
    } finally {
      if (context != null) {
        Framework.resManAccess.switchToContext(context);
      }
      if (oldId != null) {
        PrivThManagerImpl.unmark0(oldId);
      }
    }
  }

  protected void refreshPackages1(final Bundle[] b) {
    if (Framework.osgi_tc_hacks) {
      synchronized (rp_synch) {
        rp++;
      }
    }

    if (Framework.systemBundle.state == Bundle.STOPPING) {
      ThreadUtils.createThread(null, // group
          new ExtraEventThread(b),
          "PackageRefresherThread (type is ExtraEventThread)"
          ).run();
    } else {
      EventEntry ee = (EventEntry) EventEntry.pool.getObject();
      ee.type = 3;
      ee.listener = b;
      Framework.events.addEvent(ee);
    }
  }

  void unloadUnusedLoaders() {
    Vector unresolved = null;
    try {
      unresolved = removeUnusedLoaders(unresolved);
    } catch (Throwable t) {
      if (FWLog.LVL >= 2 && FWLog.classProvider) {
        FWLog.instance.warning(0L, "[Class Provider] Error while unloading unused class loaders", t);
      }
    }
    if (unresolved != null) {
      for (int i=0; i<unresolved.size(); i++) {
        BundleImpl bundle = (BundleImpl) unresolved.elementAt(i);
        resolveInfoChanged(bundle, true);
        Framework.events.bundleChanged(new BundleEvent(BundleEvent.UNRESOLVED, bundle), null);
      }
    }
  }

  private Vector removeUnusedLoaders(Vector unresolved) {
    BundleLoader loader = null;
    Vector unusedLoaders = null;
    BundleLoader exporter;
    ExportedPackageInfo el;
    synchronized (SYNCH) {
      lockResolve(false, true);
      try {
        Enumeration e = packageTable.elements();
        while (e.hasMoreElements()) {
          el = (ExportedPackageInfo) e.nextElement();
          do {
            exporter = el.exporter;
            if (exporter != null && !exporter.removed) {
              if (exporter.checked) {
                el = el.next;
                continue;
              }
              synchronized (exporter.bundle.synch) {
                if ((exporter.bundle.rstate & 0x78) != 0) { // don't touch this one
                  el = el.next;
                  continue;
                }
              }
              exporter.checked = true;
              if (!isUsed(exporter, users, false, checkUpdate())) {
                if (unusedLoaders == null) {
                  unusedLoaders = new Vector(2, 3);
                }
                exporter.bundle.lockState();
                unusedLoaders.addElement(exporter);
                if (users.size() > 0) {
                  unusedLoaders.addAll(users);
                }
              } else {
                uncheck(users, users.size() - 1);
              }
            }
              users.clear();
            el = el.next;
          } while (el != null);
        }
      } finally {
        unlockReoslve();
      }
    }
    BundleImpl bundle;
    if (unusedLoaders != null) {
      for (int i=0; i<unusedLoaders.size(); i++) {
        loader = (BundleLoader) unusedLoaders.elementAt(i);
        bundle = loader.bundle;
        // Stop the unused bundles before their loaders are removed
        try {
          if (!Framework.services.unusedBundles.contains(bundle) && bundle.rstate != Bundle.UNINSTALLED) {
            bundle.stop(true, false, false);
          }
        } catch (Throwable t) {
          if (FWLog.LVL >= 2 && FWLog.bundles) {
            FWLog.instance.warning(0L, com.zalnoren.util.propertiesfile.NLS.fmt("[Bundles] Error while trying to stop bundle {0}", bundle.getLocation0()), t);
          }
          bundle.unlockState(false);
          unusedLoaders.removeElement(loader);
          i--;
        }
      }
    }
    synchronized (SYNCH) {
      lockResolve(false, true);
      try {
        if (unusedLoaders != null) {
          for (int i=0; i<unusedLoaders.size(); i++) {
            unresolved = removeLoader((BundleLoader) unusedLoaders.elementAt(i),
                                      unresolved, false, true);
          }
        }
      } finally {
        unlockReoslve();
      }
    }
    return unresolved;
  }

  public String toString() {
    return new StringBuffer().append("PM ").append(
      getClass().getClassLoader()).append(
      ' ').append(hashCode()).toString();
  }

  ResolveStatus resolveHost(BundleLoader loader, int resolveType, int ind, int resolvedImps, Vector checked, BundleLoader prev, int prevResType, int prevInd, ResolveObj prevResolve, List<ResolverHook> hooks) {
    switch (resolveType) {
      case 3:
        if (loader.requireBundles != null) {
          for (; ind<loader.requireBundles.size(); ind++) {
            RequireBundleInfo req = (RequireBundleInfo) loader.requireBundles.elementAt(ind);
            if (req.wired == null) {
              return req.wire(ind, checked, prev, prevResType, prevInd, prevResolve, hooks);
            }
          }
        }
        ind = resolvedImps;
      case 4:
        if (loader.importPackages != null) {
          for (; ind<loader.importPackages.size(); ind++) {
            UnresolvedImportInfo imp = (UnresolvedImportInfo) loader.importPackages.elementAt(ind);
            if (imp.wired == null) {
              return new ResolveStatus(resolveImport(loader, ind, imp, null, false, checked, prev, prevResType, prevInd, prevResolve, false, hooks));
            }
          }
        }
      default:
    }
    String name = null;

    boolean start = false;
    if (loader.toAttach == null) {
      start = getFrags(loader, hooks);
    }

    do {
      name = attachFragments(loader, checked, prev, prevResType, prevInd, prevResolve, hooks);
    } while (name != null && loader.toAttach != null && getFrags(loader, hooks));

    if (start) {
      loader.toAttach = null;
      loader.pos = 0;
      loader.nextBid = 0;
    }

    return new ResolveStatus(name);
  }

  String resolveImport(BundleLoader loader, int ind, UnresolvedImportInfo imp, ExportedPackageInfo theExp, boolean ownExp, Vector checked, BundleLoader prev, int prevResType, int prevInd, ResolveObj prevResolve, boolean ignoreExportPermCheck, List<ResolverHook> hooks) {
    // check host imports first
    String name = null;

    if (imp.hostImport != null &&
        imp.hostImport.wired != ExportedPackageInfo.NULL_EXP) {
      if (!imp.hostImportWireChecked &&
          !imp.hostImport.wired.match(imp)) {
        faildInd = loader.checkedInd;
        return imp.name;
      }
      boolean fragm = wire(imp.hostImport.wired, imp, true);
      name = resolveHost(loader, 4, ind+1, 0, checked, prev, prevResType, prevInd, prevResolve, hooks).problem;
      if (name != null) {
        unwire(imp.hostImport.wired, imp, fragm);
        faildInd = loader.checkedInd;
      }
      return name;
    }


    ExportedPackageInfo exp = theExp==null ? (ExportedPackageInfo) packageTable.get(imp.name) : theExp.next;
    if (!ownExp) {
      while (exp != null) {
        if (exp.exporter != null && exp.exporter.bundle.isFakeBundle) {
          exp = exp.next;
          continue;
        }
        if (exp.exporter == loader) {
          exp = exp.next;
          continue;
        }
        if ((exp.exporter == null || checkPackagePerm(exp.fragmentExporter != null ? exp.fragmentExporter : exp.exporter, imp.name, "exportonly", null)) &&
            checkPackagePerm(imp.fragmentImporter != null ? imp.fragmentImporter : imp.importer, imp.name, "import", exp.exporter) &&
            keptByHooks(hooks, imp, exp)) {
          break;
        }
        exp = exp.next;
      }
      if (exp == null && !ownExp) {
        exp = (ExportedPackageInfo) packageTable.get(imp.name);
        for (ownExp=true; exp != null && (exp.exporter != loader || exp.exporter != null &&
                                          !checkPackagePerm(exp.fragmentExporter != null ? exp.fragmentExporter : exp.exporter, imp.name, "exportonly", null)); exp = exp.next);
      }
    } else {
      while (exp != null && (exp.exporter != loader || exp.reexported ||
        (exp.exporter != null && !(checkPackagePerm(exp.fragmentExporter != null ? exp.fragmentExporter : exp.exporter, imp.name, "exportonly", null) || ignoreExportPermCheck)))) {
        exp = exp.next;
      }
    }
    if (exp != null) {
      if (imp.hostImport != null && !exp.match(imp.hostImport)) {
        name = imp.name;
      } else if (ownExp) { // the loader's own export
        if (exp.match(imp) && matchConstarint(exp, loader)) {
          if (ignoreExportPermCheck) {
            name = resolveHost(loader, 4, ind+1, 0, checked, prev, prevResType, prevInd, prevResolve, hooks).problem;
          } else {
            boolean discarded = exp.state == 2;
            wire(exp, imp, false);
            if (discarded && exp.exporter.requiredBy != null) {
              exportAdded(exp, exp.exporter);
            }
            name = resolveHost(loader, 4, ind+1, 0, checked, prev, prevResType, prevInd, prevResolve, hooks).problem;
            if (name != null) {
              unwire(exp, imp, true);
              if (discarded && exp.exporter.requiredBy != null) {
                exportRemoved(exp, exp.exporter);
              }
            }
          }
        } else {
          name = imp.name;
        }
      } else if ((exp.exporter == null || (exp.exporter.hostBundles == null && (exp.exporter.resolved > 0 || canBeResolved(exp.exporter, hooks).problem == null)) || exp.fragmentExporter != null) &&
                 exp.match(imp) && matchConstarint(exp, loader)) {
        BundleLoader exporter = exp.exporter;
        boolean hostExport = false;
        UnresolvedImportInfo ownImp = null;
        if (exp.state == 2) {
          if (exporter.resolved != 2) {
            //We have to know exporter imports to resolve them again.
            for (int i=0, size=exporter.importPackages.size(); i<size; i++) {
              ownImp = (UnresolvedImportInfo) exporter.importPackages.elementAt(i);
              if (ownImp.name == exp.name) {
                if (ownImp.wired != null && ownImp.wired != ExportedPackageInfo.NULL_EXP) {
                  name = imp.name;
                } else if (wire(exp, ownImp, true) && exp.exporter.requiredBy != null) {
                  exportAdded(exp, exp.exporter);
                }
                break;
              }
            }
          }
          else {
            name = imp.name;
          }
        }
        if (name == null) {
          hostExport = wire(exp, imp, true);
          if (exporter != null && exporter.resolved == 0) {
            exp.init(prev, prevResType, prevInd, prevResolve);
            name = checkIfResolved0(false, exp.exporter, checked, loader, ind, exp, null, hooks);
            exp.clear();
          } else {
            name = resolveHost(loader, 4, ind+1, 0, checked, prev, prevResType, prevInd, prevResolve, hooks).problem;
          }

          if (name == null) {
            if (!hostExport && exp.exporter != loader) {
              addImporter(exp, imp);
            if (ownImp != null && ownImp.fragmentImporter != null) {
              addImporter(exp, ownImp);
            }
          }
          } else {
            unwire(exp, imp, hostExport);
            if (ownImp != null) {
              unwire(exp, ownImp, hostExport);
              if (hostExport && exp.exporter.requiredBy != null) {
                exportRemoved(exp, exp.exporter);
              }
            }
          }
        }
      } else {
        name = imp.name;
      }
      if (name != null && (faildInd == -1 || faildInd > loader.checkedInd)) { // try wire again
        return resolveImport(loader, ind, imp, exp, ownExp, checked, prev, prevResType, prevInd, prevResolve, ignoreExportPermCheck, hooks);
      }
      return name;
    } else if (ownExp && !ignoreExportPermCheck) {
      return resolveImport(loader, ind, imp, null, true, checked, prev, prevResType, prevInd, prevResolve, true, hooks);
    }
    if (imp.optional) {
      imp.wired = ExportedPackageInfo.NULL_EXP;
      name = resolveHost(loader, 4, ind+1, 0, checked, prev, prevResType, prevInd, prevResolve, hooks).problem;
      if (name != null) {
        imp.wired = null;
      }
      return name;
    }
    if (ind > loader.badImport) {
      loader.badImport = ind;
    }
    imp.errCounter++;
    if ((faildInd == -1 || faildInd > loader.checkedInd) && !imp.required && imp.fragmentImporter == null && (packageTable.get(imp.name) == null || imp.errCounter > ERR_MAX)) {
      faildInd = loader.checkedInd;
    }
    return imp.name;
  }

  
    /*
     * Collects the fragments that may be attached to the given host into
     * loader.toAttach. Returns false when nothing changed since the last scan.
     */
    private boolean getFrags(BundleLoader loader, List<ResolverHook> hooks) {
        if (!loader.bundle.isR4 && (!BundleImpl.no_strctR4 || loader.bundle.symbolicName == null)) {
        	return false;
        }
        BundleImpl fBundle = null;
        BundleLoader fragment = null;
        loader.toAttach = null;
        synchronized (Framework.bundles) {
            if (Framework.bundles.nextBid == loader.nextBid) {
            	return false;
            }
            loader.nextBid = Framework.bundles.nextBid;
            final HashLongObjNS bundles = Framework.bundles.getAllBundles();
            for (int i = 0; i < bundles.keys.length; i++) {
                if (bundles.values[i] != null && bundles.values[i] != loader) {
                    fragment = (fBundle = (BundleImpl)bundles.values[i]).loader;
                    if (fragment.fragmentHost == loader.bundle.symbolicName &&
                            fBundle.state != Bundle.UNINSTALLED &&
                            canBeResolved(fragment, hooks).problem == null &&
                            (fBundle.fragmentHostVersion == null ||
                            fBundle.fragmentHostVersion.isIncluded
                                                         (loader.bundle.bundleVersion == null?Version.emptyVersion:loader.bundle.bundleVersion))) {
                        if (loader.toAttach == null) {
                        	loader.toAttach = new Vector(3);
                        	loader.toAttach.addElement(fragment);
                        }
                        else {
                        	insertFragment0(fragment, loader.toAttach);
                        }
                    }
                }
            }
        }
        // A resolver hook may take this host out of the matches of a fragment's host requirement,
        // which keeps that fragment off this host. A failing hook keeps the fragment off as well.
        if (loader.toAttach != null && hooks != null && !hooks.isEmpty()) {
            loader.initializeNameVersionCapability();
            for (int j = loader.toAttach.size() - 1; j >= 0; j--) {
                fragment = (BundleLoader)loader.toAttach.elementAt(j);
                fragment.initializeNameVersionCapability();
                if (fragment.fhReq == null) {
                    continue;
                }
                ArrayList<BundleCapability> caps = new ArrayList<BundleCapability>(1);
                caps.add(loader.fhCap);
                try {
                    for (ResolverHook hook : hooks) {
                        hook.filterMatches(fragment.fhReq, caps);
                    }
                } catch (Throwable t) {
                    caps.clear();
                }
                if (caps.isEmpty()) {
                    loader.toAttach.removeElementAt(j);
                }
            }
            if (loader.toAttach.size() == 0)
            	loader.toAttach = null;
        }
        if (loader.toAttach != null && Framework.useSecurity) {
            int i;
            synchronized (SYNCH) {
            	permCheck = true;
            	i = 0;
            }
            try {
                while (i < loader.toAttach.size()) {
                    fBundle = ((BundleLoader)loader.toAttach.elementAt(i)).bundle;
                    if (Framework.security.checkBundlePermission
                                               (loader.bundle, fBundle.symbolicName, "host") &&
                             Framework.security.checkBundlePermission
                                                (fBundle, loader.bundle.symbolicName, "fragment"))
                        i++;
                    else
                        loader.toAttach.removeElementAt(i);
                }
            }
            finally {
                synchronized (SYNCH) {
                	permCheck = false;
                    if (waiting > 0) {
                        lockNotified++;
                        SYNCH.notifyAll();
                    }
                }
            }
            if (loader.toAttach.size() == 0)
            	loader.toAttach = null;
        }
        return true;
    }

    /**
     * Returns false if another fragment of this host has a higher bundle version and a host
     * version range that includes the host's version. That fragment must also have resolved equal
     * to 1 or 2, or 0 with canBeResolved giving no problem. Fragments without a host version range are
     * ignored.
     */
    private boolean noFragmentWithHigherVersion(BundleLoader fragment, BundleLoader host, List<ResolverHook> hooks) {
        final HashLongObjNS bundles = Framework.bundles.bundles;
        BundleImpl tmpFragment = null;
        Version hostVersion = host.bundle.bundleVersion;
        if (hostVersion == null)
            hostVersion = Version.emptyVersion;
        for (int i = 0; i < bundles.keys.length; i++) {
            if (bundles.values[i] != null && bundles.values[i] != host) {
                tmpFragment = (BundleImpl)bundles.values[i];
                if (tmpFragment.loader.fragmentHost != null &&
                        tmpFragment != fragment.bundle &&
                        host.bundle.symbolicName == tmpFragment.loader.fragmentHost &&
                        tmpFragment.loader.fragmentHost != null &&
                        (tmpFragment.loader.resolved == 0 &&
                        canBeResolved(tmpFragment.loader, hooks).problem == null ||
                        tmpFragment.loader.resolved == 1 ||
                        tmpFragment.loader.resolved == 2) &&
                        tmpFragment.fragmentHostVersion != null &&
                        tmpFragment.fragmentHostVersion.isIncluded(hostVersion) && 
                                tmpFragment.bundleVersion.compareTo(fragment.bundle.bundleVersion) > 0) {
                    return false;
                }
            }
        }
        return true;
    }

    // Keeps the fragments ordered by bundle id.
    private void insertFragment(BundleLoader fragment, Vector frags) {
        BundleLoader tmpFrag = null;
        for (int i = frags.size() - 1; i >= 0; i--) {
            tmpFrag = (BundleLoader)frags.elementAt(i);
            if (tmpFrag.bundle.bid < fragment.bundle.bid) {
                frags.insertElementAt(fragment, i + 1);
                return;
            }
        }
        frags.insertElementAt(fragment, 0);
    }

    private void insertFragment0(BundleLoader fragment, Vector frags) {
        BundleLoader current = null;
        String symbolicName = fragment.bundle.symbolicName;
        int index = -1;
        if ((index = findFragment(symbolicName, frags)) == -1) {
            insertFragment(fragment, frags);
            return;
        }
        for (; index >= 0; index--) {
            current = (BundleLoader)frags.elementAt(index);
            if (!symbolicName.equals(current.bundle.symbolicName))
                break;
            if (fragment.bundle.bundleVersion == null ||
                    fragment.bundle.bundleVersion.compareTo(current.bundle.bundleVersion) < 0) {
                frags.insertElementAt(fragment, index + 1);
                return;
            }
        }
        frags.insertElementAt(fragment, index + 1);
    }

    private int findFragment(String symbolicName, Vector fragments) {
        if (symbolicName != null && fragments != null) {
            BundleImpl fragment = null;
            for (int i = fragments.size() - 1; i >= 0; i--) {
                fragment = ((BundleLoader)fragments.elementAt(i)).bundle;
                if (fragment != null && symbolicName.equals(fragment.symbolicName))
                    return i;
            }
            return -1;
        }
        return -1;
    }

    private String attachFragments(BundleLoader loader, Vector checked, BundleLoader prev, int prevResType, int prevInd, 
            ResolveObj prevResolve, List<ResolverHook> hooks) {

        if (loader.toAttach != null && loader.pos != loader.toAttach.size()) {
            BundleLoader fragment = (BundleLoader)loader.toAttach.elementAt(loader.pos);
            loader.pos++;
            String name = null;
            boolean success = false;
            int resolvedReqs = 0;
            resolvedReqs = loader.requireBundles == null ?
                                                    0 : loader.requireBundles.size();
            int resolvedImps = loader.importPackages == null ? 0 : loader.importPackages.size();
            if (attachFragment(loader, fragment, resolvedImps, resolvedReqs)) {
                fragment.checkedInd = checked.size();
                fragment.resolved = 1;
                checked.addElement(fragment);
                name = resolveHost(loader, 3, resolvedReqs, resolvedImps, checked, prev, prevResType, prevInd, prevResolve, hooks).problem;
                if (success = name == null)
                    finishWires(loader, fragment);
                else {
                    detachFragment(loader, fragment, resolvedImps, resolvedReqs);
                    checked.removeElementAt(fragment.checkedInd);
                    fragment.resolved = 0;
                }
            }
            return success ? null :
                   attachFragments(loader, checked, prev, prevResType, prevInd, prevResolve, hooks);
        }
        else {
            if (prevResolve == null)
                return null;
            BundleLoader _prevLoader = prevResolve.prevLoader;
            int _prevResType = prevResolve.prevResType;
            int _prevInd = prevResolve.prevInd;
            ResolveObj _prevResolve = prevResolve.prevResolve;
            return resolveHost(prev, prevResType, prevInd + 1, 0, checked, _prevLoader,
                    _prevResType, _prevInd, _prevResolve, hooks).problem;
        }
    }

    private void detachFragment(BundleLoader host, BundleLoader fragment, int impSize, int reqSize) {
        boolean multipleHosts = fragment.hostBundles != null && fragment.hostBundles.size() > 1;       
        boolean removedImps = host.importPackages != null && detachImports(host, fragment, impSize, multipleHosts);
        int i, size = -1;
        ExportedPackageInfo exp = null;
        UnresolvedImportInfo imported = null;
        if (host.dynImportPackages != null) {
            for (i = host.dynImportPackages.size() - 1; i >= 0; i--) {
                imported = (UnresolvedImportInfo)host.dynImportPackages.elementAt(i);
                if (imported.fragmentImporter != fragment) {
                	size = i + 1;
                    break;
                }
                if (multipleHosts) {
                	imported.importer = fragment;
                	imported.fragmentImporter = null;
                }
            }
        }
        if (size != -1) 
        	host.dynImportPackages.setSize(size);
        else 
        	host.dynImportPackages = null;
        if (host.requireBundles != null) {
            detachRequires(host, fragment, reqSize, multipleHosts);
        }
        size = -1;
        if (host.exportPackages != null) {
            for (i = host.exportPackages.size() - 1; i >= 0; i--) {
                exp = (ExportedPackageInfo)host.exportPackages.elementAt(i);
                if (exp.fragmentExporter != fragment) {
                	size = i + 1;
                    break;
                }
                if (host.requiredBy != null) {
                	exportRemoved(exp, host);
                }
                exp.exporter = fragment;
                exp.fragmentExporter = null;
                // A wired export gets back its previous state when the host import wired to it is found;
                // otherwise it drops to state 2 and then to 0 unless the fragment still imports it.
                states:
                switch (exp.state) {
                    case 3:
                        {
                            if (host.importPackages != null) {
                                for (int j = host.importPackages.size(); j-- > 0;) {
                                    imported = (UnresolvedImportInfo)host.importPackages.elementAt(j);
                                    if (imported.wired == exp) {
                                    	exp.state = imported.wirePState;
                                    	imported.wired = null;
                                        break states;
                                    }
                                }
                            }
                            exp.state = 2;
                        }
                    case 2:
                        out: {
                            if (fragment.importPackages != null) {
                                for (int j = fragment.importPackages.size(); j-- > 0;) {
                                    imported = (UnresolvedImportInfo)fragment.importPackages.elementAt(j);
                                    if (imported.name == exp.name) {
                                    	break out;
                                    }
                                }
                            }
                        	exp.state = 0;
                        }
                        break;
                }
            }
        }
        if (size != -1) 
            host.exportPackages.setSize(size);
        else 
            host.exportPackages = null;
        
        if (host.exportPackages != null && removedImps) {
            for (i = host.exportPackages.size(); i-- > 0;) {
                exp = (ExportedPackageInfo)host.exportPackages.elementAt(i);
                if (exp.state == 2) {
                    out: {
                        if (host.importPackages != null) {
                            for (int j = host.importPackages.size(); j-- > 0;) {
                                if (exp.name == ((UnresolvedImportInfo)
                                                host.importPackages.elementAt(j)).name)
                                    break out;
                            }
                        }
                        exp.state = 0;
                    }                        
                }
            }
        }
        if (fragment.hostBundles.size() == 1)
            fragment.hostBundles = null;
        else
            fragment.hostBundles.removeElement(host);
        if (!fragment.bundle.system && host.bundle.system)
            fragment.syswire--;
        if (host.attachedFragments.size() == 1)
            host.attachedFragments = null;
        else
            host.attachedFragments.removeElement(fragment);
        host.badImport = -1;
    }

    private boolean attachFragment(BundleLoader host, BundleLoader fragment, int hostImpPkgSize, int hostReqSize) {

        int index = findFragment(fragment.bundle.symbolicName, host.attachedFragments);
        if (index != -1)
            return false;
        boolean multipleHosts = fragment.hostBundles != null;
        int i, f, h, hostExpSize = 0;
        UnresolvedImportInfo fragmentImportPkg = null;
        UnresolvedImportInfo hostImportPkg = null;
        RequireBundleInfo requireInfo = null;
        RequireBundleInfo hostRequireInfo = null;
        out: {
            if (fragment.importPackages != null) {
                if (host.importPackages == null) {
                	host.importPackages = multipleHosts ? Util.copy(fragment.importPackages)
                                                       : (Vector)fragment.importPackages.clone();
                	for (f = host.importPackages.size(); f-- > 0;) {
                        fragmentImportPkg = (UnresolvedImportInfo)host.importPackages.elementAt(f);
                        fragmentImportPkg.importer = host;
                        fragmentImportPkg.fragmentImporter = fragment;
                    }
                    break out;
                }
                int fragImpPkgSize = fragment.importPackages.size();
                for (f = 0; f < fragImpPkgSize; f++) {
                    fragmentImportPkg = multipleHosts ? new UnresolvedImportInfo
                            ((UnresolvedImportInfo)fragment.importPackages.elementAt(f)) :
                                (UnresolvedImportInfo)fragment.importPackages.elementAt(f);
                    boolean newImport = true;
                    for (h = 0; h < hostImpPkgSize; h++) {
                        hostImportPkg = (UnresolvedImportInfo)host.importPackages.elementAt(h);
                        if (!hostImportPkg.required && hostImportPkg.name == fragmentImportPkg.name) {
                            if (host.resolved == 2) {
                                if (hostImportPkg.wired == ExportedPackageInfo.NULL_EXP ||
                                        hostImportPkg.wired != null &&
                                        !hostImportPkg.wired.match(fragmentImportPkg)) {
                                    if (FWLog.LVL >= 4 && FWLog.packages) {
                                        FWLog.instance.debug(0, NLS.fmt("Host import {0} is wired, but the wire does not match the fragment import {1}",
                                                                                 hostImportPkg.name, fragmentImportPkg.name), null);
                                    }
                                    detachImports(host, fragment, hostImpPkgSize, multipleHosts);
                                    return false;
                                }
                                else {
                                	fragmentImportPkg.hostImport = hostImportPkg;
                                	fragmentImportPkg.hostImportWireChecked = true;
                                    newImport = false;
                                }
                            }
                            else
                                fragmentImportPkg.hostImport = hostImportPkg;
                            break;
                        }
                        else if (hostImportPkg.fragmentImporter != null)
                            break;
                    }
                    if (host.resolved == 2 && newImport) {
                        if (FWLog.LVL >= 4 && FWLog.packages) {
                            FWLog.instance.debug(0L, "The fragment must not be attached. Can't add constraints to a resolved host!", null);
                        }
                        detachImports(host, fragment, hostImpPkgSize, multipleHosts);
                        return false;
                    }
                    host.importPackages.addElement(fragmentImportPkg);
                    fragmentImportPkg.importer = host;
                    fragmentImportPkg.fragmentImporter = fragment;
                }                          
            }
        }
        out: {
            if (fragment.requireBundles != null) {
                if (host.requireBundles == null) {
                	host.requireBundles = multipleHosts ? Util.copy(fragment.requireBundles)
                                                        : (Vector)fragment.requireBundles.clone();
                	for (f = host.requireBundles.size(); f-- > 0;) {
                        requireInfo = (RequireBundleInfo)host.requireBundles.elementAt(f);
                        requireInfo.requiringBundle = host;
                        requireInfo.fragmentRequiringBundle = fragment;
                    }
                    break out;
                }
                int fragmentReqSize = fragment.requireBundles.size();
                for (f = 0; f < fragmentReqSize; f++) {
                    requireInfo = multipleHosts ? new RequireBundleInfo
                            ((RequireBundleInfo)fragment.requireBundles.elementAt(f)) :
                                (RequireBundleInfo)fragment.requireBundles.elementAt(f);
                    boolean newReq = true;
                    for (h = 0; h < hostReqSize; h++) {
                        hostRequireInfo = (RequireBundleInfo)host.requireBundles.elementAt(h);
                        if (requireInfo.bundle_symbolic_name == hostRequireInfo.bundle_symbolic_name) {
                           if (host.resolved == 2) {
                              if (hostRequireInfo.wired == null || hostRequireInfo.wired != null &&
                                          (requireInfo.bundle_version != null &&
                                          !requireInfo.bundle_version.isIncluded
                                                                           (hostRequireInfo.wired.bundle.bundleVersion == null ?
                                                                         Version.emptyVersion : hostRequireInfo.wired.bundle.bundleVersion))) {
		                            if (fragment.importPackages != null)
                                        detachImports(host, fragment, hostImpPkgSize, multipleHosts);
                            	    detachRequires(host, fragment, hostReqSize, multipleHosts);
                                    return false;
                                }                                                              
                                else {
                                	requireInfo.hostReq = hostRequireInfo;
                                	requireInfo.hostReqWireChecked = true;
                                    newReq = false;
                                }
                           }
                           else
                                requireInfo.hostReq = hostRequireInfo;
                           break;
                        }
                        else if (hostRequireInfo.fragmentRequiringBundle != null)
                            break;
                    }
                    if (host.resolved == 2 && newReq) {
                        if (fragment.importPackages != null)
                            detachImports(host, fragment, hostImpPkgSize, multipleHosts);
                        detachRequires(host, fragment, hostReqSize, multipleHosts);
                        return false;
                    }
                    host.requireBundles.addElement(requireInfo);
                    requireInfo.requiringBundle = host;
                    requireInfo.fragmentRequiringBundle = fragment;                    
                }                           
            }
        }
                        
        ExportedPackageInfo fExp = null;
        if (host.importPackages != null && fragment.exportPackages != null) {
            for (i = fragment.exportPackages.size(); i-- > 0;) {
                fExp = multipleHosts ? new ExportedPackageInfo((ExportedPackageInfo)fragment.exportPackages.elementAt(i)) :
                                      (ExportedPackageInfo)fragment.exportPackages.elementAt(i);
                if (fExp.state == 2) 
                    continue;
                for (int j = 0; j < host.importPackages.size(); j++) {
                    hostImportPkg = (UnresolvedImportInfo)host.importPackages.elementAt(j);
                    if (hostImportPkg.name == fExp.name && hostImportPkg.required == false) {
                        if ((fExp.state & 1) != 0) {
                            if (hostImportPkg.wired == null ||
                                    hostImportPkg.wired == ExportedPackageInfo.NULL_EXP) {
                            	hostImportPkg.wired = fExp;
                            	hostImportPkg.wirePState = fExp.state;
                                fExp.state |= 2;
                                break;
                            }
                            else if (hostImportPkg.wired != fExp) {
                                if (fragment.importPackages != null)
                                    detachImports(host, fragment, hostImpPkgSize, multipleHosts);
                                if (fragment.requireBundles != null)
                                    detachRequires(host, fragment, hostReqSize, multipleHosts);
                                return false;
                            }
                        }
                        else {
                            fExp.state = 2;
                        }
                    }
                }
            }
        }
        if (fragment.hostBundles == null)
            fragment.hostBundles = new Vector(2, 2);
        fragment.hostBundles.addElement(host);
        if (host.attachedFragments == null) {
        	host.attachedFragments = new Vector(3);
        	host.attachedFragments.addElement(fragment);
        }
        else
            insertFragment(fragment, host.attachedFragments);
        if (!fragment.bundle.system && host.bundle.system)
            fragment.syswire++;
        hostExpSize = host.exportPackages == null ? 0 : host.exportPackages.size();
        if (fragment.exportPackages != null) {
        	attachExports(host, host, fragment, multipleHosts);
        }

        out: {
            if (fragment.dynImportPackages != null) {
                if (host.dynImportPackages == null) {
                	host.dynImportPackages = (Vector)fragment.dynImportPackages.clone();
                    for (f = host.dynImportPackages.size(); f-- > 0;) {
                        fragmentImportPkg = (UnresolvedImportInfo)host.dynImportPackages.elementAt(f);
                        fragmentImportPkg.importer = host;
                        fragmentImportPkg.fragmentImporter = fragment;
                    }
                    break out;
                }
                int fragImpPkgSize = fragment.dynImportPackages.size();
                for (f = 0; f < fragImpPkgSize; f++) {
                    fragmentImportPkg = (UnresolvedImportInfo)fragment.dynImportPackages.elementAt(f);
                    host.dynImportPackages.addElement(fragmentImportPkg);
                    fragmentImportPkg.importer = host;
                    fragmentImportPkg.fragmentImporter = fragment;
                }                          
            }
        }
        // Wire the newly added fragment imports to matching exports of the host.
        if (fragment.importPackages != null && hostImpPkgSize < host.importPackages.size() &&
                hostExpSize > 0) {
            ExportedPackageInfo exp = null;
            for (i = host.importPackages.size(); i-- > hostImpPkgSize;) {
                hostImportPkg = (UnresolvedImportInfo)host.importPackages.elementAt(i);
                for (int j = 0; j < hostExpSize; j++) {
                    exp = (ExportedPackageInfo)host.exportPackages.elementAt(j);
                    if (exp.name == hostImportPkg.name) {
                        if ((exp.state & 1) != 0) {
                        	hostImportPkg.wired = exp;
                        	hostImportPkg.wirePState = exp.state;
                        }
                        exp.state |= 2; 
                    }
                } 
            }          
        }
        return true;
    }

    private void finishWires(BundleLoader host, BundleLoader fragment) {
        if (host.importPackages != null) {
            UnresolvedImportInfo imp;
            for (int i = host.importPackages.size(); i-- > 0;) {
                imp = (UnresolvedImportInfo)host.importPackages.elementAt(i);
                if (imp.wired != null && imp.wired.exporter == host &&
                        (imp.wired.fragmentExporter == fragment ||
                        imp.fragmentImporter == fragment))
                   addImporter(imp.wired, imp);
            }
        }    
    }

    private void detachRequires(BundleLoader host, BundleLoader fragment, int hostReqSize, boolean multipleHosts) {
        if (!multipleHosts) {
            RequireBundleInfo requireInfo = null;
        	for (int f = host.requireBundles.size(); f-- > hostReqSize;) {
                requireInfo = (RequireBundleInfo)host.requireBundles.elementAt(f);
                requireInfo.requiringBundle = fragment;
                requireInfo.fragmentRequiringBundle = null;
                requireInfo.hostReq = null;
                requireInfo.hostReqWireChecked = false;
            }
        }
        if (hostReqSize == 0)
            host.requireBundles = null;
        else
            host.requireBundles.setSize(hostReqSize);
    }

	
	private boolean detachImports(BundleLoader host, BundleLoader frag, int impSize, boolean detachExports) {
		// first detach all imports done by fragment
		if (!detachExports) {
			for (int i = host.importPackages.size(); i-- > impSize;) {
				UnresolvedImportInfo info = (UnresolvedImportInfo)host.importPackages.elementAt(i);
				info.importer = frag;
				info.fragmentImporter = null;
				info.hostImport = null;
				info.hostImportWireChecked = false;
				detachExports = true;
			}
		}
		// drop the fragment's imports from the host
		if (impSize == 0) host.importPackages = null;
		else host.importPackages.setSize(impSize);

		return detachExports;
	}

	
	/**
	 * This routine is used to keep single flags consistent. Placing a new export in packageTable may cause change of single flag that was set to an
	 * export located in the table previously. @param exp
	 */
	private void resetSingleFlags(ExportedPackageInfo exp) {
		ExportedPackageInfo head = (ExportedPackageInfo)packageTable.get(exp.name);
		if (!exp.single && head != null) { // after enterring exp in the table if true then we have to set single flag to true to all
											// exports on the table and exp
			if (head.next == null) head.single = true;
			else if (isSingle(head, head.next)) setSingle(head, true);
		}
	}

	boolean isSingle(ExportedPackageInfo head, ExportedPackageInfo exp) {
		for (;;) {
			if ((head.exporter == null || head.exporter.resolved == 2) && head.state != 2
					&& exp.state != 2) {
				BundleLoader head_exporter = head.reexported ? head.reexportProvider.exporter : head.exporter;
				BundleLoader exp_exporter = exp.reexported ? exp.reexportProvider.exporter : exp.exporter;
				// false if two exports of the same package arise from different exporters - bundles
				if (head_exporter != exp_exporter) return false;
			}
			// shift to next two for comparison
			head = head.next == exp ? exp.next : head.next; // we have to avoid getting to exp because then isSingle loops
			// all chain has been checked - no need to reset single flags
			if (head == null) return true;
		}
	}

	// set the same single flag to all exports in the chain
	void setSingle(ExportedPackageInfo head, boolean single) {
		for (;;) {
			head.single = single;
			head = head.next;
			if (head == null) return;
		}
	}

	/** ****************************wiring management ********************************** */

	// performes wirring of importer and exporter connecting import object
	// with export object. In addition wirePState of the import is set to the
	// export state in order to memorize this value; unwire restores it.
	private static boolean wire(ExportedPackageInfo exp_info, UnresolvedImportInfo imp_info, boolean canImport_checked) {

		imp_info.wired = exp_info;
		imp_info.wirePState = exp_info.state;

		// mark the export as wired
		exp_info.state |= 1;

		if (imp_info.ownRequiredExp != null && imp_info.ownRequiredExp != exp_info) {
			// send notification of added exports by bundle required exporter
			exportAdded(imp_info.ownRequiredExp, imp_info.ownRequiredExp.exporter);
		}
		// when fragments are checked, an export of a fragment gets no importer here
		if (!canImport_checked || exp_info.exporter == null || exp_info.exporter.fragmentHost == null) {
			addImporter(exp_info, imp_info);
			return true;
		}
		return false;
	}

	// register importer from importer bundle to exported package
	private static void addImporter(ExportedPackageInfo exp_info, UnresolvedImportInfo imp_info) {
		if (exp_info.importers == null) exp_info.importers = new Vector(3);
		exp_info.importers.addElement(imp_info.importer);
		BundleLoader exporter = exp_info.exporter;
		// increment count for sys bundles import from non System bundle
		if (exporter != null && !exporter.bundle.system && imp_info.importer.bundle.system) {
			exporter.syswire++;
			if (exporter.attachedFragments != null) {
				for (int i = exporter.attachedFragments.size(); i-- > 0;) {
					((BundleLoader)exporter.attachedFragments.elementAt(i)).syswire++;
				}
			}
		}
	}

	private static void unwire(ExportedPackageInfo exp_info, UnresolvedImportInfo imp_info, boolean canImport_checked) {
		exp_info.state = imp_info.wirePState;
		imp_info.wired = null;

		if (imp_info.ownRequiredExp != null && imp_info.ownRequiredExp != exp_info) {
			exportRemoved(imp_info.ownRequiredExp, imp_info.ownRequiredExp.exporter);
		}
		// remove the importer from the export
		if (canImport_checked) {
			// decrement count for sys bundles import from non System bundle
			BundleLoader exporter = exp_info.exporter;
			if (exporter != null && !exporter.bundle.system && imp_info.importer.bundle.system) {
				exporter.syswire--;
				if (exporter.attachedFragments != null) {
					for (int i = exporter.attachedFragments.size(); i-- > 0;) {
						((BundleLoader)exporter.attachedFragments.elementAt(i)).syswire--;
					}
				}
			}

			if (exp_info.importers.size() == 1) {
				exp_info.importers = null; // gc
				return;
			}
			for (int i = exp_info.importers.size(); --i >= 0;) {
				if (exp_info.importers.elementAt(i) != imp_info.importer) continue;
				exp_info.importers.removeElementAt(i);
				return;
			}
		}
	}

	static boolean used(ExportedPackageInfo start_point, String name, int umark) {
		// mark test point to prevent loops
		start_point.umark = umark;

		if (start_point.used == null) return start_point.umark_result;
		int len = start_point.used.size();

		// shallow test - plain check
		String p_name = null;
		for (int i = 0; i < len; i++) {
			if ((p_name = (String)start_point.used.elementAt(i)) == name) {
				return start_point.umark_result = true;
			}
		}

		// deepest test
		l1: for (int i = 0; i < len; i++) {
			p_name = (String)start_point.used.elementAt(i);
			int len2 = start_point.exporter.exportPackages.size();
			// seek
			for (int j = 0; j < len2; j++) {
				ExportedPackageInfo exp = ((ExportedPackageInfo)start_point.exporter.exportPackages.elementAt(j));
				if (exp.state == 2 || exp.name != p_name) continue;

				// cheque recursivly
				// check for loops
				if (exp.umark != umark && used(exp, name, umark)) {
					// cache the result
					start_point.umark_result = true;
					return true;
				}
				continue l1;
			}

			// start_point exporter does not export the used package so
			// this dependency leads to import chain
			// seek for match in imports
			if (start_point.exporter.importPackages == null) continue;
			len2 = start_point.exporter.importPackages.size();
			// seek
			for (int j = 0; j < len2; j++) {
				UnresolvedImportInfo imp = (UnresolvedImportInfo)start_point.exporter.importPackages.elementAt(j);
				if (imp.name != p_name) continue;
				if (imp.wired == null || imp.wired == ExportedPackageInfo.NULL_EXP) continue l1;

				// cheque recursivly
				// check for loops
				if (imp.wired.umark != umark && used(imp.wired, name, umark)) {
					// cache the result
					start_point.umark_result = true;
					return true;
				}
				continue l1;
			}
		}
		// cache the result
		start_point.umark_result = false;
		return false;
	}

	// checks the constraint against start_from and, if it matches, the
	// packages used by the constraint, whether imported or exported by its exporter
	static boolean matchConstarint(ExportedPackageInfo constraint, BundleLoader start_from) {
		int c_mark = ++cmark;

		constraint.cmark = c_mark;

		boolean match = matchConstarint0(constraint, start_from, cmark);

		// exports used by the constraint
		if (match && constraint.used != null) {
			int len = constraint.used.size();
			l1: for (int i = 0; i < len; i++) {
				int len2;
				String p_name = (String)constraint.used.elementAt(i);

				// seek for match in imports
				if (constraint.exporter.importPackages != null) {
					len2 = constraint.exporter.importPackages.size();
					for (int j = 0; j < len2; j++) {
						UnresolvedImportInfo imp_info = ((UnresolvedImportInfo)constraint.exporter.importPackages.elementAt(j));
						if (imp_info.name != p_name) continue;
						if (imp_info.wired != null && imp_info.wired != ExportedPackageInfo.NULL_EXP) {
							// chack the wired export only if it has not been accessed
							// during the current matchConstarint0 procedure
							if (imp_info.wired.cmark != c_mark) {
								imp_info.wired.cmark = c_mark;
								match = matchConstarint0(imp_info.wired, start_from, ++cmark);
							}
						}
						continue l1;
					}
				}

				// quic seek in exports
				len2 = constraint.exporter.exportPackages.size();
				for (int j = 0; j < len2; j++) {
					ExportedPackageInfo exp = ((ExportedPackageInfo)constraint.exporter.exportPackages.elementAt(j));
					if (exp.name != p_name) continue;

					// cheque recursivly if it has not been accessed
					// during the current matchConstarint0 procedure
					if (exp.cmark != c_mark) {
						exp.cmark = c_mark;
						match = matchConstarint0(exp, start_from, ++cmark);
					}
					break;
				}

				continue l1;
			}
		}

		return match;
	}

	static boolean matchExports(ExportedPackageInfo constraint, ExportedPackageInfo wired) {
		if (wired == ExportedPackageInfo.NULL_EXP) return true;
		// two exports of the same package match if they eventually reside the same exporter
		return findRealExport(wired, null) == findRealExport(constraint, null);
	}

	// recursivly follows the wires of the exporter's imports of the same package to the real export
	static ExportedPackageInfo findRealExport(ExportedPackageInfo constraint, Vector searched) {
		if (constraint.exporter != null && constraint.exporter.importPackages != null) {
			UnresolvedImportInfo imp = null;
			ExportedPackageInfo wired = null;
			for (int i = 0; i < constraint.exporter.importPackages.size(); i++) {
				imp = (UnresolvedImportInfo)constraint.exporter.importPackages.elementAt(i);
				if (imp.name == constraint.name && ((wired = imp.wired) != null && wired != ExportedPackageInfo.NULL_EXP)) {
					if (searched == null)
						searched = new Vector(3);
					else if (searched.contains(wired)) return constraint;
					searched.addElement(constraint);
					return findRealExport(wired, searched);
				}
			}
		}
		return constraint;
	}

	// the test can be in the worst case exponential
	static boolean matchConstarint0(ExportedPackageInfo constraint, BundleLoader start_from, int _cmark) {
		if (constraint.single) return true;

		// if start_from imports this package, test its import or wire;
		// otherwise follow the wires of imports and importers of exports
		// that use the package

		start_from.cmark = _cmark;

		// change to pass to recurse
		umark++;

		if (start_from.importPackages != null) {
			int imp_len = start_from.importPackages.size();
			for (int i = 0; i < imp_len; i++) {
				UnresolvedImportInfo res = ((UnresolvedImportInfo)start_from.importPackages.elementAt(i));
				if (constraint.name == res.name) {
					// wired import - test against the wire

					if (res.wired != null) {
						if (!matchExports(constraint, res.wired)) {

							return false;
						}
					} else if (!constraint.match(res) && !res.optional && !(constraint.reexported && constraint.reexportProvider.match(res)))
						return false;
				} else if (res.wired != null && res.wired != ExportedPackageInfo.NULL_EXP) {

					// the wired export uses the constraint package
					if (used(res.wired, constraint.name, umark)) {
						if (res.wired.exporter.cmark != _cmark) {
							if (!matchConstarint0(constraint, res.wired.exporter, _cmark)) return false;
						}
					}

				}
			}
		}

		// by exports
		if (start_from.exportPackages == null) return true;
		int len = start_from.exportPackages.size();

		for (int i = 0; i < len; i++) {
			ExportedPackageInfo exp_info = (ExportedPackageInfo)start_from.exportPackages.elementAt(i);
			if (exp_info.importers == null) continue;

			// perform recursion for all importers of these bundles
			// by this export package
			if (used(exp_info, constraint.name, umark)) {

				int import_len = exp_info.importers.size();
				for (int j = 0; j < import_len; j++) {

					BundleLoader importer = (BundleLoader)exp_info.importers.elementAt(j);
					if (importer.cmark != _cmark) {

						if (!matchConstarint0(constraint, importer, _cmark)) return false;
					}
				}
			}

		}

		return true;
	}

	public boolean isOptionalImported(ExportedPackage exported_package, Bundle bundle) {
		Thread __markedByFW = PrivThManagerImpl.markCurrent0();
		try {
			BundleImpl bi = (BundleImpl)bundle;
			ExportedPackageInfo epi = (ExportedPackageInfo)exported_package;

			BundleLoader bl = bi.loader;
			if (bl == null) return false;

			Vector import_packages = bl.importPackages;
			if (import_packages == null) return false;

			try {
				for (int c = 0; c < import_packages.size(); c++) {
					UnresolvedImportInfo uii = (UnresolvedImportInfo)import_packages.elementAt(c);

					if (uii == null) continue;

					if (uii.wired == epi) return uii.optional;
				}
			} catch (Throwable e) {
			}

			return false;
		} finally {
			if (__markedByFW != null) PrivThManagerImpl.unmark0(__markedByFW);
		}
	}

	// service method - delivers to applications
	public void getPackage(String name, OutputStream out) throws IOException {
		Thread __markedByFW = PrivThManagerImpl.markCurrent0();
		try {
			if (Framework.useDoPrivileged) {
				try {
					Framework.security.doPrivileged(256, name, out, null, null);
				} catch (Exception ex) {
					if (ex instanceof IOException) throw (IOException)ex;
					else if (FWLog.LVL >= 2) {
						FWLog.instance.warning(0, NLS.fmt("Error occurred: {0}", ex.getMessage()), ex);
					}
				}
			} else getPackage0(name, out);
		} finally {
			if (__markedByFW != null) PrivThManagerImpl.unmark0(__markedByFW);
		}
	}

	protected void getPackage0(String name, OutputStream out) throws IOException {
		synchronized (SYNCH) {
			if (name == null) {
				// sort table before output
				String[] sKeys = new String[packageTable.size()];

				Enumeration keys = packageTable.keys();

				for (int i = 0; keys.hasMoreElements(); i++) {
					sKeys[i] = (String)keys.nextElement();
				}
				sort(sKeys);

				for (int i = 0; i < sKeys.length; i++) {
					((ExportedPackageInfo)packageTable.get(sKeys[i])).write(out);
				}
			} else {
				// write the first export of the package that is not detached
				ExportedPackageInfo exp_info = (ExportedPackageInfo)packageTable.get(name);
				while (exp_info != null) {
					if (exp_info.state != 2) {
						exp_info.write(out);
						break;
					}
					exp_info = exp_info.next;
				}
				// if all occurrencies of the requested export
				// are detached - then exitting here means
				// 404
				if (exp_info == null) {
					out.write(_404_);
					ExportedPackageInfo.writeString(name, out);
					out.write('\r');
					out.write('\n');
				}
			}
		}

		out.flush();
	}

	private void sort(String[] data) {
		for (int i = 0; i < data.length; i++) {
			int iMin = i;
			for (int j = i + 1; j < data.length; j++) {
				if (data[iMin].compareTo(data[j]) > 0) iMin = j;
			}

			String temp = data[i];
			data[i] = data[iMin];
			data[iMin] = temp;
		}
	}

	/* package -- for bundle manager */
	BundleLoader getZombieLoader(long bundle_id, short bundleVer) {
		synchronized (SYNCH) {
			BundleLoader bl;
			for (int i = 0; i < zombies.size(); i++) {
				bl = (BundleLoader)zombies.elementAt(i);
				if (bl.bundle.bid == bundle_id && (bundleVer == -1 || bl.archive.bundleVer == bundleVer)) {
					return bl;
				}
			}
		}
		return null;
	}

	// PackageAdmin implementation methods
	public ExportedPackage[] getExportedPackages(String packageName) {
		ExportedPackage[] exportedPkgs = null;
		if (packageName == null) return exportedPkgs;
		Vector tmpPkgs = new Vector();
		synchronized (SYNCH) {
			// lock the manager, so that a consistent state can be achived
			lockResolve(false, true);
			try {
				ExportedPackageInfo exportedPkg = (ExportedPackageInfo)packageTable.get(packageName);
				while (exportedPkg != null) {
					BundleLoader exporter = exportedPkg.exporter;
					// a package without exporter is always included; otherwise it is included
					// if it is not exported only through a host, its exporter is resolved
					// and the export is not detached
					if (exporter == null || (exporter.hostBundles == null || exportedPkg.fragmentExporter != null) && exporter.resolved == 2 && exportedPkg.state != 2) {
						tmpPkgs.addElement(exportedPkg);
					}
					exportedPkg = exportedPkg.next;
				}
			} finally {
				unlockReoslve();
			}
		}
		if (tmpPkgs.size() > 0) {
			exportedPkgs = new ExportedPackage[tmpPkgs.size()];
			tmpPkgs.copyInto(exportedPkgs);
		}
		return exportedPkgs;
	}

	public boolean resolveBundles(Bundle[] bundles) {
		
		if (Framework.osgi_tc_hacks) {
			synchronized(rp_synch) {
				int i = 0;
				while (rp> 0 && i++ < 3) {
					rp_wait++;
					try {
						rp_synch.wait(BundleImpl.general_timeout);
					} catch(Throwable t) {
					}
					rp_wait--;
				}
			}
		}
		
		// if resolving is in progress, the current request waits
		// until it finishes or the timeout elapses
		synchronized (SYNCH) {
			if (lock > 0 && !ignoreLock) {
				try {
					SYNCH.wait(BundleImpl.general_timeout);
				} catch (InterruptedException e) {
					if (FWLog.LVL >= 1) FWLog.instance.error(0, "Error while waiting!", e);
				}
			}
		}
		Thread __markedByFW = PrivThManagerImpl.markCurrent0();
		try {
			if (Framework.useSecurity) Framework.security.checkAdminPermission(Framework.systemBundle, org.osgi.framework.AdminPermission.RESOLVE);

			boolean ret_val = true;
			if (bundles == null) bundles = Framework.bundles.getBundles();
			for (int c = 0; c < bundles.length; c++) {
				// a non-system bundle still in INSTALLED state is not resolved
				if (bundles[c].getBundleId() > 0 && ((BundleImpl)bundles[c]).getState(false)==Bundle.INSTALLED) ret_val = false;
			}
			return ret_val;
		} finally {
			if (__markedByFW != null) PrivThManagerImpl.unmark0(__markedByFW);
		}

	}

	public RequiredBundle[] getRequiredBundles(String symbolicName) {
		Thread __markedByFW = PrivThManagerImpl.markCurrent0();
		try {
			Vector reqBundles = new Vector();
			boolean all = (symbolicName == null);
			// the target of the synchronization here is to lock the bundles collection so that no
			// bundle is added, updated, removed or something else.
			synchronized (Framework.bundles) {
				HashLongObjNS hashTable = Framework.bundles.getAllBundles();
				for (int c = 0; c < hashTable.keys.length; c++) {
					BundleImpl bb = (BundleImpl)hashTable.values[c];
					if (bb != null) {
						BundleLoader loader = bb.loader;
						if (loader != null && loader.resolved == 2 && (all || symbolicName.equals(bb.symbolicName))) {
							reqBundles.addElement(new RequiredBundleImpl(bb, loader));
						}
					}
				}
			}
			if (all || symbolicName.equals("system.bundle") || symbolicName.equals("com.zalnoren.mbs.system_bundle")) {
				reqBundles.addElement(new RequiredBundleImpl());
			}
			int len = reqBundles.size();
			RequiredBundle[] result = null;
			if (len > 0) {
				result = new RequiredBundle[len];
				reqBundles.copyInto(result);
			}
			return result;
		} finally {
			if (__markedByFW != null) PrivThManagerImpl.unmark0(__markedByFW);
		}
	}

	public Bundle[] getBundles(final String symbolicName, final String versionRange) {
		Thread __markedByFW = PrivThManagerImpl.markCurrent0();
		try {

			if (Framework.useDoPrivileged) {
				Bundle[] result = null;
				try {
					result = (Bundle[])Framework.security.doPrivileged(248, this, symbolicName, versionRange, null);
				} catch (Exception ex) {
					if (FWLog.LVL >= 2) {
						FWLog.instance.warning(0, NLS.fmt("Error occurred: {0}", ex.getMessage()), ex);
					}
					return null;
				}
				return result;
			} else return getBundles0(symbolicName, versionRange);
		} finally {
			if (__markedByFW != null) PrivThManagerImpl.unmark0(__markedByFW);
		}
	}

	protected Bundle[] getBundles0(String symbolicName, String versionRange) {
		Vector reqBundles = new Vector();
		VersionRange vr = versionRange == null ? null : new VersionRange(versionRange);
		int len = symbolicName.length();

		// the target of the synchronization here is to lock the bundles collection so that no
		// bundle is added, updated, removed or something else whill interfer this method.
		synchronized (Framework.bundles) {
			HashLongObjNS hashTable = Framework.bundles.getAllBundles();
			for (int c = 0; c < hashTable.keys.length; c++) {
				BundleImpl bb = (BundleImpl)hashTable.values[c];
				if (bb != null && symbolicName.equals(bb.symbolicName) && (vr == null || vr.isIncluded(bb.bundleVersion))) {
					insertReqBundle(bb, bb.bundleVersion, reqBundles);
				}
			}
		}
		if (symbolicName.equals("system.bundle") || symbolicName.equals("com.zalnoren.mbs.system_bundle")) {
			if (vr == null || vr.isIncluded(BasicBundleImpl.mbsver)) insertReqBundle(Framework.systemBundle, BasicBundleImpl.mbsver, reqBundles);
		}

		len = reqBundles.size();
		if (len > 0) {
			Bundle[] result = new Bundle[len];
			reqBundles.copyInto(result);
			return result;
		}
		return null;
	}

	/*
	 * puts a bundle in vector of bundles which are sorted according to their versions, the bundle with highest version which will be equal to the
	 * first element of this Vector
	 */
	void insertReqBundle(Bundle bb, Version requestedVer, Vector reqBundles) {
		if (requestedVer != null) {
			int s = reqBundles.size();
			for (int c = 0; c < s; c++) {
				Version ver = ((BundleImpl)reqBundles.elementAt(c)).bundleVersion;
				if (ver == null || requestedVer.compareTo(ver) >= 0) {
					s = c;
					break;
				}
			}
			reqBundles.insertElementAt(bb, s);
		} else reqBundles.addElement(bb);
	}

	public Bundle[] getFragments(Bundle host) {
		Thread __markedByFW = PrivThManagerImpl.markCurrent0();
		try {
			final BundleLoader loader = (host == Framework.systemBundle ? BundleLoader.SYS_BUNDLE_LOADER : ((BundleImpl)host).loader);
			synchronized (SYNCH) {
				// lock the manager, so that a consistent state can be achived
				lockResolve(false, true);
				try {
					if (!loader.zombie && loader.attachedFragments != null) {
						Vector frags = new Vector(loader.attachedFragments.size());
						BundleLoader frag = null;
						for (int i = 0; i < loader.attachedFragments.size(); i++) {
							frag = (BundleLoader)loader.attachedFragments.elementAt(i);
							frags.addElement(frag.bundle);
						}
						if (frags.size() > 0) {
							Bundle[] array = new Bundle[frags.size()];
							frags.copyInto(array);
							return array;
						}
					}
				} finally {
					unlockReoslve();
				}
			}
			return null;
		} finally {
			if (__markedByFW != null) PrivThManagerImpl.unmark0(__markedByFW);
		}
	}

	public Bundle[] getHosts(Bundle bundle) {
		Bundle[] hosts = null;
		Thread __markedByFW = PrivThManagerImpl.markCurrent0();
		try {
			if (bundle != Framework.systemBundle) {
				synchronized (SYNCH) {
					// lock the manager, so that a consistent state can be achived
					lockResolve(false, true);
					try {
						BundleLoader loader = ((BundleImpl)bundle).loader;
						if (loader.hostBundles != null && !loader.zombie) {
							// the system bundle can act only as host for fragments
							if (loader.hostBundles.contains(BundleLoader.SYS_BUNDLE_LOADER)) {
								hosts = new Bundle[] { Framework.systemBundle };
							} else {
								hosts = new Bundle[loader.hostBundles.size()];
								for (int i = 0; i < hosts.length; i++) {
									hosts[i] = ((BundleLoader)loader.hostBundles.elementAt(i)).bundle;
								}
							}
						}
					} finally {
						unlockReoslve();
					}
				}
			}
		} finally {
			if (__markedByFW != null) PrivThManagerImpl.unmark0(__markedByFW);
		}
		return hosts;
	}

  
  
  /*
   * * @see PackageAdmin#getBundle(Class)
   */
  public Bundle getBundle(Class clazz) {
    if (clazz == null) {
      return null;
    }
    Bundle b;
    Thread t = PrivThManagerImpl.markCurrent0();
    try {
      if (!Framework.useDoPrivileged) {
        return getBundle0(clazz);
      }
      try {
        b = (Bundle)Framework.security.doPrivileged(258, clazz, null, null, null);
      } catch (Exception e) {
        if (FWLog.LVL >= 2) {
          FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
        }
        return null;
      }
    } finally {
      if (t != null) {
          PrivThManagerImpl.unmark0(t);
      }
    }

    return b;
  }

  protected Bundle getBundle0(Class clazz) {
    ClassLoader loader = null;
    loader = clazz.getClassLoader();
    return  loader != null && loader instanceof ClassProvider 
            ? ((ClassProvider)loader).getBundle() : null;
  } 


  /*
   * * @see PackageAdmin#getBundleType(Bundle)
   */
  public int getBundleType(Bundle bundle) {
  	Thread t = PrivThManagerImpl.markCurrent0();
  	try {
  		return bundle == Framework.systemBundle || ((BundleImpl)bundle).loader.fragmentHost == null ? 0 : 1;
  	} finally {
  		if (t != null) {
  			PrivThManagerImpl.unmark0(t);
  		}
  	}
  }


  static void resolveInfoChanged(BundleImpl b, boolean statechange) {
    resolveInfoChanged((!b.system && b.loader.syswire <= 0) ? 1 : 3, statechange);
  }

  static void resolveInfoSynch() {
    synchronized (SYNCH) {
      if ((resinfoMask & 4) != 0) {
        Framework.events.addTimeEvent(tl, 0);  
      }
    }
  }

  static void resolveInfoChanged(int f, boolean s) {
    synchronized (SYNCH) {
      resinfoMask = resinfoMask | f;
      if ((resinfoMask & 4) == 0) {
        mark.mkdirs();
        resinfoMask = resinfoMask | 4;
        if (autosave && Framework.systemBundle.state != Bundle.STARTING) {
          Framework.events.addTimeEvent(tl, 0); 
        }
      }
      if (s) {
        rstamp++;
      }
    }
  }

  /**
   * Tries to read sys packages from the resolve info file. If the file exists
   * the method reads the file to populate the packageTable, the system bundle
   * exports vector and set fwp field
   * 
   * @return true is file exists and is read, false otherwise
   * @throws BundleException
   */
  private boolean readSysPackages() throws BundleException {
    String name = Framework.sysprops.getProperty("mbs.resolveinfo.file");
    if ("none".equals(name)) {
      return false;
    }
    if (name == null) {
      name = "resolve.inf";
    }
    File dataDir = Framework.storage.getDataDir();
    resolveInfo = new File(dataDir, name);
    
    name = Framework.sysprops.getProperty("mbs.appresolveinfo.file");
    if (name == null) {
      name = "appresolve.inf";
    }
    app_resolveInfo = new File(dataDir, name);
    mark = new File(dataDir, "0/mark");
    if (!resolveInfo.exists()) {
      if (FWLog.LVL >= 4 && 
          (FWLog.packages ||  FWLog.debugExceptions)) {
        FWLog.instance.debug(0L, NLS.fmt("Resolve info file missing: {0}", resolveInfo), null);
      }
      return false;
    }

    // if the mark file exists (or bundles are pending uninstall), the
    // resolve info is given up and deleted so that bundles are re-resolved
    if (mark.exists() || BundlesManager.bundlesToUninstall != null) {
      // delete res.inf file and app_res.inf file
      if (FWLog.LVL >= 2) {
        FWLog.instance.warning(0L, "Mark file exists, deleting resolve info files!", null);
      }
      app_resolveInfo.delete();
      resolveInfo.delete();
      mark.delete();
      return false;
    }

    boolean res = readPackages(resolveInfo, true);
    if (res) {
      fwp = (ExportedPackageInfo) packageTable.get("org.osgi.framework");
      processBootDelegation();
    }
    
    return res;
  }

  /**
   * @param resolveInfo
   * @param sys
   *          - true if system packages are read, false if persistent
   *          classloading and resolving info is read
   * @return true if package information is successfully read, false otherwise
   */
  private boolean readPackages(File resolveInfo, boolean sys) {
    stringIndex = 0;
    stringCacheR = new HashIntObjNS(50);
    long start = (FWLog.measurements || FWLog.packages) ? Time.getTick() : 0;
    InputStream fis = null;
    boolean ok = false;
    boolean useBuffer = true;
    try {
      fis = new FileInputStream(resolveInfo);
      buff = new byte[useBuffer ? bufSize : 4 * 1024];
      size = 0;
      pos = 0;
      ExportedPackageInfo prev = null; ;
      ExportedPackageInfo export = null;
      ExportedPackageInfo first = null;
      boolean allreexported = true;
      RequireBundleInfo req = null;
      String packageName = null;
      int v;
      long bid;
      int ind;
      BundleLoader loader;
      BundleImpl bundle;
      if (sys) {
        if (ensureCapacity(8, false, fis))
					return ok = true;
        // Checking VERSION
        if ((v = buff[pos++]) != 27) {
          if (FWLog.LVL >= 1) {
            FWLog.instance.error(0L, NLS.fmt("Wrong RackageInfo Version: {0} != {1}",
                    String.valueOf(27),
                    String.valueOf(v)), null);
          }
          return ok;
        }
        if (buff[pos++] == 0) {
          FWLog.instance
              .warning(0L,
                      "Fragment Support has changed, re-resolving bundles ... ",
                      null);
          return ok;
        }

        if (buff[pos++] == 0) {
          FWLog.instance
              .warning(0L,
                      "Require-Bundle Support has changed, re-resolving bundles ... ",
                      null);
          return ok;
        }
        if (buff[pos++] == 0) {
          FWLog.instance.warning(0L,
              "Lazy Support has changed, re-resolving bundles ... ", null);
          return ok;
        }
        if (buff[pos++] == 0) {
          FWLog.instance
              .warning(0L,
                      "Native Libs Support has changed, re-resolving bundles ...",
                      null);
          return ok;
        }
        if (buff[pos++] == 0) {
          FWLog.instance.warning(0L,
              "SubJars Support has changed, re-resolving bundles ...", null);
          return ok;
        }
        if (buff[pos++] == 0) {
          FWLog.instance
              .warning(0L,
                      "Buddy Policies Support has changed, re-resolving bundles ...",
                      null);
          return ok;
        }
        boolean keepDF = buff[pos++] == 1;
        if (keepDF != Framework.keepDF) {
					Framework.keepDF = keepDF;
					FWLog.instance.warning(0, NLS.fmt("The value if mbs.storage.update.keepDatafiles can't be changed with existing storage; keeping the old value '{0}'",
							keepDF ? "true" : "false"), null);
				}
        if (checkSysExports("mbs.syspackages", fis)
            || checkSysExports("org.osgi.framework.system.packages", fis)) {
          if (FWLog.LVL >= 1) {
            FWLog.instance.error(0L,
                "System Exports Changed, re-resolving bundles ...", null);
          }
          return ok;
        }

      }
      int rstamp = readInt(true, fis);
      if (rstamp > PackagesManager.rstamp) {
				PackagesManager.rstamp = rstamp;
			}
      int reqInd, freqInd, len, i, impInd;
      Vector temp;
      UnresolvedImportInfo imp;
      UnresolvedImportInfo dynImp;
      for (;;) {
        if (ensureCapacity(1, false, fis))
          break;
        
        switch (buff[pos++]) {
          case 1:
            // package record start
            if (first != null) {
              packageTable.put(first.name, first);
              prev = export = first = null;
            }
            packageName = readUTF(fis).intern();
            break;
          case 2:
            // bundle record
            if (first != null) {
              packageTable.put(first.name, first);
              prev = export = first = null;
            }
            loader = getLoader(bid = readLong(fis));
            bundle = loader.bundle;
            ensureCapacity(1, true, fis);
            bundle.activator = buff[pos++] == 1 ? readUTF(fis) : null;
            ensureCapacity(1, true, fis);
            bundle.updateUrl = buff[pos++] == 1 ? readUTF(fis) : null;
            ensureCapacity(2, true, fis);
            bundle.system = buff[pos++] == 1;
            if (!bundle.system) {
              loader.syswire = readShort(true, fis);
            }
            bundle.nativepath = readStrings(fis, false);
            ensureCapacity(1, true, fis);
            bundle.nativepathError = buff[pos++] == 1;
            ensureCapacity(1, true, fis);
            if (buff[pos++] == 1)
              bundle.timeout = readLong(fis);
            ensureCapacity(1, true, fis);

            if ((bundle.lazyState = buff[pos++]) == 1) {
              ensureCapacity(1, true, fis);
              bundle.lazyFilter = buff[pos++] == 1 ? readUTF(fis) : null;
              ensureCapacity(1, true, fis);
              bundle.lazyString = buff[pos++] == 1 ? readUTF(fis) : null;
              ensureCapacity(1, true, fis);
              bundle.lazyMfFilter = buff[pos++] == 1 ? readUTF(fis) : null;
              
              // lazy activation disabled: drop the stored lazy settings
              if (!BundleImpl.uselazy) {
                bundle.lazyState = 0;
                bundle.lazyMfFilter = null;
                bundle.lazyString = null;
                bundle.lazyFilter = null;
              }
            }
            
            ensureCapacity(1, true, fis);
            bundle.activationPolicyHeader = buff[pos++] == 1;
            if (bundle.activationPolicyHeader) {
                ensureCapacity(1, true, fis);
                len = buff[pos++];                    
                for(i = 0; i < len; i++){
                    bundle.lazyIncludePackage.addElement(readUTF(fis));
                }
                
                ensureCapacity(1, true, fis);
                len = buff[pos++];
                for(i = 0; i < len; i++){
                    bundle.lazyExcludePackage.addElement(readUTF(fis));
                }
            } 
            
            temp = readStrings(fis, false);
            if (temp != null) {
							bundle.archive = new ArchiveParser();
							bundle.archive.path = temp;
							int c = len = temp.size();
							bundle.archive.pathState = new int[len];
              ensureCapacity(len * 4, true, fis);
              while (c-- > 0) {
								bundle.archive.pathState[c] = readInt(false,
										fis);
							}
						}
            ensureCapacity(4, true, fis);
            bundle.isR4 = buff[pos++] == 1;
            bundle.isSingleton = buff[pos++] == 1;
            bundle.single = buff[pos++] == 1;
            bundle.symbolicName = buff[pos++] == 1 ? readUTF(fis).intern() : null;
            bundle.bundleVersion = readVersion(fis);
            ensureCapacity(1, true, fis);
            if (((loader.fragmentType = buff[pos++]) & 1) != 0) {
              ensureCapacity(1, true, fis);
              while (buff[pos++] == 1) {
              	BundleLoader f;
                if (loader.attachedFragments == null) {
                  loader.attachedFragments = new Vector(5);
                }
                loader.attachedFragments.addElement(f = getLoader(readLong(fis)));
                if (f.hostBundles == null) {
                  f.hostBundles = new Vector(2, 2);
                }
                f.hostBundles.addElement(loader);
                ensureCapacity(1, true, fis);
              }
            } else if (loader.fragmentType != 2) {
              loader.fragmentHost = readUTF(fis).intern();
              bundle.fragmentHostVersion = readVersionRange(fis);
            }
            ensureCapacity(1, true, fis);
            while (buff[pos++] == 1) {
              reqInd = readShort(true, fis);
              if (loader.requireBundles == null) {
                loader.requireBundles = new Vector(reqInd + 1);
              }
              if (loader.requireBundles.size() <= reqInd) {
                for (i = loader.requireBundles.size(); i <= reqInd; i++) {
                  loader.requireBundles.addElement(req = new RequireBundleInfo(loader));
                }
              } else if ((req = (RequireBundleInfo) loader.requireBundles.elementAt(reqInd)) == null) {
                loader.requireBundles.setElementAt(req = new RequireBundleInfo(loader), reqInd);
              }
              req.bundle_symbolic_name = readUTF(fis).intern();
              req.bundle_version = readVersionRange(fis);
              ensureCapacity(3, true, fis);
              req.optional = buff[pos++] == 1;
              req.exported = buff[pos++] == 1;
              if (buff[pos++] == 1) {
                req.fragmentRequiringBundle = getLoader(readLong(fis));
                freqInd = readShort(true, fis);
                if (req.fragmentRequiringBundle.requireBundles == null) {
                  req.fragmentRequiringBundle.requireBundles = new Vector(freqInd + 1);
                }
                if (req.fragmentRequiringBundle.requireBundles.size() <= freqInd) {
                  req.fragmentRequiringBundle.requireBundles.setSize(freqInd + 1);
                }
                req.fragmentRequiringBundle.requireBundles.setElementAt(req, freqInd);
              }
              ensureCapacity(1, true, fis);
              if (buff[pos++] == 1) {
                bid = readLong(fis);
                req.wired = bid == 0 ? BundleLoader.SYS_BUNDLE_LOADER : getLoader(bid); 
                if (req.wired.requiredBy == null) {
                  req.wired.requiredBy = new Vector(3);
                }
                req.wired.requiredBy.addElement(req);
              }
              req.attributes = readAttributes(fis);
              ensureCapacity(1, true, fis);
            }
            ensureCapacity(7, true, fis);
            bundle.cachedHeaders = readInt(false, fis);
            loader.resolved = (buff[pos++] == 1 ? 2 : 0);
            while (buff[pos++] == 1) {
              dynImp = null;
              impInd = readShort(true, fis);
              if (loader.dynImportPackages == null) {
                loader.dynImportPackages = new Vector(impInd + 1);
              }
              if (loader.dynImportPackages.size() <= impInd) {
                for (i = loader.dynImportPackages.size(); i <= impInd; i++) {
                  loader.dynImportPackages.addElement(dynImp = new UnresolvedImportInfo(loader));
                }
              } else if ((dynImp = (UnresolvedImportInfo) loader.dynImportPackages.elementAt(impInd)) == null) {
                loader.dynImportPackages.setElementAt(dynImp = new UnresolvedImportInfo(loader), impInd);
              }
              readImport(dynImp, true, fis);
              ensureCapacity(2, true, fis);
              dynImp.wildcard = buff[pos++] == 1;
            }
            ensureCapacity(1, true, fis);
            while (buff[pos++] == 1) {
              imp = null;
              impInd = readShort(true, fis);
              if (loader.importPackages == null) {
                loader.importPackages = new Vector(impInd + 1);
              }

              if (loader.importPackages.size() <= impInd) {
                for (i = loader.importPackages.size(); i <= impInd; i++) {
                  loader.importPackages.addElement(imp = new UnresolvedImportInfo(loader));
                }
              } else if ((imp = (UnresolvedImportInfo) loader.importPackages.elementAt(impInd)) == null) {
                loader.importPackages.setElementAt(imp = new UnresolvedImportInfo(loader), impInd);
              }

              readImport(imp, false, fis);
              ensureCapacity(4, true, fis);
              imp.optional = buff[pos++] == 1;
              imp.required = buff[pos++] == 1;
              imp.dyn = buff[pos++] == 1;
              
              if ((v = buff[pos++]) == 1) { // null
                imp.wired = ExportedPackageInfo.NULL_EXP;
                ensureCapacity(1, true, fis);
                continue;
              }

              if (v == 2) { // real wire
                bid = readLong(fis);
                ensureCapacity(3, true, fis);
                imp.wired = getExport(bid, ind = readShort(false, fis));
                if (imp.wired.importers == null) {
                  imp.wired.importers = new Vector(3);
                }
                imp.wired.importers.addElement(loader);
                continue;
              } 

              ensureCapacity(1, true, fis);
            }
            // read buddy policies
            ensureCapacity(1, true, fis);
            if (buff[pos++] == 1) {
              short len1 = readShort(true, fis);
              bundle.buddyPolicies = new Vector(len1);
              for (short j = 0; j < len1; j++) {
                ensureCapacity(1, true, fis);
                int ind1 = buff[pos++];
                if (ind1 == 100) {
                  bundle.buddyPolicies.addElement(readUTF(fis));
                } else {
                  bundle.buddyPolicies.addElement(BundleImpl.BUDDY_POLICIES[ind1]);
                }
              }
            }
            break;

          case 0:
            // exported package record
            export = getExport(bid = readLong(fis), ind = readShort(true, fis));
            ensureCapacity(1, true, fis);
            if (buff[pos++] == 1) {
              export.fragmentExporter = getLoader(bid = readLong(fis));
              ind = readShort(true, fis);
              if (export.fragmentExporter.exportPackages == null) {
                export.fragmentExporter.exportPackages = new Vector(ind + 1);
              }
              if (export.fragmentExporter.exportPackages.size() <= ind) {
                export.fragmentExporter.exportPackages.setSize(ind + 1);
              }
              export.fragmentExporter.exportPackages.setElementAt(export, ind);

            }
            export.name = packageName;
            export.version = readVersion(fis);
            export.mandatory = readStrings(fis, true);
            export.attributes = readAttributes(fis);
            export.includes = readStrings(fis, false);
            export.excludes = readStrings(fis, false);
            ensureCapacity(1, true, fis);
            export.state = buff[pos++];
            ensureCapacity(1, true, fis);
            if (export.reexported = buff[pos++] == 1) {
              export.reexportProvider = getExport(bid = readLong(fis), readShort(true, fis));
            }
            if (sys) {
              if (first == null) { // first record
                prev = export;
                first = export;
                allreexported = export.reexported;
              } else {
                prev.next = export;
                prev = export; // append to the chain
                if (!export.reexported) {
                  if (allreexported) {
                    allreexported = false;
                  } else {
                    for (export = first; export != null; export = export.next) {
                      export.single = false;
                    }
                  }
                }
              }
            } else {
              // merge packages
              BundleImpl.putExportPackageInTable(export);
            }
            break;

          case 3:
            // fragment attached to the system bundle
            if (BundleLoader.SYS_BUNDLE_LOADER.attachedFragments == null) {
              BundleLoader.SYS_BUNDLE_LOADER.attachedFragments = new Vector(5);
            }
            BundleLoader.SYS_BUNDLE_LOADER.attachedFragments.addElement(loader = getLoader(readLong(fis)));
            loader.hostBundles = new Vector(1);
            loader.hostBundles.addElement(BundleLoader.SYS_BUNDLE_LOADER);
            break;

          case 4:
            // registered buddies
            ensureCapacity(1, true, fis);
            if (buff[pos++] > 0) {
              String name = null;
              int size = readInt(true, fis);
              Vector buddies = null;
              Hashtable regBuddies = BundleImpl.registeredBuddies = new Hashtable(size * 2);
              for (i = 0; i < size; i++) {
                name = readUTF(fis);
                buddies = new Vector(len = readShort(true, fis));
                for (int j = 0; j < len; j++) {
                  buddies.addElement(getLoader(readLong(fis)).bundle);
                }
                regBuddies.put(name, buddies);
              }
            }
            break;
          default:
            return ok;
        } // switch
      }
      if (first != null) {
        packageTable.put(first.name, first);
      }
      ok = true;

    } catch (Throwable ioExc) {
      if (FWLog.LVL >= 1) {
        FWLog.instance.error(0L,
                            NLS.fmt("Error loading resolve info: {0}", resolveInfo),
                            ioExc);
      }
      return false;
    } finally {
      if (fis != null) {
        try {
          fis.close();
        } catch (Exception ignore) {
        }
      }
      buff = null;
      
      if (!ok) {
        PackagesManager.resolveInfo.delete();
        app_resolveInfo.delete();
        if (FWLog.LVL >= 4 && 
            (FWLog.packages || FWLog.debugExceptions)) {
          FWLog.instance.error(0L, "ResolveInfo Deleted!", null);
        }
        packageTable = new Hashtable(50);
        BundleLoader.SYS_BUNDLE_LOADER.exportPackages = new Vector(20);
        loaders = null;
        Framework.bundles.bundles = new HashLongObjS(30);
        rstamp = (int)Time.getTick();
      }
      if (FWLog.measurements) {
        FWLog.instance.measure(NLS.fmt("[Packages] (Included in Creating and initializing PackagesManager) Loading resolve info took: {0}",
                String.valueOf(Time.getTick() - start)), true);
      }
    }
    
    return ok;
  }

  private boolean checkSysExports(String propName, InputStream is) throws Exception {
    String prop = Framework.sysprops.getProperty(propName);
    int hash = 0;
    int len = 0;
    int hash_ = 0;
    int len_ = 0;
    if (prop != null) {
      hash = prop.hashCode();
      len = prop.length();
    }
    ensureCapacity(1, true, is);
    
    int tag = buff[pos++];
    if (tag == 1) {
      ensureCapacity(6, true, is);
      hash_ = readInt(false, is);
      len_ = readShort(false, is);
    }
    
    return (prop == null && tag == 1 && len_ > 0) || (prop != null && (tag == 0 || hash != hash_ || len != len_));
  }  

	/*
	 * creates/updates resolve information file...
	 */
	void storePackageInfo(int resinfoMask, boolean exit, String exitErr, Throwable t)
	{
		synchronized (SYNCH)
		{
			lockResolve(false, true);
			try {
				if (exit) { 
					synchronized (Framework.bundles) {
						if (fwloader != null) {
							fwloader.close(exitErr, t);
						}
						Vector unresolved = removeFreeZombies(null, true, true);
						ArchiveParser.removeArchives();
						if (unresolved != null) {
							for (int i = 0; i < unresolved.size(); i++) {
								BundleImpl b = (BundleImpl)unresolved.elementAt(i); 
								resolveInfoChanged(b, true);
							}
						}
					}
				}
				else if (zombies.size() > 0) { // call refreshPackages or resolve bundles
					if (FWLog.LVL >= 2) { // log warning
						FWLog.instance.warning(0, "Can't store resolve info: call refreshPackages first!", null);
					}
					return;
				}
				if (resinfoMask == -1) {
					resinfoMask = PackagesManager.resinfoMask;
				}
				if (appbundles)
				{
					if ((resinfoMask & 2) != 0) {
						storePackages(true, resolveInfo);
					}
					if ((resinfoMask & 1) != 0) {
						storePackages(false, app_resolveInfo);
					}
				}
				else if ((resinfoMask & 3) != 0) {
						storePackages(true, resolveInfo);
				}
				if ((PackagesManager.resinfoMask & 4) != 0) {
					mark.delete();
				}
				PackagesManager.resinfoMask = 0;
			} finally {
				stringCacheW = null;
				unlockReoslve();
			}
		}
	}

	/*
	 * creates/updates resolve information file...
	 */
	private void storePackages(boolean sys, File resolveInfo)
	{
		stringCacheW = new HashObjIntNS(50, false);
		stringIndex = 0;
		OutputStream os = null;
		boolean ok = true;
		try {
			os = new FileOutputStream(resolveInfo);
			os = new BufferedOutputStream(os, bufSize);
			if (sys) {
	            //sanity check header
	            os.write(27);
	
	            os.write(1);
	            os.write(1);
	            os.write(1);
	            os.write(1);
	            os.write(1);
	            os.write(1);
	            os.write(Framework.keepDF ? 1 : 0);
	
				String prop = Framework.sysprops.getProperty("mbs.syspackages");
				if (prop == null) {
					 os.write(0);
				} else {
				 	 os.write(1);
				 	 PDataStream.writeInt(prop.hashCode(), os);
				 	 PDataStream.writeShort((short)prop.length(), os);
				}
				prop = Framework.sysprops.getProperty("org.osgi.framework.system.packages");
				if (prop == null) {
					 os.write(0);
				} else {
				 	 os.write(1);
				 	 PDataStream.writeInt(prop.hashCode(), os);
				 	 PDataStream.writeShort((short)prop.length(), os);
				}
			}
			PDataStream.writeInt(rstamp, os);

			//save exported packages...
			ExportedPackageInfo export = null;
			Enumeration packages = packageTable.keys();
			while (packages.hasMoreElements())
			{
	            String packageName = (String)packages.nextElement();
				boolean begin = true;
				export = (ExportedPackageInfo)packageTable.get(packageName);
				do
				{
					if (sys) {
						if (export.exporter != null && !export.exporter.bundle.system &&  export.exporter.syswire == 0) {
							export = export.next;
							continue;
						}
					} else {
						if (export.exporter == null || export.exporter.bundle.system || export.exporter.syswire > 0) {
							export = export.next;
							continue;
						}
					}
					if (begin) {
						os.write(1);
						writeUTF(packageName, os);
					}
					os.write(0);
					writeExportInfoId(export, true, os);
					storeVersion(export.version, os);
					storeStrings(export.mandatory, os);
					storeAttributes(export.attributes, os);
					storeStrings(export.includes, os);
					storeStrings(export.excludes, os);
					os.write(export.state);
					if (export.reexported) {
						os.write(1);
						writeExportInfoId(export.reexportProvider, false, os);
					} else {
						os.write(0);
					}
					begin = false;
					export = export.next;
				} while (export != null);
			}


			HashLongObjNS bundleTable = Framework.bundles.bundles;
			for (int i = 0; i < bundleTable.keys.length; i++)
			{
				BundleImpl bundle = (BundleImpl)bundleTable.values[i];
	            if (bundle != null && bundle.loader != null && !bundle.loader.zombie && !bundle.isFakeBundle)
				{
					if (!bundle.resolvable) {
						continue;
					}
					if (sys != (bundle.system || bundle.loader.syswire > 0)) {
						continue;
					}
	                os.write(2);
	
	                //bundle id...
	                writeLong(bundleTable.keys[i], os);
	
					//now data...
					storeString(bundle.activator, os);
					storeString(bundle.updateUrl, os);
	
					//store extra info
					if (bundle.system)
					{
						os.write(1);
						//syswire not saved for system bundle 
					}
					else
					{
						//syswire saved only for non-system bundle 
						os.write(0);
						PDataStream.writeShort((short)bundle.loader.syswire, os);
					}
					//native 
	                storeStrings(bundle.nativepath, os);
					//nativepathError
		            os.write(bundle.nativepathError ? 1 : 0);

					//start timeout
					if (bundle.timeout == BundleImpl.general_timeout) {
						os.write(0);
					} else {
						os.write(1);
						writeLong(bundle.timeout, os);
					}
					
					// lazy activation specific headers
					if (bundle.lazyFilter != null || bundle.lazyString != null || bundle.lazyMfFilter != null)
					{
						os.write(1);
						storeString(bundle.lazyFilter, os);
						storeString(bundle.lazyString, os);
						storeString(bundle.lazyMfFilter, os);
					} else {
						os.write(BundleImpl.uselazy ? 0 : 4);
					}

					// store lazy activation policy
					os.write(bundle.activationPolicyHeader ? 1 : 0);
					if (bundle.activationPolicyHeader) {
						// store include packages
						int size = bundle.lazyIncludePackage.size();
						os.write(size);
						for (int x=0; x<size; x++)
						{
							writeUTF((String)bundle.lazyIncludePackage.elementAt(x), os);
						}
						// store exclude packages
						size = bundle.lazyExcludePackage.size();
						os.write(size);
						for (int x=0; x<size; x++)
						{
							writeUTF((String)bundle.lazyExcludePackage.elementAt(x), os);
						}
					}

					//archive info, path states are written from the last to the first
					storeStrings(bundle.loader.archive.path, os);
					if(bundle.loader.archive.path!=null){
						for (int c = bundle.loader.archive.pathState.length; c-->0; ) {
							PDataStream.writeInt(bundle.loader.archive.pathState[c], os);
						}
					}
	
					os.write(bundle.isR4 ? 1 : 0);
					os.write(bundle.isSingleton ? 1 : 0);
					os.write(bundle.single ? 1 : 0);
	
					//now data...
					storeString(bundle.symbolicName, os);
					storeVersion(bundle.bundleVersion, os);
	
					//save fragment info...
					os.write(bundle.loader.fragmentType);
					if ((bundle.loader.fragmentType & 1) != 0)
					{
						// this is a host
						Vector fragments = bundle.loader.attachedFragments;
						for (int n = fragments == null ? 0 : fragments.size(), f = 0; f < n; f++)
						{
							BundleLoader frag = (BundleLoader)fragments.elementAt(f);
							if (!frag.zombie) {
								os.write(1);//attached...
								writeLong(frag.bundle.bid, os);
							}
						}
						os.write(0);//end of fragments...
					} else if (bundle.loader.fragmentType != 2) {
						writeUTF(bundle.loader.fragmentHost, os);
						storeVersionRange(bundle.fragmentHostVersion, os);
					}
					if (bundle.loader.requireBundles != null) {
						for (int r = 0; r < bundle.loader.requireBundles.size(); r++) {
							RequireBundleInfo req = (RequireBundleInfo)bundle.loader.requireBundles.elementAt(r);
							if (req.fragmentRequiringBundle != bundle.loader) { // optimize - host require bundle is store for fragments only
								os.write(1);
								PDataStream.writeShort((short)r, os);//index in require bundles
								writeUTF(req.bundle_symbolic_name, os);
								storeVersionRange(req.bundle_version, os);
								os.write(req.optional ? 1 : 0);
								os.write(req.exported ? 1 : 0);
								if (req.fragmentRequiringBundle == null) {
									os.write(0);
								} else {
									os.write(1);
									writeLong(req.fragmentRequiringBundle.bundle.bid, os);
									PDataStream.writeShort((short)req.fragmentRequiringBundle.requireBundles.indexOf(req), os);
								}
								if (req.wired == null) {
									os.write(0);
								} else {
									os.write(1);
									writeLong(req.wired == BundleLoader.SYS_BUNDLE_LOADER ? 0 : req.wired.bundle.bid, os);
								}
								storeAttributes(req.attributes, os);
							}
						}
					}
					os.write(0);
	
					//store fw headers - cached
					PDataStream.writeInt(bundle.cachedHeaders, os);
	
	                //store resolved state
					os.write(bundle.loader.resolved == 2 ? 1 : 0);
	
					//store dyn imports...
					if (bundle.loader.dynImportPackages != null) {
						for (int j = 0; j < bundle.loader.dynImportPackages.size(); j++) {
							UnresolvedImportInfo dynImp = (UnresolvedImportInfo)bundle.loader.dynImportPackages.elementAt(j);
							if (dynImp.fragmentImporter != bundle.loader) { // optimize - host imports are store for fragments only
								os.write(1);
								PDataStream.writeShort((short)j, os); //index of dyn import...
								storeCommonImport(dynImp, true, os);
								os.write(dynImp.wildcard ? 1 : 0);
							}
						}
					}
					os.write(0);
		
					//store imports...
					if (bundle.loader.importPackages != null) {
						for (int j = 0; j < bundle.loader.importPackages.size(); j++) {
							UnresolvedImportInfo imp = (UnresolvedImportInfo)bundle.loader.importPackages.elementAt(j);
							if (imp.fragmentImporter != bundle.loader) { // optimize - host imports are store for fragments only
								os.write(1);
								PDataStream.writeShort((short)j, os); //index of import...
								storeCommonImport(imp, false, os);
								os.write(imp.optional ? 1 : 0);
								os.write(imp.required ? 1 : 0);
								os.write(imp.dyn ? 1 : 0);
								if (imp.wired == null) {
									os.write(0);
								} else if (imp.wired == ExportedPackageInfo.NULL_EXP) {
									os.write(1);
								} else {
									os.write(2);
									writeExportInfoId(imp.wired, false, os);
								}
							}
						}
					}
					os.write(0);
	
					// Save custom buddy policies
					if (bundle.buddyPolicies == null)
					{
						os.write(0);
					}
					else
					{
						os.write(1);
						short len = (short)bundle.buddyPolicies.size();
						PDataStream.writeShort(len, os);
						String policy = null;
						for (int j = 0; j<len; j++)
						{
							policy = (String)bundle.buddyPolicies.elementAt(j);
							int x = 0;
							for (; x < BundleImpl.BUDDY_POLICIES.length; x++)
							{
								if (policy == BundleImpl.BUDDY_POLICIES[x])
								{
									os.write(x);
									break;
								}
							}
							if (x == BundleImpl.BUDDY_POLICIES.length)
							{
								// Escape 100 is followed by the policy text, written through the
								// string cache like the other stored strings.
								os.write(100);
								writeUTF(policy, os);
							}
						}
						policy = null;
					}
	            }
	        }
			if (sys) {
				if (BundleLoader.SYS_BUNDLE_LOADER.attachedFragments != null) {
					BundleLoader extension = null;
					for (int i = 0; i < BundleLoader.SYS_BUNDLE_LOADER.attachedFragments.size(); i++) {
						extension = (BundleLoader)BundleLoader.SYS_BUNDLE_LOADER.attachedFragments.elementAt(i);
						if (!extension.zombie) {
			                os.write(3);//system bundle extension!
			                writeLong(extension.bundle.bid, os);
						}
					}
				}
			}
			//REGISTRED BUDDIES
			os.write(4); // Registered buddies
			Hashtable regBuddies = BundleImpl.registeredBuddies;
			if (regBuddies == null)
			{
				os.write(0);
			}
			else
			{
				os.write(1);
				PDataStream.writeInt(regBuddies.size(), os);
				Enumeration names = regBuddies.keys();
				String name = null;
				Vector buddies = null;
				while (names.hasMoreElements())
				{
					writeUTF((name = (String)names.nextElement()), os);
					buddies = (Vector)regBuddies.get(name);
					int size = buddies.size();
					PDataStream.writeShort((short)size, os);
					for (int i=0; i<size; i++)
					{
						writeLong(((BundleImpl)buddies.elementAt(i)).bid, os);
					}
				}
				buddies = null;
				names = null;
				name = null;
			}
			regBuddies = null;
			os.flush();
		} catch (Throwable ioExc) {
			if (FWLog.LVL >= 1) {
				FWLog.instance.error(0, "Error storing resolve info:", ioExc);
			}
			ok = false;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception ignore) {
					
				}
			}
			if (!ok) {
				resolveInfo.delete();
			}
		}
	}

	//************************ Read/Store util functions ********************************/

	private void writeLong(long l, OutputStream os) throws IOException
	{
		if (l >=0 && l <= 255) {
			os.write(0);
			os.write((int)l);
		} else {
			os.write(1);
			PDataStream.writeLong(l, os);
		}
	}

	private void writeUTF(String str, OutputStream os) throws IOException
	{
		int ind = stringCacheW.get(str);
		if (ind == -1) {
			os.write(0);
			PDataStream.writeUTF(str, os);
			stringCacheW.put(str, stringIndex++);
		} else {
			os.write(1);
			PDataStream.writeShort((short)ind, os);
		}
	}

	private void writeExportInfoId(ExportedPackageInfo export, boolean storeFE, OutputStream os) throws IOException
	{
		if (export.exporter == null) {
			writeLong(0, os); //system bundle export...
			PDataStream.writeShort((short)BundleLoader.SYS_BUNDLE_LOADER.exportPackages.indexOf(export), os);
		} else {
			writeLong(export.exporter.bundle.bid, os);
			PDataStream.writeShort((short)export.exporter.exportPackages.indexOf(export), os);
		}
		if (storeFE) {
			if (export.fragmentExporter == null) {
				os.write(0);
			} else {
				os.write(1);
				writeLong(export.fragmentExporter.bundle.bid, os);
				PDataStream.writeShort((short)export.fragmentExporter.exportPackages.indexOf(export), os);
			}
		}
	}

	private void storeCommonImport(UnresolvedImportInfo imp, boolean dyn, OutputStream os) throws IOException
	{
		writeUTF(imp.name, os);
		storeVersionRange(imp.version, os);
		storeVersionRange(imp.bundle_version, os);
		if (imp.bundle_symbolic_name == null) {
			os.write(0);
		} else {
			os.write(1);
			writeUTF(imp.bundle_symbolic_name, os);
		}
		storeAttributes(imp.attributes, os);
		if (imp.fragmentImporter == null) {
			os.write(0);
		} else {
			os.write(1);
			writeLong(imp.fragmentImporter.bundle.bid, os);
			PDataStream.writeShort((short)(dyn ? imp.fragmentImporter.dynImportPackages : imp.fragmentImporter.importPackages)
					.indexOf(imp), os);
		}
	}

	private ExportedPackageInfo getExport(long bid, int expInd)
	{
		ExportedPackageInfo export = null;
		BundleLoader exporter, _exporter;
		if (bid == 0) {
			exporter = BundleLoader.SYS_BUNDLE_LOADER;
			_exporter = null;
		} else {
			exporter = _exporter = getLoader(bid);
		}
		if (exporter.exportPackages == null) {
			exporter.exportPackages = new Vector(expInd+1);
		}
		if (exporter.exportPackages.size() <= expInd) {
			for (int i = exporter.exportPackages.size(); i <= expInd; i++) {
				exporter.exportPackages.addElement(export = new ExportedPackageInfo(_exporter));
			}
		} else {
			 export = (ExportedPackageInfo)exporter.exportPackages.elementAt(expInd);
			 if (export == null) {
				 exporter.exportPackages.setElementAt(export = new ExportedPackageInfo(_exporter), expInd);
			 }
		}
		return export;
	}

	private BundleLoader getLoader(long bid)
	{
		BundleLoader loader = (BundleLoader)loaders.get(bid); 
		if (loader == null) {
			loaders.put(bid, loader = new BundleLoader(getBundle(bid)));
		}
		return loader;
	}

	private BundleImpl getBundle(long bid) {
		BundleImpl bundle = (BundleImpl)Framework.bundles.bundles.get(bid);
		if (bundle == null) {
			Framework.bundles.bundles.put(bid, bundle = new BundleImpl(bid));
		}
		return bundle;
	}

	private void storeVersion(Version v, OutputStream os) throws IOException
	{
		if (v == null || v.equals(Version.emptyVersion)) {
			os.write(0);
		} else if (v == VersionRange.MAX_VALUE) {
			os.write(1);
		} else {
			int major = v.getMajor();
			int minor = v.getMinor();
			String q = v.getQualifier();
			if ((v.getMicro() != 0) || (q.length()!=0) || major <= 0 || major >= 11 || minor < 0 || minor > 10) {
				os.write(112);
				PDataStream.writeInt(v.getMajor(), os);
				PDataStream.writeInt(v.getMinor(), os);
				PDataStream.writeInt(v.getMicro(), os);
				if (q.length() != 0) {
					os.write(1);
					writeUTF(v.getQualifier(), os);
				} else {
					os.write(0);
				}
			} else {
				os.write((major - 1) * 11 + minor + 2);// make tag
			}
		}
	}

	private void storeVersionRange(VersionRange v, OutputStream os) throws IOException
	{
		if (v == null || v.equals(VersionRange.emptyRange)) {
			os.write(0);
		} else {
			os.write(1);
			storeVersion(v.maxVer, os);
			os.write(v.maxIncl ? 1 : 0);
			storeVersion(v.minVer, os);
			os.write(v.minIncl ? 1 : 0);
		}
	}

    private Version readVersion(InputStream is) throws IOException
	{
		return readVersion0(is);
	}

	
	private Version readVersion0(InputStream is) throws IOException
	{
		ensureCapacity(1, true, is);
		int tag = buff[pos++];
		switch (tag) {
		case 0:
			return null;
		case 1:
			return VersionRange.MAX_VALUE;
		case 2: case 3: case 4:
			return Util.VERSIONS[tag-2];
		case 13: case 14: case 15:
			return Util.VERSIONS[tag-10];
		case 24: case 25: case 26:
			return Util.VERSIONS[tag-18];
		default: 
			if (tag < 112) {
				tag = tag - 2;
				return new Version(tag / 11 + 1, tag % 11, 0, "");
			} else {
				ensureCapacity(13, true, is);
				int major = readInt(false, is);
				int minor = readInt(false, is);
				int micro = readInt(false, is);
				String qualifier = buff[pos++] == 1 ? readUTF(is) : "";
				return new Version(major, minor, micro, qualifier);
			}
		}
	}

	private VersionRange readVersionRange(InputStream is) throws IOException
	{
		ensureCapacity(1, true, is);
		if (buff[pos++] == 0) {
			return null;
		}
		Version max = readVersion(is);
		ensureCapacity(1, true, is);
		boolean maxIncl = buff[pos++] == 1;
		Version min = readVersion(is);
		ensureCapacity(1, true, is);
		boolean minIncl = buff[pos++] == 1;
		return new VersionRange(min, minIncl, max, maxIncl);
	}


	private void readImport(UnresolvedImportInfo imp, boolean dyn, InputStream is) throws IOException
	{
		imp.name = readUTF(is).intern();
		imp.version = readVersionRange(is);
		imp.bundle_version = readVersionRange(is);
		ensureCapacity(1, true, is);
		if (buff[pos++] == 1) {
			imp.bundle_symbolic_name = readUTF(is).intern();
		}
		imp.attributes = readAttributes(is);
		ensureCapacity(1, true, is);
		if (buff[pos++] == 1) {
			imp.fragmentImporter = getLoader(readLong(is));
			int find = readShort(true, is);
			if (dyn) {
				if (imp.fragmentImporter.dynImportPackages == null) {
					imp.fragmentImporter.dynImportPackages = new Vector(find + 1);
				}
				if (imp.fragmentImporter.dynImportPackages.size() <= find) {
					imp.fragmentImporter.dynImportPackages.setSize(find + 1);
				}
				imp.fragmentImporter.dynImportPackages.setElementAt(imp, find);
			} else {
				if (imp.fragmentImporter.importPackages == null) {
					imp.fragmentImporter.importPackages = new Vector(find + 1);
				}
				if (imp.fragmentImporter.importPackages.size() <= find) {
					imp.fragmentImporter.importPackages.setSize(find + 1);
				}
				imp.fragmentImporter.importPackages.setElementAt(imp, find);
			}
		}
	}

	
	private void storeStrings(Vector strings, OutputStream os) throws IOException
	{
		int size;
		if (strings == null || ((size = strings.size()) == 0)) {
			PDataStream.writeShort((short)0, os);
		} else {
			PDataStream.writeShort((short) size, os);
			for (int i = 0; i < size; i++) {
				writeUTF((String)strings.elementAt(i), os);
			}
		}
	}

	private Vector readStrings(InputStream is, boolean intern) throws IOException
	{
		int size;
		if ((size = readShort(true, is)) == 0) {
			return null;
		}
		Vector strings = new Vector(size);
		for (int i = 0; i < size; i++) {
			strings.addElement(intern ? readUTF(is).intern() : readUTF(is));
		}
		return strings;
	}

	
	private void storeString(String string, OutputStream os) throws IOException
	{
		if (string == null) {
			os.write(0);
		} else {
			os.write(1);
			writeUTF(string, os);
		}
	}

    private void storeAttributes(Hashtable attributes, OutputStream os) throws IOException {
      int size;
      if (attributes != null && (size = attributes.size()) != 0) {
        PDataStream.writeShort((short) size, os);
        Enumeration keys = attributes.keys();
        while (keys.hasMoreElements()) {
          String key;
          writeUTF(key = (String) keys.nextElement(), os);
          writeUTF((String) attributes.get(key), os);
        }
      } else {
        PDataStream.writeShort((short) 0, os);
      }
    }

    private Hashtable readAttributes(InputStream is) throws IOException {
      int size;
      if ((size = readShort(true, is)) == 0) {
        return null;
      }
      Hashtable attributes = new Hashtable(size * 2);
      for (int i = 0; i < size; i++) {
        attributes.put(readUTF(is).intern(), readUTF(is));
      }
      return attributes;
    }

	static boolean clearResolveInfo(BundleImpl bundle, boolean removeBundle, boolean removePackages, boolean system) {	  
	  
	  BundleLoader loader;

	  loader = null;
	    
	  //Removes the bundle from the installed bundles
	  if (removeBundle) {
	    Framework.bundles.bundles.remove(bundle.bid);
	  }	  
	  
	  //Searches whether the bundle has imports info
	  loader = (BundleLoader) (removePackages ? loaders.remove(bundle.bid) : loaders.get(bundle.bid));
	  
	  if (loader == null || loader.checked) {	    
	    return system;	    
	  }	  
	  
	  //Sets the checked flag(re-entrant call signal do not go on )
	  loader.checked = true;
	  
	  try {  
	    UnresolvedImportInfo imp = null;
	    boolean extBundle = false;
	    
	    //Cancels wiring(from the host bundles to the current)	    
	    if (loader.hostBundles != null && !(extBundle = loader.hostBundles.contains(BundleLoader.SYS_BUNDLE_LOADER))) {
	      //If hosts still wired, then delete loader wire to hosts 
	      Vector hosts = loader.hostBundles;

	      loader.hostBundles = null;

	      for (int i = 0; i < hosts.size(); i++) {
	        system = clearResolveInfo(((BundleLoader)hosts.elementAt(i)).bundle, false, false, system);
	      }
	    }
	    
	    // Looking for resolved import packages 
	    if (loader.importPackages != null) {
	      for (int i = 0; i < loader.importPackages.size(); ) {	        	        
	        imp = (UnresolvedImportInfo) loader.importPackages.elementAt(i);

	        if (imp.wired != null) {
	          if (imp.wired != ExportedPackageInfo.NULL_EXP) {		          
		          imp.wired.importers.removeElement(imp.importer);
		          if (imp.wired.exporter != null && !imp.wired.exporter.bundle.system && bundle.system) {
		            imp.wired.exporter.syswire--;
		          }	          
	          }
	          imp.wired = null;
	        }

	        boolean removed = false;
	        
	        if (removed = !removePackages && (imp.dyn || imp.required)) {
	          // Reset bundle to match the last resolve state
	          loader.importPackages.removeElementAt(i);
	        }
	        if (imp.fragmentImporter != null) {
	          if (removed = !removePackages) {
	            //Reset fragment to match the last resolve state	            
	            loader.importPackages.removeElementAt(i);	            
	          }
	          imp.importer = imp.fragmentImporter;
	          imp.fragmentImporter = null;
	        }
	        
	        if (!removed) {
	          i++;
	        }
	      }
	      
	      if (removePackages && !removeBundle) {
	        loader.importPackages = null;
	      }
	    }
	    
	    // Looking for resolved dynamic imports for packages
	    if (loader.dynImportPackages != null && loader.attachedFragments != null) {
	      boolean removed;	      
	      for (int i = 0; i < loader.dynImportPackages.size(); ) {	        
	        // process dynamic imported packages
	        imp = (UnresolvedImportInfo) loader.dynImportPackages.elementAt(i);		        
		      removed = false;
          if (imp.fragmentImporter != null) {
            if (removed = !removePackages) {
              //Reset fragment to match the last resolve state       
              loader.dynImportPackages.removeElementAt(i);              
            }
            imp.importer = imp.fragmentImporter;
            imp.fragmentImporter = null;
          }
          
          if (!removed) {
            i++;
          }	        
	      }
	      
	      if (removePackages && !removeBundle) {
	        loader.dynImportPackages = null;
	      }
	    }
	    
	    // Looking for resolved exports
	    if (loader.exportPackages != null) {
	      ExportedPackageInfo exp = null;

	      for (int i = 0; i < loader.exportPackages.size(); ) {
	        exp = (ExportedPackageInfo) loader.exportPackages.elementAt(i);

	        if (exp.importers != null) {	          
	          // the recursive call removes the importer from exp.importers
	          for (int j = 0; j < exp.importers.size(); ) {
	            system = clearResolveInfo(((BundleLoader)exp.importers.elementAt(j)).bundle, false, false, system);
	          }
	        }
	      
	        exp.importers = null;

	        if (extBundle) {
	          if (BundleLoader.SYS_BUNDLE_LOADER.exportPackages.size() == 1) {
	            BundleLoader.SYS_BUNDLE_LOADER.exportPackages = null;
	          }	    
	          else {	            
	            BundleLoader.SYS_BUNDLE_LOADER.exportPackages.removeElement(exp);
	          }

	          // return fragment exports to the host bundle
	          exp.exporter = exp.fragmentExporter;
	          exp.fragmentExporter = null;		            		            
	        }
	        else if (exp.fragmentExporter != null) {
	          // return fragment exports to the host bundle
	          exp.exporter = exp.fragmentExporter;
	          exp.fragmentExporter = null;
	          if (!removePackages) {
	            //Reset fragment to match the last resolve state
	            loader.exportPackages.removeElementAt(i);
	            continue;
	          }
	        } else if (removePackages) {
	          Framework.packages.removeExport(exp, true);
	        }
	        else {
	          // reexport
	          if (exp.reexported) {
	            Framework.packages.removeExport(exp, true);
	            loader.exportPackages.removeElementAt(i);
	            continue;
	          }
	        }
	        
	        i++;
	      }

	      if (removePackages && !removeBundle) {
	        loader.exportPackages = null;
	      }
	    }

	    // Unwires required bundles
	    RequireBundleInfo req = null;
	    RequireBundleInfo tmp = null;

	    if (loader.requireBundles != null) {	      
	      for (int i = 0; i < loader.requireBundles.size(); ) {
	        req = (RequireBundleInfo) loader.requireBundles.elementAt(i);

	        if (req.wired != null) {
	          if (req.wired.requiredBy != null) {
	            if (req.wired.requiredBy.size() == 1) {
	              req.wired.requiredBy = null;
	            }
	            else {
	              req.wired.requiredBy.removeElement(req);
	            }	            
	          }
	          req.wired = null;
	        }

	        if (req.fragmentRequiringBundle != null) {	          
	          req.requiringBundle = req.fragmentRequiringBundle;
	          req.fragmentRequiringBundle = null;
	          if (!removePackages) {
	            // cancel process fragment requires bundle
	            loader.requireBundles.removeElementAt(i);
	            continue;
	          }
	        }

	        i++;
	      }

	      if (removePackages && !removeBundle) {
	        loader.requireBundles = null;
	      }
	    }
	    
	    while (loader.requiredBy != null) {
	        req = (RequireBundleInfo)loader.requiredBy.elementAt(0);

	        system = clearResolveInfo(req.requiringBundle.bundle, false, false, system);	        	        

	        // there is a possibility not to be able to cancel the wire to this
	        // bundle
	        if (loader.requiredBy != null) {
	          tmp = (RequireBundleInfo) loader.requiredBy.elementAt(0);

	          if (tmp == req) {
	            if (loader.requiredBy.size() == 1) {
	              loader.requiredBy = null;
	            }else {	            
	              loader.requiredBy.removeElementAt(0);
	            }	      	    
	          }
	        }
	      }	  

	    if (loader.attachedFragments != null) {
	      for (int i = 0; i < loader.attachedFragments.size(); i++) {
	        system = clearResolveInfo(((BundleLoader)loader.attachedFragments.elementAt(i)).bundle, false, false, system);
	      }
	      loader.attachedFragments = null;	      
	    }
	    if (extBundle) {
	      if (BundleLoader.SYS_BUNDLE_LOADER.attachedFragments.size() == 1) {
	        BundleLoader.SYS_BUNDLE_LOADER.attachedFragments = null;
	      }
	      else {
	        BundleLoader.SYS_BUNDLE_LOADER.attachedFragments.removeElement(loader);
	      }
	    }

	    if (removePackages) {
	      // mask 3 when system wiring is affected, 1 otherwise
	      resolveInfoChanged(!system && !bundle.system && bundle.loader.syswire <= 0 ? 1 : 3, true);
	      
	      if (removeBundle) {
	        return false;
	      }
	      
	      // for refresh
	      bundle.importExportDone = 0;
	      bundle.extractManifest = true;	      
	    }

	    loader.resolved = 0;
	    loader.syswire = 0;
	    bundle.rstate = Bundle.INSTALLED;
	    bundle.state = Bundle.INSTALLED;	    
	    
	    return (system || bundle.system);
	  }
	  finally {	    
	    loader.checked = false;	    
	  }
	}

    private boolean ensureCapacity(int len, boolean failOnEof, InputStream b) throws IOException {
      if(len > 4096) {
        throw new IOException(NLS.fmt("Bad Size: {0}", String.valueOf(len)));
      }
      int all = size - pos;
      if (all < len) {
        System.arraycopy(buff, pos, buff, 0, all);
        pos = 0;
        size = all;
        do {
          int read = b.read(buff, size, buff.length - size);
          if (read == -1) {
            if(size >= len) {
              return false;
            }          
            if (failOnEof){
              throw new IOException("Unexpected EOF");
            }            
            return true;
          }
          size += read;
        } while (size < buff.length);
      }      
      return false;
    }    

    
    long readLong(InputStream b) throws IOException {        
      ensureCapacity(2, true, b);
      if(buff[pos++] == 0) {
        return (buff[pos++] & 0xff);        
      }
      ensureCapacity(8, true, b);
      return (((long)readInt(false, b)) << 32) | (((long)readInt(false, b)) & 0xFFFFFFFFL);
    }    

    
    int readInt(boolean checkCapacity, InputStream b) throws IOException {
      if(checkCapacity) {
        ensureCapacity(4, true, b);
      }
      int res = (((buff[pos] & 0xff) << 24) +
                 ((buff[pos+1] & 0xff) << 16) +
                 ((buff[pos+2] & 0xff) << 8) +
                 ((buff[pos+3] & 0xff) << 0));                     
      pos += 4;
      return res;
    }

    
    short readShort(boolean checkCapacity, InputStream b) throws IOException {      
      if(checkCapacity) {
        ensureCapacity(2, true, b);
      }
      short res = (short) (((buff[pos] & 0xff) << 8) + ((buff[pos+1] & 0xff) << 0));
      pos += 2;
      return res;
    }

        
    String readUTF(InputStream b) throws IOException {      
      ensureCapacity(3, true, b);
      // 1 marks a reference to an already read string
      if(buff[pos++] == 1) {
        int ind = readShort(false, b);                
        return (String)stringCacheR.get(ind);
      }
      int utflen = readShort(false, b);      
      if(utflen == 0) {
        stringCacheR.put(stringIndex++, "");
        return "";
      }
      char[] chars = new char[utflen];
      int c, char2, char3;
      int count = 0;
      int strlen = 0;

      ensureCapacity(utflen, true, b);
      while (count < utflen) {
          c = (int) buff[pos++] & 0xff;
          switch (c >> 4) {
              case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
                  // 0xxxxxxx
                  count++;
                  chars[strlen++] = (char) c;
                  break;
              case 12: case 13:
                  // 110x xxxx   10xx xxxx
                  count += 2;
                  if (count > utflen)
                      throw new UTFDataFormatException();
                  char2 = (int) buff[pos++] & 0xff;
                  if ((char2 & 0xC0) != 0x80)
                      throw new UTFDataFormatException();
                  chars[strlen++] = (char) (((c & 0x1F) << 6) | (char2 & 0x3F));
                  break;
              case 14:
                  // 1110 xxxx  10xx xxxx  10xx xxxx
                  count += 3;
                  if (count > utflen) {
                      throw new UTFDataFormatException();
                  }
                  char2 = (int) buff[pos++] & 0xff;
                  char3 = (int) buff[pos++] & 0xff;
                  if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80)) {
                      throw new UTFDataFormatException();
                  }
                  
                  chars[strlen++] = (char) (((c & 0x0F) << 12) | ((char2 & 0x3F) << 6) | ((char3 & 0x3F) << 0));
                  break;
              default:
                  // 10xx xxxx,  1111 xxxx
                  throw new UTFDataFormatException();
          }
      }
      // The number of chars produced may be less than utflen
      String res = new String(chars, 0, strlen);
      stringCacheR.put(stringIndex++, res);      
      return res;
    }
}
