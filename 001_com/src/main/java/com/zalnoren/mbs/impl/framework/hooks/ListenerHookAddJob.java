/*
 * Holds one ListenerHook.added call with its listener collection so it can run later. processHook
 * returns null because added returns nothing.
 */
package com.zalnoren.mbs.impl.framework.hooks;

import com.zalnoren.mbs.impl.framework.ServiceRegistrationImpl;

import java.util.Collection;

import org.osgi.framework.hooks.service.ListenerHook;

/**
 * This class is used to process listener hook operations in the HookAsyncExecutor.
 */
public class ListenerHookAddJob  extends HookJob {
	
	private ListenerHook hook;
	private Collection<ListenerHook.ListenerInfo> listeners;

	public ListenerHookAddJob(ListenerHook hook,
			Collection<ListenerHook.ListenerInfo> listeners, ServiceRegistrationImpl<?> reg) {
		super(reg);
		this.hook = hook;
		this.listeners = listeners;
	}

	Object processHook() {
		hook.added(listeners);
		return null;
	}
	
	public Object getHook() {
		return hook;
	}
	
	public Object[] getParams() {
		// The array has one element, so HookJob.matches accepts only a single parameter equal to
		// this collection.
		return new Object[] {listeners};
	}
}
