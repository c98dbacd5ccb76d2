/*
 * Extends the default resource manager with per-context tracking of threads, sockets, open files,
 * write counts, disk writes and Ceej object heaps. The constructor reads system properties into
 * static switches; initContexts then registers a VMResMan callback with the Ceej ResourceManager
 * and allocates the tracking maps that the hooks use only when the matching check flag is set.
 * Hooks such as checkThreadCreation, socketCreated, fileOpened and traceFileWrite resolve the
 * calling thread's context and throw RuntimeException when a limit is reached. Heaps are created
 * per context in createContext, bound to threads in switchToContext0 and deleted in removeContext,
 * while incOOM counts failures per heap until afterMemCheck clears them.
 */
package com.zalnoren.mbs.impl.framework.module.resman.ceej;

import ceej.lang.VMSupport;
import ceej.lang.rm.ObjectHeap;
import ceej.lang.rm.ResourceManager;

import com.zalnoren.mbs.framework.security.AbstractPEA;
import com.zalnoren.mbs.impl.framework.BundleImpl;
import com.zalnoren.mbs.impl.framework.FWLog;
import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.mbs.impl.framework.PrivThManagerImpl;
import com.zalnoren.mbs.impl.framework.module.resman.DefaultResourceManager;
import com.zalnoren.mbs.impl.framework.module.resman.ResManAccess;
import com.zalnoren.mbs.impl.framework.module.resman.ResourceContext;
import com.zalnoren.util.io.ExternalizableDictionary;
import com.zalnoren.util.propertiesfile.NLS;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Resource manager backed by the Ceej VM resource management support. Tracks
 * threads, memory heaps, open files, sockets and file writes per context.
 */

public final class CeejResourceManager extends DefaultResourceManager {

    /**
     * Stays null until initContexts, so removeContext and switchToContext0 depend on initContexts
     * having run first.
     */
    private VMResMan ceejResman;

    /**
     * Static, and overwritten by each constructor call; any value but the exact string false,
     * including an unset property, turns it on.
     */
    static boolean useMemFeatures;

    /**
     * Read the same way as useMemFeatures; in this class it gates the log of a failed switch for a
     * dead thread.
     */
    static boolean logErrors;

    /**
     * Filled only when checkMem and useMemFeatures are both set; the system context maps to the
     * shared system heap.
     */
    private Map/* <ResourceContext, ObjectHeap> */heapMap;

    /**
     * Incremented by incOOM and emptied all at once by afterMemCheck.
     */
    private Map/* <ObjectHeap, Integer> */oomFailures;

    /**
     * Lets socketDeleted find the owning context; allocated only when checkSockets is set.
     */
    private Map/* <Object, ResourceContext> */openSockets;

    /**
     * Also serves as the lock that fileOpened and fileClosed hold while editing a context's file
     * list.
     */
    private Map openFiles;

    /**
     * Maps each thread to the context that created it; allocated only when checkThreads is set.
     */
    private Map/* <Thread, ResourceContext> */createdThreads;

    List allOpen = new java.util.ArrayList();

    private static final Integer ONE = Integer.valueOf("1"); 

    /**
     * Creates a new ResourceManager, which requires Ceej. Reads the Ceej
     * related properties and initializes the heap and OOM maps.
     */
    CeejResourceManager() {
        // Putting the literal first makes a missing property count as enabled instead of throwing.
        useMemFeatures = !"false"
                .equals(System.getProperty("mbs.resman.ceej.memory"));
        logErrors = !"false"
                .equals(System.getProperty("mbs.resman.ceej.log"));
        System.out.println("[CEEJ] Ceej resource manager created");
        heapMap = new java.util.Hashtable();
        oomFailures = new java.util.Hashtable();
        ResManAccess.vm = 4;
    }

    protected void initContexts() {
        super.initContexts();

        // Dumping is opt-in: only the exact string true enables it, the reverse of the defaults
        // read in the constructor.
        ceejResman = new VMResMan(this, "true"
                .equals(System.getProperty("mbs.resman.ceej.dump")));
        ResourceManager.register(ceejResman);

        // createContext only sets up lists for the non-empty contexts it is handed, so the two
        // shared static contexts get theirs here.
        ResourceContext.SYSTEM_CONTEXT.threads = new ArrayList(5);
        ResourceContext.EMPTY_CONTEXT.threads = new ArrayList(5);
        if (checkThreads) {
            createdThreads = new java.util.HashMap(50);
            ResourceContext.SYSTEM_CONTEXT.createdThreads = new ArrayList(5);
        }

        if (checkOpenFiles) {
            openFiles = new java.util.HashMap(40);
            ResourceContext.SYSTEM_CONTEXT.files = new ArrayList(20);
        }
        if (checkSockets) {
            openSockets = new java.util.HashMap(40);
        }
    }

