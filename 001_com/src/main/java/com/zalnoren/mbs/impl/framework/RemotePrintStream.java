package com.zalnoren.mbs.impl.framework;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;

import org.osgi.framework.Bundle;

/**
 * Internal print stream which shall be set as System.out and System.err. <br>
 * It is responsible for input stream handling as well. <br>
 */
final class RemotePrintStream extends OutputStream {   
    InputStream systemIn;
    PrintStream systemOut, systemErr;

    Socket socket;

    OutputStream os;
    
    InputStream is;
    
    RemoteInput in;
    
    boolean hasProblems = false;
          
    static boolean autoFlush = Framework.getBoolean("mbs.output.remote.autoFlush");
    
    public RemotePrintStream() {
        systemIn = System.in;
        systemOut = System.out;
        
        // The constructor replaces System.in, System.out and System.err. The originals are kept so
        // output can fall back to them, and one PrintStream serves both out and err.
        System.setIn(in = new RemoteInput(this));
        final PrintStream ps = new PrintStream(this);        
        System.setOut(ps);
        System.setErr(ps);
    }
    
    /**
     * Get the <tt>Socket</tt> associated with this <tt>RemotePrintStream</tt>.
     * @return the <tt>Socket</tt> associated with this <tt>RemotePrintStream</tt>.
     * It may be <code>null</code>.
     */
    public Socket getSocket() {
        return socket;
    }

    /**
     * Initialize the stream for the specified socket and output stream.
     * @param socket connected socket with the listener of the output
     * @param out the output stream which is used to handle the output
     * stream
     */
    void initStreams(Socket socket, OutputStream out) {
        /* Actually no need of synchronization for opening and using os - one writer. */
        this.socket = socket;
        try {
            this.is = socket.getInputStream();
        } catch(Throwable t) {
            if(FWLog.LVL >= 1) 
                FWLog.instance.error(0, "Error retrieving input stream", t);
        }
        os = out;
        // Clearing hasProblems only after os is set keeps writers on the local fallback until the
        // new stream is in place.
        hasProblems = false;
        
        if(!RemoteInput.localIn) {
            /* Notify the blocked (waiting) reading threads */
            synchronized (in) {
                in.notify();
            }
        }
    }

    /**
     * Close the socket.
     */
    void close0() {
        final Socket socket = this.socket;
        
        if(socket == null) {
            return;
        }
        
        try {
            socket.close();
        } catch(final IOException ioExc) {
            if(FWLog.LVL >= 1) {
                FWLog.instance.error(0, "Error closing output", ioExc);
            }
        }
    }


    public void write(final byte[] bytes, final int off, final int len) {
        final OutputStream os = this.os;
       
        // Without a working remote stream, output goes to the original System.out. Nothing is lost
        // or blocked.
        if(hasProblems || os == null) {
            systemOut.write(bytes, off, len);
            return;
        }
        
        try {
            os.write(bytes, off, len);
            if(autoFlush) {
                os.flush();
            }
        } catch(final IOException exc) {
            /* It may be a "connection reset".  Ignore the problem. */
            hasProblems = true;
            
            /* Do not close the socket, and reopen immediately. */
            if(Framework.systemBundle.state == Bundle.STOPPING) {
                systemOut.write(bytes, off, len);
            }
            
            // This reconnects and writes the same bytes once more through the stream now in
            // FrameworkLauncher.rs. During shutdown this happens after the local write, so the
            // bytes may appear twice.
            FrameworkLauncher.initOutputSocket(true);
            FrameworkLauncher.rs.write(bytes, off, len);
        }
    }

    public void write(final int b) {
        final OutputStream os = this.os;
       
        if(hasProblems || os == null) {
            systemOut.write(b);
            return;
        }
        
        try {
            os.write(b);
            
            if(autoFlush) {
                os.flush();
            }
        } catch(final IOException exc) {
            /* It may be a "connection reset".  Ignore the problem. */
            hasProblems = true;
            /* Do not close the socket, and reopen immediately. */
            if(Framework.systemBundle.state == Bundle.STOPPING) {
                systemOut.write(b);
            }
            
            FrameworkLauncher.initOutputSocket(true);
            FrameworkLauncher.rs.write(b);
        }
    }
    
}
