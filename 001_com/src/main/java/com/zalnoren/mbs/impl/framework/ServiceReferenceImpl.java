package com.zalnoren.mbs.impl.framework;

import com.zalnoren.util.propertiesfile.NLS;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.ServiceException;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceReference;

public final class ServiceReferenceImpl<S> implements ServiceReference<S> {

	protected ServiceRegistrationImpl reg;

	protected boolean system = false;

	int mark;

	//
	//--------------------- life cycle ---------------------
	//

	ServiceReferenceImpl(ServiceRegistrationImpl reg) {
		super();
		this.reg = reg;
		// Bundle id 0 is the system bundle. Its services skip the class check and the context
		// switches.
		this.system = reg.bundle.getBundleId() == 0;
	}


	//
	//--------------------- ServiceReference impl ---------------------
	//
	
	

	/**
	 * @see org.osgi.framework.ServiceReference#getProperty(java.lang.String)
	 */
	public Object getProperty(String key) {
		Thread isPriv = PrivThManagerImpl.markCurrent0();		
		try {
			// Keys are looked up in lower case; the literal "objectClass" maps straight to its
			// lowercase key.
			return reg.sProps.get(key == "objectClass" ? "objectclass" : key.toLowerCase());
		} finally {
			if (isPriv != null) PrivThManagerImpl.unmark0(isPriv);
		}
	}

	/**
	 * @see org.osgi.framework.ServiceReference#getPropertyKeys()
	 */
	public String[] getPropertyKeys() {
		Thread isPriv = PrivThManagerImpl.markCurrent0();		
		try {
			synchronized (reg.SYNCH) {
				// A copy keeps callers from altering the registration's key array.
				String[] keysToReturn = new String[reg.keys.length];
				System.arraycopy(reg.keys, 0, keysToReturn, 0, reg.keys.length);				
				return keysToReturn;
			}
		} finally {
			if (isPriv != null) PrivThManagerImpl.unmark0(isPriv);
		}
	}

	/**
	 * @see org.osgi.framework.ServiceReference#getBundle()
	 */
	public Bundle getBundle() {
		return reg.bundle;
	}

	/**	 
	 * uses a doPrivileged block
	 * 
	 * @see org.osgi.framework.ServiceReference#getUsingBundles()
	 */
	public Bundle[] getUsingBundles() {
		Thread isPriv = PrivThManagerImpl.markCurrent0();
		try {
			if (!Framework.useDoPrivileged) 
				return getUsingBundles0();
			
			try {
				return (Bundle[]) Framework.security.doPrivileged(260, this, null, null, null);
			} catch (Exception e) {
				if (FWLog.LVL >= 2) 
					FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", e.getMessage()), e);				
				return null;
			} 
		} finally {
			if (isPriv != null) PrivThManagerImpl.unmark0(isPriv);
		}
	}
	
	/**
	 * Collects the bundles that currently hold the service.
	 */
	protected Bundle[] getUsingBundles0() {
		Bundle[] usedB;
		int i = 0;
		synchronized (reg.SYNCH) {
			if (reg.unregistered == 2
					|| reg.dependencies == null
					|| reg.dependencies.size() == 0)
				return null;
			usedB = new Bundle[reg.dependencies.size()];
			for (Enumeration bundles = reg.dependencies.keys();
					bundles.hasMoreElements();	) {
				Bundle b = (Bundle) bundles.nextElement();
				if (((Integer) reg.dependencies
						.get(b)).intValue() != 0)
					usedB[i++] = b;
			}
		}
		// Bundles with a zero count are left out and the array is trimmed. For example, with 3
		// dependencies and 2 nonzero counts, an array of 2 is returned. If none remain, the result
		// is null, not an empty array.
		if (i < usedB.length) {
			if (i == 0)
				return null;
			Bundle[] tmp = new Bundle[i];
			System.arraycopy(usedB, 0, tmp, 0, i);			
			return tmp;
		}
		return usedB;
	}

	//
	//--------------------- API ---------------------
	//

