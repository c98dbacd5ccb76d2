/*
 * Holds one bundle event hook call, with its event and the context collection the hook may shrink,
 * so it can run later. processHook returns null because event returns nothing.
 */
package com.zalnoren.mbs.impl.framework.hooks;

import com.zalnoren.mbs.impl.framework.ServiceRegistrationImpl;

import java.util.Collection;

import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.hooks.bundle.EventHook;

/**
 * This class is used to process bundle event hook operations in the HookAsyncExecutor.
 */
public class BundleEventHookJob extends HookJob {
	
	private EventHook hook;
	private BundleEvent event;
	private Collection<BundleContext> contexts;

	public BundleEventHookJob(EventHook hook, BundleEvent event,
			Collection<BundleContext> contexts, ServiceRegistrationImpl<?> reg) {
		super(reg);
		this.hook = hook;
		this.event = event;
		this.contexts = contexts;
	}

	Object processHook() {
		hook.event(event, contexts);
		return null;
	}
	
	public Object getHook() {
		return hook;
	}
	
	public Object[] getParams() {
		// The order follows the hook's arguments, and HookJob.matches compares the two arrays
		// position by position.
		return new Object[] {event, contexts};
	}
}
