/*
 * Exposes framework internals through the FrameworkAccess interface by delegating to the static
 * state held in Framework, FWLog, PackagesManager and related classes. Most public methods mark
 * the calling thread with PrivThManagerImpl.markCurrent0 and unmark it in a finally block. In
 * between they either call a protected counterpart, mostly named with a trailing 0, or, when
 * Framework.useDoPrivileged is set, pass a fixed integer and the arguments to
 * Framework.security.doPrivileged. Failures on the privileged path are either rethrown by type or
 * logged and turned into null, false or a plain return, so each public method's failure result has
 * to be read from its own catch block. Static dictionaries under one lock carry bundle properties
 * recorded by persist across a restart through the file properties.set, while the remaining
 * methods manage functional groups, toggle FWLog debug flags and hand batch bundle operations to
 * StartupWatchdog.
 */
package com.zalnoren.mbs.impl.framework;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.mbs.framework.classloader.ClassProvider;
import com.zalnoren.mbs.framework.policy.FunctionalGroup;
import com.zalnoren.mbs.framework.uem.UncaughtExceptionManager;
import com.zalnoren.mbs.impl.framework.module.storage.file.PZipEntry;
import com.zalnoren.util.hash.HashLongObjNS;
import com.zalnoren.util.io.ExternalizableDictionary;
import com.zalnoren.util.log.Logger;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PermissionCollection;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.PropertyPermission;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.permissionadmin.PermissionInfo;

public final class FrameworkAccessImpl implements FrameworkAccess
{
	/**
	 * Functional group store, fetched lazily from FunctionalGroupFile.getInstance by the first
	 * instance method that needs it and reused after that; the static loadFunctionalGroups keeps
	 * its own local reference instead of this field.
	 */
	private FunctionalGroupFile fGroups = null;

	/**
	 * The access control context of the caller of each pending hook call, keyed by the call.
	 */
	private final Hashtable<Object, AccessControlContext> hookContexts = new Hashtable<Object, AccessControlContext>(4);

	/**
	 * Keeps the caller's context for a hook call that may run on another thread; a null context
	 * drops the entry once the call is done.
	 */
	public void setAccessControlContext(Object hookCall, AccessControlContext acc)
	{
		// Hashtable accepts neither null keys nor null values, so a null acc goes to remove rather
		// than put; a null hookCall throws NullPointerException on either branch.
		if (acc == null)
		{
			hookContexts.remove(hookCall);
		}
		else
		{
			hookContexts.put(hookCall, acc);
		}
	}

	/**
	 * Installs a bundle from a file name. Without Framework.useDoPrivileged the work runs inline
	 * and its exceptions reach the caller unchanged. With it, the call goes through
	 * Framework.security.doPrivileged with the caller's AccessControlContext, and failures are
	 * sorted by type below.
	 */
	public final Bundle installBundleFromFile(final String fileName, final boolean inMainStorage) throws BundleException
	{
		Thread cur = PrivThManagerImpl.markCurrent0();

		try
		{
			if (!Framework.useDoPrivileged)
			{
				return installBundleFromFile0(fileName, inMainStorage, null);
			}

			try
			{
				// doPrivileged takes object arguments, so inMainStorage is boxed by hand;
				// AccessController.getContext captures the caller's context here, before any
				// privileged code runs.
				return (Bundle) Framework.security.doPrivileged(137, fileName, new Boolean(inMainStorage), AccessController.getContext(), null);
			}
			catch (final Exception e)
			{
				// IllegalStateException, SecurityException and BundleException pass through
				// unchanged; any other Exception is wrapped below, while Errors are not caught and
				// propagate as they are.
				if (e instanceof IllegalStateException)
				{
					throw (IllegalStateException) e;
				}

				if (e instanceof SecurityException)
				{
					throw (SecurityException) e;
				}

				if (e instanceof BundleException)
				{
					throw (BundleException) e;
				}

				// The wrapper keeps the original as its cause and puts its toString in the
				// message, e.g. "Can't Install: java.lang.NullPointerException".
				throw new BundleException(NLS.fmt("Can't Install: {0}", e.toString()), e);
			}
		}
		finally
		{
			// markCurrent0 may return null, in which case there is nothing to unmark; every public
			// method that marks the thread closes with this same guard, so unmarking happens on
			// normal return and on exceptions alike.
			if (cur != null)
			{
				PrivThManagerImpl.unmark0(cur);
			}
		}
	}

	/**
	 * Runs the install inline and returns the Bundle from Framework.bundles.installBundle; context
	 * is passed straight through and is null on the direct path from the public method.
	 */
	protected Bundle installBundleFromFile0(final String fileName, final boolean inMainStorage, Object context) throws BundleException
	{
		// The clock is read only when fwaccess logging is on; the elapsed ticks are logged only
		// when FWLog.LVL is also at least 4, a gate every timed method in this class repeats.
		long start = FWLog.fwaccess ? Time.getTick() : 0;
		// fileName fills the location slot, no stream or separate file name is given, and
		// inMainStorage is passed straight through as the fifth argument.
		final Bundle b = Framework.bundles.installBundle(fileName, null, null, true, inMainStorage, null, false, context);

		if ((FWLog.LVL >= 4) && FWLog.fwaccess)
		{
			FWLog.instance.debug(0L, NLS.fmt("[Framework Access Service] Installing bundle from file: {0} -> {1}", fileName, String.valueOf(Time.getTick() - start)), null);
		}

		return b;
	}

	/**
	 * Variant that installs under an explicit location string while the content comes from
	 * fileName; its thread marking, privileged dispatch and exception mapping match the other file
	 * install.
	 */
	public final Bundle installBundleFromFile(String location, final String fileName) throws BundleException
	{
		Thread cur = PrivThManagerImpl.markCurrent0();

		try
		{
			if (!Framework.useDoPrivileged)
			{
				return installBundleFromFile0(location, fileName, null);
			}

			try
			{
				// Uses its own fixed integer and passes location and fileName as two separate
				// arguments, followed by the caller's context.
				return (Bundle) Framework.security.doPrivileged(138, location, fileName, AccessController.getContext(), null);
			}
			catch (final Exception e)
			{
				if (e instanceof IllegalStateException)
				{
					throw (IllegalStateException) e;
				}

				if (e instanceof SecurityException)
				{
					throw (SecurityException) e;
				}

				if (e instanceof BundleException)
				{
					throw (BundleException) e;
				}

				throw new BundleException(NLS.fmt("Can't Install: {0}", e.toString()), e);
			}
		}
		finally
		{
			if (cur != null)
			{
				PrivThManagerImpl.unmark0(cur);
			}
		}
	}

	/**
	 * Unlike the other file install, location and fileName travel in separate slots and the fifth
	 * argument is fixed at true where the other overload passes inMainStorage; the debug line
	 * reports the location, not the file name.
	 */
	protected Bundle installBundleFromFile0(final String location, final String fileName, Object context) throws BundleException
	{
		long start = FWLog.fwaccess ? Time.getTick() : 0;

		final Bundle b = Framework.bundles.installBundle(location, null, fileName, true, true, null, false, context);

		if ((FWLog.LVL >= 4) && FWLog.fwaccess)
		{
			FWLog.instance.debug(0L, NLS.fmt("[Framework Access Service] Installing bundle from file: {0} -> {1}", location, String.valueOf(Time.getTick() - start)), null);
		}

		return b;
	}

	/**
	 * Installs a bundle read from a stream into a given storage root; exceptions from the
	 * privileged path are mapped exactly as in installBundleFromFile.
	 */
	public final Bundle installBundleInSpecificStorage(final String storageRoot, String location, final InputStream in, final boolean setSymbolicName) throws BundleException
	{
		Thread cur = PrivThManagerImpl.markCurrent0();

		try
		{
			if (!Framework.useDoPrivileged)
			{
				return installBundleInSpecificStorage0(storageRoot, location, in, setSymbolicName, null);
			}

			try
			{
				return (Bundle) Framework.security.doPrivileged(139, storageRoot, location, in, new Boolean(setSymbolicName), AccessController.getContext(), null);
			}
			catch (final Exception e)
			{
				if (e instanceof IllegalStateException)
				{
					throw (IllegalStateException) e;
				}

				if (e instanceof SecurityException)
				{
					throw (SecurityException) e;
				}

				if (e instanceof BundleException)
				{
					throw (BundleException) e;
				}

				throw new BundleException(NLS.fmt("Can't Install: {0}", e.toString()), e);
			}
		}
		finally
		{
			if (cur != null)
			{
				PrivThManagerImpl.unmark0(cur);
			}
		}
	}

	/**
	 * Validates the stream and the location, optionally rewrites the location, then installs; both
	 * checks throw BundleException before installBundle is reached, the null stream check first.
	 */
	protected Bundle installBundleInSpecificStorage0(String storageRoot, String location, final InputStream in, final boolean setSymbolicName, Object context) throws BundleException
	{
		long start = FWLog.fwaccess ? Time.getTick() : 0;

		if (in == null)
		{
			throw new BundleException("Stream is null", 0);
		}

		// A location that is null, empty or only whitespace, such as "  ", is rejected; the
		// message formats the raw value.
		if ((location == null) || (location.trim().length() == 0))
		{
			throw new BundleException(NLS.fmt("Invalid location {0}", location), 0);
		}

		// With setSymbolicName the location is cut to the part after its last slash or backslash,
		// whichever comes later, and prefixed with the storage root and '/'. For location
		// C:\in\app.jar (last backslash at index 5) and root /media/sd the result is
		// /media/sd/app.jar; with no separator the whole location is kept, and a null root leaves
		// only the leading '/', as in /app.jar.
		if (setSymbolicName)
		{
			int index = location.lastIndexOf('/');
			int index_1 = location.lastIndexOf('\\');
			index = index_1 > index ? index_1 : index;
			location = (storageRoot == null ? "" : storageRoot) + '/' + (index == -1 ? location : location.substring(index + 1));
		}

		// The stream goes in the second slot with no file name, the fourth argument is false where
		// the file installs pass true, and the fifth is true only when no storage root is given.
		final Bundle b = Framework.bundles.installBundle(location, in, null, false, storageRoot == null, storageRoot, setSymbolicName, context);

		if ((FWLog.LVL >= 4) && FWLog.fwaccess)
		{
			FWLog.instance.debug(0L, NLS.fmt("[Framework Access Service] Installing bundle in specific storage took: {0} -> {1}", location, String.valueOf(Time.getTick() - start)), null);
		}

		return b;
	}

	/**
	 * Returns the roots straight from Framework.storage; there is no doPrivileged branch here,
	 * only the thread marking.
	 */
	public final String[] getStorageRoots()
	{
		Thread cur = PrivThManagerImpl.markCurrent0();

		try
		{
			return Framework.storage.getStorageRoots();
		}
		finally
		{
			if (cur != null)
			{
				PrivThManagerImpl.unmark0(cur);
			}
		}
	}

