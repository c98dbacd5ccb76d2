/*
 * Carries one queued job for the backup worker thread: the inputs for a provider or monitor call,
 * selected by type, and the outcome the worker writes back into status, result and
 * operationFinished. Each constructor fills only the fields its kind uses.
 */
package com.zalnoren.mbs.impl.framework.module.backupadmin;

import com.zalnoren.mbs.services.backup.BackupProvider;
import com.zalnoren.mbs.services.backup.BackupStatus;
import com.zalnoren.mbs.services.backup.ProgressMonitor;

import java.io.InputStream;
import java.io.OutputStream;

import org.osgi.framework.Bundle;

class ParameterData {

  BackupProvider provider;
  ProgressMonitor monitor;
  Bundle bundle;
  InputStream in;
  OutputStream out;
  String labelName;
  String labelDataVersion;
  Object param1;
  Object param2;
  /**
   * The operation type passed on to operationStarted, separate from type.
   */
  int monitorOpType;
  BackupStatus status;
  /**
   * Set true once the worker has handled the job. Status may still be null, as after a restore
   * that returned false.
   */
  boolean operationFinished = false;
  /**
   * Written only for AUTORESTORE jobs and holds the provider's restore return value.
   */
  boolean result;

  int type;

  static final int BACKUP = 1;
  static final int RESTORE = 2;
  static final int AUTORESTORE = 0x16;
  static final int OPERATION_STARTED = 3;
  static final int OPERATION_FINISHED = 4;
  static final int PROVIDER_STARTED = 5;
  static final int PROVIDER_FINISHED = 6;

  ParameterData(BackupProvider bp, Bundle b, OutputStream out) {
    this.provider = bp;
    this.bundle = b;
    this.out = out;
    type = BACKUP;
  }

  ParameterData(BackupProvider bp, Bundle b, InputStream in, String labelName, String labelDataVersion) {
    this.provider = bp;
    this.bundle = b;
    this.in = in;
    this.labelName = labelName;
    this.labelDataVersion = labelDataVersion;
    type = RESTORE;
  }

  /**
   * type must be one of the monitor codes that processCallback dispatches on.
   */
  ParameterData(ProgressMonitor monitor, int type, Object param1, Object param2, int monitorOpType) {
    this.monitor = monitor;
    this.param1 = param1;
    this.param2 = param2;
    this.monitorOpType = monitorOpType;
    this.type = type;
  }

  ParameterData(BackupProvider bp, InputStream in, String dataVersion) {
    provider = bp;
    this.in = in;
    labelDataVersion = dataVersion;
    type = AUTORESTORE;
  }

}
