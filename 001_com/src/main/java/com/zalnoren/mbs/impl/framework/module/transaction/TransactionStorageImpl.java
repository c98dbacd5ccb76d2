/*
 * Keeps one file per transaction, named by its pid, in a "transactions" directory that lives in
 * the bundle's data area when a context is given and in the working directory otherwise. store
 * writes the transaction's writeObject output to that file, delete removes it, and restore reads
 * every file back into a new transaction and then deletes it. Exceptions while storing or
 * restoring are logged at level 1 or above and not thrown on.
 */
package com.zalnoren.mbs.impl.framework.module.transaction;

import com.zalnoren.mbs.impl.framework.FWLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.osgi.framework.BundleContext;

public final class TransactionStorageImpl implements TransactionStorage
{

    private File basedir;
    private TransactionManagerImpl tm;

    public boolean init(TransactionManagerImpl tm, BundleContext bc)
    {
        this.tm = tm;
        basedir = bc != null ? bc.getDataFile("transactions") : new File("transactions");
        if( !basedir.exists())
        {
            basedir.mkdir();
            // true tells the manager the directory is new, so it skips restore.
            return true;
        }
        return false;
    }

    public void store(TransactionImpl transaction)
    {
        store0( transaction);
    }

    public void delete(TransactionImpl transaction)
    {
        delete0( transaction);
    }

    public TransactionImpl[] restore()
    {
        // Each file is read into a transaction created with pid -1 and no owner, and readObject
        // fills in its state; a file that fails is logged and the loop moves on.
        String fileNames[] = basedir.list();
        TransactionImpl ret[] = null;
        if( fileNames.length > 0)
        {
            ret = new TransactionImpl[fileNames.length];
            for( int i = 0; i < fileNames.length; i++)
            {
                ret[i] = new TransactionImpl(tm, -1, null);
                try
                {
                    File file = new File(basedir, fileNames[i]);
                    FileInputStream fis = new FileInputStream(file);
                    ret[i].readObject( fis);
                    fis.close();
                    // The file is removed once read; it is written again only when store runs for
                    // that transaction.
                    file.delete();
                }
                catch( Exception e)
                {
                    if( FWLog.LVL >= 1)
                        FWLog.instance.error( 0L, "Exception occurred while restoring transactions!", e);
                }
            }
        }
        return ret;
    }


    /**
     * The path is cached on the transaction; pid 1700 maps to transactions/1700.
     */
    private final void initTransactionFile(TransactionImpl transaction)
    {
        if( transaction.file == null)
            transaction.file = new File(basedir, Long.toString( transaction.getPid()));
    }

    private final void delete0(TransactionImpl transaction)
    {
        initTransactionFile( transaction);
        if( transaction.file.exists())
            transaction.file.delete();
    }

    private final void store0(TransactionImpl transaction)
    {
        initTransactionFile( transaction);
        try
        {
            // Each store overwrites the file's earlier contents.
            FileOutputStream fos = new FileOutputStream( transaction.file);
            transaction.writeObject( fos);
            fos.flush();
            fos.close();
        }
        catch( Exception e)
        {
            if( FWLog.LVL >= 1)
                FWLog.instance.error( 0L, "Exception occurred while storing transaction information!", e);
        }
    }

}