	/**
	 * Delegates without marking the thread and without doPrivileged.
	 */
	public final long getLastMountTime(final String storageRoot)
	{
		return Framework.storage.getLastMountTime(storageRoot);
	}

	/**
	 * Lists installed bundles whose storage lies in the given root. The privileged call passes no
	 * caller context, and any exception there is logged when FWLog.LVL is at least 2 and turned
	 * into null, so null can stand for a failure as well as an unknown root.
	 */
	public final Bundle[] getBundlesInRoot(final String storageRoot)
	{
		Thread cur = PrivThManagerImpl.markCurrent0();

		try
		{
			if (!Framework.useDoPrivileged)
			{
				return getBundlesInRoot0(storageRoot);
			}

			try
			{
				return (Bundle[]) Framework.security.doPrivileged(119, storageRoot, null, null, null);
			}
			catch (final Exception e)
			{
				if (FWLog.LVL >= 2)
				{
					FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
				}

				return null;
			}
		}
		finally
		{
			if (cur != null)
			{
				PrivThManagerImpl.unmark0(cur);
			}
		}
	}

	/**
	 * Returns null when the root is not among Framework.storage.getStorageRoots even after
	 * canonicalising; otherwise it returns an array, possibly empty, of bundles whose storageInfo
	 * lies in that root.
	 */
	protected Bundle[] getBundlesInRoot0(String storageRoot)
	{
		String[] roots = Framework.storage.getStorageRoots();

		// retry with the canonical form of the path
		if (!contains(roots, storageRoot))
		{
			// getBundleRootPath appends the platform separator, so "/mnt/sd" becomes "/mnt/sd/" or
			// its canonical form; contains compares with equals, so a root only matches when
			// spelled exactly the same way.
			storageRoot = getBundleRootPath(storageRoot);
		}

		if (!contains(roots, storageRoot))
		{
			return null;
		}

		Object[] value = null;

		// Only the reference to the values array is taken under the Framework.bundles lock; the
		// scan below reads that array without the lock, and empty slots are skipped by the null
		// test.
		synchronized (Framework.bundles)
		{
			value = Framework.bundles.getAllBundles().values;
		}

		final Vector tmp = new Vector(value.length);

		for (int i = 0; i < value.length; i++)
		{
			BundleImpl b = (BundleImpl) value[i];

			if ((b != null) && Framework.storage.isBundleInStorageRoot(b.storageInfo, storageRoot))
			{
				tmp.addElement(b);
			}
		}

		final Bundle[] ret = new Bundle[tmp.size()];
		// copyInto keeps the scan order of the bundle table in the result array.
		tmp.copyInto(ret);
		return ret;
	}

	/**
	 * Updates a bundle from a URL. useStorage is forced to false when Framework.keepDF is set;
	 * only this overload does that, the stream overload passes useStorage unchanged. Both
	 * overloads use the same fixed integer for doPrivileged, this one with a null stream, and
	 * report any failure that is not a BundleException as a BundleException whose cause is the
	 * original.
	 */
	public final void updateBundle(final Bundle b, final String url, boolean useStorage, final PrintStream ps) throws BundleException
	{
		useStorage = useStorage && !Framework.keepDF;

		Thread cur = PrivThManagerImpl.markCurrent0();

		try
		{
			if (Framework.useDoPrivileged)
			{
				try
				{
					Framework.security.doPrivileged(118, b, null, url, new Boolean(useStorage), ps, AccessController.getContext());
				}
				catch (Exception e)
				{
					if (e instanceof BundleException)
					{
						throw (BundleException) e;
					}

					throw new BundleException("Error while updating bundle!", e);
				}
			}
			else
			{
				// The direct path calls the six-argument updateBundle with a null stream and a
				// null context.
				updateBundle(b, null, url, useStorage, ps, null);
			}
		}
		finally
		{
			if (cur != null)
			{
				PrivThManagerImpl.unmark0(cur);
			}
		}
	}

	/**
	 * Stream variant of the update; it leaves useStorage as given even when Framework.keepDF is
	 * set, and wraps non-BundleException failures the same way.
	 */
	public final void updateBundle(final Bundle b, final InputStream is, final String url, boolean useStorage, final PrintStream ps) throws BundleException
	{
		Thread cur = PrivThManagerImpl.markCurrent0();

		try
		{
			if (Framework.useDoPrivileged)
			{
				try
				{
					Framework.security.doPrivileged(118, b, is, url, new Boolean(useStorage), ps, AccessController.getContext());
				}
				catch (Exception e)
				{
					if (e instanceof BundleException)
					{
						throw (BundleException) e;
					}

					throw new BundleException("Error while updating bundle!", e);
				}
			}
			else
			{
				updateBundle(b, is, url, useStorage, ps, null);
			}
		}
		finally
		{
			if (cur != null)
			{
				PrivThManagerImpl.unmark0(cur);
			}
		}
	}

	/**
	 * Performs the update inline. The bundle must be a BundleImpl, so any other implementation
	 * fails with ClassCastException on the cast; the [BEGIN] and [END] debug lines bracket the
	 * call to update.
	 */
	protected void updateBundle(final Bundle bundle, final InputStream is, final String url, final boolean useStorage, final PrintStream ps, Object context) throws BundleException
	{
		final BundleImpl b = (BundleImpl) bundle;
		long start = 0;

		if ((FWLog.LVL >= 4) && FWLog.fwaccess)
		{
			start = Time.getTick();
			FWLog.instance.debug(0L, NLS.fmt("[Framework Access Service] [BEGIN] Updating bundle: {0}", b.location), null);
		}

		// A null url falls back to the bundle's own location; the fixed integer 2 and the context
		// go straight to update.
		b.update(is, url == null ? b.location : url, useStorage, 2, context);

		// The confirmation is printed only after update returns normally, e.g. "Bundle with ID 12
		// was updated."; a null ps just skips it.
		if (ps != null)
		{
			ps.println(NLS.fmt("Bundle with ID {0} was updated.", Long.toString(b.bid)));
		}

		if ((FWLog.LVL >= 4) && FWLog.fwaccess)
		{
			FWLog.instance.debug(0L, NLS.fmt("[Framework Access Service] [END] Updating bundle: {0}->{1}", b.location, Long.toString(Time.getTick() - start)), null);
		}
	}

	/**
	 * Tells storage that a directory was plugged in or removed. Errors on the privileged path are
	 * logged and swallowed, so the caller gets no signal of failure there, while the direct path
	 * lets unchecked exceptions from Framework.storage propagate.
	 */
	public final void storageDirStateChanged(final String dirName, final boolean isPlugged)
	{
		Thread cur = PrivThManagerImpl.markCurrent0();

		try
		{
			if (Framework.useDoPrivileged)
			{
				try
				{
					Framework.security.doPrivileged(120, dirName, new Boolean(isPlugged), null, null);
				}
				catch (final Exception e)
				{
					if (FWLog.LVL >= 2)
					{
						FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
					}
				}
			}
			else
			{
				storageDirStateChanged0(dirName, isPlugged);
			}
		}
		finally
		{
			if (cur != null)
			{
				PrivThManagerImpl.unmark0(cur);
			}
		}
	}

	protected void storageDirStateChanged0(final String dirName, final boolean isPlugged)
	{
		long start = FWLog.fwaccess ? Time.getTick() : 0;

		Framework.storage.dirStateChanged(dirName, isPlugged);

		if ((FWLog.LVL >= 4) && FWLog.fwaccess)
		{
			FWLog.instance.debug(0L, NLS.fmt("[Framework Access Service] NotificatIon for additional storage partition: {0} -> {1}", dirName, String.valueOf(Time.getTick() - start)), null);
		}
	}

	/**
	 * Clears storage garbage and prints a report to ps; as with storageDirStateChanged, no caller
	 * context is passed and privileged failures are only logged.
	 */
	public final void clearStorageGarbage(final PrintStream ps)
	{
		Thread cur = PrivThManagerImpl.markCurrent0();

		try
		{
			if (Framework.useDoPrivileged)
			{
				try
				{
					Framework.security.doPrivileged(243, ps, null, null, null);
				}
				catch (final Exception e)
				{
					if (FWLog.LVL >= 2)
					{
						FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
					}
				}
			}
			else
			{
				clearStorageGarbage0(ps);
			}
		}
		finally
		{
			if (cur != null)
			{
				PrivThManagerImpl.unmark0(cur);
			}
		}
	}

	protected void clearStorageGarbage0(final PrintStream ps)
	{
		long start = FWLog.fwaccess ? Time.getTick() : 0;

		// System.gc is only a request to the JVM; it is issued twice before clearGarbage, with no
		// guarantee that collection has finished when clearGarbage runs.
		System.gc();
		System.gc();
		final String[] res = Framework.storage.clearGarbage();

		// A null or an empty result both print "No Storage garbage"; otherwise the count comes
		// first, then one line per entry, e.g. "Storage garbage size is: 2" followed by both
		// names. ps is used on every path and must not be null.
		if ((res == null) || (res.length == 0))
		{
			ps.println("No Storage garbage");
		}
		else
		{
			ps.print("Storage garbage size is: ");
			ps.println(res.length);

			for (int i = 0; i < res.length; i++)
			{
				ps.println(res[i]);
			}
		}

		if ((FWLog.LVL >= 4) && FWLog.fwaccess)
		{
			FWLog.instance.debug(0L, NLS.fmt("[Framework Access Service] Clearing storage garbage: {0}", String.valueOf(Time.getTick() - start)), null);
		}
	}

	/**
	 * Returns a string URL for the local file behind url. IOException from the privileged path is
	 * rethrown, other exceptions become null after logging, and the direct path propagates
	 * whatever getFileUrl0 throws.
	 */
	public final String getFileUrl(final URL url) throws IOException
	{
		Thread cur = PrivThManagerImpl.markCurrent0();

		try
		{
			if (!Framework.useDoPrivileged)
			{
				return getFileUrl0(url, null);
			}

			try
			{
				return (String) Framework.security.doPrivileged(259, url, AccessController.getContext(), null, null);
			}
			catch (final Exception e)
			{
				if (e instanceof IOException)
				{
					throw (IOException) e;
				}

				if (FWLog.LVL >= 2)
				{
					FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
				}

				return null;
			}
		}
		finally
		{
			if (cur != null)
			{
				PrivThManagerImpl.unmark0(cur);
			}
		}
	}