	/**
	 * @return a copy of the service properties, under their registered key names
	 */
	public Dictionary getProperties() {
		synchronized (reg.SYNCH) {
			Hashtable props = new Hashtable(reg.keys.length * 2 + 1);
			for (int i = 0; i < reg.keys.length; i++)
				props.put(reg.keys[i], reg.sProps.get(reg.keys[i].toLowerCase()));
			return props;
		}
	}

	//
	//--------------------- tracking dependencies - helping methods ---------------------
	//
	
	/**
	 * Returns the service object for the given bundle, starting a lazy bundle
	 * or calling the service factory when needed.
	 */
	protected Object getService(final Bundle bundle, final BundleContextImpl bCtx, final boolean start, final boolean checkPerm, final Object context, final Thread prevMapped) {
		return getService(bundle, bCtx, start, checkPerm, context, prevMapped, true);
	}

	/**
	 * With checkForSF false (a prototype service factory used through ServiceObjects) the factory
	 * makes a new object on each call and the object is not kept as the bundle's instance.
	 */
	protected Object getService(final Bundle bundle, final BundleContextImpl bCtx, final boolean start, final boolean checkPerm, final Object context, final Thread prevMapped, final boolean checkForSF) {
		if (start && checkPerm && Framework.useSecurity
				&& !Framework.security.checkServicePermissions(null, this, "get", context))
			throw new SecurityException(NLS.fmt("The caller bundle #{0} has no permissions to get the service {1}", 
				String.valueOf(bundle.getBundleId()), reg));
		
		Integer counter;
		boolean startBundle = false;
		synchronized (reg.SYNCH) {
			if (reg.unregistered == 2)
				return null;
			
			// lazy
			if (reg.s == null) {				
				// A null service object means the registration is lazy. The registering bundle is
				// started only when start is set and the unregistered state is not 1.
				if (!start || (reg.unregistered == 1))
					return null;
				startBundle = true;
			} else {			
				counter = reg.dependencies == null ? null : (Integer) reg.dependencies.get(bundle);
				
				// Ok, return the service
				if (counter != null && (!reg.factory || checkForSF && reg.serviceInstances.get(bundle) != null)) {
					reg.dependencies.put(bundle, Framework.getInteger(counter.intValue() + 1));
					return reg.factory ? reg.serviceInstances.get(bundle) : reg.s;
				}
				
				if (!reg.factory) {
					// Ok, a service object here !
					if (bCtx != null) bCtx.addDependency(this);
					if (reg.dependencies == null)
						reg.dependencies = new Hashtable(5); // lazy init.
					
					reg.dependencies.put(bundle,Framework.getInteger(1));
					return reg.s;
				}
			}
		}
		if (startBundle) {			
			boolean started = false;
			BundleImpl b = (BundleImpl)reg.bundle;
			try {
				if (FWLog.LVL >= 4 && FWLog.bundles) {
					FWLog.instance.debug(0L, 
							NLS.fmt("[Bundles] [BEGIN - starting lazy bundle]: {0}", b.location), null);
				}

				b.start(false, false, true, 3);
				started = true;
				// The retry passes start and checkPerm as false, so a service still lazy after the
				// start returns null instead of starting again.
				Object tmpObj = getService(bundle, bCtx, false, false, context, null, checkForSF);	
				
				if (FWLog.LVL >= 4 && FWLog.bundles) {
					if (tmpObj == null) 
						FWLog.instance.debug(0L, "[Bundles] NULL returned for lazy service request: Probably the wanted lazy service has not replaced by the real one! Check if manifest is OK?", null);
				
					FWLog.instance.debug(0L, 
						NLS.fmt("[Bundles] [END - starting lazy bundle]: {0}", b.location), null);
				}

				return tmpObj;
			} catch (Throwable th) {
				if (started && FWLog.LVL >= 4 
						&& (FWLog.services || FWLog.debugExceptions))
					FWLog.instance.debug(0L,
							NLS.fmt("Error starting lazy bundle {0}", b), th);
				Framework.events.frameworkEvent(
						new FrameworkEvent(FrameworkEvent.ERROR, bundle, th));
				return null;
			}
		}

		// add new dependency
		synchronized (reg.SYNCH) {
			if (reg.unregistered == 2)
				return null;
			
			if (bCtx != null) bCtx.addDependency(this);
			if (reg.dependencies == null) {
				reg.dependencies = new Hashtable(5);
				reg.serviceInstances   = new Hashtable(5);
				reg.serviceFactoriesBeingProcessed = new Hashtable(5);
			}				

			// The count is raised before the factory is called. It counts the bundle's
			// ServiceObjects uses too, so the instance is cached when the bundle has none cached yet.
			counter = (Integer) reg.dependencies.remove(bundle);
			if (counter == null) reg.dependencies.put(bundle,Framework.getInteger(1));
			else reg.dependencies.put(bundle,Framework.getInteger(counter.intValue() + 1));
		}				

		// service factory
		Object service = null;
		ClassLoader oldContextClassloader = null;
		boolean reset = false;		
		// The factory runs in the resource-manager context of the registering bundle; the system
		// bundle never switches.
		Object oldContext = Framework.resmanEnabled && !system
			? Framework.resManAccess.switchToBundleContext((BundleImpl)reg.bundle)
			: null;
		
		try {
			// During the factory call, the context class loader is the requesting bundle's loader.
			if ((bundle instanceof BundleImpl) && !BundleImpl.disableContextClassLoader) {
				oldContextClassloader = Thread.currentThread().getContextClassLoader();
				reset = true;
				Thread.currentThread().setContextClassLoader(((BundleImpl) bundle).loader.getClassLoader());
			}
			
			Thread current = Thread.currentThread();
			Thread mapped = null;	
			boolean callWithMapped = false;
			synchronized (reg.SYNCH) {				
				if (reg.unregistered == 2)
					return null;
			
				// serviceFactoriesBeingProcessed maps a requesting bundle to the thread inside the
				// factory call for it. The same thread again means recursion. Another thread waits
				// up to general_timeout and retries, passing the holder as prevMapped. If that
				// same holder is still mapped on retry, the call fails as concurrent, and the
				// catch block turns that into a FACTORY_EXCEPTION event and a null result.
				mapped = (Thread) reg.serviceFactoriesBeingProcessed.get(bundle);
				if (mapped != null) {					
					if (mapped == current)
						throw new Exception("Recursive invocation of ServiceFactory.getService");					
					else if (mapped == prevMapped)
						throw new Exception("Concurrent invocation of ServiceFactory.getService");
					else { // wait
						callWithMapped = true;
						reg.waiting++;
						try {
							// waiting lets every completion path below call notifyAll only when
							// some thread is actually blocked.
							reg.SYNCH.wait(BundleImpl.general_timeout);
						} catch (Exception e) {}
						reg.waiting--;
						// the retry below counts this get again, so the count raised above is taken back
						if (reg.dependencies != null) {
							counter = (Integer) reg.dependencies.get(bundle);
							if (counter != null) {
								if (counter.intValue() > 1) reg.dependencies.put(bundle, Framework.getInteger(counter.intValue() - 1));
								else reg.dependencies.remove(bundle);
							}
						}
					}
				} else reg.serviceFactoriesBeingProcessed.put(bundle, current);
			}
			if (callWithMapped) 
				return getService(bundle, bCtx, false, false, null, mapped, checkForSF);
			
			service = Framework.useSecurity
				? Framework.security.doPrivileged(4, 
						reg.s, bundle, reg, null) 
				: ((ServiceFactory)reg.s).getService(bundle, reg);							

			// switch to the context of the current bundle
			if (oldContext != null){
				Framework.resManAccess.switchToContext(oldContext);
				oldContext = null;
			}				

			if (service == null) {
				Framework.events.frameworkEvent(new FrameworkEvent(
						FrameworkEvent.ERROR, bundle, new ServiceException(
								"Can't get service object", 
								ServiceException.FACTORY_ERROR)));
				synchronized (reg.SYNCH) {
					if (reg.unregistered != 2) {
					   reg.serviceFactoriesBeingProcessed.remove(bundle);
					   if (reg.waiting > 0)
					   		reg.SYNCH.notifyAll();
					}
					return null;
				}
			}
			// The returned object must be an instance of every registered class. A failure frees
			// the in-progress slot and wakes waiters before the error event.
			if (!system) {
				// Services registered by the system bundle are exempt from this class check.
				for (int i = 0; i < reg.classes.length; i++) {
					Class c = ServicesManager.loadServiceClass(reg.classes[i], service, false);
					if (c == null || !c.isInstance(service)) {
						synchronized (reg.SYNCH) {
							if (reg.unregistered == 2)
								return null;
							reg.serviceFactoriesBeingProcessed.remove(bundle);
							if (reg.waiting > 0)
								reg.SYNCH.notifyAll();							
						}
						Framework.events.frameworkEvent(new FrameworkEvent(
								FrameworkEvent.ERROR, bundle, new ServiceException(
										"Service object is not an instance of declared class", 
										ServiceException.FACTORY_ERROR)));
						return null;
					}
				}
			}
			synchronized (reg.SYNCH) {					
				// If the registration was fully unregistered during the factory call, the new
				// instance is dropped and null returned.
				if (reg.unregistered != 2) {
					if (checkForSF && reg.serviceInstances.get(bundle) == null) 
						reg.serviceInstances.put(bundle, service);
					reg.serviceFactoriesBeingProcessed.remove(bundle);
					if (reg.waiting > 0)
						reg.SYNCH.notifyAll();						
					return service;
				}					
				return null;
			}
		} catch (Throwable e) {
			if (FWLog.LVL >= 4 && (FWLog.services || FWLog.debugExceptions))
				FWLog.instance.debug(0L, 
						NLS.fmt("Error getting service object {0} from bundle {1}", this, bundle), e);
				
			Framework.events.frameworkEvent(new FrameworkEvent(FrameworkEvent.ERROR, 
					reg.bundle, new ServiceException(
							"The service factory threw an exception", 
							ServiceException.FACTORY_EXCEPTION, e)));

			// cleanup
			if (oldContext != null) {
				Framework.resManAccess.switchToContext(oldContext);
				oldContext = null;
			}
			synchronized (reg.SYNCH) {									
				if (reg.unregistered != 2) {
					reg.serviceFactoriesBeingProcessed.remove(bundle);
					if (reg.waiting > 0)
						reg.SYNCH.notifyAll();
				}
			}
			return null;
		} finally {
			if (oldContext != null)
				Framework.resManAccess.switchToContext(oldContext);
			if (reset && !BundleImpl.disableContextClassLoader) 
				Thread.currentThread().setContextClassLoader(oldContextClassloader);			
		}
	}

