package com.ge.dspmicro.httpclient.api;

/**
 * A fully read HTTP response.
 */
public class HttpResponseWrapper {

	private final int statusCode;
	private final String reasonPhrase;
	/**
	 * Null when the response had no body; check it before parsing.
	 */
	private final String content;

	/**
	 * @param statusCode the HTTP status code
	 * @param reasonPhrase the reason phrase of the status line
	 * @param content the response body, or null if there is none
	 */
	public HttpResponseWrapper(int statusCode, String reasonPhrase, String content) {
		this.statusCode = statusCode;
		this.reasonPhrase = reasonPhrase;
		this.content = content;
	}

	/**
	 * sendRequest reports a failure on the wire as a response, so this code need not come from the
	 * server.
	 */
	public int getStatusCode() {
		return statusCode;
	}

	public String getReasonPhrase() {
		return reasonPhrase;
	}

	public String getContent() {
		return content;
	}
}
