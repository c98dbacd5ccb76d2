package com.ge.dspmicro.river.api;

import com.ge.dspmicro.validateroute.api.IValidateRoute;

import java.io.InputStream;
import java.util.Map;
import java.util.UUID;

/**
 * A river: sends data to its destination. The outcome of each transfer is reported later to the
 * registered {@link IRiverStatusCallback} services under the id that transfer returns.
 */
public interface IRiverSend {

	/**
	 * @return the river id, or null when the river has none
	 */
	public UUID getRiverId();

	/**
	 * @return the configured river name
	 */
	public String getRiverName();

	/**
	 * @return the ping route of this river, or null when none is bound
	 */
	public IValidateRoute getValidateRoute();

	/**
	 * Starts a transfer.
	 *
	 * @param data the data to send
	 * @param properties transfer properties, river specific; may be null
	 * @return the id under which the transfer status is reported
	 * @throws RiverException if the transfer cannot be started
	 */
	public UUID transfer(InputStream data, Map<String, String> properties);
}
