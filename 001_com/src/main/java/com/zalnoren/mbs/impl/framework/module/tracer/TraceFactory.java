package com.zalnoren.mbs.impl.framework.module.tracer;

import com.zalnoren.mbs.framework.tracer.TraceRemoteLogger;
import com.zalnoren.mbs.impl.framework.Framework;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;

/**
 * Common code for creating service object for all registered Bundles
 * and new registered and no longer used Bundles.
 * Constant and variable fields are also declared here.
 */
public final class TraceFactory implements ServiceFactory {
    /**
     * Bundle context for using with every new Bundle registered, or freed.
     */
    static BundleContext bc;

    /**
     * Storing and maintenance of the connection between the platform
     * and client.
     */
    static TraceRemoteLogger logger;

    /**
     * Thread for processing remote tracer data and sending it
     * to the external client.
     */
    static Processor processor;

    /**
     * Thread for receiving commands from external client.
     */
    static Receiver receiver;

    /**
    * Flag indicating the Fwtracer is allowed to wait remote client
    */
   static boolean waitClient = Framework.getBoolean("mbs.tracer.waitclient");

   /**
    * Replaced by the mbs.tracer.asynchmsgcount property when it parses as an integer; otherwise
    * 100 stays.
    */
   static int MESSAGES_IN_QUEUE = 100;
    /**
     * Possible commands that could arrive from client:
     * GET_MAP - to get the source map of a source.
     */
    static final byte GET_MAP = 0;
    /**
     * Possible commands that could arrive from client:
     * START_TRACE - to start transferring traces to client.
     */
    static final byte START_TRACE = 1;
    /**
     * Possible commands that could arrive from client:
     * STOP_TRACE  - to pause trnasferring traces to client but the client
     * should have connection, so when START_TRACE commend is received
     * the traces should be instantly send to client;
     */
    static final byte STOP_TRACE = 2;
    /**
     * Hashtable containing the service object of every  Bundle that has own
     * logger (ie registered it's TraceService object)
     */
    static Hashtable serviceObjects = new Hashtable(20, 1.0f);

    /**
     * Trace service object  that should be used for log framework supplied traces
     */
    static TraceServiceImpl frameworkServiceObject = null;

    /**
     * Flag to enable debugging.
     */
    public static boolean debug = Framework.getBoolean("mbs.tracer.debug");

    /**
     * iniVersion of framework
     */
    static String systemIniVersion = Framework.sysprops.getProperty("mbs.iniversion", "1");

    /**
     * Constructor.
     */
    public TraceFactory(BundleContext bundleContext) {
        // The bundle context is static, so a later instance replaces it for all code in this
        // package.
        bc = bundleContext;

        // The transport class needs a public no-argument constructor and must implement
        // TraceRemoteLogger. Any failure here calls Framework.exit.
        String classname = Framework.sysprops.getProperty("mbs.tracer.transport",
                "com.zalnoren.mbs.impl.framework.module.tracer.TCPLogger");

        Object inst;

        try {
            Class clazz = Class.forName(classname);

            inst = clazz.newInstance();
            if (inst instanceof TraceRemoteLogger) {
                logger =  (TraceRemoteLogger)inst;
            }
            else {
                System.out.println("[fw.tracer.Tracer.init] - transport class "+classname+(
                        "not an instance of TraceRemoteLogger\r\nFramework start aborted!"));

                Framework.exit(0, "Framework start aborted!", null, true);
            }
        } catch (ClassNotFoundException cnfe) {
            System.out.println("[fw.tracer.Tracer.init] - transport class not found");
            cnfe.printStackTrace();
            System.out.println("Framework start aborted!");
            Framework.exit(0, "Framework start aborted!", cnfe, true);
        } catch (Exception e) {
            System.out.println("[fw.tracer.Tracer.init] - transport class no instance can be created");
            e.printStackTrace();
            System.out.println("Framework start aborted!");
            Framework.exit(0, "Framework start aborted!", e, true);
        }

        String value = Framework.sysprops.getProperty("mbs.tracer.asynchmsgcount");
        if (value != null) {
            try {
                MESSAGES_IN_QUEUE = Integer.parseInt(value);
            } catch (Exception e) {
                //do nothing;
            }
        }


        // The sender must exist before accepting a client, because the logger synchronizes on it
        // and sets its bit 1.
        processor = new Processor("Tracer Sender Thread");
        processor.start();

        if (debug)
            System.out.println("[TraceFactory]: State before accepting client is " + processor.state);

        //if wait for client flag is on block here until client is connected
        if (waitClient)
            logger.acceptClient();

        if (debug)
            System.out.println("[TraceFactory]: State after accepting client is " + processor.state);

        // The receiver starts last. When waitClient is set a client is already connected, and it
        // goes straight to reading commands.
        receiver = new Receiver("Tracer Receiver Thread");
        receiver.start();
    }

