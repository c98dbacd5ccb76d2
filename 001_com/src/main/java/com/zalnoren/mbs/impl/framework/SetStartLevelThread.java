package com.zalnoren.mbs.impl.framework;

import java.util.List;

/**
 * Thread which will asynchronously set new startlevel to {@link BundleImpl}s
 * and framework itself.
 * 
 */
public class SetStartLevelThread implements Runnable {
	
	/**
	 * List with the jobs that needs to be performed
	 */
	private final List<SetStartLevelJob> toSet;
	
	/**
	 * Constructor
	 * 
	 * @param toSet List with the jobs that needs to be performed
	 */
	public SetStartLevelThread(List<SetStartLevelJob> toSet) {
		this.toSet = toSet;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		
		PrivThManagerImpl.mark();
		try {
			while (true) {
				SetStartLevelJob jobToSet = null;
				synchronized (toSet) {
					if (toSet.isEmpty()) {
						// Cleared while holding the queue lock, so a producer that adds a job
						// after this check sees no running thread.
						Framework.startLevelService.setterThread = null;
						return;
					}
					jobToSet = toSet.remove(0);
				}

				if (jobToSet.getTypeOfJob() == SetStartLevelJob.BUNDLE_START_LEVEL_JOB) {
					Framework.startLevelService.setBundleStartLevel0(
							jobToSet.getbImpl(), jobToSet.getAction());
				} else if (jobToSet.getTypeOfJob() == SetStartLevelJob.FRAMEWORK_START_LEVEL_JOB) {
					// Job types other than the two constants are dropped without any action.
					Framework.startLevelService.setStartLevel0(
							jobToSet.getLevel(), true, false,
							jobToSet.getListeners());
				}
			}
		} finally {
			PrivThManagerImpl.unmark();
		}
	}
}
