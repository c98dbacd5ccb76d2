/*
 * Redirects the process's System.in and System.out to network clients that connect to a server
 * socket. start calls initIOSystem, which saves the original streams and installs SystemIn and
 * SystemOut. It then runs a listener thread that wraps each accepted socket in a Client, which
 * adds itself to the shared static clients vector. Each Client runs on its own thread and feeds
 * the lines it reads into the SystemIn ring buffer. SystemOut sends every byte to all registered
 * clients, or to the saved System.out while none are connected. closeSystem puts the saved streams
 * back.
 */
package com.zalnoren.mbs.impl.framework;

import com.zalnoren.util.propertiesfile.NLS;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

public final class OutputMethodServer implements Runnable {

  private final ServerSocket serverSocket;

  /**
   * Checked before each accept, so clearing it stops the listener only after the next accept
   * returns or fails.
   */
  public static boolean listening = true;

  private Object synch;

  /**
   * Shared by all clients and SystemOut; SystemOut holds its lock while broadcasting so the list
   * cannot change mid-write.
   */
  public static Vector clients = new Vector(5);

  ThreadGroup group;

  private static boolean ioInitialized = false;

  private static InputStream oldSystemIn;
  private static PrintStream oldSystemErr;
  /**
   * Kept package-visible so SystemOut can fall back to the real console when no client is
   * connected.
   */
  static PrintStream oldSystemOut;

  static SystemIn SystemIN;

  public OutputMethodServer(ServerSocket server, Object synch) {
    serverSocket = server;
    this.synch = synch;
  }

  void start() {
    initIOSystem();
    if (ioInitialized)
    {
    	group = new ThreadGroup("Server Out Method");
    	Thread listener = new Thread(group, this, "Listener");
    	listener.start();
    } 
    else
    { 
        // Wakes any thread waiting on synch, since no listener will be started in this branch.
        synchronized (synch) 
        {
        	synch.notifyAll();
        }
    }
  }

  public void run() {
    while (listening) {
      try {
        Socket socket = serverSocket.accept();
        Client client = new Client(socket);
        new Thread(group, client, "Client: " + socket).start();
      } catch (Throwable t) {
        if (FWLog.LVL >= 1) {
          FWLog.instance.error(0, "Failed to establish connection with remote client", t);
        }
      }
    }
  }

  static final class Client implements Runnable {
    private final Socket socket;

    private final BufferedReader in;
    final OutputStream out;

    Client(Socket sock) throws IOException {
      socket = sock;
      out = new BufferedOutputStream(socket.getOutputStream());
      in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
      // Registration happens here, before the client thread starts, so output can reach the client
      // right away.
      clients.addElement(this);
    }

    public final void run() {
      while (socket != null) {
        try {
          String str = in.readLine();
          if (str != null) {
            // readLine strips the line terminator, so a newline is added back to keep line
            // boundaries for readers of System.in.
            str = str + '\n';
            SystemIN.write(str.getBytes());
          } else {
            // the remote client closed the connection
            break;
          }
        } catch (IOException e) {
          if (FWLog.LVL >= 1) {
            FWLog.instance.error(0, NLS.fmt("Error reading client {0} disconnecting", socket), e);
          }
          break;
        }
      }
      close();
    }

    final void close() {
      try {
        socket.close();
        in.close();
        out.close();
      } catch (IOException e) {
        if (FWLog.LVL >= 1) {
          FWLog.instance.error(0, NLS.fmt("Error closing client {0}", socket), e);
        }
      }
      // Removed even when closing threw, so a dead client no longer receives output.
      clients.remove(this);
    }
  }

  // ring buffer fed by the remote clients and used as System.in
  static final class SystemIn extends InputStream {
    /**
     * Fixed 512-byte capacity; on overflow the oldest bytes are dropped.
     */
    private final byte[] buffer = new byte[512];
    private int start;
    private int end;
    private int length;

    public int available() {
      return length;
    }
    public void close() {}
    public int read() {
      int ret = -1;
      synchronized (buffer) {
        if (length <= 0) {
          try {
            // Blocks until write adds data and calls notifyAll.
            buffer.wait();
          } catch (InterruptedException i) {}
        }
        ret = buffer[start] & 0xFF;
        length--;
        start++;
        if (start >= buffer.length)
          start = 0;
      }
      return ret;
    }
    void write(byte[] data) {
      synchronized (buffer) {
        for (int i = 0; i < data.length; i++) {
          buffer[end++] = data[i];
          if (end >= buffer.length)
            end = 0;
          length++;
        }
        // On overflow the buffer keeps only the newest bytes, e.g. 600 bytes written into an empty
        // buffer leave end at 88, length clamped to 512 and start at 89.
        if (length > buffer.length) {
          length = buffer.length;
          start = end + 1;
          if (start >= buffer.length)
            start = 0;
        }
        buffer.notifyAll();
      }
    }
  }

  static class SystemOut extends OutputStream {
    public void write(int c) {
      synchronized (clients) {
        int size = clients.size();
        if (size == 0) {
          OutputMethodServer.oldSystemOut.write(c);
          // The console is flushed at line ends because System.out was replaced by a PrintStream
          // without auto-flush.
          if (c == '\n' || c == '\r')
            OutputMethodServer.oldSystemOut.flush();
        }
        // Iterates from the end so a client that removes itself through close() does not shift the
        // entries not yet visited.
        for (int i = size - 1; i >= 0; i--) {
          Client client = (Client) clients.elementAt(i);
          try {
            OutputStream output = client.out;
            output.write(c);
            // Output also flushes on '$', as well as on line ends.
            if (c == '\n' || c == '\r' || c == '$')
              output.flush();
          } catch (Throwable t) {
            // A failed write closes that client, which also removes it from clients.
            client.close();
          }
        }
      }
    }
    public void close() {}
  }

  static void initIOSystem()
  {
    // Runs only once until closeSystem clears the flag; System.err is saved here but not replaced.
    if (!ioInitialized) {
      oldSystemIn = System.in;
      oldSystemOut = System.out;
      oldSystemErr = System.err;

      System.setIn(SystemIN = new SystemIn());
      System.setOut(new PrintStream(new SystemOut(), false));

      ioInitialized = true;
    }
  }

  /**
   * Restores the saved streams and clears the flag, so a later initIOSystem can redirect again.
   */
  static void closeSystem()
  {
    if (ioInitialized) {
      System.setIn(oldSystemIn);
      System.setOut(oldSystemOut);
      System.setErr(oldSystemErr);

      oldSystemIn = null;
      oldSystemOut = null;
      oldSystemErr = null;

      ioInitialized = false;
    }
  }

}
