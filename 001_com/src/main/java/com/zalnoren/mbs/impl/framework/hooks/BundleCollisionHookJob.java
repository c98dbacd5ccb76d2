/*
 * Holds one collision hook call, with its operation type, target bundle and candidate collection,
 * so that an executor can run it later. processHook makes the call and returns null, because
 * filterCollisions returns nothing.
 */
package com.zalnoren.mbs.impl.framework.hooks;

import com.zalnoren.mbs.impl.framework.ServiceRegistrationImpl;

import java.util.Collection;

import org.osgi.framework.Bundle;
import org.osgi.framework.hooks.bundle.CollisionHook;

/**
 * This class is used to process collision hook operations in the HookAsyncExecutor.
 */
public class BundleCollisionHookJob extends HookJob {
	private CollisionHook hook;
	private int operationType;
	private Bundle target;
	private Collection<Bundle> candidates;

	public BundleCollisionHookJob(CollisionHook hook, int operationType, Bundle target,
			Collection<Bundle> candidates, ServiceRegistrationImpl<?> reg) {
		super(reg);
		this.hook = hook;
		this.operationType = operationType;
		this.candidates = candidates;
		this.target = target;
	}

	Object processHook() {
		hook.filterCollisions(operationType, target, candidates);
		return null;
	}
	
	public Object getHook() {
		return hook;
	}
	
	public Object[] getParams() {
		// The int is boxed so that HookJob.matches compares it by value with equals; for example,
		// an Integer 1 from the caller matches an operationType of 1.
		return new Object[] {new Integer(operationType), target, candidates};
	}
}
