/*
 * Persistence the transaction manager uses: init reports whether storage is fresh, then store,
 * delete and restore transactions.
 */
package com.zalnoren.mbs.impl.framework.module.transaction;

import org.osgi.framework.BundleContext;

public interface TransactionStorage
{
    public boolean init(TransactionManagerImpl tm, BundleContext bc);
    public void store( TransactionImpl transaction);
    public void delete( TransactionImpl transaction);
    public TransactionImpl[] restore();
}
