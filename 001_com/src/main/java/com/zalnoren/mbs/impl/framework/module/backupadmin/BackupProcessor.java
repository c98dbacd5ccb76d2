/*
 * Runs queued backup, restore and progress-monitor calls on one worker thread. Callers enqueue a
 * ParameterData through the add methods, which wake the thread under the queue lock and return
 * that object. The thread takes items one at a time in insertion order and runs the matching call
 * outside the lock. It then records status and operationFinished on the item and notifies every
 * thread waiting on the listener object. After close the loop stops, and items still queued are
 * not run.
 */
package com.zalnoren.mbs.impl.framework.module.backupadmin;

import com.zalnoren.mbs.impl.framework.FWLog;
import com.zalnoren.mbs.services.backup.BackupAdminException;
import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.backup.BackupStatus;
import com.zalnoren.mbs.services.backup.ProgressMonitor;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;

public class BackupProcessor extends Thread {

  /**
   * Used only as a monitor: run calls notifyAll on it after each item.
   */
  private Object listener;
  /**
   * Guarded by its own lock, which is also the monitor the worker waits on.
   */
  private LinkedList <ParameterData> queue = new LinkedList<ParameterData>();
  private volatile boolean closed = false;

  BackupProcessor(Object listener) {
    // A null group and a null Runnable make the thread join the creating thread's group and
    // execute this class's run method.
    super(null, null, "BackupProcessor");
    this.listener = listener;
  }

  ParameterData addBackupProvider(BackupProvider bp, Bundle b, OutputStream out) {
    ParameterData result = null;
    synchronized(queue) {
      queue.add(result = new ParameterData(bp, b, out));
      queue.notifyAll();
    }
    return result;
  }

  ParameterData addBackupProvider(BackupProvider bp, Bundle b, InputStream in, String labelName, String labelDataVersion) {
    ParameterData result = null;
    synchronized(queue) {
      queue.add(result = new ParameterData(bp, b, in, labelName, labelDataVersion));
      queue.notifyAll();
    }
    return result;
  }

  ParameterData addBackupProvider(BackupProvider bp, InputStream in, String dataVersion) {
    ParameterData result = null;
    synchronized(queue) {
      queue.add(result = new ParameterData(bp, in, dataVersion));
      queue.notifyAll();
    }
    return result;
  }

  ParameterData addProgressMonitor(ProgressMonitor monitor, int type, Object param1, Object param2, int operationType) {
    ParameterData result = null;
    synchronized(queue) {
      queue.add(result = new ParameterData(monitor, type, param1, param2, operationType));
      queue.notifyAll();
    }
    return result;
  }

  void close() {
    synchronized(queue) {
      // Set inside the lock so that a worker waiting on the queue wakes and sees it.
      closed = true;
      queue.notifyAll();
    }
  }

  private void processProviderBackup(ParameterData data) {
    try {
      data.provider.backup(data.out);
      if(data.status == null) data.status = new BackupStatus(data.bundle.getSymbolicName(), data.bundle.getVersion().toString(), 0, null);
    } catch (Throwable exc) {
      // An existing status wins, and the failure is then neither recorded nor logged.
      if(data.status != null) return;
      final boolean exception = exc instanceof Exception;
      data.status = new BackupStatus(data.bundle.getSymbolicName(), data.bundle.getVersion().toString(),
          1, exception ? (Exception)exc : new BackupAdminException(exc.getMessage()));
      if(FWLog.LVL >= 1) {
        FWLog.instance.error(0, NLS.fmt("Error writing backup data to stream, bundle {0}",
            data.bundle.getSymbolicName() + ' ' + data.bundle.getVersion()), exc);
      }
    }
  }

