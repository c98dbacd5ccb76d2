package com.zalnoren.mbs.impl.framework;

import org.osgi.framework.FrameworkListener;

/**
 * Class wraps all the necessary information needed for setting bundle or
 * framework start level.
 * 
 */
public class SetStartLevelJob {

	/**
	 * Type of the job - to set bundle start level
	 */
	public static final int BUNDLE_START_LEVEL_JOB = 0;
	
	/**
	 * Type of the job - to set framework start level
	 */
	public static final int FRAMEWORK_START_LEVEL_JOB = 1;

	/**
	 * Type of the job
	 */
	private final int typeOfJob;
	
	/**
	 * For bundle start level job value of the bundle we will set to
	 */
	private final BundleImpl bImpl;
	
	/**
	 * For bundle start level job value of the target start level
	 */
	private final int action;

	/**
	 * For framework start level job value of the target start level
	 */
	private final int level;
	
	/**
	 * For framework start level job value of the framework start-level listeners
	 */
	private final FrameworkListener[] listeners;

	/**
	 * Constructor
	 * 
	 * @param typeOfJob type of the job
	 * @param bImpl for bundle start level job value of the bundle we will set to
	 * @param action for bundle start level job value of the target start level
	 * @param level for framework start level job value of the target start level
	 * @param listeners for framework start level job value of the framework start-level listeners
	 */
	public SetStartLevelJob(int typeOfJob, BundleImpl bImpl, int action,
			int level, FrameworkListener[] listeners) {
		// Bundle jobs use bImpl and action, framework jobs use level and listeners; the remaining
		// fields are not read.
		this.typeOfJob = typeOfJob;
		this.bImpl = bImpl;
		this.action = action;
		this.level = level;
		this.listeners = listeners;
	}

	/**
	 * @return the type of the job
	 */
	public int getTypeOfJob() {
		return typeOfJob;
	}

	/**
	 * @return the value of the bundle we will set to
	 */
	public BundleImpl getbImpl() {
		return bImpl;
	}

	/**
	 * @return the value of the target start level
	 */
	public int getAction() {
		return action;
	}

	/**
	 * @return the value of the target start level
	 */
	public int getLevel() {
		return level;
	}
	
	/**
	 * @return the value of the framework start-level listeners
	 */
	public FrameworkListener[] getListeners() {
		return listeners;
	}
	
	
}
