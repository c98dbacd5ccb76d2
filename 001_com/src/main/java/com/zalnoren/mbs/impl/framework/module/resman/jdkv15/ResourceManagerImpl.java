package com.zalnoren.mbs.impl.framework.module.resman.jdkv15;

import com.zalnoren.mbs.framework.classloader.ClassProvider;
import com.zalnoren.mbs.impl.framework.BundleImpl;
import com.zalnoren.mbs.impl.framework.Debug;
import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.mbs.impl.framework.FwImplAccess;
import com.zalnoren.mbs.impl.framework.PrivThManagerImpl;
import com.zalnoren.mbs.impl.framework.module.resman.AbstractResourceManager;
import com.zalnoren.util.io.ExternalizableDictionary;

import java.lang.reflect.Field;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.Bundle;

/**
 * Manages the thread resources and execution contexts of bundles.
 */
public final class ResourceManagerImpl extends AbstractResourceManager  {
    
    public ResourceManagerImpl() {
        String tcount = Framework.sysprops.getProperty("mbs.resman.maxThreads");
        if(tcount != null) {
            try {
                maxThreads = Integer.parseInt(tcount);
                // Values below 2 fall back to 1000, as do unparsable ones.
                if(maxThreads < 2){
                    maxThreads = 1000;
                }
            } catch(Exception exc) {
                maxThreads = 1000;
            } 
        } else {
            maxThreads = 1000;
        }
        tcount = Framework.sysprops.getProperty("mbs.resman.MaxBundleThreads");
        if(tcount != null) {
            try { 
                maxBundleThreads = Integer.parseInt(tcount);
                // Negative values fall back to 100; 0 is kept and makes the per-bundle quota 0.
                if(maxBundleThreads < 0){
                    maxBundleThreads = 100;
                }
            } catch(Exception exc) {
                maxBundleThreads = 100;
            } 
        } else {
            maxBundleThreads = 100;
        }
	main = FwImplAccess.getRootThGroup();
	initTimeOut();
    }

    public ExternalizableDictionary getResourceAllocations(String bundleLocation) 
                                        throws IllegalArgumentException {
        Thread current = PrivThManagerImpl.markCurrent0();
        try {
	    ExternalizableDictionary exDict = null;
            try {
                exDict = super.getResourceAllocations(bundleLocation);
            } catch (Exception exc) {
                exDict = null;
            }
	    BundleRes bRes = (BundleRes)data.get(bundleLocation);
            // Active thread count is added only when the bundle currently has threads, creating
            // the dictionary if the base class returned none or failed.
            if(bRes != null && getAllThreads(bRes.root) > 0){
	        if(exDict == null){
		    exDict = new ExternalizableDictionary(2);
                }
                exDict.put("ActiveThreads", "" + getAllThreads(bRes.root));
	    }
	    return exDict;
        } finally {
            if (current != null) {
                PrivThManagerImpl.unmark0(current);
            }
        }
    }

    /**
     * Associates the current {@link Thread Thread} with the context of the given bundle.
     * Consider using {@link #switchToBundleContext(Bundle, boolean) switchToBundleContext}
     * instead of this method.
     * @param bundle a <code>Bundle</code> instance
     * with which the current thread is to be associated.
     * @throws Exception if the location of the bundle cannot be obtained
     * @see #switchToObjectContext(Object, boolean)
     * @see #removeContext(Bundle)
     */
    public void switchToNewContext(BundleImpl bundle) throws Exception {
        Thread th = Thread.currentThread();
        contextMap.put(th, FwImplAccess.getLocation(bundle));
    }

    /**
     * Removes the thread resource data of the specified bundle and
     * cleans up the contexts that are no longer valid.
     * @param b the bundle context to remove.
     * @throws Exception if the location of the bundle cannot be obtained.
     */
    public void removeContext(Bundle b) throws Exception	{
        // The location is the key used for the bundle entry in data.
        data.remove(FwImplAccess.getLocation((BundleImpl)b));
	cleanAll();
    }
    
