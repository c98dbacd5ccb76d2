package com.ge.dspmicro.machinegateway.api.adapter;

/**
 * Used to indicate a current subscription state
 *
 */
public enum DataSubscriptionState {
	/** Specifies that subscription has not yet been started */
	NotStarted, 
	/** Specifies that subscription has been started */
	Started, 
	/** Specifies that subscription has been stopped */
	Stopped
}
