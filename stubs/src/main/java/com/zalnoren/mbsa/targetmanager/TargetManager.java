// Stand-in for the management agent's library (com.zalnoren.mbsa), which can't be had here.
// Holds only what the framework's Comms3Impl uses.
package com.zalnoren.mbsa.targetmanager;

import com.zalnoren.mbsa.core.Base;

/**
 * Directory of the known targets.
 */
public interface TargetManager extends Base {

    /** Fills out with the address of the target; returns 0 if the target is known. */
    int findTarget(TargetID id, TargetInfo out);
}
