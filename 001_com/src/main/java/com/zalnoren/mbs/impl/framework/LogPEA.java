package com.zalnoren.mbs.impl.framework;

import com.zalnoren.mbs.framework.security.AbstractPEA;
import com.zalnoren.util.log.LogEntry;

/**
 * Implementation of <code>PEA</code> that passes log entries to the framework log.
 */
final class LogPEA extends AbstractPEA {

    /**
     * @see AbstractPEA#dispatch(int, java.lang.Object,
     * java.lang.Object, java.lang.Object, java.lang.Object, java.lang.Object,
     * java.lang.Object, java.lang.Object, java.lang.Object,
     * java.lang.Object)
     */
    protected Object dispatch(final int type, final Object arg1,
                              final Object arg2, final Object arg3,
                              final Object arg4, final Object arg5,
                              final Object arg6, final Object arg7,
                              final Object arg8, final Object arg9) throws Exception {
        try {
            // arg1 must be a LogEntry. The type code and the other arguments are ignored.
            FWLog.instance.entry0((LogEntry)arg1);
            return null;
        } catch (Throwable t) {
            System.out.println(" ======= LogPEA.dispatch(): exc");
            t.printStackTrace();
            // The failure is printed straight to stdout, because logging itself has just failed,
            // and then it is rethrown to the caller.
            throw new Exception(t);
        }
    }
}
