package com.zalnoren.mbs.impl.framework;

import com.zalnoren.mbs.impl.framework.module.resman.ResManAccess;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;

import java.io.File;
import java.io.InputStream;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Dictionary;
import java.util.PropertyPermission;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.BundleListener;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceObjects;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.framework.hooks.service.FindHook;

/**
 * This class represents a single 'bundle-bound'
 * implementation of the BundleContext interface.
 * The context with no bundle ({@link #nullCtx}) stands for the system bundle.
 */

public final class BundleContextImpl implements BundleContext {
    // A reference to the (eventual) bundle
    protected BundleImpl bundle;
    // Collection of (ServiceRegistration)
    // registered by this bundle
    //
    protected Vector regServices;
    // Collection of (ServiceReference)
    // obtained by this bundle and currently held
    //
    protected Vector usedServices;

    /**
     * Shared context with no bundle, standing for the system bundle. Methods compare against it by
     * identity (this == nullCtx) to skip the bundle state check, and find hooks are fetched and
     * released through it.
     */
    static BundleContextImpl nullCtx =
                                new BundleContextImpl((BundleImpl)null);
  static ResManAccess resman;
  static Object sysContext;
  // mask of the running states checked against BundleImpl.rstate
  static final int ACTIVE_R=120;
  /**
   * Cached storage root permission for this context: 0 means not yet granted, 1 means granted by
   * allowed(). Only a positive match is ever cached, so a 0 is looked up again on each call.
   */
  private int root=0; 
    // A constructor bound to a bundle (null for the system bundle)
    BundleContextImpl(BundleImpl bundle) {
        // A null bundle is only meaningful for the system context. Bundle-bound methods call
        // isBundleExecuting, which throws IllegalStateException on null.
        this.bundle = bundle;
        // Small initial capacity of 2, growing by 3, since most bundles register and hold few
        // services.
        regServices = new Vector(2,3);
        usedServices = new Vector(2,3);
    } // end BundleContextImpl()
    // -----------------------------------------------------------------
    // A constructor for the above's shallow copy
    //
    BundleContextImpl(BundleContextImpl ctx) {
        // Shallow copy: both contexts share the same registration and usage Vectors, so a change
        // made through one is seen by the other.
        regServices = ctx.regServices;
        usedServices = ctx.usedServices;
        root = ctx.root;
    } // end BundleContextImpl() copy
    // ----------------------------------------------------------------
    /**
     * This method returns the value of the specified property.
     *
     * @param key the name of the requested property.
     *
     * @return the string value of the property, or
     * null if None.
     */
    public String getProperty(String key) {
        // The system context has no symbolic name, so only the framework-wide property sources are
        // consulted.
        if (bundle == null) {
            return FwImplAccess.getProperty(null, key);
        }
        return FwImplAccess.getProperty(bundle.symbolicName, key);
    } // end getProperty()
    // -----------------------------------------------------------------
    protected static String getProperty0(String symbolicName, String key,
					       Object context) {
	// The read permission is checked before any lookup, so a denied caller learns nothing, not
	// even whether the key exists.
	if(Framework.security_init) {
	    Framework.security.checkPermission(new PropertyPermission(key, "read"), context);
	}
	String value=null;
	// Lookup order: per-bundle value first, then bcprops, then configProps (if loaded), then
	// System properties. The first non-null value wins. For example, a key set both in bcprops and
	// as a System property returns the bcprops value.
	if (symbolicName != null) {
	    value = Framework.fwAccess.getProperty(symbolicName, key);
	    if(value!=null) {
		return value;
	    }
	}
	// Reached when there is no symbolic name or no per-bundle value.
	value=(String)(Framework.bcprops.get(key));
	// configProps may be null; it is then skipped and the System property is used.
	if(value==null && Framework.configProps!=null) {
	    value=Framework.configProps.getProperty(key);
	}
	return (value==null) ? 
            System.getProperty(key) : 
            value;
    } // end getProperty0()
    // ------------------------------------------------------------------
    /**
     * Returns the bundle associated with this bundle context.
     *
     * @return the bundle associated with this bundle context
     *
     * @exception java.lang.IllegalStateException if this BundleContext has
     *            become Invalid.
     */
    public Bundle getBundle() {
        // Marks the current thread for the duration of the call. Every public entry point pairs
        // this with unmark0 in finally, and only when a thread was actually marked (non-null).
        Thread mt=PrivThManagerImpl.markCurrent0();
	try {
        // The system context always returns the system bundle, whatever its state.
        if (this == nullCtx) {
            return Framework.systemBundle;
        }
	// Read into a local so that the state check and the returned value refer to the same bundle
	// object.
	BundleImpl abundle=bundle;
        isBundleExecuting(abundle);
        return (Bundle) abundle;
	} finally {
	    if(mt!=null) {
		PrivThManagerImpl.unmark0(mt);
	    }
	}
    } // end getBundle()
    // -----------------------------------------------------------------
    /**
     * This method installs a bundle from the specified location.
     *
     * @param location The location identifier of the bundle to install
     *
     * @return The <code>Bundle</code> object of the installed bundle.
     *
     * @exception IllegalStateException If this BundleContext
     *            is no longer valid.
     * @exception BundleException If the location is invalid or the
     *            system encountered errors during the execution of
     *            this operation.
     */
    public Bundle installBundle(String location) throws BundleException {
	// With resource management on, the call runs in the system context. The previous context is
	// restored in the outer finally, but only if there was one and it differs from sysContext.
	Object ctx = null;
	if(Framework.resmanEnabled) {
	    ctx = resman.switchToContext(sysContext);
	}
	try {
        Thread mt = PrivThManagerImpl.markCurrent0();
	try {
	    // Without doPrivileged the install runs directly, with a null access context.
	    if (!Framework.useDoPrivileged) {
		return installBundle0(location, null);
	    }
	    try {
		return (Bundle) Framework.security.doPrivileged
              (134,this,location,
               AccessController.getContext(),
               null);
	    } catch (Exception e) {
          // Runtime and bundle exceptions pass through unchanged; any other failure from the
          // privileged call is wrapped in a BundleException that keeps the cause.
          if(e instanceof IllegalStateException) {
              throw (IllegalStateException)e;
          }
          if(e instanceof SecurityException ) {
              throw (SecurityException)e;
          }
          if(e instanceof BundleException ) {
              throw (BundleException)e;
          }
          throw new BundleException(NLS.fmt("Can't Install: {0}",
                                            e.toString()),e);
      }
      } finally {
        if(mt!=null) {
          PrivThManagerImpl.unmark0(mt);
      }
      }  } finally {
	    // Restores the caller's resource context even when the install threw.
	    if(ctx!=null && ctx!=sysContext) {
		resman.switchToContext(ctx);
	    }
	}
    } // end installBundle()

    protected Bundle installBundle0(final String location,Object context)
    throws BundleException {
        // The system context may install at any time; other bundles must be starting, active or
        // stopping.
        if (this != nullCtx) {
      isBundleExecuting(bundle);
        }
        if (location == null
            || location.trim().length() == 0
            || Framework.urlBase != null && !location.startsWith(Framework.urlBase)) {
            throw new BundleException(NLS.fmt
              ("Invalid location {0}",location),
				      BundleException.UNSPECIFIED);
        }
        // Installs from the location itself, with no stream.
        installing.set(this);
        try {
            return Framework.bundles.installBundle(location, null, null, false, true, null, false,context);
        } finally {
            installing.remove();
        }
    } // end installBundle0()

