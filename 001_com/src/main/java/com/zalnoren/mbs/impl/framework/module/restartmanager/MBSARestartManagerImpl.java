/*
 * Restart manager that accepts restart type bits 1 and 2. It rejects a factory-reset parameter
 * unless the OS bit is set. It restarts by sending one message whose action code comes from the
 * current restart's bits.
 */
package com.zalnoren.mbs.impl.framework.module.restartmanager;

import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.util.propertiesfile.NLS;

public class MBSARestartManagerImpl extends AbstractRestartManager {
	private static final String ID_MODULE_RM = "com.zalnoren.mbsa.restartmanager";
	private static final int ACTION_RESTART_FW = 200;
	private static final int ACTION_RESTART_OS = 201;
	private static final int ACTION_RESTART_OS_FACTORY = 202;

	public int getSupportedTypes() {
		return 3;
	}

	public int getSupportedParameters(int type) {
		if (type == 1) {
			return 0x01;
		} else if (type == 2) {
			return 0x8000;
		} else {
			return -1;
		}
	}

	/**
	 * When Framework.comms is null, nothing is sent and no error arises.
	 */
	protected void performRestart() {
		if (Framework.comms != null) {
			int action = ACTION_RESTART_FW;

			// Type bit 0x02 requests an OS restart, parameter bit 0x8000 a factory reset.
			if ((currentRestart.getType() & 2) != 0) {
				// Type 3 with params 0x8001 gives ACTION_RESTART_OS_FACTORY, while type 1 always
				// keeps ACTION_RESTART_FW.
				if ((currentRestart.getParameters() & 0x8000) != 0) {
					action = ACTION_RESTART_OS_FACTORY;
				} else {
					action = ACTION_RESTART_OS;
				}
			}

			// Send restart message.
			Framework.comms.sendMsg(ID_MODULE_RM, action, currentRestart.getReason());
		}
	}

	protected void verifyArguments(int type, int params) {
		// Type 4 gives 4 & 3 = 0 and is rejected, while type 5 passes because bit 1 is set.
		if ((type & 3) == 0) {
			throw new IllegalArgumentException(NLS.fmt("Unsupported type: {0}!", String.valueOf(type)));
		}

		if (((type & 2) == 0) && ((params & 0x8000) != 0)) {
			throw new IllegalArgumentException("Unsupported parameter for type RESTART_FW : OS_FACTORY!");
		}
	}
}
