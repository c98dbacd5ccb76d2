/*
 * Records file operations made inside a transaction and commits or rolls them back when that
 * transaction ends. mark finds the current transaction through transactionManager and keeps one
 * FileTransaction per transaction pid in a shared map, creating it on first use. commit and
 * rollback look up the same pid, run the matching action on its FileTransaction and drop the
 * entry. Subclasses supply prepare and must set transactionManager before mark is called.
 */
package com.zalnoren.mbs.services.transaction.file;

import com.zalnoren.mbs.services.transaction.TransactionContext;
import com.zalnoren.mbs.services.transaction.TransactionManager;
import com.zalnoren.mbs.services.transaction.TransactionResource;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.hash.HashLongObjNS;

import java.io.File;
import java.io.IOException;

public abstract class FileTransactionResource implements TransactionResource {

	public static final String FILE_TRANSACTION_PROP = "mbs.transactions.file.impl.class";

	public static final int FILE_REMOVE        = 0x01;
	public static final int FILE_CREATE        = 0x02;
	public static final int FILE_CREATE_TEMP   = 0x04;
	public static final int FILE_MODIFY        = 0x08;

	protected TransactionManager transactionManager;
	private final HashLongObjNS transactions = new HashLongObjNS(5);
                                                   
	/**
	 * A pid that never marked a file is simply removed with nothing to commit.
	 */
	public void commit(TransactionContext transaction) {
		long pid = transaction.getPid();
		FileTransaction data = (FileTransaction)transactions.get(pid);
		if (data != null) {
			data.commit();
		}
		transactions.remove(pid);
	}

                 
	public void rollback(TransactionContext transaction) {
		FileTransaction data = (FileTransaction)transactions.remove(transaction.getPid());
		if (data != null) {
			data.rollback();
		}
	}

                          
	public abstract void prepare(TransactionContext transaction) throws Exception;

	/**
	 * Outside a transaction the operation is not recorded at all.
	 */
	protected void mark(int operation, File file) throws IOException {
		TransactionContext transaction = transactionManager.getTransaction();
		if (transaction != null) {
			long pid = transaction.getPid();
			FileTransaction data = (FileTransaction)transactions.get(pid);
			if (data == null) {
				data = newFileTransaction();
				data.init(transaction);
				transactions.put(pid, data);
			}
			data.mark(operation, file);
		}
	}

	/**
	 * Uses the class named by the FILE_TRANSACTION_PROP property when one is set; if loading or
	 * instantiating it fails, the name is cleared so later calls go straight to
	 * FileTransactionPlain.
	 */
	protected FileTransaction newFileTransaction() {
		FileTransaction ret = null;
		if (FILE_TRANSACTION_IMPL != null) {
			try {
				ret = (FileTransaction)Class.forName(FILE_TRANSACTION_IMPL).newInstance();
			} catch (Throwable t) {
				FILE_TRANSACTION_IMPL = null;
			}
		}
		if (ret == null) {
			ret = new FileTransactionPlain();
		}
		return ret;
	}

	private static String FILE_TRANSACTION_IMPL = PropertyUtils.getProperty(null, FILE_TRANSACTION_PROP, null);

}
