package com.zalnoren.mbs.impl.framework.hooks;

import java.util.Collection;

import org.osgi.framework.hooks.resolver.ResolverHook;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleRequirement;
import org.osgi.framework.wiring.BundleRevision;

/**
 * A Job class to call a {@link ResolverHook}'s methods
 *
 */
public class ResolverHookJob extends HookJob {
  
  /**
   * A type for a job used to call {@link ResolverHook#filterMatches(BundleRequirement, Collection)}
   */
  public static final int FILTER_MACTHES = 0;
  
  /**
   * A type for a job used to call {@link ResolverHook#filterResolvable(Collection)}
   */
  public static final int FILTER_RESOVLABLE = 1;
  
  /**
   * A type for a job used to call {@link ResolverHook#filterSingletonCollisions(BundleCapability, Collection)} 
   */
  public static final int FILTER_COLLISIONS = 2;
  
  /**
   * A type for a job used to call {@link ResolverHook#end()}
   */
  public static final int END = 3;
  
  /**
   * The type of this job as per one of 
   * {@link ResolverHookJob#FILTER_MACTHES},
   * {@link ResolverHookJob#FILTER_RESOVLABLE},
   * {@link ResolverHookJob#FILTER_COLLISIONS} or
   * {@link ResolverHookJob#END}
   */
  private int type;
  
  /**
   * The {@link ResolverHook} that will receive the call
   */
  private ResolverHook hook;
  
  /**
   * The first argument of the
   * {@link ResolverHook#filterMatches(BundleRequirement, Collection)} method.
   */
  private BundleRequirement requirement;
  
  /**
   * One of the two collections that form the arguments of a method call.
   * Also after the call is processed this field will contain a possibly 
   * modified version of the provided argument
   */
  private Collection<BundleCapability> capabilities;
  
  /**
   * The first of the two arguments of the 
   * {@link ResolverHook#filterSingletonCollisions(BundleCapability, Collection)}
   */
  private BundleCapability singleton;
  
  /**
   * The second of the two arguments of the 
   * {@link ResolverHook#filterSingletonCollisions(BundleCapability, Collection)}
   */
  private Collection<BundleCapability> candidates;
  
  /**
   * The {@link Collection} of {@link BundleRevision}s to be filtered using 
   * {@link ResolverHook#filterResolvable(Collection)}
   */
  private Collection<BundleRevision> bundles;
  
  /**
   * Constructs a {@link ResolverHookJob}
   * 
   * @param type the type of hook job that this instance is to be processed as
   * @param hook the {@link ResolverHook} that will be called to process this job
   * @param requirement the argument to be passed to the
   *        {@link ResolverHook#filterMatches(BundleRequirement, Collection)} call
   * @param capabilities the {@link BundleCapability}s to be filtered using
   *        {@link ResolverHook#filterMatches(BundleRequirement, Collection)} and
   *        {@link ResolverHook#filterSingletonCollisions(BundleCapability, Collection)}
   * @param bundles the {@link BundleRevision}s to be filtered using 
   *        {@link ResolverHook#filterResolvable(Collection)}
   * @param singleton the singleton capability passed to
   *        {@link ResolverHook#filterSingletonCollisions(BundleCapability, Collection)}
   */
  public ResolverHookJob(int type, ResolverHook hook, BundleRequirement requirement, Collection<BundleCapability> capabilities,
                         Collection<BundleRevision> bundles, BundleCapability singleton) {
    // No registration is passed to HookJob, unlike the other jobs, because only the hook object is
    // given here.
    super(null);
    this.type = type;
    this.hook = hook;
    this.requirement = requirement;
    // The same collection backs both candidates and capabilities, so whichever of filterMatches or
    // filterSingletonCollisions runs sees and edits the one passed in.
    this.candidates = capabilities;
    // Since the hook edits this collection in place, the caller reads the filtered result from the
    // object it passed, not from a return value.
    this.capabilities = capabilities;
    this.bundles = bundles;
    this.singleton = singleton;
  }

  /* (non-Javadoc)
   * @see com.zalnoren.mbs.impl.framework.hooks.HookJob#processHook()
   */
  Object processHook() {
    // An unknown type matches no case, so nothing is called and null is still returned.
    switch (type) {
      case FILTER_MACTHES:
        hook.filterMatches(requirement, capabilities);
        break;
      case FILTER_RESOVLABLE:
        hook.filterResolvable(bundles);
        break;
      case FILTER_COLLISIONS:
        hook.filterSingletonCollisions(singleton, candidates);
        break;
      case END:
        hook.end();
        break;
    }
    // No resolver hook method yields a value here; results come back only through the collections
    // the hook edits.
    return null;
  }

  /* (non-Javadoc)
   * @see com.zalnoren.mbs.impl.framework.hooks.HookJob#getHook()
   */
  public Object getHook() {
    return hook;
  }

  /* (non-Javadoc)
   * @see com.zalnoren.mbs.impl.framework.hooks.HookJob#getParams()
   */
  public Object[] getParams() {
    // The array lists the arguments in the same order as the call made by processHook for the same
    // type.
    switch (type) {
      case FILTER_MACTHES:
        return new Object[] {requirement, capabilities};
      case FILTER_RESOVLABLE:
        return new Object[] {bundles};
      case FILTER_COLLISIONS:
        return new Object[] {singleton, candidates};
      case END:
        // end takes no arguments, so an empty array is returned rather than null.
        return new Object[] {};
      default:
        // Null is returned only for a type outside the four constants.
        return null;
    }
  }

}
