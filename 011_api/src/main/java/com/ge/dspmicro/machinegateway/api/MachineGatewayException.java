package com.ge.dspmicro.machinegateway.api;

/**
 * Used by the Machine Gateway to indicate a non-critical problem. This exception type should be used rather than a general runtime exception in any machine adapter implementation
 *
 */
public class MachineGatewayException extends RuntimeException {
	/**
	 * Unchecked, as it extends RuntimeException, so callers need not catch it. Changing this id
	 * breaks deserialization of previously serialized instances.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Default constructor
	 */
	public MachineGatewayException() {
		super();
	}

	/**
	 * Constructor with additional information
	 * @param message Additional exception information
	 */
	public MachineGatewayException(String message) {
		super(message);
	}

	/**
	 * Constructor with additional information and including a Throwable serving as the cause
	 * @param message Additional exception information
	 * @param cause Throwable that is the causing exception
	 */
	public MachineGatewayException(String message, Throwable cause) {
		super(message,cause);
	}

	/**
	 * Constructor that takes a Throwable that is the cause for this condition
	 * @param cause Causing Throwable 
	 */
	public MachineGatewayException(Throwable cause) {
		super(cause);
	}
}
