/*
 * Dispatches framework hook calls (bundle, service, listener, resolver and weaving hooks) as
 * HookJob objects, preferring an asynchronous HookManager executor and falling back to running the
 * job on the calling thread. The constructor tries once to build that executor; if construction
 * throws, the field stays null and every call runs synchronously. Each call method first stamps
 * its job with the caller's access control context when security is on, then offers it to the
 * executor, and a false return from the executor also selects the synchronous path. Methods that
 * return a value read it from the job's status afterwards.
 */
package com.zalnoren.mbs.impl.framework;

import com.zalnoren.mbs.framework.hooks.service.ModifyHook;
import com.zalnoren.mbs.framework.hooks.service.RegisterHook;
import com.zalnoren.mbs.impl.framework.hooks.BundleCollisionHookJob;
import com.zalnoren.mbs.impl.framework.hooks.BundleEventHookJob;
import com.zalnoren.mbs.impl.framework.hooks.BundleFindHookJob;
import com.zalnoren.mbs.impl.framework.hooks.HookAsyncExecutor;
import com.zalnoren.mbs.impl.framework.hooks.HookJob;
import com.zalnoren.mbs.impl.framework.hooks.HookManager;
import com.zalnoren.mbs.impl.framework.hooks.HookSyncExecutor;
import com.zalnoren.mbs.impl.framework.hooks.ListenerHookAddJob;
import com.zalnoren.mbs.impl.framework.hooks.ListenerHookRemoveJob;
import com.zalnoren.mbs.impl.framework.hooks.ResolverHookFactoryJob;
import com.zalnoren.mbs.impl.framework.hooks.ResolverHookJob;
import com.zalnoren.mbs.impl.framework.hooks.ServiceEventHookJob;
import com.zalnoren.mbs.impl.framework.hooks.ServiceEventListenerHookJob;
import com.zalnoren.mbs.impl.framework.hooks.ServiceFindHookJob;
import com.zalnoren.mbs.impl.framework.hooks.ServiceModificationHookJob;
import com.zalnoren.mbs.impl.framework.hooks.ServiceRegisterHookJob;
import com.zalnoren.mbs.impl.framework.hooks.WeavingHookJob;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.hooks.bundle.CollisionHook;
import org.osgi.framework.hooks.bundle.EventHook;
import org.osgi.framework.hooks.bundle.FindHook;
import org.osgi.framework.hooks.resolver.ResolverHook;
import org.osgi.framework.hooks.resolver.ResolverHookFactory;
import org.osgi.framework.hooks.service.EventListenerHook;
import org.osgi.framework.hooks.service.ListenerHook;
import org.osgi.framework.hooks.weaving.WeavingHook;
import org.osgi.framework.hooks.weaving.WovenClass;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleRequirement;
import org.osgi.framework.wiring.BundleRevision;

public class HookAsyncUtil {

  /**
   * Null when construction failed or after dispose; each call method checks it before offering a
   * job, so null means synchronous execution.
   */
  private HookAsyncExecutor hookAsyncExecutor;
  /**
   * Set before the HookManager is constructed, so only the first getAsyncExecutor call attempts
   * construction; a throwing constructor leaves it true with no executor stored.
   */
  private volatile boolean hookAsyncExecutorInit = false;

  HookAsyncUtil() {
    tryInitAsyncExecutor();
  }

  /**
   * Synchronized so that concurrent first calls cannot build two managers; the declared
   * ClassNotFoundException propagates to tryInitAsyncExecutor, which catches any Throwable.
   */
  private synchronized HookAsyncExecutor getAsyncExecutor() throws ClassNotFoundException {
    if (!hookAsyncExecutorInit) {
      hookAsyncExecutorInit = true;
      hookAsyncExecutor = new HookManager();
    }
    return hookAsyncExecutor;
  }

  /**
   * Rechecks the field under the lock, so a second dispose or two racing disposers dispose the
   * manager once and leave the field null.
   */
  private synchronized void destroyAsyncExecutor() {
    if (hookAsyncExecutor != null) {
      hookAsyncExecutor.dispose();
      hookAsyncExecutor = null;
    }
  }

