package com.zalnoren.mbs.impl.framework.hooks;

/**
 * Runs hook jobs while guarding against hooks that hang. A false return means the job did not run
 * and its status was not set.
 */
public interface HookAsyncExecutor {
	/**
	 * Executes hook's job operation, guarding against hanged hooks.
	 * 
	 * @param job with hook and operation to execute
	 * @return true, if the job is processed. false, if it was rejected for execution.
	 */	
	boolean executeHookOperation(HookJob job);
	
	/**
	 * Dispose resources.
	 */
	void dispose();
}
