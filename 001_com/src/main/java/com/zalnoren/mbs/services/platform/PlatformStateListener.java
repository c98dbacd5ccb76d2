package com.zalnoren.mbs.services.platform;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * Listener for the MBS platform state changes.
 * For use of it must be registered as service 
 * ({@link org.osgi.framework.BundleContext#registerService(String, Object, java.util.Dictionary)}).
 */
@ConsumerType
public interface PlatformStateListener {

	/** 
	 * Notice about the platform states:
	 * <p> 
	 * {@link PlatformState#STARTING STARTING} - this is the platform initial state. 
	 * It should be passed to the listeners as the first one.
	 * After they are notified, the first stage of the framework run-level life cycle will
	 * start. This state is used for one of following purposes:
	 * <ul>
	 * <li> just to start the bundles
	 * <li> to start a bundle that moves platform to the 
	 * {@link PlatformState#BACKUPING BACKUPING}  or
	 * {@link PlatformState#RESTORING RESTORING} or
	 * {@link PlatformState#UPDATING UPDATING} or
	 * {@link PlatformState#INITIALIZING INITIALIZING} or
	 * {@link PlatformState#BUSY BUSY} states.
	 * </ul>
	 * <p> 
	 * {@link PlatformState#UPDATING UPDATING} - it should be set up to update internal
     * framework bundles. Should be set by a bundle, specified by the user to prepare
     * platform for update.
     * <p>
     * {@link PlatformState#BACKUPING BACKUPING} - should be set up if needed to backup
     * the platform. Should be set by a bundle, specified by the user to prepare
     * platform for backup operation.
     * <p>
     * {@link PlatformState#RESTORING RESTORING} - should be set if needed to restore
     * the platform and to move platform to the STARTING state for it to start as usual.
     * Should be set by a bundle, specified by the user to set platform to restore
     * operation. It transitions the platform to the {@link PlatformState#STARTING STARTING} state
     * 
	 * <p> 
	 * {@link PlatformState#VALIDATING VALIDATING} - it should be set to validate
     * a list of OSGi services and providers of the platform. Should be set by a bundle, specified by
     * the user to validate the current configuration and to set it to the desired value.
     * <p> 
	 * {@link PlatformState#INITIALIZING INITIALIZING} - should be set up, if
     * the platform needs to be set up to the lazy state, so it could be started on demand. At this
     * state usually are moved to LazyActivation those startable bundles, that should not be eagerly
     * activated and the state can be broadcasted right after this.  
	 * <p>
     * {@link PlatformState#STOPPING STOPPING} - should be set up to stop and then
     * restart the platform. Should be set by a bundle, specified by the user to set
     * platform to restart operation.
     * 
     * @param state is the current state of the MBS platform. Can be STARTING, VALIDATING, RESTORING,
     * UPDATING, BACKUPING, INITIALIZING, BUSY, ACTIVE or STOPPING
     */
	void stateChanged(int state);

	/** 
	 * Returns a timeout for execution of the implemented state change.
	 * The timeout could serve a dual purpose - to limit the amount of
	 * time given to fulfill a task from the state change and to provide 
	 * a measurement of the maximal amount of time needed by this 
	 * particular state change to be completed.
	 * @param state is the MBS state for which a timeout should be
	 * provided
	 * @return a long in milliseconds, representing the timeout
	 */
	long getTimeout(int state);

}
