package com.zalnoren.mbs.impl.framework;

import com.zalnoren.mbs.impl.framework.module.resman.ResManAccess;
import com.zalnoren.util.hash.Key;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;

public final class BundleImpl implements Bundle
{
    String              location;

    BundleLoader        loader;
			
    protected BundleContextImpl bundleCtx;

    ArchiveParser       archive;

    Vector              nativepath;
	
	int                 state;
    protected int       rstate;

    protected int       blocked = 0; //the number of threads that hold the state lock
    protected boolean   notified = true; //false while a waiting thread still has to be notified
    Object              synch = new Object(); //monitor guarding the bundle state

    // the permissions of this bundle
    PermissionCollection perms;
	
	boolean             isFakeBundle = false;

    static ResManAccess resman;
	static Object       sysContext;
	
	String location0 = null;
    /**
     * The result is cached on the first call, so a later change to location is not reflected. '\\'
     * is searched first and '/' only when no backslash exists, so "C:\\b\\c.jar" gives "c.jar" and
     * "x/y/b.jar" gives "b.jar".
     */
    String getLocation0()
    {
        if (location0 == null)
        {
            int i = location.lastIndexOf('\\');
            if (i == -1)
                i = location.lastIndexOf('/');

            location0 = (i == -1) ? location : location.substring(i+1);
        }
        return location0;
    }
	
	/**
     * Returns all the <code>ServiceReference</code> objects for the services
     * registered by this bundle.
     *
     * @return An array of <code>ServiceReference</code> objects for the
     *     services registered by this bundle.
     * @see ServiceRegistration
     */
    public ServiceReference[] getRegisteredServices() 
    {
		// The system resource context is active for the whole call. The old one is restored only
		// if it was non-null and different from the system one.
		Object oldContext = Framework.resmanEnabled ? resman.switchToContext(sysContext) : null;
		try {
			// The current thread stays marked until the finally unmarks it, including on early
			// returns.
			Thread th = PrivThManagerImpl.markCurrent0();
			try {
				if (!Framework.useDoPrivileged)
					return getRegisteredServices0(null);
				try
				{
					return (ServiceReference[])Framework.security.doPrivileged(
						104, this, AccessController.getContext(), null, null);
				} catch (Exception e) {
					// An IllegalStateException for an uninstalled bundle reaches the caller. Any
					// other failure is logged and yields null.
					if (e instanceof IllegalStateException)
						throw (IllegalStateException)e;
					if (FWLog.LVL >= 2)
						FWLog.instance.warning(0, NLS.fmt("Error while getting registered services for bundle {0}",
						location0), e);
					return null;
				}
			} finally {
				if (th != null) PrivThManagerImpl.unmark0(th);
			}
		} finally {
			if (oldContext != null && oldContext != sysContext)
				resman.switchToContext(oldContext);
		}
    }
	
	/**
	 * A version of {@link #getRegisteredServices()} that does not perform 
	 * security checks.
	 * @return an array with the services registered by the bundle or 
	 * <code>null</code> if the bundle is a fake bundle or has no context.
	 * @throws IllegalStateException if the bundle has no context and is 
	 * uninstalled.
	 */
	protected ServiceReference[] getRegisteredServices0(Object key)
	{
		if (isFakeBundle)
			return null;

		long ticks = FWLog.bundles ? Time.getTick() : 0;

		// bundleCtx is read once, so the null check and the lookup see the same context.
		BundleContextImpl ctx = bundleCtx;
		if (ctx == null)
		{
			// Without a context, an uninstalled bundle throws. Any other state yields null.
			if (state == UNINSTALLED)
				throw new IllegalStateException(NLS.fmt(
						"Bundle {0} was uninstalled", this));
			return null;
		}
		// true selects registered services here, and false selects services in use in
		// getServicesInUse0.
		ServiceReference[] refs = BasicBundleImpl.getServices(true, ctx.regServices, key);
		
	    if (FWLog.LVL >= 4 && FWLog.bundles)
		{
            ticks = Time.getTick() - ticks;
			FWLog.instance.debug(0, NLS.fmt("[Bundles] Getting registered services from: {0} took {1}", 
				getLocation0(), Long.toString(ticks)), null);
		}

		return refs;
	}

