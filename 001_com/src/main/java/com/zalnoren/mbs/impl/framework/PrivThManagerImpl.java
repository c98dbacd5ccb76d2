package com.zalnoren.mbs.impl.framework;

import com.zalnoren.mbs.framework.permissionadmin.PrivilegedThreadsManager;

/**
 * An implementation of the Privileged Threads
 * Manager Service. The manager provides an interface to manage
 * the privileged threads, e.g., to mark the current thread
 * as privileged, to unmark a thread as privileged,
 * to determine if the current thread is privileged.
 */
public class PrivThManagerImpl implements PrivilegedThreadsManager {
  
    /**
     * A list of all the privileged threads.
     */
    static ThreadList threads;
    
    /**
     * The instance of the
     * <i>PrivThManagerImpl</i> class. 
     */
    static PrivThManagerImpl instance;
    
    /**
     * Marks the current thread as being privileged. This operation has no
     * effect if security is not enabled or if the privileged threads mark
     * functionality is turned off.
     * @return the current thread if it has just been marked 
     * as being privileged or <code>null</code> otherwise. 
     */
    public static Thread markCurrent0() {
        if (Framework.useSecurity && Framework.useMark) {
            try {
                final Thread t = Thread.currentThread();
                
                // put returns the previous entry. A non-null result means the thread was already
                // marked, so null is returned and the caller must not unmark it.
                return (threads.put(t) == null) ? t : null;
            } catch (final Throwable e) {
                if (FWLog.LVL >= 2) {
                    FWLog.instance.warning(0L, "Error marking current thread as privileged", e);
                }
                return null;
            }
        }
        
        return null;
    }
    
    /**
     * Marks the given thread as being privileged. This operation has no
     * effect if security is not enabled or if the privileged threads mark
     * functionality is turned off.
     * @param thread the thread to be marked
     * @return the given thread if it has just been marked 
     * as being privileged or <code>null</code> otherwise.
     */
    public static Thread markCurrent0(final Thread thread) {
        if (Framework.useSecurity && Framework.useMark) {
            try {
                return (threads.put(thread) == null) ? thread : null;
            } catch (final Throwable e) {
                if (FWLog.LVL >= 2) {
                    FWLog.instance.warning(0L, "Error marking current thread as privileged", e);
                }
                return null;
            }
        }
        
        return null;
    }

    /**
     * Marks the current thread as privileged (see markCurrent0).
     * @return <code>true</code> if this call marked it, so the caller must call {@link #unmark()}.
     */
    public static boolean mark() {
        return markCurrent0() != null;
    }

    /**
     * Unmarks the current thread (see unmark0).
     * @return <code>true</code> if the thread was marked, so the caller may {@link #mark()} it again.
     */
    public static boolean unmark() {
        return unmark0(Thread.currentThread()) != null;
    }

    /**
     * Checks if the current thread is Marked as a Privileged.
     * @return <code>true</code> if current thread is marked
     * as privileged; <code>false</code> otherwise.     
     */
    public static boolean isMarked0() {
        // Safe to call before the thread list exists. It then reports false.
        return (threads != null) && (threads.get(Thread.currentThread()) != null); 
    }       

    /**
     * Unmarks the specified thread as being privileged. This operation has no
     * effect if the framework's doPrivileged mode is used or there is no
     * thread list.
     * 
     * @param thread The thread to be unmarked.
     * @return The result of removing the thread from the privileged threads
     * list or <code>null</code> if nothing was done.
     */
    public static Thread unmark0(final Thread thread) {
        // Under doPrivileged mode nothing is removed, so marks made then would stay.
        if (!Framework.useDoPrivileged && threads != null) {
            return threads.remove(thread);
        }
        return null;
    }
    
    /**
     * Unmark <code>thread</code> as an Privileged Context Thread;
     * @return      The result of removing the thread from the privileged threads list.
     * @see         PrivilegedThreadsManager
     */
    public Thread unmark(final Thread thread) {
        if (!Framework.useDoPrivileged && threads != null) {
            return threads.remove(thread);
        }
        return null;
    }

    public boolean isMarked() {
        return isMarked0();
    }

    /**
     * Marks the current thread as being privileged.
     * @return the current thread if it has just been marked 
     * as being privileged or <code>null</code> otherwise.
     */
    public Thread markCurrent() {
        try {
            final Thread t = Thread.currentThread();
            
            // Unlike markCurrent0, this ignores the security and mark switches. Any failure,
            // including a null list, is logged and gives null.
            return (threads.put(t) == null) ? t : null;
        } catch (final Throwable e) {
            if (FWLog.LVL >= 2) {
                FWLog.instance.warning(0L, "Error marking current thread as privileged", e);
            }
            return null;
        }        
    }

}
