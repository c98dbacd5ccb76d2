package com.zalnoren.mbs.impl.framework;

import java.io.IOException;
import java.io.InputStream;

import org.osgi.framework.Bundle;

/**
 * Internal input stream which shall be set as System.in. <br>
 */
final class RemoteInput extends InputStream {
    RemotePrintStream rps;
    static boolean localIn = Framework.getBoolean("mbs.output.remote.useLocalIn");
        
    /**
     * @param rps the stream holding the remote socket streams
     */
    public RemoteInput(RemotePrintStream rps) {
        this.rps = rps;
    }

    /* (non-Javadoc)
     * @see java.io.InputStream#read()
     */
    public int read() throws IOException {
        // While the remote link is down, reads either come from the original System.in or block in
        // one-second waits. initStreams wakes them early with notify.
        while(rps.hasProblems || rps.is == null) {
            if(localIn) {
                return rps.systemIn.read();
            } else {
                synchronized (this) {
                    try {
                        wait(1000);
                    } catch(Exception ignore) {}
                }
            }
        }            
        try {
            return rps.is.read();
        } catch(IOException ioExc) {
            // Once the flag is set, writes also fall back locally until initStreams clears it.
            // During framework shutdown reads end with -1 instead of reconnecting.
            rps.hasProblems = true;
            /* This may happen if we shutdown the framework. Then return -1 */
            if(Framework.systemBundle.state == Bundle.STOPPING)  
                return -1;
            
            FrameworkLauncher.initOutputSocket(true);
            return FrameworkLauncher.rs.in.read();
        }
    }

    /* (non-Javadoc)
     * @see java.io.InputStream#read(byte[], int, int)
     */
    public int read(byte[] bytes, int off, int len) throws IOException {
        // Like read(), this waits in one-second steps until rps.is is set and not marked
        // broken.
        while(rps.hasProblems || rps.is == null) {
            if(localIn) {
                return rps.systemIn.read(bytes, off, len);
            } else {
                synchronized (this) {
                    try {
                        wait(1000);
                    } catch(Exception ignore) {}
                }
            }
        }
        
        try {
            return rps.is.read(bytes, off, len);
        } catch(IOException ioExc) {
            rps.hasProblems = true;
            /* This may happen if we shutdown the framework. Then return -1 */
            if(Framework.systemBundle.state == Bundle.STOPPING)
                return -1;
            
            FrameworkLauncher.initOutputSocket(true);
            return FrameworkLauncher.rs.in.read(bytes, off, len);
        }
    }

}
