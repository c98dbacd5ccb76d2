// Stand-in for the management agent's library (com.zalnoren.mbsa), which can't be had here.
// Holds only what the framework's Comms3Impl uses.
package com.zalnoren.mbsa.core;

/**
 * A component of the management agent.
 */
public interface Base {

    /** Releases the component. */
    void dispose();
}
