package com.zalnoren.mbs.services.transaction;

/**
 * Failure of a transaction operation. Error codes: 0 failure while resetting the timer, 2 the
 * transaction is not active, 4 a resource failed to prepare, 8 a resource failed in the second
 * commit phase, 32 the transaction timed out.
 */
public class TransactionException extends Exception {

  private final int errorCode;

  public TransactionException(String message) {
    // A message-only exception has no cause and code 0, the code listed for a failure while
    // resetting the timer.
    this(message, null, 0);
  }

  public TransactionException(String message, Throwable cause, int errorCode) {
    super(message, cause);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
