package com.zalnoren.mbs.impl.framework;
import com.zalnoren.mbs.framework.classloader.IFrameworkLoader;
import com.zalnoren.mbs.framework.packages.PackageAdmin;
import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.hash.HashLongObjNS;
import com.zalnoren.util.hash.HashObjIntNS;
import com.zalnoren.util.propertiesfile.NLS;
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;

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

	protected static final String EAGER = "eager";
	protected static final String LAZY = "lazy";

	// Zombies are already removed bundles that left strong ref to some other
	Vector zombies = new Vector(2, 3);
	private Vector users = new Vector(5, 5);
	
	private final static byte CLASSLOADER_REMOVED = 2, NOT_IMPORTED = 1, IMPORTED = 0;

	static int waiting = 0;

	int state = 0;
	static int lock = 0;
	static boolean resolveLock = false;
	static int lockNotified = 0;
	static boolean permCheck = false;

	static int ERR_MAX = Framework.getInt("mbs.resolve.maxErrors", 100);
	protected String sysExported;
	
	// $$$ to access while in synch block of PackagesManager
	static final Object SYNCH = new Object();
	// $$$ boot delegation
	static String[] bootDelegate;
	static String[] bootDelegateW;
	static boolean delegateAll;

	// resolve 
	ExportedPackageInfo fwp;

	// Resolve Exception event
	int resolvedEventsID = 0;
	HashIntObjNS resolvedEvents = new HashIntObjNS(4);

	private static final int ACTIVE = 120;

	/**
	 * Any value other than exactly "false", including an unset property, ignores the packages
	 * lock.
	 */
	static boolean ignoreLock = !"false".equals(Framework.sysprops.getProperty("mbs.packages.ignorelock"));

	static String LOCKED = "locked";

	//=============================== Resolve ===============================

	// ExportedPackage object to be resolved by the current thread
	ExportedPackageInfo pkg;
	Vector reqLoaders;
	boolean reqImport;

	static IFrameworkLoader fwloader = null;
	static ClassLoader sysloader = null;

	static
	{
		sysloader = PackagesManager.class.getClassLoader();

		// A null class loader means the bootstrap loader. Boot delegation through fwloader is used
		// only when the loader implements IFrameworkLoader and mbs.ltt.ignoreExtBundles is not
		// "true".
		if (sysloader == null)
			sysloader = new SysLoader();
		else if (!"true".equals(Framework.sysprops.getProperty("mbs.ltt.ignoreExtBundles")) && sysloader instanceof IFrameworkLoader)
			fwloader = (IFrameworkLoader)sysloader;
	}
	static final Object CYCLED_RES = new Object(), NULL_RES = new Object();
	int rp = 0, rp_wait= 0;
	Object rp_synch = new Object();
	boolean restartfw = false;

	static int faildInd = -1;

	static int umark = 0;
	static int cmark = 0;

	byte[] _404_ = new byte[] {(byte)'N', (byte)'o', (byte)' ', (byte)'i', (byte)'n', (byte)'f', (byte)'o', (byte)' ',
			(byte)'f', (byte)'o', (byte)'u', (byte)'n', (byte)'d', (byte)' ', (byte)'f', (byte)'o', (byte)'r', (byte)':', (byte)' '};

	// $$$ noFwRestart
	static boolean noFwRestart = true;
	static boolean restartNeeded = false;

	static int max = -1;
	static HashLongObjNS loaders = new HashLongObjNS(50);

	static File resolveInfo, app_resolveInfo, mark;
	static HashIntObjNS stringCacheR;
	static HashObjIntNS stringCacheW;
	static int stringIndex = 0;

	private static final int bufSize;
	static final boolean appbundles = !"false".equals(Framework.sysprops.getProperty("mbs.resolveinfo.useappfile"));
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
			// A malformed timeout only logs a warning and keeps BundleImpl.general_timeout.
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

	static int resinfoMask = 0;
	static final int SAVE_APP = 1;
	static final int SAVE_SYS = 2;
	static final int SAVE_ALL = 3;
	static final int MARK_CREATED = 4;
	static int rstamp = 0;
	static final int ver = 27;

	byte[] buff;
	int pos;
	int size;

	/**
	 * Caller must hold the SYNCH monitor. lockNotified is bumped only when someone is waiting, so
	 * a waiter in lockResolve can tell a real wake-up from a timed-out wait.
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
		boolean canResolve = true, failIfNotAlways = false, failIfNotBFCP = false;
		int localLockNotified = 0;
		while (true)
		{
			if (lock > 0 && !ignoreLock)
			{
				canResolve = false;
				// With alwaysLock the packages lock is not waited out: the resolve lock is still
				// taken below but false is returned. The caller must release it with unlockReoslve
				// either way.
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
					// An unchanged lockNotified means the wait timed out rather than being
					// notified. The next round then gives up with false if the packages are still
					// locked, so a stuck lock delays a resolve by at most one general_timeout.
					if (lockNotified == localLockNotified)
					{
						failIfNotAlways = true;
						canResolve = true;
					}
					continue;
				}
			}
			// Same timeout rule as above: one un-notified wait while permissions are checked, then
			// false on the next round.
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
			if (!resolveLock)
			{
				resolveLock = true;
				return canResolve;
			}
			try
			{
				waiting ++;
				// This wait has no timeout and ends only through unlockReoslve's notifyAll. That
				// is enough because waiting is counted before the wait starts.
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
		// The update policy defaults to eager when the property is unset.
		if (Framework.sysprops.getProperty("mbs.update") == null)
			Framework.sysprops.put("mbs.update", EAGER);
		if (loaders == null)
			loaders = new HashLongObjNS(50);
		// System packages come from the stored resolve info. They are built again only if that
		// info or the application info cannot be used.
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
				stringCacheR = null;
				return;
			}
		}
		// The read string cache is only needed while reading stored info, so it is dropped on both
		// paths.
		stringCacheR = null;
		// All stored info is marked changed so that it is rewritten from the rebuilt state.
		resolveInfoChanged (SAVE_ALL, true);
		makeSysPackages();
	}

        void makeSysPackages() throws BundleException
        {

		fwp = makePackage("org.osgi.framework", "1.5", -1);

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
		// Order matters: the built-in packages above and earlier properties win over later
		// duplicates, because processSysPackages keeps the first entry.
		processSysPackages(Framework.sysprops.getProperty("mbs.syspackages"));
		processSysPackages(Framework.sysprops.getProperty("org.osgi.framework.system.packages"));
		processSysPackages(Framework.sysprops.getProperty("org.osgi.framework.system.packages.extra"));
		// $$$ Boot delegabion
		processBootDelegation();
	}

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
		// The loader's parsed delegation string and the system property are joined with one comma
		// and written back. For example, "java.*" and "sun.*" give "java.*,sun.*".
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
			// The loader's lists already cover everything here, so the property itself is not
			// parsed again.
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
				if ((begin = BundleImpl.removeSpaces(bootDelegation, begin)) >= bootDelegation.length() || begin == -1)
					break;
				end = BundleImpl.readToken(bootDelegation, begin, true, '.', false);
				// The token runs to the end of the string. A lone "*" delegates everything;
				// anything else is taken whole as an exact name.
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
				// A bare "*" anywhere in the list overrides all other entries, including the lists
				// taken from the loader. The cleared lists are what the loader gets back below.
				if ((end == begin) && (bootDelegation.charAt(end) == '*'))
				{
					delegateAll = true;
					bootDelegateW = bootDelegate = null;
					delegationW = delegation = null;
					break;
				}
				packageName = null;
				// "p.*" is stored as the prefix "p" in the wildcard list. A '*' not preceded by
				// '.' aborts parsing, and the entries collected so far are not applied.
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
			if (fwloader != null)
				fwloader.setBootDelegation(delegateAll, bootDelegate, bootDelegateW);
		}
	}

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
		if (delegateAll)
			return true;
		int i;
		if (bootDelegate != null)
			for (i = 0; i < bootDelegate.length; i ++)
				if (name == bootDelegate[i])
					return true;
		// Exact names are compared by reference, so name must be interned, as the parsed entries
		// are. A wildcard prefix "com.foo" matches "com.foo" and "com.foo.bar" but not
		// "com.foobar".
		if (bootDelegateW != null)
			for (i = 0; i < bootDelegateW.length; i ++)
				if ((bootDelegateW[i] == name) || (name.startsWith(bootDelegateW[i]) && (name.charAt(bootDelegateW[i].length()) == '.')))
					return true;
		return false;
	}

	private ExportedPackageInfo makePackage (String pkg, String ver, int verInd)
	{
		// -1 parses ver; any other verInd picks a shared object from Util.VERSIONS and must agree
		// with ver, since nothing here checks it. Unlike processSysPackages, this silently
		// replaces an existing table entry.
		ExportedPackageInfo info = new ExportedPackageInfo(pkg, ver, verInd == -1 ? Util.newVersion(ver) : Util.VERSIONS[verInd]);
		// Exported Packages Index
		packageTable.put(pkg, info);
		BundleLoader.SYS_BUNDLE_LOADER.exportPackages.addElement(info);
		return info;
	}

	void addZombie (BundleLoader loader)
	{
		// A removed loader is not made a zombie again, so it is never listed twice.
		if (loader.removed)
			return;
		loader.zombie = true;
		zombies.addElement(loader);
	}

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

				lockResolve(true, true);
				try
				{
					if (loader.bundle.inUninstall)
						loader.inUninstall = true;

					unresolved = addToUnresolved(loader, unresolved);
					loader.unresolvable = !removeArchive;

					// Nothing can depend on a bundle without fragment bit 4, hosts, fragments,
					// imports or exports. It is dropped at once instead of being kept as a zombie.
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
						loader.zombie = true;
						loader.resolved = 0;
						return;
					}

					addZombie(loader);
					if (loader.attachedFragments != null)
						loader.bundle.createNewFragmentsBundleLoaders(unresolved);
					// The eager path raises lock in eagerUpdateSynchPhase. Every such raise must
					// be matched by a decrement, here on restart or in eagerUpdateStopPhase.
					if (tobeFakeBundle || checkUpdate())
					{
						v = eagerUpdateSynchPhase(new Bundle[] {loader.bundle}, false);
						if (restartfw)
						{
							// On a framework restart the stop phase is not meant to run, so the
							// lock taken just above is released here and blocked resolvers are
							// woken.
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
				if (v == null)
					return;
			}
			// Dependents are stopped outside SYNCH so that their stop handling can run while this
			// thread holds no package lock.
			eagerUpdateStopPhase(v, toStart, toStartLazy);
		}
		finally
		{
			// UNRESOLVED events are sent after SYNCH is released. Early returns inside the block
			// still reach this point, so bundles added by addToUnresolved are always reported.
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

	private Vector[] eagerUpdateSynchPhase (Bundle[] bundles, boolean addAll)
	{
		Vector[] v = getDependents(bundles, addAll);
		
		if (FWLog.LVL >= 4 && FWLog.packages)
		{
			FWLog.instance.debug(0, NLS.fmt("all dependents {0}", v[0]), null);
			FWLog.instance.debug(0, NLS.fmt("all dependents {0}", v[1]), null);
		}

		// While lock is above zero, lockResolve callers without alwaysLock wait or fail, unless
		// mbs.packages.ignorelock is not "false". This keeps them from resolving against packages
		// being removed.
		lock ++;
		return v;
	}

	private void eagerUpdateStopPhase (Vector[] v, Vector toStart, Vector toStartLazy)
	{

		// Runs without SYNCH held. Only afterwards are zombies freed and unloadable dependents
		// unloaded.
		BundleImpl.processBundles(v[0], toStart, toStartLazy, 2);
		
		BundleLoader loader = null;

		Vector unresolved = null;
		synchronized (SYNCH)
		{
			lockResolve(true, true);
			try
			{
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
				// In finally, so that an exception during unloading cannot leave the packages
				// locked for good.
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
}
