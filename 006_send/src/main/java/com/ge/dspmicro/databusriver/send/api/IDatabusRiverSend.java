package com.ge.dspmicro.databusriver.send.api;

import com.ge.dspmicro.river.api.IRiverSend;

/**
 * Interface defining a databus river.
 * 
 */
public interface IDatabusRiverSend extends IRiverSend {
	/** The databus river configuration PID. */
	public static final String SERVICE_PID = "com.ge.dspmicro.databusriver.send";
	/** Metadata subscription property key.  */
	public static final String PROPKEY_SUBSCRIPTION = "subscription";

	/**
	 * Gets the river configuration.
	 * 
	 * @return The river configuration.
	 */
	public IDatabusRiverConfig getRiverConfig();
}
