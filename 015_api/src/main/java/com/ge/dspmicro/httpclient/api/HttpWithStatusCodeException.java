package com.ge.dspmicro.httpclient.api;

import org.apache.http.HttpException;

/**
 * An HTTP exchange that ended with an error status.
 */
public class HttpWithStatusCodeException extends HttpException {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept apart from the message so callers can branch on it, e.g. on 401.
	 */
	private final int statusCode;

	/**
	 * @param statusCode the HTTP status code
	 * @param message text describing the error, e.g. the response body
	 */
	public HttpWithStatusCodeException(int statusCode, String message) {
		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
