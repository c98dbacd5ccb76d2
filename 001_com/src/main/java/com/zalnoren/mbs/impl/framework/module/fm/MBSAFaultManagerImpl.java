/*
 * Forwards fault reports to the framework's comms channel, tagged with a fixed module ID.
 */
package com.zalnoren.mbs.impl.framework.module.fm;

import com.zalnoren.mbs.framework.fm.FaultManager;
import com.zalnoren.mbs.impl.framework.Framework;

public class MBSAFaultManagerImpl implements FaultManager {
	
	public static final String ID_MODULE_FM = "com.zalnoren.mbsa.faultmanager";
	
	/**
	 * The fault is silently dropped while comms is null.
	 */
	public void fault(int action, String msg) {
		if(Framework.comms != null) Framework.comms.sendMsg(ID_MODULE_FM, action, msg);
	}

}
