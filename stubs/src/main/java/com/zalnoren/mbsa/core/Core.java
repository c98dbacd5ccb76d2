// Stand-in for the management agent's library (com.zalnoren.mbsa), which can't be had here.
// Holds only what the framework's Comms3Impl uses: the type it registers its core under.
package com.zalnoren.mbsa.core;

/**
 * Registry of the management agent's components.
 */
public interface Core extends Base {

    /** Returns the component with the given id, or null if there is none. */
    Object getInstance(String id);
}
