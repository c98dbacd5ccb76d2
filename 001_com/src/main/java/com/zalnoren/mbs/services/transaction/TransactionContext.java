package com.zalnoren.mbs.services.transaction;

/**
 * The view of a running transaction that resources and associated threads get. Status values: 0
 * active, 1 marked for rollback, 2 prepared, 3 committed, 4 rolled back, 6 no transaction (also
 * after a failed second phase), 7 preparing, 8 committing, 9 rolling back.
 */
public interface TransactionContext {

  /**
   * Associates the thread with this transaction.
   *
   * @return false if the thread was already associated with it
   * @throws TransactionException if the thread is associated with another transaction
   */
  public boolean associateThread(Thread thread) throws TransactionException;

  /**
   * Removes the association of the current thread with this transaction; nothing happens if it
   * has none.
   */
  public boolean disassociateThread();

  /**
   * Waits up to timeout for the associated threads to finish their work.
   *
   * @return true if they finished before the timeout
   */
  public boolean waitThreadsToFinish(int timeout);

  public long getPid();

  /**
   * Returns one of the status codes listed in the class comment. Value 5 is not among them.
   */
  public int getStatus();

  /**
   * Adds the resource to the transaction.
   *
   * @return false if it had already joined
   * @throws IllegalStateException if commit or rollback has started
   */
  public boolean join(TransactionResource resource);

  /**
   * Restarts the timeout of the transaction.
   */
  public void resetTimeout();

  /**
   * Marks the transaction so that it can only be rolled back.
   */
  public void setRollbackOnly() throws IllegalStateException;
}
