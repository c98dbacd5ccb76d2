package com.ge.dspmicro.validateroute.api;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A route that can be checked end to end with a ping; each hop answers with a pong.
 */
public interface IValidateRoute {

	/**
	 * @return the unique id of this route
	 */
	public UUID getRouteId();

	/**
	 * @return the name of this route
	 */
	public String getRouteName();

	/**
	 * @return the parameters a ping on this route takes
	 */
	public List<ParameterDescription> getParameterDescriptions();

	/**
	 * Creates a ping message for this route.
	 *
	 * @param params the ping parameters, named as in {@link #getParameterDescriptions()}
	 * @param pongNotification receives the pongs of the ping
	 * @return the ping message
	 */
	public IPingMessage createPingMessage(Map<String, Object> params, IPongNotification pongNotification);

	/**
	 * Sends a ping along the route; the result arrives as a pong on the message's notification.
	 *
	 * @param pingMessage the ping
	 */
	public void ping(IPingMessage pingMessage);
}