  private void processProviderRestore(ParameterData data) {
    try {
      final boolean restore = data.provider.restore(data.in, data.labelDataVersion);
      // With a status already present the result is dropped, though processCallback still marks
      // the item finished.
      if(data.status != null) return;
      data.operationFinished = true;
      // A false result leaves status null, so callers see a finished item with no status.
      if(restore) {
        String version = data.bundle != null ? data.bundle.getVersion().toString() : data.labelDataVersion;
        data.status = new BackupStatus(data.labelName, version, 0, null);
        final String crLabel = data.bundle.getSymbolicName() + " " + data.labelDataVersion;
        if(FWLog.LVL >= 4 && FWLog.backupAdmin) {
          FWLog.instance.debug(0, NLS.fmt("Entry match for {0} found: {1}", (data.labelName + ' ' + data.labelDataVersion), crLabel), null);
        }
      }
    } catch (Throwable exc) {
      if(data.status != null) return;
      data.operationFinished = true;
      final boolean exception = exc instanceof Exception;
      String version = data.bundle != null ? data.bundle.getVersion().toString() : data.labelDataVersion;
      data.status = new BackupStatus(data.labelName, version,
          1, exception ? (Exception)exc : new BackupAdminException(exc.getMessage()));
      if(FWLog.LVL >= 1) {
        FWLog.instance.error(0, NLS.fmt("Error reading data from stream, bundle {0}",
            data.bundle.getSymbolicName() + " " + data.bundle.getVersion()), exc);
      }
    }
  }

  /**
   * Being static, it can also run outside the worker thread. Unlike the other handlers it always
   * overwrites status, keeps the provider's boolean in result, uses a null name and version, and
   * wraps non-Exception throwables with the original as the cause.
   */
  static void processProviderAutoRestore(ParameterData data) {
    try {
      data.result = data.provider.restore(data.in, data.labelDataVersion);
      data.status = new BackupStatus(null, null, 0, null);
    } catch (Throwable exc) {
      Exception e = exc instanceof Exception ? (Exception)exc : new BackupAdminException(exc.getMessage(), exc);
      data.status = new BackupStatus(null, null, 1, e);
    }
    data.operationFinished = true;
  }

  private void processCallback(ParameterData data) {
    try {
      switch(data.type) {
        case ParameterData.BACKUP:
          processProviderBackup(data);
          data.operationFinished = true;
          break;
        case ParameterData.RESTORE:
          processProviderRestore(data);
          data.operationFinished = true;
          break;
        case ParameterData.AUTORESTORE:
          processProviderAutoRestore(data);
          data.operationFinished = true;
          break;
        case ParameterData.OPERATION_STARTED:
          data.monitor.operationStarted((ServiceReference[])data.param1, data.monitorOpType);
          data.operationFinished = true;
          break;
        case ParameterData.OPERATION_FINISHED:
          data.monitor.operationFinished();
          data.operationFinished = true;
          break;
        case ParameterData.PROVIDER_STARTED:
          data.monitor.providerStarted((ServiceReference)data.param1);
          data.operationFinished = true;
          break;
        case ParameterData.PROVIDER_FINISHED:
          data.monitor.providerFinished((ServiceReference)data.param1, (BackupStatus)data.param2);
          data.operationFinished = true;
          break;
      }
    } catch(Throwable t) {
      // A throw from any case lands here and skips that case's operationFinished assignment, so
      // the item stays unfinished. The message names a progress monitor whatever the type.
      if(FWLog.LVL >= 1) {
        FWLog.instance.error(0, NLS.fmt("Progress monitor {0} has thrown an exception - {1}!", data.monitor, t.getMessage()), t);
      }
    }
  }

  public void run() {
    while(!closed) {
      ParameterData toProcess = null;
      synchronized(queue) {
        // Waits in slices, with rem as the time left of backupProviderOpTimeout. For example, with
        // 5000 left and a wake-up after 1200 ticks while the queue is still empty, rem becomes
        // 3800 and the wait resumes. Interrupts are ignored and only end the current slice.
        for(long rem = BackupAdminImpl.backupProviderOpTimeout; !closed && queue.isEmpty() && rem > 0;) {
          long startAt = Time.getTick();
          try {
            queue.wait(rem);
          } catch (InterruptedException e) {
          }
          rem -= Time.getTick() - startAt;
        }
        // Polling inside the lock keeps the emptiness check and the removal atomic. When the time
        // runs out with nothing queued, toProcess stays null and the outer loop starts a fresh
        // timeout.
        if(!closed && !queue.isEmpty()) toProcess = queue.poll();
      }
      if(toProcess == null) continue;
      // Runs outside the queue lock, so the add methods are not blocked while a provider works.
      processCallback(toProcess);
      synchronized(listener) {
        listener.notifyAll();
      }
    }
  }

}
