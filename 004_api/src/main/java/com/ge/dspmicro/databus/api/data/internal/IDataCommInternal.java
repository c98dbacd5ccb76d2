package com.ge.dspmicro.databus.api.data.internal;

/**
 * Internal interface that may be used by internal modules of the databus API only.
 */
public interface IDataCommInternal {

	/**
	 * Method to insert received data for local consumption.
	 */
	void publishData(final String collectionName, final byte[] payload);

}
