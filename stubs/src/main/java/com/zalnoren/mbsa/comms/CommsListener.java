// Stand-in for the management agent's library (com.zalnoren.mbsa), which can't be had here.
// Holds only what the framework's Comms3Impl uses.
package com.zalnoren.mbsa.comms;

import com.zalnoren.mbsa.targetmanager.TargetID;

/**
 * Receives the messages sent to a bound module.
 */
public interface CommsListener {

    /**
     * @param responseId passed to {@link Comms#complete} to answer the message
     */
    void process(TargetID sender, CommsMessage msg, int responseId);
}
