/*
 * Checked exception for a failed configuration push; the two-argument constructor keeps the
 * underlying cause for callers.
 */
package com.ge.dspmicro.device.api.config;

/**
 * A failed configuration push.
 */
public class ConfigsPushException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigsPushException(String message) {
		super(message);
	}

	public ConfigsPushException(String message, Throwable cause) {
		super(message, cause);
	}
}
