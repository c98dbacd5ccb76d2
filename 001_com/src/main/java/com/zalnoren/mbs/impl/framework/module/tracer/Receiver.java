package com.zalnoren.mbs.impl.framework.module.tracer;

import com.zalnoren.mbs.impl.framework.Framework;

import java.io.InputStream;
import java.util.Dictionary;

import org.osgi.framework.Bundle;

/**
 * This is thread executes in a loop receiving commands from external client.
 * The possible command are:
 * START_TRACE - to start transferring traces to client.
 * STOP_TRACE  - to pause transferring traces to client but the client
 *               should have connection, so when START_TRACE commend is
 *               received the traces should be instantly sent to client;
 * GET_MAP     - to get source map. A map contains the .INI files console
 *               flags that describe what traces should or not be generated
 *               in each one of the Bundles.
 */
public final class Receiver extends Thread {
    /**
     * Creates the thread for command listening.
     *
     */
    Receiver(String name) {
        super(name);
    }

    /**
     * Command buffer for blocking reading from the client connection.
     */
    private byte[] buf = new byte[9];

    private static boolean debug = Framework.getBoolean("mbs.tracer.receiver.debug");

    /**
     * Starts the tracing for all tracers including fwtracer and framework one
     */
    private void startTrace() {
         // Bit 2 turns tracing on. The sender is woken only when its bit 8 is set, since only then
         // is it inside wait().
         synchronized (TraceFactory.processor) {
            TraceFactory.processor.state |= 0x02;
            if ((TraceFactory.processor.state & 8) != 0) {
                TraceFactory.processor.notifyAll();
            }
         }
    }

    /**
     * Stops the tracing for all tracers including fwtracer and framework one
     */
    private void stopTrace() {
        // 253 clears only bit 2. The connection stays open, so START_TRACE resumes sending at
        // once.
        synchronized (TraceFactory.processor) {
            TraceFactory.processor.state &= 253; //clear tracing on flag
            if ((TraceFactory.processor.state & 8) != 0) {
                TraceFactory.processor.notifyAll();
            }
         }
    }

    /**
     * Sends the source map (the tracer resource) of the given source to the
     * client, if such a resource is found.
     */
    private void getMap(long source) {
        if (debug) {
            System.out.println("[Receiver] GET_MAP : " + source);
        }

        String iniVersion = null;
        String bundleName = null;
        InputStream is = null;

// framework tracer
        if (source == 0) {
            // Source 0 stands for the framework itself, and its map is read through the system
            // class loader.
            iniVersion = TraceFactory.systemIniVersion;
            bundleName = "System Bundle";
            is = ClassLoader.getSystemResourceAsStream("fwtracer.ini");
        } else {
            Bundle bundle = TraceFactory.bc.getBundle(source);
            if (bundle != null) {
                Dictionary manifestHeaders = bundle.getHeaders("");
                String tracerTag = (String) manifestHeaders.get("Tracer-Resource");
                if (tracerTag != null) {
                    // The Tracer-Resource header is read as name;...=version. For example
                    // "trace.ini; version=2" gives the resource "trace.ini" and version "2".
                    // Without a ';' and a later '=' no map is sent.
                    int index = tracerTag.indexOf(";");
                    if (index != -1) {
                        String tracerName = tracerTag.substring(0, index).trim();
                        index = tracerTag.indexOf("=", index);
                        if (index != -1) {
                            iniVersion = tracerTag.substring(index + 1).trim();
                            is = Framework.fwAccess.getResource(bundle, tracerName);
                            if (is != null) {
                                // The bundle name is looked up only once the resource was found,
                                // and a missing header becomes "Unknown".
                                bundleName = (String) manifestHeaders.get("Bundle-Name");
                                if (bundleName == null) {
                                    bundleName = "Unknown";
                                }
                            }
                        }                        
                    }
                }
            }
        }
        if(debug)
        System.out.println("**** InputStream to "+ source+ " is "+is);
        // When no resource is found, nothing is sent back to the client for this request.
        if (is != null) {
            try {
                // Send errors are dropped here; a broken connection shows up at the next
                // receiveCommand.
                TraceFactory.sendSourceMap(source, iniVersion, bundleName, is);
            } catch (Exception e) {
            }
        }

    }