  private void tryInitAsyncExecutor() {
    try {
      hookAsyncExecutor = getAsyncExecutor();
    } catch (Throwable t) {
      // When the executor cannot be built, the watchdog option is switched off in the framework
      // properties and the failure is logged only at log level 4 or higher; hook calls then keep
      // working synchronously.
      Framework.sysprops.put("mbs.hooks.useWatchdog", "false");
      if (FWLog.LVL >= 4) {
        FWLog.instance.warning(0,
        "Error initializing hook manager over java.util.concurrent API.",
        t);
      }
    }

  }

  void dispose() {
    // The unlocked null check only avoids needless locking; destroyAsyncExecutor repeats it under
    // the lock, and any Throwable from the manager's dispose is logged rather than propagated.
    if (hookAsyncExecutor != null) {
      try {
        destroyAsyncExecutor();
      } catch (Throwable t) {
        if (FWLog.LVL >= 4) {
          FWLog.instance.warning(0,
          "Error disposing hook manager.",
          t);
        }
      }
    }
  }

  /**
   * Each call method builds a job for one hook type; reg is the hook's service registration and is
   * passed unchanged into the job.
   */
  void callBundleCollisionHook(
                              CollisionHook hook,
                              int operationType,
                              Bundle target,
                              Collection<Bundle> candidates,
                              ServiceRegistrationImpl<?> reg
  ) {
    HookJob job = setAccessControlContext(new BundleCollisionHookJob(hook,
         operationType, target, candidates, reg));
    // Falls back to the calling thread when there is no executor or the executor declines the job
    // by returning false; the same two-step dispatch repeats in every call method except
    // callWeavingHook.
    if (hookAsyncExecutor == null || !hookAsyncExecutor.executeHookOperation(job)) {
      HookSyncExecutor.executeHookSynchronously(job);
    }
  }

  void callBundleEventHook(EventHook hook,
                           BundleEvent event,
                           Collection<BundleContext> contexts,
                           ServiceRegistrationImpl<?> reg) {
    HookJob job = setAccessControlContext(new BundleEventHookJob(hook, event, contexts, reg));
    if (hookAsyncExecutor == null || !hookAsyncExecutor.executeHookOperation(job)) {
      HookSyncExecutor.executeHookSynchronously(job);
    }
  }

  void callBundleFindHook(FindHook hook,
                          BundleContext context,
                          Collection<Bundle> bundles,
                          ServiceRegistrationImpl<?> reg) {
    HookJob job = setAccessControlContext(new BundleFindHookJob(hook, context, bundles, reg));
    if (hookAsyncExecutor == null || !hookAsyncExecutor.executeHookOperation(job)) {
      HookSyncExecutor.executeHookSynchronously(job);
    }
  }

  void callListenerHookAdd(ListenerHook hook,
                           Collection<ListenerHook.ListenerInfo> listeners,
                           ServiceRegistrationImpl<?> reg) {
    HookJob job = setAccessControlContext(new ListenerHookAddJob(hook, listeners, reg));
    if (hookAsyncExecutor == null || !hookAsyncExecutor.executeHookOperation(job)) {
      HookSyncExecutor.executeHookSynchronously(job);
    }

  }

  void callListenerHookRemove(ListenerHook hook,
                              Collection<ListenerHook.ListenerInfo> listeners,
                              ServiceRegistrationImpl<?> reg) {
    HookJob job = setAccessControlContext(new ListenerHookRemoveJob(hook, listeners, reg));
    if (hookAsyncExecutor == null || !hookAsyncExecutor.executeHookOperation(job)) {
      HookSyncExecutor.executeHookSynchronously(job);
    }
  }

  Object callResolverHookFactory(ResolverHookFactory factory,
                                 Collection<BundleRevision> triggers,
                                 ServiceRegistrationImpl<?> reg,
                                 ThreadLocal<Boolean> isResolving) {
    HookJob job = setAccessControlContext(new ResolverHookFactoryJob(factory,
         triggers, reg, isResolving));
    if (hookAsyncExecutor == null || !hookAsyncExecutor.executeHookOperation(job)) {
      HookSyncExecutor.executeHookSynchronously(job);
    }
    // The factory's result is read from the job status once dispatch returns, whichever of the two
    // paths ran the job.
    return job.getStatus().getResult();
  }

