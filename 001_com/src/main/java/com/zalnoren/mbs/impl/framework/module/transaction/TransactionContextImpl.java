package com.zalnoren.mbs.impl.framework.module.transaction;

import com.zalnoren.mbs.impl.framework.FWLog;
import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.mbs.impl.framework.PrivThManagerImpl;
import com.zalnoren.mbs.services.transaction.TransactionContext;
import com.zalnoren.mbs.services.transaction.TransactionException;
import com.zalnoren.mbs.services.transaction.TransactionResource;
import com.zalnoren.util.propertiesfile.NLS;

import java.util.Vector;

/**
 * <code>TransactionContextImpl</code> - the class that implements the methods of the interface TransactionContext
 */
final class TransactionContextImpl implements TransactionContext {
    /** the TranscationManager */
    TransactionManagerImpl tm;
    /** the ID of the transaction */
    long pid;
    /** the status of the Transaction */
    int status;
    /** the TransactionResources that are associated with the Transaction */
    Vector resources;
    /** A synchronization object */
    final Object threadWait = new Object();

    /** The constructor of the class
     */
    TransactionContextImpl(TransactionManagerImpl tm, long pid){
	// Status codes: 0 ACTIVE, 1 MARKED_ROLLBACK, 2 PREPARED, 3 COMMITTED, 4 ROLLEDBACK, 6
	// NO_TRANSACTION, 7 PREPARING, 8 COMMITTING, 9 ROLLING_BACK.
	this.tm = tm;
	this.pid = pid;
	this.status = 0; // ACTIVE
	// resources also serves as the lock for status changes in this class and in TransactionImpl.
	this.resources = new Vector(3);
    }

    /**
     * Associate a Transaction with the current thread.
     *
     * @param thread The thread that is associated with the transaction
     * @return Returns true if the transaction was associated with the
     * current thread. Returns false if the current thread is already
     * associated with the transaction.
     * @exception TransactionException If the thread is associated with
     * another transaction.
     */
    public final boolean associateThread(Thread thread) throws TransactionException {
        // Every public entry point marks the current thread and unmarks it in finally only when
        // markCurrent0 returned a thread.
        Thread current = PrivThManagerImpl.markCurrent0();
        try{
            return tm.associateThread(thread, this);
        }finally{
            if (current != null) {
                PrivThManagerImpl.unmark0(current);
            }
        }
    }

    /**
     * Disassociate the thread from the transaction. If the thread is not associated with the transaction nothing happens.
     *
     * @exception IllegalThreadStateException If the thread is calling
     * to disassociate a different thread than itself
     *
     */
    public final boolean disassociateThread() {
        Thread current = PrivThManagerImpl.markCurrent0();
        try{
            return tm.disassociateThread(pid);
        }finally{
            if (current != null) {
                PrivThManagerImpl.unmark0(current);
            }
        }
    }

    /**
     * This method waits for the threads associated with this
     * transaction to finish the work.
     *
     * @param   timeout The time to wait before returning.
     * @return  True if the threads have finished without the waiting
     * period expiring, otherwise false.
     */
    public boolean waitThreadsToFinish(int timeout) {
        Thread current = PrivThManagerImpl.markCurrent0();
        try{
            return tm.waitThreadsToFinish(timeout, pid);
        }finally{
            if (current != null) {
                PrivThManagerImpl.unmark0(current);
            }
        }
    }

    /**
     * Returns the PID of the TransactionContext for this transaction.
     *
     * @return PID of the transaction.
     */
    public final long getPid() {
        return pid;
    }

    /**
     * Returns the status of the transaction.
     *
     * @return status The status of the transaction. Valid values
     * are: <code>STATUS_ACTIVE</code>,
     * <code>STATUS_MARKED_ROLLBACK</code>,
     * <code>STATUS_PREPARING</code>,
     * <code>STATUS_PREPARED</code>,
     * <code>STATUS_COMMITTING</code>,
     * <code>STATUS_COMMITTED</code>,
     * <code>STATUS_ROLLING_BACK</code>,
     * <code>STATUS_ROLLED_BACK</code> and
     * <code>STATUS_NO_TRANSACTION</code>.
     */
    public final int getStatus(){
	return status;
    }

