package com.ge.dspmicro.databusriver.send.api;

import java.util.UUID;

/**
 * Implements a databus river transfer status.
 * 
 */
public final class TransferStatus extends com.ge.dspmicro.river.api.TransferStatus {

	/**
	 *  Transfer constructor;.
	 * 
	 * @param transferUuid The deliver UUID;
	 * @param riverName The river name;
	 * @param statusCode success/failure code;
	 * @param statusMessage The status message
	 */
	public TransferStatus(UUID transferUuid, String riverName, int statusCode, String statusMessage) {
		super(transferUuid, riverName, statusCode, statusMessage);
	}

	@Override
	public State getState() {
		// A status code of zero counts as success; only negative codes map to FAILED, which
		// matches TRANSFER_FAILURE being -1.
		if (getStatusCode() >= 0) {
			// This is a success
			return com.ge.dspmicro.river.api.TransferStatus.State.SUCCESSFUL;
		}
		return com.ge.dspmicro.river.api.TransferStatus.State.FAILED;
	}

}
