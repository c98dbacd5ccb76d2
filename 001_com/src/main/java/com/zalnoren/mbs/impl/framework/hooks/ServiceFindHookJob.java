package com.zalnoren.mbs.impl.framework.hooks;

import com.zalnoren.mbs.impl.framework.ServiceRegistrationImpl;

import java.util.Collection;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.hooks.service.FindHook;

/**
 * A Job class to call a {@link FindHook}.find(BundleContext, String, String, boolean, Collection)
 *
 */
public class ServiceFindHookJob extends HookJob {
  
  /**
   * The {@link FindHook} that will be called
   */
  private FindHook hook;
  
  /**
   * The {@link BundleContext} of the bundle that invoked
   * BundleContext.getServiceReferences(String, String)
   * or BundleContext.getServiceReference(String)
   */
  private BundleContext context;
  
  /**
   * The clazz used to find the services
   */
  private String name;
  
  /**
   * The filter parameter used to find the services
   */
  private String filter;
  
  /**
   * The all services parameter used to find the services
   */
  private boolean allServices;
  
  /**
   * The initial {@link Collection} of {@link ServiceReference}s.
   * After a call to {@link #processHook()} this field will contain
   * the possibly modified collection of service references.
   */
  private Collection<ServiceReference<?>> references;
   
  /**
   * Constructs a new {@link ServiceFindHookJob} that will call the
   * provided {@link FindHook} find(BundleContext, String, String, boolean, Collection)
   * using the provided parameters.
   * 
   * @param hook the hook whose find method will be called
   * @param context the {@link BundleContext} of the bundle that 
   *        invoked {@link BundleContext#getServiceReferences(String, String)}
   *        or {@link BundleContext#getServiceReference(String)}
   * @param name the clazz parameter passed to the service reference find method
   * @param filter the filter parameter passed to the service reference find method
   * @param allServices the all services parameter passed to the hook
   * @param references the initial {@link Collection} of {@link ServiceReference}s
   *        found in the framework before invoking this hook
   * @param reg the {@link org.osgi.framework.ServiceRegistration} of the provided {@link FindHook}
   */
  public ServiceFindHookJob(FindHook hook, BundleContext context, String name, String filter, boolean allServices, Collection<ServiceReference<?>> references, ServiceRegistrationImpl<?> reg) {
    // All find parameters are stored unchanged; references is the live collection the hook may
    // trim.
    super(reg);
    this.hook = hook;
    this.context = context;
    this.name = name;
    this.filter = filter;
    this.allServices = allServices;
    this.references = references;
  }

  /* (non-Javadoc)
   * @see com.zalnoren.mbs.impl.framework.hooks.HookJob#processHook()
   */
  Object processHook() {
    // The hook removes entries from references in place; the caller sees the filtered set
    // afterwards in the same collection.
    hook.find(context, name, filter, allServices, references);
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
    // allServices is boxed to a Boolean in the array; the order matches the find call.
    return new Object[] {context, name, filter, allServices, references};
  }
}
