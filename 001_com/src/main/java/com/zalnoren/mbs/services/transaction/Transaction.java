package com.zalnoren.mbs.services.transaction;

/**
 * A transaction as its owner thread holds it: the owner ends it with commit or rollback.
 */
public interface Transaction extends TransactionContext {

  /**
   * Prepares and then commits every joined resource. If the transaction was marked for rollback,
   * or a resource fails to prepare, it is rolled back and the exception is thrown.
   */
  public void commit() throws TransactionException;

  /**
   * Ends the transaction without committing. Every joined resource gets its rollback call.
   */
  public void rollback();

  public void setTransactionTimeout(int seconds);
}
