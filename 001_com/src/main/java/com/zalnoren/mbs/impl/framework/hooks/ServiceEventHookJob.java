package com.zalnoren.mbs.impl.framework.hooks;

import com.zalnoren.mbs.impl.framework.ServiceRegistrationImpl;

import java.util.Collection;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.hooks.service.EventHook;

/**
 * A Job class to call a {@link EventHook}.event(ServiceEvent, Collection)
 *
 */
public class ServiceEventHookJob extends HookJob {
  
  /**
   * The {@link EventHook} that will be called
   */
  private EventHook hook;
  
  /**
   * The {@link ServiceEvent}
   */
  private ServiceEvent event;
  
  /**
   * The {@link BundleContext}s of bundles who are to be notified for this {@link ServiceEvent}.
   * After a call to {@link #processHook()} this field will contain the possibly
   * modified collection of provided contexts as per
   * {@link EventHook}.event(ServiceEvent, Collection)
   */
  private Collection<BundleContext> contexts;
  
  /**
   * Constructs a new {@link ServiceEventHookJob} that will call the
   * provided {@link EventHook}.event(ServiceEvent, Collection)
   * using the provided {@link ServiceEvent} and {@link Collection} of {@link BundleContext}s.
   * 
   * @param hook the hook whose {@link EventHook}.event(ServiceEvent, Collection)
   *        method will be called
   * @param event the {@link ServiceEvent} that represents the event to be filtered
   * @param contexts the {@link BundleContext}s of bundle that are to be registered
   *        as listeners for the provided event
   * @param reg the {@link org.osgi.framework.ServiceRegistration} of the provided
   *        {@link EventHook}
   */
  public ServiceEventHookJob(EventHook hook, ServiceEvent event, Collection<BundleContext> contexts, ServiceRegistrationImpl<?> reg) {
    // The contexts collection is kept by reference so removals made by the hook reach the caller.
    super(reg);
    this.hook = hook;
    this.event = event;
    this.contexts = contexts;
  }

  /* (non-Javadoc)
   * @see com.zalnoren.mbs.impl.framework.hooks.HookJob#processHook()
   */
  Object processHook() {
    // The hook filters by removing contexts from the collection; the return value is always null.
    hook.event(event, contexts);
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
    // Event and contexts are returned in the order they are passed to event.
    return new Object[] {event, contexts};
  }
}
