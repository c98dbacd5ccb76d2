package com.ge.dspmicro.machinegateway.api.adapter;

/**
 * Used by machine adapters to indicate a non-critical problem. This exception type should be used rather than a general runtime exception in any machine adapter implementation
 *
 */
public class MachineAdapterException extends RuntimeException {
	/**
	 * Unchecked, as it extends RuntimeException, so declaring it in throws clauses does not force
	 * callers to catch it. Changing this id breaks deserialization of earlier instances.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Default constructor
	 */
	public MachineAdapterException() {
		super();
	}

	/**
	 * Constructor with additional information
	 * @param message Additional exception information
	 */
	public MachineAdapterException(String message) {
		super(message);
	}

	/**
	 * Constructor with additional information and including a Throwable serving as the cause
	 * @param message Additional exception information
	 * @param cause Throwable that is the causing exception
	 */
	public MachineAdapterException(String message, Throwable cause) {
		super(message,cause);
	}

	/**
	 * Constructor that takes a Throwable that is the cause for this condition
	 * @param cause Causing Throwable 
	 */
	public MachineAdapterException(Throwable cause) {
		super(cause);
	}
}
