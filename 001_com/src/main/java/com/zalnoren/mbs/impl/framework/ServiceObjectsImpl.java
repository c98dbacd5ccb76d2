/*
 * Hands out service objects for one reference on behalf of one bundle context and counts in a map
 * how many times each returned instance is outstanding. getService fetches through the context,
 * either directly or via Framework.security when doPrivileged is in use, and raises the count.
 * ungetService accepts only an instance that has a count. ungetService0 lowers the count and
 * releases the reference; for a PrototypeServiceFactory it also hands the instance back once its
 * last count is gone.
 */
package com.zalnoren.mbs.impl.framework;

import com.zalnoren.util.propertiesfile.NLS;

import java.security.AccessController;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.PrototypeServiceFactory;
import org.osgi.framework.ServiceObjects;
import org.osgi.framework.ServiceReference;

/**
 * Represent ServiceObjects extension to normal get/ungetService.
 */
public class ServiceObjectsImpl<S> implements ServiceObjects<S> {
	private BundleContextImpl context;
	private ServiceReferenceImpl<S> ref;
	/**
	 * Fixed at construction; its negation is passed as checkForSF in getService0, and it decides
	 * whether ungetFactory0 runs.
	 */
	private boolean isPrototypeServiceFactory = false;
	/** services maps to number of times particular service has been retrieved */
	private Map<S, Integer> services;
	
	/**
	 * Constructs ServiceObjectsImpl implementation.
	 * 
	 * @param context bundle context used to obtain the service.
	 * @param ref service reference to which this ServiceObjects belongs to.
	 */
	ServiceObjectsImpl(BundleContextImpl context, ServiceReferenceImpl<S> ref) {
		this.context = context;
		this.ref = ref;
		this.isPrototypeServiceFactory = ref.reg.s instanceof PrototypeServiceFactory;
	}
	
	public synchronized S getService() {
		// Null results are not counted, so a later ungetService with them throws
		// IllegalArgumentException. Instances equal by equals and hashCode share one count.
		S result = getService0();
		if (result != null) {
			if (services == null) {
				services = new HashMap<S, Integer>();
			}
			Integer currentCount = services.get(result);
			services.put(result , currentCount != null ? currentCount+1 : 1);
		}
		return result;
	}
	
	private S getService0() {
		if (ref == null)
			throw new NullPointerException("getService cannot be called on null ServiceReference!");
		// unmark in the finally block runs only when this mark returned true.
		boolean unmark = PrivThManagerImpl.mark();
		try {
			if (!Framework.useDoPrivileged) 
				return (S) context.getService0(ref, /*arguments*/ null, /*checkForSF*/ !isPrototypeServiceFactory);

			Object o = null;
			// Security, state and argument exceptions reach the caller unchanged; any other
			// failure is logged at level 2 or above and yields null.
			try {
				o = Framework.security.<Object> doPrivileged(131, context, ref, /*arguments*/ null, AccessController.getContext(), /*checkForSF*/ Boolean.valueOf(!isPrototypeServiceFactory), /*arg3*/ null);
			} catch (Exception e) {
				if (e instanceof SecurityException)
					throw (SecurityException) e;
				if (e instanceof IllegalStateException)
					throw (IllegalStateException) e;
				if (e instanceof IllegalArgumentException) // invalid args
					throw (IllegalArgumentException) e;

				if (FWLog.LVL >= 2) {
					FWLog.instance.warning(0L, NLS.fmt("Error getting service object {0} from bundle {1}", new Object[] { ref, context.bundle }), e);
				}
				return null;
			}
			return (S) o;
		}
		finally {
			if (unmark) {
				PrivThManagerImpl.unmark();
			}
		}
	}

	public synchronized void ungetService(S service) {
		if (ref == null)
			throw new NullPointerException("ungetService cannot be called on null ServiceReference!");
		// An instance never obtained, or already fully released, is rejected before any privileged
		// call.
		if (services == null || !services.containsKey(service)) {
			throw new IllegalArgumentException(NLS.fmt("Invalid service instance - {0}.", service));
		}
		
		boolean unmark = PrivThManagerImpl.mark();
		try {
			if (!Framework.useDoPrivileged) {
				ungetService0(service);
				return;
			}

			try {
				Framework.security.<Object> doPrivileged(146, this, service, /*arg2*/ null, /*arg3*/ null);
			} catch (Exception e) {
				if (e instanceof IllegalStateException)
					throw (IllegalStateException) e;
				if (e instanceof IllegalArgumentException) // invalid arg
					throw (IllegalArgumentException) e;
				if (FWLog.LVL >= 2) {
					FWLog.instance.warning(0L, "Error ungetting service!", e);
				}
				return;
			}
		}
		finally {
			if (unmark) {
				PrivThManagerImpl.unmark();
			}
		}
	}

	protected void ungetService0(S service) {
		BundleImpl bundle = context.bundle;
		if (context != BundleContextImpl.nullCtx)
			BundleContextImpl.isBundleExecuting(bundle);
		
		if (ref == null || ref.reg.unregistered == 2) {
			return;
		}
		
		// For example, a count of 3 becomes 2, while a count of 1 leaves no entry. The unboxing
		// relies on ungetService having checked that the instance is present.
		Integer currentCount = services.remove(service);
		if (currentCount > 1) {
			services.put(service, currentCount - 1);
		}
		
		// A null bundle is replaced by the system bundle.
		ref.ungetService(bundle != null ? bundle : Framework.systemBundle, context, true, !isPrototypeServiceFactory);
		// The factory's ungetFactory0 runs only when the count just removed was exactly 1.
		if (isPrototypeServiceFactory && (currentCount == 1)) {
			ref.ungetFactory0(service, bundle != null ? bundle : Framework.systemBundle);
		}
	}

	public ServiceReference<S> getServiceReference() {
		return ref;
	}
}