    /**
     * This method installs a bundle from the specified location,
     * reading its content from the given stream.
     *
     * @param location The location identifier of the bundle to install
     * @param in The InputStream; if null the bundle is installed
     *           from the location.
     *
     * @return The <code>Bundle</code> object of the installed bundle.
     *
     * @exception IllegalStateException If this BundleContext
     *            is no longer valid.
     * @exception BundleException If installation is not allowed, the
     *            location is invalid or the system encountered errors
     *            during the execution of this operation.
     */
    public Bundle installBundle(String location, InputStream in) throws BundleException {
        // A null stream falls back to installing from the location, which also applies the urlBase
        // prefix rule.
        if (in == null) {
            return installBundle(location);
        }
	Object ctx = null;
	if(Framework.resmanEnabled) {	
	    ctx = resman.switchToContext(sysContext);
	}
	try {
        Thread mt = PrivThManagerImpl.markCurrent0();
	try {
	    if (!Framework.useDoPrivileged) {
		return installBundle0(location, in, null);
	    }
	    try {
		return (Bundle) Framework.security.doPrivileged
                    (135,this,location, in,
                     AccessController.getContext());
	    } catch (Exception e) {
                if(e instanceof IllegalStateException) {
                    throw (IllegalStateException)e;
                }
                if(e instanceof SecurityException ) {
                    throw (SecurityException)e;
                }
                if(e instanceof BundleException ) {
                    throw (BundleException)e;
                }
                throw new BundleException(NLS.fmt
                        ("Can't Install: {0}", e.toString()),e);
            }
        } finally {
            if(mt!=null) {
                PrivThManagerImpl.unmark0(mt);
            }
        }
      } finally {
	    if(ctx!=null && ctx!=sysContext) {
		resman.switchToContext(ctx);
	    }
	}
  } // end installBundle()

    protected Bundle installBundle0(final String location,InputStream in,Object context)
    throws BundleException {
        if (this != nullCtx) {
            isBundleExecuting(bundle);
        }
        // When urlBase is set, stream installs are refused outright, because only locations under
        // urlBase are permitted.
        if (Framework.urlBase != null) {
            throw new BundleException("Install not allowed",
                                      BundleException.INVALID_OPERATION);
        }
        // Unlike the location-only variant, this error carries the default BundleException type.
        if (location == null || location.trim().length() == 0) {
            throw new BundleException(NLS.fmt
                ("Invalid location {0}", location));
        }
        
        installing.set(this);
        try {
            // A ReferenceInputStream is not read as a stream; the bundle is installed from the file
            // it names.
            if(in instanceof ReferenceInputStream) {
                return Framework.fwAccess.installBundleFromFile(location, 
                        ((ReferenceInputStream)in).fileName);
            }
            return Framework.bundles.installBundle
                (location, in, null, false, true, null, false, context);
        } finally {
            installing.remove();
        }
    } // end installBundle0()

    /** The context installing a bundle on this thread: the target of the collision hooks. */
    static final ThreadLocal<BundleContextImpl> installing = new ThreadLocal<BundleContextImpl>();


    // -----------------------------------------------------------------
    /**
     * This method deliveres the bundle object with the specified
     * id in its collection if Exists.
     * If not, or the argument is an invalid bundle id, null is returned.
     *
     * @param id The id of the bundle.
     *
     * @return The Bundle object with the specified id if bundle with such id
     * exists and or null otherwise.
     */
    public Bundle getBundle(long id) {
        Thread mt = PrivThManagerImpl.markCurrent0();
	try {
        // Direct path; unlike the privileged path, exceptions propagate to the caller.
        if (!Framework.useDoPrivileged) {
            return getBundle0(id);
        }
        try {
            return (Bundle) Framework.security.doPrivileged
              (128,this,new Long(id), null, null);
        } catch(Exception e) {
            // Only IllegalStateException reaches the caller. Other failures are logged at level 2
            // or above, and null is returned as if no such bundle existed.
            if(e instanceof IllegalStateException ) {
                throw (IllegalStateException)e;
            }
            if(FWLog.LVL >= 2) {
                FWLog.instance.warning(0L, "Error while getting bundles!", e);
            }
        }
        return null;
	} finally {
	    if(mt!=null) {
	    	PrivThManagerImpl.unmark0(mt);
	    }
	}	
    } // end getBundle()
    // -----------------------------------------------------------------
    /**
     * Returns the bundle installed from the given location, or null if there is none.
     */
    public Bundle getBundle(String location) {
        if (this != nullCtx) {
            isBundleExecuting(bundle);
        }
        return Framework.bundles.getBundle(location);
    }
    // -----------------------------------------------------------------
    protected Bundle getBundle0(long id) {
        if (this != nullCtx) {
            isBundleExecuting(bundle);
        }
      // Id 0 always maps to the system bundle. Any other unknown id returns whatever the registry
      // gives back.
      Bundle b = (id == 0) ? Framework.systemBundle : Framework.bundles.getBundle(id);
      return b == null || manageBundleFindHook(new Bundle[] {b}).length == 0 ? null : b;
    } // end getBundle0()
    // -----------------------------------------------------------------
    /**
     * This method returns the array of all bundles currently known once
     * installed to the framework. The array includes the system bundle.
     *
     * @return Bundle[] An array of Bundle objects or null on error.
     */
    public Bundle[] getBundles() {
        Thread mt = PrivThManagerImpl.markCurrent0();
	try {
        if (!Framework.useDoPrivileged) {
      // Returned with no state check, so the system context and a bundle in any state get the full
      // list.
      return manageBundleFindHook(Framework.bundles.getBundles());
        }
        try {
            return manageBundleFindHook((Bundle[]) Framework.security.doPrivileged
              (129,null, null, null, null));
        } catch(Exception e) {
            if(FWLog.LVL >= 2) {
                FWLog.instance.warning(0L, "Error while getting bundles!", e);
            }
        }
        // Null signals an error, not an empty framework.
        return null;
	} finally {
	    if(mt!=null) {
	    	PrivThManagerImpl.unmark0(mt);
	    }
	}	
    } // end getBundles()

    /**
     * Lets the bundle find hooks take bundles out of those this context finds.
     */
    private Bundle[] manageBundleFindHook(Bundle[] bundles) {
      if (ServicesManager.allBundleFindHook.isEmpty()) {
        return bundles;
      }
      NonExpandableCollection coll = new NonExpandableCollection(bundles, false, false);
      for (int i = 0; i < ServicesManager.allBundleFindHook.size(); i++) {
        ServiceRegistrationImpl reg = (ServiceRegistrationImpl) ServicesManager.allBundleFindHook.elementAt(i);
        Framework.hookAsyncUtil.callBundleFindHook((org.osgi.framework.hooks.bundle.FindHook) FwImplAccess.getService(reg.sRef), this, coll, reg);
      }
      return coll.size() == bundles.length ? bundles : (Bundle[]) coll.toArray(new Bundle[coll.size()]);
    }
    // ---------------------------- SERVICES -----------------------------
    /**
     * This method adds the specified ServiceListener object with
     * the specified filter to the context bundle's list of listeners.
     *
     * @param listener The service's listener to notify.
     * @param filter The LDAP-style filter.
     *
     * @exception java.lang.IllegalArgumentException If the specified
     *            listener object is null.
     * @exception IllegalStateException if the context bundle is invalid
     * @exception InvalidSyntaxException If the specified filter contains
     *            an invalid LDAP-style filter string.
     */
    public void addServiceListener(ServiceListener listener, String filter) throws InvalidSyntaxException {
        // Null listeners are rejected before any context switch or thread marking takes place.
        if (listener == null) {
            throw new IllegalArgumentException();
        }
	Object ctx = null;
	if(Framework.resmanEnabled) {
	    ctx = resman.switchToContext(sysContext);
	}
	try {
        Thread mt = PrivThManagerImpl.markCurrent0();
	try {
	    if (Framework.useDoPrivileged) {
		try {
		    Framework.security.doPrivileged(125, this,
						    listener, filter, null);
		} catch (Exception e) {
		    if (e instanceof IllegalStateException) {
			throw (IllegalStateException) e;
		    }
		    // A bad filter is surfaced to the caller. Other unexpected failures are only logged,
		    // and the listener is then not added.
		    if (e instanceof InvalidSyntaxException) {
			throw (InvalidSyntaxException) e;
		    }
		    if (FWLog.LVL >= 2) {
			FWLog.instance.warning(0L, "Error occurred while adding Service Listener!", e);
		    }
		} 
	    } else {
		addServiceListener0(listener, filter);
	    }
      }  finally {
          if(mt!=null) {
	      PrivThManagerImpl.unmark0(mt);
		}
        } 
	} finally {
	    if(ctx!=null && ctx!=sysContext) {
		resman.switchToContext(ctx);
	    }
	}
    } // end addServiceListener()

