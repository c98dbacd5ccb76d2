package com.zalnoren.mbs.impl.framework.hooks;

import com.zalnoren.mbs.impl.framework.ServiceRegistrationImpl;

import java.util.Collection;

import org.osgi.framework.hooks.resolver.ResolverHookFactory;
import org.osgi.framework.wiring.BundleRevision;

/**
 * A Job class to call a {@link ResolverHookFactory}.begin(Collection)
 *
 */
public class ResolverHookFactoryJob extends HookJob {
  
  /**
   * The {@link ResolverHookFactory} that will be called
   */
  private ResolverHookFactory factory;
  
  /**
   * The resolver hook triggers
   */
  private Collection<BundleRevision> triggers;
  
  /**
   * A Flag that is set while the factory's begin method runs
   */
  private ThreadLocal<Boolean> isResolving;
  
  /**
   * Constructs a new {@link ResolverHookFactoryJob} that will call the
   * provided {@link ResolverHookFactory}.begin(Collection)
   * using the provided {@link BundleRevision}s
   * 
   * @param factory the factory whose {@link ResolverHookFactory}.begin(Collection)
   *        method will be called
   * @param triggers the arguments that will be passed to the resolver hook factory to
   *        generate a new instance of {@link org.osgi.framework.hooks.resolver.ResolverHook}
   * @param reg the {@link org.osgi.framework.ServiceRegistration} of the provided
   *        {@link ResolverHookFactory}
   * @param isResolving a Flag that is set while the factory's begin method runs
   */
  public ResolverHookFactoryJob(ResolverHookFactory factory, Collection<BundleRevision> triggers, ServiceRegistrationImpl<?> reg, ThreadLocal<Boolean> isResolving) {
    // The registration is handed to HookJob; the factory and triggers are kept as given, so later
    // changes to the triggers collection by the caller are seen by the hook.
    super(reg);
    this.factory = factory;
    this.triggers = triggers;
    this.isResolving = isResolving;
  }

  /* (non-Javadoc)
   * @see com.zalnoren.mbs.impl.framework.hooks.HookJob#processHook()
   */
  Object processHook() {
    // The flag is raised before begin so code reached from inside the factory on this thread can
    // tell that a resolve is under way.
    isResolving.set(Boolean.TRUE);
    try {
      // The ResolverHook returned by begin is the result of this job.
      return factory.begin(triggers);
    } finally {
      // Cleared in finally so the flag is reset even when begin throws; it is set to FALSE rather
      // than removed, so the thread keeps a value.
      isResolving.set(Boolean.FALSE);
    }
  }

  /* (non-Javadoc)
   * @see com.zalnoren.mbs.impl.framework.hooks.HookJob#getHook()
   */
  public Object getHook() {
    return factory;
  }

  /* (non-Javadoc)
   * @see com.zalnoren.mbs.impl.framework.hooks.HookJob#getParams()
   */
  public Object[] getParams() {
    // The triggers collection itself is exposed, not a copy.
    return new Object[] {triggers};
  }
}
