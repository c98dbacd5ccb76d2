package com.ge.dspmicro.databus.mqtt.impl;

/**
 * Implemented by MqttDatabusImpl so these names are usable unqualified there.
 */
public interface MqttDatabusConstants {

	// Mqtt client Id, generated and persisted if not specified by user
	public static final String PROPKEY_CLIENT_ID = "com.ge.dspmicro.databus.mqtt.client.id";

	// application id, must be specified by user
	public static final String PROPKEY_APP_ID = "com.ge.dspmicro.databus.mqtt.application.id";

	// Mqtt connection url - tcp://host:port or ssl://host:port, must be specified by user
	public static final String PROPKEY_CONN_URL = "com.ge.dspmicro.databus.mqtt.connection.url";

	// data topic root for data topics
	public static final String DATA_TOPIC_ROOT = "data/";

	// wildcard for data topics
	public static final String ALL_DATA_TOPICS = DATA_TOPIC_ROOT + "+";

	// Topic tag naming convention
	public static final String TOPIC_TAG_REGEX = "[\\w_]+";
}
