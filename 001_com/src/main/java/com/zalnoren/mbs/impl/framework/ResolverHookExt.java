/*
 * Wraps a ResolverHook together with a flag telling whether its methods must be called
 * synchronously, and the service registration it came from. Every hook method forwards unchanged
 * to the wrapped hook, so any filtering the hook does on the passed collections reaches the caller
 * directly.
 */
package com.zalnoren.mbs.impl.framework;

import java.util.Collection;

import org.osgi.framework.hooks.resolver.ResolverHook;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleRequirement;
import org.osgi.framework.wiring.BundleRevision;

public final class ResolverHookExt implements ResolverHook {
  /** Property for service registration indicating whether a synchronous or asynchronous call
   * of its ResolverHook methods is required. */
  public static final String SYNCHRONOUS_PROPERTY = "mbs.hooks.synch";
  
  private ResolverHook hook;
  private boolean isSync;
  
  /**
   * Registration of the wrapped hook's service, kept package-visible alongside the hook.
   */
  ServiceRegistrationImpl<?> reg;
  
  ResolverHookExt(ResolverHook hook, boolean isSync, ServiceRegistrationImpl<?> reg) {
    this.hook = hook;
    this.isSync = isSync;
    this.reg = reg;
  }
  
  public void filterResolvable(Collection<BundleRevision> candidates) {
    hook.filterResolvable(candidates);
  }

  public void filterSingletonCollisions(BundleCapability singleton, Collection<BundleCapability> collisionCandidates) {
    hook.filterSingletonCollisions(singleton, collisionCandidates);
  }

  public void filterMatches(BundleRequirement requirement, Collection<BundleCapability> candidates) {
    hook.filterMatches(requirement, candidates);
  }

  public void end() {
    hook.end();
  }
  
  public boolean isSync() {
    return isSync;
  }
}
