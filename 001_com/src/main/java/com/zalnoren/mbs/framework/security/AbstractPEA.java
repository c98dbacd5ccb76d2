package com.zalnoren.mbs.framework.security;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Helper class for performing privileged actions.
 */
public abstract class AbstractPEA implements PrivilegedExceptionAction {
    /** Operation type. */
    private int type = -1;
    /** Waiting threads count. */
    private int waiting = 0;
    /** Parameter 1. */
    private Object arg1 = null;
    /** Parameter 2. */
    private Object arg2 = null;
    /** Parameter 3. */
    private Object arg3 = null;
    /** Parameter 4. */
    private Object arg4 = null;
    /** Parameter 5. */
    private Object arg5 = null;
    /** Parameter 6. */
    private Object arg6 = null;
    /** Parameter 7. */
    private Object arg7 = null;
    /** Parameter 8. */
    private Object arg8 = null;
    /** Parameter 9. */
    private Object arg9 = null;
    /** Lock variable. */
    private boolean locked = false;

    /**
     * Perform operation with 5 parameters.
     *
     * @param _type
     *            Operation code.
     * @param a1
     *            Parameter 1.
     * @param a2
     *            Parameter 2.
     * @param a3
     *            Parameter 3.
     * @param a4
     *            Parameter 4.
     * @return Operation result.
     * @throws Exception
     *             If there was an error performing an operation.
     */
    public Object doPrivileged(int _type, Object a1, Object a2, Object a3, Object a4) throws Exception {
        // Args and type live in shared fields, so callers are serialized until run() has copied
        // them out.
        lock();
        type = _type;
        arg1 = a1;
        arg2 = a2;
        arg3 = a3;
        arg4 = a4;
        try {
            // Calls run() on this same object inside the privileged block.
            return AccessController.doPrivileged(this);
        } catch (PrivilegedActionException pae) {
            // Unwraps the checked exception thrown by dispatch so callers see the original
            // exception; runtime exceptions are not wrapped by AccessController and pass through
            // directly.
            throw pae.getException();
        }
    }

    /**
     * Perform operation with 4 parameters.
     *
     * @param _type
     *            Operation code.
     * @param a1
     *            Parameter 1.
     * @param a2
     *            Parameter 2.
     * @param a3
     *            Parameter 3.
     * @return Operation result.
     * @throws Exception
     *             If there was an error performing an operation.
     */
    public Object doPrivileged(int _type, Object a1, Object a2, Object a3) throws Exception {
        // Same locking rule as the other overloads; arg4 to arg9 are left as unlock() reset them,
        // so dispatch sees them as null.
        lock();
        type = _type;
        arg1 = a1;
        arg2 = a2;
        arg3 = a3;
        try {
            return AccessController.doPrivileged(this);
        } catch (PrivilegedActionException pae) {
            throw pae.getException();
        }
    }

    /**
     * Perform operation with 3 parameters.
     *
     * @param _type
     *            Operation code.
     * @param a1
     *            Parameter 1.
     * @param a2
     *            Parameter 2.
     * @return Operation result.
     * @throws Exception
     *             If there was an error performing an operation.
     */
    public Object doPrivileged(int _type, Object a1, Object a2) throws Exception {
        // Only arg1 and arg2 are set; the rest stay null from the last unlock().
        lock();
        type = _type;
        arg1 = a1;
        arg2 = a2;
        try {
            return AccessController.doPrivileged(this);
        } catch (PrivilegedActionException pae) {
            throw pae.getException();
        }
    }

    /**
     * Perform operation with 7 parameters.
     *
     * @param _type
     *            Operation code.
     * @param a1
     *            Parameter 1.
     * @param a2
     *            Parameter 2.
     * @param a3
     *            Parameter 3.
     * @param a4
     *            Parameter 4.
     * @param a5
     *            Parameter 5.
     * @param a6
     *            Parameter 6.
     * @return Operation result.
     * @throws Exception
     *             If there was an error performing an operation.
     */
    public Object doPrivileged(int _type, Object a1, Object a2, Object a3, Object a4, Object a5, Object a6)
            throws Exception {
        // arg7 to arg9 stay null from the last unlock().
        lock();
        type = _type;
        arg1 = a1;
        arg2 = a2;
        arg3 = a3;
        arg4 = a4;
        arg5 = a5;
        arg6 = a6;
        try {
            return AccessController.doPrivileged(this);
        } catch (PrivilegedActionException pae) {
            throw pae.getException();
        }
    }

