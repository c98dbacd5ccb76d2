package com.zalnoren.mbs.impl.framework.module.resolver;

import com.zalnoren.mbs.impl.framework.FWLog;
import com.zalnoren.mbs.services.resolver.Resolver;
import com.zalnoren.mbs.services.resolver.ResolverWiringContext;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.common.ThreadUtils;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.resolver.ResolveStatus;
import com.zalnoren.util.resolver.ResourceResolver;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.namespace.PackageNamespace;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.resource.Capability;
import org.osgi.resource.Requirement;
import org.osgi.resource.Resource;
import org.osgi.resource.Wire;
import org.osgi.resource.Wiring;
import org.osgi.service.resolver.ResolutionException;
import org.osgi.service.resolver.ResolveContext;

/**
 * Implementation of the {@link Resolver} interface.
 */
class ResolverImpl implements Resolver {

    /**
     * Cleanup period in milliseconds
     */
    private static final String CLEANUP_PERIOD_PROPERTY = "mbs.resolver.cleanup.period"; //$NON-NLS-1$

    /**
     * Max resolve wait time 
     */
    private static final long RESOLVE_TIMEOUT = 30 * 1000; 

    /**
     * Idle pool threads end after this many milliseconds, so with a core size of zero the pool
     * holds no threads while no resolve is running.
     */
    private static final long THREAD_KEEP_ALIVE_TIME = 3 * 1000;
    
    /**
     * Each job keeps its own resource-to-revision map, so mock revisions from one resolve never
     * mix with another's. All access is guarded by synchronizing on this map.
     */
    private final Map<ResolverJob, Map<Resource, BundleRevision>> contextResourceMap = new HashMap<ResolverJob, Map<Resource, BundleRevision>>();

    private ThreadPoolExecutor executor;

    private Timer timer;
    
    /**
     * A value of zero or less leaves the periodic cleanup off, so job entries then leave this map
     * only through unresolve.
     */
    private long cleanupPeriod = PropertyUtils.getLong(null, CLEANUP_PERIOD_PROPERTY, 0);
    
    ResolverImpl() {
        // A second read of the same property, which only matters if the first read returned zero.
        if(cleanupPeriod == 0) {
            cleanupPeriod = PropertyUtils.getLong(null, CLEANUP_PERIOD_PROPERTY, 0);
        }
        
        // The queue is unbounded, so with a core size of zero the pool keeps a single worker
        // thread. Jobs queue up instead of running four at once, and submit never rejects for lack
        // of room.
        executor = new ThreadPoolExecutor(
                0, 
                4,
                THREAD_KEEP_ALIVE_TIME,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    public Thread newThread(final Runnable r) {
                        // Threads are created in a privileged block, so the caller's permissions
                        // do not limit their creation.
                        return AccessController.doPrivileged(new PrivilegedAction<Thread>() {
                            public Thread run() {
                                return ThreadUtils.createThread(null, r, "OSGi Resolver service thread"); //$NON-NLS-1$
                            }
                        });
                    }
                }
        );
        
        // This call only reads the timeout flag and returns it, so it changes nothing here.
        executor.allowsCoreThreadTimeOut();
        
