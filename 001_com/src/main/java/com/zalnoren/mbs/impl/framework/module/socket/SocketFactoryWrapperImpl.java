/*
 * Supplies a SocketImpl for each new socket, picking its source by the kind of socket being
 * created. On construction it uses reflection to find a no-argument constructor for a client and
 * for a server socket implementation class, each from a fixed list of candidates. createSocketImpl
 * classifies the request with getSocketType. It then passes the request to a delegate factory set
 * through setSocketFactory or setServerSocketFactory when one is present, and otherwise builds the
 * implementation through the constructors it found. SSL requests always take the reflective path.
 */
package com.zalnoren.mbs.impl.framework.module.socket;

import com.zalnoren.mbs.impl.framework.FWLog;
import com.zalnoren.mbs.services.socket.SocketFactoryWrapper;

import java.lang.reflect.Constructor;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketImpl;
import java.net.SocketImplFactory;

public class SocketFactoryWrapperImpl implements SocketFactoryWrapper, SocketImplFactory {
    /**
     * Optional delegates; while null, the reflective constructors are used instead.
     */
    SocketImplFactory sFac;
    SocketImplFactory ssFac;

    Constructor socketConstructor;
    Constructor serverSocketConstructor;

    /**
     * Candidates are tried in array order, and the first class that loads with a no-argument
     * constructor is kept, so earlier names take precedence.
     */
    static final String[] CLIENT_SOCKET_IMPL_CLASS_NAME =
            {"java.net.SocksSocketImpl", "java.net.PlainSocketImpl2",
                    "java.net.PlainSocketImpl"};

    static final String[] SERVER_SOCKET_IMPL_CLASS_NAME = {"java.net.PlainServerSocketImpl",
            "java.net.SocksSocketImpl", "java.net.PlainSocketImpl2", "java.net.PlainSocketImpl"};

    private final String SSL_SOCKET_CLASS_NAME ="javax.net.ssl.SSLSocket";

    final static Class[] constructorParamTypes = {};
    final static Object[] constructorParams = {};
    SM sm;

    public SocketFactoryWrapperImpl() {
        sm = new SM();

        Class c = null;
        int i = 0;
        while (i < CLIENT_SOCKET_IMPL_CLASS_NAME.length) {
            try {
                c = Class.forName(CLIENT_SOCKET_IMPL_CLASS_NAME[i]);
                socketConstructor =
                        c.getDeclaredConstructor(constructorParamTypes);
                // setAccessible lets newInstance call the constructor even when it is not public;
                // any Throwable here moves on to the next name.
                socketConstructor.setAccessible(true);
                break;
            } catch (Throwable t) {
                i++;
            }
        }

        // If every name fails, the field stays null, and any later creation of that kind ends in
        // the RuntimeException from createJVMSocketImpl0.
        if (socketConstructor == null && FWLog.LVL >= 1) {
            FWLog.instance.error(0, "Can't find a Client Socket Constructor ", null);
        }

        i = 0;
        while (i < SERVER_SOCKET_IMPL_CLASS_NAME.length) {
            try {
                c = Class.forName(SERVER_SOCKET_IMPL_CLASS_NAME[i]);
                serverSocketConstructor =
                        c.getDeclaredConstructor(constructorParamTypes);
                serverSocketConstructor.setAccessible(true);
                break;
            } catch (Throwable t) {
                i++;
            }
        }

        if (serverSocketConstructor == null && FWLog.LVL >= 1) {
            FWLog.instance.error(0, "Can't find a Server Socket Constructor ", null);
        }
    }

    public SocketImpl createSocketImpl() {
        int t = getSocketType();

        // Type 3 matches no case and falls through to the reflective path, ignoring both
        // delegates.
        switch (t) {
            case 0:
                // Client socket.
                return (sFac == null)
                        ? createJVMSocketImpl0(t)
                        : sFac.createSocketImpl();

            case 1:
            case 2:
                // Server socket.
                return (ssFac == null)
                        ? createJVMSocketImpl0(t)
                        : ssFac.createSocketImpl();
        }

        // SSL socket.
        return createJVMSocketImpl0(t);
    }

    /**
     * Inspects the top of the call stack: 3 for an SSL socket, 1 or 2 when
     * created through a ServerSocket, 0 for a plain client socket.
     */
    private int getSocketType() {
        Class[] ctx = sm.getClassContext0();
        int sch = 0;
        boolean clientSocketInStack = false;
        // Only the first ten entries are scanned, and the first SSL or ServerSocket hit ends the
        // scan: [Socket, ServerSocket] gives 1, [ServerSocket] gives 2, and an array with neither
        // gives 0.
        for (int i = 0; i < Math.min(10, ctx.length); i++) {
            if (ctx[i].getName().equals(SSL_SOCKET_CLASS_NAME)) {
                sch = 3;
                break;
            }
            if (ctx[i] == ServerSocket.class) {
                sch = clientSocketInStack
                        ? 1
                        : 2;
                break;
            }
            if (ctx[i] == Socket.class) {
                clientSocketInStack = true;
            }
        }
        return sch;
    }

    /**
     * Skips the delegate factories and always builds from the reflective constructors, after
     * classifying the call the same way.
     */
    public SocketImpl createJVMSocketImpl() {
        return createJVMSocketImpl0(getSocketType());
    }

    SocketImpl createJVMSocketImpl0(int t) {
        // Every type other than 0, including the SSL type 3, uses the server-side constructor.
        Constructor c = (t == 0)
                ? socketConstructor
                : serverSocketConstructor;

        try {
            return (SocketImpl)c.newInstance(constructorParams);
        } catch (Throwable t1) {
            // The failure is logged only when FWLog.LVL >= 1 but is always rethrown unchecked, so
            // this never returns null.
            if (FWLog.LVL >= 1) {
                FWLog.instance.error(0, "Error Creating Socket!", t1);
            }

            throw new RuntimeException("Error Creating Socket!", t1);
        }
    }

    public void setServerSocketFactory(SocketImplFactory sf) {
        ssFac = sf;
    }

    public void setSocketFactory(SocketImplFactory sf) {
        sFac = sf;
    }
}
