package com.ge.dspmicro.websocketriver.send.impl;

import java.io.InputStream;

/**
 * A request waiting in the {@link WebSocketRiverRequestManager}.
 */
public class WebSocketRiverRequest {

	/**
	 * What a request sends.
	 */
	public enum WebSocketSendType {
		/** The data as an ingestion message */
		DATA,
		/** A WebSocket ping */
		PING
	}

	private final WebSocketSendType type;
	private String riverName;
	private InputStream data;
	/**
	 * Absolute deadline in epoch milliseconds, not a duration; it stays 0 until setTimeout is
	 * called.
	 */
	private long timeout;

	/**
	 * A DATA request.
	 */
	public WebSocketRiverRequest() {
		this(WebSocketSendType.DATA);
	}

	/**
	 * The type is fixed for the life of the request; river name and data stay null until their
	 * setters run.
	 */
	public WebSocketRiverRequest(WebSocketSendType type) {
		this.type = type;
	}

	public WebSocketSendType getType() {
		return type;
	}

	public String getRiverName() {
		return riverName;
	}

	public void setRiverName(String riverName) {
		this.riverName = riverName;
	}

	public InputStream getData() {
		return data;
	}

	public void setData(InputStream data) {
		this.data = data;
	}

	/**
	 * @return the deadline of the request, in milliseconds since the epoch
	 */
	public long getTimeout() {
		return timeout;
	}

	/**
	 * @param timeout the deadline of the request, in milliseconds since the epoch
	 */
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}
}