    /**
     * Requires context.threads to be non-null; a null list fails on the synchronized block.
     */
    protected void addThread(Thread th, ResourceContext context) {
        synchronized (context.threads) {
            context.threads.add(th);
        }
    }

    /**
     * Reads the size without the lock, so the value can lag a concurrent add or remove.
     */
    protected int getThreadsCount(ResourceContext context) {
        return context.threads.size();
    }

    protected List getThreads(ResourceContext context) {
        List list = null;
        synchronized (context.threads) {
            // Copies under the lock so callers can iterate freely; the cast holds for every
            // threads list this class assigns.
            list = (List) ((ArrayList) context.threads).clone();
        }
        return list;
    }

    protected int getThreadId(Thread thread) {
        // The cast keeps only the low 32 bits of the long VM id.
        int result = (int) VMSupport.getId(thread);
        return result;
    }

    void checkThreadCreation(Thread th) {
        // The context is the creating thread's; threads created outside any context are not
        // tracked.
        ResourceContext context = getThreadResourceContext(null);
        if (context == null) {
            return;
        }
        // A true result means the limit is hit, and the thread is rejected before any map changes,
        // leaving no entries behind.
        if (checkThreads && context.checkThreads(true)) {
            throw new RuntimeException(NLS.fmt("Threads limit reached for {0}",
                    context.name));
        }
        // add this new thread to the map so that it can be controlled by the
        // resman
        synchronized (contextMap) {
            // Lets removeThread find the context later when it is called with null.
            contextMap.put(th, context);
        }
        addThread(th, context);
        // Recorded in both the global and the per-context registries, which removeThread clears
        // and getCreatedThreadsCount reads.
        if (checkThreads) {
            synchronized (createdThreads) {
                createdThreads.put(th, context);
            }
            synchronized (context.createdThreads) {
                context.createdThreads.add(th);
            }
        }
    }

    protected boolean initSocketMonitoring() {
        return true;
    }

    protected boolean initOpenFilesMonitoring() {
        return true;
    }

    protected boolean initFileWritesMonitoring() {
        return true;
    }

    /**
     * pea stays unset without useDoPrivileged; checkWrite tests the same flag before using it, so
     * the two agree.
     */
    protected void initPEA() {
        if (Framework.useDoPrivileged) {
            pea = new CeejPEA();
        }

    }

    /**
     * Type 1 (CHECK_WRITE) unboxes the size from arg1 and the context from arg2 and runs
     * checkWrite0; other types do nothing, and every call returns null.
     */
    private class CeejPEA extends AbstractPEA {
        protected Object dispatch(int type, Object arg1, Object arg2,
                Object arg3, Object arg4, Object arg5, Object arg6,
                Object arg7, Object arg8, Object arg9) throws Exception {
            switch (type) {
            case 1: // check write
                checkWrite0(((Long) arg1).longValue(), (ResourceContext) arg2);
                break;
            }
            return null;
        }
    }

    protected boolean check(ResourceContext rc) {
        // The base result is returned unchanged; the rotation below is only bookkeeping.
        boolean ret = super.check(rc);

        rc.numChecks++;
        // Every resetWrites checks the counters shift one slot: [5, 3, 1] becomes [0, 5, 3], so
        // the oldest slot is dropped and slot 0 starts fresh; arraycopy handles the overlapping
        // ranges.
        if (rc.numChecks == resetWrites) {
            rc.numChecks = 0;
            synchronized (rc.numWrites) {
                System.arraycopy(rc.numWrites, 0, rc.numWrites, 1,
                        rc.numWrites.length - 1);
                rc.numWrites[0] = 0;
            }
        }
        return ret;
    }

    protected void createContext(BundleImpl bundle) {
        super.createContext(bundle);
        ResourceContext context = getResourceContext(bundle);

        // Unknown or empty contexts get no heap and no lists.
        if (context == null || context.isEmpty()) {
            return;
        }

        if (checkMem && useMemFeatures) {
            // Ordinary contexts get a heap named after the context and sized by their policy's
            // initial and maximum memory.
            if (!context.isSystem()) {
                ObjectHeap heap = new ObjectHeap(context.name,
                        null,
                        context.resourcePolicy.initialMemSize,
                        context.resourcePolicy.maxMemSize);
                heapMap.put(context, heap);
            } else {
                heapMap.put(context, ObjectHeap.getSystem());
            }
        }
        // Lists are created only when missing, so a context shared by several bundles keeps its
        // entries when another bundle joins.
        if (checkOpenFiles && context.files == null) {
            context.files = new ArrayList(10);
        }
        // createdThreads is only made together with a fresh threads list, and only under
        // checkThreads.
        if (context.threads == null) {
            context.threads = new ArrayList(5);
            if (checkThreads) {
                context.createdThreads = new ArrayList(5);
            }
        }
    }

