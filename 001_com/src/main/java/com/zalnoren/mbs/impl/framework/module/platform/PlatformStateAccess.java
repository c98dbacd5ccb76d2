/*
 * Static access point that forwards start, stop and endState to a shared PlatformStateImpl. Each
 * of these does nothing while the field is null, and endState always passes 0.
 */
package com.zalnoren.mbs.impl.framework.module.platform;

import java.util.Dictionary;

import org.osgi.framework.ServiceRegistration;

public class PlatformStateAccess
{
    
    public static PlatformStateImpl platformState;
    
    public static void stop()
    {
        if (platformState != null)
        {
            platformState.stop();
        }
    }
    
    public static void start()
    {
        if (platformState != null)
        {
            platformState.start();
        }
    }
    
    public static void endState()
    {
        if (platformState != null)
        {
            platformState.endState(0);
        }
    }
    
    public static void setRegistratuion(ServiceRegistration reg, Dictionary regProps)
    {
        // Unlike the other methods, this one has no null check, so platformState must be assigned
        // before it is called.
        platformState.reg = reg;
        platformState.regProps = regProps;
    }
}