	/**
	 * @return true only if the requested object is find otherwise false.
	 */
	protected boolean ungetService(final Bundle bundle, final BundleContextImpl bCtx, final boolean single) {
		return ungetService(bundle, bCtx, single, true);
	}

	/**
	 * With checkForSF false the bundle's factory instance is left alone; the caller gives its own
	 * object back through ungetFactory0.
	 */
	protected boolean ungetService(final Bundle bundle, final BundleContextImpl bCtx, final boolean single, final boolean checkForSF) {
		synchronized (reg.SYNCH) {
			if (reg.unregistered == 2
					|| reg.dependencies == null)
				return false; // invalid ServiceReference

			// Find the bundle in dependencies Table
			Integer counter = (Integer)reg.dependencies.get(bundle);
			if (counter == null)
				return false; // invalid ServiceReference

			// decrement dependency counter, only for single unget
			if (single) {
				int count = counter.intValue();
				if (count > 1){
					reg.dependencies.put(bundle,Framework.getInteger(count - 1));
					return true;
				}
				else if (bCtx!=null) bCtx.removeDependency(this); // remove the ServiceDependency from the ctx of the bundle
			}
		}
		// remove the bundle from the instances table and the dependency tables; the bundle's cached
		// instance goes back too when its last use was a prototype object
		if(reg.factory) ungetFactory(bundle); // service factory actions
		Hashtable dependencies = reg.dependencies; // safe cleanup to avoid race with unregister
		if (dependencies!=null) {
			dependencies.remove(bundle);		
			return true;
		} else {
			return false;
		}
	}