	/**
	 * The connection comes from PURLStreamHandler.openConnection0 with true and the given context
	 * and must be a PURLConnection, or the cast throws ClassCastException.
	 */
	protected String getFileUrl0(final URL url, Object context) throws IOException
	{
		final PURLConnection pconn = (PURLConnection) PURLStreamHandler.openConnection0(url, true, context);

		// With a file, the result is "file:" plus its absolute path with the platform separator
		// turned into '/', e.g. C:\b\x.jar gives "file:C:/b/x.jar"; on '/' platforms the path is
		// used as is. Without a file it builds a jar URL from the zip's toString and the entry
		// name, e.g. "jar:file:/s/a.jar!/res/i.png", ending at "!/" when entry is null.
		return pconn.file == null
			? "jar:file:" + pconn.zip.toString() + "!/" + (pconn.entry == null ? "" : ((PZipEntry) pconn.entry).getName())
			: "file:" + (File.separatorChar == '/'
				? pconn.file.getAbsolutePath()
				: pconn.file.getAbsolutePath().replace(File.separatorChar, '/'));
	}

	/**
	 * Reads the static PackagesManager.rstamp directly, with no thread marking or locking.
	 */
	public final int getFrameworkStateStamp()
	{
		return PackagesManager.rstamp;
	}

	/**
	 * Calls storePackageInfo with -1, false and two nulls inline on the caller's thread, without
	 * doPrivileged or thread marking.
	 */
	public final void storeResolveInfo()
	{
		Framework.packages.storePackageInfo(-1, false, null, null);
	}

	/**
	 * Single lock for the three static property fields below; every method touching them
	 * synchronizes on it, and being static the state is shared by all instances of this class.
	 */
	private static Object synch = new Object();
	/**
	 * Properties recorded by persist during this run, mapping a bundle symbolic name to an inner
	 * dictionary of key to value; null until the first persist.
	 */
	private static ExternalizableDictionary propertiesNew;
	/**
	 * Properties read back from PROPERTIES_SET on a restart; getProperty, propertyKeys and
	 * propertyElements read only this dictionary, never propertiesNew.
	 */
	private static ExternalizableDictionary propertiesOld;
	/**
	 * A relative file name, so java.io.File resolves it against the JVM's working directory.
	 */
	private final static File PROPERTIES_SET = new File("properties.set");

	/**
	 * Records a key and value for a bundle so they survive a framework restart. It fails fast with
	 * IllegalStateException when Framework.restartManager is null, before the thread is marked.
	 * With security on and initialised, a write PropertyPermission for key is checked before
	 * either branch runs and outside the catch below.
	 */
	public final void persist(final String symbolicName, final String key, final String value)
	{
		if (Framework.restartManager == null)
		{
			throw new IllegalStateException("Restart Manager service is not available!");
		}

		Thread cur = PrivThManagerImpl.markCurrent0();

		try
		{
			if (Framework.useSecurity && Framework.security_init)
			{
				Framework.security.checkPermission(new PropertyPermission(key, "write"), null);
			}

			if (Framework.useDoPrivileged)
			{
				try
				{
					// Failures inside the privileged call are logged when FWLog.LVL is at least 2
					// and are not reported to the caller.
					Framework.security.doPrivileged(283, symbolicName, key, value, null);
				}
				catch (final Exception e)
				{
					if (FWLog.LVL >= 2)
					{
						FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
					}
				}
			}
			else
			{
				persist0(symbolicName, key, value);
			}
		}
		finally
		{
			if (cur != null)
			{
				PrivThManagerImpl.unmark0(cur);
			}
		}
	}

	/**
	 * Adds key and value to propertiesNew under synch, creating the outer dictionary on first use
	 * and one inner dictionary per symbolic name. Storing the same key twice keeps the later
	 * value: persist("a", "k", "1") then persist("a", "k", "2") leaves k mapped to "2" for bundle
	 * a.
	 */
	void persist0(final String symbolicName, final String key, final String value)
	{
		synchronized (synch)
		{
			if (propertiesNew == null)
			{
				propertiesNew = new ExternalizableDictionary(5);
			}

			Dictionary props = (Dictionary) propertiesNew.get(symbolicName);

			if (props == null)
			{
				props = new ExternalizableDictionary(3);

				props.put(key, value);

				propertiesNew.put(symbolicName, props);
			}
			else
			{
				props.put(key, value);
			}
		}
	}

	/**
	 * Always drops propertiesOld first. With nothing persisted it stops there; on a restart it
	 * writes propertiesNew to PROPERTIES_SET, logging any Throwable at FWLog.LVL 1 or above
	 * instead of rethrowing; on a normal stop it discards propertiesNew and logs that the values
	 * are lost.
	 */
	void storeProperties()
	{
		synchronized (synch)
		{
			propertiesOld = null;

			if (propertiesNew == null)
			{
				return;
			}

			// After a successful write propertiesNew stays in memory; only the non-restart branch
			// clears it.
			if (Framework.restart)
			{
				try
				{
					OutputStream os = new FileOutputStream(PROPERTIES_SET);
					propertiesNew.writeObject(os);
					os.close();
				}
				catch (Throwable t)
				{
					if (FWLog.LVL >= 1)
					{
						FWLog.instance.error(0L, NLS.fmt("Error occurred while storing bundle properties before restart : {0}", t.getMessage()), t);
					}
				}
			}
			else
			{
				propertiesNew = null;

				if (FWLog.LVL >= 3)
				{
					FWLog.instance.info(0L, "The framework is stopping normally. All information persisted by FrameworkAccess.persist() will be lost.");
				}
			}
		}
	}

	/**
	 * Reads PROPERTIES_SET back into propertiesOld, but only when Framework.restart is set. The
	 * finally block deletes the file whenever it existed, whether the read succeeded, failed or
	 * was skipped, so a saved set is consumed by the first load after it was written.
	 */
	void loadProperties()
	{
		synchronized (synch)
		{
			if (!PROPERTIES_SET.exists())
			{
				return;
			}

			try
			{
				if (Framework.restart)
				{
					InputStream is = new FileInputStream(PROPERTIES_SET);
					// A fresh dictionary replaces any earlier propertiesOld before readObject
					// fills it; if readObject throws, propertiesOld keeps whatever that dictionary
					// holds at that point.
					propertiesOld = new ExternalizableDictionary();
					propertiesOld.readObject(is);
					is.close();
				}
			}
			catch (Throwable t)
			{
				if (FWLog.LVL >= 1)
				{
					FWLog.instance.error(0L, NLS.fmt("Error occurred while loading bundle properties after restart : {0}", t.getMessage()), t);
				}
			}
			finally
			{
				PROPERTIES_SET.delete();
			}
		}
	}

	/**
	 * Looks up a value saved before the last restart; null when nothing was loaded, the bundle has
	 * no entry or the key is absent. Values stored by persist in the current run are not visible
	 * here.
	 */
	String getProperty(final String symbolicName, final Object key)
	{
		synchronized (synch)
		{
			String v = null;

			if (propertiesOld != null)
			{
				Dictionary props = (Dictionary) propertiesOld.get(symbolicName);

				if (props != null)
				{
					v = (String) props.get(key);
				}
			}

			return v;
		}
	}

	/**
	 * Returns an Enumeration over the keys loaded for the bundle, or null in the same cases as
	 * getProperty; the caller walks it after the lock is released.
	 */
	Enumeration propertyKeys(final String symbolicName)
	{
		synchronized (synch)
		{
			Enumeration v = null;

			if (propertiesOld != null)
			{
				Dictionary props = (Dictionary) propertiesOld.get(symbolicName);

				if (props != null)
				{
					v = props.keys();
				}
			}

			return v;
		}
	}

	/**
	 * Same lookup as propertyKeys, but enumerates the values of the bundle's loaded properties.
	 */
	Enumeration propertyElements(final String symbolicName)
	{
		synchronized (synch)
		{
			Enumeration v = null;

			if (propertiesOld != null)
			{
				Dictionary props = (Dictionary) propertiesOld.get(symbolicName);

				if (props != null)
				{
					v = props.elements();
				}
			}

			return v;
		}
	}

	/**
	 * Reports the lazy flag of the service's registration; references of any other class, and
	 * null, give false without error.
	 */
	public final boolean isLazyServiceReferenced(final ServiceReference ref)
	{
		Thread cur = PrivThManagerImpl.markCurrent0();

		try
		{
			long start = FWLog.fwaccess ? Time.getTick() : 0;
			boolean res = false;

			if (ref instanceof ServiceReferenceImpl)
			{
				ServiceRegistrationImpl reg = ((ServiceReferenceImpl) ref).reg;
				res = reg.lazy;
			}

			if ((FWLog.LVL >= 4) && FWLog.fwaccess)
			{
				FWLog.instance.debug(0L, NLS.fmt("[Framework Access Service] Checking for a lazy service: {0 }-> {1}", ref, String.valueOf(Time.getTick() - start)), null);
			}

			return res;
		}
		finally
		{
			if (cur != null)
			{
				PrivThManagerImpl.unmark0(cur);
			}
		}
	}

	/**
	 * Bundles that are not BundleImpl, including null, report 0; a BundleImpl answers through its
	 * own getLazyState.
	 */
	public final int getLazyState(final Bundle b)
	{
		Thread cur = PrivThManagerImpl.markCurrent0();

		try
		{
			if ((FWLog.LVL >= 4) && FWLog.fwaccess)
			{
				FWLog.instance.debug(0L, NLS.fmt("[Framework Access Service] Obtaining lazy state for bundle {0}", b), null);
			}

			return (b instanceof BundleImpl) ? ((BundleImpl) b).getLazyState() : 0;
		}
		finally
		{
			if (cur != null)
			{
				PrivThManagerImpl.unmark0(cur);
			}
		}
	}

	/**
	 * Starts the bundle with the OSGi Bundle.START_ACTIVATION_POLICY option so its declared
	 * activation policy applies; exceptions from start reach the caller unchanged.
	 */
	public final void startLazy(final Bundle b) throws BundleException
	{
		Thread cur = PrivThManagerImpl.markCurrent0();

		try
		{
			b.start(Bundle.START_ACTIVATION_POLICY);
		}
		finally
		{
			if (cur != null)
			{
				PrivThManagerImpl.unmark0(cur);
			}
		}
	}

	/**
	 * Opens a resource of the bundle as a stream. On the privileged path IllegalStateException is
	 * rethrown and any other exception is logged and mapped to null, so a null result may also
	 * stand for a failure.
	 */
	public final InputStream getResource(final Bundle bundle, final String name)
	{
		Thread cur = PrivThManagerImpl.markCurrent0();

		try
		{
			if (!Framework.useDoPrivileged)
			{
				return getResource0(bundle, name, null);
			}

			try
			{
				return (InputStream) Framework.security.doPrivileged(251, bundle, name, AccessController.getContext(), null);
			}
			catch (final Exception e)
			{
				if (e instanceof IllegalStateException)
				{
					throw (IllegalStateException) e;
				}

				if (FWLog.LVL >= 2)
				{
					FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
				}

				return null;
			}
		}
		finally
		{
			if (cur != null)
			{
				PrivThManagerImpl.unmark0(cur);
			}
		}
	}