	/**
     * Returns all the <code>ServiceReference</code> objects for the services 
     * used by this bundle.
     *
     * @return An array of <code>ServiceReference</code> objects for the 
     *     services used by this bundle.
     * @see ServiceRegistration
     */
    public ServiceReference[] getServicesInUse()
    {
		Object oldContext = Framework.resmanEnabled ? resman.switchToContext(sysContext) : null;
		try {
			Thread th = PrivThManagerImpl.markCurrent0();
			try {
				if (!Framework.useDoPrivileged)
					return getServicesInUse0(null);
				try
				{
					return (ServiceReference[])Framework.security.doPrivileged(
						105, this, AccessController.getContext(), null, null);
				} catch (Exception e) {
					if (e instanceof IllegalStateException)
						throw (IllegalStateException)e;
					if (FWLog.LVL >= 2)
						FWLog.instance.warning(0, NLS.fmt("Error while getting services in use for bundle {0}",
						location0), e);
					return null;
				}
			} finally {
				if (th != null) PrivThManagerImpl.unmark0(th);
			}
		} finally {
			if (oldContext != null && oldContext != sysContext)
				resman.switchToContext(oldContext);
		}
    }

	/**
	 * A version of {@link #getServicesInUse()} that does not perform security 
	 * checks.
	 * @return an array with the services in use by this bundle or 
	 * <code>null</code> if the bundle is a fake bundle or has no context.
	 * @throws IllegalStateException if the bundle has no context and is 
	 * uninstalled.
	 */
	protected ServiceReference[] getServicesInUse0(Object key)
	{
		if (isFakeBundle)
			return null;

		long ticks = FWLog.bundles ? Time.getTick() : 0;

		BundleContextImpl ctx = bundleCtx;
		if (ctx == null)
		{
			if (state == UNINSTALLED)
				throw new IllegalStateException(NLS.fmt(
						"Bundle {0} was uninstalled", this));
			return null;
		}
		ServiceReference[] refs = BasicBundleImpl.getServices(false, bundleCtx.usedServices, key);
		
		if (FWLog.LVL >= 4 && FWLog.bundles)
		{
            ticks = Time.getTick() - ticks;
			FWLog.instance.debug(0, NLS.fmt("[Bundles] Getting used services of {0} took {1}", 
				getLocation0(), Long.toString(ticks)), null);
		}

		return refs;
	}

    /**
     * Returns whether the bundle has the specified permission.
     *
     * @param permission is an <code>Object</code> containing the
     *        permission to be tested.
     * @return <code>true</code> when security is off or the bundle has the
     *    specified permission; <code>false</code> when the object is not a
     *    <code>java.security.Permission</code> or the permission is not granted.
     */
    public boolean hasPermission(Object permission)
    {
		Object oldContext = Framework.resmanEnabled ? resman.switchToContext(sysContext) : null;
		try {
			Thread th = PrivThManagerImpl.markCurrent0();
			try {
				// With security off every permission is granted, without waiting on the state
				// monitor.
				if (!Framework.useSecurity)
				{
					return true;
				}
				
				// perms is read under the state monitor after waitForStateChange, so a check does
				// not see it mid-change.
				synchronized (synch)
				{
					waitForStateChange(true, false);
					
					if (permission instanceof Permission)
					{
						return Framework.security.checkPermission(
							(Permission)permission, perms);
					}
					else
					{
						// Objects that are not a Permission are never granted.
						return false;
					}
				}
			} finally {
				if (th != null) PrivThManagerImpl.unmark0(th);
			}
		} finally {
			if (oldContext != null && oldContext != sysContext)
				resman.switchToContext(oldContext);
		}
    }

    /**
     * Returns an <code>URL</code> to the resource with the specified name
     * in this bundle.
     *
     * @param name is a string containing the name of the resource
     *        to be read.
     * @return An <code>URL</code> to the resource with the specified name
     *     or null if the resource can not be found or the access check fails.
     */
    public URL getResource(String name)
    {
        // The public method rejects a null name before switching context, while getResource0 just
        // returns null for it.
        if(name == null)
        {
            throw new NullPointerException("Resource path cannot be null!");
        }
	
		Object oldContext = Framework.resmanEnabled ? resman.switchToContext(sysContext) : null;
		try {
			Thread th = PrivThManagerImpl.markCurrent0();
			try {
				if (!Framework.useDoPrivileged)
					return getResource0(name, null);

				try
				{
					return (URL)Framework.security.doPrivileged(
						102, name, this,
					    AccessController.getContext(), null);
				}
				catch (Exception e)
				{
					if (e instanceof IllegalStateException)
						throw (IllegalStateException)e;
					
					if (FWLog.LVL >= 2)
						FWLog.instance.warning(0, "Error while loading resource!", e);
				}
				return null;
			} finally {
				if (th != null) PrivThManagerImpl.unmark0(th);
			}
		} finally {
			if (oldContext != null && oldContext != sysContext)
				resman.switchToContext(oldContext);
		}
    }

