package com.zalnoren.util.security;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Runs a {@link PrivilegedDispatcher} with the permissions of its own code. Exceptions thrown by the
 * dispatcher reach the caller unchanged.
 */
public final class PrivilegedRunner {

    private PrivilegedRunner() {
    }

    /**
     * arg2, arg3 and arg4 are passed as null.
     */
    public static Object doPrivileged(AccessControlContext acc, PrivilegedDispatcher d, int type, Object arg1) throws Exception {
        return doPrivileged(acc, d, type, arg1, null, null, null);
    }

    /**
     * A null acc adds no restriction beyond the dispatcher's own permissions.
     */
    public static Object doPrivileged(AccessControlContext acc, final PrivilegedDispatcher d, final int type, final Object arg1,
                                      final Object arg2, final Object arg3, final Object arg4) throws Exception {
        try {
            // With a non-null acc, the operation is further limited to what that context permits.
            return AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
                public Object run() throws Exception {
                    return d.dispatchPrivileged(type, arg1, arg2, arg3, arg4);
                }
            }, acc);
        } catch (PrivilegedActionException e) {
            // Only checked exceptions come wrapped, so unwrapping them here means every exception
            // the dispatcher throws reaches the caller as it was thrown.
            throw e.getException();
        }
    }
}
