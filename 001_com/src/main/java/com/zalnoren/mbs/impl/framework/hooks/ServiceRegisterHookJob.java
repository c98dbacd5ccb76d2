package com.zalnoren.mbs.impl.framework.hooks;

import com.zalnoren.mbs.framework.hooks.service.RegisterHook;
import com.zalnoren.mbs.impl.framework.ServiceRegistrationImpl;

import java.security.AccessControlContext;
import java.util.Dictionary;

import org.osgi.framework.Bundle;

/**
 * A Job class to call a {@link RegisterHook}.registering(Bundle, String[], Object, Dictionary, AccessControlContext)
 *
 */
public class ServiceRegisterHookJob extends HookJob {
  
  /**
   * The {@link RegisterHook} that will be called
   */
  private RegisterHook hook;

  /**
   * The {@link Bundle} that registered a new service
   */
  private Bundle provider;

  /**
   * The {@link String}[] of Object class names under which a new service
   * will be registered
   */
  private String[] objectClasses;
  
  /**
   * The {@link Object} representing the newly registered service
   */
  private Object service;
  
  /**
   * The {@link Dictionary} representing the properties of the newly registered service
   */
  private Dictionary<String, ?> props;
  
  /**
   * The access control context passed to
   * {@link RegisterHook}.registering(Bundle, String[], Object, Dictionary, AccessControlContext)
   */
  private AccessControlContext acc;
  
  /**
   * Constructs a new {@link ServiceRegisterHookJob} that will call the
   * provided {@link RegisterHook}.registering(Bundle, String[], Object, Dictionary, AccessControlContext)
   * using the provided parameters
   * 
   * @param hook the hook whose {@link RegisterHook}.registering(Bundle, String[], Object, Dictionary, AccessControlContext)
   *        method will be called
   * @param provider the {@link Bundle} providing the service
   * @param objectClasses the class names under which the service is registered
   * @param service the service
   * @param props the service properties
   * @param acc the {@link AccessControlContext} passed to the hook
   * @param reg the {@link org.osgi.framework.ServiceRegistration} of the provided {@link RegisterHook}
   */
  public ServiceRegisterHookJob(RegisterHook hook, Bundle provider, String[] objectClasses, Object service, Dictionary<String, ?> props, AccessControlContext acc, ServiceRegistrationImpl<?> reg) {
    // Every registration argument is kept as given, including the objectClasses array, so edits to
    // it are shared with the caller.
    super(reg);
    this.hook = hook;
    this.provider = provider;
    this.objectClasses = objectClasses;
    this.service = service;
    this.props = props;
    this.acc = acc;
  }

  /* (non-Javadoc)
   * @see com.zalnoren.mbs.impl.framework.hooks.HookJob#processHook()
   */
  Object processHook() {
    // All registration details go to the hook in this order; the job always returns null.
    hook.registering(provider, objectClasses, service, props, acc);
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
    // The array order matches the registering call: provider, classes, service, properties, access
    // context.
    return new Object[] {provider, objectClasses, service, props, acc};
  }
}
