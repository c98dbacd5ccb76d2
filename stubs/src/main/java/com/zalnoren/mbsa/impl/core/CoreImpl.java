// Stand-in for the management agent's library (com.zalnoren.mbsa), which can't be had here.
// Holds only what the framework's Comms3Impl uses. The real core reaches the agent over a
// transport; this one links this process to one agent in the same JVM: the agent is target
// com.zalnoren.mbsa#1 and this side com.zalnoren.mbs#1. It hands out a Comms that keeps what is
// sent to the agent and a TargetManager that knows the agent, under the ids Comms3Impl asks for
// by default.
package com.zalnoren.mbsa.impl.core;

import com.zalnoren.mbsa.core.Core;
import com.zalnoren.mbsa.impl.comms.CommsImpl;
import com.zalnoren.mbsa.impl.targetmanager.TargetManagerImpl;
import com.zalnoren.mbsa.targetmanager.TargetID;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of the management agent's components.
 */
public class CoreImpl implements Core {

    private final Map<String, Object> components = new HashMap<String, Object>();

    public CoreImpl() {
        TargetID agent = new TargetID("com.zalnoren.mbsa", 1);
        components.put("com.zalnoren.mbsa.comms", new CommsImpl(new TargetID("com.zalnoren.mbs", 1), agent));
        components.put("com.zalnoren.mbsa.targetmanager.comms", new TargetManagerImpl(agent));
    }

    /** Returns the component with the given id, or null if there is none. */
    public synchronized Object getInstance(String id) {
        return components.get(id);
    }

    public synchronized void dispose() {
        components.clear();
    }
}