    /**
     * Perform operation with 10 parameters.
     *
     * @param _type
     *            Operation code.
     * @param a1
     *            Parameter 1.
     * @param a2
     *            Parameter 2.
     * @param a3
     *            Parameter 3.
     * @param a4
     *            Parameter 4.
     * @param a5
     *            Parameter 5.
     * @param a6
     *            Parameter 6.
     * @param a7
     *            Parameter 7.
     * @param a8
     *            Parameter 8.
     * @param a9
     *            Parameter 9.
     * @return Operation result.
     * @throws Exception
     *             If there was an error performing an operation.
     */
    public Object doPrivileged(int _type, Object a1, Object a2, Object a3, Object a4, Object a5, Object a6, Object a7,
                               Object a8, Object a9) throws Exception {
        // Every argument field is set, so no leftover value is passed on.
        lock();
        type = _type;
        arg1 = a1;
        arg2 = a2;
        arg3 = a3;
        arg4 = a4;
        arg5 = a5;
        arg6 = a6;
        arg7 = a7;
        arg8 = a8;
        arg9 = a9;
        try {
            return AccessController.doPrivileged(this);
        } catch (PrivilegedActionException pae) {
            throw pae.getException();
        }
    }

    /**
     * Perform operation.
     *
     * @param _type
     *            Operation type.
     * @param a1
     *            Parameter 1.
     * @param a2
     *            Parameter 2.
     * @param a3
     *            Parameter 3.
     * @param a4
     *            Parameter 4.
     * @param a5
     *            Parameter 5.
     * @param a6
     *            Parameter 6.
     * @param a7
     *            Parameter 7.
     * @param a8
     *            Parameter 8.
     * @param a9
     *            Parameter 9.
     * @return Operation result.
     * @throws Exception
     *             If there was an error performing an operation.
     */
    protected abstract Object dispatch(int _type, Object a1, Object a2, Object a3, Object a4, Object a5, Object a6,
                                       Object a7, Object a8, Object a9) throws Exception;

    /**
     * Perform all kind of operations.
     *
     * @return The result of the operation.
     * @throws Exception
     *             If there was an error performing an operation.
     */
    public Object run() throws Exception {
        // Fields are copied to locals before unlock(), because once unlocked another thread may
        // overwrite them while dispatch is still running.
        Object a1 = arg1;
        Object a2 = arg2;
        Object a3 = arg3;
        Object a4 = arg4;
        Object a5 = arg5;
        Object a6 = arg6;
        Object a7 = arg7;
        Object a8 = arg8;
        Object a9 = arg9;
        int _type = type;

        // Releasing before dispatch lets other callers start their own operations without waiting
        // for this one to finish.
        unlock();
        return dispatch(_type, a1, a2, a3, a4, a5, a6, a7, a8, a9);
    }

    /**
     * Lock.
     */
    private synchronized void lock() {
        // A loop rather than a single wait, because after notifyAll only one woken thread may take
        // the lock and the others must wait again.
        while (locked) {
            try {
                waiting++;
                // An interrupt is swallowed, and the thread goes back to waiting while the lock is
                // still held.
                wait();
                waiting--;
            } catch (Exception e) {
                // This shouldn't happen normally.
            }
        }
        locked = true;
    }

    /**
     * Unlock.
     */
    private synchronized void unlock() {
        locked = false;
        // Resets type and drops the argument references, so the object keeps none of them between
        // calls and shorter overloads pass null for unset slots.
        type = -1;
        arg1 = null;
        arg2 = null;
        arg3 = null;
        arg4 = null;
        arg5 = null;
        arg6 = null;
        arg7 = null;
        arg8 = null;
        arg9 = null;

        // notifyAll is skipped when no thread is counted as waiting.
        if (waiting > 0) {
            notifyAll();
        }
    }
}