	protected InputStream getResource0(final Bundle bundle, final String name, Object context)
	{
		long start = FWLog.fwaccess ? Time.getTick() : 0;
		// The system bundle is matched by identity and answered by Framework.systemBundle itself;
		// every other bundle is cast to BundleImpl, so a foreign Bundle implementation throws
		// ClassCastException.
		final InputStream is = (bundle == Framework.systemBundle)
			? Framework.systemBundle.getResourceFA(name, context)
			: ((BundleImpl) bundle).getResourceFA(name, context);

		if ((FWLog.LVL >= 4) && FWLog.fwaccess)
		{
			FWLog.instance.debug(0L, NLS.fmt("[Framework Access Service] Obtaining resource: {0} for {1} took {2}", name, bundle, String.valueOf(Time.getTick() - start)), null);
		}

		return is;
	}

	/**
	 * Opens an entry of the bundle as a stream, with the same exception mapping as getResource;
	 * the privileged call receives only the bundle, the name and the caller's context.
	 */
	public final InputStream getEntry(final Bundle bundle, final String name, final String cname)
	{
		Thread cur = PrivThManagerImpl.markCurrent0();

		try
		{
			if (!Framework.useDoPrivileged)
			{
				return getEntry0(bundle, name, null);
			}

			try
			{
				return (InputStream) Framework.security.doPrivileged(249, bundle, name, AccessController.getContext(), null);
			}
			catch (final Exception e)
			{
				if (e instanceof IllegalStateException)
				{
					throw (IllegalStateException) e;
				}

				if (FWLog.LVL >= 2)
				{
					FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
				}

				return null;
			}
		}
		finally
		{
			if (cur != null)
			{
				PrivThManagerImpl.unmark0(cur);
			}
		}
	}

	protected InputStream getEntry0(final Bundle bundle, final String name, Object context)
	{
		long start = FWLog.fwaccess ? Time.getTick() : 0;
		// The system bundle yields null here; any other bundle calls getEntryFA with true and the
		// context.
		final InputStream is = (bundle == Framework.systemBundle) ? null : ((BundleImpl) bundle).getEntryFA(name, true, context);

		if ((FWLog.LVL >= 4) && FWLog.fwaccess)
		{
			FWLog.instance.debug(0L, NLS.fmt("[Framework Access Service] Obtaining entry: {0} for {1} took {2}", name, bundle, String.valueOf(Time.getTick() - start)), null);
		}

		return is;
	}

	/**
	 * Returns the bundle's context without doPrivileged. Bundle id 0 maps to
	 * BundleContextImpl.nullCtx; any other bundle must be a BundleImpl, and a null bundle fails
	 * with NullPointerException at getBundleId.
	 */
	public final BundleContext getBundleContext(final Bundle b)
	{
		Thread cur = PrivThManagerImpl.markCurrent0();

		try
		{
			if ((FWLog.LVL >= 4) && FWLog.fwaccess)
			{
				FWLog.instance.debug(0L, NLS.fmt("[Framework Access Service] Obtaining bundle context for bundle: {0}", b), null);
			}

			return (b.getBundleId() == 0) ? BundleContextImpl.nullCtx : ((BundleImpl) b).bundleCtx;
		}
		finally
		{
			if (cur != null)
			{
				PrivThManagerImpl.unmark0(cur);
			}
		}
	}

	/**
	 * Finds the bundles whose manifest carries the header named by cachedKey. The privileged call
	 * passes this instance with the key and no caller context, and errors there are logged and
	 * give null.
	 */
	public final Bundle[] getBundles(final String cachedKey)
	{
		Thread cur = PrivThManagerImpl.markCurrent0();

		try
		{
			if (!Framework.useDoPrivileged)
			{
				return getBundles0(cachedKey);
			}

			try
			{
				return (Bundle[]) Framework.security.doPrivileged(248, this, cachedKey, null, null);
			}
			catch (final Exception e)
			{
				if (FWLog.LVL >= 2)
				{
					FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
				}

				return null;
			}
		}
		finally
		{
			if (cur != null)
			{
				PrivThManagerImpl.unmark0(cur);
			}
		}
	}

	/**
	 * Returns null rather than an empty array when no bundle carries the header; a null key fails
	 * with NullPointerException at intern.
	 */
	protected Bundle[] getBundles0(String cachedKey)
	{
		long start = FWLog.fwaccess ? Time.getTick() : 0;
		// Interning lets the loop below compare with Framework.cacheHeaders by ==; a match is
		// found only when the array holds that same interned String instance.
		cachedKey = cachedKey.intern();

		final Vector bundles = new Vector(3);
		int cached = -1;

		// cached becomes the index of the header in Framework.cacheHeaders, or stays -1 when the
		// header is not there or no cache exists.
		if (Framework.cacheHeaders != null)
		{
			for (int i = 0; i < Framework.cacheHeaders.length; i++)
			{
				if (Framework.cacheHeaders[i] == cachedKey)
				{
					cached = i;
					break;
				}
			}
		}

		synchronized (Framework.bundles)
		{
			HashLongObjNS bundlesTr = Framework.bundles.getAllBundles();

			// The loop runs to keys.length and reads values at the same index; slots whose value
			// is null are skipped.
			for (int i = 0; i < bundlesTr.keys.length; i++)
			{
				BundleImpl b = (BundleImpl) bundlesTr.values[i];

				if (b != null)
				{
					if (cached != -1)
					{
						// Bit i of cachedHeaders marks a bundle that has cached header i; for a
						// header at index 3 the mask is 1 << 3 = 8. Cached headers are decided
						// from the bitmask alone, without reading the manifest.
						if ((b.cachedHeaders & (1 << cached)) != 0)
						{
							bundles.addElement(b);
						}
					}
					else
					{
						// Uncached headers are checked by reading each bundle's headers; the
						// (String) null cast selects the OSGi getHeaders overload that takes a
						// locale string.
						if (b.getHeaders((String) null).get(cachedKey) != null)
						{
							bundles.addElement(b);
						}
					}
				}
			}
		}

		Bundle[] res = null;

		if (bundles.size() != 0)
		{
			res = new Bundle[bundles.size()];
			bundles.copyInto(res);
		}

		if ((FWLog.LVL >= 4) && FWLog.fwaccess)
		{
			FWLog.instance.debug(0L, NLS.fmt("[Framework Access Service] Obtaining bundles with manifest header: {0} took {1}", cachedKey, String.valueOf(Time.getTick() - start)), null);
		}

		return res;
	}

	/**
	 * Turns a path into the form storage roots are compared in: the canonical path plus a trailing
	 * separator, e.g. "data/../sd" under /opt becomes "/opt/sd/". When canonicalisation throws
	 * IOException the absolute path is used instead, still with the separator appended.
	 */
	private final static String getBundleRootPath(String path)
	{
		final File file = new File(path);

		try
		{
			return file.getCanonicalPath() + File.separator;
		}
		catch (IOException e)
		{
			return file.getAbsolutePath() + File.separator;
		}
	}

	/**
	 * Finds a bundle by its location; the privileged call passes no caller context and failures
	 * are logged and mapped to null.
	 */
	public final Bundle getBundle(final String location)
	{
		Thread cur = PrivThManagerImpl.markCurrent0();

		try
		{
			if (!Framework.useDoPrivileged)
			{
				return getBundle0(location);
			}

			try
			{
				return (Bundle) Framework.security.doPrivileged(246, location, null, null, null);
			}
			catch (final Exception e)
			{
				if (FWLog.LVL >= 2)
				{
					FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
				}

				return null;
			}
		}
		finally
		{
			if (cur != null)
			{
				PrivThManagerImpl.unmark0(cur);
			}
		}
	}

	protected Bundle getBundle0(final String location)
	{
		long start = FWLog.fwaccess ? Time.getTick() : 0;
		Bundle bundle = null;

		// The exact string "System Bundle" returns Framework.systemBundle without a scan; any
		// other location is compared with equals against each installed bundle under the
		// Framework.bundles lock, and the first match wins. An unmatched or null location gives
		// null.
		if (!"System Bundle".equals(location))
		{
			synchronized (Framework.bundles)
			{
				HashLongObjNS bundlesTr = Framework.bundles.getAllBundles();

				for (int i = 0; i < bundlesTr.keys.length; i++)
				{
					Bundle b = (Bundle) bundlesTr.values[i];

					if ((b != null) && b.getLocation().equals(location))
					{
						bundle = b;
						break;
					}
				}
			}
		}
		else
		{
			bundle = Framework.systemBundle;
		}

		if ((FWLog.LVL >= 4) && FWLog.fwaccess)
		{
			FWLog.instance.debug(0L, NLS.fmt("[Framework Access Service] Obtaining bundle with location: {0} took {1}", location, String.valueOf(Time.getTick() - start)), null);
		}

		return bundle;
	}

	/**
	 * Returns the path of the file behind the bundle's archive, or null after a logged failure on
	 * the privileged path.
	 */
	public final String getBundleFilePath(final Bundle bundle)
	{
		Thread cur = PrivThManagerImpl.markCurrent0();

		try
		{
			if (!Framework.useDoPrivileged)
			{
				return getBundleFilePath0(bundle);
			}

			try
			{
				return (String) Framework.security.doPrivileged(247, bundle, null, null, null);
			}
			catch (final Exception e)
			{
				if (FWLog.LVL >= 2)
				{
					FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
				}

				return null;
			}
		}
		finally
		{
			if (cur != null)
			{
				PrivThManagerImpl.unmark0(cur);
			}
		}
	}

	protected String getBundleFilePath0(final Bundle bundle)
	{
		// The bundle must be a BundleImpl. A null archive name is returned as is, and the warning
		// about it is logged only with fwaccess on and FWLog.LVL at least 4.
		String filePath = ((BundleImpl) bundle).archive.getArchiveName();

		if ((filePath == null) && (FWLog.LVL >= 4) && FWLog.fwaccess)
		{
			FWLog.instance.warning(0L, NLS.fmt("FilePath not found for bundle: {0}", bundle.getSymbolicName()), null);
		}

		return filePath;
	}

	/**
	 * Lets the bundle import any package dynamically by appending a wildcard entry to its loader's
	 * dynamic imports. The system bundle and bundles that are not BundleImpl are rejected with
	 * IllegalArgumentException before the permission check, and no thread marking or doPrivileged
	 * is used.
	 */
	public final void setDynamicImportAll(final Bundle b)
	{
		if (b.getBundleId() == 0)
		{
			throw new IllegalArgumentException("Dynamic Import not allowed for the System Bundle");
		}

		if (!(b instanceof BundleImpl))
		{
			throw new IllegalArgumentException();
		}

		BundleImpl bundle = (BundleImpl) b;

		if (Framework.useSecurity)
		{
			Framework.security.checkAdminPermission(bundle, "class");
		}

		synchronized (bundle.synch)
		{
			// The loader is read only after waitForStateChange(true, true) returns, while
			// bundle.synch is still held.
			bundle.waitForStateChange(true, true);

			BundleLoader loader = bundle.loader;
			// The entry has an empty name with wildcard and dyn set. Each call appends a new entry
			// even if one is already there, so two calls leave two wildcard entries.
			UnresolvedImportInfo info = new UnresolvedImportInfo(loader);
			info.name = "";
			info.wildcard = true;
			info.dyn = true;

			// The list is created lazily with an initial capacity of 3 and a growth step of 2.
			if (loader.dynImportPackages == null)
			{
				loader.dynImportPackages = new Vector(3, 2);
			}

			loader.dynImportPackages.addElement(info);
		}
	}

