package com.ge.dspmicro.hoover.api.processor;

/**
 * A processor that could not process its data.
 */
public class ProcessorException extends Exception {

	/**
	 * A fixed value keeps the serialized form readable across changes to the class.
	 */
	private static final long serialVersionUID = 1L;

	public ProcessorException(String message) {
		super(message);
	}

	public ProcessorException(String message, Throwable cause) {
		super(message, cause);
	}
}
