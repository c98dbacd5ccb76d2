/*
 * Runs as a named thread that wakes once per configured period and asks the owning
 * FrameworkMeasurement for a type 3 periodic report, until close stops it. The period is read from
 * a system property in minutes and stored in milliseconds. The go and waiting flags are shared
 * between run and close. Both methods touch them only while holding this object's monitor, which
 * is also the object run waits on.
 */
package com.zalnoren.mbs.impl.framework.module.measurement;

import com.zalnoren.mbs.framework.measurement.FrameworkMeasurement;

final class PeriodicMeasurementsThread extends Thread
{
    private static final long DEFAULT_PERIOD = 30;
    
    private static final long MIN_PERIOD = 10;
    
    private static final long MILLIS_IN_A_MINUTE = 60L * 1000L;
    
    private static final String PERIODIC_MEASUREMENT_THREAD_NAME = "Periodic Measurement Thread";
    
    /**
     * Holds minutes until the end of the constructor, then milliseconds.
     */
    private long millis = DEFAULT_PERIOD;
    
    private FrameworkMeasurement frameworkMeasurement;
    
    private boolean go = true;
    
    private boolean waiting = false;
    
    /**
     * Constructs a PeriodicMeasurementsThread instance.
     * 
     * @param fwMeasurement the framework measurement to invoke
     */
    PeriodicMeasurementsThread(FrameworkMeasurement fwMeasurement)
    {
        super(PERIODIC_MEASUREMENT_THREAD_NAME);
        
        this.frameworkMeasurement = fwMeasurement;
        
        final String value = System.getProperty("mbs.measurements.period");
        
        if (value != null)
        {
            try 
            {
                final long tmp = Long.parseLong(value);
                
                if (tmp >= MIN_PERIOD)
                {
                    // Values below MIN_PERIOD, and values Long.parseLong rejects, keep the default
                    // of 30 minutes.
                    this.millis = tmp;
                }
            } 
            catch (Throwable t) 
            {
            }
        }
        
        // A property of 15 gives 15 × 60000 = 900000 ms, and the default gives 1800000 ms.
        millis *= MILLIS_IN_A_MINUTE;
    }
    
    /**
     * Stops the periodic measurements.
     */
    void close()
    {
        synchronized (this)
        {
            try
            {
                go = false;
                
                // Notifies only when run is inside wait, since otherwise run sees that go is false
                // at its next check.
                if (waiting)
                {
                    this.notifyAll();
                }
            }
            catch (Throwable t)
            {
            }
        }
    }
    
    public void run()
    {
        while (true)
        {
            synchronized (this)
            {
                if (!go)
                {
                    return;
                }
                
                waiting = true;
                
                try
                {
                    this.wait(millis);
                }
                catch (Throwable t)
                {    
                }
                
                waiting = false;

                // Checked again after waking, so a close during the wait ends the thread without
                // one last report.
                if (!go)
                {
                    return;
                }
            }
            
            // 3 requests a periodic report
            this.frameworkMeasurement.trigger(3, PERIODIC_MEASUREMENT_THREAD_NAME);
        }        
    }
}
