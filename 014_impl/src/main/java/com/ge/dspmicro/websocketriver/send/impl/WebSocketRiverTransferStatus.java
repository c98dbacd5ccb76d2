package com.ge.dspmicro.websocketriver.send.impl;

import com.ge.dspmicro.river.api.TransferStatus;

import java.util.UUID;

/**
 * WebSocket river transfer status; the state is decided where the status is made.
 */
public class WebSocketRiverTransferStatus extends TransferStatus {

	/**
	 * Stored as given and never derived from statusCode; the caller keeps the code and the state
	 * consistent.
	 */
	private final State state;

	/**
	 * @param transferUuid the transfer id
	 * @param riverName the river name
	 * @param statusCode the status code of the answer, 200 for a pong, -1100 for a timeout
	 * @param statusMessage text describing the outcome
	 * @param state the state of the transfer
	 */
	public WebSocketRiverTransferStatus(UUID transferUuid, String riverName, int statusCode, String statusMessage, State state) {
		super(transferUuid, riverName, statusCode, statusMessage);
		this.state = state;
	}

	@Override
	public State getState() {
		return state;
	}
}
