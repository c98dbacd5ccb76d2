/*
 * A one-shot latch: await returns once signal has been called or the timeout runs out, and it
 * resumes waiting after an interrupt.
 */
package com.zalnoren.mbs.impl.framework;

import com.zalnoren.util.time.Time;

class LockObj {
    private boolean notified = false;

    synchronized void await(long timeout) {
        long startAt;
        while (timeout > 0 && !notified) {
            startAt = Time.getTick();
            try {
                wait(timeout);
            } catch (InterruptedException e) {
                // do nothing
            }
            // Each wakeup costs an extra 10, so repeated early wakeups still wear the timeout
            // down.
            timeout -= Time.getTick() - startAt + 10;
        }
    }

    synchronized void signal() {
        notified = true;
        notifyAll();
    }
}
