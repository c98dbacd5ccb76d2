/*
 * Holds the databus PID; the data comm component references its databus by this type.
 */
package com.ge.dspmicro.databus.mqtt.api;

public interface IMqttDatabus {
	public static final String SERVICE_PID = "com.ge.dspmicro.databus.mqtt";
}
