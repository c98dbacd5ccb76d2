package com.ge.dspmicro.machinegateway.api.adapter;

/**
 * Used to indicate a current machine adapter state
 *
 */
public enum MachineAdapterState {
	/** Specifies that the adapter has not yet been started */
	NotStarted, 
	/** Specifies that the adapter is within start-up process */
	Starting, 
	/** Specifies that adapter has been started */
	Started, 
	/** Specifies that the adapter is within the process of establishing communication */
	Connecting, 
	/** Specifies that the adapter is successfully connected */
	Connected, 
	/** Specifies that the adapter is within the shutdown process */
	Stopping, 
	/** Specifies that the adapter has been stopped */
	Stopped
}