	/**
	 * Any Throwable, such as ClassCastException for a foreign Bundle or NullPointerException for
	 * null, is turned into false.
	 */
	public final boolean isSystem(final Bundle bundle)
	{
		try
		{
			return ((BundleImpl) bundle).system;
		}
		catch (Throwable t)
		{
			return false;
		}
	}

	/**
	 * Defines class name through the source bundle's class provider, handing forBundle's loader to
	 * defineClass. Both bundles must be BundleImpl and, with security on, the class admin
	 * permission is checked for each.
	 */
	public final Class defineClass(final Bundle source, final String name, final Bundle forBundle) throws java.lang.ClassNotFoundException
	{
		if (!(source instanceof BundleImpl))
		{
			throw new IllegalArgumentException();
		}

		if (!(forBundle instanceof BundleImpl))
		{
			throw new IllegalArgumentException();
		}

		BundleImpl fbundle = (BundleImpl) forBundle;
		BundleImpl sbundle = (BundleImpl) source;

		if (Framework.useSecurity)
		{
			Framework.security.checkAdminPermission(forBundle, "class");
			Framework.security.checkAdminPermission(source, "class");
		}

		ClassProvider provider = null;
		BundleLoader loader = null;

		// Each bundle's lock is taken and released in turn, never both at once, and each bundle is
		// checked once its pending state change ends; forBundle is checked before source, and one
		// still in INSTALLED state fails with IllegalStateException naming it.
		synchronized (fbundle.synch)
		{
			fbundle.waitForStateChange(true, true);

			if (fbundle.rstate == Bundle.INSTALLED)
			{
				throw new IllegalStateException(NLS.fmt("{0} must be resolved", fbundle));
			}

			loader = fbundle.loader;
		}

		synchronized (sbundle.synch)
		{
			sbundle.waitForStateChange(true, true);

			if (sbundle.rstate == Bundle.INSTALLED)
			{
				throw new IllegalStateException(NLS.fmt("{0} must be resolved", sbundle));
			}

			provider = sbundle.loader.provider;
		}

		// defineClass runs outside both locks, using the loader and provider captured above.
		return provider.defineClass(name, true, loader);
	}

	/**
	 * Re-resolves a bundle when flag is true and unresolves it when false. A null bundle returns
	 * at once, and the system bundle, id 0, is refused with a BundleException before the thread is
	 * marked.
	 */
	public final void setResolvable(final boolean flag, final Bundle b) throws BundleException
	{
		if (b == null)
		{
			return;
		}

		if (b.getBundleId() == 0)
		{
			throw new BundleException("Can't unresolve the system bundle!", 2);
		}

		Thread cur = PrivThManagerImpl.markCurrent0();

		try
		{
			if (Framework.useDoPrivileged)
			{
				try
				{
					Framework.security.doPrivileged(254, new Boolean(flag), b, AccessController.getContext(), null);
				}
				catch (final Exception e)
				{
					// BundleException from the privileged call is rethrown; anything else is
					// logged and the method returns normally.
					if (e instanceof BundleException)
					{
						throw (BundleException) e;
					}

					if (FWLog.LVL >= 2)
					{
						FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
					}
				}
			}
			else
			{
				setResolvable0(flag, b, null);
			}
		}
		finally
		{
			if (cur != null)
			{
				PrivThManagerImpl.unmark0(cur);
			}
		}
	}

	protected void setResolvable0(final boolean flag, final Bundle b, Object context) throws BundleException
	{
		final BundleImpl bundle = (BundleImpl) b;

		// The bundle must be a BundleImpl; context goes straight to reresolve or unresolve.
		if (flag)
		{
			bundle.reresolve(context);
		}
		else
		{
			bundle.unresolve(context);
		}
	}

	/**
	 * Does nothing unless Framework.useSecurity is on; then the collection is handed to
	 * Framework.security unchanged.
	 */
	public final void extendLocalPermissions(final Bundle bundle, final PermissionCollection localPerms)
	{
		if (Framework.useSecurity)
		{
			Framework.security.extendLocalPermissions(bundle, localPerms);
		}
	}

	/**
	 * Returns the BundleImpl's protectionDomain field, or null for any other bundle, including
	 * null.
	 */
	public final ProtectionDomain getProtectionDomain(final Bundle b)
	{
		Thread cur = PrivThManagerImpl.markCurrent0();

		try
		{
			if (!(b instanceof BundleImpl))
			{
				return null;
			}

			return ((BundleImpl) b).protectionDomain;
		}
		finally
		{
			if (cur != null)
			{
				PrivThManagerImpl.unmark0(cur);
			}
		}
	}

	/**
	 * Checks one bundle's manifest for a header, using the cache bitmask when the header is
	 * cached. The privileged call shares its fixed integer with the all-bundles hasHeader, which
	 * passes null in the bundle slot, and failures give false.
	 */
	public final boolean hasHeader(final Bundle b, final String header)
	{
		Thread cur = PrivThManagerImpl.markCurrent0();

		try
		{
			if (!Framework.useDoPrivileged)
			{
				return hasHeader0(b, header);
			}

			try
			{
				return ((Boolean) Framework.security.doPrivileged(252, b, header, null, null)).booleanValue();
			}
			catch (final Exception e)
			{
				if (FWLog.LVL >= 2)
				{
					FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
				}

				return false;
			}
		}
		finally
		{
			if (cur != null)
			{
				PrivThManagerImpl.unmark0(cur);
			}
		}
	}

	protected boolean hasHeader0(final Bundle b, final String header)
	{
		long start = FWLog.fwaccess ? Time.getTick() : 0;

		// The header is interned so it can be matched against Framework.cacheHeaders by identity;
		// a null header fails here with NullPointerException.
		final String cachedKey = header.intern();
		boolean result = false;
		boolean doCheck = true;

		if (b instanceof BundleImpl)
		{
			BundleImpl bundle = (BundleImpl) b;

			if (Framework.cacheHeaders != null)
			{
				// This scan does not stop at a match, so if the same instance sits at several
				// indices the last one decides. For a BundleImpl and a header cached at index 1,
				// the answer is (cachedHeaders & 2) != 0 and the manifest is not read.
				for (int i = 0; i < Framework.cacheHeaders.length; i++)
				{
					if (Framework.cacheHeaders[i] == cachedKey)
					{
						result = ((bundle.cachedHeaders & (1 << i)) != 0);
						doCheck = false;
					}
				}
			}
		}

		// Reached for bundles that are not BundleImpl and for headers absent from the cache; reads
		// the headers through the String overload of getHeaders.
		if (doCheck)
		{
			result = b.getHeaders((String) null).get(cachedKey) != null;
		}

		if ((FWLog.LVL >= 4) && FWLog.fwaccess)
		{
			FWLog.instance.debug(0L, NLS.fmt("[Framework Access Service] Checking bundle's manifest for a header: {0} -> {1} took {2}", b, cachedKey, String.valueOf(Time.getTick() - start)), null);
		}

		return result;
	}

	/**
	 * Tells whether any installed bundle has the header; failures on the privileged path give
	 * false.
	 */
	public final boolean hasHeader(final String cachedKey)
	{
		Thread cur = PrivThManagerImpl.markCurrent0();

		try
		{
			if (!Framework.useDoPrivileged)
			{
				return hasHeader0(cachedKey);
			}

			try
			{
				return ((Boolean) Framework.security.doPrivileged(252, null, cachedKey, null, null)).booleanValue();
			}
			catch (final Exception e)
			{
				if (FWLog.LVL >= 2)
				{
					FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
				}

				return false;
			}
		}
		finally
		{
			if (cur != null)
			{
				PrivThManagerImpl.unmark0(cur);
			}
		}
	}

	/**
	 * Returns true at the first bundle that matches without continuing the scan, and false when
	 * none does.
	 */
	protected boolean hasHeader0(String cachedKey)
	{
		long start = FWLog.fwaccess ? Time.getTick() : 0;
		cachedKey = cachedKey.intern();

		int cached = -1;

		if (Framework.cacheHeaders != null)
		{
			for (int i = 0; i < Framework.cacheHeaders.length; i++)
			{
				if (Framework.cacheHeaders[i] == cachedKey)
				{
					cached = i;
					break;
				}
			}
		}

		synchronized (Framework.bundles)
		{
			HashLongObjNS bundlesTr = Framework.bundles.getAllBundles();

			for (int i = 0; i < bundlesTr.keys.length; i++)
			{
				BundleImpl b = (BundleImpl) bundlesTr.values[i];

				if (b != null)
				{
					// For a cached header the bitmask alone decides each bundle and continue skips
					// the manifest read; only uncached headers reach the getHeaders test below.
					if (cached != -1)
					{
						if ((b.cachedHeaders & (1 << cached)) != 0)
						{
							return true;
						}
						else
						{
							continue;
						}
					}

					if (b.getHeaders((String) null).get(cachedKey) != null)
					{
						return true;
					}
				}
			}
		}

		if ((FWLog.LVL >= 4) && FWLog.fwaccess)
		{
			FWLog.instance.debug(0L, NLS.fmt("[Framework Access Service] Checking all bundle manifest for a header: {0} took {1}", cachedKey, String.valueOf(Time.getTick() - start)), null);
		}

		return false;
	}

	/**
	 * Returns a reference to a service by class name as seen by bundle b, or null when none is
	 * visible, permission is denied, or the privileged call fails with anything other than
	 * IllegalStateException.
	 */
	public final ServiceReference getServiceReference(final String name, final Bundle b)
	{
		Thread cur = PrivThManagerImpl.markCurrent0();

		try
		{
			if (!Framework.useDoPrivileged)
			{
				return getServiceReference0(name, b, null);
			}

			try
			{
				// The privileged call passes this instance, the bundle, the name and the caller's
				// context.
				return ((ServiceReference) Framework.security.doPrivileged(132, this, b, name, AccessController.getContext()));
			}
			catch (final Exception e)
			{
				if (e instanceof IllegalStateException)
				{
					throw (IllegalStateException) e;
				}

				if (FWLog.LVL >= 2)
				{
					FWLog.instance.warning(0L, "Error getting service reference!", e);
				}

				return null;
			}
		}
		finally
		{
			if (cur != null)
			{
				PrivThManagerImpl.unmark0(cur);
			}
		}
	}