    /**
     * A version of {@link #getResource(String name)} that is called with
     * the caller's access context.
     * @throws IllegalStateException if the bundle is uninstalled.
     */     
    protected URL getResource0(String name, Object key)
    {
		if (name == null)
			return null;
	
		long ticks = FWLog.bundles ? Time.getTick() : 0;
		
		if (Framework.useSecurity)
		{
			try
			{
				// A failed admin check is logged and yields null rather than an exception.
				Framework.security.checkAdminPermission(this, "resource", key);
			}
			catch (Throwable t)
			{
				if (FWLog.LVL >= 2)
					FWLog.instance.warning(0, "Error while checking for AdminPermission!", t);
				return null;
			}
		}

		if (isFakeBundle)
			return null;

		try {					
			int st = getState(false);
			if (st == UNINSTALLED)
				throw new IllegalStateException(NLS.fmt("The bundle {0} is already uninstalled.", location));
			
			try {
				// no resources are returned for fragments
				if (loader.fragmentHost != null)
					return null;

				// An INSTALLED bundle is read through getOwnResource. Other live states go through
				// the provider's class loader.
				if (st == INSTALLED)
					return (URL)loader.getOwnResource(name, true, false);			
				return loader.provider.getClassLoader().getResource(name);
			}
			catch (Exception e)
			{
				if (FWLog.LVL >= 2)
					FWLog.instance.warning(0, "Error while getting resource!", e);
			}
			return null;
		} finally {
			// Timing is logged in finally so that it also covers the exception paths.
			if (FWLog.LVL >= 4 && FWLog.bundles)
			{
                ticks = Time.getTick() - ticks;
				FWLog.instance.debug(0, NLS.fmt("[Bundles] Getting resource from archive: {0} from {1} for {2}",
					name, getLocation0(), Long.toString(ticks)), null);
			}
		}
    }
	
	/**
	 * Returns the resource with the specified name as a stream, without
	 * going through the doPrivileged call.
	 * @throws IllegalStateException if the bundle is uninstalled.
	 */ 
	InputStream getResourceFA(String name, Object key)
	{
		if (name == null)
			return null;

		long ticks = FWLog.bundles ? Time.getTick() : 0;
		Object oldContext = Framework.resmanEnabled ? resman.switchToContext(sysContext) : null;
		try
		{
			if (Framework.useSecurity)
			{
				try
				{
					Framework.security.checkAdminPermission(this, "resource", key);
				}
				catch (Throwable t)
				{
					if (FWLog.LVL >= 2)
						FWLog.instance.warning(0, "Error while checking for AdminPermission!", t);
					return null;
				}
			}
		
			if (isFakeBundle)
				return null;

			try {
				int st = getState(false);
				if (st == UNINSTALLED)
				{
					throw new IllegalStateException(NLS.fmt("The bundle {0} is already uninstalled.", location));
				}

				try {
					Object res = null;
					// no resources are returned for fragments
					if (loader.fragmentHost == null)
					{
						if (st == INSTALLED)
							res = loader.getOwnResourceAsStream(name, true);
						else
							res = loader.provider.getClassLoader().getResourceAsStream(name);
					}

					// res stays null for fragments.
					return (InputStream)res;
				}
				catch (Exception e)
				{
					if (FWLog.LVL >= 2)
						FWLog.instance.warning(0, "Error while getting resource from FrameworkAccess!", e);
				}
				return null;
			} finally {
				if (FWLog.LVL >= 4 && FWLog.bundles)
				{
	                ticks = Time.getTick() - ticks;
					FWLog.instance.debug(0, NLS.fmt("[Bundles] Getting resource from archive: {0} from {1} for {2}",
						name, getLocation0(), Long.toString(ticks)), null);
				}
			}
		} finally {
			if (oldContext != null && oldContext != sysContext)
				resman.switchToContext(oldContext);
		}
    }

