package com.ge.dspmicro.databusriver.send.api;

/**
 * Interface defining databus ping route metadata.
 * 
 */
public interface IPingConstants extends com.ge.dspmicro.river.api.IPingConstants {
	/** The databus route name. */	
	public static final String SENDER_ROUTE_NAME = "Databus River Route";
	/** The databus river send hop name. */	
	public static final String SENDER_HOP_NAME = "DATABUS_RIVER_SEND";		
}
