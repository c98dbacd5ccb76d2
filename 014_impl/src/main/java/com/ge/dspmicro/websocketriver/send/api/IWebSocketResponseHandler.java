package com.ge.dspmicro.websocketriver.send.api;

import com.ge.dspmicro.river.api.TransferStatus;

/**
 * Reads the text messages of the destination service.
 */
public interface IWebSocketResponseHandler {

	/**
	 * @param message a text message from the service
	 * @param riverName the river that received it
	 * @return the status of the transfer the message answers, or null if it answers none
	 */
	public TransferStatus handleResponse(String message, String riverName);
}
