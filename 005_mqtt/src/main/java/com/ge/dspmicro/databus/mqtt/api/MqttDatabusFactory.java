package com.ge.dspmicro.databus.mqtt.api;

import com.ge.dspmicro.databus.api.common.DatabusFactory;
import com.ge.dspmicro.databus.api.common.IDatabus;
import com.ge.dspmicro.databus.mqtt.impl.MqttDatabusImpl;

/**
 * <p>IoT Databus</p>
 *
 * <p>Description: The Factory implementation meant for providing MQTT databus implementations.
 * The databus is created from the supplied properties config file.
 *
 *  The Databus instance being returned at any point in time is a Singleton.
 * </p>
 *
 */
public class MqttDatabusFactory extends DatabusFactory {

	// Singleton instance of the actual Bus.
	private static MqttDatabusImpl databusImpl = null;

	/**
	 * Lazily creates one shared bus; later calls return it and ignore their configFileName. The
	 * null check is unsynchronized, so concurrent first calls may each construct one.
	 */
	public IDatabus getDatabusInstance(String configFileName) {
		if (databusImpl == null) {
			databusImpl = new MqttDatabusImpl(configFileName);
		}

		return databusImpl;
	}

}