    /**
     * Find out what bundle is in current context.
     * @return location of bundle in current context.
     */
    public String getCurrentContextName() {
        Thread current = PrivThManagerImpl.markCurrent0();
        try {
	    Thread th = Thread.currentThread();
	    String cxName = (String)contextMap.get(th);
	    if(cxName == null){
                cxName = getThreadContext(th);
            }
	    return cxName;
        } finally {
            if (current != null) {
                PrivThManagerImpl.unmark0(current);
            }
        }
    }

    private String getThreadContext(Thread th){
        // Reading the thread group hierarchy is done while holding Framework.sm with marked set to
        // this thread; marked is reset in finally so the mark never outlives the lock.
        synchronized (Framework.sm) {
            Framework.sm.marked = Thread.currentThread();
            try {
                // A null or main group means the thread belongs to no bundle group, so it is
                // reported as the system bundle.
                ThreadGroup temp = getGroup0(th.getThreadGroup());
                if(temp == null || temp == main) {
                    return "System Bundle";
                }
                String name = temp.getName();
                return name;
            } finally {
                Framework.sm.marked = null;
            }
        }
    }

    /**
     * Find the bundle group in group hierarhy.
     * 
     * @param group the group to examine.
     * @return thread group or null.
     */
    public ThreadGroup getGroup(ThreadGroup group) {
        synchronized(Framework.sm) {
            Framework.sm.marked = Thread.currentThread();
            try {
                return getGroup0(group);
            } finally {
                Framework.sm.marked = null;
            }
        }
    }

    /**
     * Walks up from group to the child of main that contains it, which is the bundle group.
     * Returns main itself when group is main, and null when group is outside main's tree.
     */
    ThreadGroup getGroup0(ThreadGroup group){
        ThreadGroup temp = group;
        while(temp != null) {
            ThreadGroup parent = temp.getParent();
            if(parent == main || temp == main) break;
            if(parent == null) return null;
            temp = parent;
        }
        return temp;
    }
    /**
     * Finds the bundle context where the specified object belongs to and
     * establishes this context for the current thread.
     *
     * @param o the object that will be checked to find out 
     *                                         its bundle context;
     * @param allowSysSwitch if this is true, switching to the system bundle
     *                   context is allowed.
     * @return the previous context name, or null if no switch was made.
     */
    public String switchToObjectContext(Object o, boolean allowSysSwitch) {
        Thread current = PrivThManagerImpl.markCurrent0();
        try {
            if (Debug.resman) {
                Debug.printDebug(3072, 801, o);
            }
            if (o != null) {
                Thread.currentThread();
                ClassLoader loader = o.getClass().getClassLoader();
                // Walks the loader chain by each loader's own defining loader until the one that
                // loaded String; the first ClassProvider found decides the bundle, otherwise the
                // object counts as a system object.
                while (loader != null && !loader.equals(sysLoader)) {
                    if (loader instanceof ClassProvider) {
                        return switchToBundleContext(((ClassProvider) loader).getBundle(), 
                                                     allowSysSwitch);
                    }
                    loader = loader.getClass().getClassLoader();
                }
                return sysSwitch(allowSysSwitch);
            }
            return null;
        } finally {
            if (current != null) {
                PrivThManagerImpl.unmark0(current);
            }
        }
    }

