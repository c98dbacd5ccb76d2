/*
 * Tracks live transactions under the `sync` lock, both by thread and by pid. begin creates a
 * transaction owned by the calling thread, registers it in both maps and starts its timer. Other
 * threads join with associateThread and leave with disassociateThread, which wakes
 * waitThreadsToFinish once only the owner is left. The storage chosen in the constructor saves a
 * transaction when a resource joins, deletes it on release, and reloads saved transactions when it
 * reports existing storage. When privileged execution is on, begin and the timeout scan run
 * through TransactionPEA by type code.
 */
package com.zalnoren.mbs.impl.framework.module.transaction;

import com.zalnoren.mbs.framework.security.AbstractPEA;
import com.zalnoren.mbs.impl.framework.FWLog;
import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.mbs.impl.framework.PrivThManagerImpl;
import com.zalnoren.mbs.services.transaction.Transaction;
import com.zalnoren.mbs.services.transaction.TransactionContext;
import com.zalnoren.mbs.services.transaction.TransactionException;
import com.zalnoren.mbs.services.transaction.TransactionManager;
import com.zalnoren.mbs.services.transaction.TransactionPermission;
import com.zalnoren.mbs.services.transaction.TransactionResource;
import com.zalnoren.util.hash.HashLongObjNS;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;

public final class TransactionManagerImpl implements TransactionManager
{

    /**
     * System property naming a TransactionStorage class to load by reflection; the file-based
     * storage is used when it is unset or loading fails.
     */
    private static final String STORAGE_CLASS = "mbs.transactions.storage.class";
    /**
     * Lock guarding the two maps below.
     */
    final Object sync = new Object();
    /**
     * The owner and every associated thread each have an entry, so one transaction can appear
     * under several thread keys.
     */
    Hashtable threadToTransaction = new Hashtable( 2);
    /**
     * One entry per live transaction; listTransactions and checkTimedoutTransactions scan its raw
     * values array directly.
     */
    private HashLongObjNS pidToTransaction = new HashLongObjNS( 2);
    private TransactionStorage storage;
    private Bundle systemBundle;

    public TransactionManagerImpl( BundleContext bc)
    {
        String storageClass = Framework.sysprops.getProperty( STORAGE_CLASS);
        if( storageClass != null)
        {
            try
            {
                // The class needs a public no-argument constructor; any Throwable (missing class,
                // failed cast, failed construction) is swallowed, which leaves storage null so the
                // default below applies.
                storage = (TransactionStorage)Class.forName( storageClass).newInstance();
            }
            catch( Throwable e)
            {
            }
        }
        if( storage == null)
            storage = new TransactionStorageImpl();
        // init returns true for fresh storage, so only an existing store makes restore reload
        // saved transactions into pidToTransaction.
        boolean newStorage = storage.init( this, bc);
        if( !newStorage)
            restore();
        // Without a context systemBundle stays null, which turns off event posting in resetTimer
        // and postFrameworkEvent.
        if( bc != null)
            systemBundle = bc.getBundle();
    }

    public final Transaction begin()
    {
        // The check runs on the caller's stack before any privileged block, so the caller itself
        // must hold the begin permission when a security manager is installed.
        assertHasPermission( BEGIN_PERMISSION);
        return begin0();
    }

    Transaction begin0()
    {
        Thread current = null;
        try
        {
            // markCurrent0 may return null; unmark0 runs in finally only for a non-null result, so
            // the mark is cleared whether begin succeeds or throws.
            current = PrivThManagerImpl.markCurrent0();
            if( !Framework.useDoPrivileged)
                return _begin0();

            try
            {
                // Type code 1 makes TransactionPEA run _begin0 inside the privileged block; any
                // exception is logged and thrown on as an unchecked exception.
                return (Transaction) pea.doPrivileged( 1, null, null);
            }
            catch( Exception e)
            {
                if( FWLog.LVL >= 2)
                    FWLog.instance.warning( 0L, NLS.fmt( "Error occurred: {0}", e.getMessage()), e);
                if( e instanceof RuntimeException)
                    throw (RuntimeException) e;
                // begin declares no checked exceptions, so those are wrapped and only their text
                // is kept.
                throw new IllegalStateException( e.toString());
            }
        }
        finally
        {
            if( current != null)
                PrivThManagerImpl.unmark0( current);
        }
    }