    /**
     * Returns the bundle context.
     * Returns null if:
     * - the bundle is not STARTING, ACTIVE or STOPPING, or
     * - the bundle is a fragment
     * @return the bundle context.
     */
    public BundleContext getBundleContext()
    {
		Object oldContext = Framework.resmanEnabled ? resman.switchToContext(sysContext) : null;
		try {
			Thread th = PrivThManagerImpl.markCurrent0();
			try {
				if (Framework.useSecurity)
				{
					// A failing check propagates to the caller, unlike in getResource0.
					Framework.security.checkAdminPermission(this, "context");
				}
	
				// Only STARTING, ACTIVE and STOPPING expose the context, and never for a fragment.
				switch (getState())
				{
					case ACTIVE:
					case STOPPING:
					case STARTING:
						// a fragment must return null
		                if( loader.fragmentHost != null )
		                {
		                    return null;
		                }
						return bundleCtx;
	
					default:
						return null;
				}
			} finally {
				if (th != null) PrivThManagerImpl.unmark0(th);
			}
		} finally {
			if (oldContext != null && oldContext != sysContext)
				resman.switchToContext(oldContext);
		}
    }

    /**
     * Every lockState must be paired with unlockState, normally in a finally. Otherwise blocked
     * never falls back and later waiters keep waiting.
     */
    protected void lockState()
    {
        synchronized (synch)
        {
            waitForStateChange(false, false);
            blocked++;
        }
    }
    
    protected void unlockState(boolean ok)
    {
        synchronized (synch)
        {
            blocked--;
            // A successful unlock turns a RESOLVED rstate back to INSTALLED in both fields.
            if (ok && rstate == BundleImpl.RESOLVED) 
            { 
                rstate = BundleImpl.INSTALLED;
                state = BundleImpl.INSTALLED;
            }
            // Waiters are woken once per pending notification, and notified is reset so that the
            // next unlock does not notify again.
            if (!notified)
            { 
                notified = true;
                synch.notifyAll();   
            } 
        }
    }


    Key bkey = null;

    private BundleLoader createClassLoader(Dictionary headers, int domain) throws BundleException
    {
        String bcp = (String)headers.get("Bundle-ClassPath");
                
        if (bcp != null)
        {
            VBundleClassPath : for (StringTokenizer st = new StringTokenizer(bcp, ",");
                st.hasMoreTokens();)
            {
                String v = st.nextToken().trim();

                if (v.length() == 0)
                    continue VBundleClassPath;
                
                if (v.charAt(0) == '\"')
                {
                	if (v.length() == 1)
                		continue VBundleClassPath;
                	if (v.charAt(v.length() - 1) == '\"')
                	{
                		if (v.length() == 2)
                			continue VBundleClassPath;
						// A quoted entry loses its quotes and one leading '/', so "\"/lib/a.jar\""
						// becomes "lib/a.jar" and "\"/\"" stays "/". An entry with only an opening
						// quote keeps its tail, so "\"/lib" becomes "lib".
						v = (v.charAt(1) == '/') ? ((v.length() == 3) ? "/" : v.substring(2, v.length() - 1)) : v.substring(1, v.length() - 1);
					}
                	else
						v = v.charAt(1) == '/' ? v.length() == 2? "/" : v.substring(2) : v.substring(1);
                }
                else if(v.charAt(0) == '/')
					v = v.length() == 1 ? v: v.substring(1);
					
                // The path list is created only when the first non-empty entry arrives. Its
                // capacity comes from the tokens still left, which is only a sizing hint.
                if (archive.path == null)                
                    archive.path = new Vector(st.countTokens());

				// Parameters after ';' are dropped after the quotes have been handled, so
				// "lib/a.jar;x=y" is stored as "lib/a.jar".
				int idx = 0;						
				if ((idx = v.indexOf(';')) != -1)
					v = v.substring(0, idx).trim();
				
				// "." names the bundle root and is stored as "/". Other entries that are not jars
				// get a trailing '/', so "classes" becomes "classes/" while "a.jar" is kept as it
				// is.
				if( v.equals(".") )
					v = "/";				
                else if ((v.charAt(v.length()-1) != '/') && (!v.endsWith(".jar")))
                    v = v + '/';

                archive.path.addElement(v);
            }
            if (archive.path != null)
            {
                // pathState is parallel to archive.path and must keep the same length. Every slot
                // starts at -3.
                archive.pathState = new int[archive.path.size()];
                for (int i = archive.pathState.length - 1; i >= 0; i--)
                {
                    archive.pathState[i] = -3;
                }
            }
        }

        BundleLoader nu = new BundleLoader(this, true);
        // Natives are handled only after the loader exists, because checkNatives needs it. When
        // domain is 2 the archive is only checked for the libraries. Otherwise they are extracted,
        // with install true when domain > 0, and fake bundles skip this step.
        if (nativepath != null)
        {
            if (domain == 2)
            {
                checkNatives(nu);
            }
            else if (!isFakeBundle)
        	{
                extractNatives(domain > 0);
			}
	    }
	    return nu;
	}
	