	protected ServiceReference getServiceReference0(final String name, final Bundle b, Object context)
	{
		long start = FWLog.fwaccess ? Time.getTick() : 0;

		ServiceReferenceImpl ref = Framework.services.getServiceReference(b, name);

		try
		{
			// Without security, or when no reference was found, the reference is returned as is;
			// otherwise it is returned only when the get service permission check returns true,
			// and null when it returns false.
			return (ref == null) || !Framework.useSecurity ? ref : (Framework.security.checkServicePermissions(null, ref, "get", context) ? ref : null);
		}
		finally
		{
			// The timing line sits in finally, so it is written even when the permission check
			// throws.
			if ((FWLog.LVL >= 4) && FWLog.fwaccess)
			{
				FWLog.instance.debug(0L, NLS.fmt("[Framework Access Service] Obtaining service reference took: {0} for {1} took {2}", name, b, String.valueOf(Time.getTick() - start)), null);
			}
		}
	}

	/**
	 * Filtered service lookup. IllegalStateException and InvalidSyntaxException from the
	 * privileged path reach the caller; other failures are logged and give null.
	 */
	public final ServiceReference[] getServiceReferences(final String name, final String filterStr, final Bundle b) throws InvalidSyntaxException
	{
		Thread cur = PrivThManagerImpl.markCurrent0();

		try
		{
			if (!Framework.useDoPrivileged)
			{
				return getServiceReferences0(name, filterStr, b, null);
			}

			try
			{
				return (ServiceReference[]) Framework.security.doPrivileged(133, this, b, name, filterStr, AccessController.getContext(), null);
			}
			catch (final Exception e)
			{
				if (e instanceof IllegalStateException)
				{
					throw (IllegalStateException) e;
				}

				if (e instanceof InvalidSyntaxException)
				{
					throw (InvalidSyntaxException) e;
				}

				if (FWLog.LVL >= 2)
				{
					FWLog.instance.warning(0L, "Error getting service reference!", e);
				}

				return null;
			}
		}
		finally
		{
			if (cur != null)
			{
				PrivThManagerImpl.unmark0(cur);
			}
		}
	}

	protected ServiceReference[] getServiceReferences0(final String name, final String filterStr, final Bundle b, Object context) throws InvalidSyntaxException
	{
		long start = FWLog.fwaccess ? Time.getTick() : 0;

		final ServiceReference[] refs = Framework.services.getServiceReference(b, null, name, filterStr, false, context);

		if ((FWLog.LVL >= 4) && FWLog.fwaccess)
		{
			FWLog.instance.debug(0L, NLS.fmt("[Framework Access Service] Obtaining service reference with filter took: {0} ;filter: {1} for {2} took {3}", new Object[] { name, filterStr, b, String.valueOf(Time.getTick() - start) }), null);
		}

		return refs;
	}

	/**
	 * Gets the service object for ref on behalf of b; a null reference throws NullPointerException
	 * before the thread is marked.
	 */
	public final Object getService(final ServiceReference ref, final Bundle b)
	{
		if (ref == null)
		{
			throw new NullPointerException("A null service reference is not allowed!");
		}

		Thread cur = PrivThManagerImpl.markCurrent0();

		try
		{
			if (!Framework.useDoPrivileged)
			{
				return getService0(ref, b, null);
			}

			try
			{
				return Framework.security.doPrivileged(131, this, ref, b, AccessController.getContext());
			}
			catch (final Exception e)
			{
				// SecurityException, IllegalStateException and IllegalArgumentException reach the
				// caller; other exceptions are logged with the reference and bundle, and the
				// method returns null.
				if (e instanceof SecurityException)
				{
					throw (SecurityException) e;
				}

				if (e instanceof IllegalStateException)
				{
					throw (IllegalStateException) e;
				}

				if (e instanceof IllegalArgumentException)
				{
					throw (IllegalArgumentException) e;
				}

				if (FWLog.LVL >= 2)
				{
					FWLog.instance.warning(0L, NLS.fmt("Error getting service object {0} from bundle {1}", new Object[] { ref, b }), e);
				}

				return null;
			}
		}
		finally
		{
			if (cur != null)
			{
				PrivThManagerImpl.unmark0(cur);
			}
		}
	}

	/**
	 * The reference must be a ServiceReferenceImpl or the cast throws ClassCastException; b and
	 * context pass straight to its getService.
	 */
	protected Object getService0(final ServiceReference ref, final Bundle b, Object context)
	{
		long start = FWLog.fwaccess ? Time.getTick() : 0;

		//call service object.
		final Object result = ((ServiceReferenceImpl) ref).getService(b, null, true, true, context, null);

		if ((FWLog.LVL >= 4) && FWLog.fwaccess)
		{
			FWLog.instance.debug(0L, NLS.fmt("[Framework Access Service] Obtaining service took: {0} for {1} took {2}", ref, b, String.valueOf(Time.getTick() - start)), null);
		}

		return result;
	}

	/**
	 * Releases a batch of services for bundle b; errors on the privileged path are logged and
	 * swallowed.
	 */
	public final void ungetServices(final Vector serviceReferences, final Bundle b)
	{
		Thread cur = PrivThManagerImpl.markCurrent0();

		try
		{
			if (Framework.useDoPrivileged)
			{
				try
				{
					Framework.security.doPrivileged(255, serviceReferences, b, null, null);
				}
				catch (final Exception e)
				{
					if (FWLog.LVL >= 2)
					{
						FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
					}
				}
			}
			else
			{
				ungetServices0(serviceReferences, b);
			}
		}
		finally
		{
			if (cur != null)
			{
				PrivThManagerImpl.unmark0(cur);
			}
		}
	}

	protected void ungetServices0(final Vector serviceReferences, final Bundle b)
	{
		long start = FWLog.fwaccess ? Time.getTick() : 0;

		// A null vector releases nothing. Each element must be a ServiceReferenceImpl, and the
		// size is read once before the loop, so elements added during it are not visited.
		if (serviceReferences != null)
		{
			final int len = serviceReferences.size();

			for (int i = 0; i < len; i++)
			{
				ServiceReferenceImpl ref = (ServiceReferenceImpl) serviceReferences.elementAt(i);
				// The batch release passes false as the last argument, where the single
				// ungetService0 passes true, and each call's result is ignored.
				ref.ungetService(b, null, false);
			}
		}

		if ((FWLog.LVL >= 4) && FWLog.fwaccess)
		{
			FWLog.instance.debug(0L, NLS.fmt("[Framework Access Service] Releasing services for bundle: {0} took {1}", b, String.valueOf(Time.getTick() - start)), null);
		}
	}

	/**
	 * Releases one service; returns false after a privileged-path failure, otherwise the result of
	 * ungetService.
	 */
	public final boolean ungetService(final ServiceReference reference, final Bundle b)
	{
		Thread cur = PrivThManagerImpl.markCurrent0();

		try
		{
			if (!Framework.useDoPrivileged)
			{
				return ungetService0(reference, b);
			}

			try
			{
				return ((Boolean) Framework.security.doPrivileged(136, b, reference, null, null)).booleanValue();
			}
			catch (final Exception e)
			{
				if (FWLog.LVL >= 2)
				{
					FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
				}

				return false;
			}
		}
		finally
		{
			if (cur != null)
			{
				PrivThManagerImpl.unmark0(cur);
			}
		}
	}

	protected boolean ungetService0(final ServiceReference reference, final Bundle b)
	{
		long start = FWLog.fwaccess ? Time.getTick() : 0;

		final boolean res = ((ServiceReferenceImpl) reference).ungetService(b, null, true);

		if ((FWLog.LVL >= 4) && FWLog.fwaccess)
		{
			FWLog.instance.debug(0L, NLS.fmt("[Framework Access Service] Releasing service: {0} for {1} took {2}", reference, b, String.valueOf(Time.getTick() - start)), null);
		}

		return res;
	}

	/**
	 * Changes or reports the FWLog debug flags, printing its messages to ps; a privileged-path
	 * failure is logged and gives false.
	 */
	public final boolean debug(final String[] params, final PrintStream ps)
	{
		Thread cur = PrivThManagerImpl.markCurrent0();

		try
		{
			if (!Framework.useDoPrivileged)
			{
				return debug0(params, ps);
			}

			try
			{
				return ((Boolean) Framework.security.doPrivileged(244, params, ps, null, null)).booleanValue();
			}
			catch (final Exception e)
			{
				if (FWLog.LVL >= 2)
				{
					FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
				}

				return false;
			}
		}
		finally
		{
			if (cur != null)
			{
				PrivThManagerImpl.unmark0(cur);
			}
		}
	}

