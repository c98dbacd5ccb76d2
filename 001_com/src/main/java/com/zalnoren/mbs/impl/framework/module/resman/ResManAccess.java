/*
 * Connects the framework to a DefaultResourceManager. The constructor stores the manager and
 * publishes it through ResourceContext's static field, and most methods simply forward to it.
 * Context switching accepts a ResourceContext (reduced to its name), a bundle (whose context is
 * created on first use), or a context name. Once monitoring is started, this object is also the
 * time listener that drives the manager's periodic checks.
 */
package com.zalnoren.mbs.impl.framework.module.resman;

import com.zalnoren.mbs.impl.framework.BundleImpl;
import com.zalnoren.mbs.impl.framework.BundleLoader;
import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.mbs.impl.framework.FwImplAccess;
import com.zalnoren.mbs.impl.framework.TimeListener;

import org.osgi.framework.Bundle;

/**
 * Gives the framework access to the resource manager.
 */
public class ResManAccess implements TimeListener {

	public static int vm = 0;

	public static final boolean checkMem = DefaultResourceManager.checkMem;
	public static final boolean checkDisk = DefaultResourceManager.checkDisk;

	public static ResourceContext SYS_CONTEXT = ResourceContext.SYSTEM_CONTEXT;
	
	DefaultResourceManager resMan;

	public ResManAccess(DefaultResourceManager resourceManager) {
		this.resMan = resourceManager;
		// The field is static, so each new instance replaces the manager that all ResourceContext
		// code reads.
		ResourceContext.resourceManager = resMan;
	}

    public static DefaultResourceManager getAbstractResourceManager() {
        final String type = Framework.sysprops.getProperty("mbs.resman.type");
        if (type == null || "default".equals(type)) {
            return new DefaultResourceManager();
        } else {
            return new DefaultResourceManager();
        }
    }

	/**
	 * Anything that is neither a ResourceContext nor a BundleImpl is cast to String and used as a
	 * context name.
	 */
	public Object switchToContext(Object obj) {
		if (obj instanceof ResourceContext)
			obj = ((ResourceContext) obj).name;
		if (obj instanceof BundleImpl) {
			return switchToBundleContext((BundleImpl) obj);
		}
		return resMan.switchToContext((String) obj);
	}

	public Object switchToBundleContext(BundleImpl bundle) {
		// A null bundle is mapped to the system bundle's context.
		if (bundle == null)
			return resMan.switchToBundleContext(Framework.systemBundle);

		BundleLoader loader = FwImplAccess.getLoader(bundle);
		// A missing or removed loader gives null instead of a context.
		if (loader == null || loader.removed) {
			return null;
		}
		// The loader's ctxCreated flag makes this path create the bundle's context once, before
		// the first switch to it.
		if (!loader.ctxCreated) {
			resMan.createContext(bundle);
			loader.ctxCreated = true;
		}
		return resMan.switchToBundleContext(bundle);
	}

	public void createContext(BundleImpl bundle) {
		resMan.createContext(bundle);
	}
	
	public void removeContext(BundleImpl bundle) {
		if (bundle != null) {
			resMan.removeContext(bundle);
		}
	}

	public void destroyContext(ResourceContext ctx) {
		// Empty and system contexts are left alone; the loop runs over an array copy of
		// ctx.bundles.
		if (ctx != null && !ctx.isEmpty() && !ctx.isSystem()) {
			Object[] bundles = ctx.bundles.toArray();
			for (int i = 0; i < bundles.length; i++) {
				BundleImpl bundle = (BundleImpl) bundles[i];
				if (bundle.getState() == Bundle.ACTIVE) {
					try {
						// Stop failures are swallowed so that every bundle in the context still
						// reaches removeContext.
						bundle.stop();
					}
					catch (Throwable t) {
					}
				}
				removeContext(bundle);
			}			
		}
	}

	public Object switchToObjectContext(Object obj) {
		return resMan.switchToObjectContext(obj);
	}

	public ResourceContext getCurrentContext() {
		return resMan.getThreadResourceContext(Thread.currentThread());
	}

	public void checkThreadCreation(ThreadGroup tg) {
		resMan.checkThreadCreation(tg);
	}

	/**
	 * Starts automatic resource monitoring.
	 */
	public void startResourceMonitoring() {
		if (DefaultResourceManager.resMonitor) {
			// Registers only when DefaultResourceManager.resMonitor is set; each event then
			// reaches time(int), which passes its id and this object to the manager.
			Framework.events.addTimeEvent(this, 0);
		}
	}

	public long getTimeout() {
		return DefaultResourceManager.monitorTime;
	}

	public final void time(int id) {
		resMan.time(id, this);
	}

	public final float calculateTotalCPU() {
		return resMan.calculateTotalCPU();
	}

	public void close() {
		resMan.close();
	}
}