	// unget Service Factory
	protected void ungetFactory(Bundle bundle) {
		Hashtable serviceInstances = reg.serviceInstances; 
		if (serviceInstances == null) return;		
		Object service = serviceInstances.remove(bundle);

		// Check if the bundle returned a service object
		if(service!=null) ungetFactory0(service, bundle);
	}

	// gives a service object back to the factory
	void ungetFactory0(Object service, Bundle bundle) {
		ClassLoader oldContextClassloader = null;
		boolean reset = false;
		{
			Object oldContext = null;
			try {
				BundleImpl b = system ? null: (BundleImpl) reg.bundle;

				// switch to the context of the service registered
				oldContext = Framework.resmanEnabled && !system
					? Framework.resManAccess.switchToBundleContext(b)
					: null;
								
				if (!system && !BundleImpl.disableContextClassLoader) {
					oldContextClassloader = Thread.currentThread().getContextClassLoader();
					reset = true;
					// Here the context class loader is the registering bundle's loader.
					Thread.currentThread().setContextClassLoader(b == null ? null : b.loader.getClassLoader());
				}

				try {
					if (Framework.useSecurity) 
						Framework.security.doPrivileged(5, reg.s, bundle, reg, service);
					else ((ServiceFactory)reg.s).ungetService(bundle, reg, service);
				} catch (Throwable e) {
					Framework.events.frameworkEvent(new FrameworkEvent(FrameworkEvent.ERROR, bundle, new ServiceException("The service factory threw an exception", ServiceException.FACTORY_EXCEPTION, e)));
				}
			} finally {
				if (oldContext != null)
					Framework.resManAccess.switchToContext(oldContext);
				if (reset && !BundleImpl.disableContextClassLoader) 
					Thread.currentThread().setContextClassLoader(oldContextClassloader);						
			}
		}		
	}