    Transaction _begin0()
    {
        // The pid starts from the current time in milliseconds and is moved past any pid already
        // in pidToTransaction, so each live transaction has its own pid.
        long pid = System.currentTimeMillis();
        TransactionImpl transaction;
        Thread _current = Thread.currentThread();

        synchronized ( sync)
        {
            // This also rejects a thread that joined another transaction through associateThread.
            if( threadToTransaction.containsKey( _current))
                throw new IllegalStateException( "Cannot create more than one transaction in a thread");

            // Example: with pids 1000 and 1001 live and the clock reading 1000, the loop stops at
            // 1002.
            while( pidToTransaction.get( pid) != null)
                pid++;

            transaction = new TransactionImpl(this, pid, _current);

            threadToTransaction.put(_current, transaction);
            pidToTransaction.put(pid, transaction);
        }

        // Runs outside the lock; it stamps the start time that checkIsTimedout measures against.
        resetTimer(transaction);

        return transaction;
    }


    public final TransactionContext getTransaction()
    {
        Thread current = null;
        try
        {
            current = PrivThManagerImpl.markCurrent0();
            TransactionImpl transaction = null;
            // Falls back to the real current thread when markCurrent0 returned null.
            Thread _current = current == null ? Thread.currentThread() : current;

            synchronized (sync)
            {
                transaction = (TransactionImpl)threadToTransaction.get(_current);
                // The get permission is checked only when a transaction exists, so a thread with
                // none gets null without a check.
                if( transaction != null)
                    assertHasPermission( GET_PERMISSION);
                return transaction == null ? null : transaction.context;
            }
        }
        finally
        {
            if( current != null)
                PrivThManagerImpl.unmark0( current);
        }
    }


    /**
     * A null name returns every live transaction, otherwise only those whose waitToJoin list holds
     * the name; null comes back when nothing is live, and an empty array when nothing matches.
     */
    public final TransactionContext[] listTransactions( String resourceName)
    {
        Vector ret = null;
        Thread current = PrivThManagerImpl.markCurrent0();
        try
        {
            TransactionImpl t;
            Vector v;
            int size, count;
            synchronized (sync)
            {
                count = pidToTransaction.size();
                if( count > 0)
                {
                    ret = new Vector( count);
                    // Scans the hash table's backing array, skipping empty slots; holding sync
                    // keeps puts and removes from changing it during the scan.
                    Object[] values = pidToTransaction.values;
                    size = values.length;
                    for(int i = 0; i < size; i++)
                    {
                        t = (TransactionImpl)values[i];
                        if( t != null)
                        {
                            if( resourceName == null)
                            {
                                ret.addElement( t.context);
                            }
                            else
                            {
                                v = t.waitToJoin;
                                if(v != null && v.contains( resourceName))
                                    ret.addElement( t.context);
                            }
                        }
                    }
                }
            }
            // The array is built after the lock is released, from the snapshot in ret.
            TransactionContext[] txc = null;
            if( ret != null)
            {
                txc = new TransactionContext[ret.size()];
                ret.copyInto( txc);
            }
            return txc;
        }
        finally
        {
            if( current != null)
                PrivThManagerImpl.unmark0( current);
        }
    }

    /**
     * Returns false with no change when the thread already belongs to a transaction; otherwise it
     * counts the thread in and maps it to the transaction for trCtx.pid.
     */
    final boolean associateThread( Thread thread, TransactionContextImpl trCtx) throws TransactionException
    {
        TransactionImpl transaction;

        synchronized (sync)
        {
            transaction = (TransactionImpl)threadToTransaction.get( thread);
            if( transaction != null)
                return false;

            transaction = (TransactionImpl)pidToTransaction.get( trCtx.pid);

            // Lock order is sync, then the context's resources; a non-zero status is handed to
            // newTransactionException with code 2.
            synchronized (trCtx.resources)
            {
                if( trCtx.status != 0)
                    transaction.newTransactionException( null, null, 2);
            }
            ++transaction.threads;
            threadToTransaction.put(thread, transaction);
            return true;
        }
    }

    /**
     * Only a non-owner thread associated with this pid can leave; an unassociated thread, another
     * pid or the owner gets false.
     */
    final boolean disassociateThread(long pid)
    {
        TransactionImpl transaction;
        Thread current = Thread.currentThread();

        synchronized (sync)
        {
            transaction = (TransactionImpl)threadToTransaction.get( current);
            if( transaction == null)
                return false;
            if(transaction.getPid() != pid)
                return false;
            else
            {
                if(transaction.ownerThread == current)
                    return false;
            }
            --transaction.threads;
            threadToTransaction.remove( current);
            // threads counts the owner plus joined threads, so 1 means only the owner is left;
            // notifyAll wakes waitThreadsToFinish.
            if( transaction.threads == 1)
            {
                synchronized (transaction.context.threadWait)
                {
                    transaction.context.threadWait.notifyAll();
                }
            }
        }
        return true;
    }

