/*
 * Routes numbered requests to operations on a Comms3Impl, casting the untyped arguments back to
 * their real types and boxing any result as an Object.
 */
package com.zalnoren.mbs.impl.framework.module.comms;

import com.zalnoren.mbs.framework.security.AbstractPEA;
import com.zalnoren.mbsa.comms.CommsMessage;
import com.zalnoren.mbsa.targetmanager.TargetID;

class Comms3PEA extends AbstractPEA
{
    Comms3Impl comms;
    
    Comms3PEA(Comms3Impl comms)
    {
        this.comms = comms;
    }
    
    protected Object dispatch(int method, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5,
            Object arg6, Object arg7, Object arg8, Object arg9) throws Exception
    {
        switch (method)
        {
            case 1:
                comms.close0();
                return null;
            case 2:
                // arg3 must be a non-null Integer: null throws NullPointerException on unboxing,
                // and a wrong type throws ClassCastException.
                comms.process0((TargetID)arg1, (CommsMessage)arg2, ((Integer)arg3).intValue());
                return null;
            case 3:
                // Code 3 always passes true, so nothing dispatched here calls sendAutoStart with
                // false.
                comms.sendAutoStart(true);
                return null;
            case 4:
                comms.sendFrameworkStarted0();
                return null;
            case 5:
                comms.sendFrameworkStarting0();
                return null;
            case 6:
                comms.sendFrameworkStopping0();
                return null;
            case 7:
                comms.sendMsg0((CommsMessage)arg1);
                return null;
            case 8:
                comms.sendMsg0((String)arg1, ((Integer)arg2).intValue(), (String)arg3);
                return null;
            case 9:
                // The boolean is boxed to fit the Object return type.
                return Boolean.valueOf(comms.startComms0());
            default:
                // Unknown codes, including zero and negatives, do nothing and return null, just
                // like the void operations.
                return null;
        }
    }

}
