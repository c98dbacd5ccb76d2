package com.ge.dspmicro.databus.api.common;

import com.ge.dspmicro.databus.api.data.IDataComm;

/**
 * Interface for Databus client services.
 */
public interface IDatabus {

	/**
	 * Method used to access databus interface for data. If the supplied implementation 
	 * does not support this interface, will return <code>null</code>.
	 * 
	 */
	IDataComm getDataComm();
	
	/**
     * Prior to cleaning up this databus service instance, this method must be called to invalidate
     * and close all internal connections. Each databus service instance must call destroy to ensure
     * no resources are leaked and clean up performed.
     */
	void destroy();
}
