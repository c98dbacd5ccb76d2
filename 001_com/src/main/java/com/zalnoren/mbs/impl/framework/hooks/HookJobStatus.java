package com.zalnoren.mbs.impl.framework.hooks;

/**
 * Outcome of a {@link HookJob}: status 0 = completed (result is the hook's return value),
 * 1 = failed (result is the Throwable, or null), 2 = timed out (result is null).
 */
public final class HookJobStatus {
	private final int status;
	private final Object result;

	/**
	 * Package-private, so only code in this package creates statuses.
	 */
	HookJobStatus(int status, Object result) {
		this.status = status;
		this.result = result;
	}

	public int getStatus() {
		return status;
	}

	public Object getResult() {
		return result;
	}
}
