/*
 * Runs a hook job on a pool thread, marks the job for that thread, and keeps the result for the
 * caller waiting on the Future.
 */
package com.zalnoren.mbs.impl.framework.hooks;

class HookRunnable implements Runnable {
	private HookJob job;
	private Object result;

	HookRunnable(HookJob job) {
		this.job = job;
	}

	public void run() {
		job.mark();
		result = job.processHook();
		job.processingFinished();
	}
	
	Object getResult() {
		return result;
	}
}
