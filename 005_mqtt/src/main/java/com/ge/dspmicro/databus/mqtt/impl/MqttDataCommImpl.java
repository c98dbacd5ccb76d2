package com.ge.dspmicro.databus.mqtt.impl;

import static com.ge.dspmicro.databus.mqtt.impl.MqttDatabusConstants.ALL_DATA_TOPICS;
import static com.ge.dspmicro.databus.mqtt.impl.MqttDatabusConstants.DATA_TOPIC_ROOT;
import static com.ge.dspmicro.databus.mqtt.impl.MqttDatabusConstants.TOPIC_TAG_REGEX;

import com.ge.dspmicro.databus.api.common.DatabusException;
import com.ge.dspmicro.databus.api.common.IDatabus;
import com.ge.dspmicro.databus.api.data.IDataComm;
import com.ge.dspmicro.databus.api.data.IDataListener;
import com.ge.dspmicro.databus.api.data.internal.IDataCommInternal;
import com.ge.dspmicro.machinegateway.types.PDataUtil;
import com.ge.dspmicro.machinegateway.types.PDataValue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Topic-to-listener registry over a single MQTT client; each topic is subscribed on the broker
 * once and unsubscribed when its last listener leaves.
 */
public class MqttDataCommImpl implements IDataComm, IDataCommInternal {

	private static final MqttDatabusResources _resources = MqttDatabusResources.getInstance();
	private static Logger _logger = LoggerFactory.getLogger(MqttDataCommImpl.class);

	/**
	 * QoS 2 is used both for subscribing and for publishing.
	 */
	private static final int DEFAULT_QOS = 2;
	private static final boolean DEFAULT_RETAINED = false;

	/**
	 * Keys are full topic names including the "data/" root, so lookups from messageArrived match
	 * the broker topic directly.
	 */
	private ConcurrentHashMap<String, List<IDataListener>> listenerMap = new ConcurrentHashMap<>();
	/**
	 * Plain list with no locking, unlike listenerMap; it is read from the MQTT callback thread in
	 * messageArrived.
	 */
	private List<IDataListener> catchAllListeners = new ArrayList<>();

	protected MqttDatabusImpl databus;

	public MqttDataCommImpl() {
		// default constructor
	}

	/**
	 * Constructor used by databus.getDataComm()
	 * 
	 * @param databus
	 */
	public MqttDataCommImpl(IDatabus databus) {
		if (databus == null) {
			String message = _resources.getString("General.param.missing", "databus");
			_logger.error(message);
			throw new DatabusException(message);
		}
		// Only MqttDatabusImpl is accepted; any other IDatabus fails here with ClassCastException.
		this.databus = (MqttDatabusImpl) databus;
		// Registers itself so the bus forwards "data/" messages to this handler.
		this.databus.setDataCommHandler(this);
	}

	/**
	 * Detaches this handler from the databus.
	 */
	public void destroy() {
		if (databus != null) {
			// Clears the bus's handler, so later data messages are only logged by the bus and
			// dropped.
			databus.setDataCommHandler(null);
		}
	}

	/**
	 * Publishes the supplied array of bytes on the topic. Topic name is
	 * concatenated with "data/" root & published to the pre-configured databus
	 * broker url.
	 * 
	 * @param topicTag
	 * @param serializedPDataValue
	 */
	public void publishData(String topicTag, byte[] serializedPDataValue) {
		// Tags must match TOPIC_TAG_REGEX, so a tag containing "/" or MQTT wildcards is rejected
		// before it can form a multi-level topic.
		if (!validateTopicTag(topicTag)) {
			String msg = _resources.getString("MqttDataCommImpl.topic.tag.invalid", "topicTag");
			_logger.error(msg);
			throw new DatabusException(msg);
		}

		// Empty input is logged at info and silently skipped rather than treated as an error.
		if (serializedPDataValue == null || serializedPDataValue.length == 0) {
			String msg = _resources.getString("MqttDataCommImpl.data.missing");
			_logger.info(msg);
			return;
		}

		sendData(topicTag, serializedPDataValue);
	}

