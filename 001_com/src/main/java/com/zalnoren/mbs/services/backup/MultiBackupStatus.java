/*
 * Combines per-provider results; the overall status is that of the first entry that is not OK, or
 * OK when none fails or the array is empty.
 */
package com.zalnoren.mbs.services.backup;

public final class MultiBackupStatus {

	private final int status;
	private final BackupStatus[] list;

                  
	public MultiBackupStatus(BackupStatus[] list) {
		status = getGlobalStatus(list);
		this.list = list;
	}

	private static int getGlobalStatus(BackupStatus[] list) {
		for (int i = 0; i < list.length; i++) {
			int status = list[i].getStatus();
			if (status != BackupStatus.OK) {
				return status;
			}
		}
		return BackupStatus.OK;
	}

	public int getStatus() {
		return status;
	}

	public BackupStatus[] getList() {
		return list;
	}

}
