package com.zalnoren.mbs.framework.restartmanager;

/**
 * This interface allows for managing restarts and shutdowns - restarts of the framework and restarts of the host OS.
 * The restart parameters (NONE, FW_FACTORY, OS_FACTORY) augment the restart type, e.g. to request a factory reset.
 */

public interface RestartManager
{
	/**
	 * Restart type: restarts the framework.
	 */
    public static final int RESTART_FW                  = 0x00000001;
	/**
	 * Restart type: restarts the host OS.
	 */
    public static final int RESTART_OS                  = 0x00000002;
	/**
	 * Restart parameter: no additional action.
	 */
    public static final int NONE                       = 0x00000000;
	/**
	 * Restart parameter: framework factory reset.
	 */
    static final int FW_FACTORY              = 0x00000001;
	/**
	 * Restart parameter: factory reset of the host OS.
	 */
    static final int OS_FACTORY              = 0x00008000;

    /**
     * Restarts or shutdowns the system in a given mode.
     * @param mode    the type of restart (RESTART_FW or RESTART_OS)
     * @param params augments the mode with an additional parameter (NONE, FW_FACTORY, OS_FACTORY)
     * @param reason  a string that specifies the reason of restart or shutdown in more details
     * @throws IllegalStateException if the restart cannot be performed in the current state
     * @throws IllegalArgumentException if the mode is not one of the predefined values
     * @throws SecurityException if the caller does not have the required permission
     */
    void restart(int mode, int params, String reason)
        throws IllegalStateException,
               IllegalArgumentException,
               SecurityException;

    /**
     * Returns all supported restart types.
     * @see RestartManager#restart
     * @return - the supported restart types
     */
    int getSupportedTypes();

    /**
     * Gets the supported parameters for restart or shutdown for a given action.
     * @param type - the type of action (RESTART_FW, RESTART_OS)
     * @return - the supported parameters for the specific type
     * @see RestartManager#restart
     */

    int getSupportedParameters(int type);

    /**
     * Gets the current restart information.
     *
     * @return The current restart information
     * @see RestartInfo
     */

    RestartInfo getCurrentRestartInfo();

    /**
     * Gets the last restart information.
     *
     * @return The last restart information (if any); null otherwise
     * @see RestartManager#getCurrentRestartInfo
     */

    RestartInfo getLastRestartInfo();
}
