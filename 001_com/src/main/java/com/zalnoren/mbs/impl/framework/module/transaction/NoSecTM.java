package com.zalnoren.mbs.impl.framework.module.transaction;

import com.zalnoren.mbs.impl.framework.PrivThManagerImpl;
import com.zalnoren.mbs.services.transaction.Transaction;
import com.zalnoren.mbs.services.transaction.TransactionContext;
import com.zalnoren.mbs.services.transaction.TransactionManager;

/**
 * <code>NoSecTM</code> - Transaction Manager wrapper without any security check
 */
public final class NoSecTM implements TransactionManager {

    public NoSecTM(TransactionManagerImpl tm) {
        this.tm = tm;
    }

    /**
     * Create and start a new Transaction(TransactionContext).
     *
     * @return Transaction
     */
    public Transaction begin() {
        return tm.begin0();
    }

    /**
     * Gets the TransactionContext associated with the current thread.
     *
     * @return associated TransactionContext ot null
     */
    public TransactionContext getTransaction() {
        // markCurrent0 may return null; then the real current thread is used as the map key, and
        // unmark is skipped.
        Thread current = null;
        current = PrivThManagerImpl.markCurrent0();
        try{
            Thread _current = current == null ? Thread.currentThread(): current;
            synchronized (tm.sync){
                Transaction txInst = (Transaction)tm.threadToTransaction.get(_current);
                return txInst != null ? ((TransactionImpl)txInst).context : null;
            }
        }finally{
            if (current != null) {
                PrivThManagerImpl.unmark0(current);
            }
        }
    }

    /**
     * Checking for timed-out transactions is not done here.
     *
     * @return always 0
     */
    public long checkTimedoutTransactions() {
        // This wrapper does no timeout checks or listing; those stay in TransactionManagerImpl.
        return 0;
    }

    /**
     * Listing of transactions is not supported here.
     *
     * @return always null
     */
    public TransactionContext[] listTransactions(String resourceName) {
        return null;
    }

    TransactionManagerImpl tm;

}