	//
	//--------- ServiceReference impl. wiring API ----------
	//
	
	int rstamp = 0;
	boolean single = false;
	
	/**
	 * uses a doPrivileged block
	 * 
	 * @see org.osgi.framework.ServiceReference#isAssignableTo(org.osgi.framework.Bundle, java.lang.String)
	 */
	public boolean isAssignableTo(Bundle bundle, String className) {
		Thread isPriv = PrivThManagerImpl.markCurrent0();
		try {
			if (!Framework.useDoPrivileged) 
				return isAssignableTo(bundle, className, false);
			
			try {
				return ((Boolean) Framework.security.doPrivileged(261, this, bundle, className, null)).booleanValue();
			} catch (Exception e) {
				if (FWLog.LVL >= 2) 
					FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
				return false;
			} 
		} finally {
			if (isPriv != null) PrivThManagerImpl.unmark0(isPriv);
		}
	}

	
	  protected boolean isAssignableTo(Bundle bundle, boolean positive) {
	    synchronized (PackagesManager.SYNCH) {
	      // A positive check short-circuits while the package wiring stamp is unchanged since a
	      // check that found a single exporter.
	      if(positive&&rstamp==PackagesManager.rstamp&&single) return true;

	      for (int i=reg.classes.length; i-- > 0;) {
	        if (isAssignableTo(bundle, reg.classes[i], positive))
	          return true;
	      }
	      return false;      
	    }
	  }

