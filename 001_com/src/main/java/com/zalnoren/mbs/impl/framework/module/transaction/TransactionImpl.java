package com.zalnoren.mbs.impl.framework.module.transaction;

import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.mbs.impl.framework.PrivThManagerImpl;
import com.zalnoren.mbs.services.transaction.Transaction;
import com.zalnoren.mbs.services.transaction.TransactionException;
import com.zalnoren.mbs.services.transaction.TransactionResource;
import com.zalnoren.util.io.Externalizable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
* Implements the <code>Transaction</code> interface.
*
* @see com.zalnoren.mbs.services.transaction.Transaction
*/

final class TransactionImpl implements Transaction, Externalizable {
  static final int DEFAULT_TIMEOUT = 10000; // 10 seconds.

  final TransactionContextImpl context;

  // Owner thread of the transaction. Each transaction has only one owner
  // thread even in case the transaction is inherited by other threads.
  Thread ownerThread;
  int    threads;
  long   timeout = DEFAULT_TIMEOUT;
  long   start;          // being set to the start time if a new transaction
  // is created.
  boolean timedOut;     // Indicates whether the transaction has timeouted.
  Vector waitToJoin = null; // Vector of presentations of TransactionResource objects
  File   file;

  /**
   * Constructs a new Transaction object
   */
  TransactionImpl(TransactionManagerImpl tm, long pid, Thread owner) {
    this.context = new TransactionContextImpl(tm, pid);
    this.ownerThread = owner;
    this.threads = 1;
  }

  /**
   * Commits the transaction.
   */
  public final void commit() throws TransactionException {
    Thread current = PrivThManagerImpl.markCurrent0();

    try {
      boolean rollback = false;

      synchronized (context.resources) {
        // Only the owner thread can commit or rollback the transaction.
        // Another threads may only participate on its execution if the
        // reference to its transaction id is known.
        assertOwnerThread();
        assertNoOtherThreads();

        // Status codes as used here: 0 active, 1 marked for rollback, 7 preparing, 2 prepared, 8
        // committing, 3 committed, 6 after a failed commit phase, 9 rolling back, 4 rolled back. A
        // rollback-only transaction is remembered here but rolled back only after the timer is
        // reset outside the lock.
        if (context.status == 1) {
          rollback = true;
        } else if (context.status == 0) {
          context.status = 7;
        } else {
          // Any status other than 0 or 1 means commit or rollback has already started or ended, so
          // a second commit fails with code 2.
          newTransactionException(null, null, 2);
        }
      }

      // The timer is reset before any resource is prepared, so the timeout check cannot change the
      // status during the two phases.
      if (Framework.useDoPrivileged) {
        try {
          // resets the transaction timer
          context.tm.pea.doPrivileged(5, this, null);
        } catch (Exception e) {
          newTransactionException(null, e, 0);
        }
      } else {
        context.tm.resetTimer(this);
      }

      if (rollback) {
        rollback();
        // newTransactionException always throws, so a rollback-only transaction never reaches the
        // prepare phase.
        newTransactionException(null, null, 2);
      }

      Vector resources = context.resources;
      TransactionResource resource = null;

      try {
        for (int i = 0, size = resources.size(); i < size; i++) {
          // Prepare phase
          resource = (TransactionResource)resources.elementAt(i);

          if (Framework.useSecurity) {
            Framework.security.doPrivileged(40, resource, context, null, null);
          } else {
            resource.prepare(context);
          }

          // A resource or the timer may move the status off 7 during prepare; the commit then
          // stops at once, with code 32 if it was a timeout.
          if (context.status != 7) {
            newTransactionException(null, null, (timedOut) ? 32 : 2);
          }
        }
      } catch (TransactionException te) {
        // Status is set to 1 before rollback() so its switch accepts the transaction; with status
        // 7 rollback() would return without doing anything.
        context.status = 1;
        rollback();
        throw te;
      } catch (Throwable t) {
        context.status = 1;
        rollback();

        String message = "Error during processing resource ";

        if (resource != null) {
          message = new StringBuffer().append(message).
                    append(resource.getClass().getName()).toString();
        }

        newTransactionException(message, t, 4);
      }

      // Status 2 is set only for a moment before 8; recover() accepts either value.
      context.status = 2;
      context.status = 8;

      String        heuristicsClass = null;
      Throwable     heuristicsError = null;

      // Commit phase
      for (int i = 0, size = resources.size(); i < size; i++) {
        resource = (TransactionResource)resources.elementAt(i);

        try {
          if (Framework.useSecurity) {
            Framework.security.doPrivileged(41, resource, context, null, null);
          } else {
            resource.commit(context);
          }
        } catch (Throwable t) {
          // A failure in the commit phase does not stop the loop, because other resources may
          // already have committed. Only the last failing resource is reported, with code 8.
          heuristicsError = t;
          heuristicsClass = resource.getClass().getName();
        }

        if ((context.status != 8)) {
          newTransactionException(null, null, (timedOut) ? 32 : 2);
        }
      }

      if (heuristicsError != null) {
        // Status 6 marks a partly committed transaction, and it is released without rollback.
        context.status = 6;
        release();

        newTransactionException("Error in 2nd phase commit on resource " +
                                heuristicsClass, heuristicsError, 8);
      }

      context.status = 3;

      release();
    } finally {
      if (current != null) {
        PrivThManagerImpl.unmark0(current);
      }
    }
  }

