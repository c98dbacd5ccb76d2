package com.zalnoren.mbs.impl.framework.module.restartmanager;

import com.zalnoren.mbs.framework.restartmanager.RestartInfo;
import com.zalnoren.mbs.framework.restartmanager.RestartManager;
import com.zalnoren.mbs.impl.framework.FWLog;
import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.mbs.impl.framework.PrivThManagerImpl;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.IOException;

/**
 * Abstract Restart Manager implementation which implements the thread safety of {@link RestartManager#restart(int, int,
 * String)} method and performs general argument checking, creating and storing of {@link RestartInfo} and calls the
 * actual restart by {@link #performRestart()} method.<br/>
 * Concrete implementations need to implement the concrete restart mechanism by implementing only the
 * {@link #verifyArguments(int, int)} and {@link #performRestart()} methods.
 */
public abstract class AbstractRestartManager implements RestartManager {
  /**
   * The current restart information or <code>null</code> if no restart is in progress.
   */
  protected static RestartInfo currentRestart = null;
  /**
   * The restart information of last requested restart if any.
   */
  protected static RestartInfo lastRestart = null;

  /**
   * If restart is in progress, which is used to enforce the "only one request at a time" restriction.
   */
  private boolean restarting = false;

  /**
   * Loads the restart info left by a previous run into lastRestart. The file is always deleted
   * afterwards, even if loading fails, so a leftover file is read at most once.
   */
  public AbstractRestartManager() {
    // Check and load the restart info file.
    if (RestartUtils.existsRestartInfoFile()) {
      try {
        // lastRestart is static, so each new instance overwrites the value that every instance
        // sees.
        lastRestart = RestartUtils.loadRestartInfo();
      } catch (IOException ioe) {
        // Cannot read the restart info file, probably corrupt.
        if (FWLog.LVL >= 2) {
          FWLog.instance.warning(0L, NLS.fmt("Error while loading last restart info: {0}! ", ioe.getMessage()), ioe);
        }
      } finally {
        // Delete the restart info file, creates a new one if needed during restart request.
        RestartUtils.deleteRestartInfoFile();
      }
    }
  }

  /**
   * The steps run in a fixed order: guard, permission check, argument check, storing the info,
   * then performRestart. The info file is written before performRestart so that the next start can
   * load it.
   */
  public void restart(int type, int params, String reason) {
    // Taken before any check, so the timestamp records when the request was made, not when the
    // framework stopped.
    long initiated = System.currentTimeMillis();

    // Let the onlyOneRequestAtMoment algorithm work...
    startRestart();
    // startRestart sits outside the try. A rejected concurrent call therefore never reaches
    // finishRestart and cannot clear the flag held by the running request.
    try {
      if (Framework.useSecurity) {
        // Check caller permissions to perform restart.
        if (!PrivThManagerImpl.isMarked0()) {
          Framework.security.checkAdminPermission(Framework.systemBundle, "execute");
        }
      }

      // Check args if they are valid and supported and if not throw ex which will make the restart fail.
      verifyArguments(type, params);

      // Create, save and assign this restart info. Make restart fail on error.
      try {
        // A null reason becomes "Not specified" because storing uses writeUTF, which needs a
        // non-null string.
        currentRestart = new RestartInfo(type, params, (reason != null) ? reason : "Not specified", null, initiated);
        RestartUtils.storeRestartInfo(currentRestart);
      } catch (IOException ioe) {
        // Error while creating, writing or storing restart info, cannot make restart happen since we won't be able to load the info afterwards.
        String error = NLS.fmt("Error while creating file restart info file: {0}!", ioe.getMessage());

        // Log warning.
        if (FWLog.LVL >= 2) {
          FWLog.instance.warning(0L, error, ioe);
        }

        // Create restart info for this last restart with the error.
        lastRestart = new RestartInfo(currentRestart.getType(), currentRestart.getParameters(), currentRestart.getReason(), error, currentRestart.getTimestamp());

        // Reset current restart and delete incomplete restart info file.
        currentRestart = null;
        // A failed store returns without calling performRestart. The partial file is removed so
        // the next start does not load it.
        RestartUtils.deleteRestartInfoFile();
        return;
      }

      // Call the restart implementation.
      try {
        // Any Throwable from the implementation is logged and recorded in lastRestart instead of
        // being thrown, so the caller returns normally.
        performRestart();
      } catch (Throwable t) {
        // Error while stopping the system bundle! Log and forget...
        String error = NLS.fmt("Error while stopping system bundle: {0}! ", t.getMessage());

        // Log warning.
        if (FWLog.LVL >= 2) {
          FWLog.instance.warning(0L, error, t);
        }

        // Create restart info for this last restart with the error.
        lastRestart = new RestartInfo(currentRestart.getType(), currentRestart.getParameters(), currentRestart.getReason(), error, currentRestart.getTimestamp());

        // Delete restart info file since we fail on restart.
        currentRestart = null;
        // Only on failure are currentRestart and the file cleared. After a successful
        // performRestart both are kept for the next start.
        RestartUtils.deleteRestartInfoFile();
      }
    } finally {
      // Let the onlyOneRequestAtMoment algorithm work...
      finishRestart();
    }
  }

  /**
   * Returns the current restart information or <code>null</code> if no restart is in progress.
   *
   * @return the current restart information or <code>null</code> if no restart is in progress..
   */
  public RestartInfo getCurrentRestartInfo() {
    // Static field, so the value is the same for all instances.
    return currentRestart;
  }

  /**
   * Returns the last restart information or <code>null</code> if no restart happened before.
   *
   * @return the last restart information or <code>null</code> if no restart happened before.
   */
  public RestartInfo getLastRestartInfo() {
    return lastRestart;
  }

  /**
   * Checks the restart type and parameters on the "types" level and throws {@link IllegalArgumentException} if anything is not supported/allowed.
   *
   * @param type   restart type for which the verification is needed.
   * @param params restart parameters for which the verification is needed.
   * @throws IllegalArgumentException if either restart type or params are not supported/allowed.
   */
  protected abstract void verifyArguments(int type, int params);

  /**
   * The actual restart implementation which shall cause the FW to stop.
   *
   * @throws Exception if something goes wrong in the restart process.
   */
  protected abstract void performRestart() throws Exception;

  /**
   * The flag is per instance while the restart info is static, so this guard only serializes calls
   * on the same instance. A second request on it while one is running gets IllegalStateException.
   */
  private synchronized void startRestart() {
    if (restarting) {
      throw new IllegalStateException("Restart in progress!");
    }
    restarting = true;
  }

  /**
   * The check makes repeated calls harmless.
   */
  private synchronized void finishRestart() {
    if (restarting) {
      restarting = false;
    }
  }
}
