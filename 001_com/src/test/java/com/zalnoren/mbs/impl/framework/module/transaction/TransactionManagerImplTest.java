/*
 * Checks that transactions begun one after another get different pids even when they may fall in
 * the same millisecond, and that all of them are listed afterwards.
 */
package com.zalnoren.mbs.impl.framework.module.transaction;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class TransactionManagerImplTest {

    @Test
    public void transactionsBegunInTheSameMillisecondGetTheirOwnPids() throws Exception {
        // The storage class is chosen by this property while the manager is built and cleared
        // right after, so only this construction sees it.
        System.setProperty("mbs.transactions.storage.class", TransactionStorageEmpty.class.getName());
        final TransactionManagerImpl tm = new TransactionManagerImpl(null);
        System.clearProperty("mbs.transactions.storage.class");
        final Set<Long> pids = new HashSet<Long>();
        // Each begin0 runs on its own thread, started and joined before the next, so the calls are
        // sequential but close together in time.
        for (int i = 0; i < 20; i++) {
            Thread t = new Thread() {
                public void run() {
                    pids.add(tm.begin0().getPid());
                }
            };
            t.start();
            t.join();
        }
        // A set of 20 distinct pids shows that no two transactions got the same one.
        assertEquals(20, pids.size());
        assertEquals(20, tm.listTransactions(null).length);
    }
}