  /**
   * Rollbacks the transaction.
   */
  public final void rollback() {
    Thread current = PrivThManagerImpl.markCurrent0();

    try {
      synchronized (context.resources) {
        // Only the owner thread can commit or rollback the transaction.
        // Another threads may only participate on its execution if the
        // reference to its transaction id is known.
        assertOwnerThread();
        assertNoOtherThreads();

        // Only an active (0) or rollback-only (1) transaction is rolled back. Any other status
        // returns silently, so calling this twice or after commit does nothing.
        switch (context.status) {
        case 0:
        case 1: {
          context.status = 9;

          break;
        }

        default: {
          return;
        }
        }
      }

      TransactionResource  resource = null;
      Vector               resources = context.resources;

      for (int i = 0, size = resources.size(); i < size; i++) {
        resource = (TransactionResource)resources.elementAt(i);

        try {
          if (Framework.useSecurity) {
            Framework.security.doPrivileged(42, resource, context, null, null);
          } else {
            resource.rollback(context);
          }
        } catch (Throwable t) {
          // Rollback errors are posted as events and never thrown, so every resource gets its
          // rollback call.
          context.tm.postFrameworkEvent(t);
        }
      }

      context.status = 4;

      if (Framework.useDoPrivileged) {
        try {
          context.tm.pea.doPrivileged(6, this, null);
        } catch (Exception e) {
          context.tm.postFrameworkEvent(e);
        }
      } else {
        release(); // Release resources if called from the owner thread.
      }
    } finally {
      if (current != null) {
        PrivThManagerImpl.unmark0(current);
      }
    }
  }

  public final void setTransactionTimeout(int seconds) {
    assertOwnerThread();

    if (seconds < 0) {
      throw new IllegalArgumentException("Negative time value");
    }

    synchronized (context.resources) {
      if (context.status != 0) {
        throw new IllegalStateException("Cannot set transaction timeout on " +
                                        "non-active transaction");
      }

      // Timeout is kept in milliseconds: 30 seconds gives 30000. An int product, so seconds above
      // 2147483 overflow.
      this.timeout = seconds * 1000;
    }
  }

  public final boolean associateThread(Thread thread)
                                throws TransactionException {
    return context.associateThread(thread);
  }

  public final boolean disassociateThread() {
    return context.disassociateThread();
  }

  public boolean waitThreadsToFinish(int timeout) {
    return context.waitThreadsToFinish(timeout);
  }

  public final long getPid() {
    return context.getPid();
  }

  public final int getStatus() {
    return context.getStatus();
  }

  public final boolean join(TransactionResource resource) {
    return context.join(resource);
  }

  public final void resetTimeout() {
    context.resetTimeout();
  }

  public final void setRollbackOnly() {
    context.setRollbackOnly();
  }

  private final void assertOwnerThread() {
    if (Thread.currentThread() != ownerThread) {
      throw new SecurityException("This operation can be performed only by " +
                                  "the owner thread");
    }
  }

  private final void assertNoOtherThreads() {
    // Commit and rollback require that every thread associated with the transaction has left it
    // and only the owner remains.
    if (threads > 1) {
      throw new IllegalStateException("Threads not finished");
    }
  }

  /**
   * Releases the resources used for managing of the transaction.
   */
  final void release() {
    // ownerThread becomes null, so any later commit or rollback from any thread fails
    // assertOwnerThread.
    context.tm.release(this);

    ownerThread = null;
    file = null;

    if (waitToJoin != null) {
      waitToJoin.removeAllElements();
      waitToJoin = null;
    }
  }

  final void newTransactionException(String message, Throwable t, int errorCode)
                              throws TransactionException {
    TransactionException except = new TransactionException(message, t, errorCode);

    context.tm.postFrameworkEvent(except);

    throw except;
  }

