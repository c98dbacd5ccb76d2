package com.zalnoren.mbs.services.socket;

import java.net.SocketImpl;
import java.net.SocketImplFactory;

/**
 * The socket implementation factory of the JVM, which passes socket creation to the factories set
 * here. A null factory restores the JVM's own implementation.
 */
public interface SocketFactoryWrapper {

    /**
     * @return a new socket implementation of the JVM's own kind
     */
    SocketImpl createJVMSocketImpl();

    /**
     * For both setters, passing null restores the JVM's own socket implementation.
     */
    void setSocketFactory(SocketImplFactory factory);

    void setServerSocketFactory(SocketImplFactory factory);
}
