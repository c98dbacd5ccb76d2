package com.ge.dspmicro.databusriver.send.api;

/**
 * Interface absctracting the databus river configuration properties.
 * 
 */
public interface IDatabusRiverConfig {
	/** The databus river name configuration property key */
	public static final String PROPKEY_RIVER_NAME = "com.ge.dspmicro.databusriver.send.river.name";
	/** The databus river databus default topic configuration property key */
	public static final String PROPKEY_DATABUS_DEFAULT_TOPIC = "com.ge.dspmicro.databusriver.send.defaultTopic";
	
	/**
	 * Gets the configured databus river name.
	 * 
	 * @return The databus river name.
	 */
	public String getName();

	/**
	 * Gets the configured default databus topic.
	 * 
	 * @return The databus default topic.
	 */
	public String getDefaultTopic();
	
}
