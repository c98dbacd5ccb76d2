package com.ge.dspmicro.websocketriver.send.api;

/**
 * Configuration of a WebSocket river.
 */
public interface IWebSocketRiverConfig {

	/**
	 * The river name; the configuration refuses a blank one and stores it trimmed.
	 */
	public String getName();

	/**
	 * @return the ws:// or wss:// URL of the ingestion endpoint, or "" if none is configured
	 */
	public String getDestinationUrl();

	/**
	 * @return the name of the header that carries the zone
	 */
	public String getZoneHeaderName();

	/**
	 * @return the zone
	 */
	public String getZoneHeaderValue();

	/**
	 * @return how long, in milliseconds, a connect or a request may take
	 */
	public int getTimeout();
}
