package com.ge.dspmicro.validateroute.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Plain ping message: its parameters and the notification that receives its pongs.
 */
public class PingMessage implements IPingMessage {

	private final Map<String, Object> params;
	private final IPongNotification pongNotification;

	/**
	 * @param params the ping parameters; null gives an empty set
	 * @param pongNotification receives the pongs
	 */
	public PingMessage(Map<String, Object> params, IPongNotification pongNotification) {
		// A given map is kept as passed, so entries its owner adds later show up in the ping.
		this.params = (params == null) ? new HashMap<String, Object>() : params;
		this.pongNotification = pongNotification;
	}

	@Override
	public Map<String, Object> getParams() {
		return params;
	}

	@Override
	public IPongNotification getPongNotification() {
		return pongNotification;
	}

	/**
	 * @throws IllegalStateException if the ping has no pong notification
	 */
	@Override
	public void pong(String hopName, PongMessage.PongStatus pongStatus, String message) {
		// Fails with the hop name instead of a NullPointerException, since the notification may be
		// null.
		if (pongNotification == null) {
			throw new IllegalStateException("No pong notification for the ping, pong of " + hopName + " not delivered");
		}
		// Each call builds a new pong and delivers it on the calling thread.
		pongNotification.notify(this, new PongMessage(hopName, pongStatus, message));
	}
}
