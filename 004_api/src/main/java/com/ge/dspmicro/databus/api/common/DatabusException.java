package com.ge.dspmicro.databus.api.common;

/**
 * Generic exception thrown by any exceptional conditions encountered
 * by the databus client.
 * 
 */
public class DatabusException extends RuntimeException {

	/**
	 * Unchecked, so callers of DatabusFactory.getInstance and other databus methods need not
	 * declare it.
	 */
	private static final long serialVersionUID = 1L;
	
    public DatabusException() {}
        
	public DatabusException(final String message) {
		super(message);
	}
	
	public DatabusException(final String message, final Throwable cause) {
		super(message, cause);
	}
	
	public DatabusException(final Throwable cause) {
        super(cause);
    }
}
