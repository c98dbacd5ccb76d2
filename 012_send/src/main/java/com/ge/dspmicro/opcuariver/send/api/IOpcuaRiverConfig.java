package com.ge.dspmicro.opcuariver.send.api;

/**
 * Configuration of an OPC UA river.
 */
public interface IOpcuaRiverConfig {

	/**
	 * @return the river name
	 */
	public String getName();

	/**
	 * @return the name of the OPC UA server whose data manager receives the data
	 */
	public String getOpcuaServerName();
}
