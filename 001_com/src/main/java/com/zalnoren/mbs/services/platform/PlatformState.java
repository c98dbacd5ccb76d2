package com.zalnoren.mbs.services.platform;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Service interface provided by the MBS platform to
 * communicate its current state or to request state transitions. <br>
 * <b>Important:</b> this service is internal for the MBS platform and
 * shouldn't be used by application bundles. 
 * 
 */
@ProviderType
public interface PlatformState {

	/**
	 * The state reserved for the time between 
	 * {@link org.osgi.framework.launch.Framework#start()} and when the 
	 * MBS platform becomes fully functional and is ready to handle bundle 
	 * requests.
	 */
	public static final int STARTING = 0;
	
	/**
	 * The state reserved for the time when the MBS platform backups its 
	 * startable bundle repository.
	 */
	public static final int BACKUPING = 5;
	
	/**
	 * The state reserved for the time when the MBS platform updates its 
	 * internal framework bundles.
	 */
	public static final int UPDATING = 10;
	
	/**
	 * The state reserved for the time when the MBS platform restores its 
	 * startable bundle repository.
	 */
	public static final int RESTORING = 20;
	
	/**
	 * The state reserved for the time when the MBS platform is initializing 
	 * its framework bundles. Usually in this state all bundles in the platform 
	 * are moved to the lazy activation policy.
	 */
	public static final int INITIALIZING = 30;
	
	/**
	 * The state reserved for the time when the MBS platform is validating 
	 * its startable bundle repository.
	 */
	public static final int VALIDATING = 40;
	
	/**
	 * The state reserved for the time when the MBS platform is
	 * fully functional and is ready to handle bundle requests.
	 */
	public static final int ACTIVE = 100;

	/**
	 * State expressing the state when the MBS platform is busy with some task.
	 * That is used when one needs to be sure that all platform bundles are 
	 * active, when the requested activation is non lazy.  
	 */
	public static final int BUSY = 120;
	
	/**
	 * The state reserved for the time between when 
	 * {@link org.osgi.framework.launch.Framework#stop()} is called and the 
	 * ShutdownService is effectively stopping all bundles. 
	 */
	public static final int STOPPING = Integer.MAX_VALUE;
	
	/**
	 * The system property name holding the MBS platform initial state.
	 * <p>Should be one of
	 * {@link #STARTING STARTING}, {@link #ACTIVE ACTIVE}, {@link #RESTORING RESTORING},
	 * {@link #VALIDATING VALIDATING}, {@link #UPDATING UPDATING}, {@link #BACKUPING BACKUPING},
	 * {@link #INITIALIZING INITIALIZING} or {@link #BUSY BUSY}.
	 */
	public static final String PLATFORM_STATE_PROP = "mbs.platform.state";

	/**
	 * Gets the current platform state.
	 * @return one of {@link #STARTING STARTING}, {@link #ACTIVE ACTIVE}, {@link #RESTORING RESTORING},
	 * {@link #VALIDATING VALIDATING}, {@link #UPDATING UPDATING}, {@link #BACKUPING BACKUPING},
	 * {@link #INITIALIZING INITIALIZING}, {@link #BUSY BUSY} or {@link #STOPPING STOPPING}
	 */
	int getPlatformState();
	
	/** 
	 * Requests a {@link PlatformState} transition.
	 * 
	 * <p>The platform immediately changes the current MBS
	 * platform state and calls all currently registered {@link
     * PlatformStateListener} to handle this change.</p>
	 * 
	 * @param state the MBS platform state to be requested
	 * @throws IllegalArgumentException if the platform state is not one of
	 * {@link #STARTING STARTING}, {@link #ACTIVE ACTIVE}, {@link #RESTORING RESTORING},
	 * {@link #VALIDATING VALIDATING}, {@link #UPDATING UPDATING}, {@link #BACKUPING BACKUPING},
	 * {@link #INITIALIZING INITIALIZING}, {@link #BUSY BUSY} or {@link #STOPPING STOPPING}
	 */
	void requestState(int state)  throws IllegalArgumentException;

}