	/**
	 * Publishes the List of PDataValue as a byte array on the topic. Topic
	 * name is concatenated with "data/" root & published to the pre-configured
	 * databus broker url.
	 * 
	 * @param topicTag
	 * @param data
	 */
	public void publishData(String topicTag, List<PDataValue> data) {
		if (!validateTopicTag(topicTag)) {
			String msg = _resources.getString("MqttDataCommImpl.topic.tag.invalid", "topicTag");
			_logger.error(msg);
			throw new DatabusException(msg);
		}

		if (data == null || data.isEmpty()) {
			String msg = _resources.getString("MqttDataCommImpl.data.missing");
			_logger.info(msg);
			return;
		}

		byte[] serializedData = null;
		try {
			// Any serialization failure, runtime exceptions included, is rethrown as
			// DatabusException with the tag in the message.
			serializedData = PDataUtil.serializeDataValue(data);
		} catch (Exception e) {
			String msg = _resources.getString("MqttDataCommImpl.serialize.failed", topicTag);
			_logger.error(msg, e);
			throw new DatabusException(msg, e);
		}

		sendData(topicTag, serializedData);
	}

	/**
	 * Subscribes to PDataValue tag data list. The listener will be invoked
	 * async when data is received on the specified stream(s).
	 * 
	 * @param topicTags
	 * @param listener
	 */
	public void subscribeData(String[] topicTags, IDataListener listener) {
		// Tags are validated one at a time in the loop, so an invalid tag partway through leaves
		// the earlier tags already subscribed.
		if (topicTags == null || topicTags.length == 0) {
			String msg = _resources.getString("General.param.missing", "topicTags");
			_logger.error(msg);
			throw new DatabusException(msg);
		}
		if (listener == null) {
			String msg = _resources.getString("General.param.missing", "listener");
			_logger.error(msg);
			throw new DatabusException(msg);
		}

		for (String topicTag : topicTags) {
			subscribeData(topicTag, listener);
		}
	}

	/**
	 * Internally subscribes to PDataValue tag data list. Validates the
	 * Topic/tag name & based on whether not the topic is available in the
	 * Listener Map, acts accordingly.
	 * 
	 * @param topicTag
	 * @param listener
	 */
	private void subscribeData(String topicTag, IDataListener listener) {
		if (!validateTopicTag(topicTag)) {
			String msg = _resources.getString("MqttDataCommImpl.topic.tag.invalid", "topicTag");
			_logger.error(msg);
			throw new DatabusException(msg);
		}

		String topic = DATA_TOPIC_ROOT + topicTag;
		// A topic already in the map is already subscribed on the broker (each new client gets the
		// map's topics through subscribeTopics), so only the listener is appended. Adding the same
		// listener twice gives it duplicate callbacks.
		if (listenerMap.containsKey(topic)) {
			// already subscribed to
			List<IDataListener> listeners = listenerMap.get(topic);
			listeners.add(listener);
			listenerMap.put(topic, listeners);
			if (_logger.isDebugEnabled()) {
				_logger.debug(_resources.getString("MqttDataCommImpl.listener.add", topic));
			}
		} else {
			try {
				// Blocks until the broker acknowledges, so the listener is registered only after
				// the subscription exists. On failure the map is left unchanged.
				databus.getMqttClient().subscribe(topic, DEFAULT_QOS).waitForCompletion();
				if (_logger.isDebugEnabled()) {
					_logger.debug(_resources.getString("MqttDataCommImpl.subscribe.success", topic));
				}
			} catch (MqttException e) {
				String msg = _resources.getString("MqttDataCommImpl.subscribe.failed", topic);
				_logger.error(msg, e);
				throw new DatabusException(msg, e);
			}

			List<IDataListener> listenerList = new ArrayList<>();
			listenerList.add(listener);
			listenerMap.put(topic, listenerList);
			if (_logger.isDebugEnabled()) {
				_logger.debug(_resources.getString("MqttDataCommImpl.listener.add", topic));
			}
		}
	}

	/**
	 * Subscribes the topics in the listener map, and all data topics while catch-all listeners
	 * exist, on a client that has just connected with a clean session.
	 * 
	 * @param client
	 * @throws MqttException
	 */
	void subscribeTopics(MqttAsyncClient client) throws MqttException {
		for (String topic : listenerMap.keySet()) {
			client.subscribe(topic, DEFAULT_QOS).waitForCompletion();
		}
		if (!catchAllListeners.isEmpty()) {
			client.subscribe(ALL_DATA_TOPICS, DEFAULT_QOS).waitForCompletion();
		}
	}