    /**
     * Makes the system bundle's info go out once per factory, before the first bundle info sent
     * from getService.
     */
    private boolean sysInfoSent = false;

    /**
     * This function is called whenever a Bundle wants to obtain service object.
     * A service object for this bundle will be created and bundle's service
     * object will be added to the serviceObjects's hashtable.
     *
     * @param b is the instance of the bundle whose service object is created.
     * @param reg is the appropriate service registration.
     */
    public Object getService(Bundle b, ServiceRegistration reg) {
        TraceServiceImpl ts = null;
        if (debug) System.out.println("[TraceFactory] In getService() for " + b + " *****");

        //if it is the valid framework instance
        if (b == null && reg == null) {
            // Both arguments null mark the framework's own request. Its service uses source 0 and
            // is kept out of serviceObjects.
            ts = new TraceServiceImpl(0);
            frameworkServiceObject = ts;
        }
        else {
            ts = new TraceServiceImpl(b.getBundleId());
            // Stored before the connection check, so a client connecting now still gets this
            // bundle through sendSourceInfos.
            serviceObjects.put(b, ts);

            boolean clientAvailable = false;
            // Only bit 1 is read under the lock; the sends below happen outside it.
            synchronized (processor) {
                clientAvailable = (processor.state & 1) != 0;
            }
            //if client is available send headers
            if (clientAvailable) {
                //send 0-Framework tracer info
                synchronized (this) {
                    if (!sysInfoSent) {
                        sendSourceInfo(Framework.systemBundle);
                        sysInfoSent = true;
                    }
                }

                //send the concrete bundle info
                sendSourceInfo(b);
            }
        }
        return ts;
    }

    /**
    * Callback from the framework when this TraceService if no longer used
    * frees the information from serviceObjects's Hashtable for this bundle
    *
    * @param b Bundle currently holding the service.
    * @param reg ServiceRegistration object of this service.
    * @param service instance of TraceService service for this Bundle.
    */
    public void ungetService(Bundle b, ServiceRegistration reg, Object service) {
        if (debug) System.out.println("[TraceFactory] In ungetService() for " + b + " *****");

        //if it is the valid framework instance
        if (b == null && reg == null && service == null) {
            // All arguments null mean the tracer itself is stopping.
            if (debug)
                System.out.println("[TraceFactory] stopping tracer service ...");
            //signal threads to terminate
            synchronized (processor) {
                    // Bit 16 asks both threads to end, and the sender is woken if it is waiting.
                    processor.state |= 0x10;
                    if ((processor.state & 8) != 0)
                        processor.notifyAll();
            }

            //transport layer should be stoped
            if (logger != null) {
                try {
                    // The sender is joined before the transport is destroyed. destroy then
                    // unblocks the receiver, which fails its read, sees bit 16 and returns.
                    processor.join();
                } catch(Exception e){
                }
                logger.destroy();
                logger = null;
            }
        } else {
            serviceObjects.remove(b);
        }
    }



