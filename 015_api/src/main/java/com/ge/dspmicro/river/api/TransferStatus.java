package com.ge.dspmicro.river.api;

import java.util.UUID;

/**
 * Outcome of one river transfer. Each river decides from its own status codes whether the transfer
 * succeeded.
 */
public abstract class TransferStatus {

	/**
	 * State of a finished transfer.
	 */
	public enum State {
		/** The destination accepted the data */
		SUCCESSFUL,
		/** The transfer did not reach or was refused by the destination */
		FAILED
	}

	private final UUID transferUuid;
	private final String riverName;
	/**
	 * No shared meaning across rivers: the WebSocket river uses the answer's code, 200 for a pong
	 * and -1100 for a timeout.
	 */
	private final int statusCode;
	private final String statusMessage;

	/**
	 * @param transferUuid the id returned when the transfer started
	 * @param riverName the name of the river that ran the transfer
	 * @param statusCode the river specific status code
	 * @param statusMessage text describing the outcome
	 */
	public TransferStatus(UUID transferUuid, String riverName, int statusCode, String statusMessage) {
		this.transferUuid = transferUuid;
		this.riverName = riverName;
		this.statusCode = statusCode;
		this.statusMessage = statusMessage;
	}

	/**
	 * @return the state the river derives from the status code
	 */
	public abstract State getState();

	public UUID getTransferUuid() {
		return transferUuid;
	}

	public String getRiverName() {
		return riverName;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	@Override
	public String toString() {
		// Calls getState(), so a subclass that returns null prints state=null here.
		return "TransferStatus [transferUuid=" + transferUuid + ", riverName=" + riverName + ", state=" + getState()
				+ ", statusCode=" + statusCode + ", statusMessage=" + statusMessage + "]";
	}
}
