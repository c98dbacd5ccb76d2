// Stand-in for the management agent's library (com.zalnoren.mbsa), which can't be had here.
// Holds only what the framework's Comms3Impl uses.
package com.zalnoren.mbsa.targetmanager;

/**
 * Address of a target, filled by {@link TargetManager#findTarget}.
 */
public class TargetInfo {

    private TargetID target;

    public TargetInfo() {
    }

    /** Makes this the address of the given target (in this process, the target's id is its address). */
    public void setTarget(TargetID target) {
        this.target = target;
    }

    public String toString() {
        return String.valueOf(target);
    }
}
