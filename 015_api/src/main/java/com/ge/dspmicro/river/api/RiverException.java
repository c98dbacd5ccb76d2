package com.ge.dspmicro.river.api;

/**
 * Unchecked exception of the rivers: a transfer or a river configuration that cannot go on.
 */
public class RiverException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so IRiverSend.transfer throws it without declaring it; callers catch it
	 * explicitly.
	 */
	public RiverException(String message) {
		super(message);
	}

	public RiverException(String message, Throwable cause) {
		super(message, cause);
	}

	public RiverException(Throwable cause) {
		super(cause);
	}
}
