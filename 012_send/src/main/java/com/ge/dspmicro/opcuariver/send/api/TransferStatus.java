package com.ge.dspmicro.opcuariver.send.api;

import java.util.UUID;

/**
 * OPC UA river transfer status: a negative status code is a failure.
 */
public final class TransferStatus extends com.ge.dspmicro.river.api.TransferStatus {

	/**
	 * @param transferUuid the transfer id
	 * @param riverName the river name
	 * @param statusCode 1 when every value was written, -1 otherwise
	 * @param statusMessage text describing the outcome
	 */
	public TransferStatus(UUID transferUuid, String riverName, int statusCode, String statusMessage) {
		super(transferUuid, riverName, statusCode, statusMessage);
	}

	@Override
	public State getState() {
		// Zero and any positive code count as success. Only a negative code, such as the -1 for a
		// value that was not written, is FAILED.
		if (getStatusCode() >= 0) {
			return State.SUCCESSFUL;
		}
		return State.FAILED;
	}
}
