package com.ge.dspmicro.httpriver.send.api;

/**
 * Configuration of an HTTP river.
 */
public interface IHttpRiverConfig {

	/**
	 * @return the river name
	 */
	public String getName();

	/**
	 * @return host[:port] of the server the river sends to
	 */
	public String getDestinationHost();
}
