/*
 * Restart manager that supports only type 1 (the framework restart), checks the arguments and then
 * restarts through FwImplAccess.
 */
package com.zalnoren.mbs.impl.framework.module.restartmanager;

import com.zalnoren.mbs.impl.framework.FwImplAccess;
import com.zalnoren.util.propertiesfile.NLS;

public final class RestartManagerImpl extends AbstractRestartManager {

  public int getSupportedTypes() {
    return 1;
  }

  public int getSupportedParameters(int type) {
    return type == 1 ? 1 : -1;
  }

  protected void verifyArguments(int type, int params) {

    if (type != 1) {
      throw new IllegalArgumentException(NLS.fmt("Unsupported type: {0}!", String.valueOf(type)));
    }

    // Bit 0x8000 is the OS_FACTORY flag, which this type rejects.
    if ((params & 0x8000) != 0) {
      throw new IllegalArgumentException("Unsupported parameter for type RESTART_FW : OS_FACTORY!");
    }
  }

  protected void performRestart() throws Exception {
    FwImplAccess.restartFramework();
  }
}