    /**
     * Mark the transaction such that the only possible outcome for
     * this transaction is a rollback.
     */
    public final void setRollbackOnly() throws IllegalStateException {
	// Only an ACTIVE transaction can be marked; a second call throws because status is then 1.
	synchronized(resources){
	    if (status != 0){ // ACTIVE
		throw new IllegalStateException("The transaction is not in active state");
	    }
	    status = 1; // MARKED_ROLLBACK
	}
    }

    /**
     * Associate a TransactionResource object with the
     * transaction.
     *
     * @param tr The TransactionResource to be associated with the transaction
     *
     * @return true if the transaction is joined into the resource, false if already
     * joined before
     *
     * @exception IllegalStateExceptionIf a commit or rollback is already started on this transaction context.
     *
     */
    public final boolean join(TransactionResource tr){
        Thread current = PrivThManagerImpl.markCurrent0();
        try{
            if (!Framework.useDoPrivileged){
                return join0(tr);
            }
            try {
                // Operation code 3 of pea runs join0 privileged; IllegalStateException is rethrown
                // so callers see the same contract as join0, while other failures are logged and
                // reported as false.
                return ((Boolean)tm.pea.doPrivileged(3, this, tr)).booleanValue();
            } catch (Exception e) {
                if (e instanceof IllegalStateException){
                    throw (IllegalStateException)e;
                }else{
                    if (FWLog.LVL >= 2) {
                        FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
                    }
                }
            }
            return false;
        }finally{
            if (current != null) {
                PrivThManagerImpl.unmark0(current);
            }
        }
    }

    boolean join0(TransactionResource tr){
        // The status check and the add share one lock, so no resource can join after commit or
        // rollback has set a non-zero status.
        synchronized(resources){
            if (status != 0){ // ACTIVE
                throw new IllegalStateException("Cannot join the transaction, a commit or rollback has already been started.");
            }
            if (resources.contains(tr)){
                return false;
            }
            resources.addElement(tr);
        }
        // tm.joined runs outside the lock and only for a newly added resource.
        tm.joined(pid, tr);
        return true;
    }

    /**
     * Resets the transaction timeout for the specified transaction.
     * 
     */
    public final void resetTimeout() {
        Thread current = PrivThManagerImpl.markCurrent0();
        try{
            if (Framework.useDoPrivileged) {
                try {
                    tm.pea.doPrivileged(4, new Long(pid), null);
                } catch (Exception e) {
                    if (FWLog.LVL >= 2) {
                        FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
                    }
                }
            } else {
                tm.resetTimer(pid);
            }
        }finally{
            if (current != null) {
                PrivThManagerImpl.unmark0(current);
            }
        }
    }

    final String getStatusString(){
        String str = null;
        // Every label is padded to 15 characters so listings line up in columns.
        switch(status){

            case 0:
                str = "ACTIVE         ";
                break;
            case 3:
                str = "COMMITTED      ";
                break;
            case 8:
                str = "COMMITTING     ";
                break;
            case 1:
                str = "MARKED_ROLLBACK";
                break;
            case 6:
                str = "NO_TRANSACTION ";
                break;
            case 2:
                str = "PREPARED       ";
                break;
            case 7:
                str = "PREPARING      ";
                break;
            case 4:
                str = "ROLLEDBACK     ";
                break;
            case 9:
                str = "ROLLING_BACK   ";
                break;
            default:
                str = "UNKNOWN        ";
                break;
        }
        return str;
    }

    public final String toString(){
        // When the manager still tracks the Transaction, its fuller description is used instead.
        Object o = tm.getTransaction(this);
        return o != null ? o.toString() : "TransactionContext [id=" + pid + ", status=" + getStatusString() + "]";
    }

}
