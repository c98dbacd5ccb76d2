/*
 * Declares a single timeout callback that returns a boolean.
 */
package com.zalnoren.mbs.framework.event;

public interface SystemListener {

    public boolean timeoutOccured();
}
