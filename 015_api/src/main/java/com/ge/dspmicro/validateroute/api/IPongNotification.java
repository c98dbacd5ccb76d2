package com.ge.dspmicro.validateroute.api;

/**
 * Receives the pongs of a ping.
 */
public interface IPongNotification {

	/**
	 * @param pingMessage the ping being answered
	 * @param pongMessage the answer
	 */
	public void notify(IPingMessage pingMessage, PongMessage pongMessage);
}