    /**
     * Send a SOURCE_MAP_BEGIN(source, iniVersion) followed by SOURCE_MAP_PARTs
     * with the content of the stream and a terminating empty SOURCE_MAP_PART
     */
    static void sendSourceMap(long source, String iniVersion, String bundleName, InputStream is) throws IOException {
        // SOURCE_MAP_BEGIN layout: one byte 192, the source as eight little-endian bytes, then
        // iniVersion and bundleName as length-prefixed strings.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        //send SOURCE_MAP_BEGIN
        final int SOURCE_MAP_MASK = 192;
        bos.write((byte)(SOURCE_MAP_MASK & 255));
        writeLong(bos, source);
        writeString(bos, iniVersion);
        writeString(bos, bundleName);
        bos.flush();

        byte[] log = bos.toByteArray();
        logger.sendLogSynch(log);

        if(debug)
            System.out.println("[TraceFactory] GET_MAP : " + source + " ... SOURCE_MAP_BEGIN sent");


        //send SOURCE_MAP_PART
        sendFile(source, is);
    }

    /**
     * Sends the content of the stream as SOURCE_MAP_PARTs, followed by
     * an empty part.
     */
    static void sendFile(long source, InputStream in) throws IOException {
        if(debug)
            System.out.println("[TraceFactory] sendFile ...");

        // Each part carries at most 1021 bytes: 1024 minus a three-byte header of type 64 and a
        // two-byte little-endian length.
        int bufLength = 1024;
        byte[] buf    = new byte[bufLength];

        int index = 0;
        buf[index++] = 64;                        // SOURCE_MAP_PART
        buf[index++] = 0;                         // SOURCE_MAP_PART_SIZE (0)
        buf[index++] = 0;                         // SOURCE_MAP_PART_SIZE (1)

        int partBeginIndex = index;

        int partLength = 0;
        // Reading stops when read returns 0 or -1, and the stream is not closed here.
        while ((partLength = in.read(buf, partBeginIndex, bufLength - partBeginIndex)) > 0) {
            int pLen = partLength;

            // For example, a full part of 1021 bytes gets the length bytes FD 03.
            buf[partBeginIndex - 2] = ((byte)(pLen & 0x00FF));
            pLen >>= 8;
            buf[partBeginIndex - 1] = ((byte)(pLen & 0x00FF));

            int len = partBeginIndex + partLength;
            logger.sendLogSynch(buf, 0, len);

            if(debug)
                System.out.println("[TraceFactory] SOURCE_MAP_PART : " + source + " sent (" + partLength+ ")");
        }

        // A part of length 0 tells the client the map is complete. It is sent even when the stream
        // was empty.
        int pLen = 0;
        buf[partBeginIndex - 2] = ((byte)(pLen & 0x00FF));
        pLen >>= 8;
        buf[partBeginIndex - 1] = ((byte)(pLen & 0x00FF));
        
        logger.sendLogSynch(buf, 0, partBeginIndex);

        if(debug)
            System.out.println("[TraceFactory] SOURCE_MAP_PART : " + source + " sent (" + 0 + ")");
    }

    /**
     * Missing Bundle-Name and Bundle-Category headers get defaults that differ for the system
     * bundle.
     */
    static void sendSourceInfo(Bundle b) {
        long source = b.getBundleId();

        Dictionary manifestHeaders = b.getHeaders("");
        String bundleName = (String) manifestHeaders.get("Bundle-Name");
        String category   = (String) manifestHeaders.get("Bundle-Category");
        String tracerTag  = (String) manifestHeaders.get("Tracer-Resource");

        if(bundleName == null) {
            bundleName = b == Framework.systemBundle? "System Bundle" : "Unknown";
        }

        if(category == null) {
            category = b == Framework.systemBundle? "System" : "Unknown";
        }

        sendSourceInfo(source, bundleName, getTracerVersion(tracerTag), category);
    }

