/*
 * Contract for file changes within a transaction: init with a context, mark each operation, then
 * commit or rollback.
 */
package com.zalnoren.mbs.services.transaction.file;

import com.zalnoren.mbs.services.transaction.TransactionContext;

import java.io.File;
import java.io.IOException;

public interface FileTransaction {
  public void init(TransactionContext transaction);
  
  public void mark(int operation, File file)
    throws IOException;
  
  public void commit();
  
  public void rollback();
}
