/*
 * Checked exception for failed enrollment or identity operations, so callers must handle it; the
 * second constructor keeps the underlying cause.
 */
package com.ge.dspmicro.device.api.clientidentity;

/**
 * A failed enrollment or identity operation.
 */
public class PredixCloudIdentityException extends Exception {

	private static final long serialVersionUID = 1L;

	public PredixCloudIdentityException(String message) {
		super(message);
	}

	public PredixCloudIdentityException(String message, Throwable cause) {
		super(message, cause);
	}
}