    /**
     * Returns the index of the first character above ' ' at or after i, or -1 if none is left. For
     * example, removeSpaces("  a", 0) returns 2.
     */
    protected static final int removeSpaces(String s, int i)
    {
        for (; i < s.length(); i++)
            if (s.charAt(i) > ' ')
                return i;
		
        return -1;
    }

    private void extractNatives(boolean install) throws BundleException
	{
		// Every native path must yield a value, and the first one missing aborts with
		// NATIVECODE_ERROR. Entries added before that failure stay in archive.nativeLibs.
		loop : for (int x = 0; x < nativepath.size(); x++)
	    {
			String val = null;
	        String path = (String)nativepath.elementAt(x);
	        try
	        {
	            // A storage failure is logged and then treated as a missing library, so it still
	            // ends in the BundleException below.
	            val = Framework.storage.getNativeLibrary(path, archive.storageInfo, install);
	        }
	        catch (Throwable t)
	        {
	            if (FWLog.LVL >= 1)
	                FWLog.instance.error(0, "Error while getting native library!", t);
	        }
	        if (val != null)
	        {
	            if (archive.nativeLibs == null)
	                archive.nativeLibs = new Hashtable(10);
	            
	            // Entries are keyed by the derived library name, so a later path that maps to the
	            // same name replaces an earlier one.
	            archive.nativeLibs.put(BundleLoader.getNativeLibName(path), val);
	            continue loop;
	        }
			
	        throw new BundleException(NLS.fmt("Can't load native library {0} from bundle {1}",  
	            path, this), BundleException.NATIVECODE_ERROR);
	    }
	}
	
    /**
     * Checks that the archive holds every native library of the bundle.
     */
    private void checkNatives(BundleLoader loader) throws BundleException
	{
        // i lives outside the try so that the catch can name the library being checked when the
        // exception hit.
        int i = 0, size = nativepath.size();
	    try
        {
		    for (; i < size; i++) 
            {
    		    if (!archive.hasResource(loader, (String)nativepath.elementAt(i)))
    				break;// the library is missing
    		}
	    }
        catch(Throwable t)
        {
            if (FWLog.LVL >= 1)
                FWLog.instance.error(0, "Can't load native library!", t);
            throw new BundleException(NLS.fmt("Can't load native library {0} from bundle {1}", 
				nativepath.elementAt(i), this), BundleException.NATIVECODE_ERROR);
        }

	    // i < size only when the loop stopped early on a library the archive does not hold.
	    if (i < size)
        {// a library is missing
		    throw new BundleException(NLS.fmt("Can't load native library {0} from bundle {1}", 
                nativepath.elementAt(i), this), BundleException.NATIVECODE_ERROR);
        }
	}
    
    // finds the next ';' or ',' that is not inside quotes
    // idx is the starting point from which the search is made
    // returns -1 if no such ',' or ';' is found
    private static final int skipRest(String s, int idx)
    {
        // Each '"' toggles the quoted state, so separators inside quotes are skipped. For example,
        // skipRest("a=\"x;y\";b", 0) returns 7. An unmatched quote hides every later separator and
        // gives -1.
        boolean out = true;
        while ((idx < s.length()))
        {
            char c = s.charAt(idx);
            if (c == '\"')
                out = !out;

            if (out && (c == ';' || c == ','))
            {
                return idx;
            }
            idx++;            
        }
        return -1;
    }
}
