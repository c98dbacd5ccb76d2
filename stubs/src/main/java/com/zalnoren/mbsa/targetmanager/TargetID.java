// Stand-in for the management agent's library (com.zalnoren.mbsa), which can't be had here.
// Holds only what the framework's Comms3Impl uses.
package com.zalnoren.mbsa.targetmanager;

/**
 * Identity of a target: its type and instance number.
 */
public class TargetID {

    private String targetType;
    private int instanceNumber;

    /** An empty id, to be filled by the library. */
    public TargetID() {
    }

    public TargetID(String targetType, int instanceNumber) {
        this.targetType = targetType;
        this.instanceNumber = instanceNumber;
    }

    public String getTargetType() {
        return targetType;
    }

    public int getInstanceNumber() {
        return instanceNumber;
    }

    /** Makes this id the same as the given one. */
    public void set(TargetID id) {
        targetType = id.targetType;
        instanceNumber = id.instanceNumber;
    }

    public String toString() {
        return targetType + "#" + instanceNumber;
    }
}