	/**
	 * With parameters, each one toggles the flag for its number; with none, the flags that are on
	 * are printed. A null params array fails at params.length.
	 */
	protected boolean debug0(final String[] params, final PrintStream ps)
	{
		long start = Time.getTick();
		boolean debugOn = false;

		if (params.length != 0)
		{ // some options were provided
			for (int j = 0; j < params.length; j++)
			{
				try
				{
					// Strings longer than two characters, such as "100" or "abc", are rejected
					// before parsing, so only values up to 99 get through; a two-character "-1"
					// passes this test, parses, and reaches the default message.
					if (params[j].length() > 2)
					{
						ps.println("Unsupported debug level.");

						continue;
					}

					int level;

					// Parse failures, such as "x" or an empty string, print the message and move
					// on to the next parameter.
					try
					{
						level = Integer.parseInt(params[j]);
					}
					catch (Throwable t)
					{
						ps.println(NLS.fmt("Unsupported debug level: {0}", params[j]));

						continue;
					}

					// Numbers 1 to 17, 19, 21 and 22 each flip one flag and print its new state; 0
					// clears everything, 18 is ignored, and 20 and every other number print the
					// unsupported-level message.
					switch (level)
					{
						case 0:
							// All twenty flags are cleared in one chained assignment.
							FWLog.framework = FWLog.packages = FWLog.services = FWLog.events = FWLog.bundles = FWLog.classProvider = FWLog.storage = FWLog.boot = FWLog.handlers = FWLog.securitySimple = FWLog.securityFull = FWLog.securityIntermediate = FWLog.resman = FWLog.startLevel = FWLog.fwaccess = FWLog.faultman = FWLog.certManager = FWLog.transactions = FWLog.comms = FWLog.restartManager = false;

							// DefaultClassProvider.loaders is reset to null while
							// ClassProvider.SYNCH is held.
							synchronized (ClassProvider.SYNCH)
							{
								DefaultClassProvider.loaders = null;
							}

							// turning all debug off ends the processing at once
							return false;
						case 1:
							// Each number toggles rather than sets, so {"1", "1"} switches the
							// Framework flag on and then off again; debugOn stays true from the
							// first toggle, so that call still returns true.
							FWLog.framework = !FWLog.framework;

							if (FWLog.framework)
							{
								debugOn = true;
								ps.println("Debug for Framework is on");
							}
							else
							{
								ps.println("Debug for Framework is off");
							}

							break;
						case 2:
							FWLog.packages = !FWLog.packages;

							if (FWLog.packages)
							{
								debugOn = true;
								ps.println("Debug for Packages is on");
							}
							else
							{
								ps.println("Debug for Packages is off");
							}

							break;
						case 3:
							FWLog.services = !FWLog.services;

							if (FWLog.services)
							{
								debugOn = true;
								ps.println("Debug for Services is on");
							}
							else
							{
								ps.println("Debug for Services is off");
							}

							break;
						case 4:
							FWLog.events = !FWLog.events;

							if (FWLog.events)
							{
								debugOn = true;
								ps.println("Debug for Events is on");
							}
							else
							{
								ps.println("Debug for Events is off");
							}

							break;
						case 5:
							FWLog.bundles = !FWLog.bundles;

							if (FWLog.bundles)
							{
								debugOn = true;
								ps.println("Debug for Bundles is on");
							}
							else
							{
								ps.println("Debug for Bundles is off");
							}

							break;
						case 6:
							FWLog.classProvider = !FWLog.classProvider;

							if (FWLog.classProvider)
							{
								debugOn = true;
								ps.println("Debug for Class Provider is on");
							}
							else
							{
								ps.println("Debug for Class Provider is off");
							}

							break;
						case 7:
							FWLog.storage = !FWLog.storage;

							if (FWLog.storage)
							{
								debugOn = true;
								ps.println("Debug for Storage is on");
							}
							else
							{
								ps.println("Debug for Storage is off");
							}

							break;
						case 8:
							FWLog.boot = !FWLog.boot;

							if (FWLog.boot)
							{
								debugOn = true;
								ps.println("Debug for Boot is on");
							}
							else
							{
								ps.println("Debug for Boot is off");
							}

							break;
						case 9:
							FWLog.handlers = !FWLog.handlers;

							if (FWLog.handlers)
							{
								debugOn = true;
								ps.println("Debug for Handlers is on");
							}
							else
							{
								ps.println("Debug for Handlers is off");
							}

							break;
						case 10:
							FWLog.securitySimple = !FWLog.securitySimple;

							if (FWLog.securitySimple)
							{
								debugOn = true;
								ps.println("Debug for Security Simple is on");
							}
							else
							{
								ps.println("Debug for Security Simple is off");
							}

							break;
						case 11:
							FWLog.securityIntermediate = !FWLog.securityIntermediate;

							if (FWLog.securityIntermediate)
							{
								debugOn = true;
								ps.println("Debug for Security Intermediate is on");
							}
							else
							{
								ps.println("Debug for Security Intermediate is off");
							}

							break;
						case 12:
							FWLog.securityFull = !FWLog.securityFull;

							if (FWLog.securityFull)
							{
								debugOn = true;
								ps.println("Debug for Security Full is on");
							}
							else
							{
								ps.println("Debug for Security Full is off");
							}

							break;
						case 13:
							FWLog.resman = !FWLog.resman;

							if (FWLog.resman)
							{
								debugOn = true;
								ps.println("Debug for Resource Manager is on");
							}
							else
							{
								ps.println("Debug for Resource Manager is off");
							}

							break;

						case 14:
							FWLog.startLevel = !FWLog.startLevel;

							if (FWLog.startLevel)
							{
								debugOn = true;
								ps.println("Debug for Start Level Service is on");
							}
							else
							{
								ps.println("Debug for Start Level Service is off");
							}

							break;
						case 15:
							FWLog.fwaccess = !FWLog.fwaccess;

							if (FWLog.fwaccess)
							{
								debugOn = true;
								ps.println("Debug for Framework Access Service is on");
							}
							else
							{
								ps.println("Debug for Framework Access Service is off");
							}

							break;
						case 16:
							FWLog.faultman = !FWLog.faultman;

							if (FWLog.faultman)
							{
								debugOn = true;
								ps.println("Debug for Fault Manager Service is on");
							}
							else
							{
								ps.println("Debug for Fault Manager Service is off");
							}

							break;
						case 17:
							FWLog.certManager = !FWLog.certManager;

							if (FWLog.certManager)
							{
								debugOn = true;
								ps.println("Debug for Certificate Manager is on");
							}
							else
							{
								ps.println("Debug for Certificate Manager is off");
							}

							break;
						case 18:
							// accepted but has no effect
							break;
						case 19:
							FWLog.transactions = !FWLog.transactions;

							if (FWLog.transactions)
							{
								debugOn = true;
								ps.println("Debug for Transaction Manager is on");
							}
							else
							{
								ps.println("Debug for Transaction Manager is off");
							}

							break;
						case 21:
							FWLog.comms = !FWLog.comms;

							if (FWLog.comms)
							{
								debugOn = true;
								ps.println("Debug for Comms is on");
							}
							else
							{
								ps.println("Debug for Comms is off");
							}

							break;
						case 22:
							FWLog.restartManager = !FWLog.restartManager;

							if (FWLog.restartManager)
							{
								debugOn = true;
								ps.println("Debug for Restart Manager is on");
							}
							else
							{
								ps.println("Debug for Restart Manager is off");
							}

							break;
						// Reached by 20 and by any parsed number outside the handled cases,
						// including negatives.
						default:
							ps.println(NLS.fmt("Unsupported debug level: {0}", Integer.toString(level)));

							break;
					}
				}
				catch (Exception e)
				{
					// Any other Exception while handling one parameter, such as
					// NullPointerException for a null entry, prints this message and the loop goes
					// on with the next one.
					ps.println(NLS.fmt("Incorrect parameter: {0}", params[j]));
				}
			}

			if ((FWLog.LVL >= 4) && FWLog.fwaccess)
			{
				FWLog.instance.debug(0L, NLS.fmt("[Framework Access Service] Changing debug mode took: {0}", String.valueOf(Time.getTick() - start)), null);
			}

			// True when this call switched some flag on, even if a later parameter switched it off
			// again, or when any flag is on now.
			return (debugOn)
				? true
				: FWLog.framework
				|| FWLog.packages
				|| FWLog.services
				|| FWLog.events
				|| FWLog.bundles
				|| FWLog.classProvider
				|| FWLog.storage
				|| FWLog.boot
				|| FWLog.handlers
				|| FWLog.securitySimple
				|| FWLog.securityFull
				|| FWLog.securityIntermediate
				|| FWLog.resman
				|| FWLog.startLevel
				|| FWLog.fwaccess
				|| FWLog.faultman
				|| FWLog.certManager
				|| FWLog.transactions
				|| FWLog.comms
				|| FWLog.restartManager;
		}
		// With no parameters it only reports: each enabled flag prints one line and sets debugOn,
		// which becomes the result, so false means every flag is off.
		ps.println("Current debug state:");

		if (FWLog.framework)
		{
			ps.println("Debug for Framework is on");
			debugOn = true;
		}

		if (FWLog.packages)
		{
			ps.println("Debug for Packages is on");
			debugOn = true;
		}

		if (FWLog.services)
		{
			ps.println("Debug for Services is on");
			debugOn = true;
		}

		if (FWLog.events)
		{
			ps.println("Debug for Events is on");
			debugOn = true;
		}

		if (FWLog.bundles)
		{
			ps.println("Debug for Bundles is on");
			debugOn = true;
		}

		if (FWLog.classProvider)
		{
			ps.println("Debug for Class Provider is on");
			debugOn = true;
		}

		if (FWLog.storage)
		{
			ps.println("Debug for Storage is on");
			debugOn = true;
		}

		if (FWLog.boot)
		{
			ps.println("Debug for Boot is on");
			debugOn = true;
		}

		if (FWLog.handlers)
		{
			ps.println("Debug for Handlers is on");
			debugOn = true;
		}

		if (FWLog.securitySimple)
		{
			ps.println("Debug for Security Simple is on");
			debugOn = true;
		}

		if (FWLog.securityIntermediate)
		{
			ps.println("Debug for Security Intermediate is on");
			debugOn = true;
		}

		if (FWLog.securityFull)
		{
			ps.println("Debug for Security Full is on");
			debugOn = true;
		}

		if (FWLog.resman)
		{
			ps.println("Debug for Resource Manager is on");
			debugOn = true;
		}

		if (FWLog.startLevel)
		{
			ps.println("Debug for Start Level Service is on");
			debugOn = true;
		}

		if (FWLog.fwaccess)
		{
			ps.println("Debug for Framework Access Service is on");
			debugOn = true;
		}

		if (FWLog.faultman)
		{
			ps.println("Debug for Fault Manager Service is on");
			debugOn = true;
		}

		if (FWLog.certManager)
		{
			ps.println("Debug for Certificate Manager is on");
			debugOn = true;
		}

		if (FWLog.transactions)
		{
			ps.println("Debug for Transaction Manager is on");
			debugOn = true;
		}

		if (FWLog.comms)
		{
			ps.println("Debug for Comms is on");
			debugOn = true;
		}

		if (FWLog.restartManager)
		{
			ps.println("Debug for Restart Manager is on");
			debugOn = true;
		}

		return debugOn;
	}

	public final void flushDumps()
	{
	}

	/**
	 * Passes the measurement to Framework.fwMeasurement when one exists; without it the call does
	 * nothing beyond the optional timing line.
	 */
	public final void log(final String measurement, final boolean display)
	{
		Thread cur = PrivThManagerImpl.markCurrent0();

		try
		{
			long start = FWLog.fwaccess ? Time.getTick() : 0;

			if (Framework.fwMeasurement != null)
			{
				Framework.fwMeasurement.log(measurement, display);
			}

			if ((FWLog.LVL >= 4) && FWLog.fwaccess)
			{
				FWLog.instance.debug(0L, NLS.fmt("[Framework Access Service] Logging measurement dump took: {0}", String.valueOf(Time.getTick() - start)), null);
			}
		}
		finally
		{
			if (cur != null)
			{
				PrivThManagerImpl.unmark0(cur);
			}
		}
	}

	/**
	 * Triggers a dump for module through fwMeasurement with the fixed integer 3; a missing
	 * fwMeasurement makes the call a no-op.
	 */
	public final void trigger(final String module)
	{
		Thread cur = PrivThManagerImpl.markCurrent0();

		try
		{
			long start = FWLog.fwaccess ? Time.getTick() : 0;

			if (Framework.fwMeasurement != null)
			{
				Framework.fwMeasurement.trigger(3, module);
			}

			if ((FWLog.LVL >= 4) && FWLog.fwaccess)
			{
				FWLog.instance.debug(0L, NLS.fmt("[Framework Access Service] Triggering measurement dump for memory took: {0}", String.valueOf(Time.getTick() - start)), null);
			}
		}
		finally
		{
			if (cur != null)
			{
				PrivThManagerImpl.unmark0(cur);
			}
		}
	}

	/**
	 * Returns the main Logger held by FWLog.instance, without thread marking.
	 */
	public final Logger getFrameworkLogger()
	{
		return FWLog.instance.main;
	}

	public final void saveFrameworkLoggerSettings()
	{
		FWLog.instance.saveLoggerSettings();
	}

