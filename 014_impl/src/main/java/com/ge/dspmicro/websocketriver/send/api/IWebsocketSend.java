package com.ge.dspmicro.websocketriver.send.api;

import com.ge.dspmicro.river.api.IRiverSend;

import java.util.UUID;

/**
 * WebSocket river: sends data to a time series ingestion endpoint over a WebSocket.
 */
public interface IWebsocketSend extends IRiverSend {

	/**
	 * Sends a request; use {@link #transfer(java.io.InputStream, java.util.Map)} instead.
	 *
	 * @param request the request
	 * @return the id under which the transfer status is reported
	 */
	@Deprecated
	public UUID send(WebSocketRiverRequest request);
}
