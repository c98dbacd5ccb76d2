/*
 * Holds one shared BackupAdminImpl in a static field and forwards framework events and backup or
 * restore requests to it. Until initBackupAdmin runs, and again after disposeBackupAdmin, each
 * void method does nothing and backup and restore return null instead of a status.
 */
package com.zalnoren.mbs.impl.framework.module.backupadmin;

import com.zalnoren.mbs.services.backup.BackupAdminException;
import com.zalnoren.mbs.services.backup.MultiBackupStatus;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class BackupAdminAccess {
  /**
   * Null before initBackupAdmin and after disposeBackupAdmin, and each forwarding method checks it
   * first.
   */
  static BackupAdminImpl backupAdmin;

  public static void platformStateChanged(Integer state) {
    if(backupAdmin != null) backupAdmin.platformStateChanged(state);
  }

  public static BackupAdminImpl initBackupAdmin() {
    // Replaces any earlier instance without calling anything on it, and returns the new one.
    return backupAdmin = new BackupAdminImpl();
  }

  public static void setContext(BundleContext bc) {
    if(backupAdmin != null) backupAdmin.setContext(bc);
  }

  public static MultiBackupStatus backup(OutputStream out, boolean excOnErr) throws BackupAdminException {
    // Passes null as the bundle list, while the overload below passes the caller's list.
    return backupAdmin == null ? null : backupAdmin.backup0(out, excOnErr, null);
  }

  public static MultiBackupStatus backup(List bundles, OutputStream out, boolean excOnErr) throws BackupAdminException {
    return backupAdmin == null ? null : backupAdmin.backup0(out, excOnErr, bundles);
  }

  public static MultiBackupStatus restore(InputStream in, boolean excOnErr) throws BackupAdminException {
    return backupAdmin == null ? null : backupAdmin.restore0(in, excOnErr, null);
  }

  public static MultiBackupStatus restore(List bundles, InputStream in, boolean excOnErr) throws BackupAdminException {
    return backupAdmin == null ? null : backupAdmin.restore0(in, excOnErr, bundles);
  }

  public static void cleanAutoBackupFile() {
    if(backupAdmin != null) backupAdmin.cleanAutoBackupFile();
  }

  public static void disposeAutoBackup() {
    if(backupAdmin != null) backupAdmin.disposeABR();
  }

  public static void disposeBackupAdmin() {
    // Only clears the reference, and no method of the instance, such as disposeABR, is called
    // here.
    backupAdmin = null;
  }

  public static void backupProviderAdded(ServiceReference<?> ref) {
    if(backupAdmin != null) backupAdmin.backupProviderAdded(ref);
  }

  public static void backupProviderRemoved(ServiceReference<?> ref) {
    if(backupAdmin != null) backupAdmin.backupProviderRemoved(ref);
  }

}
