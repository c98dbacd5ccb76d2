/*
 * Holds one bundle find hook call, with the calling context and the bundle collection the hook may
 * shrink, so it can run later. processHook returns null because find returns nothing.
 */
package com.zalnoren.mbs.impl.framework.hooks;

import com.zalnoren.mbs.impl.framework.ServiceRegistrationImpl;

import java.util.Collection;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.hooks.bundle.FindHook;

/**
 * This class is used to process bundle find hook operations in the HookAsyncExecutor.
 */
public class BundleFindHookJob extends HookJob {
	
	private FindHook hook;
	private BundleContext context;
	private Collection<Bundle> bundles;

	public BundleFindHookJob(FindHook hook, BundleContext context,
			Collection<Bundle> bundles, ServiceRegistrationImpl<?> reg) {
		super(reg);
		this.hook = hook;
		this.context = context;
		this.bundles = bundles;
	}

	Object processHook() {
		hook.find(context, bundles);
		return null;
	}
	
	public Object getHook() {
		return hook;
	}
	
	public Object[] getParams() {
		// The order follows find's arguments, so HookJob.matches can compare them position by
		// position.
		return new Object[] {context, bundles};
	}
}
