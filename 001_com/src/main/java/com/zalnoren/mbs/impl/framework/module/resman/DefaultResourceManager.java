/*
 * Assigns every thread to a resource context and enforces each context's resource policy. A weak
 * map from thread to context is filled lazily from the thread's group and is rewritten by the
 * switch methods, which also call the addThread and removeThread hooks. Policy changes run with
 * the calling thread moved to the system context for the duration of the change. Timed events run
 * periodic checks of every bundle's context, calling check and then doAction on violators, and
 * stop threads left in the empty context. When Framework.useDoPrivileged is set, privileged work
 * goes through the numbered dispatch of the inner DefaultPEA.
 */
package com.zalnoren.mbs.impl.framework.module.resman;

import com.zalnoren.mbs.framework.classloader.ClassProvider;
import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.mbs.framework.security.AbstractPEA;
import com.zalnoren.mbs.impl.framework.BundleImpl;
import com.zalnoren.mbs.impl.framework.FWLog;
import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.mbs.impl.framework.FwImplAccess;
import com.zalnoren.mbs.impl.framework.PrivThManagerImpl;
import com.zalnoren.mbs.impl.framework.TimeListener;
import com.zalnoren.util.hash.HashLongObjNS;
import com.zalnoren.util.io.ExternalizableDictionary;
import com.zalnoren.util.propertiesfile.NLS;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.WeakHashMap;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

/**
 * implementation of resource manager
 */