    /**
     * This method starts the run method for this thread.
     * receives commands from external client over socket or serial connection.
     * See more about possible commands and their meaning in this class'
     * comments.
     *
     */
    public void run() {
        //if waitClient was not active wait for first client here
        if (!TraceFactory.waitClient) {
            // With waitClient set, TraceFactory has already accepted the first client before
            // starting this thread.
            acceptClient();
        }
        while (true) {
            boolean go = false;

            //-------------------check for termination and connection state
            synchronized (TraceFactory.processor) {
                // Bit 16 is the stop request set by ungetService.
                if ((TraceFactory.processor.state & 16) != 0) {
                    if (debug) {
                        System.out.println("[Receiver] wait for client ... END");
                    }
                    return;
                }

                // The state is copied under the lock and the blocking read is done outside it, so
                // other threads can change state while this thread waits for input.
                go = (TraceFactory.processor.state & 1) != 0;
            }
            try {
                if (go) {
                    //----------------------read the data that arrived from the client
                    int index = 0;
                    // Only the first byte is read unless it is GET_MAP. For other commands the
                    // rest of buf keeps bytes of an earlier command and is not used.
                    TraceFactory.logger.receiveCommand(buf);
                    long value = 0;
                    int cmdCode = buf[index];
                    if (debug) {
                        System.out.println("[Receiver] received command: " + cmdCode);
                    }
                    switch (cmdCode) {
                        case TraceFactory.START_TRACE:
                            //start tracing
                            startTrace();
                            break;
                        case TraceFactory.STOP_TRACE:
                            //stop tracing
                            stopTrace();
                            break;
                        case TraceFactory.GET_MAP:
                            //get map
                            index++;
                            // The source id follows as eight little-endian bytes. For example 05
                            // 00 00 00 00 00 00 00 gives 5.
                            value = buf[index++] & 0xFF;
                            value |= ((long) (buf[index++] & 0xFF)) << 8;
                            value |= ((long) (buf[index++] & 0xFF)) << 16;
                            value |= ((long) (buf[index++] & 0xFF)) << 24;
                            value |= ((long) (buf[index++] & 0xFF)) << 32;
                            value |= ((long) (buf[index++] & 0xFF)) << 40;
                            value |= ((long) (buf[index++] & 0xFF)) << 48;
                            value |= ((long) (buf[index] & 0xFF)) << 56;
                            getMap(value);
                            break;
                        // Unknown codes are ignored and the next command is read.
                        default:
                            break;
                    }
                } else {
                    //obtain the connection
                    acceptClient();
                }
            } catch (Exception e) {
                if (debug) {
                    System.out.println("[Receiver] error: " + e.getMessage());
                }

                // Any failure, including a closed connection, clears bits 1 and 2. The next pass
                // then accepts a new client, and the sender goes back to waiting.
                synchronized (TraceFactory.processor) {
                    TraceFactory.processor.state &= 254; //clear connectivity
                    TraceFactory.processor.state &= 253; //clear tracing on flag
                    if ((TraceFactory.processor.state & 8) != 0) {
                        TraceFactory.processor.notifyAll();
                    }
                }
            }
        }
    }

    /**
     * accept new client. Set state to CONNECTED
     */
    private void acceptClient() {
        // Blocks until a client connects or the logger is destroyed.
        TraceFactory.logger.acceptClient();

        boolean sendInfos = false;
        synchronized (TraceFactory.processor) {
            // Bit 16 means shutdown, and no infos are sent then.
            if ((TraceFactory.processor.state & 16) != 0) {
                return;
            }

            // Bit 1 is set by the logger on accept, so it stays clear when accepting ended without
            // a client.
            sendInfos = (TraceFactory.processor.state & 1) != 0;
        }

        if (sendInfos) {
            // Source infos are sent outside the lock because they write to the connection.
            TraceFactory.sendSourceInfos();
        }
    }
}
