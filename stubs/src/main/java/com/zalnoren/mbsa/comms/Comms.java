// Stand-in for the management agent's library (com.zalnoren.mbsa), which can't be had here.
// Holds only what the framework's Comms3Impl uses.
package com.zalnoren.mbsa.comms;

import com.zalnoren.mbsa.core.Base;
import com.zalnoren.mbsa.targetmanager.TargetID;
import com.zalnoren.mbsa.targetmanager.TargetInfo;

/**
 * Message transport of the management agent. Every method returns 0 on success, an error code
 * otherwise.
 */
public interface Comms extends Base {

    int bind(String moduleId, CommsListener listener);

    /** Fills out with the target id of this side of the given transport. */
    int getTargetID(String transportId, TargetID out);

    int postMessage(TargetInfo target, CommsMessage msg, long timeout, int flags, Object callback);

    int complete(int responseId, CommsMessage response);
}