public class DefaultResourceManager 
implements  ResourceManager {
    
    public static final int ANY_JVM         = 0;
    public static final int J9              = 2;
    public static final int CVM             = 3;
    
    /**
     * Feature switches set once by the static initializer from framework properties; all are false
     * when resource management is disabled, and the constructor may later clear checkCPU and
     * checkSockets if their monitoring cannot be set up.
     */
    protected static boolean checkThreads           = false,
                             checkSockets           = false,
                             checkDisk              = false,
                             checkOpenFiles         = false,
                             checkFileWriteCount    = false,
                             checkMem               = false,
                             checkCPU               = false,
                             resMonitor             = false,
                             stopThreads            = false,
                             stopThreads_restartFW  = false,
                             skipDisk               = false;
    
    /**
     * Monitoring interval, 60000 unless the monitor is enabled and the property gives another
     * value; 0 when resource management is disabled.
     */
    protected static long monitorTime;
    /**
     * Read from the reset-write-count property with a default of 1440, or 0 when resource
     * management is disabled.
     */
    protected static int resetWrites;
    
    /**
     * Cached snapshot of the threads under main, built lazily by getThreads and set back to null
     * after a passed thread-creation check and after each monitoring event, so the next count
     * enumerates again.
     */
    protected Thread[] mainThreads  = null;
    
    /**
     * gcInMonitor is how many monitoring events pass between forced collections (0 turns it off)
     * and gcInMonitorCounter counts toward it; with 10, the tenth event runs the collector and
     * resets the counter to 0.
     */
    protected static int gcInMonitor        = 0,
                         gcInMonitorCounter = 0;
    /**
     * Thread to context cache; weak keys let entries for unreachable threads disappear, and every
     * access is made while holding the map's own lock.
     */
    protected WeakHashMap contextMap;
    /**
     * Thread group of the thread that built the manager, used as the root for thread enumeration
     * and as the reference group when a context is resolved from a thread group.
     */
    protected final ThreadGroup main = Thread.currentThread().getThreadGroup();
    /**
     * The loader at which getObjectContext0 stops walking and answers with the system context.
     */
    protected static final ClassLoader sysLoader = FwImplAccess.getSysLoader();

    /**
     * creates the resource manager
     */
    protected DefaultResourceManager() {
        // initPEA runs first so pea exists before anything can dispatch through it, and
        // initContexts creates contextMap and the marked table that later calls rely on; when CPU
        // or socket setup fails, the flag is cleared and the property is set to "false" so the
        // stored settings match what is active.
        initPEA();
        initContexts();
        
        if(checkCPU) {
            checkCPU = initCpuMonitoring();
            if(!checkCPU) {
                Framework.sysprops.put("mbs.resman.check.cpu", "false");
            }
        }
        if(checkSockets) {
            checkSockets = initSocketMonitoring();
            if(!checkSockets) {
                Framework.sysprops.put("mbs.resman.check.sockets", "false");
            }
        }
        // Published only after the map, the dispatcher and the monitoring flags are set up, so
        // code reaching the manager through Framework.resManAccess finds them initialized.
        Framework.resManAccess = new ResManAccess(this);
    }
    
    protected AbstractPEA pea = null;
    /**
     * pea is created only when Framework.useDoPrivileged is set, and each call to pea.doPrivileged
     * in this class sits behind a check of the same flag, so pea is never used while null.
     */
    protected void initPEA() {
        if(Framework.useDoPrivileged)
            pea = new DefaultPEA();
    }
    
    class DefaultPEA extends AbstractPEA {
        /**
         * Maps a request number to an operation: 1 adds policy, 2 gets a bundle's context name by
         * location, 3 resolves an object's context, 4 and 5 remove policy by dictionary or by
         * keys, 6 sets the policy, 7 switches the current thread, 8 runs monitoring, 9 computes a
         * context's disk usage, 10 returns its allocations.
         */
        protected Object dispatch(int number, Object param1, Object param2,
                Object param3, Object param4, Object param5, Object param6,
                Object param7, Object param8, Object param9) throws Exception {
            
            // Boolean results are boxed so the caller can unwrap them, operations without a result
            // return null, and an unmatched number falls through to null.
            switch(number) {
                case 8:
                    doResourceMonitoring();
                    return null;
                case 1:
                    return new Boolean(ResourcePolicy.addPolicy((ExternalizableDictionary)param1));
                case 2:
                    return getBundleContextName0((String)param1);
                case 3:
                    return getObjectContext0(param1);
                case 6:
                    ResourcePolicy.setPolicy((ExternalizableDictionary)param1);
                    return null;
                case 5:
                    return new Boolean(ResourcePolicy.removePolicy((String[])param1));
                case 4:
                    return new Boolean(ResourcePolicy.removePolicy((ExternalizableDictionary)param1));
                case 7:
                    return switchToContext0((ResourceContext)param1);
                // Disk usage takes its argument as a Long in the second parameter slot.
                case 9:
                    ((ResourceContext)param1).calculateDiskUsage0((Long)param2);return null;
                case 10:
                    return ((ResourceContext)param1).getResourceAllocations0();
            }
            return null;
        }
    }
    
    /**
     * Empty in this class.
     */
    protected void close() {
        
    }
    
    /**
     * 
     * @return - false if socket monitoring is not available for the current vm
     */
    protected boolean initSocketMonitoring() {
        // Always reports socket monitoring as unavailable, warning at log level 2 or higher; the
        // constructor then clears checkSockets.
        if(FWLog.LVL >= 2)
            FWLog.instance.warning(0L, "[Resman] No socket monitoring available for the current VM", null);
        return false;
    }
    
    protected void initContexts() {
        // Initial map capacity follows the system policy's thread limit, falling back to 20 when
        // it is 0 or negative; a limit of 50 gives 50.
        int max = ResourcePolicy.SYSTEM_POLICY.maxThreads;
        contextMap = new WeakHashMap(max > 0 ? max : 20);
        
        // The static marked table is obtained here, so each manager that is constructed replaces
        // the shared table.
        marked = FwImplAccess.initGroups();
    }
    
    /**
     * returns the context of the bundle which loaded the given object's class
     */
    protected ResourceContext getObjectContext(Object o) {
        // A null object yields the empty context; in privileged mode a failed lookup is logged and
        // yields null rather than the empty context.
        ResourceContext context = ResourceContext.EMPTY_CONTEXT;
        if(o == null)
            return context;
        
        // markCurrent0 may return null; only a non-null result is handed to unmark0, and the
        // finally block also covers the early return of the direct path.
        Thread th = PrivThManagerImpl.markCurrent0();
        try {
            if(!Framework.useDoPrivileged) 
                return getObjectContext0(o);
            try {
                context = (ResourceContext)pea.doPrivileged(3, o, null);
            }catch(Exception e) {
                if(FWLog.LVL >= 2)
                    FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
                return null;
            }
        }finally {
            if(th != null)
                PrivThManagerImpl.unmark0(th);
        }
        return context;
    }
    
    /*package*/
    ResourceContext getObjectContext0(Object o) {
        // Walks from the object's class loader through the loaders that loaded each loader's
        // class; the first ClassProvider found decides the bundle, while reaching null or
        // sysLoader gives the system context, as for a String whose class has a null loader.
        ClassLoader loader = null;
        loader = o.getClass().getClassLoader();
        while(loader != null && loader != sysLoader) {
            if(loader instanceof ClassProvider) {
                BundleImpl ctx = (BundleImpl) ((ClassProvider)loader).getBundle();
                return getResourceContext(ctx);
            }
            // Steps to the loader of the loader's own class, not to a parent delegate.
            loader = loader.getClass().getClassLoader();
        }
        return ResourceContext.SYSTEM_CONTEXT;
    }
    
    protected ResourceContext getResourceContext(Thread th, Thread mark) {
        // put returns null only when mark was not already recorded, so only the call that added
        // the entry removes it and a nested call leaves an outer caller's entry in place.
        boolean unmark = mark != null && marked.put(mark, mark) == null;
        try {
            // The context is derived from the thread's group relative to main, not from any
            // earlier switch.
            return ResourceContext.getResourceContext(th.getThreadGroup(), main);
        }finally {
            if(unmark)
                marked.remove(mark);
        }
    }

    /**
     * returns ResourceContext for the bundle with the given location
     * @param bundleLocation
     * @return
     */
    protected final ResourceContext getResourceContext(String bundleLocation) {
        // An unknown location raises IllegalArgumentException from getBundleByLocation before any
        // context lookup.
        return getResourceContext(getBundleByLocation(bundleLocation));
    }
    
    /**
     * returns ResourceContext for the given bundle
     * @param bundle
     * @return
     */
    protected final ResourceContext getResourceContext(Bundle bundle) {
        // null maps to the empty context and the system bundle to the system context; other
        // bundles get the context held by the framework, which callers here treat as missing when
        // it is null.
        if(bundle == null)
            return ResourceContext.EMPTY_CONTEXT;
        if(bundle == Framework.systemBundle)
            return ResourceContext.SYSTEM_CONTEXT;
        return FwImplAccess.getResourceContext((BundleImpl)bundle);
    }
    
    /**
     * returns the given thread's context, or the current thread's if null
     * @return
     */
    protected final ResourceContext getThreadResourceContext(Thread thread) {
        // Cache first; the lock covers only the map access, so two threads resolving the same
        // uncached thread can both compute the context and the later put wins with an equal
        // result.
        if(thread == null)
            thread = Thread.currentThread();
        ResourceContext context;
        synchronized(contextMap) {
            context = (ResourceContext)contextMap.get(thread);
        }
        if(context == null) {
            // The thread is passed as its own mark so it is recorded in the marked table while its
            // group is inspected.
            context = getResourceContext(thread, thread);
            if(context != null)
                synchronized(contextMap) {
                    contextMap.put(thread, context);
                }
        }
        return context;
    }

    /**
     * Returns all installed contexts names
     * @return all installed contexts names
     */
    public final String[] listContextNames() {
        // Listing all names requires all permission, but only once security is initialized.
        if(Framework.security_init)
            Framework.security.checkAllPermission(null, true);
        return ResourceContext.listNames();
    }
    
    /**
     * returns the bundle's context name
     * @param location the bundle's location
     * @return bundle's context name
     */
    public final String getBundleContextName(String location) {
        // In privileged mode an IllegalStateException is rethrown so a missing context surfaces as
        // in the direct path; other failures are logged and give null.
        if(Framework.useDoPrivileged) {
            try {
                return(String)pea.doPrivileged(2, location, null);
            }catch(Exception e) {
                if(e instanceof IllegalStateException)
                    throw (IllegalStateException)e;
                if(FWLog.LVL >= 2)
                    FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", 
                            e.getMessage()), e);
                return null;
            }
        }else {
            return getBundleContextName0(location);
        }
    }
    
    /*package*/
    String getBundleContextName0(String location) {
        // null raises NullPointerException, an unknown location IllegalArgumentException, and a
        // bundle without a context IllegalStateException.
        if(location == null)
            throw new NullPointerException();
        ResourceContext resourceContext = getResourceContext(location);
        if(resourceContext == null)
            throw new IllegalStateException(NLS.fmt("Cannot find context for bundle {0}. It is either uninstalled or it's context is not yet created", location));
        return resourceContext.name;
    }

    /**
     * returns the system's default settings, used if a bundle's context config doesn't provide settings
     * @return an ExternalizableDictionary describing the default ResourcePolicy
     */
    public final ExternalizableDictionary getSystemDefaults() {
        // Default policy values converted to strings by asDict.
        return asDict(ResourcePolicy.DEFAULT_POLICY);
    }

    /**
     * @param name
     * @return an ExternalizableDictionary describing the context's requirements or null if the context is empty
     */
    public final ExternalizableDictionary getResourceRequirements(String name) {
        // null raises NullPointerException, an unknown name IllegalArgumentException, and an empty
        // context returns null instead of a dictionary.
        if(name == null)
            throw new NullPointerException();
        ResourceContext resourceContext = ResourceContext.getResourceContext(name);
        if(resourceContext == null)
            throw new IllegalArgumentException(NLS.fmt("Unable to find context with name \"{0}\"", name));
        if(resourceContext.isEmpty())
            return null;
        return resourceContext.getResourceRequirements();
    }

    /**
     * returns the resources allocated by the named context or null if the context is empty
     * @param name
     * @return
     */
    public ExternalizableDictionary getResourceAllocations(String name) {
        // Same checks and empty-context result as getResourceRequirements.
        if(name == null)
            throw new NullPointerException();
        ResourceContext resourceContext = ResourceContext.getResourceContext(name);
        if(resourceContext == null)
            throw new IllegalArgumentException(NLS.fmt("Unable to find context with name \"{0}\"", name));
        if(resourceContext.isEmpty())
            return null;
        return resourceContext.getResourceAllocations();
    }


    /**
     * returns currently executing thread's context
     * @return
     */
    public final String getCurrentContextName() {
        // Resolves through getThreadResourceContext, so the first query for a thread also caches
        // its context.
        return getThreadResourceContext(null).name;
    }
    
    /**
     * returns specified thread's context
     * @param th
     * @return
     */
    public final String getContextName(Thread th) {
        return getThreadResourceContext(th).name;
    }
    
    /**
     * switches the current thread to the context of the bundle which loaded the given object's class
     * @param o
     * @return
     */
    public final String switchToObjectContext(Object o) {
        // Only the current thread is switched; the result is the previous context's name.
        if(o == null)
            throw new NullPointerException("cannot switch to null");
        ResourceContext resourceContext = getObjectContext(o);
        if(FWLog.LVL >= 4 && FWLog.resman)
            FWLog.instance.debug(0L, NLS.fmt("[Resman] Switching to context \"{0}\" of object {1}", resourceContext.name, o), null);
        return switchToContext(resourceContext);
    }
    
    /**
     * switches the current thread to the context of the specified bundle
     * @param bundle
     * @return the old context's name
     */
    public final String switchToBundleContext(Bundle bundle) {
        if(bundle == null)
            throw new NullPointerException("cannot switch to null");
        ResourceContext resourceContext = null;
        // The system bundle needs no lookup; any other bundle must already have a created context
        // or IllegalArgumentException is raised.
        if(bundle != Framework.systemBundle) {
            if(null == (resourceContext = FwImplAccess.getResourceContext ((BundleImpl)bundle)))
            throw new IllegalArgumentException(NLS.fmt("Cannot find context for bundle {0}. It is either uninstalled or it's context is not yet created", bundle));
        }else {
            resourceContext = ResourceContext.SYSTEM_CONTEXT;
        }
        return switchToContext(resourceContext);
    }
    
    /**
     * switches current thread to the given context
     * @param name target context's name
     * @return the old context's name
     */
    public final String switchToContext(String name) {
        if(name == null)
            throw new NullPointerException("cannot switch to null");
        ResourceContext resourceContext = ResourceContext.getResourceContext(name);
        if(resourceContext == null)
            throw new IllegalArgumentException(NLS.fmt("Unable to find context with name \"{0}\"", name));
        return switchToContext(resourceContext);
    }
    
    /**
     * switches the given thread to the given context
     * @param th
     * @param name
     * @return the old context's name
     */
    public final String switchToContext(Thread th, String name) {
        // Moving another thread needs all permission once security is initialized, and it calls
        // switchToContext0 directly rather than through the dispatcher.
        if(Framework.security_init) 
            Framework.security.checkAllPermission(null, true);
        if(name == null)
            throw new NullPointerException("cannot switch to null");
        if(th == null)
            throw new NullPointerException("cannot switch to null");
        ResourceContext resourceContext = ResourceContext.getResourceContext(name);
        if(resourceContext == null)
            throw new IllegalArgumentException(NLS.fmt("Unable to find context with name \"{0}\"", name));
        return switchToContext0(resourceContext, th, true).name;
    }
    
    /**
     * Marks the current thread for the duration; in privileged mode a failure is logged and null
     * is returned instead of the old name.
     */
    protected final String switchToContext(ResourceContext resourceContext) {
        Thread th = PrivThManagerImpl.markCurrent0();
        String ctxName = null;
        try {
            if(!Framework.useDoPrivileged) {
                return switchToContext0(resourceContext);
            }
            try {
                ctxName = (String)pea.doPrivileged(7, resourceContext, null);
            }catch(Exception e) {
                if(FWLog.LVL >= 2)
                    FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
                return null;
            }
        }finally {
            if(th != null)
                PrivThManagerImpl.unmark0(th);
        }
        return ctxName;
    }
    
    /*package*/
    final String switchToContext0(ResourceContext resourceContext) {
        // A thread with no previous context reports the empty context's name.
        Thread c = Thread.currentThread();
        ResourceContext old = switchToContext0(resourceContext, c, true);
        if(old == null)
            old = ResourceContext.EMPTY_CONTEXT;
        return old.name;
    }
    
    protected ResourceContext switchToContext0(ResourceContext resourceContext, Thread c, boolean addTimer) {
        // Moving another thread into the empty context tries to stop it at once; if that fails and
        // addTimer is true, a THREADS_EVENT is scheduled to retry, while the current thread is
        // never stopped here.
        if(resourceContext.isEmpty() && c != Thread.currentThread() && !stopThread(c)) {
            if(addTimer)
                Framework.events.addTimeEvent(Framework.resManAccess, THREADS_EVENT);
        }
        ResourceContext old;
        synchronized(contextMap) {
            // The new mapping is recorded even for a thread just stopped, whose entry stopThread
            // had removed.
            old = (ResourceContext)contextMap.put(c, resourceContext);
        }
        if(old == null) {
            // With no cached mapping, the old context is derived from the thread's group.
            old = getResourceContext(c, c);
        }
        // The hooks and the log run only on a real change; addThread is called before
        // removeThread.
        if(old != resourceContext) {
            addThread(c, resourceContext);
            removeThread(c, old);
            // CPU usage is measured only when CPU checking is on and the target is a non-system
            // context whose maxCPU is not -1; otherwise 0, and the value feeds only the debug
            // message.
            int u = checkCPU && resourceContext != ResourceContext.SYSTEM_CONTEXT && resourceContext.resourcePolicy.maxCPU != -1 ? (int)getCpuUsage(c) : 0;
            if(FWLog.resman && FWLog.LVL >= 4)
                FWLog.instance.debug(0L,
                        NLS.fmt("[Resman] Switching thread \"{0}\"[{1}%] from \"{2}\" to \"{3}\" context",
                                c.getName(), 
                                Integer.toString(u), 
                                old != null ? old.name : null,
                                resourceContext.name), null);
        }
        return old;
    }
    
    /**
     * Keeps at most one THREADS_EVENT pending through addStopThreadsEvent; the event clears the
     * flag when it runs, while switchToContext0 schedules directly without this flag.
     */
    boolean eventAdded = false;
    Object eventSynch = new Object();
    protected void addStopThreadsEvent() {
        // Test and set happen under eventSynch, and scheduling happens after the lock is released.
        synchronized(eventSynch) {
            if(eventAdded)
                return;
            eventAdded = true;
        }
        Framework.events.addTimeEvent(Framework.resManAccess, THREADS_EVENT);
    }
    
    protected void createContext(BundleImpl bundle) {
        ResourceContext.initResourceContext(bundle);
    }
    
    // deletes the context of a removed bundle
    protected ResourceContext removeContext(BundleImpl bundle) {
        // Only a non-empty context is told to drop the bundle; the result may be null or the empty
        // context.
        ResourceContext resourceContext = getResourceContext(bundle);
        if(resourceContext != null && !resourceContext.isEmpty())
            resourceContext.remove(bundle);
        return resourceContext;
    }
    
    /**
     * Empty in this class; switchToContext0 calls it for each thread that actually changes
     * context.
     */
    protected void addThread(Thread th, ResourceContext context) {
        
    }

    /**
     * should remove the thread from context's records
     * @param th
     */
    protected void removeThread(Thread th, ResourceContext context) {
        
    }
    
    protected void checkThreadCreation(ThreadGroup group) {
        // Does nothing unless thread checking is enabled.
        if(!checkThreads)
            return;
        Thread current = Thread.currentThread();
        // The current thread is recorded while the target group is resolved and removed again in
        // finally, even on the error path.
        marked.put(current, current);
        try {
            ResourceContext resourceContext = ResourceContext.getResourceContext(group, this.main);
            if(resourceContext == null)
                return;
            // checkThreads(true) reporting true means the limit is reached, and the exception
            // stops the thread from being created.
            if(resourceContext.checkThreads(true))
                throw new RuntimeException(NLS.fmt("Threads limit reached for \"{0}\"", resourceContext.name));
        }finally {
            marked.remove(current);
        }
        // Reached only when the check passes with a known context, so the next count enumerates
        // afresh and includes the new thread.
        mainThreads = null;
    }
    
    protected int getThreadsCount(ResourceContext context) {
        return getThreads(context, null);
    }
    
    // returns a list of the threads of the given context
    protected List getThreads(ResourceContext context) {
        // Capacity leaves two spare slots over the thread limit, for example 7 when maxThreads is
        // 5.
        ArrayList l = new ArrayList(context.resourcePolicy.maxThreads+2);
        getThreads(context, l);
        return l;
    }
    
    public List getThreads(String contextName) {
        return getThreads(ResourceContext.getResourceContext(contextName));
    }
    
    
    // counts the threads of the given context, adding them to list if it is not null
    protected int getThreads(ResourceContext context,
            List list) {
        // Counts threads whose resolved context is the same object as context, adding them to list
        // when one is given; resolving each thread also caches its context in contextMap.
        int bcount = 0;
        ResourceContext ctx = null;
        Thread th = null;
                        
        // Reuses the snapshot when present, so the count reflects the thread set as of the last
        // enumeration.
        Thread[] threads = mainThreads;
        if(threads == null)
            threads = mainThreads = enumerateThreads(main);
        boolean sysSwitch = list != null;
        
        // Shadows the static table; the current thread is marked only when a list is being built,
        // and only then removed again.
        Hashtable marked = sysSwitch ? DefaultResourceManager.marked : null;

        Thread current = null;
        if(sysSwitch && marked != null)
            marked.put(current = Thread.currentThread(), current);
        try {
            for (int i = 0; i < threads.length; i++) {
                if (null == (th = threads[i]))
                    continue;
                if((ctx = getThreadResourceContext(th)) == context) {
                    if(list != null)
                        list.add(th);
                    bcount++;
                }
            }
        }finally {
            if(sysSwitch && current != null &&  marked != null)
                marked.remove(current);
        }

        return bcount;
    }
    
    /**
     * Shared table of threads, each keyed and valued by itself, put around group lookups and
     * enumeration; Hashtable serializes concurrent puts and removes.
     */
    static private Hashtable marked;
    
    /**
     * returns all threads of the given ThreadGroup
     * @param tg
     * @return
     */
    protected final Thread[] enumerateThreads(ThreadGroup tg) {
        // Same mark-once, unmark-only-if-added pattern as getResourceContext(Thread, Thread).
        Thread mark = Thread.currentThread();
        boolean unmark = marked.put(mark, mark) == null;
        try {
            return ThreadUtils.enumerateThreads(tg);
        }finally {
            if(unmark)
                marked.remove(mark);
        }
    }
    
    protected final int countThreads(ThreadGroup tg) {
        Thread mark = Thread.currentThread();
        boolean unmark = marked.put(mark, mark) == null;
        try {
            return ThreadUtils.countThreads(tg);
        }finally {
            if(unmark)
                marked.remove(mark);
        }
    }
    
    /**
     * Event codes for time(): the monitoring event reschedules itself each run; the threads event
     * stops threads assigned to the empty context.
     */
    static final int RES_MONITOR_EVENT  = 0,
                     THREADS_EVENT      = 1;
    
    /**
     * Moves each live thread to the empty context without scheduling a timer, which also tries to
     * stop threads other than the caller; if any is still alive a single retry event is scheduled
     * and true is returned, otherwise the group is destroyed once it has no active threads.
     */
    protected final boolean stopThreads(List threads, ThreadGroup tg) {
        Thread mark = Thread.currentThread();
        boolean unmark = marked.put(mark, mark) == null, timer = false;
        try {
            for (int i = 0; threads != null && i < threads.size(); i++) {
                Thread th = (Thread)threads.get(i);
                if(th == null || !th.isAlive())
                    continue;
                // The current thread is never stopped by this switch, so a list containing it
                // always leads to the retry event.
                switchToContext0(ResourceContext.EMPTY_CONTEXT, th, false/*do not add timer*/);
                if(th.isAlive())
                    timer = true;
            }
            if(timer) {
                addStopThreadsEvent();
            }else if(tg != null) {
                if(tg.activeCount() == 0) {
                    if(!tg.isDestroyed())
                        tg.destroy();
                }
            }
        }finally {
            if(unmark)
                marked.remove(mark);
        }
        return timer;
    }
    
    /**
     * Timeout handed to ThreadUtils.stop for each attempt.
     */
    private final int threadStopTimeout = 500;
    /**
     * stops the given thread
     * @param th
     */
    protected boolean stopThread(Thread th) {
        // A stopped thread's cache entry is removed; a failure is only logged at warning level and
        // reported through the result.
        boolean stopped = ThreadUtils.stop(th, stopThreads, threadStopTimeout);
        if(stopped) {
            synchronized(contextMap) {
                contextMap.remove(th);
            }
            if(FWLog.resman && FWLog.LVL >= 4)
                FWLog.instance.debug(0L, NLS.fmt("[Resman] Thread \"{0}\" stopped", th.getName()), null);
        }else {
            if(FWLog.LVL >= 2)
                FWLog.instance.warning(0L, NLS.fmt("[Resman] Failed to stop thread \"{0}\"", th.getName()), null);
        }
        return stopped;
    }
    
    protected boolean initCpuMonitoring() {
        return ThreadUtils.initCpuMonitoring(this);
    }
    
    protected float calculateTotalCPU() {
        // Returns 0 when CPU checking is off.
        if(!checkCPU)
            return 0;
        float totalCpu = 0, thCpu;
        int i;
        ThreadGroup system = main.getParent();
        // Enumerates from main's parent group when it has one, otherwise from main.
        Thread[] threads = ThreadUtils.enumerateThreads(system != null ? system : main);
        // get total CPU usage
        for (i = 0; i < threads.length; i++) {
             if(threads[i] != null) {
                 // Only positive readings are summed; values 12.5, -1 and 3 give 15.5.
                 thCpu = getCpuUsage(threads[i]);
                 if(thCpu > 0)
                     totalCpu += thCpu;
             }
        }
        return totalCpu;
    }
    
    // returns 0 if not checkCPU or the thread is null
    public float getCpuUsage(Thread thread) {
        if(checkCPU && null != thread)
            return ThreadUtils.getCpuUsage(thread, this);
        return 0;
    }
    
    /**
     * Base version has no thread id and returns -1.
     */
    protected int getThreadId(Thread thread) {
        return -1;
    }
    
    /**
     * Base version returns -1.
     */
    protected int getOOM(ResourceContext resourceContext) {
        return -1;
    }
    
    protected void afterMemCheck() {
        
    }

    /**
     * checks the context's resources against its policy and updates its violation counters
     * 
     * @see ResourceContext#doAction()
     * @return true if the context violates its policy
     */
    protected boolean check(ResourceContext rc) {
        // Empty and system contexts never count as violating; disk is checked only when enabled
        // and not skipped, and the use of |= runs every enabled check even after one has already
        // failed.
        boolean hasViolations = false;
        if(rc.isEmpty() || rc.isSystem())
            return false;
        boolean checkDsk = checkDisk && !skipDisk;
        if(checkCPU) {
            hasViolations |= rc.checkCPU();
        }
        if(checkMem) {
            hasViolations |= rc.checkOOM();
        }
        if(checkDsk) {
            hasViolations |= rc.checkDisk(0L);
        }
        if(checkThreads)    
            hasViolations |= rc.checkThreads(false);
        if(checkSockets) 
            hasViolations |= rc.checkSockets();
        if(checkOpenFiles) 
            hasViolations |= rc.checkOpenFiles();
        if(checkFileWriteCount)
            hasViolations |= rc.checkWriteCount();
        // After a clean pass, counters are cleared only when violations has not changed since the
        // last clean pass; with 3 and a previous 1 the previous becomes 3, and a further clean
        // pass with 3 sets both to 0.
        if(!hasViolations) {
            if(rc.violations == rc.violations_lastCheck) {
                rc.violations_lastCheck = 0;
                rc.violations = 0;
            }else
                rc.violations_lastCheck = rc.violations;
        }
        return hasViolations;
    }

    public final ExternalizableDictionary getPolicy() {
        return ResourcePolicy.getPolicy();
    }

    /**
     * The caller is moved to the system context without a timer before the permission check, so a
     * SecurityException still restores the previous context in finally.
     */
    public final void setPolicy(ExternalizableDictionary props) {
        Thread current = null;
        current = PrivThManagerImpl.markCurrent0();
        Thread c = current;
        if(c == null)
            c = Thread.currentThread();
            
        ResourceContext prevCtx = switchToContext0(ResourceContext.SYSTEM_CONTEXT, c, false);
        try {
            if(Framework.useSecurity)
                Framework.security.checkAllPermission(null, true);
            // Privileged failures are logged and swallowed, so the caller cannot tell that the
            // policy was not applied.
            if(Framework.useDoPrivileged) {
                try {
                    pea.doPrivileged(6, props, null);
                }catch(Exception e) {
                    if(FWLog.LVL >= 2)
                    FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", 
                            e.getMessage()), e);
                }
            }else {
                ResourcePolicy.setPolicy(props);
            }
        }finally {
            // Restoration is skipped when the caller was already in the system context or had no
            // previous context.
            if(prevCtx != ResourceContext.SYSTEM_CONTEXT && prevCtx != null)
                switchToContext0(prevCtx, c, false);
            if(current != null)
                PrivThManagerImpl.unmark0(current);
        }
    }

    
    /**
     * adds the given settings to the resource policy
     * @param props
     * @return
     */
    public final boolean addPolicy(ExternalizableDictionary props) {
        // Same switching and restore pattern as setPolicy; returns false when the privileged call
        // fails.
        Thread current = null;
        current = PrivThManagerImpl.markCurrent0();
        Thread c = current;
        if(c == null)
            c = Thread.currentThread();
            
        ResourceContext prevCtx = switchToContext0(ResourceContext.SYSTEM_CONTEXT, c, false);
        try {
            if(Framework.useSecurity)
                Framework.security.checkAllPermission(null, true);
            if(!Framework.useDoPrivileged) {
                        return ResourcePolicy.addPolicy(props);
            }
            try {
                return ((Boolean)pea.doPrivileged(1, props, null)).booleanValue();
            }catch(Exception e) {
                if(FWLog.LVL >= 2)
                FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", 
                        e.getMessage()), e);
                return false;
            }
        }finally {
            if(prevCtx != ResourceContext.SYSTEM_CONTEXT && prevCtx != null)
                switchToContext0(prevCtx, c, false);
            if(current != null)
                PrivThManagerImpl.unmark0(current);
        }
    }
    
    /**
     * Removes entries by key under the same switching pattern; false on privileged failure.
     */
    public final boolean removePolicy(String[] keys) {
        Thread current = null;
        current = PrivThManagerImpl.markCurrent0();
        Thread c = current;
        if(c == null)
            c = Thread.currentThread();
            
        ResourceContext prevCtx = switchToContext0(ResourceContext.SYSTEM_CONTEXT, c, false);
        try {
            if(Framework.useSecurity)
                Framework.security.checkAllPermission(null, true);
            if(!Framework.useDoPrivileged) {
                return ResourcePolicy.removePolicy(keys);
            }
            try {
                return ((Boolean)pea.doPrivileged(5, keys, null)).booleanValue();
            }catch(Exception e) {
                if(FWLog.LVL >= 2)
                FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", 
                        e.getMessage()), e);
                return false;
            }
        }finally {
            if(prevCtx != ResourceContext.SYSTEM_CONTEXT && prevCtx != null)
                switchToContext0(prevCtx, c, false);
            if(current != null)
                PrivThManagerImpl.unmark0(current);
        }
    }
    
    /**
     * Removes the entries of a dictionary under the same switching pattern; false on privileged
     * failure.
     */
    public final boolean removePolicy(ExternalizableDictionary props) {
        Thread current = null;
        current = PrivThManagerImpl.markCurrent0();
        Thread c = current;
        if(c == null)
            c = Thread.currentThread();
            
        ResourceContext prevCtx = switchToContext0(ResourceContext.SYSTEM_CONTEXT, c, false);
        try {
            if(Framework.useSecurity)
                Framework.security.checkAllPermission(null, true);
            if(!Framework.useDoPrivileged) {
                return ResourcePolicy.removePolicy(props);
            }
            try {
                return ((Boolean)pea.doPrivileged(4, props, null)).booleanValue();
            }catch(Exception e) {
                if(FWLog.LVL >= 2)
                FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", 
                        e.getMessage()), e);
                return false;
            }
        }finally {
            if(prevCtx != ResourceContext.SYSTEM_CONTEXT && prevCtx != null)
                switchToContext0(prevCtx, c, false);
            if(current != null)
                PrivThManagerImpl.unmark0(current);
        }
    }
    
    private static final Bundle getBundleByLocation(String bundleLocation) {
        // The lookup runs with the current thread marked; a missing bundle raises
        // IllegalArgumentException.
        Thread th = PrivThManagerImpl.markCurrent0();
        try {
            Bundle b = Framework.bundles.getBundle(bundleLocation);
            if(b == null)
                throw new IllegalArgumentException(NLS.fmt("Wrong bundle id or location: {0}", bundleLocation));
            return b;
        }finally {
            if(th != null)
                PrivThManagerImpl.unmark0(th);
        }
    }

    private static final ExternalizableDictionary asDict(final ResourcePolicy policy) {
        // Six policy limits as string values, for example a maxThreads of 10 stored as "10" under
        // num_threads.
        ExternalizableDictionary d = new ExternalizableDictionary(10);
        d.put("num_threads", String.valueOf(policy.maxThreads));
        d.put("num_sockets", String.valueOf(policy.maxSockets));
        d.put("cpu_usage", String.valueOf(policy.maxCPU));
        d.put("disk_usage", String.valueOf(policy.maxDisk));
        d.put("new_mem_size", String.valueOf(policy.newMemSize));
        d.put("old_mem_size", String.valueOf(policy.oldMemSize));
        
        return d;
    }

    /**
     * The monitoring event runs the checks, privileged when required, reschedules itself with the
     * same timer, forces collection every gcInMonitor runs and drops the thread snapshot; the
     * threads event stops threads mapped to the empty context.
     */
    protected void time(int event, final TimeListener timer) {
        switch(event) {
            case RES_MONITOR_EVENT:
                Thread c = PrivThManagerImpl.markCurrent0();
        
                try {
                    if(Framework.useDoPrivileged) {
                        try {
                            pea.doPrivileged(8, null, null);
                        }catch(Exception e) {
                            if(FWLog.LVL >= 2)
                            FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", 
                                    e.getMessage()), e);
                        }
                    }else 
                        doResourceMonitoring();
                }finally {
                    if(c != null)
                        PrivThManagerImpl.unmark0(c);
                }
    
                
                // Rescheduled once monitoring returns normally, so monitoring keeps repeating.
                Framework.events.addTimeEvent(timer, RES_MONITOR_EVENT);
                // Pre-increment compares after counting, so with 10 the collector runs on runs 10,
                // 20, 30 and so on.
                if(gcInMonitor > 0 && ++gcInMonitorCounter == gcInMonitor) {
                    gcInMonitorCounter = 0;
                    System.gc();System.gc();
                }
                mainThreads = null;
                break;
            case THREADS_EVENT:
                synchronized(eventSynch) {
                    // Cleared before the scan, so a request made while this run is in progress
                    // schedules a new event.
                    eventAdded = false;
                }
                boolean failedToStop = false;
                List threads = getThreads(ResourceContext.EMPTY_CONTEXT);
                Thread th = null;
                ThreadGroup tg = null;
                if(threads != null) {
                    for (int i = 0; i < threads.size(); i++) {
                        // The group is read before stopping, because a terminated thread reports a
                        // null group.
                        tg = (th = (Thread)threads.get(i)).getThreadGroup();
                        if(stopThread(th)) {
                            if(tg != null) {
                                if(tg.activeCount() == 0) {
                                    if(!tg.isDestroyed())
                                        tg.destroy();
                                }
                            }
                        }else if(stopThreads_restartFW) {
                            if(Framework.fm != null)
                                Framework.fm.fault(1, 
                                        NLS.fmt("[Resman] Failed to stop thread \"{0}\"", th.getName()));
                            else {
                                if(FWLog.LVL >= 1)
                                    FWLog.instance.error(0L, NLS.fmt("[Resman] Failed to stop thread \"{0}\"", th.getName()), null);
                                try {
                                    Framework.systemBundle.update();
                                }catch(BundleException be) {
                                    if(FWLog.LVL >= 1)
                                        FWLog.instance.error(0L, "[Resman] Failed to restart framework!", be);
                                    Framework.exit(24, "[Resman] Failed to restart framework!", be, false);
                                }
                            }
                        }else failedToStop = true;
                    }
                }
                // Without restart, failures lead to a single retry event after the whole list is
                // processed.
                if(failedToStop)
                    addStopThreadsEvent();
                break;
        }
    }
    
    /**
     * Scans the framework's bundle table under its lock, checks each distinct non-empty,
     * non-system context once and collects violators; doAction runs after the lock is released.
     */
    protected void doResourceMonitoring() {
        ResourceContext ctx = null;
        List toStop = null, checked = null;
        int i;
        BundleImpl b = null;
        HashLongObjNS bundles = Framework.bundles.bundles;
        synchronized(bundles) {
            // The loop bound comes from keys while entries come from values, so both arrays must
            // have the same length.
            for(i = 0; i < bundles.keys.length; i++) {
                b = (BundleImpl)bundles.values[i];
                if(b == null)
                    continue;
                ctx = getResourceContext(b);
                if(ctx == null 
                        || ctx.isEmpty() || ctx.isSystem() 
                        || checked != null && checked.contains(ctx)) { // skip duplicate context checks...
                    continue;
                } else
                    if(checked == null) checked = new ArrayList(3);
                checked.add(ctx);
                if(check(ctx)) {
                    if(toStop == null) toStop = new ArrayList(3);
                    toStop.add(ctx);
                }
            }
        }

        // Actions run outside the bundle table lock.
        for (i = 0; toStop != null && i < toStop.size(); i++) {
            ctx = (ResourceContext)toStop.get(i);
            ctx.doAction();
        }
    }
    
    protected boolean addSocket(Socket s) {
        // Only a thread in a non-empty context can register a socket; null or empty contexts get
        // false.
        ResourceContext context = getThreadResourceContext(null);
        if(context != null && !context.isEmpty()) {
            boolean acceptable = true, globalLimit = false;
            int max = ResourcePolicy.SYSTEM_POLICY.maxSockets;
            int current;
            // The global and per-context checks and the insertion happen under socketLock, so two
            // threads cannot both pass the same final free slot.
            synchronized(socketLock) {
                current = getSystemSocketCount() + 1;
                // A limit of 0 or below means no limit; with a global maximum of 100 and 100
                // tracked sockets, 101 exceeds it and the socket is refused as a global violation.
                if(max > 0 && current > max) {
                    acceptable = false;
                    globalLimit = true;
                }
                if(acceptable) {
                    // max is reused, so the warning shows whichever limit failed.
                    max = context.resourcePolicy.maxSockets;
                    current = getSocketCount(context) + 1;
                    if(max > 0 && current > max) {
                        acceptable = false;
                    }
                }
                if(acceptable)
                    incSocketCount(s, context);
            }
            if(!acceptable) {
                // A refused socket flags the context for the next check and logs at warning level.
                context.socks_violations = true;
                if(FWLog.LVL >= 2)
                    FWLog.instance.warning(0L, NLS.fmt(globalLimit ? "Global socket limit ({0}) exceeded for context \"{1}\"" : "Socket limit ({0}) exceeded for context \"{1}\"", Integer.toString(max), context.name), null);
            }
            return acceptable;
        }
        return false;
    }
    
    /**
     * Weak-key set, with null values, of every accepted socket; it is created on first use, its
     * size is the global count, and an entry disappears only once its socket is garbage collected.
     */
    private static WeakHashMap systemSockets = null;
    
    /**
     * Guards the counting and the insertion in addSocket.
     */
    protected static final Object socketLock      = new Object();
    protected int getSystemSocketCount() {
        return systemSockets == null ? 0 : systemSockets.size();
    }
    
    protected int getSocketCount(ResourceContext context) {
        return context.getSocketCount();
    }
    
    protected void incSocketCount(Socket s, ResourceContext context) {
        if(systemSockets == null)
            systemSockets = new WeakHashMap(4);
        systemSockets.put(s, null);
        context.addSocket(s);
    }
    
    static {
        // Runs before any constructor, which may still clear checkCPU and checkSockets;
        // checkThreads and resMonitor are read with getBooleanRev, the other flags with
        // getBoolean.
        if(Framework.resmanEnabled) {
            checkThreads        = Framework.getBooleanRev("mbs.resman.check.threads");
            checkSockets        = Framework.getBoolean("mbs.resman.check.sockets");
            checkDisk           = Framework.getBoolean("mbs.resman.check.disk");
            checkOpenFiles      = Framework.getBoolean("mbs.resman.check.openfiles");
            checkFileWriteCount = Framework.getBoolean("mbs.resman.check.writecount");
            checkMem            = Framework.getBoolean("mbs.resman.check.mem");
            checkCPU            = Framework.getBoolean("mbs.resman.check.cpu");
            
            
            resMonitor = Framework.getBooleanRev("mbs.resman.monitor");
            // Stopping threads is read only when thread or CPU checking is on, and the restart
            // option only when stopping is enabled.
            if(stopThreads = ((checkThreads || checkCPU) ? Framework.getBoolean("mbs.resman.stopThreads") : false)) {
                stopThreads_restartFW = Framework.getBoolean("mbs.resman.stopThreads.restartFw");
            }
            int defaultMonitorTime = 60000;
            // The interval is read from the properties only when the monitor is enabled; otherwise
            // it stays at 60000.
            monitorTime = !resMonitor ? defaultMonitorTime : ResourcePolicy.getNum("mbs.resman.monitor.time", defaultMonitorTime, Framework.sysprops);
            resetWrites = Framework.getInt("mbs.resman.resetwritecount", 1440);
            // Forced collection defaults to every 10 monitoring runs and is off when the monitor
            // is disabled.
            gcInMonitor         = !resMonitor ? 0 : Framework.getInt("mbs.resman.monitor.gc", 10);
            
        }else {
            // With resource management disabled, every check and action is off and the counters
            // are 0.
            stopThreads =
            resMonitor  =
            checkCPU    =
            checkMem    =
            checkFileWriteCount =
            checkOpenFiles =
            checkDisk   =
            checkSockets =
            checkThreads = false;
            gcInMonitor = 0;
            monitorTime = resetWrites = 0;
        }
    }
}
