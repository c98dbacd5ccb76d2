package com.ge.dspmicro.httpriver.send.api;

import java.util.UUID;

/**
 * HTTP river transfer status: the status code is the HTTP status of the save request.
 */
public final class TransferStatus extends com.ge.dspmicro.river.api.TransferStatus {

	/**
	 * @param transferUuid the transfer id
	 * @param riverName the river name
	 * @param statusCode the HTTP status code
	 * @param statusMessage the response body or an error text
	 */
	public TransferStatus(UUID transferUuid, String riverName, int statusCode, String statusMessage) {
		super(transferUuid, riverName, statusCode, statusMessage);
	}

	/**
	 * Statuses in 1xx and 3xx count as failed. For example, 302 is FAILED, while 200 and 299 are
	 * SUCCESSFUL.
	 */
	@Override
	public State getState() {
		// Only a 2xx status means the server saved the data.
		if (getStatusCode() >= 200 && getStatusCode() < 300) {
			return State.SUCCESSFUL;
		}
		return State.FAILED;
	}
}
