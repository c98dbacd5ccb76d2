package com.ge.dspmicro.websocketriver.send.api;

import java.io.InputStream;

/**
 * A request for {@link IWebsocketSend#send(WebSocketRiverRequest)}.
 */
@Deprecated
public class WebSocketRiverRequest {

	/**
	 * What a request sends.
	 */
	public enum WebSocketSendType {
		/** The data as an ingestion message */
		DATA,
		/** A WebSocket ping; the data is not sent */
		PING
	}

	private final WebSocketSendType type;
	private final InputStream data;

	/**
	 * @param type what the request sends
	 * @param data the data of a DATA request
	 */
	public WebSocketRiverRequest(WebSocketSendType type, InputStream data) {
		// Neither argument is checked. For a PING the data is not sent, so it may be anything.
		this.type = type;
		this.data = data;
	}

	public WebSocketSendType getType() {
		return type;
	}

	public InputStream getData() {
		return data;
	}
}
