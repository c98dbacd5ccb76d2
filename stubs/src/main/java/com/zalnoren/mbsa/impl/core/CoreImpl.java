// Stand-in for the management agent's library (com.zalnoren.mbsa), which can't be had here.
// Holds only what the framework's Comms3Impl uses. The real core hands out the agent's components
// (transport, target manager) by id; none of them exists here, so this core knows no id and the
// framework's comms3 module reports that it can't get its Comms and stays off.
package com.zalnoren.mbsa.impl.core;

/**
 * Registry of the management agent's components.
 */
public class CoreImpl {

    public CoreImpl() {
    }

    /** Returns the component with the given id, or null if there is none. */
    public Object getInstance(String id) {
        return null;
    }

    public void dispose() {
    }
}
