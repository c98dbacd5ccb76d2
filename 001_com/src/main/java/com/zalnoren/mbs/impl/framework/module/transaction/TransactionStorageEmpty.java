/*
 * Storage that keeps nothing: init always reports fresh storage, so the manager never restores;
 * store and delete do nothing, and restore returns null.
 */
package com.zalnoren.mbs.impl.framework.module.transaction;

import org.osgi.framework.BundleContext;

public final class TransactionStorageEmpty implements TransactionStorage
{

    public boolean init(TransactionManagerImpl tm, BundleContext bc)
    {
        return true;
    }

    public void delete(TransactionImpl transaction)
    {
    }

    public void store(TransactionImpl transaction)
    {
    }

    public TransactionImpl[] restore()
    {
        return null;
    }

}