    /**
     * Waits at most timeout ms (0 means no limit, as in Object.wait) for joined threads to leave,
     * then reports whether only the owner remains; an interrupt just ends the wait early.
     */
    final boolean waitThreadsToFinish( int timeout, long pid)
    {
        TransactionImpl transaction;
        synchronized (sync)
        {
            transaction = (TransactionImpl)pidToTransaction.get( pid);
        }
        if( transaction.threads != 1)
        {
            try
            {
                synchronized (transaction.context.threadWait)
                {
                    transaction.context.threadWait.wait( timeout);
                }
            }
            catch( InterruptedException e)
            {
            }
        }
        return transaction.threads == 1;
    }

    final void release( TransactionImpl transaction)
    {

        // The stored copy is deleted first; then the pid and every thread entry for it are
        // removed.
        storage.delete( transaction);
        long pid = transaction.getPid();
        synchronized (sync)
        {
            pidToTransaction.remove( pid);
            Enumeration e = threadToTransaction.keys();
            Object thread;
            while (e.hasMoreElements())
            {
                thread = e.nextElement();
                transaction = (TransactionImpl)threadToTransaction.get( thread);
                // The owner's entry goes too, so each of these threads may begin a new
                // transaction.
                if(transaction.getPid() == pid)
                    threadToTransaction.remove( thread);
            }
        }
    }


    /**
     * Saves the transaction each time a resource joins, then drops that resource's class name from
     * waitToJoin, the list listTransactions filters on.
     */
    final void joined( long pid, TransactionResource tr)
    {
        TransactionImpl transaction;

        synchronized (sync)
        {
            transaction = (TransactionImpl)pidToTransaction.get( pid);
        }
        storage.store( transaction);
        if( transaction.waitToJoin != null)
        {
            transaction.waitToJoin.removeElement( tr.getClass().getName());
            if( transaction.waitToJoin.isEmpty())
            {
            }
        }
    }

    /**
     * An unknown pid gives null, which the other overload ignores.
     */
    final void resetTimer(long pid)
    {
        TransactionImpl transaction;

        synchronized (sync)
        {
            transaction = (TransactionImpl)pidToTransaction.get( pid);
        }

        resetTimer( transaction);
    }

    /**
     * Shared marker queued as a framework event on each timer reset.
     */
    private static final Object resetTimerEvent = new Object();

    /**
     * Records now as the start time, wakes threads waiting on this manager's monitor, and queues
     * resetTimerEvent when a system bundle is known.
     */
    final void resetTimer(TransactionImpl transaction)
    {
        if( transaction != null)
        {
            transaction.start = System.currentTimeMillis();

            synchronized (this)
            {
                notifyAll();
            }

            if( systemBundle != null) {
                Framework.events.addEvent(resetTimerEvent);
            }
        }
        
    }

    /**
     * Returns the delay in ms until the next check, 0 when nothing timed out, or -1 when the
     * privileged run failed.
     */
    public final long checkTimedoutTransactions()
    {
        Thread current = PrivThManagerImpl.markCurrent0();
        try
        {
            if( !Framework.useDoPrivileged)
                return checkTimedoutTransactions0();

            try
            {
                return ((Long) pea.doPrivileged( 2, null, null)).longValue();
            }
            catch( Exception e)
            {
                if( FWLog.LVL >= 2)
                    FWLog.instance.warning( 0L, NLS.fmt( "Error occurred: {0}", e.getMessage()), e);
                return -1;
            }
        }
        finally
        {
            if( current != null)
                PrivThManagerImpl.unmark0( current);
        }
    }