  final void recover() throws TransactionException {
    boolean doCommmit = true;

    // Resources restored from the store that have not joined again force a rollback, because they
    // cannot take part in the commit.
    if ((waitToJoin != null) && (waitToJoin.size() > 0)) {
      doCommmit = false;
    }

    switch (context.status) {
    case 2:
    case 8: {
      // A transaction that reached the prepared or committing state is made active again so
      // commit() accepts it and runs both phases again. All other states are rolled back.
      context.status = 0;

      break;
    }

    default: {
      doCommmit = false;

      break;
    }
    }

    if (doCommmit) {
      commit();
    } else {
      rollback();
    }
  }

  /**
   * Only states 0, 7, 8 and 2 can time out. Once rollback-only, rolling back or finished, the
   * transaction is left alone.
   */
  private final boolean canTimeout() {
    switch (context.status) {
    case 0:
    case 7:
    case 8:
    case 2:
      return true;
    default:
      return false;
    }
  }

  /**
   * Checks whether this transaction is timedOut regarding the
   * specified time value.
   *
   * @param  time  the time value used to determine whether
   *                the transaction is timedOut.
   *
   * @return  <code>0</code> if the current transaction cannot time out
   *           or has just timed out.<br>
   *          Otherwise returns the next time in milliseconds when
   *           this transaction will be timedOut.
   */
  final long checkIsTimedout(long time) {
    long result;
    synchronized (context.resources) {
      long nextCheckTime = 0;
      if (canTimeout()) {
        // With start 1000 and timeout 10000, a check at 11001 marks the transaction timed out and
        // rollback-only and returns 0. A check at 11000 returns 11000 as the next check time.
        if ((start + timeout) < time) {
          timedOut = true;
          context.status = 1;
        } else {
          nextCheckTime = start + timeout;
        }
      }
      result = nextCheckTime;
    }
    return result;
  }

  /**
   * Retrieves the transaction from the persistent store.
   *
   * @param  is  the <code>InputStream</code> object that should
   *              be used to load the current transaction instance
   *              from some persistent store.
   */
  public final void readObject(InputStream is) throws Exception {
    Thread current = PrivThManagerImpl.markCurrent0();

    try {
      if (Framework.useDoPrivileged) {
        context.tm.pea.doPrivileged(7, this, is);
      } else {
        readObject0(is);
      }
    } finally {
      if (current != null) {
        PrivThManagerImpl.unmark0(current);
      }
    }
  }

  void readObject0(InputStream is) throws Exception {
    is = (is instanceof BufferedInputStream) ? is : (new BufferedInputStream(is));

    ObjectInputStream ois = new ObjectInputStream(is);

    // Restore state of the transaction from the persistent store.
    this.timeout = ois.readLong();

    // Fields are read in the same order writeObject0 writes them: timeout, status, pid, count,
    // then one class name per resource.
    int status = ois.readInt();
    long pid = ois.readLong();

    int size = ois.readInt();

    // Only class names of resources are restored. They are kept in waitToJoin until the resources
    // join again, and recover() depends on this.
    waitToJoin = new Vector(size);

    for (int i = 0; i < size; i++) {
      waitToJoin.addElement(ois.readUTF());
    }

    context.status = status;
    context.pid = pid;
  }

  /**
   * Stores a presentation of the transaction into
   * the specified responsitory.
   *
   * @param  os  the <code>OutputStream</code> that
   *              should be used to store a presentation
   *              of the current transaction.
   */
  public final void writeObject(OutputStream os) throws Exception {
    Thread current = PrivThManagerImpl.markCurrent0();

    try {
      if (Framework.useDoPrivileged) {
        context.tm.pea.doPrivileged(8, this, os);
      } else {
        writeObject0(os);
      }
    } finally {
      if (current != null) {
        PrivThManagerImpl.unmark0(current);
      }
    }
  }

  void writeObject0(OutputStream os) throws Exception {
    // The stream is flushed but not closed, so the caller keeps ownership of os.
    os = (os instanceof BufferedOutputStream) ? os : (new BufferedOutputStream(os));

    ObjectOutputStream oos = new ObjectOutputStream(os);

    // Writes basic information regarding the state of the transaction.
    oos.writeLong(timeout);
    oos.writeInt(context.status);
    oos.writeLong(context.pid);

    Vector table = context.resources;

    oos.writeInt(table.size());

    for (int i = 0, size = table.size(); i < size; i++) {
      Object resource = table.elementAt(i);
      oos.writeUTF((resource.getClass()).getName());
    }

    oos.flush();
  }

  public final String toString() {
    return "Transaction [id=" + this.context.pid + ", status=" +
           this.context.getStatusString() + ", start=" + start +
           ", timeout=" + timeout + ", resources=" + context.resources +
           ", threads=" + threads + ", threadName=" + context.tm.getThreadNames(this) + "]";
  }
}
