package com.zalnoren.mbs.impl.framework.module.tracer;

import com.zalnoren.mbs.impl.framework.Framework;

import java.util.Enumeration;

/**
 * This thread class checks all registered Tracers if there are remote traces
 * that have to be processed, and if there is a connection to a remote client.
 * If there are and a registered Tracers has instances that have locally stored
 * remote traces, they will be sent over the connection and deleted locally.
 */
public final class Processor extends Thread {
    /**
     * State bit flags: 1 - client connected, 2 - tracing on, 4 - reset,
     * 8 - waiting, 16 - stopped.
     */
    byte state = 0;

    private static boolean debug = Framework.getBoolean("mbs.tracer.sender.debug");

    /**
     * Creates a Processor.
     */
    Processor(String name) {
        super(name);
    }

    /**
     * Counts outer passes. The reset check runs every second pass and looks only at the send pass
     * just before it.
     */
    byte iterations = 0;

    /**
     * This method starts the run method for this thread.
     * This thread checks all registered Tracers if there are remote traces
     * that have to be processed, and if there is a connection to a remote client.
     * If there are and a registered Tracers has instances that have locally stored
     * remote traces, they will be sent over the connection and deleted locally.
     *
     */
    public void run() {
            // picked records whether the previous send pass took any log. It is declared outside
            // the loop so the reset check can still read it on the next pass.
            boolean picked = false;
        while (true) {
            synchronized (this) {
                //If there was nothing done in 2 iterations, reset tracers.
                if (iterations == 2) {
                    // Bit 4 keeps the inner loop waiting instead of sending, and nothing in this
                    // class clears it.
                    if (!picked) {
                        //reset the tracers.
                        state |= 4;
                    }
                    iterations = 0;
                }
                iterations++;

                while (true) {
                    if (debug) {
                        System.out.println("[Processor]: In inner cycle " + state);
                    }

                    //If the fwtracer module is stopped.
                    if ((state & 16) != 0 && ((state & 4) != 0 || (state & 1) == 0)) {
                        // A stop request ends the thread only when a reset is pending or no client
                        // is connected. With a client connected the thread keeps sending while
                        // tracing is on.
                        return;
                    }

                    //send logs only if connected, tracing is on and no reset is pending
                    if ((state & 3) == 3 && (state & 4) == 0) {
                        break;
                    }

                    //before sleeping set that it is sleeping
                    state |= 8;
                    // Bit 8 is set before waiting because the other threads call notifyAll only
                    // when it is set. The loop re-checks state after every wake-up.
                    try {
                        wait();
                    } catch (Exception e) {
                    }
                    // 247 keeps every bit except 8.
                    state &= 247; //clear waiting flag
                }       //end of inner cycle
            }

            if (debug) {
                System.out.println("[Processor]: Going to send message to tracer gui client");
            }
            // Sending happens outside the lock, so threads changing state are not held up by
            // socket writes.
            picked = false;
            // Any failure ends this pass silently, and the next outer iteration re-checks state.
            try {
                byte[] log = null;
                // Framework traces are drained before those of the bundles.
                while ((log = TraceFactory.frameworkServiceObject.getLog()) != null) {
                    picked = true;
                    TraceFactory.logger.sendLogSynch(log);
                }

                // The table lock is held for the whole enumeration, so getService and ungetService
                // cannot add or remove entries meanwhile.
                synchronized (TraceFactory.serviceObjects) {
                    Enumeration enumTracerServices = TraceFactory.serviceObjects.keys();
                    TraceServiceImpl next;
                    while (enumTracerServices.hasMoreElements()) {
                        next = (TraceServiceImpl) TraceFactory.serviceObjects.get(enumTracerServices.nextElement());
                        while ((log = next.getLog()) != null) {
                            picked = true;
                            TraceFactory.logger.sendLogSynch(log);
                        }
                    }
                }
            } catch (Exception exc) {
            }
        } 
    }

}