    /**
     * Posts an ERROR framework event for each transaction whose checkIsTimedout(now) is non-zero
     * and keeps the smallest of those returned times.
     */
    private long checkTimedoutTransactions0()
    {
        TransactionImpl ti;
        long t;
        long now;
        long nextCheckTime = 0;
        Object[] values;
        int size;

        now = System.currentTimeMillis();

        synchronized (sync)
        {
            values = pidToTransaction.values;
            size = pidToTransaction.size();
            // The size check skips the scan when the map is empty.
            for( int i = 0; size > 0 && i < values.length; i++)
            {
                ti = (TransactionImpl) values[i];
                if( ti != null && (t = ti.checkIsTimedout( now)) != 0)
                {
                    postFrameworkEvent( new TransactionException( NLS.fmt( "Timed out: {0}", ti)));
                    if( nextCheckTime == 0 || t < nextCheckTime)
                        nextCheckTime = t;
                }
            }
        }
        // turn the earliest deadline into a delay, with short delays clamped to 250 ms
        if( nextCheckTime > 0)
        {
            // Example: now 10000 and earliest 10500 gives 500, clamped to 250; an earliest of
            // 15000 gives 5000.
            nextCheckTime = nextCheckTime - now;
            if( nextCheckTime < 1000)
                nextCheckTime = 250;
        }
        return nextCheckTime;
    }

    /**
     * Errors are dropped silently when no system bundle is known.
     */
    final void postFrameworkEvent( Throwable t)
    {
        if(systemBundle != null)
            Framework.events.addEvent(new FrameworkEvent(FrameworkEvent.ERROR, systemBundle, t));
    }


    /**
     * Builds a label such as "owner:'main'; 'worker-1'"; other threads are listed only when more
     * than one is counted, and "n/a" is returned when there is no owner.
     */
    final String getThreadNames( TransactionImpl transaction)
    {
        String ret;

        if( transaction.ownerThread == null)
            return "n/a";

        ret = "owner:'" + transaction.ownerThread.getName() + "'";
        synchronized (sync)
        {
            if( transaction.threads > 1)
            {
                Enumeration e = threadToTransaction.keys();
                Thread thread;
                Transaction t;

                while (e.hasMoreElements())
                {
                    thread = (Thread)e.nextElement();
                    if( thread == transaction.ownerThread)
                        continue;
                    t = (Transaction)threadToTransaction.get( thread);
                    if( transaction == t)
                        ret = ret + "; '" + thread.getName() + "'";
                }
            }
        }
        return ret;
    }

    /**
     * Gives null once the transaction has been released.
     */
    final TransactionImpl getTransaction(TransactionContextImpl context)
    {
        return (TransactionImpl)pidToTransaction.get( context.pid);
    }

    /**
     * Called only from the constructor; restored transactions get the constructing thread as owner
     * but no thread entry, so that thread can still begin.
     */
    private final void restore()
    {
        TransactionImpl tr[] = storage.restore();
        Thread current = Thread.currentThread();
        TransactionImpl t;

        for(int i = 0; tr != null && i < tr.length; i++)
        {
            t = tr[i];
            if( t != null)
            {
                t.ownerThread = current;
                pidToTransaction.put( t.getPid(), t);
            }
        }
    }

    /**
     * Package-visible so other code in this package can check the same get permission.
     */
    static final TransactionPermission GET_PERMISSION = new TransactionPermission( null, "get");

    private static final TransactionPermission BEGIN_PERMISSION = new TransactionPermission( null, "begin");

    /**
     * A null permission or no installed security manager skips the check.
     */
    final void assertHasPermission( TransactionPermission permission)
    {
        if( permission != null)
        {
            SecurityManager sm = System.getSecurityManager();
            if( sm != null)
                sm.checkPermission( permission);
        }
    }

    AbstractPEA pea = Framework.useDoPrivileged ? new TransactionPEA() : null;

    /**
     * Results go back boxed (Long, Boolean) through the Object return; void actions and unknown
     * type codes return null.
     */
    private class TransactionPEA extends AbstractPEA
    {

        // runs the privileged action selected by the numeric type code
        protected Object dispatch( int type, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, Object arg9) throws Exception
        {
            // arg1 carries the context, transaction or boxed pid and arg2 the resource or stream,
            // each cast to the type its code expects.
            switch( type)
            {
                case 1:
                    return _begin0();
                case 2:
                    return new Long( checkTimedoutTransactions0());
                case 3:
                    return new Boolean( ((TransactionContextImpl) arg1).join0( (TransactionResource) arg2));
                case 4:
                    resetTimer( ((Long) arg1).longValue());
                    return null;
                case 5:
                    resetTimer( (TransactionImpl) arg1);
                    return null;
                case 6:
                    ((TransactionImpl) arg1).release();
                    return null;
                case 7:
                    ((TransactionImpl) arg1).readObject0( (InputStream) arg2);
                    return null;
                case 8:
                    ((TransactionImpl) arg1).writeObject0( (OutputStream) arg2);
                    return null;
                default:
                    return null;
            }
        }

    }

}
