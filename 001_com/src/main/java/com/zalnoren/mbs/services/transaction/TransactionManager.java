package com.zalnoren.mbs.services.transaction;

/**
 * Service that starts transactions and finds the one of the current thread.
 */
public interface TransactionManager {

  /**
   * Starts a transaction owned by the current thread.
   */
  public Transaction begin();

  /**
   * @return the transaction associated with the current thread, or null
   */
  public TransactionContext getTransaction();

  /**
   * Marks the transactions whose timeout has passed for rollback.
   *
   * @return ms until the next check, 0 if none is needed
   */
  public long checkTimedoutTransactions();

  /**
   * @return all transactions (resourceName null), or those still waiting for the named resource to
   *         join again; null if there are none
   */
  public TransactionContext[] listTransactions(String resourceName);
}
