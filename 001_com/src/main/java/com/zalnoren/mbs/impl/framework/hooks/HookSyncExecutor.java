/*
 * Runs a hook job on the calling thread inside a privileged block. It records status 0 with the
 * hook's result, or status 1 with any Throwable the hook throws.
 */
package com.zalnoren.mbs.impl.framework.hooks;

import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.mbs.impl.framework.PrivThManagerImpl;

import java.security.AccessController;
import java.security.PrivilegedAction;

public class HookSyncExecutor {
	
	public static void executeHookSynchronously(final HookJob job) {
		// The thread's mark is removed for the hook call, and it is restored in finally only if
		// this call removed it.
		boolean unmark = PrivThManagerImpl.unmark();
		try {
		AccessController.doPrivileged(new PrivilegedAction<Void>() {
				public Void run() {
					try {
						job.mark();
						job.setStatus(new HookJobStatus(0,
								job.processHook()));
						job.processingFinished();
					} catch (Throwable e) {
						job.setStatus(new HookJobStatus(1, e));
					}
					
					return null;
				}
			});
		} finally {
			if (unmark) {
				PrivThManagerImpl.mark();
			}
			
			if (Framework.useSecurity) {
				Framework.fwAccess
						.setAccessControlContext(job, null);
			}
		}
	}
}