    /**
     * This method adds the specified ServiceListener object
     * to the context bundle's list of listeners.
     * This method is equivalent to
     * <code>addServiceListener(listener, null)</code>.
     *
     * @param listener The service's listener to notify.
     *
     * @exception java.lang.IllegalArgumentException if the specified
     *            listener object is null.
     * @exception java.lang.IllegalStateException is this BundleContext
     *            is no longer valid.
     */

    public void addServiceListener(ServiceListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException();
        }
	Object ctx=null;
	if(Framework.resmanEnabled) {
	    ctx = resman.switchToContext(sysContext);
	}
	try {
        Thread mt = PrivThManagerImpl.markCurrent0();
	try {	
	    if (Framework.useDoPrivileged) {
		try {
		    Framework.security.doPrivileged
			(125, this,listener, null, null);
		} catch(Exception e) {
		    if(e instanceof IllegalStateException) {
			throw (IllegalStateException)e;
		    }
		    // The one-argument form has no filter to be wrong, so a syntax error from the
		    // privileged path is ignored and the method returns quietly.
		    if(e instanceof InvalidSyntaxException) {
			return;
		    }
		    if(FWLog.LVL >= 2) {
			FWLog.instance.warning(0L, "Error occurred while adding Service Listener!", e);
		    }
       		}
	    } else {
		try {
		    addServiceListener0(listener, null);
		} catch (InvalidSyntaxException ise) {
		    // a null filter is always valid
		}
	    }   
	} finally {
	    if(mt!=null) {
		PrivThManagerImpl.unmark0(mt);
	    }
	}
	} finally {
	    if(ctx!=null && ctx!=sysContext) {
		resman.switchToContext(ctx);
	    }
	}
    } // end addServiceListener()
   // -----------------------------------------------------------------

    protected void addServiceListener0(ServiceListener listener, String filter) throws InvalidSyntaxException {
         long before = FWLog.bundles ? Time.getTick() : 0;
         // Copied to a local so that the state check, the registration and the log message all use
         // one value.
         BundleImpl bundle = this.bundle;

       // The state check and the add happen under the same lock on the listener table, so they are
       // not interleaved with other updates that take that lock.
       synchronized (Framework.events.serviceListeners) {
            if (this != nullCtx) {
                isBundleExecuting(bundle);
            }

            // The system context registers with a null bundle owner.
            Framework.events.addServiceListener
              (bundle, listener, filter);
        }  // end synchronized
        // Timing is taken only when bundle logging is on; otherwise before is 0 and nothing is
        // printed.
        if(FWLog.LVL >= 4 && FWLog.bundles) {
            FWLog.instance.debug(0L,
                NLS.fmt("[Bundles] Adding service listener: {0} -> {1} took {2}",
                    listener, bundle == null
                                    ? "System Bundle"
                                    : bundle.location,
                    Long.toString(Time.getTick() - before)
                ), null);
        }
    } // end addServiceListener0()
    // -----------------------------------------------------------------
    /**
     * This method removes the specified ServiceListener.
     * If the context bundle isn't associated with such listener
     * the method does nothing.
     *
     * @param listener The Listener for removal
     *
     * @exception java.lang.IllegalArgumentException If the specified
     *            listener object is null.
     * @exception IllegalStateException if the context bundle is invalid
     */
    public void removeServiceListener(ServiceListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException();
        }
	Object ctx=null;
	if(Framework.resmanEnabled) {
	    ctx = resman.switchToContext(sysContext);
	}
	try {
        Thread mt = PrivThManagerImpl.markCurrent0();
	try {
	    if (Framework.useDoPrivileged) {
		try {
		    Framework.security.doPrivileged(126, this,
						    listener, null, null);
		} catch (Exception e) {
		    if (e instanceof IllegalStateException) {
			throw (IllegalStateException) e;
		    }
		    if (FWLog.LVL >= 2) {
			FWLog.instance.warning(0L, "Error occurred while removing Service Listener!", e);
		    }
		} 
	    } else {
		removeServiceListener0(listener);
	    }
	} finally {
	    if(mt!=null) {
		PrivThManagerImpl.unmark0(mt);
	    }
	}
	} finally {
	    if(ctx!=null && ctx!=sysContext) {
		resman.switchToContext(ctx);
	    }
	}
    } // end removeServiceListener()
    //==================================================================
    protected void removeServiceListener0(ServiceListener listener) {
        long before = FWLog.bundles ? Time.getTick() : 0;
        BundleImpl bundle = this.bundle;
        synchronized (Framework.events.serviceListeners) {
            if (this != nullCtx) {
                isBundleExecuting(bundle);
            }
            // free() is called on the object removeServiceListener returns, inside the same lock.
            Framework.events.removeServiceListener
              (bundle, listener).free();
        }  // end sinchronized
        if(FWLog.LVL >= 4 && FWLog.bundles) {
            FWLog.instance.debug(0L,
                NLS.fmt("[Bundles] Removing service listener{0} -> {1}  took {2}",
                    listener, bundle == null
                                    ? "System Bundle"
                                    : bundle.location,
                    Long.toString(Time.getTick() - before)
                ), null);
        }
    } // end removeServiceListener0()
    // -----------------------------------------------------------------

    /**
     *
     * Adds a bundle listener to the set of bundle listeners.
     *
     * @param listener The specified <code>BundleListener</code> object
     *
     * @exception java.lang.IllegalArgumentException if the specified listener
     *            is null.
     * @exception java.lang.SecurityException if the caller does not have the
     *            <code>AdminPermission</code> with a <code>listener</code>
     *            action.
     * @exception java.lang.IllegalStateException is this BundleContext
     *            is no longer valid.
     */
    public void addBundleListener(BundleListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException();
        }
	Object ctx = null;
	if(Framework.resmanEnabled) {
	    ctx = resman.switchToContext(sysContext);
	}
	try {
        Thread mt = PrivThManagerImpl.markCurrent0();
	try {
	    if (Framework.useDoPrivileged) {
		try {
		    Framework.security.doPrivileged(121, this,
						    listener, AccessController.getContext(), null);
		} catch (Exception e) {
		    if (e instanceof IllegalStateException) {
			throw (IllegalStateException) e;
		    }
		    if (e instanceof SecurityException) {
			throw (SecurityException) e;
		    }
		    if (FWLog.LVL >= 2) {
			FWLog.instance.warning
			    (0L, "Error occurred while adding Bundle Listener!", e);
		    }
		} 
	    } else {
		addBundleListener0(listener, null);
	    }   
	} finally {
	    if(mt!=null) {
		PrivThManagerImpl.unmark0(mt);
	    }
	}
	} finally {
	    if(ctx!=null && ctx!=sysContext) {
		resman.switchToContext(ctx);
	    }
	}
    } // end addBundleListener()
    // -----------------------------------------------------------------
    private final void assertSBLPermission(BundleImpl bundle, Object context)
    {
        // The system bundle (null) is exempt, as is everything when security is off.
        if(Framework.useSecurity && bundle!=null) {//!=System bundle
            Framework.security.checkAdminPermission(bundle, "listener", context);
        }
    }
    // -----------------------------------------------------------------
    protected void addBundleListener0(BundleListener listener,Object context) {
        long before = FWLog.bundles ? Time.getTick() : 0;
        BundleImpl bundle = this.bundle;
        if (this != nullCtx) {
            isBundleExecuting(bundle);
        }
        // Synchronous listeners require the listener admin permission and go into the SBL table
        // under its own lock. Ordinary listeners go through processListener with the
        // bundle-listener and add flags.
        if (listener instanceof SynchronousBundleListener) {
          assertSBLPermission(bundle, context);
            synchronized (Framework.events.SBLs) {
                Framework.events.addSBL(bundle, listener);
            }
        } else {
            // The flags are (bundle listener = true, add = true). The framework-listener methods
            // pass false for the first flag.
            Framework.events.processListener
      (bundle, listener, true, true);
        }
        if(FWLog.LVL >= 4 && FWLog.bundles) {
            FWLog.instance.debug(0L,
                NLS.fmt("[Bundles] Adding bundle listener: {0} -> {1} took {2}",
                    listener, bundle == null
                                    ? "System Bundle"
                                    : bundle.location,
                    Long.toString(Time.getTick() - before)
                ), null);
        }
    } // end addBundleListener0()
    // -----------------------------------------------------------------
    /**
     *
     * Removes a bundle listener from the set of bundle listeners.
     *
     * @param listener The specified <code>BundleListener</code> object
     *
     * @exception java.lang.IllegalArgumentException if the specified listener
     *            is null.
     * @exception java.lang.SecurityException if the caller does not have the
     *            <code>AdminPermission</code> with a <code>listener</code>
     *            action.
     * @exception java.lang.IllegalStateException is this BundleContext
     *            is no longer valid.
    * @see org.osgi.framework.BundleListener
    */
    public void removeBundleListener(BundleListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException();
        }
	Object ctx = null;
	if(Framework.resmanEnabled) {
	    ctx = resman.switchToContext(sysContext);
	}
	try {
        Thread mt = PrivThManagerImpl.markCurrent0();
	try {
	    if (Framework.useDoPrivileged) {
		try {
		    Framework.security.doPrivileged(122, this,
						    listener, AccessController.getContext(), null);
		} catch (Exception e) {
		    if (e instanceof IllegalStateException) {
			throw (IllegalStateException) e;
		    }
		    if (e instanceof SecurityException) {
			throw (SecurityException) e;
		    }
		    if (FWLog.LVL >= 2) {
		    FWLog.instance.warning
			(0L, "Error occurred while removing Bundle Listener!", e);}
		} 
	    } else {
		removeBundleListener0(listener, null);
	    }
	} finally {
	    if(mt!=null) {
		PrivThManagerImpl.unmark0(mt);
	    }
	}
	} finally {
	    if(ctx!=null && ctx!=sysContext) {
		resman.switchToContext(ctx);
	    }
	}
    } // end removeBundleListener()
    // -----------------------------------------------------------------
    protected void removeBundleListener0(BundleListener listener,Object context) {
        long before = FWLog.bundles ? Time.getTick() : 0;
        BundleImpl bundle = this.bundle;
        if (this != nullCtx) {
            isBundleExecuting(bundle);
        }
        // Removing a synchronous listener needs the same permission as adding one.
        if (listener instanceof SynchronousBundleListener) {
          assertSBLPermission(bundle, context);
            synchronized (Framework.events.SBLs) {
                Framework.events.removeSBL(bundle, listener).free();
            }
        } else {
            // The flags are (bundle listener = true, add = false).
            Framework.events.processListener
      (bundle,listener,true,false);
        }
        if(FWLog.LVL >= 4 && FWLog.bundles) {
            FWLog.instance.debug(0L,
                NLS.fmt("[Bundles] Removing bundle listener: {0} -> {1} took {2}",
                    listener, bundle == null
                                    ? "System Bundle"
                                    : bundle.location,
                    Long.toString(Time.getTick() - before)
                ), null);
        }
    } // end removeBundleListener0()
    // -----------------------------------------------------------------
    /**
     *
     * Adds a framework listener to the set of framework listeners.
     *
     * @param listener The specified <code>FrameworkListener</code> object
     *
     * @exception java.lang.IllegalArgumentException if the specified listener
     *            is null.
     * @exception java.lang.IllegalStateException is this BundleContext
     *            is no longer valid.
    * @see org.osgi.framework.FrameworkListener
    */
    public void addFrameworkListener(FrameworkListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException();
        }
	Object ctx = null;
	if(Framework.resmanEnabled) {
	    ctx = resman.switchToContext(sysContext);
	}
	
	try {
	Thread mt=PrivThManagerImpl.markCurrent0();
	try {
	    if (Framework.useDoPrivileged) {
		try {
		    Framework.security.doPrivileged(123, this,
						    listener, null, null);
		} catch (Exception e) {
		    if (e instanceof IllegalStateException) {
			throw (IllegalStateException) e;
		    }
		    if (FWLog.LVL >= 2) {
			FWLog.instance.warning(0L, "Error occurred while adding Framework Listener!", e);
		    }
		}
	    } else {
		addFrameworkListener0(listener);
	    }
	} finally {
	    if(mt!=null) {
		PrivThManagerImpl.unmark0(mt);
	    }
	}
	} finally {
	    if(ctx!=null && ctx!=sysContext) {
		resman.switchToContext(ctx);
	    }
	}
    } // end addFrameworkListener()
    // -----------------------------------------------------------------
    protected void addFrameworkListener0(FrameworkListener listener) {
        long before = FWLog.bundles ? Time.getTick() : 0;
        BundleImpl bundle = this.bundle;
        if (this != nullCtx) {
            isBundleExecuting(bundle);
        }
        // The flags are (bundle listener = false, add = true).
        Framework.events.processListener
      (bundle,listener,false,true);
        if(FWLog.LVL >= 4 && FWLog.bundles) {
            FWLog.instance.debug(0L,
                NLS.fmt("[Bundles] Adding framework listener: {0} -> {1} took {2}",
                    listener, bundle == null
                                    ? "System Bundle"
                                    : bundle.location,
                    Long.toString(Time.getTick() - before)
                ), null);
        }
    } // end addFrameworkListener0()
    // -----------------------------------------------------------------
    /**
     *
     * Removes a framework listener from the set of framework listeners.
     *
     * @param listener The specified <code>FrameworkListener</code> object
     *
     * @exception java.lang.IllegalArgumentException if the specified listener
     *            is null.
     * @exception java.lang.IllegalStateException is this BundleContext
     *            is no longer valid.
    * @see org.osgi.framework.FrameworkListener
    */
    public void removeFrameworkListener(FrameworkListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException();
        }

	Object ctx = null;
	if(Framework.resmanEnabled) {
	    ctx = resman.switchToContext(sysContext);
	}
	try {
        Thread mt = PrivThManagerImpl.markCurrent0();
	try {
	    if (Framework.useDoPrivileged) {
		try {
		    Framework.security.doPrivileged(124, this,
						    listener, null, null);
		} catch (Exception e) {
		    if (e instanceof IllegalStateException) {
			throw (IllegalStateException) e;
		    }
		    if (FWLog.LVL >= 2) {
			FWLog.instance.warning(0L, "Error occurred while removing Framework Listener!", e);
		    }
		} 
	    } else {
		removeFrameworkListener0(listener);
	    }   
	} finally {
	    if(mt!=null) {
		PrivThManagerImpl.unmark0(mt);
	    }
	}
	} finally {
	    if(ctx!=null && ctx!=sysContext) {
		resman.switchToContext(ctx);
	    }
	}
    } // end removeFrameworkListener()
    // -----------------------------------------------------------------
    protected void removeFrameworkListener0(FrameworkListener listener) {
        long before = FWLog.bundles ? Time.getTick() : 0;
        BundleImpl bundle = this.bundle;
        if (this != nullCtx) {
            isBundleExecuting(bundle);
        }
        // The flags are (bundle listener = false, add = false).
        Framework.events.processListener
      (bundle, listener,false,false);
        if(FWLog.LVL >= 4 && FWLog.bundles) {
            FWLog.instance.debug(0L,
                NLS.fmt("[Bundles] Removing framework listener: {0} -> {1} took {2}",
                    listener, bundle == null
                                    ? "System Bundle"
                                    : bundle.location,
                    Long.toString(Time.getTick() - before)
                ), null);
        }
    } // end removeFrameworkListener0()
    // -----------------------------------------------------------------
    /**
     * This method registers a service implementation object
     * under the specified service names with the given
     * service properties Dictionary.
     * Once the service is registered, a
     * {@link org.osgi.framework.ServiceEvent ServiceEvent}
     * object is fired to the service listeners.
     *
     * @param   spec The string array that contains some interfaces
     *               of the service implementation class.
     * @param   service the service object
     * @param   props the service properties dictionary associated
     *          with this service
     *
     * @return  A new org.osgi.framework.ServiceRegistration object.
     *
     * @exception IllegalStateException if the context bundle is Invalid
     */
    public ServiceRegistration registerService(String [] spec,
                                               Object service,
                                               Dictionary props) {
        // Public registrations always fire a service event.
        return registerService(spec, service, props, false);
    }
    // -----------------------------------------------------------------
    public ServiceRegistration registerService(String spec, Object service,
                                               Dictionary props) {
        // A single class name is wrapped into a one-element array.
        return registerService(new String[] {spec}, service, props);
    }
    // -----------------------------------------------------------------
    public <S> ServiceRegistration<S> registerService(Class<S> clazz, S service,
                                                      Dictionary<String, ?> props) {
        return registerService(clazz.getName(), service, props);
    }
    // -----------------------------------------------------------------
    public <S> ServiceRegistration<S> registerService(Class<S> clazz, ServiceFactory<S> factory,
                                                      Dictionary<String, ?> props) {
        return registerService(clazz.getName(), factory, props);
    }
    // -----------------------------------------------------------------
    ServiceRegistration registerService(String [] spec,
                                        Object service,
                                        Dictionary props,
                                        boolean system) {
      Object ctx = null;
	    if(Framework.resmanEnabled) {
		ctx = resman.switchToContext(sysContext);
	    }
      try {
            Thread mt = PrivThManagerImpl.markCurrent0();
      try {
        long before = FWLog.services ? Time.getTick() : 0;
      int event = ServiceEvent.REGISTERED;
      BundleImpl bundle = this.bundle;
      // The owner is reported as the system bundle for the system context, while the raw bundle
      // field (null) is still passed along as the registering BundleImpl.
      Bundle b=bundle;
           if (this != nullCtx) {
            isBundleExecuting(bundle);
        } else {
                b=Framework.systemBundle;
             }
        
      ServiceRegistrationImpl reg = Framework.services.registerService
        (spec, service, false,
         props, b, bundle,this);
            // A registration that was lazily present before is announced as MODIFIED, not
            // REGISTERED.
            if(reg.wasLazy) {
                event = ServiceEvent.MODIFIED;
            }
      // Registrations marked system fire no event and skip the timing log. They are still returned
      // normally.
      if(!system) {
        Framework.events.serviceChanged(new ServiceEvent
                                        (event, reg.sRef), reg, true, null);
                if(FWLog.LVL >= 4 && FWLog.services) {
                    FWLog.instance.debug(0L,
                        NLS.fmt("[Services] Registering service: {0} took {1}",
                                    ServicesManager.
                                    toString(bundle == null
                                             ? "System Bundle"
                                             : bundle.location, spec),
                                    Long.toString(Time.getTick() - before)
                                ), null);
                }
            }
            return reg;
        } finally {
            if(mt!=null) {
                PrivThManagerImpl.unmark0(mt);
            }
        }
      } finally {
        if(ctx!=null && ctx!=sysContext) {
          resman.switchToContext(ctx);
	    }
      }
    } // end registerService()
    // -----------------------------------------------------------------
    /**
     * This method returns an array of the
     * ServiceReference objects that correspond to the
     * registered services matched with the specified class
     * and filter.
     *
     * @param clazz The name of the class
     * @param filter LDAP-style expression that specifies
     *               the search criteria and gets
     *               matched against the service properties.
     *
     * @return The array of the matched ServiceReference objects
     *         else null.
     *
     * @exception org.osgi.framework.InvalidSyntaxException If the filter
     *            contains an invalid filter string that cannot
     *            be parsed.
     * @exception IllegalStateException is this BundleContext
     *            is no longer valid.
     *
     * @see org.osgi.framework.ServiceReference
     */

    public ServiceReference[] getServiceReferences(String clazz, String filter) throws InvalidSyntaxException {
    // The public lookup filters by class-loader assignability for this bundle.
    return getServiceReferences(clazz, filter, true);
  }

  // Same lookup by the class name; no match gives an empty collection.
  public <S> Collection<ServiceReference<S>> getServiceReferences(Class<S> clazz, String filter) throws InvalidSyntaxException {
    ServiceReference[] refs = getServiceReferences(clazz.getName(), filter);
    return refs == null ? new ArrayList<ServiceReference<S>>(0) : new ArrayList(Arrays.asList(refs));
  }

  private ServiceReference[] getServiceReferences(String clazz, String filter,
                          boolean toCheckIsAssignableTo) throws InvalidSyntaxException {
	  Object ctx = null;
	if(Framework.resmanEnabled) {
	    ctx = resman.switchToContext(sysContext);
	}
	try {
         Thread mt = PrivThManagerImpl.markCurrent0();
	try {
    if (!Framework.useDoPrivileged) {
      return getServiceReferences0(clazz, filter, toCheckIsAssignableTo,null);
    }
    try {
      return (ServiceReference[]) Framework.security.doPrivileged
        (133, this, new Boolean(toCheckIsAssignableTo), clazz, filter,
                AccessController.getContext(), null);
    } catch (Exception e) {
      if(e instanceof IllegalStateException) {
        throw (IllegalStateException)e;
      }
        // Syntax errors and state errors propagate. Anything else is logged, and null is returned
        // as for "no match".
        if(e instanceof InvalidSyntaxException) {
            throw (InvalidSyntaxException)e;
        }
          if(FWLog.LVL >= 2) {
              FWLog.instance.warning(0L, "Error getting service reference!", e);
          }
    }        return null;
        } finally {
            if(mt!=null) {
                PrivThManagerImpl.unmark0(mt);
            }
        }
	  } finally {
	    if(ctx!=null && ctx!=sysContext) {
		resman.switchToContext(ctx);
	    }
	}
  } // end getServiceReferences()

