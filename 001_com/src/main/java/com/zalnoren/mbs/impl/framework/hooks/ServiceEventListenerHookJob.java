package com.zalnoren.mbs.impl.framework.hooks;

import com.zalnoren.mbs.impl.framework.ServiceRegistrationImpl;

import java.util.Collection;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.hooks.service.EventListenerHook;
import org.osgi.framework.hooks.service.ListenerHook;

/**
 * A Job class to call a {@link EventListenerHook}.event(ServiceEvent, Map)
 *
 */
public class ServiceEventListenerHookJob extends HookJob {
  
  /**
   * The {@link EventListenerHook} that will be called
   */
  private EventListenerHook hook;
  
  /**
   * The {@link ServiceEvent}
   */
  private ServiceEvent event;
  
  /**
   * The {@link BundleContext}s of bundles who are to be notified for this {@link ServiceEvent}.
   * For each {@link BundleContext} the corresponding {@link ListenerHook.ListenerInfo} are stored for
   * later filtering. After a call to {@link #processHook()} this field will contain the possibly
   * modified collection of provided listeners as per
   * {@link EventListenerHook}.event(ServiceEvent, Map)
   */
  private Map<BundleContext, Collection<ListenerHook.ListenerInfo>> listeners;
  
  /**
   * Constructs a new {@link ServiceEventListenerHookJob} that will call the
   * provided {@link EventListenerHook#event(ServiceEvent, Map)}
   * using the provided {@link ServiceEvent} and {@link Map} of {@link BundleContext}s.
   * 
   * @param hook the hook whose {@link EventListenerHook#event(ServiceEvent, Map)}
   *        method will be called
   * @param event the {@link ServiceEvent} that represents the event to be filtered
   * @param listeners the {@link Map} of corresponding {@link BundleContext}s and
   *        {@link ListenerHook.ListenerInfo}s of bundles that the hook may filter out
   * @param reg the {@link org.osgi.framework.ServiceRegistration} of the provided
   *        {@link EventListenerHook}
   */
  public ServiceEventListenerHookJob(EventListenerHook hook, ServiceEvent event, Map<BundleContext, Collection<ListenerHook.ListenerInfo>> listeners, ServiceRegistrationImpl<?> reg) {
    // The map is kept by reference; the hook's removals of contexts or listener infos are what the
    // caller later reads.
    super(reg);
    this.hook = hook;
    this.event = event;
    this.listeners = listeners;
  }
  
  /* (non-Javadoc)
   * @see com.zalnoren.mbs.impl.framework.hooks.HookJob#processHook()
   */
  Object processHook() {
    // The hook shrinks the map in place; nothing is returned, so this job always yields null.
    hook.event(event, listeners);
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
    // Event and listeners map appear in the same order as the hook call, and the map is the live
    // one, not a copy.
    return new Object[] {event, listeners};
  }
}
