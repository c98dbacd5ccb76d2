package com.zalnoren.mbs.impl.framework.module.restartmanager;

import com.zalnoren.mbs.framework.restartmanager.RestartInfo;
import com.zalnoren.mbs.impl.framework.FWLog;
import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.security.SecurityUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Some utilities for storing and loading the restart info file.
 */
public final class RestartUtils {
  /**
   * Relative path, resolved against the working directory of the process.
   */
  private static final File RESTART_SET = new File("restart.set");
  /**
   * Decided once at class load; later changes to Framework.useSecurity are not seen here.
   */
  private static SecurityUtil security = Framework.useSecurity ? new SecurityUtil(true) : null;

  /**
   * Stores the specified restart info, if an old one exists, the old one will be deleted first.
   *
   * @param info the restart info to store
   * @throws IOException if an error occurs storing the info
   */
  public static void storeRestartInfo(RestartInfo info) throws IOException {
    if (existsRestartInfoFile()) {
      deleteRestartInfoFile();
    }

    // Create and save the current restart info.
    DataOutputStream dos = new DataOutputStream(security != null ? security.getFileOutputStream(RESTART_SET, false) : new FileOutputStream(RESTART_SET));

    // The field order must match loadRestartInfo: int type, int params, UTF reason, long
    // timestamp. The error text is never stored.
    dos.writeInt(info.getType());
    dos.writeInt(info.getParameters());
    dos.writeUTF(info.getReason());
    dos.writeLong(info.getTimestamp());

    dos.flush();
    // A write IOException propagates to restart(), which then deletes the file.
    dos.close();
  }

  /**
   * Loads the restart info from the restart info file.
   *
   * @return the loaded restart info or <code>null</code> if there is no restart info file.
   * @throws IOException if an error occurs loading the info
   */
  public static RestartInfo loadRestartInfo() throws IOException {
    // Having no file is not an error and gives null.
    if (!existsRestartInfoFile()) {
      return null;
    }

    DataInputStream dis = new DataInputStream(security != null ? security.getFileInputStream(RESTART_SET) : new FileInputStream(RESTART_SET));
    try {
      // Java evaluates arguments left to right, so the reads follow the written order. The error
      // slot is always null for loaded info.
      return new RestartInfo(dis.readInt(), dis.readInt(), dis.readUTF(), null, dis.readLong());
    } finally {
      dis.close();
    }
  }

  /**
   * Deletes the existing restart info file.
   */
  public static void deleteRestartInfoFile() {
    // With security, errors are logged instead of thrown. Without it, the boolean result of
    // File.delete is ignored, so this method never reports failure.
    if (security != null) {
      try {
        security.delete(RESTART_SET);
      } catch (Exception e) {
        // Ignore but log.
        if (FWLog.LVL >= 2) {
          FWLog.instance.warning(0L, NLS.fmt("Error while deleting restart info file: {0}! ", e.getMessage()), e);
        }
      }
    } else {
      RESTART_SET.delete();
    }
  }

  public static boolean existsRestartInfoFile() {
    if (security != null) {
      try {
        // An exception here counts as "file absent".
        return security.exists(RESTART_SET);
      } catch (Exception e) {
        // Log and ignore the error.
        if (FWLog.LVL >= 2) {
          FWLog.instance.warning(0L, NLS.fmt("Error while checking restart info file: {0}!", e.getMessage()), e);
        }
        return false;
      }
    }
    return RESTART_SET.exists();
  }
}
