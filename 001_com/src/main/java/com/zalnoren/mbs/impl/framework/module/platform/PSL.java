/*
 * Turns each platform state change into one of three actions, chosen by the type given at
 * construction. Type 0 ends the state with lastSID, type 1 sends a service event, and type 2
 * forwards the converted state to BackupAdminAccess. Any other type does nothing.
 */
package com.zalnoren.mbs.impl.framework.module.platform;

import com.zalnoren.mbs.impl.framework.module.backupadmin.BackupAdminAccess;
import com.zalnoren.mbs.services.platform.PlatformStateListener;

class PSL implements PlatformStateListener
{
    PlatformStateImpl platformState;
    
    int type;
    
    int lastSID = 0;
    
    PSL(PlatformStateImpl ps, int type)
    {
        this.platformState = ps;
        this.type = type;
    }
    
    public long getTimeout(int state)
    {
        // Only a type 2 listener asks for time, 900000 (15 × 60 × 1000) while restoring or backing
        // up, and every other case returns 0.
        return (type == 2)
            && ((state == PlatformStateImpl.RESTORING_I) || (state == PlatformStateImpl.BACKUPING_I)) ? 15 * 60 * 1000
                : 0;
    }
    
    public void stateChanged(int state)
    {
        switch (type)
        {
            case 0:
                platformState.endState(lastSID);
                break;
            case 1:
                platformState.sendServiceEvent();
                break;
            case 2:
                BackupAdminAccess.platformStateChanged(PlatformStateImpl.getState(state));
                break;
            default:
                break;
        }
        
    }
}
