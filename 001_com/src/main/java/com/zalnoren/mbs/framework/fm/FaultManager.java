package com.zalnoren.mbs.framework.fm;

/**
 * The interface must be implemented by the fault manager.
 */
public interface FaultManager {
    /** fault will be logged */
    public static final int LOG = 0;
    /** fault will be managed with framework stop and restart */
    public static final int FW_RESTART = 1;
    /** fault will be managed with framework stop and clean restart */
    public static final int FW_CLEAN_RESTART = 2;
    /** fault will be managed with framework and OS restart */
    public static final int OS_RESTART = 3;
    /** fault will be managed with framework stop, OS and framework restart */
    public static final int OS_CLEAN_RESTART = 4;
	
    /**
     * This method will take corresponding action for the passed fault type.
     * @param faultType see constants
     * @param description the fault description
     */
    void fault(int faultType, String description);

}
