// Stand-in for the management agent's library (com.zalnoren.mbsa), which can't be had here.
// Holds only what the framework's Comms3Impl uses.
package com.zalnoren.mbsa.targetmanager;

/**
 * Address of a target, filled by {@link TargetManager#findTarget}.
 */
public class TargetInfo {

    public TargetInfo() {
    }
}
