/*
 * Defines bundle classes while a bundle may be waiting for lazy activation. It records optional
 * read and define statistics, and marks the bundle for starting when the lazy policy matches the
 * class. It then passes the bytes through weaving, defines the class, resolves it and reports the
 * end of the definition. The current thread's privileged mark is removed for the whole definition
 * and restored afterwards on both the success and the failure path. When a definition fails, the
 * starting mark is undone and weaving is told the result was null; an already loaded class is
 * returned instead, if one exists.
 */
package com.zalnoren.mbs.impl.framework.module.security;

import com.zalnoren.mbs.impl.framework.BundleLoader;
import com.zalnoren.mbs.impl.framework.DefaultClassProvider;
import com.zalnoren.mbs.impl.framework.FWLog;
import com.zalnoren.mbs.impl.framework.FwImplAccess;
import com.zalnoren.mbs.impl.framework.PrivThManagerImpl;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;

import java.security.ProtectionDomain;

import org.osgi.framework.hooks.weaving.WovenClass;

/**
 * Custom ClassProvider implementation to support permissions for lazy activated bundles.
 */
public class SecurityClassProvider extends DefaultClassProvider {
	
	public SecurityClassProvider(BundleLoader loader) {
		super(loader);
	}
	
	/**
	 * time1 is the tick taken before the bytes were read, so readTime grows by the reading time.
	 * When bytes is null, the method only logs and returns null.
	 */
	public Class defineClass(String name, boolean resolve, byte[] bytes, int off, int len, 
			ProtectionDomain protectionDomain, long time1, String debug_location) throws ClassNotFoundException {
		long time2 = 0;
		Class c = null;
		if (FWLog.measurements || FWLog.classProvider) {
			time2 = Time.getTick();
			// Several threads may define classes through the same provider, so the shared counters
			// change under its lock.
			synchronized (this) {
				addLoader(this);
				readBytes += len;
				readTime += time2 - time1;
			}				
		}		
		if (FWLog.LVL >= 4 && FWLog.classProvider) {
			if (bytes != null) {
				FWLog.instance.debug(0L, NLS.fmt("[Class Provider] END OF Loading class from jar archive: {0}", debug_location), null);
				FWLog.instance.debug(0L, NLS.fmt("[Class Provider] Defining and resolving class: {0} : {1} bytes", debug_location, String.valueOf(len)), null);
			} else
				FWLog.instance.debug(0L, NLS.fmt("[Class Provider] Cannot load class from jar archive: {0}", debug_location), null);
			// time2 is taken again after logging, so the time spent writing debug output is not
			// counted in defineTime.
			time2 = Time.getTick();
		}	        
		ProtectionDomain pd = protectionDomain;		
		if (bytes != null) {
			// The policy decision is made once. It is then paired with defineFinished on success,
			// or with removeFromStarting on any failure.
			boolean lazyPolicyStart = FwImplAccess.checkLazyPolicy(bundle, name);
			// unmark0 returns the thread whose mark was removed, or null. Only a non-null result
			// is re-marked later.
			Thread current = PrivThManagerImpl.unmark0(Thread.currentThread());
			WovenClass woven = null;
			try {
				if (lazyPolicyStart)
					BundleLoader.addForStarting(bundle, false);
				if (CREATE_PACKAGE)
					createPackage(name);				
				// Weaving may replace the class bytes. The woven array is then used whole, for
				// example off 0 and len 1200 for a 1200-byte array, in place of the original
				// slice.
				woven = FwImplAccess.weave(name, bytes, off, len, loader);
				if (woven != null) {
					bytes = FwImplAccess.wovenBytes(woven);
					off = 0;
					len = bytes.length;
				}
				c = defineClass(name, bytes, off, len, pd);
				if (woven != null)
					FwImplAccess.defined(woven, c);
			} catch (Throwable t) {
				if (woven != null)
					FwImplAccess.defined(woven, null);
				if (lazyPolicyStart)
					BundleLoader.removeFromStarting(bundle);
				// A failed define may mean the class already exists in this loader. Returning the
				// loaded class turns that race into success.
				c = findLoadedClass(name);
				if (current != null)
					PrivThManagerImpl.markCurrent0(current);
				if (c != null) { //probably another thread is defining the class
					return c;
				}				
				if (FWLog.LVL >= 1 && FWLog.classProvider)
					FWLog.instance.error(0L, NLS.fmt("[Class Provider] Cannot load class from jar archive: {0} : {1} : {2}",
							debug_location, FwImplAccess.getLocation(bundle), t), t);
				// Any failure other than ClassNotFoundException is wrapped, with the class name,
				// the bundle and the cause's text in the message.
				throw t instanceof ClassNotFoundException ? (ClassNotFoundException) t
						: new ClassNotFoundException(NLS.fmt("Error loading class {0} from bundle {1} : {2}", //$NON-NLS-1$
								name, bundle, t.toString()));
			}
			// defineFinished runs only after a successful resolve. Errors and runtime exceptions
			// from resolving first undo the starting mark.
			try {
				if (resolve)
					resolveClass(c);
				if (lazyPolicyStart)
					BundleLoader.defineFinished();
			} catch (Error t) {
				if (lazyPolicyStart)
					BundleLoader.removeFromStarting(bundle);
				throw t;
			} catch (RuntimeException t) {
				if (lazyPolicyStart)
					BundleLoader.removeFromStarting(bundle);
				throw t;
			} finally {
				if (current != null)
					PrivThManagerImpl.markCurrent0(current);
			}
			// classNumber and defineTime change only for classes that were actually defined, not
			// when bytes was null.
			if (FWLog.measurements || FWLog.classProvider) {
				synchronized (this) {
					long time3 = Time.getTick();
					addLoader(this);
					classNumber++;
					defineTime += time3 - time2;
				}				
			}
			if (FWLog.LVL >= 4 && FWLog.classProvider) {
				FWLog.instance.debug(0L, NLS.fmt("[Class Provider] END OF Defining and resolving class: {0}", debug_location), null);
			}	
		}
		return c;
	}

}