     /**
     * Switch to context specified by the given string location of the bundle
     * that is to be associated with threads.
     * Consider using {@link #switchToBundleContext(Bundle, boolean) switchToBundleContext}
     * instead of using this method.
     * @param ctx the string location of the bundle that is to
     * be associated with threads.
     * @param allowSysSwitch if this is true, switching to the system bundle
     *                   or the empty context is allowed.
     * @return the previous context name, or null if no switch was made.
     * @see #switchToObjectContext(Object, boolean)
     * @see #switchToNewContext(BundleImpl)
     */
    public String switchToContext(String ctx, boolean allowSysSwitch) {
        Thread current = PrivThManagerImpl.markCurrent0();
        try {
            if (Debug.resman) {
                Debug.printDebug(3072, 802, ctx);
            }
            if (ctx != null) {
                // The empty context is stored as an explicit mapping so it overrides the
                // thread-group lookup.
                if (AbstractResourceManager.EMPTY_CONTEXT.equals(ctx)) {
                    if(allowSysSwitch) {
                        Thread th = Thread.currentThread();
                        String old = (String) 
                                    contextMap.put(th, 
                                                   AbstractResourceManager.EMPTY_CONTEXT);
                        if (old == null) {
                                old = getThreadContext(th);
                        }
                        return old;
                    }
                    return null;
                }
                if("System Bundle".equals(ctx)){
                    return sysSwitch(allowSysSwitch);
                } else {
                    Bundle b = Framework.bundles.getBundle(ctx);
                    return switchToBundleContext(b, allowSysSwitch);
                }
            }
            return null;
        } finally {
            if (current != null) {
                PrivThManagerImpl.unmark0(current);
            }
        }
    }

    /**
     * Switch to context specified by the given bundle.
     *
     * @param bundle the <code>Bundle</code> instance 
     *                with which to associate the threads.
     * @param allowSysSwitch if this is true, switching to the system bundle
     *                   context is allowed.
     * @return the old associated context name
     * 		(bundle location - defaults to System bundle), or null
     *          if no switch was made.
     * @see #switchToObjectContext(Object, boolean)
     * @see #switchToNewContext(BundleImpl)
     */
    public String switchToBundleContext(Bundle bundle, boolean allowSysSwitch) {
        Thread current = PrivThManagerImpl.markCurrent0();
        try {
            sendCleanAll();
            if(bundle == null) return null;
            if(Debug.resman) {
                Debug.printDebug(3072, 803, FwImplAccess.getLocation((BundleImpl)bundle));
            }
            if(bundle == Framework.systemBundle){
                return sysSwitch(allowSysSwitch);
            }
            // Only starting, active or stopping bundles can become a context; for others nothing
            // changes and null is returned.
            if ((bundle.getState() & 
                (Bundle.STARTING | Bundle.ACTIVE | Bundle.STOPPING)) != 0) {
                    Thread th = Thread.currentThread();
                    String name = getThreadContext(th); 
                    String old;
                    // If the target bundle already owns the thread through its thread group, the
                    // explicit mapping is dropped instead of stored; the old explicit context, or
                    // the group-derived one, is returned so the caller can switch back.
                    if(FwImplAccess.getLocation((BundleImpl)bundle).equals(name)) {
                        old = (String) contextMap.remove(th);
                    } else {
                        old = (String) contextMap.put(th, 
                                        FwImplAccess.getLocation((BundleImpl)bundle));
                    }
                    return old != null ? old : name;
                }
            return null;
        } finally {
            if (current != null) {
                PrivThManagerImpl.unmark0(current);
            }
        }
    }
    
    private String sysSwitch(boolean allowSysSwitch) {
        if(allowSysSwitch) {
            Thread th = Thread.currentThread();
            String old = (String) contextMap.put(th, "System Bundle");
                return old != null ? old : getThreadContext(th);
                        } else return null;
                    }
                
    public void cleanAll() {
        // Iterates over a copy because entries are removed from contextMap during the loop.
        Hashtable old = (Hashtable)contextMap.clone();
        Enumeration enumTmp = old.keys();
        while(enumTmp.hasMoreElements()) {
            Thread next = (Thread) enumTmp.nextElement();
            // A thread with no group has terminated, so its entry is dropped.
            if(next.getThreadGroup() == null) {
                contextMap.remove(next);
                } else {
                    Bundle b = Framework.bundles.getBundle((String)contextMap.get(next));
                    // Entries stay only for bundles that are starting or active; a stopping,
                    // uninstalled or unknown bundle loses all its thread mappings.
                    if(b != null && (b.getState() & 
                                    (Bundle.STARTING | Bundle.ACTIVE)) != 0) {
                        continue;
                    }
                contextMap.remove(next);
                }
            }
        }
                