	/**
	 * Method to subscribe to all the data topic stream.
	 * 
	 * @param listener
	 */
	public void subscribeAllData(IDataListener listener) {

		// Only the first catch-all listener triggers the broker wildcard subscription. A null
		// listener is not rejected here and would be added to the list.
		if (catchAllListeners.isEmpty()) {
			// First subscribe
			try {
				databus.getMqttClient().subscribe(ALL_DATA_TOPICS, DEFAULT_QOS).waitForCompletion();
				if (_logger.isDebugEnabled()) {
					_logger.debug(_resources.getString("MqttDataCommImpl.subscribe.all.success"));
				}
			} catch (MqttException e) {
				String msg = _resources.getString("MqttDataCommImpl.subscribe.all.fail");
				_logger.error(msg, e);
				throw new DatabusException(msg, e);
			}
		}

		// Add the listener
		catchAllListeners.add(listener);
		if (_logger.isDebugEnabled()) {
			_logger.debug(_resources.getString("MqttDataCommImpl.catch.all.listener.add"));
		}

	}

	/**
	 * Unsubscribe an already registered listener from receiving data on all the
	 * topics.
	 * 
	 * @param listener
	 */
	public void unsubscribeData(IDataListener listener) {
		if (listener == null) {
			// Simply return if no/null listener passed for unsubscribe
			return;
		}

		// add listener to list needing to be removed
		HashSet<IDataListener> toBeRemoved = new HashSet<> ();
		// A set is used so removeAll drops every occurrence of the listener, including duplicates.
		toBeRemoved.add(listener);

		unsubscribeRegisteredListener(toBeRemoved);
		unsubscribeCatchAllListener(toBeRemoved);
	}

	/**
	 * Unsubscribe the registered listeners.
	 * 
	 * @param toBeRemoved
	 */
	private void unsubscribeRegisteredListener(HashSet<IDataListener> toBeRemoved) {

		// ConcurrentHashMap keys tolerate the remove inside this loop without
		// ConcurrentModificationException.
		Enumeration<String> topics = listenerMap.keys();
		while (topics.hasMoreElements()) {
			String topic = topics.nextElement();
			List<IDataListener> listenerList = listenerMap.get(topic);
			// Removal from each topic is independent; one listener may be detached from many
			// topics in a single call.
			if (listenerList.removeAll(toBeRemoved)) {
				if (_logger.isDebugEnabled()) {
					_logger.debug(_resources.getString("MqttDataCommImpl.listener.remove", topic));
				}
				if (listenerList.isEmpty()) {
					// Removed last listener for this topic
					listenerMap.remove(topic);
					try {
						databus.getMqttClient().unsubscribe(topic).waitForCompletion();
						if (_logger.isDebugEnabled()) {
							_logger.debug(_resources.getString("MqttDataCommImpl.unsubscribe.success", topic));
						}
					} catch (MqttException e) {
						String msg = _resources.getString("MqttDataCommImpl.unsubscribe.failed", topic);
						_logger.warn(msg);
					}
				}
			}
		}
	}

	/**
	 * Unsubscribe the catch all listeners.
	 * 
	 * @param toBeRemoved
	 */
	private void unsubscribeCatchAllListener(HashSet<IDataListener> toBeRemoved) {
		// Wildcard unsubscription happens only when the last catch-all listener is removed,
		// mirroring subscribeAllData.
		if (catchAllListeners.removeAll(toBeRemoved)) {
			if (_logger.isDebugEnabled()) {
				_logger.debug("MqttDataCommImpl.catch.all.listener.remove");
			}
			if (catchAllListeners.isEmpty()) {
				// Removed last catch all listener, so unsubscribe from all topics
				try {
					databus.getMqttClient().unsubscribe(ALL_DATA_TOPICS).waitForCompletion();
					if (_logger.isDebugEnabled()) {
						_logger.debug(_resources.getString("MqttDataCommImpl.unsubscribe.all.success"));
					}
				} catch (MqttException e) {
					String msg = _resources.getString("MqttDataCommImpl.unsubscribe.all.failed");
					_logger.warn(msg);
				}
			}
		}
	}