    protected ResourceContext removeContext(BundleImpl b) {
        ResourceContext resourceContext = super.removeContext(b);
        // The heap is released only once the last bundle has left the context.
        if (checkMem && useMemFeatures && resourceContext != null
                && !resourceContext.isEmpty()
                && resourceContext.bundles.size() == 0) {
            ObjectHeap heap = (ObjectHeap) heapMap.get(resourceContext);
            if (heap != null) {
                // After the VM deletes the heap, its OOM count and mapping are dropped so getOOM
                // cannot find a stale heap.
                ceejResman.deleteObjectHeap(heap);
                oomFailures.remove(heap);
                heapMap.remove(resourceContext);
            }
        }

        return resourceContext;
    }

    protected ResourceContext switchToContext0(ResourceContext r, Thread th,
            boolean start) {
        // The base result is returned even when the heap binding below fails.
        ResourceContext ret = super.switchToContext0(r, th, start);
        // Allow switching thread to an empty context!
        if (checkMem && useMemFeatures && !r.isEmpty()) {
            if (th.isAlive()) {
                try {
                    ObjectHeap heap = (ObjectHeap) heapMap.get(r);
                    ceejResman.setObjectHeapForThread(heap, th);
                } catch (Throwable t) {
                    FWLog.instance.error(0,
                            NLS.fmt("[Resman] Cannot switch thread {0} to context {1} ",
                            th, r), t);
                }
            } else {
                // A dead thread gets no heap, and the failure is logged only when logErrors is set
                // and the log level is at least 1.
                if (logErrors && FWLog.LVL >= 1) {
                    FWLog.instance
                            .error(0,
                            NLS.fmt("[Resman] Cannot switch thread {0} to context {1} ",
                            th, r), null);
                }
            }
        }

        return ret;
    }

    protected int getCreatedThreadsCount(ResourceContext context) {
        // Depends on context.createdThreads, which this class creates only when checkThreads is
        // set.
        return context.createdThreads.size();
    }

    protected void removeThread(Thread th, ResourceContext context) {
        // Without a context, contextMap supplies it; threads it does not know are ignored.
        if (context == null) {
            synchronized (contextMap) {
                context = (ResourceContext) contextMap.get(th);
            }
        }
        if (context == null) {
            return;
        }
        synchronized (context.threads) {
            context.threads.remove(th);
        }
        if (checkThreads) {
            synchronized (createdThreads) {
                // The context is read again from createdThreads, because the creator recorded
                // there may differ from the context passed in.
                context = (ResourceContext) createdThreads.remove(th);
            }
            if (context != null) {
                synchronized (context.createdThreads) {
                    context.createdThreads.remove(th);
                }
            }
        }
    }

    protected boolean initMemoryMonitoring() {
        return true;
    }

    protected int getOOM(ResourceContext context) {
        // Reports 0 for system and empty contexts, for a missing heap entry, and for the shared
        // system heap.
        if (useMemFeatures && !context.isSystem() && !context.isEmpty()) {
            ObjectHeap heap = (ObjectHeap) heapMap.get(context);
            if (heap == null || heap == ObjectHeap.getSystem()) {
                return 0;
            }

            Integer ooms = (Integer) oomFailures.get(heap);
            return ooms == null ? 0 : ooms.intValue();
        }
        return 0;
    }

    void incOOM(ObjectHeap heap) {
        if (!useMemFeatures) {
            return;
        }
        Integer ooms = (Integer) oomFailures.get(heap);
        // The first failure stores ONE; each later one boxes a new value, so a second failure
        // stores 2.
        if (ooms == null) {
            ooms = ONE;
        } else {
            ooms = new Integer(ooms.intValue() + 1);
        }
        oomFailures.put(heap, ooms);
    }

    protected void afterMemCheck() {
        oomFailures.clear();
    }

    public ExternalizableDictionary getResourceAllocations(String name) {
        // The cast depends on the base returning a ResourceContext; a null result fails at
        // isSystem when checkMem is on.
        ResourceContext/* ExternalizableDictionary */d = (ResourceContext) super
                .getResourceAllocations(name);
        if (checkMem) {
            if (d.isSystem()) {
                // The system context reports -1 for all three memory figures instead of heap
                // values.
                d.addMemoryUsageCeej(-1, -1, -1);
            } else {
                if (useMemFeatures) {
                    // A context without a heap entry adds no memory figures.
                    ObjectHeap heap = (ObjectHeap) heapMap.get(d);
                    if (heap != null) {
                        long init = heap.getHeapMaxSize();
                        long mmax = heap.getHeapMaxSize();
                        long free = heap.getFreeMemory();

                        d.addMemoryUsageCeej(init, mmax, free);
                    }
                }
            }
        }

        return d;
    }

