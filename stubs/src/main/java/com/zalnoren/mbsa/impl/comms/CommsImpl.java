// Stand-in for the management agent's library (com.zalnoren.mbsa), which can't be had here.
// Holds only what the framework's Comms3Impl uses. The real Comms carries messages over a
// transport; this one keeps, in order, what is posted, and delivers a message from the agent
// (deliver) to the listener bound to its module, giving back what the listener completed it with.
package com.zalnoren.mbsa.impl.comms;

import com.zalnoren.mbsa.comms.Comms;
import com.zalnoren.mbsa.comms.CommsListener;
import com.zalnoren.mbsa.comms.CommsMessage;
import com.zalnoren.mbsa.targetmanager.TargetID;
import com.zalnoren.mbsa.targetmanager.TargetInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Message transport between this process and the agent.
 */
public class CommsImpl implements Comms {

    /** What was posted, in order: "target message". */
    public final List<String> sent = new CopyOnWriteArrayList<String>();

    private final TargetID self;
    private final TargetID agent;
    private final Map<String, CommsListener> listeners = new HashMap<String, CommsListener>();
    private final Map<Integer, CommsMessage> responses = new HashMap<Integer, CommsMessage>();
    private int lastResponseId;

    /**
     * @param self this side's target
     * @param agent the target that delivered messages come from
     */
    public CommsImpl(TargetID self, TargetID agent) {
        this.self = self;
        this.agent = agent;
    }

    public synchronized int bind(String moduleId, CommsListener listener) {
        listeners.put(moduleId, listener);
        return 0;
    }

    /** This side has the same target id on every transport. */
    public int getTargetID(String transportId, TargetID out) {
        out.set(self);
        return 0;
    }

    public int postMessage(TargetInfo target, CommsMessage msg, long timeout, int flags, Object callback) {
        sent.add(target + " " + msg);
        return 0;
    }

    public synchronized int complete(int responseId, CommsMessage response) {
        responses.put(responseId, response);
        return 0;
    }

    /**
     * Delivers a message from the agent to the listener bound to moduleId. Returns the response the
     * listener completed it with while processing, or null if there is none (or no listener).
     */
    public CommsMessage deliver(String moduleId, int action, byte[] data) {
        CommsListener listener;
        int responseId;
        synchronized (this) {
            listener = listeners.get(moduleId);
            responseId = ++lastResponseId;
        }
        if (listener == null) {
            return null;
        }
        listener.process(agent, new CommsMessage(moduleId, action, data, null), responseId);
        synchronized (this) {
            return responses.remove(responseId);
        }
    }

    public synchronized void dispose() {
        listeners.clear();
    }
}
