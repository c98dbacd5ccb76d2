package com.ge.dspmicro.machinegateway.api.adapter;

import com.ge.dspmicro.machinegateway.types.PDataNode;
import com.ge.dspmicro.machinegateway.types.PDataValue;

import java.util.List;
import java.util.UUID;

/**
 * This is the interface that all machine adapters must implement 
 *
 */
public interface IMachineAdapter {
	/**
	 * Obtains unique adapter identifier. 
	 */
	public UUID getId();
	
	/**
	 * Obtains information about the adapter. 
	 */
	public MachineAdapterInfo getInfo();
	
	/**
	 * Obtains all top level nodes for this adapter. 
	 *  
	 */
	public List<PDataNode> getNodes();
	
	/**
	 * Obtains the current state of the adapter. 
	 */
	public MachineAdapterState getState();
	
	/**
	 * Reads data value from a specified node. 
	 */
	public PDataValue readData(UUID nodeId) throws MachineAdapterException;

	/**
	 * Writes supplied data to the indicated node

	 */
	public void writeData(UUID nodeId, PDataValue value) throws MachineAdapterException;	
}