    /**
     * Takes the text after the first '=' that follows the first ';', trimmed, so "x.ini; v=3"
     * gives "3". Returns "Unknown" when either sign is missing.
     */
    private static final String getTracerVersion(String tracerTag) {
        String iniVersion = null;

        if(tracerTag != null) {
            int index = tracerTag.indexOf(";");
            if(index != -1) {
                index = tracerTag.indexOf("=", index);
                if(index != -1) {
                    iniVersion = tracerTag.substring(index + 1);
                }
            }
        }

        if(iniVersion == null) {
            iniVersion = "Unknown";
        } else {
            iniVersion = iniVersion.trim();
        }

        return iniVersion;
    }

    /**
     * SOURCE_INF layout: byte 128, the source as eight little-endian bytes, then iniVersion,
     * bundleName and category as length-prefixed strings. Failures are swallowed so the caller is
     * not affected.
     */
    static void sendSourceInfo(long source, String bundleName, String iniVersion, String category) {
       try {
            if(debug)
                System.out.println("[TraceFactory] sendSourceInfo: " + source + " " + bundleName + " " + iniVersion);

            ByteArrayOutputStream bos = new ByteArrayOutputStream(128);
            final int SOURCE_INF_MASK = 128;
            bos.write((byte)(SOURCE_INF_MASK & 255));
            writeLong(bos, source);
            writeString(bos, iniVersion);
            writeString(bos, bundleName);
            writeString(bos, category);
            bos.flush();

            byte[] log = bos.toByteArray();
            logger.sendLogSynch(log);
        } catch (Exception ie) {
            if (debug) {
                System.out.println("[TraceFactory] sendSourceInfo FAILED!");
            }
        }
    }

    /**
     * The system bundle goes first, then every bundle holding a service. The table lock keeps the
     * enumeration consistent.
     */
    static void sendSourceInfos() {
        if (debug) {
            System.out.println("[TraceFactory] sendSourceInfos");
        }

        try {
            sendSourceInfo(Framework.systemBundle);

            synchronized (serviceObjects) {
                Enumeration e = serviceObjects.keys();
                Bundle bundle;
                while (e.hasMoreElements()) {
                    bundle = (Bundle) e.nextElement();
                    sendSourceInfo(bundle);
                }
            }
        } catch (Exception ie) {
            if (debug) {
                ie.printStackTrace();
                System.out.println("[TraceFactory] sendSourceInfos FAILED!");
            }
        }
    }

    static void writeInt(ByteArrayOutputStream bos, int value) {
        bos.write((byte) (value & 0x0ff));
        value >>= 8;
        bos.write((byte) (value & 0x0ff));
    }
    
   /**
    * Writes low byte first, so 5 gives 05 00 00 00 00 00 00 00.
    */
   static void writeLong(ByteArrayOutputStream bos, long value) {
       bos.write((byte) (value & 0x0ffL));
       value >>= 8;
       bos.write((byte) (value & 0x0ffL));
       value >>= 8;
       bos.write((byte) (value & 0x0ffL));
       value >>= 8;
       bos.write((byte) (value & 0x0ffL));
       value >>= 8;
       bos.write((byte) (value & 0x0ffL));
       value >>= 8;
       bos.write((byte) (value & 0x0ffL));
       value >>= 8;
       bos.write((byte) (value & 0x0ffL));
       value >>= 8;
       bos.write((byte) (value & 0x0ffL));
   }

   /**
    * The length is two little-endian bytes, so it holds values up to 65535. The bytes use the
    * platform default charset, and a null value throws.
    */
   static void writeString(ByteArrayOutputStream bos, String value) {
       byte[] b = value.getBytes();
       int len = b.length;
       bos.write((byte) (len));
       bos.write((byte) (len >> 8));
       bos.write(b, 0, len);
   }
    }
