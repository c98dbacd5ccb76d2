package com.ge.dspmicro.opcua.server.api;

import com.ge.dspmicro.machinegateway.types.PDataValue;

import java.util.List;

/**
 * Data manager of an OPC UA server: writes data values into the server's address space.
 */
public interface IDataManager {

	/**
	 * @return the name of the OPC UA server this manager belongs to
	 */
	public String getName();

	/**
	 * Writes the values.
	 *
	 * @param values the values
	 * @return one entry per value, in the same order: true if that value was written
	 */
	public List<Boolean> createDataValue(List<PDataValue> values);
}
