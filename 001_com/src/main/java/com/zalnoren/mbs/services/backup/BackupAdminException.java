package com.zalnoren.mbs.services.backup;

/**
 * Thrown when a backup or restore through {@link BackupAdmin} fails.
 */
public class BackupAdminException extends Exception {

	private static final long serialVersionUID = 1L;

	public BackupAdminException(String message) {
		super(message);
	}

	public BackupAdminException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The message becomes cause.toString(), as Exception(Throwable) sets it.
	 */
	public BackupAdminException(Exception cause) {
		super(cause);
	}
}