	/**
	 * Returns the Framework.mainArgs array itself rather than a copy, so changes made through the
	 * result are seen by everything else that reads that field.
	 */
	public final String[] getMainArgs()
	{
		return Framework.mainArgs;
	}

	/**
	 * Posts a framework event built from type, b and t; the primitive type is boxed for
	 * doPrivileged, and privileged-path failures are logged and swallowed.
	 */
	public final void postFrameworkEvent(final int type, final Bundle b, final Throwable t)
	{
		Thread cur = PrivThManagerImpl.markCurrent0();

		try
		{
			if (Framework.useDoPrivileged)
			{
				try
				{
					Framework.security.doPrivileged(253, new Integer(type), b, t, null);
				}
				catch (final Exception e)
				{
					if (FWLog.LVL >= 2)
					{
						FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
					}
				}
			}
			else
			{
				postFrameworkEvent0(type, b, t);
			}
		}
		finally
		{
			if (cur != null)
			{
				PrivThManagerImpl.unmark0(cur);
			}
		}
	}

	protected void postFrameworkEvent0(final int type, final Bundle b, final Throwable t)
	{
		long start = FWLog.fwaccess ? Time.getTick() : 0;

		// The event is built with the OSGi FrameworkEvent(int, Bundle, Throwable) constructor and
		// handed to Framework.events.frameworkEvent.
		Framework.events.frameworkEvent(new FrameworkEvent(type, b, t));

		if ((FWLog.LVL >= 4) && FWLog.fwaccess)
		{
			FWLog.instance.debug(0L, NLS.fmt("[Framework Access Service] Posting framework event took: {0}", String.valueOf(Time.getTick() - start)), null);
		}
	}

	/**
	 * Installs uem as Framework.uem only when FrameworkLauncher.enableSetUEM is true; otherwise
	 * the call is ignored apart from a warning when FWLog.LVL is at least 2. A null uem is stored
	 * as given.
	 */
	public final void setUncaughtExceptionManager(final UncaughtExceptionManager uem)
	{
		if (FrameworkLauncher.enableSetUEM)
		{
			Framework.uem = uem;
		}
		else if (FWLog.LVL >= 2)
		{
			FWLog.instance.warning(0L, "[Framework Access Service] Invoking [FrameworkAccess.setUncaugthEcxeptionManager(UncaugthEcxeptionManager)] will take no effect: system property mbs.thread.uem is false", null);
		}
	}

	/**
	 * Creates or replaces the functional group named alias. Any Exception, including one from
	 * getInstance, is caught, logged only at FWLog.LVL 4 with fwaccess or debugExceptions on, and
	 * leaves the result null.
	 */
	public FunctionalGroup createFunctionalGroup(String alias, String description, Bundle source, String localizationFile, PermissionInfo[] permissions, boolean store)
	{
		FunctionalGroup res = null;

		try
		{
			if (fGroups == null)
			{
				fGroups = FunctionalGroupFile.getInstance();
			}

			// An existing group with the same alias is deleted first, with false as the second
			// argument, and then the new one is added; if addGroup throws, the delete is not
			// undone.
			if (fGroups.getGroup(alias) != null)
			{
				fGroups.deleteGroup(alias, false);
			}

			res = fGroups.addGroup(alias, description,
				source, localizationFile, permissions, store);
		}
		catch (Exception e)
		{
			if ((FWLog.LVL >= 4) && (FWLog.fwaccess || FWLog.debugExceptions))
			{
				FWLog.instance.debug(0L, NLS.fmt("[Framework Access Service] Error in functional groups file I/O: createFunctionalGroup: {0}", alias), e);
			}
		}

		return res;
	}

	/**
	 * Static helper that reads the groups through its own FunctionalGroupFile reference, not the
	 * fGroups field; reloadCache true calls loadGroups and false calls getGroups. Exceptions are
	 * logged at FWLog.LVL 4 with fwaccess or debugExceptions and give null.
	 */
	static Dictionary loadFunctionalGroups(boolean reloadCache)
	{
		FunctionalGroupFile fGroups = null;
		Dictionary res = null;

		try
		{
			fGroups = FunctionalGroupFile.getInstance();
			// The null test on fGroups guards only the getGroups branch; with reloadCache true and
			// a null instance, the NullPointerException lands in the catch below and the result is
			// null.
			res = reloadCache ? fGroups.loadGroups() : (fGroups != null ? fGroups.getGroups() : null);
		}
		catch (Exception e)
		{
			if ((FWLog.LVL >= 4) && (FWLog.fwaccess || FWLog.debugExceptions))
			{
				FWLog.instance.debug(0L, "[Framework Access Service] Error in functional groups file I/O: loadFunctionalGroups", e);
			}
		}

		return res;
	}

	/**
	 * Returns all groups as an array, or null after any exception.
	 */
	public FunctionalGroup[] listFunctionalGroups()
	{
		FunctionalGroup[] res = null;

		try
		{
			if (fGroups == null)
			{
				fGroups = FunctionalGroupFile.getInstance();
			}

			res = fGroups.getGroupsArray();
		}
		catch (Exception e)
		{
			if ((FWLog.LVL >= 4) && (FWLog.fwaccess || FWLog.debugExceptions))
			{
				FWLog.instance.debug(0L, "[Framework Access Service] Error in functional groups file I/O: listFunctionalGroups", e);
			}
		}

		return res;
	}

	/**
	 * Returns the group for alias, or null when getGroup returns null or any exception occurs.
	 */
	public FunctionalGroup getFunctionalGroup(String alias)
	{
		FunctionalGroup res = null;

		try
		{
			if (fGroups == null)
			{
				fGroups = FunctionalGroupFile.getInstance();
			}

			res = fGroups.getGroup(alias);
		}
		catch (Exception e)
		{
			if ((FWLog.LVL >= 4) && (FWLog.fwaccess || FWLog.debugExceptions))
			{
				FWLog.instance.debug(0L, NLS.fmt("[Framework Access Service] Error in functional groups file I/O: getFunctionalGroup: {0}", alias), e);
			}
		}

		return res;
	}

	/**
	 * Returns true only when the group existed and deleteGroup returned without throwing; a
	 * missing alias gives false without calling deleteGroup.
	 */
	public boolean deleteFunctionalGroup(String alias)
	{
		boolean res = false;

		try
		{
			if (fGroups == null)
			{
				fGroups = FunctionalGroupFile.getInstance();
			}

			if (fGroups.getGroup(alias) != null)
			{
				fGroups.deleteGroup(alias, true);
				res = true;
			}
		}
		catch (Exception e)
		{
			if ((FWLog.LVL >= 4) && (FWLog.fwaccess || FWLog.debugExceptions))
			{
				FWLog.instance.debug(0L, NLS.fmt("[Framework Access Service] Error in functional groups file I/O: deleteFunctionalGroup: {0}", alias), e);
			}
		}

		return res;
	}

	/**
	 * Linear membership test: a null array gives false, a null element matches only a null o, and
	 * other elements match by identity or equals. For example contains({"/a/", null}, null) is
	 * true and contains(null, "/a/") is false.
	 */
	private final static boolean contains(final Object[] array, final Object o)
	{
		for (int i = 0; (array != null) && (i < array.length); i++)
		{
			final Object a = array[i];

			if (a == null)
			{
				if (o == null)
				{
					return true;
				}
			}
			else if ((o != null) && ((a == o) || (a.equals(o))))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Maps a class loader to the bundle that owns it. Loaders that are not ClassProvider
	 * instances, including null, give null, as does any Throwable from getBundle; both cases log
	 * only at FWLog.LVL 4.
	 */
	public final Bundle getBundle(final ClassLoader cl)
	{
		Thread cur = PrivThManagerImpl.markCurrent0();

		try
		{
			if (! (cl instanceof ClassProvider))
			{
				if ((FWLog.LVL >= 4) && FWLog.fwaccess)
				{
					FWLog.instance.debug(0L, "Error getting owner bundle from specified class loader", null);
				}

				return null;
			}

			return ((ClassProvider) cl).getBundle();
		}
		catch (Throwable t)
		{
			if ((FWLog.LVL >= 4) && (FWLog.fwaccess || FWLog.debugExceptions))
			{
				FWLog.instance.debug(0L, "Error getting owner bundle from specified class loader", t);
			}

			return null;
		}
		finally
		{
			if (cur != null)
			{
				PrivThManagerImpl.unmark0(cur);
			}
		}
	}

	/**
	 * Forwards to Framework.comms.sendMsg only when Framework.mBSA3enabled is set; otherwise it
	 * just logs a warning when FWLog.LVL is at least 2.
	 */
	public final void sendMessage(final String moduleID, final int action)
	{
		if (Framework.mBSA3enabled)
		{
			Framework.comms.sendMsg(moduleID, action);
		}
		else if (FWLog.LVL >= 2)
		{
			FWLog.instance.warning(0L, "Message could not be sent because mBSA is not enabled!", null);
		}
	}

	/**
	 * Starts the bundles through StartupWatchdog, passing 7 or 8 depending on useActivationPolicy.
	 * The returned array holds whatever the constructor left in status once it returns, and slots
	 * it did not fill stay null; a null bundles array fails with NullPointerException.
	 */
	public Object[] start(Bundle[] bundles, boolean useActivationPolicy)
	{
		// Arrays.asList wraps the caller's array and the Vector constructor copies its elements,
		// so changes to this list do not reach the caller's array.
		Vector toStart = new Vector(Arrays.asList(bundles));
		Vector status = new Vector(bundles.length);
		// setSize fills the vector with nulls up to bundles.length, so each bundle has a slot
		// before the watchdog runs.
		status.setSize(bundles.length);

		new StartupWatchdog(toStart,
			useActivationPolicy ? 7 : 8,
			status);

		return status.toArray();
	}

	/**
	 * Same flow as start, with the fixed integer 9 in place of 7 or 8.
	 */
	public Object[] stop(Bundle[] bundles)
	{
		Vector toStart = new Vector(Arrays.asList(bundles));
		Vector status = new Vector(bundles.length);
		status.setSize(bundles.length);

		new StartupWatchdog(toStart,
			9, status);

		return status.toArray();
	}

	/**
	 * Same flow as start, with the fixed integer 10.
	 */
	public Object[] update(Bundle[] bundles)
	{
		Vector toStart = new Vector(Arrays.asList(bundles));
		Vector status = new Vector(bundles.length);
		status.setSize(bundles.length);

		new StartupWatchdog(toStart,
			10, status);

		return status.toArray();
	}

	/**
	 * Same flow as start, with the fixed integer 11.
	 */
	public Object[] uninstall(Bundle[] bundles)
	{
		Vector toStart = new Vector(Arrays.asList(bundles));
		Vector status = new Vector(bundles.length);
		status.setSize(bundles.length);

		new StartupWatchdog(toStart,
			11, status);

		return status.toArray();
	}

}