	/**
	 * Checks whether the given bundle and the registering bundle are wired to the
	 * same source of the package of the given class.
	 */
	protected final boolean isAssignableTo(Bundle bundle, String className, boolean positive) {
		Bundle regBundle = reg.bundle;
		if (regBundle == null)
			return false;

		String pkg = FwImplAccess.getPackageC(className);
		Vector regSources = null;
		
		// optimization: check exporters
		if (positive) { 
			ExportedPackageInfo ei = (ExportedPackageInfo) PackagesManager.packageTable.get(pkg);
			if (ei == null || ei.single) {
				single = true;
				rstamp = PackagesManager.rstamp;
				return true;
			}
			regSources = new Vector(3);
		}
		BundleLoader regSource = getSource(regBundle, pkg, positive, regSources);
				
		// An unwired registering bundle is assignable in positive mode; otherwise only to itself.
		if (regSource == null)
			return positive || regBundle == bundle;
		
		Vector sources = positive ? new Vector(3) : null;
		BundleLoader source = getSource(bundle, pkg, positive, sources);
		
		// Non-positive mode requires both bundles to use the identical source loader.
		if (!positive)
			return regSource == source;
		
		if (source == null || compare(regSource, source))
			return true;
	
		ExportedPackageInfo regExp = null;
		ExportedPackageInfo exp = null;
		for (int i = 0; regSources != null && i < regSources.size(); i++) {
			regExp = (ExportedPackageInfo) regSources.elementAt(i);
			if (compare(regExp.exporter, source))
				return true;
			for (int j = 0; j < sources.size(); j++) {
				exp = (ExportedPackageInfo) sources.elementAt(j);
				if (compare(regExp.exporter, exp.exporter))
					return true;
			}
		}
		for (int j = 0; j < sources.size(); j++) {
			exp = (ExportedPackageInfo) sources.elementAt(j);
			if (compare(regSource, exp.exporter))
				return true;
		}
	
		return false;
	
	}
	
	/**
	 * A null loader and the system bundle loader count as the same source.
	 */
	private boolean compare(BundleLoader bl1, BundleLoader bl2) {
		return bl1 == bl2 
				|| (bl1 == null && bl2 == BundleLoader.SYS_BUNDLE_LOADER) 
				|| (bl2 == null && bl1 == BundleLoader.SYS_BUNDLE_LOADER);
	}
	
	/**
	 * Finds the loader exporting the given package to the bundle; the system
	 * bundle loader stands for the system bundle and for exports without a loader.
	 */
	private BundleLoader getSource(Bundle bundle, String pkg, boolean positive, Vector sources) {
		// The system bundle and a null bundle resolve to the system loader. A wired import whose
		// exporter is null does too, and an unwired package gives null.
		if (bundle == Framework.systemBundle || bundle == null)
			return BundleLoader.SYS_BUNDLE_LOADER;
		
		BundleLoader loader = ((BundleImpl)bundle).loader;
		if (loader != null) {
			Vector imports = ((BundleImpl)bundle).loader.importPackages;		
			if (imports != null) {
				for (int i = 0; i < imports.size(); i++) {				
					UnresolvedImportInfo info = (UnresolvedImportInfo) imports.elementAt(i);
					ExportedPackageInfo pkgInfo = info.wired;
					if (info.resolved && pkgInfo != null && info.name == pkg) {
	          BundleLoader exporter = (positive ? PackagesManager.findRealExport(pkgInfo, sources) : pkgInfo).exporter; 
						return exporter == null ? BundleLoader.SYS_BUNDLE_LOADER : exporter;
					}
				}
			}
		}
		return null;			
	}
	
	/**
	 * DEBUG Helping method
	 * @return readable representation of this service reference.
	 * @see java.lang.Object#toString()
	 */
	public String toString(){
		return reg.toString();
	}
	
	/**
	 * Compares ServiceReferences as follows:<ul>
	 * <li> if both have the same service.id, return 0</li>
	 * <li> if the rankings differ, return 1 if this ServiceReference's service.ranking is higher, otherwise -1</li>
	 * <li> if the rankings are equal, return 1 if this object is older (has a lower service.id), otherwise -1</li></ul>
	 *
	 * @param reference The ServiceReference to be compared.
	 * @return int A negative integer, zero, or a positive integer if this object is less than, equal to, or greater than the specified object.
	 */
	public int compareTo(Object reference){
		ServiceReferenceImpl other = (ServiceReferenceImpl)reference;
		long tid = reg.sid;
		long oid = other.reg.sid;
		if (tid == oid)
			return 0;
		
		int tranking = reg.ranking;
		int oranking = other.reg.ranking;
		
		if (tranking !=oranking) 
			return tranking > oranking ? 1 : -1;
		
		return tid < oid ? 1 : -1;
	}

	String getBundleLocation() {
		Bundle b = reg.bundle;
		return b instanceof BundleImpl ? ((BundleImpl) b).location : "System Bundle";
	}
}
