// Stand-in for the management agent's library (com.zalnoren.mbsa), which can't be had here.
// Holds only what the framework's Comms3Impl uses: a directory of the targets this process can
// reach, which here is the agent alone (see CoreImpl).
package com.zalnoren.mbsa.impl.targetmanager;

import com.zalnoren.mbsa.targetmanager.TargetID;
import com.zalnoren.mbsa.targetmanager.TargetInfo;
import com.zalnoren.mbsa.targetmanager.TargetManager;

/**
 * Directory of the known targets.
 */
public class TargetManagerImpl implements TargetManager {

    private TargetID[] targets;

    public TargetManagerImpl(TargetID... targets) {
        this.targets = targets;
    }

    /** Fills out with the address of the target; returns 0 if the target is known, -1 if not. */
    public synchronized int findTarget(TargetID id, TargetInfo out) {
        for (TargetID t : targets) {
            if (t.toString().equals(id.toString())) {
                out.setTarget(t);
                return 0;
            }
        }
        return -1;
    }

    public synchronized void dispose() {
        targets = new TargetID[0];
    }
}
