// Stand-in for the management agent's library (com.zalnoren.mbsa), which can't be had here.
// Holds only what the framework's Comms3Impl uses.
package com.zalnoren.mbsa.comms;

/**
 * A message for a module of a target: an action code and its payload.
 */
public class CommsMessage {

    private final String moduleId;
    private final int action;
    private final byte[] data;

    /** An empty message, used as a plain response. */
    public CommsMessage() {
        this(null, 0, null, null);
    }

    public CommsMessage(String moduleId, int action, byte[] data, Object extra) {
        this.moduleId = moduleId;
        this.action = action;
        this.data = data;
    }

    /** The action code. */
    public int getMessageInt() {
        return action;
    }

    public String toString() {
        return "CommsMessage[" + moduleId + ", " + action + ", " + (data == null ? 0 : data.length) + " bytes]";
    }
}