    public void checkThreadCreation(ThreadGroup bundleGroup) {
        sendCleanAll();
        // Global limit is checked first, so it applies even to a bundle still within its own
        // quota.
        if(getAllThreads(main) >= maxThreads) {
            throw new RuntimeException("Active threads limit reached.");
        }
        String name = bundleGroup.getName();
	BundleRes bRes = (BundleRes)data.get(name);
        // The quota is computed once per group name and cached; it changes only after
        // removeContext drops the entry.
        if(bRes == null) {
            Dictionary dict = super.getResourceRequirements(name);
            int maxTh = -1;
            if(dict != null) {
                String lim = (String)dict.get("BundleThreads");
                if(lim != null) {
                    // A non-numeric BundleThreads value throws NumberFormatException to the thread
                    // creator; a negative one falls back to the default.
                    maxTh = Integer.parseInt(lim);
                }
            }
            if(maxTh < 0) {
                String threads = 
                        System.getProperty("mbs.resman.DefBundleThreads");
                if(threads != null) {
                    try {
                maxTh = Integer.parseInt(threads);
                        if(maxTh < 0){
                            maxTh = 10;
                        }
                    } catch(Exception exc) {
                        maxTh = 10;
                    } 
                } else {
                    maxTh = 10;
                }
            }
            // Per-bundle quota is capped by the framework-wide bound; e.g. a request of 500 with
            // the default bound 100 becomes 100.
            if(maxTh > maxBundleThreads) {
                maxTh = maxBundleThreads;
            }
            bRes = new BundleRes(bundleGroup, maxTh);
            data.put(name, bRes);
        }
        if(getAllThreads(bRes.root) >= bRes.maxThreads) {
            throw new RuntimeException("Threads limit reached");
        }
    }

    /**
     * Cached reflective handles shared by all instances; filled lazily on first use.
     */
    static Field group = null;
    static Field unstartedThreads = null;

    /**
     * Counts threads created but not yet started in root and all its subgroups by reading private
     * ThreadGroup fields reflectively; activeCount does not include them. Any reflection failure
     * is swallowed and yields the count gathered so far, possibly 0.
     */
    private static final int getUnstartedThreads(ThreadGroup root){
        int all = 0;
        try {
	    if(group == null) {
		group = root.getClass().getDeclaredField("groups");
		group.setAccessible(true);
	    }
	    if(unstartedThreads == null) {
		unstartedThreads = 
                            root.getClass().getDeclaredField("nUnstartedThreads");
		unstartedThreads.setAccessible(true);
	    }
            ThreadGroup[] groups = (ThreadGroup[])group.get(root);
            all += unstartedThreads.getInt(root);
            if(groups != null) {
                for(int t = 0; t < groups.length; t++){
                    if(groups[t] != null){
                        all += getUnstartedThreads(groups[t]);
                    }
                }
            }
        } catch (Exception exc) {
        }
        return all;
    }

    public int getAllThreads(ThreadGroup root) {
        // Unstarted threads are added so that several threads created before any is started still
        // count against the limits.
        return (root.activeCount() + getUnstartedThreads(root));
    }

    /**
     * Global maximum number of threads in the framework thread group.
     */
    private int maxThreads;

    /**
     * Upper bound for the number of threads that can be started
     * in one bundle thread group.
     */
    private int maxBundleThreads;

    /**
     * Root thread group of the framework.
     */
    private ThreadGroup main;

  /*
   * Thread - context name hashtable
   */
  private Hashtable contextMap = new Hashtable(5);

    /*
     * mapping from tgroup name to BundleRes object
     */
    private Hashtable data = new Hashtable(5);

  /**
   * Loader of String, used to stop the class loader walk at the system level.
   */
  static ClassLoader sysLoader = "".getClass().getClassLoader();
}