  Object callResolverHook(int type,
                          ResolverHook hook,
                          BundleRequirement requirement,
                          Collection<BundleCapability> capabilities,
                          Collection<BundleRevision> bundles,
                          BundleCapability singleton) {
    // Unlike the other jobs, this one takes no registration and instead gets an int type, passed
    // unchanged to the job.
    HookJob job = setAccessControlContext(new ResolverHookJob(type,
         hook, requirement, capabilities, bundles, singleton));
    if (hookAsyncExecutor == null || !hookAsyncExecutor.executeHookOperation(job)) {
      HookSyncExecutor.executeHookSynchronously(job);
    }
    return job.getStatus().getResult();
  }

  void callServiceEventHook(org.osgi.framework.hooks.service.EventHook hook,
                            ServiceEvent event,
                            Collection<BundleContext> contexts,
                            ServiceRegistrationImpl<?> reg) {
    HookJob job = setAccessControlContext(new ServiceEventHookJob(hook, event, contexts, reg));
    if (hookAsyncExecutor == null || !hookAsyncExecutor.executeHookOperation(job)) {
      HookSyncExecutor.executeHookSynchronously(job);
    }
  }

  void callServiceEventListenerHook(EventListenerHook hook,
                                    ServiceEvent event,
                                    Map<BundleContext, Collection<ListenerHook.ListenerInfo>> listeners,
                                    ServiceRegistrationImpl<?> reg) {
    HookJob job = setAccessControlContext(new ServiceEventListenerHookJob(hook, event, listeners, reg));
    if (hookAsyncExecutor == null || !hookAsyncExecutor.executeHookOperation(job)) {
      HookSyncExecutor.executeHookSynchronously(job);
    }
  }

  void callServiceFindHook(org.osgi.framework.hooks.service.FindHook hook,
                           BundleContext context,
                           String name,
                           String filter,
                           boolean allServices,
                           Collection<ServiceReference<?>> references,
                           ServiceRegistrationImpl<?> reg) {
    HookJob job = setAccessControlContext(new ServiceFindHookJob(hook, context, name, filter,
                                                    allServices, references, reg));
    if (hookAsyncExecutor == null || !hookAsyncExecutor.executeHookOperation(job)) {
      HookSyncExecutor.executeHookSynchronously(job);
    }
  }

  Object callServiceRegisterHook(RegisterHook hook,
                                 Bundle provider,
                                 String[] objectClasses,
                                 Object service,
                                 Dictionary<String, ?> props,
                                 AccessControlContext acc,
                                 ServiceRegistrationImpl<?> reg) {
    HookJob job = setAccessControlContext(new ServiceRegisterHookJob(hook, provider,
         objectClasses, service, props, acc, reg));
    if (hookAsyncExecutor == null || !hookAsyncExecutor.executeHookOperation(job)) {
      HookSyncExecutor.executeHookSynchronously(job);
    }
    // The register hook's outcome is returned to the caller as the job status holds it once
    // dispatch returns.
    return job.getStatus().getResult();
  }

  Object callServiceModifyHook(ModifyHook hook,
                               ServiceReference<?> ref,
                               Dictionary<String, ?> newProps,
                               ServiceRegistrationImpl<?> reg) {
    HookJob job = setAccessControlContext(new ServiceModificationHookJob(hook, ref, newProps, reg));
    if (hookAsyncExecutor == null || !hookAsyncExecutor.executeHookOperation(job)) {
      HookSyncExecutor.executeHookSynchronously(job);
    }
    return job.getStatus().getResult();
  }

  Object callWeavingHook(WeavingHook hook,
                                 WovenClass wovenClass,
                                 ServiceRegistrationImpl<?> reg) {
    HookJob job = setAccessControlContext(new WeavingHookJob(hook, wovenClass, reg));
    // Weaving hooks are always executed synchronously, never through the async executor.
    HookSyncExecutor.executeHookSynchronously(job);
    return job.getStatus().getResult();
  }

  /**
   * Sets the AccessControlContext on the {@link HookJob}.
   *
   * @param job {@link HookJob} for which the AccessControlContext is set
   * @return {@link HookJob}
   */
  private HookJob setAccessControlContext(HookJob job) {
    // Only when the framework runs with security is the current AccessController context captured
    // onto the job, so the job carries the context of the code that triggered the hook; otherwise
    // the job passes through unchanged.
    if (Framework.useSecurity) {
      Framework.fwAccess.setAccessControlContext(job, AccessController.getContext());
    }

    // Returning the same job lets callers wrap the job constructor inline.
    return job;
  }
}