	/**
	 * <p>
	 * Function used internally for actually publishing the data.
	 * </p>
	 * 
	 * @param topicTag Concatenated along with the Data topic/root
	 * @param data
	 */
	private void sendData(String topicTag, byte[] data) {
		// Publish the actual message
		MqttMessage message = new MqttMessage(data);
		// Every message goes out at QoS 2 and not retained, so late subscribers never see earlier
		// values.
		message.setQos(DEFAULT_QOS);
		message.setRetained(DEFAULT_RETAINED);

		final String topicName = DATA_TOPIC_ROOT + topicTag;
		try {
			// Publish is asynchronous; this method returns before delivery completes.
			databus.getMqttClient().publish(topicName, message, null, new IMqttActionListener() {
				public void onSuccess(IMqttToken asyncActionToken) {
					if (_logger.isDebugEnabled()) {
						String msg = _resources.getString("MqttDataCommImpl.publish.success", message.toString(),
								topicTag);
						_logger.debug(msg);
					}
				}

				// Runs on the MQTT client thread, so this exception does not reach the publishData
				// caller. Only the logged error is visible to it.
				public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
					String msg = _resources.getString("MqttDataCommImpl.publish.failed", topicName);
					_logger.error(msg, exception);
					throw new DatabusException(msg, exception);
				}
			});
		} catch (MqttException e) {
			// Covers synchronous failures from publish or from getMqttClient's connect path.
			String msg = _resources.getString("MqttDataCommImpl.publish.failed", topicName);
			_logger.error(msg, e);
			throw new DatabusException(msg, e);
		}
	}

	/**
	 * Internal only. called from the MQTT callback, set using the topic to which
	 * the subscription was made.
	 * 
	 * @param topic
	 * @param message
	 */
	public void messageArrived(String topic, MqttMessage message) {

		// Catch-all listeners come first, then topic listeners. A listener registered both ways is
		// called twice per message.
		List<IDataListener> callbackList = new ArrayList<>();

		// Add catchAll listeners to callback list
		if (catchAllListeners != null && !catchAllListeners.isEmpty()) {
			callbackList.addAll(catchAllListeners);
		}

		// Add specific listener for topic to callback list
		List<IDataListener> listenerList = listenerMap.get(topic);
		if (listenerList != null && !listenerList.isEmpty()) {
			callbackList.addAll(listenerList);
		}

		// Skip deserialization entirely when nobody is listening.
		if (callbackList.isEmpty()) {
			if (_logger.isDebugEnabled()) {
				_logger.debug(_resources.getString("MqttDataCommImpl.data.discard", convertTopicNameToTag(topic)));
			}
			return;
		}

		List<PDataValue> pdataList = new ArrayList<>();
		try {
			InputStream stream = new ByteArrayInputStream(message.getPayload());
			pdataList = PDataUtil.deserializeDataValue(stream);
		} catch (Exception e) {
			String msg = _resources.getString("MqttDataCommImpl.deserialize.failed", convertTopicNameToTag(topic));
			_logger.error(msg, e);
			return;
		}
		// A payload that decodes to no values notifies nobody.
		if (pdataList == null || pdataList.isEmpty()) {
			return;
		}

		String topicTag = convertTopicNameToTag(topic);

		// Loop through call back list to notify listeners
		for (IDataListener listener : callbackList) {
			// Throwable is caught so that one failing listener, even with an Error, does not stop
			// delivery to the rest.
			try {
				listener.dataReceived(topicTag, pdataList);
			} catch (Throwable e) {
				// avoid bailing on others if one fails
				_logger.error("Error occurred in client listener", e);
			}
		}
	}

	/**
	 * Function used to remove the topic Root from the mqtt topic name and give a topic tag
	 * @param topic
	 * @return the topic tag
	 */
	private String convertTopicNameToTag(String topic) {
		// Assumes the topic starts with "data/": "data/temp_1" gives "temp_1". The bus only
		// forwards topics with that prefix.
		return topic.substring(DATA_TOPIC_ROOT.length());
	}
	
	/**
	 * Convenience function for validating the topic tag name
	 * @param tag
	 * @return true if the tag is valid
	 */
	private boolean validateTopicTag(String tag) {
		if (tag == null) {
			return false;
		}
		// Under String.matches the whole tag must be word characters, at least one: "temp_1"
		// passes, while "" or "a/b" fails.
		return tag.matches(TOPIC_TAG_REGEX);
	}
}