    protected void incSocketCount(Object s, ResourceContext context) {
        // The list is created on the first socket; each socket goes into the global list, the
        // context's list and the owner map.
        if (systemSockets == null) {
            systemSockets = new ArrayList(50);
        }
        systemSockets.add(s);
        if (context.sockets == null) {
            context.sockets = new ArrayList(10);
        }
        context.sockets.add(s);
        openSockets.put(s, context);
    }

    protected int getSystemSocketCount() {
        // Gives 0 until the first socket creates the list.
        return systemSockets == null ? 0 : systemSockets.size();
    }

    protected int getSocketCount(ResourceContext context) {
        return context.sockets == null ? 0 : context.sockets.size();
    }

    void socketCreated(Socket socket) {
        if (!checkSockets) {
            return;
        }
        // Sockets created outside any context are not limited.
        ResourceContext current = getThreadResourceContext(null);
        if (current == null) {
            return;
        }
        // Here false signals the limit, the opposite sense to checkThreads and checkOpenFiles.
        if (!current.checkSocket(socket)) {
            throw new RuntimeException("Sockets limit reached!"); 
        }
    }

    void socketDeleted(Socket socket) {
        if (!checkSockets) {
            return;
        }
        // The owner comes from openSockets and not the current thread, so the right lists are
        // updated whichever thread closes the socket.
        ResourceContext current = (ResourceContext) openSockets.get(socket);
        if (current != null) {
            synchronized (ResourceContext.socketLock) {
                systemSockets.remove(socket);
                current.sockets.remove(socket);
                openSockets.remove(socket);
            }
        }
    }

    void fileOpened(Object outId) {
        if (checkOpenFiles) {
            ResourceContext context = getThreadResourceContext(null);
            if (context == null || context.isEmpty()) {
                return;
            }
            // The check and both insertions run under the openFiles lock, so they act as one step
            // relative to fileOpened and fileClosed.
            synchronized (openFiles) {
                if (context.checkOpenFiles(false)) {
                    throw new RuntimeException(NLS.fmt("Opened files count limit reached for context {0}",
                            context.name));
                }

                context.files.add(outId);

                openFiles.put(outId, context);
            }
        }
    }

    void fileClosed(Object outId) {
        if (checkOpenFiles) {
            synchronized (openFiles) {
                // Removing the entry yields the context that opened the file; ids it does not know
                // are ignored.
                ResourceContext context = (ResourceContext) openFiles
                        .remove(outId);
                if (context != null) {
                    context.files.remove(outId);
                }
            }

        }
    }

    void traceFileWrite(long size) {
        ResourceContext context = getThreadResourceContext(null);
        // numWrites[0] counts the current window; writes from the system context are counted but
        // never rejected.
        if (checkFileWriteCount && context != null && !context.isEmpty()) {
            synchronized (context.numWrites) {
                context.numWrites[0]++;

                if (!context.isSystem()
                        && context.checkWriteCount(false)) {
                    throw new RuntimeException(NLS.fmt("Write operations count limit reached for context {0}",
                            context.name));
                }
            }
        }

        // Runs even when the context is null or write counting is off; checkWrite0 then skips a
        // null context.
        checkWrite(context, size);
    }

    static final int CHECK_WRITE = 1;

    void checkWrite(ResourceContext context, long size) {
        // Zero-size writes and mmfs mode skip the disk check entirely.
        if (checkDisk && size != 0) {
            if (Framework.mmfs) {
                return;
            }
            // The mark is undone in finally, whether the check passes or throws.
            Thread current = PrivThManagerImpl.markCurrent0();
            try {
                if (Framework.useDoPrivileged) {
                    try {
                        pea.doPrivileged(CHECK_WRITE, new Long(size), context);
                    } catch (Exception e) {
                        // Runtime exceptions, including the limit error, pass through unchanged;
                        // checked ones are wrapped and keep only their text.
                        if (e instanceof RuntimeException) {
                            throw (RuntimeException) e;
                        } else {
                            throw new RuntimeException(e.toString());
                        }
                    }
                } else {
                    checkWrite0(size, context);
                }
            } finally {
                if (current != null) {
                    PrivThManagerImpl.unmark0(current);
                }
            }
        }
    }

    private void checkWrite0(long size, ResourceContext context) {
        // A null context, as when traceFileWrite runs outside any context, is never limited.
        if (context != null && context.checkDisk(size, false)) {
            throw new RuntimeException(NLS.fmt("Disk space limit reached for context {0}",
                    context.name));
        }
    }

}
