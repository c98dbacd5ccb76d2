/*
 * Prints framework debug measurements to standard output. The constructor starts a daemon
 * PeriodicMeasurementsThread, which calls trigger with type 3 at each period. Three system
 * properties, read once at construction, decide what the type 3 path reports: heap usage when
 * either memory flag is set, and the live thread count when the thread flag is set. Type 2 stops
 * the periodic thread, and type 1 passes validation but has no effect here.
 */
package com.zalnoren.mbs.impl.framework.module.measurement;

import com.zalnoren.mbs.framework.measurement.FrameworkMeasurement;
import com.zalnoren.util.propertiesfile.NLS;

public final class DefaultFrameworkMeasurementImpl //
    implements FrameworkMeasurement
{
    /**
     * Each flag is true only when its system property equals "true", ignoring case, as
     * Boolean.getBoolean reads it. The flags never change after construction.
     */
    private boolean heapMemoryReportEnabled, memoryReportEnabled, threadReportEnabled;

    private PeriodicMeasurementsThread measurementsThread;
    
    /**
     * Running total for getThreadCount, reset to zero and refilled by the recursive walk on every
     * call.
     */
    private int thCount;
    /**
     * Constructs a DefaultFrameworkMeasurementImpl instance.
     */
    public DefaultFrameworkMeasurementImpl()
    {
        heapMemoryReportEnabled = Boolean.getBoolean("mbs.measurements.heapMemory");
        memoryReportEnabled = Boolean.getBoolean("mbs.measurements.memory");
        threadReportEnabled = Boolean.getBoolean("mbs.measurements.threads");
        measurementsThread = new PeriodicMeasurementsThread(this);
        measurementsThread.setDaemon(true);
        measurementsThread.start();        
    }
    
    /**
     * @see com.zalnoren.mbs.framework.measurement.FrameworkMeasurement#log(java.lang.String, boolean)
     */
    public void log(String measurement, boolean display)
    {
        // The display flag has no effect, so every message goes to doLog.
        doLog(measurement);
    }
    
    /**
     * @see com.zalnoren.mbs.framework.measurement.FrameworkMeasurement#trigger(int, java.lang.String)
     */
    public void trigger(int type, String module)
        throws IllegalArgumentException
    {
        // Rejects any type other than 1, 2 or 3 before the switch acts.
        type(type);
        String message = null;
        
        switch(type)
        {
            // stop the periodic measurements
            case 2:
                measurementsThread.close();
                break;
           
            // periodic report
            case 3:
                if (heapMemoryReportEnabled || memoryReportEnabled)
                {
                    System.gc();
                    System.gc();

                    Runtime rt = Runtime.getRuntime();

                    // Used heap in bytes is the allocated total minus its free part, so a total of
                    // 1000 with 400 free reports 600. The two gc calls run first so that garbage
                    // the VM collects on request is not counted.
                    final long tmp = rt.totalMemory() - rt.freeMemory();
                    
                    message = NLS.fmt("FW DEBUG: Heap Memory Usage: {0}", Long.toString(tmp));
                    
                    doLog(message);
                }
                
                if (threadReportEnabled)
                {
                    message = NLS.fmt("FW DEBUG: Active Threads count: {0}", Integer.toString(getThreadCount()));
                    
                    doLog(message);
                }
                
                break;
        }
    }
    
    /**
     * Gets total active threads counter. This method extracts the total count of active threads 
     * currently created and running in the platform.
     * 
     * @return total number of active threads
     */
    private int getThreadCount()
    {
        // Climbs the parent links to the root group so the count covers the threads of all groups
        // below it, not only the caller's group.
        ThreadGroup tempgroup = Thread.currentThread().getThreadGroup();

        ThreadGroup threadgroup = tempgroup;

        while( (tempgroup = tempgroup.getParent()) != null )
        {
            threadgroup = tempgroup;
        }

        thCount = 0;
        
        getThreadsCountInAThreadGroup(threadgroup);
        
        return thCount;
    }
    
    private void getThreadsCountInAThreadGroup(ThreadGroup thGr)
    {
        // Only threads directly in this group are counted; subgroups are added by the recursion below.
        Thread[] threads = new Thread[thGr.activeCount()];
        // activeCount is only an estimate, so the total adds the number enumerate actually filled
        // in rather than the array length.
        thCount += thGr.enumerate(threads, false);

        int groupCount = thGr.activeGroupCount();

        ThreadGroup[] groups = new ThreadGroup[groupCount];

        // Reassigned because enumerate may return fewer groups than activeGroupCount estimated,
        // and looping to the returned number avoids visiting null slots.
        groupCount = thGr.enumerate(groups, false);
    
        for(int i = 0; i < groupCount; ++i)
        {
            getThreadsCountInAThreadGroup(groups[i]);
        }
    }
    
    private void doLog(String message)
    {
        System.out.println(message);
    }

    private static final void type(int type) throws IllegalArgumentException
    {
        if (type != 2 && type != 1 && type != 3)
        {
            throw new IllegalArgumentException(NLS.fmt("Unknown type specified in trigger method: {0}", 
                Integer.toString(type)));
        }
    }
}
