/*
 * Declares a callback that receives a thread and the throwable it left uncaught.
 */
package com.zalnoren.mbs.framework.uem;

public interface UncaughtExceptionManager {
    void uncaughtException(Thread thread, Throwable t);

}
