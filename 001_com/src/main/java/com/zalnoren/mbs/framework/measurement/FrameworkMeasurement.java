package com.zalnoren.mbs.framework.measurement;

/**
 * Lets code turn framework logging on or off per identifier and fire measurement events. The
 * String constants below name measurement properties.
 */
public interface FrameworkMeasurement {
    
    /**
     * Event codes passed as the first argument of trigger(int, String).
     */
    public static final int END_VM_STARTUP_TIME = 1;
    public static final int BEGIN_SHUTDOWN_TIME = 2;
    public static final int MEMORY = 3;
    
    /**
     * the value should be a boolean indicating if a gc should take place
     */
    public static final String HEAP_MEMORY_USAGE_MEASUREMENT_PROPERTY = 
        "mbs.measurements.heapMemory";
    /**
     * All property keys share the mbs.measurements prefix. The hierarchical flash key extends the
     * flash key with one more segment.
     */
    public static final String PROCESS_MEMORY_USAGE_MEASUREMENT_PROPERTY = 
        "mbs.measurements.processMemory";
    
    public static final String FLASH_MEMORY_USAGE_MEASUREMENT_PROPERTY = 
        "mbs.measurements.flashMemory";
    
    public static final String MEMORY_USAGE_MEASUREMENT_PROPERTY = 
        "mbs.measurements.memory";
    
    public static final String THREAD_COUNT_MEASUREMENT_PROPERTY = 
        "mbs.measurements.threads";
    
    /**
     * the value should be a boolean indicating if a gc should take place
     */
    public static final String HIERARCHICAL_VIEW_FLASH_MEMORY_USAGE_MEASUREMENT_PROPERTY = 
        "mbs.measurements.flashMemory.hierarchicalView";
    
    /**
     * Enables/Disables the logging from the framework.
     * 
     * @param currentCLID the identifier the logging setting applies to
     * @param enabled whether the logging should be done or not.
     */
    public void log(String currentCLID, boolean enabled);

    /**
     * Tells the framework to trigger the given event.
     * 
     * @param event the event to trigger, e.g. {@link #END_VM_STARTUP_TIME}
     * @param	arg holds optional argument to be passed withing the trigger.
     */
     void trigger(int event, String arg) throws IllegalArgumentException;

}
