package com.zalnoren.util.security;

/**
 * An operation run by {@link PrivilegedRunner} inside a privileged block. The type selects the
 * operation; the meaning of the arguments depends on it.
 */
public interface PrivilegedDispatcher {

    /**
     * Whatever it throws reaches the caller of PrivilegedRunner unchanged.
     */
    public Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4) throws Exception;
}
