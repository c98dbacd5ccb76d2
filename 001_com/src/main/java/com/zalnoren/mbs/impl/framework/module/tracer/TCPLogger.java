package com.zalnoren.mbs.impl.framework.module.tracer;

import com.zalnoren.mbs.framework.tracer.TraceRemoteLogger;
import com.zalnoren.mbs.impl.framework.Framework;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * TCP/IP Connection client implementation
 */
final class TCPLogger implements TraceRemoteLogger {
    /**
     * Socket for receiving the command, and connection with the client.
     */
    private ServerSocket server;

    /**
     * Flag indicating that this logger has not been destroyed
     */
    private boolean running = true;

    /**
     * Port for receiving the command, and connection with the client.
     */
    private int port = 55000;

    /**
    * Connection with the client.
    */
   private Socket client;

   private InputStream is;
   private OutputStream os;

   private boolean debug = Framework.getBoolean("mbs.tracer.tcp.debug");
   
    /**
    * Creates server socket to accept external connection from client.
    * @exception  IOException if an I/O error occurs when opening a socket.
    */
   public TCPLogger() throws IOException {
       // An unparsable port is ignored and the default 55000 is kept.
       String pPort = Framework.sysprops.getProperty("mbs.tracer.tcp.port");
       if (pPort != null)
           try {
               port = Integer.parseInt(pPort);
           }
           catch (Exception e) {
               if (debug) {
                   System.out.println("[TCPLogger] Invalid port: " + pPort);
                   e.printStackTrace();
               }
           }

       // A bind failure is thrown to the caller, and TraceFactory then calls Framework.exit.
       server = new ServerSocket(port);

    if (debug) {
        System.out.println("[TCPLogger] server started on port " + port);
    }
   }

   /**
    * Accept a connection from client.
    */
    public void  acceptClient() {
        // Failed accepts are retried while running. destroy clears running and closes the server
        // socket, which makes accept throw and ends the loop.
        while (running) {
            try {
                if (debug) {
                    System.out.println("[TCPLogger] waiting for client");
                }
                Socket client = server.accept();

                // A connection accepted after destroy is not used.
                if (running) {
                    is = client.getInputStream();
                    os = client.getOutputStream();

                    // The streams are set before the client field, and the client before bit 1,
                    // because sendLogSynch writes only when client is non-null.
                    this.client = client;

                    synchronized (TraceFactory.processor) {
                        TraceFactory.processor.state |= 0x01;
                        if ((TraceFactory.processor.state & 8) != 0) {
                            TraceFactory.processor.notifyAll();
                        }
                    }

                    if (debug) {
                        System.out.println("[TCPLogger] client accepted");
                    }
                    break;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Receive command from connected client.
     *
     * @exception IOException if the receive failed; the connection is closed then.
     */
    public void  receiveCommand(byte[] buf) throws IOException {
        try {
            recvCommand(buf);
        } catch (IOException ie) {
            if (debug) {
                System.out.println("[TCPLogger] receiveCommand FAILED");
            }

            // The connection is closed and cleared, so sends are dropped until a new client is
            // accepted. The exception is rethrown so the Receiver resets the state.
            try {
                is.close();
                os.close();
                client.close();
            } catch (IOException e) {
            } finally {
                client = null;
                is     = null;
                os     = null;
            }

            throw ie;
        }
    }

    private void recvCommand(byte[] buff) throws IOException {
        // read returns -1 at end of stream. After the byte cast, a received 0xFF also equals -1
        // and is handled as end of stream.
        buff[0] = (byte)is.read();
        if (buff[0] == -1) {
            throw new IOException("connection closed");
        }
        // Only code 0 (GET_MAP) carries a payload: eight more bytes, which must arrive in a single
        // read.
        if (buff[0] == 0) {
            if (is.read(buff, 1, 8) != 8) {
                throw new IOException("invalid format of message");
            }
        }
    }

    /**
     * Synchronized so blocks written by the sender thread, the receiver thread and getService
     * callers do not interleave on the stream.
     */
    private synchronized void writeBlock(byte[] block, int offset, int length) throws IOException {
        os.write(block, offset, length);
        os.flush();
    }

    /**
     * Send given trace to connected client.
     *
     * @param log data to send.
     * @exception IOException if an I/O error occurs.
     */
    public void sendLog(byte[] log) throws IOException {
        sendLogSynch(log,0,log.length);
    }

    /**
     * Send given data to connected client.
     *
     * @param log data to send.
     * @exception IOException if an I/O error occurs.
     */
    public void sendLogSynch(byte[] log, int offset, int length) throws IOException {
        // With no client connected, data is dropped without error.
        if (client != null) {
            try {
                writeBlock(log, offset, length);
            } catch (IOException ie) {
                 if (debug) {
                    System.out.println("[TCPLogger] sendLog FAILED");
                }

                try {
                    is.close();
                    os.close();
                    client.close();
                } catch (Exception e) {
                } finally {
                    client = null;
                    is     = null;
                    os     = null;
                }

                throw ie;
            }
        }
    }

    public void sendLogSynch(byte[] log) throws IOException {
        sendLogSynch(log, 0, log.length);
    }

   public void destroy() {
       //close this logger
       running = false;

       // running is cleared first so the accept loop stops when closing the server socket makes
       // accept throw. Closing the streams also makes a blocked receiveCommand fail.
       try {
           if (is != null) {
               is.close();
           }

           if (os != null) {
               os.close();
           }

           if (client != null) {
               client.close();
           }

           if (server != null) {
               server.close();
           }
       } catch (Exception ee) {
       } finally {
           client = null;
           server = null;
           is     = null;
           os     = null;
       }
   }
}