        // Run periodic cleanup task only if enabled
        if(cleanupPeriod > 0) {
            timer = new Timer("Resolver cleanup thread"); //$NON-NLS-1$
            // The first run comes one full period after start, and runs then repeat at that
            // interval.
            timer.schedule(new PeriodicCleanupTask(), cleanupPeriod, cleanupPeriod);
        }
    }
    
    public Map<Resource, List<Wire>> resolve(ResolveContext context) throws ResolutionException {
        // A null host wiring and a null requirement select the static path in ResolverJob.
        return execute(context, null, null);
    }

    public Map<Resource, List<Wire>> resolveDynamic(ResolveContext context, Wiring hostWiring, Requirement dynamicRequirement) throws ResolutionException {
        // A dynamic resolve needs a requirement, because a null one would turn the job into a
        // static resolve.
        if(dynamicRequirement == null) {
            throw new IllegalArgumentException("Null requirement"); //$NON-NLS-1$
        }
        return execute(context, hostWiring, dynamicRequirement);
    }

    private Map<Resource, List<Wire>> execute(ResolveContext context, Wiring hostWiring, Requirement dynamicRequirement) throws ResolutionException {
        ResolverJob job = null;
        // The job is registered under the lock before it is submitted, so resolveStatic always
        // finds its map. The cancel hook is in place before any work starts.
        synchronized (contextResourceMap) {
            // Create job
            job = new ResolverJob(context, hostWiring, dynamicRequirement);
            // Register a cancel task
            context.onCancel(new ResolverWatchdog(job));
            // Create data structure for initialization of the BundleRevision instances
            Map<Resource, BundleRevision> resMap = Collections.synchronizedMap(new HashMap<Resource, BundleRevision>());
            contextResourceMap.put(job, resMap);
        }
        // Execute job in other thread
        try {
            // If the submit fails, the job's entry stays in contextResourceMap until unresolve
            // removes it; a cleanup run skips it, as the job never finishes.
            Future<?> result = executor.submit(job);
            // Keep the future so that the job can be cancelled later
            job.setFuture(result);
        } catch (IllegalStateException ise) {
            // An IllegalStateException from the pool is reported as a cancellation.
            throw new ResolutionException(new CancellationException(ise.getMessage()));
        } catch(RejectedExecutionException ree) {
            throw new ResolutionException(ree);
        }
        // Wait for result
        try {
            // The wait is bounded at 30 seconds. A timeout is reported as an error, while the job
            // may keep running.
            job.await(RESOLVE_TIMEOUT);
            if(job.finished.getCount() > 0) {
                throw new ResolutionException("Resolve timed out", null, Collections.<Requirement>emptyList()); //$NON-NLS-1$
            }
        } catch (InterruptedException e) {
            // Do not wait more for the result
            throw new ResolutionException("Thread interrupted", e, Collections.<Requirement>emptyList()); //$NON-NLS-1$
        }
        
        ResolutionException re = null;
        // The error is wrapped in a new exception so the caller's stack is recorded, while the
        // worker's trace stays as the cause and the unresolved requirements carry over.
        if (job.resolveError instanceof ResolutionException) {
            ResolutionException wrapped = (ResolutionException)job.resolveError;
            // wrap to leave the actual stack trace
            re = new ResolutionException(wrapped.getMessage(), wrapped, wrapped.getUnresolvedRequirements()); 
        } else if(job.resolveError != null) {
            // A cancellation or any other non-resolution Throwable is reported with an empty list
            // of unresolved requirements.
            re = new ResolutionException("Unexpected resolve error", job.resolveError, Collections.<Requirement>emptyList()); //$NON-NLS-1$
        }
        // Throw exception to inform for error conditions
        if(re != null) {
            if(FWLog.LVL >= 1) {
                FWLog.instance.error(0, NLS.fmt("Error in resolving {}", this), re); //$NON-NLS-1$
            }
            throw re;
        }
        // Return the result
        return job.solution;
    }
    
    /**
     * Resolves the mandatory and optional resources of the job's resolve context.
     * 
     * @param job  the resolve operation
     * @return  A map containing mapping the resolved {@link Resource} to its {@link List} of new wires to other
     *     {@link Resource}s. Optional resources that could not be resolved are mapped to an empty list.
     * @throws ResolutionException If a mandatory resource cannot be resolved.
     */
    private Map<Resource, List<Wire>> resolveStatic(ResolverJob job) throws ResolutionException {
        ResolveContext context = job.context;
        ResolverWiringContext rwc = new ResolverWiringContext(context, false);
        Map<Resource, List<Wire>> solution = new HashMap<Resource, List<Wire>>(4);
        
        ResolveStatus status = null;
        
        Map<Resource, BundleRevision> resMap = null;
        // Build revision map for all resources
        Map<Resource, Collection<Resource>> relationSets = new HashMap<Resource, Collection<Resource>>();
        synchronized (contextResourceMap) {
            resMap = contextResourceMap.get(job);
        }
        // Mandatory resources are initialized first. If an optional resource shares a relation
        // entry with a mandatory one, the optional pass overwrites that entry.
        Util.initRevisions(context, rwc, resMap, relationSets, true);
        Util.initRevisions(context, rwc, resMap, relationSets, false);
        
        // Process mandatory resources
        Set<Resource> resolveRelated = new HashSet<Resource>();
        // The first mandatory resource that fails aborts the whole resolve, so a partial solution
        // is never returned.
        for (Resource res: context.getMandatoryResources()) {
            status = processResource(rwc, resMap, solution, relationSets, resolveRelated, res, null);
            // A status value of 1 means resolved.
            if(status.getStatus() != 1) {
                String msg = Util.formatCannotResolveMessage(res, status.getUnresolved());
                if(FWLog.LVL >= 1) {
                    FWLog.instance.error(0, msg, status.getCause());
                }
                throw new ResolutionException(msg, status.getCause(), status.getUnresolved());
            } else {
                if(FWLog.LVL >= 4) {
                    FWLog.instance.debug(0, NLS.fmt("Resource {} resolved", res), null); //$NON-NLS-1$
                }
                // A resource that was already resolved in the wiring context adds no entry, even
                // when it got new wires.
                if(!rwc.wasResourceResolved(res)) {
                    List<Wire> sol = status.getSolution();
                    Util.extractDelta(res, sol, rwc);
                    solution.put(res, sol);
                }
            }
        }
        // Process optional resources. A failure to resolve them is only logged.
        for (Resource res: context.getOptionalResources()) {
            status = processResource(rwc, resMap, solution, relationSets, resolveRelated, res, null);
            if(status.getStatus() != 1) {
                if(FWLog.LVL >= 2) {
                    FWLog.instance.warning(0, Util.formatCannotResolveMessage(res, status.getUnresolved()), status.getCause());
                }
                // A failed optional resource gets an empty wire list, unless it is already
                // resolved or was handled as part of another resource's relation set.
                if(!rwc.wasResourceResolved(res) && !resolveRelated.contains(res)) {
                    solution.put(res, Collections.<Wire>emptyList());
                }
            } else {
                if(FWLog.LVL >= 4) {
                    FWLog.instance.debug(0, NLS.fmt("Resource {} resolved", res), null); //$NON-NLS-1$
                }
                if(!rwc.wasResourceResolved(res)) {
                    List<Wire> sol = status.getSolution();
                    Util.extractDelta(res, sol, rwc);
                    solution.put(res, sol);
                }
            }
        }
        // Expansion must come before the transfer to hosts, so the wires of added providers are
        // moved to hosts as well.
        Util.expandSolution(solution, rwc);
        Util.transferRequirementsToHosts(solution);
        return solution;
    }

    /**
     * Resolves the dynamic package requirement of the job.
     * 
     * @param job  the resolve operation
     * @return  the new wires, or an empty map if no new wire is needed
     * @throws ResolutionException If the requirement cannot be resolved.
     */
    private Map<Resource, List<Wire>> resolveDynamic(ResolverJob job) throws ResolutionException {
        Wiring hostWiring = job.hostWiring;
        Requirement dynamicRequirement = job.dynamicRequirement;
        // Return empty map, if the resolver could not generate any wire suitable 
        if(!PackageNamespace.PACKAGE_NAMESPACE.equals(dynamicRequirement.getNamespace())) {
            return Collections.emptyMap();
        }
        boolean multiple = "multiple".equals(dynamicRequirement.getDirectives().get(PackageNamespace.REQUIREMENT_CARDINALITY_DIRECTIVE)); //$NON-NLS-1$
        
        Set<Capability> alreadyWired = new HashSet<Capability>();
        // Package wires that already exist for this exact requirement count as satisfied, as do
        // matching packages the host exports itself.
        List<Wire> requiredWires = hostWiring.getRequiredResourceWires(PackageNamespace.PACKAGE_NAMESPACE);
        if(requiredWires != null) {
            for (Wire wire : requiredWires) {
                if(dynamicRequirement.equals(wire.getRequirement())) {
                    alreadyWired.add(wire.getCapability());
                }
            }
        }
        List<Capability> provided = hostWiring.getResourceCapabilities(PackageNamespace.PACKAGE_NAMESPACE);
        if(provided != null) {
            for (Capability cap : provided) {
                if(Util.matchPackage(dynamicRequirement, cap)) {
                    alreadyWired.add(cap);
                }
            }
        }
        // With cardinality "multiple" a new resolve is tried even when wires exist. Otherwise one
        // existing provider is enough.
        if(!multiple && !alreadyWired.isEmpty()) {
            // It does not support a multiple cardinality and a Capability is already wired
            return Collections.emptyMap();
        } else {
            return processDynamicResolve(job);
        }
    }
    
    private Map<Resource, List<Wire>> processDynamicResolve(ResolverJob job) throws ResolutionException {
        Resource resource = job.dynamicRequirement.getResource();
        ResolverWiringContext rwc = new ResolverWiringContext(job.context, false);
        Map<Resource, List<Wire>> solution = new HashMap<Resource, List<Wire>>(4);
        // This new map is replaced at once by the job's registered map, and the mock revision
        // below goes into that registered map.
        Map<Resource, BundleRevision> resMap = new HashMap<Resource, BundleRevision>();
        synchronized (contextResourceMap) {
            resMap = contextResourceMap.get(job);
        }
        // Register a mock revision for the requiring resource
        resMap.put(resource, rwc.createMockRevision(resource));
        // Relation sets are not used for a dynamic resolve, so only the requiring resource itself
        // is resolved.
        ResolveStatus status = processResource(rwc, resMap, solution, Collections.<Resource, Collection<Resource>>emptyMap(), Collections.<Resource>emptySet(), resource, job.dynamicRequirement);
        if(status.getStatus() != 1) {
            String msg = Util.formatCannotResolveMessage(resource, status.getUnresolved());
            if(FWLog.LVL >= 1) {
                FWLog.instance.error(0, msg, status.getCause());
            }
            throw new ResolutionException(msg, status.getCause(), status.getUnresolved());
        } else {
            if(FWLog.LVL >= 4) {
                FWLog.instance.debug(0, NLS.fmt("Resource {} resolved", resource), null); //$NON-NLS-1$
            }
            if(!rwc.wasResourceResolved(resource)) {
                List<Wire> sol = status.getSolution();
                Util.extractDelta(resource, sol, rwc);
                solution.put(resource, sol);
            }
        }
        Util.expandSolution(solution, rwc);
        Util.transferRequirementsToHosts(solution);
        return solution;
    }

    /**
     * Implements the main resolution dispatching and processing logic: resolves the related resources first
     * and then the resource itself.
     */
    private ResolveStatus processResource(ResolverWiringContext rwc, Map<Resource, BundleRevision> resMap, Map<Resource, List<Wire>> solution, Map<Resource, Collection<Resource>> relationSets, Set<Resource> resolveRelated, Resource resource, Requirement dynamic) {
        ResolveStatus status = null;
        // Generate and resolve fragments-host group
        Collection<Resource> related = relationSets.get(resource);
        if(related != null) {
            for (Resource rel : related) {
                // Prevent recursive resolve attempts for related resources
                if(!resolveRelated.contains(rel)) {
                    resolveRelated.add(rel);
                    status = resolveResource(rel, rwc, resMap, dynamic);
                    if(status.getStatus() == 1) {
                        List<Wire> relWires = status.getSolution();
                        // A related resource that was already resolved and needs no new wires is left out of the solution
                        if(rwc.wasResourceResolved(rel) && relWires.isEmpty()) {
                            continue;
                        }
                        Util.extractDelta(rel, relWires, rwc);
                        solution.put(rel, relWires);                        
                    }
                }
            }
        }
        // Resolve a mandatory or optional resource or dynamically requested capability
        return resolveResource(resource, rwc, resMap, dynamic);
    }

    private ResolveStatus resolveResource(Resource res, ResolverWiringContext rwc, Map<Resource, BundleRevision> resMap, Requirement dynamic) {
        BundleRevision target = null;
        if(res instanceof BundleRevision) {
            if(FWLog.LVL >= 3) {
                FWLog.instance.info(0, NLS.fmt("Try to resolve {} as a bundle revision, bundle = {}", res, ((BundleRevision)res).getBundle())); //$NON-NLS-1$
            }
            target = (BundleRevision)res;
            // Outside a dynamic resolve, a bundle that is RESOLVED or in any later state needs no new wires.
            if(dynamic == null && target.getBundle().getState() >= Bundle.RESOLVED) {
                // The bundle is already resolved
                return new ResolveStatus(1, Collections.<Wire>emptyList(), null, null);
            } else {
                // Continue ...
            }
        } else {
            target = resMap.get(res);
        }
        // A status cached in the wiring context is returned as is, so the same target is never
        // resolved twice in one context.
        ResolveStatus status = rwc.getStatus(target);
        // Reuse an already computed status
        if(status != null) {
            return status;
        }
        status = new ResourceResolver(rwc, resMap, dynamic, null).resolveResourceInCurrentThread(target);
        // The new results are added to the cache so later lookups in this resolve reuse them.
        rwc.addAllToCache();
        return status;
    }

    public void unresolve(ResolveContext resolveContext) {
        if(resolveContext == null) {
            return;
        }
        // The mandatory pass keeps the job entry, and the optional pass removes it. So the
        // optional pass must run second, or it would find no entry.
        synchronized (contextResourceMap) {
            unresolveRevisions(resolveContext, true);
            unresolveRevisions(resolveContext, false);
        }
    }

    /**
     * Dispose this implementation
     */
    void dispose() {
        if(timer != null) {
            timer.purge();
            timer.cancel();
            timer = null; // Disable further stopping
        }
        // Stop thread pool
        if(executor != null) {
            // The thread factory is swapped before shutdown so that no more threads are created
            // through the privileged path.
            executor.setThreadFactory(Executors.defaultThreadFactory());
            // Interrupting the running jobs does not release callers that are waiting in await.
            // They wait for their timeout.
            executor.shutdownNow();
            executor = null; // Disable further stopping
        }
    }
    
    /**
     * Periodic cleanup task. Removes the {@link BundleRevision}s that are not in use and the jobs left without any.
     */
    private class PeriodicCleanupTask extends TimerTask {
        public void run() {
            periodicCleanup();
        }
    }
    
    private void periodicCleanup() {
        // The cleanup runs on the timer thread and holds the lock for the whole sweep, so new jobs
        // wait until it finishes.
        synchronized (contextResourceMap) {
            Iterator<Entry<ResolverJob, Map<Resource, BundleRevision>>> it = contextResourceMap.entrySet().iterator();
            while (it.hasNext()) {
                Entry<ResolverJob, Map<Resource, BundleRevision>> entry = it.next();
                // Maps of jobs that are still queued or running are left as they are
                if(entry.getKey().finished.getCount() > 0) {
                    continue;
                }
                Map<Resource, BundleRevision> map = entry.getValue();
                synchronized (map) {
                    periodicCleanup(map);
                }
                // Remove if all revisions are unwired
                if(map.isEmpty()) {
                    it.remove();
                }
            }
        }
        // Ask GC to clean our garbage for two times
        System.gc();
        System.gc();
    }

    private void periodicCleanup(Map<Resource, BundleRevision> bundleRevisionMap) {
        // Remove bundle revisions whose wiring is not in use
        Iterator<Entry<Resource, BundleRevision>> it = bundleRevisionMap.entrySet().iterator();
        while (it.hasNext()) {
            Entry<Resource, BundleRevision> entry = it.next();
            BundleRevision rev = entry.getValue();
            BundleWiring wiring = rev.getWiring();
            // A revision with no wiring, or with a wiring no longer in use, is dropped.
            if(wiring == null || !wiring.isInUse()) {
                it.remove();                    
            }
        }
    }

    /**
     * Removes bundle revisions mapping created during the previous resolve operation.
     * 
     * @param context
     * @param mandatory
     */
    private void unresolveRevisions(ResolveContext context, boolean mandatory) {
        Map<Resource, BundleRevision> resMap = null;
        ResolverJob key = null;
        // TODO improve performance of this loop
        for (Entry<ResolverJob, Map<Resource, BundleRevision>> entry : contextResourceMap.entrySet()) {
            // Contexts are matched by identity, and only the first matching job is affected. Other
            // jobs that share the same context keep their entries.
            if(entry.getKey().context == context) {
                key = entry.getKey();
                resMap = entry.getValue();
                break;
            }
        }
        if(resMap == null) {
            return;
        }
        if(!mandatory) {
            contextResourceMap.remove(key);
        }
        Collection<Resource> resources = mandatory ? context.getMandatoryResources() : context.getOptionalResources();
        for (Resource res: resources) {
            Collection<Resource> related = context.findRelatedResources(res);
            if(related != null) {
                for (Resource rel: related) {
                    resMap.remove(rel);
                }
            }
            // Bundle revisions are left in place. Only mock entries are removed for top-level
            // resources, while related resources are removed whatever their type.
            if(res instanceof BundleRevision) {
                // Skip
            } else {
                resMap.remove(res);
            }
        }
    }

    /**
     * Resolve watchdog. Runs when the resolve context is cancelled
     */
    class ResolverWatchdog implements Runnable {
        private ResolverJob job;
        
        ResolverWatchdog(ResolverJob job) {
            this.job = job;
        }
        
        public void run() {
            // Force error condition
            job.resolveError = new CancellationException("Resolve operation canceled"); //$NON-NLS-1$
            // Release the waiting caller
            job.markAsFinished();
            // Stop processing
            job.cancel();
        }
    }
    
    /**
     * Abstraction of the resolve operation
     */
    class ResolverJob implements Runnable {
        ResolveContext context;
        Wiring hostWiring;
        Requirement dynamicRequirement;
        /**
         * This starts as an empty immutable map; a caller that times out gets an error instead.
         */
        Map<Resource, List<Wire>> solution = Collections.emptyMap();
        Throwable resolveError;
        /**
         * The latch is counted down by normal completion or by the watchdog, whichever comes
         * first. A second count-down has no effect.
         */
        private CountDownLatch finished = new CountDownLatch(1);
        private boolean dynamic;
        private Future<?> future;
        
        ResolverJob(ResolveContext context, Wiring hostWiring, Requirement dynamicRequirement) {
            this.context = context;
            this.hostWiring = hostWiring;
            this.dynamicRequirement = dynamicRequirement;
            this.dynamic = dynamicRequirement != null;
        }
        
        public void run() {
            if(FWLog.LVL >= 4) {
                FWLog.instance.debug(0, NLS.fmt("Resolve operation {} started", this), null); //$NON-NLS-1$
            }
            try {
                // Do the real job
                solution = !dynamic ? resolveStatic(this) : resolveDynamic(this);
            } catch (Throwable t) {
                // Save the error and exit
                resolveError = t;
                return;
            } finally {
                if(FWLog.LVL >= 4) {
                    FWLog.instance.debug(0, NLS.fmt("Resolve operation {} finished", this), null); //$NON-NLS-1$
                }
                // Inform for result of the caller
                finished.countDown();
            }
        }
        
        /**
         * Opens a barrier 
         */
        void markAsFinished() {
            finished.countDown();
        }

        /**
         * Wait for the results. 
         * 
         * @param timeout
         * @throws InterruptedException
         */
        void await(long timeout) throws InterruptedException {
            // A timeout returns silently, and the result is not checked here.
            finished.await(timeout, TimeUnit.MILLISECONDS);
        }
        
        void setFuture(Future<?> future) {
            this.future = future;
        }
        
        void cancel() {
            // A future that is still null means cancellation came before submit returned, so the
            // job is not interrupted.
            if(future != null) {
                future.cancel(true);
            }
        }
        
    }
}
