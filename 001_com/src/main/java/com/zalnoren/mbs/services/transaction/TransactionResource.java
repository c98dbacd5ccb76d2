package com.zalnoren.mbs.services.transaction;

/**
 * A participant in a transaction, called in the two phases of the commit or on rollback.
 */
public interface TransactionResource {

  /**
   * First phase: the resource checks that it can commit. Throwing rolls the transaction back.
   */
  public void prepare(TransactionContext tc) throws Exception;

  /**
   * Second phase: the resource makes its changes permanent.
   */
  public void commit(TransactionContext tc);

  /**
   * Undoes the resource's work. It is called on rollback, including when a prepare fails during
   * commit.
   */
  public void rollback(TransactionContext tc);
}
