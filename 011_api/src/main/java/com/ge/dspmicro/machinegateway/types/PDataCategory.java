package com.ge.dspmicro.machinegateway.types;

/**
 * Category of a data value. A value with no category is plain machine data.
 */
public enum PDataCategory {
	/** A value that only checks a route, carrying no machine data */
	PING
}
