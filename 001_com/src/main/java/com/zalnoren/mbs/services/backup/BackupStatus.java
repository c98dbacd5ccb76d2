/*
 * Immutable record of one provider's backup or restore outcome: its name, its data version, a
 * status code taken from the three constants below, and an exception cause.
 */
package com.zalnoren.mbs.services.backup;

public final class BackupStatus {

	public static final int OK = 0;
	public static final int FAILED = 1;
	public static final int PROVIDER_NOT_FOUND = 2;

	private final String name;
	private final String version;
	private final int status;
	private final Exception cause;

                  
	public BackupStatus(String name, String version, int status, Exception cause) {
		this.name = name;
		this.version = version;
		this.status = status;
		this.cause = cause;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public int getStatus() {
		return status;
	}

	public Exception getCause() {
		return cause;
	}

}
