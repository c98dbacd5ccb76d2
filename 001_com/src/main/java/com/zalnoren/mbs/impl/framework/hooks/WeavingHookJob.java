package com.zalnoren.mbs.impl.framework.hooks;

import com.zalnoren.mbs.impl.framework.ServiceRegistrationImpl;

import org.osgi.framework.hooks.weaving.WeavingHook;
import org.osgi.framework.hooks.weaving.WovenClass;

/**
 * A Job class to call an {@link org.osgi.framework.hooks.weaving.WeavingHook#weave(org.osgi.framework.hooks.weaving.WovenClass)}
 * 
 */
public class WeavingHookJob extends HookJob {
  
  /**
   * {@link WeavingHook} that will be called.
   */
  private WeavingHook hook;
  
  /**
   * {@link WovenClass} to be processed.
   */
  private WovenClass wovenClass;
  
  /**
   * Constructs a new {@link WeavingHookJob} that will call the
   * provided {@link org.osgi.framework.hooks.weaving.WeavingHook}'s
   * {@link org.osgi.framework.hooks.weaving.WeavingHook#weave(org.osgi.framework.hooks.weaving.WovenClass)}
   * using the provided {@link org.osgi.framework.hooks.weaving.WovenClass}.
   * 
   * @param hook the hook whose {@link org.osgi.framework.hooks.weaving.WeavingHook#weave(org.osgi.framework.hooks.weaving.WovenClass)}
   * method will be called
   * @param wovenClass {@link org.osgi.framework.hooks.weaving.WovenClass} passed to the hook's method
   * @param reg the {@link org.osgi.framework.ServiceRegistration} of the provided
   * {@link org.osgi.framework.hooks.weaving.WeavingHook}
   */
  public WeavingHookJob(WeavingHook hook, WovenClass wovenClass, ServiceRegistrationImpl<?> reg) {
    // The woven class is stored by reference so changes the hook makes to it stay visible to the
    // caller.
    super(reg);
    this.hook = hook;
    this.wovenClass = wovenClass;
  }
  
  /* (non-Javadoc)
   * @see com.zalnoren.mbs.impl.framework.hooks.HookJob#processHook()
   */
  Object processHook() {
    // weave works on the woven class in place; no value is returned, so the job yields null.
    hook.weave(wovenClass);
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
    // The one argument is returned as the live woven class object.
    return new Object[] {wovenClass};
  }
}
