package com.ge.dspmicro.predixcloud.identity.impl;

/**
 * Unchecked: the identity cannot answer, e.g. for client credentials before enrollment.
 */
public class ClientIdentityServiceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so callers are not forced to catch it.
	 */
	public ClientIdentityServiceException(String message) {
		super(message);
	}
}