//=================================================================
 protected ServiceReference[] getServiceReferences0(
     String clazz, String filter, boolean toCheckIsAssignableTo,Object context) throws InvalidSyntaxException {
    long before = FWLog.services ? Time.getTick() : 0;
    BundleImpl bundle = this.bundle;
    if (this != nullCtx) {
      isBundleExecuting(bundle);
    }
    // The bundle is passed both as the requester and as the assignability target. It is null for
    // the system context.
    ServiceReference[] result = Framework.services.getServiceReference
             (bundle, bundle, clazz, filter, toCheckIsAssignableTo,context);
	//Check findHooks
	if (!ServicesManager.allFindHook.isEmpty() && result != null) {
	  // allServices is the inverse of the assignability check: getAllServiceReferences passes
	  // false, so hooks see true.
	  result = manageFindHook(this, clazz, filter, !toCheckIsAssignableTo, result);
	}
//Check findHooks finished
    if(FWLog.LVL >= 4 && FWLog.services) {
      long after = Time.getTick();
      FWLog.instance.debug(0L,
            NLS.fmt("[Services] Getting ServiceReference: {0} with filter {1} took {2}",
                    clazz, filter,
                                  Long.toString(after - before)), null);
    }
    return result;
  } // end getServicesReferences0()
//=================================================================
    private ServiceReference[] manageFindHook
      (BundleContextImpl targetBCtx, String clazz, String filter, boolean allServices, ServiceReference[] refs) {
	ServiceReference[] findHookRefs = null;
	try {
	  // Looks up all FindHook services unfiltered and with no requesting bundle. The FindHook
	  // Class is resolved once and cached in findHookClass.
	  findHookRefs = Framework.services.getServiceReference(null, null
		  , 
		  (findHookClass == null 
		    ? (findHookClass = classForName("org.osgi.framework.hooks.service.FindHook")) : 
		    findHookClass).getName(),
		  null, false, null);
	} catch (InvalidSyntaxException ise) {}
	if (findHookRefs != null) {
	    // The hooks edit this collection in place. Its final size decides whether a new array is
	    // built.
	    NonExpandableCollection coll
	        = new NonExpandableCollection(refs, false, false);
	    int i = 0;
	    FindHook hookService;
	    for (; i < findHookRefs.length; i ++) {
	      // Hooks are fetched through the system context so that their own bundle's state does not
	      // matter.
	      hookService = (FindHook)nullCtx.getService(findHookRefs[i]);
	      if (hookService != null) {
		try {
		  if (FWLog.LVL >= 4 && FWLog.services) {
		    FWLog.instance.debug(0L, NLS.fmt("ServiceReferences before hooking {0} + for bundle: {1}",
			coll, findHookRefs[i].getBundle()), null);
		  }
		  // Under security, the hook runs through the privileged dispatcher; otherwise it is
		  // called directly.
		  if (Framework.useSecurity) {
		    Framework.security.doPrivileged
			(10, hookService, targetBCtx, clazz, filter, new Boolean(allServices), coll);
		  } else {
		    hookService.find(targetBCtx, clazz, filter, allServices, coll);
		  }
		  if (FWLog.LVL >= 4 && FWLog.services) {
		    FWLog.instance.debug(0L, NLS.fmt("ServiceReferences after hooking {0} + for bundle: {1}",
			coll, findHookRefs[i].getBundle()), null);
		  }
		} catch (Exception e) {
		  if (FWLog.LVL >= 2 && FWLog.services) {
		    FWLog.instance.warning(0L, NLS.fmt("Exception in findhooker bundle: {0}", findHookRefs[i].getBundle()), e);
		  }
		}
		// Released after every successful get, including when the hook threw, so hook use counts
		// stay balanced.
		nullCtx.ungetService(findHookRefs[i]);
	      }
	    }
	    // If no hook changed the size, the original array is returned. For example, 3 references
	    // in and 3 left gives back the same array; 3 in and 1 left gives a new one-element array,
	    // and 3 in and none left gives null, as when no service matches.
	    if (refs.length == coll.size()) {
	      return refs;
	    }
	    if (coll.isEmpty()) {
	      return null;
	    }
	    Object[] obj = coll.toArray();
	    ServiceReference[] res = new ServiceReference[obj.length];
	    coll.toArray(res);
	    return res;
	}
	return refs;
      }
    static Class findHookClass;


	/**
     * This method returns the ServiceReference object of a
     * registered service matched with the specified class.
     *
     * @param clazz The name of the class of the requested service
     *
     * @return The selected ServiceReference
     *         object if such is matching and
     *         also is accessible by the current
     *         bundle, otherwise null.
     * @exception IllegalStateException is this BundleContext
     *            is no longer valid.
     *
     * @see org.osgi.framework.ServiceReference
     */
    public ServiceReference getServiceReference(String clazz) {
	// Same resource-context and thread-mark bracketing as the other public entry points.
	Object ctx = null;
	if(Framework.resmanEnabled) {
	    ctx = resman.switchToContext(sysContext);
	}
	try {
        Thread mt = PrivThManagerImpl.markCurrent0();
	try {
    if (!Framework.useDoPrivileged) {
      return getServiceReference0(clazz, null);
    }
    try {
      return (ServiceReference) Framework.security.doPrivileged
        (132, this, null, clazz, AccessController.getContext());
    } catch (Exception e) {
        if(e instanceof IllegalStateException) {
      throw (IllegalStateException)e;
        }
    if(FWLog.LVL >= 2) {
        FWLog.instance.warning(0L, "Error getting service reference!", e);
    }
    }
    // Null means either no match or an error already logged.
    return null;
	} finally {
	    if(mt!=null) {
		PrivThManagerImpl.unmark0(mt);
	    }
	}
	} finally {
	    if(ctx!=null && ctx!=sysContext) {
		resman.switchToContext(ctx);
	    }
	}
  } // end getServiceReference()
  //----------------------------------------------------------------
  public <S> ServiceReference<S> getServiceReference(Class<S> clazz) {
    return getServiceReference(clazz.getName());
  }
  //----------------------------------------------------------------
  protected ServiceReference getServiceReference0(String clazz,Object context) {
    long before = FWLog.services ? Time.getTick() : 0;
    BundleImpl bundle = this.bundle;
    if (this != nullCtx) {
      isBundleExecuting(bundle);
    }
    // Checked after the state check, so an invalid context still throws even for a null class
    // name.
    if(clazz == null) {
      return null;
    }
    ServiceReferenceImpl result = Framework.services.getServiceReference(bundle,clazz);
    try {
 // The get permission is checked only with security on and for a real bundle. The system bundle is
 // exempt only when all_perms_for_sys is set.
 if (result != null
 && Framework.useSecurity
 && bundle!=null
 && ((!bundle.system)||(!Framework.all_perms_for_sys))
 && (!Framework.security.checkServicePermissions(null, result, "get",context))) {
        result = null;
      }
    } finally {
        // In finally, so find hooks are applied even if the permission check threw. A hook that
        // removes the single candidate makes the result null.
        if (!ServicesManager.allFindHook.isEmpty() && result != null
	    && manageFindHook(this, clazz, null, false, new ServiceReferenceImpl[] {result}) == null
	  ) {
	  result = null;
	}

      if(FWLog.LVL >= 4 && FWLog.services) {
        long after = Time.getTick();
        FWLog.instance.debug(0L,
                NLS.fmt("[Services] Getting ServiceReference: {0} took {1}",
                    clazz,
                               Long.toString(after - before)), null);
    }
    }
    return result;
  } // end getServiceReference0()
