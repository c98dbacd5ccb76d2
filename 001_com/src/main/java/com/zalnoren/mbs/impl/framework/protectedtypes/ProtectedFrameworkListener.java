/*
 * Wraps a framework listener and does nothing when the wrapped listener is null. While the event
 * is delivered, the current thread's mark is cleared, and it is set again afterwards only if it
 * had been set before.
 */
package com.zalnoren.mbs.impl.framework.protectedtypes;

import com.zalnoren.mbs.impl.framework.PrivThManagerImpl;

import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;

public class ProtectedFrameworkListener implements FrameworkListener {

    private FrameworkListener listener;

    public ProtectedFrameworkListener(FrameworkListener listener){
        this.listener = listener;
    }

    @Override
    public void frameworkEvent(FrameworkEvent event) {
        if (listener == null) {
            return;
        }
        // unmark reports whether a mark was set. The finally block restores it even when the
        // listener throws.
        boolean unmark = PrivThManagerImpl.unmark();
        try {
            listener.frameworkEvent(event);
        } finally {
            if (unmark) {
                PrivThManagerImpl.mark();
            }
        }
    }
}
