package com.zalnoren.mbs.impl.framework.hooks;

import com.zalnoren.mbs.framework.hooks.service.ModifyHook;
import com.zalnoren.mbs.impl.framework.ServiceRegistrationImpl;

import java.util.Dictionary;

import org.osgi.framework.ServiceReference;

/**
 * A Job class to call a {@link ModifyHook}.modifying(ServiceReference, Dictionary)
 *
 */
public class ServiceModificationHookJob extends HookJob {
  
  /**
   * The {@link ModifyHook} that will be called
   */
  private ModifyHook hook;
  
  /**
   * The {@link ServiceReference} whose properties are going to be modified
   */
  private ServiceReference<?> ref;
  
  /**
   * The new properties of the service
   */
  private Dictionary<String, ?> newProps;
  
  /**
   * Constructs a new {@link ServiceModificationHookJob} that will call the
   * provided {@link ModifyHook}.modifying(ServiceReference, Dictionary)
   * using the provided {@link ServiceReference} and new properties {@link Dictionary}.
   * 
   * @param hook the hook whose {@link ModifyHook}.modifying(ServiceReference, Dictionary)
   *        method will be called
   * @param ref the {@link ServiceReference} whose properties will be modified
   * @param newProps the new properties
   * @param reg the {@link org.osgi.framework.ServiceRegistration} of the provided
   *        {@link ModifyHook}
   */
  public ServiceModificationHookJob(ModifyHook hook, ServiceReference<?> ref, Dictionary<String, ?> newProps, ServiceRegistrationImpl<?> reg) {
    // Reference and new properties are stored as given; the dictionary is the one passed to
    // modifying.
    super(reg);
    this.hook = hook;
    this.ref = ref;
    this.newProps = newProps;
  }

  /* (non-Javadoc)
   * @see com.zalnoren.mbs.impl.framework.hooks.HookJob#processHook()
   */
  Object processHook() {
    // The hook is told of the change through this call; the job's result is always null.
    hook.modifying(ref, newProps);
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
    // Values are returned in the same order as the modifying arguments.
    return new Object[] {ref, newProps};
  }
}
