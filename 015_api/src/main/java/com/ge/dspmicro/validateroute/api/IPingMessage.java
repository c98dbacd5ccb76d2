package com.ge.dspmicro.validateroute.api;

import java.util.Map;

/**
 * A ping travelling along a route.
 */
public interface IPingMessage {

	/**
	 * @return the ping parameters
	 */
	public Map<String, Object> getParams();

	/**
	 * @return where the pongs of this ping go
	 */
	public IPongNotification getPongNotification();

	/**
	 * Answers this ping from a hop.
	 *
	 * @param hopName the name of the answering hop
	 * @param pongStatus the result at that hop
	 * @param message text describing the result
	 */
	public void pong(String hopName, PongMessage.PongStatus pongStatus, String message);
}