//=================================================================
    /**
     * This method returns the service object for the
     * referenced service.
     *
     * @param reference A reference to the service.
     *
     * @return A service object for the referenced
     *         service or null.
     *
     * @exception java.lang.NullPointerException if the specified reference
     *                                             is null
     * @exception java.lang.IllegalArgumentException if the specified reference
     *                                               is not accepted
     * @exception java.lang.SecurityException if the bundle doesn't have permission
     *                                        to GET the service
     * @exception IllegalStateException is this BundleContext
     *            is no longer valid.
     *
     * @see org.osgi.framework.ServiceReference
     * @see #ungetService
     */
    public Object getService(ServiceReference reference) {
        // Null is rejected up front with a message, before any context switch.
        if (reference == null) {
            throw new NullPointerException("A null service reference is not allowed!");
        }
	Object ctx = null;
	if(Framework.resmanEnabled) {
	    ctx = resman.switchToContext(sysContext);
	}
	try {
        Thread mt = PrivThManagerImpl.markCurrent0();
	try {
    if (!Framework.useDoPrivileged) {
      return getService0(reference,null);
    }
    try {
      return Framework.security.doPrivileged
        (131, this, reference, null, AccessController.getContext());
    } catch (Exception e) {
        // Security, state and argument errors reach the caller. Anything else is logged and null
        // is returned.
        if(e instanceof SecurityException) {
      throw (SecurityException)e;
        }
        if(e instanceof IllegalStateException) {
      throw (IllegalStateException)e;
        }
          if(e instanceof IllegalArgumentException) {
      throw (IllegalArgumentException)e;
          }
    if(FWLog.LVL >= 2) {
        FWLog.instance.warning(0L, NLS.fmt("Error getting service object {0} from bundle {1}",
                              new Object[]{reference, bundle}),e);
    }
    }
    return null;
	} finally {
	    if(mt!=null) {
		PrivThManagerImpl.unmark0(mt);
	    }
	}
	} finally {
	    if(ctx!=null && ctx!=sysContext) {
		resman.switchToContext(ctx);
	    }
	}
  } // end getService()
  //----------------------------------------------------------------
  protected Object getService0(ServiceReference reference,Object context) {
    return getService0(reference, context, true);
  }
  //----------------------------------------------------------------
  // checkForSF is false for a prototype factory used through ServiceObjectsImpl
  protected Object getService0(ServiceReference reference,Object context,boolean checkForSF) {
    long before = FWLog.services ? Time.getTick() : 0;
    BundleImpl bundle = this.bundle;
    if (this != nullCtx) {
      isBundleExecuting(bundle);
    }
    // The system context acts as the system bundle when acquiring, which also records the
    // dependency against this context.
    Object result = ((ServiceReferenceImpl)reference).getService
            (bundle == null ? Framework.systemBundle : bundle, this, true, true,context,null,checkForSF);
    if(FWLog.LVL >= 4 && FWLog.services) {
      long after = Time.getTick();
      FWLog.instance.debug(0L,
            NLS.fmt("[Services] Getting service: {0} {1} took {2}",
                        reference,
                        ServicesManager.
                        toString(bundle == null
                                  ? "System Bundle"
                                  : bundle.location , null),
                        Long.toString(after - before)
                    ), null);
    }
    return result;
  } // end getService0()
  //----------------------------------------------------------------
    /**
     * This method releases the service object for the
     * specified ServiceReference object.
     *
     * The specified <code>reference</code> parameter can't be null.
     *
     * @param reference A reference to the service to be released
     *
     * @return false if the service could not be released, else true.
     *
     * @exception java.lang.IllegalStateException is this BundleContext
     *            is no longer valid.
     * @exception java.lang.NullPointerException is ServiceReference is null
     * @see org.osgi.framework.ServiceReference
     * @see #getService
     */
    public boolean ungetService(ServiceReference reference) {
        // Null is rejected here even though ungetService0 also tolerates it.
        if (reference == null) {
            throw new NullPointerException("ungetService cannot be called on null ServiceReference!");
        }
	Object ctx = null;
	if(Framework.resmanEnabled) {
	    ctx = resman.switchToContext(sysContext);
	}
	try {
        Thread mt = PrivThManagerImpl.markCurrent0();
	try {
    if (!Framework.useDoPrivileged) {
      return ungetService0(reference);
    }
    try {
      return ((Boolean)Framework.security.doPrivileged
	      (136, this, reference, null, null)).booleanValue();
    } catch (Exception e) {
      if(e instanceof IllegalStateException) {
	throw (IllegalStateException)e;
      }
      
      if(e instanceof IllegalArgumentException ) {
	  throw (IllegalArgumentException)e;
      }
      
      if(FWLog.LVL >= 2) {
	FWLog.instance.warning(0L, "Error ungetting service!", e);
      }
    }
    // False covers both "not released" and an error already logged.
    return false;
	} finally {
	    if(mt!=null) {
		PrivThManagerImpl.unmark0(mt);
	    }
	}
	} finally {
	    if(ctx!=null && ctx!=sysContext) {
		resman.switchToContext(ctx);
	    }
	}
  } // end ungetService()
  //---------------------------------------------------------------------
  protected boolean ungetService0(ServiceReference reference) {
    BundleImpl bundle = this.bundle;
    if (this != nullCtx) {
      isBundleExecuting(bundle);
    }
    // A null reference yields false rather than an exception.
    return (reference != null)
         ? ((ServiceReferenceImpl) reference).ungetService(bundle == null ? Framework.systemBundle : bundle, this, true)
         : false;
  } // end ungetService0()
  
  //---------------------------------------------------------------------
  /**
   * Returns the ServiceObjects for the referenced service, or null if it is unregistered.
   *
   * @exception IllegalArgumentException if the reference is not of this framework
   * @exception SecurityException if the bundle may not get the service
   */
  public <S> ServiceObjects<S> getServiceObjects(ServiceReference<S> reference) {
    if (this != nullCtx) {
      isBundleExecuting(bundle);
    }
    if (!(reference instanceof ServiceReferenceImpl)) {
      throw new IllegalArgumentException(NLS.fmt("Invalid service reference {0}", reference));
    }
    ServiceReferenceImpl<S> ref = (ServiceReferenceImpl<S>) reference;
    if (ref.reg.unregistered == 2) {
      return null;
    }
    if (Framework.useSecurity && bundle != null
        && ((!bundle.system) || (!Framework.all_perms_for_sys))
        && !Framework.security.checkServicePermissions(null, ref, "get")) {
      throw new SecurityException(NLS.fmt("The caller bundle #{0} has no permissions to get the service {1}",
          String.valueOf(bundle.bid), ref));
    }
    return new ServiceObjectsImpl<S>(this, ref);
  }

  //---- Private/Package methods ----------------------------------
    //=================================================================
    protected void removeDependency(ServiceReferenceImpl ref) {
        BundleImpl bundle = this.bundle;
        synchronized (usedServices) {
            // Removes a used reference only for the system context, or while the bundle's rstate
            // has one of the ACTIVE_R bits set. Otherwise the list is left as is.
            if (this == nullCtx
                || (bundle != null && ((bundle.rstate&ACTIVE_R) != 0))) {
                usedServices.removeElement(ref);
            }
        }
    } // end removeDependency()
    // -----------------------------------------------------------------------
    protected void addDependency(ServiceReferenceImpl ref) {

        // Locked on usedServices so that adds and removes of dependencies do not interleave. The
        // state check inside the lock throws before anything is recorded.
        synchronized (usedServices) {
            if (this != nullCtx) {
                isBundleExecuting(bundle);
            }
            usedServices.addElement(ref);
        }
    } // end addDependency()

    //---------------------------------------------------------------------------------

    private static final boolean allowed(BundleImpl bundle) {
        // A bundle with no context is never granted root storage.
        BundleContextImpl bundleCtx=bundle.bundleCtx;
        if(bundleCtx==null) {
            return false;
        }
        // Once granted, the flag stays 1 and the property is not read again. While it is 0, the
        // list is re-read on every call.
        if(bundleCtx.root==0) {
            Vector all=getBundlesRootAllowed();
            String caller=bundle.symbolicName;
            if(caller!=null && all!=null) {
                // Exact, case-sensitive match of the symbolic name against the list. A bundle with
                // no symbolic name is never granted.
                for(int t=0;t<all.size();t++) {
                    if(caller.equals(all.elementAt(t))) {
                        bundleCtx.root=1;
                        return true;
                    }
                }
            }
        }
        return bundleCtx.root==1;
    }

    //---------------------------------------------------------------------------------

    private static final Vector getBundlesRootAllowed() {
        // The list is read from the system property each time and split on ';'. For example,
        // "a.b;c.d" gives ["a.b", "c.d"]. Empty tokens are dropped by StringTokenizer, so "" gives
        // an empty list.
        String avalue=System.getProperty("mbs.storage.allowroot");
        Vector res=new Vector(2);
    
        // When the property is absent, the two built-in names are used. Setting it replaces them
        // rather than adding to them.
        if(avalue==null) {// get defaults
            res.addElement("com.zalnoren.mbs.fsbrowser");
            res.addElement("com.zalnoren.httpfsbrowser");
        }
        else {
            StringTokenizer tokens=new StringTokenizer(avalue,";");
            while(tokens.hasMoreElements()) {
                String abundle=(String)tokens.nextElement();
                res.addElement(abundle);
            }
        }
        return res;
    }

    //---------------------------------------------------------------------------------

    static final File getDataFile0(BundleImpl bundle,
                                   String filename) {
        // A null name throws instead of being mapped to the storage root.
        if(filename==null) {
            throw new NullPointerException("File name must not be null!");
        }

        try {
            // The system bundle uses its own storage record with version 1 and no root access.
            // Other bundles use their archive record and version, with root access decided by
            // allowed().
            return
                (bundle == null)
                ? Framework.storage.getDataFile
                (filename, Framework.systemBundle.sysRec, (short)1, false)
                : Framework.storage.getDataFile
                (filename, bundle.archive.storageInfo, bundle.archive.bundleVer,allowed(bundle));
        } catch(Exception e) {
            if(FWLog.LVL >= 2) {
                FWLog.instance.warning(0L, NLS.fmt
                ("Error reading data file {0} from storage of bundle {1}",
                        filename,bundle==null
                        ? "System Bundle"
                                    : bundle.getLocation0()),e);
            }
            return null;
        }
    }

    //=================================================================
    /**
     * Gets a file where the bundle can store its private data. The method
     * returns a file object which can be used to create a local directory or file
     * in bundle private area. The creation of the file/directory is up to the
     * bundle that has requested it.
     *
     * @param  filename The name of the file to be created
     * @return File A handle to the file or directory object if a free storage
     *              area is available for the bundle or null otherwise.
     */
    public File getDataFile(String filename) {
	Thread mt = PrivThManagerImpl.markCurrent0();
	try {
            if (!Framework.useDoPrivileged) {
                return getDataFile0(filename);
            }

            try {
		return (File)Framework.security.doPrivileged
		    (242,this, filename, null,null);
            } catch (Exception e) {
		// Only IllegalStateException propagates; other failures give null.
		if(e instanceof IllegalStateException) {
		    throw (IllegalStateException) e;
		}
		if(FWLog.LVL >= 2) {
		    FWLog.instance.warning(0L, "Error while getting data file!", e);
		}
            }
            return null;
	} finally {
	    if(mt!=null) {
		PrivThManagerImpl.unmark0(mt);
	    }
	}
     } // end getDataFile()
    //=================================================================
    protected File getDataFile0(String filename) {
        long time = FWLog.bundles ? Time.getTick() : 0;
        BundleImpl bundle = this.bundle;
        if (this != nullCtx) {
            isBundleExecuting(bundle);
        }
        
	// Delegates to the static helper, which handles the null (system) bundle.
	File file = getDataFile0(bundle,filename);
        if(FWLog.LVL >= 4 && FWLog.bundles) {
            time = Time.getTick() - time;
            String loc =  bundle == null
                                  ? "System Bundle"
                                  : bundle.getLocation0();
            // Timing is logged only when bundle logging is on at level 4 or above.
            FWLog.instance.debug(0L, NLS.fmt
                    ("[Bundles] Getting data file: {0} for {1} took {2}",
                     loc,filename,Long.toString(time)), null);
        }
	return file;
    } // end getDataFile0()

	public Filter createFilter(String filter) throws InvalidSyntaxException {
		Thread mt = PrivThManagerImpl.markCurrent0();
		try {
			if (!Framework.useDoPrivileged) {
				// On the direct path, a bundle context must be in an executing state before a
				// filter is built.
				if (this != nullCtx) {
					isBundleExecuting(bundle);
				}
				return LDAPSearch.createFilter(filter);
			}
			try {
				// The privileged path passes only the filter string, not this context.
				return (Filter)Framework.security.doPrivileged(127, filter, null, null, null);
			} catch (Exception e) {
				if (e instanceof InvalidSyntaxException) {
					throw (InvalidSyntaxException)e;
				}
				// Every other failure is reported as a syntax error on the same filter string,
				// keeping the original cause.
				throw new InvalidSyntaxException(e.getMessage(), filter, e);
			}
		} finally {
			if (mt != null) {
				PrivThManagerImpl.unmark0(mt);
			}
		}
	}

	public ServiceReference[] getAllServiceReferences(String clazz, String filter) throws InvalidSyntaxException {
		// Same lookup as getServiceReferences, but without the assignability check, so references
		// are returned regardless of which class loader the service comes from.
		return getServiceReferences(clazz, filter, false);
	}

    // -----------------------------------------------------------------
    protected static final void isBundleExecuting(BundleImpl bundle) {
        // A null bundle, as on the system context, is treated as not executing. Callers must
        // therefore skip this check for nullCtx.
        if(bundle==null) {
            throw new IllegalStateException
                ("The bundle called is not in the required state");
        }
      // the bundle must be STARTING, STOPPING or ACTIVE
      if((bundle.state&0x38)==0) {
            throw new IllegalStateException
        (NLS.fmt("Bundle with id {0} is in {1} state!",
             Long.toString(bundle.bid), BundleImpl.formatBundleState(bundle)));
        }
    } // end isBundleExecuting()
    // -----------------------------------------------------------------

    static Class classForName(String className) {
        try{
          // Loaded through this class's loader.
          return Class.forName(className);
      } catch (ClassNotFoundException e) {
          // A missing class is turned into an Error, so callers need no checked-exception
          // handling.
          throw new NoClassDefFoundError(e.getMessage());
      }
     }
} // end BundleContextImpl
