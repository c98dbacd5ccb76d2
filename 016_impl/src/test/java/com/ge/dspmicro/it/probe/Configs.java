/*
 * Writes, through the shared Osgi helper, the configuration each component under test needs, with
 * one method per configuration PID. Singleton PIDs go through Osgi.configure and factory PIDs
 * through Osgi.configureFactory, each given alternating property keys and values. all applies
 * every method once, in a fixed order, taking the broker, HTTP and WebSocket addresses from system
 * properties. The other methods take names and addresses as arguments, so a caller can write
 * further instances with other values.
 */
package com.ge.dspmicro.it.probe;

import org.osgi.framework.BundleContext;

/**
 * The configurations the components of 003-014 require, through ConfigurationAdmin. Addresses are on 127.0.0.1
 * only; they come from the child's system properties it.mqtt.url, it.http.host and it.ws.url (defaults: ports
 * nothing listens on).
 */
public final class Configs {

	/**
	 * The identity PID, which identity() also uses as the prefix of each property key; Jobs reads
	 * its properties back under the same name.
	 */
	public static final String IDENTITY = "com.ge.dspmicro.predixcloud.identity";

	private Configs() {
	}

	/** Every configuration the project's components need to become active. */
	public static void all(BundleContext ctx) throws Exception {
		// Each getProperty falls back to its default, so all still writes a complete set of
		// configurations when the child is given no addresses.
		mqtt(ctx, System.getProperty("it.mqtt.url", "tcp://127.0.0.1:1"));
		// Jobs.river looks this river up by the name "Databus River" and listens on river_topic,
		// so these strings must stay in step with it.
		databusRiver(ctx, "Databus River", "river_topic");
		// adapter_tag is the topic Jobs.adapter publishes on for J4.
		databusAdapter(ctx, "adapter_tag");
		machineHandler(ctx);
		httpRiver(ctx, "HTTP River", System.getProperty("it.http.host", "127.0.0.1:1"));
		opcuaRiver(ctx, "OPCUA River", "it-server");
		// With no extra keys only the three base keys are written, so the identity starts not
		// enrolled, the state J14 checks first.
		identity(ctx);
		websocketRiver(ctx, "WebSocket River", System.getProperty("it.ws.url", "ws://127.0.0.1:1/v1/stream/messages"));
	}

	public static void mqtt(BundleContext ctx, String url) throws Exception {
		// No client id is written here; J1 reads the generated one back from this same PID.
		Osgi.configure(ctx, "com.ge.dspmicro.databus.mqtt", "com.ge.dspmicro.databus.mqtt.application.id", "it",
				"com.ge.dspmicro.databus.mqtt.connection.url", url);
	}

	public static void databusRiver(BundleContext ctx, String name, String defaultTopic) throws Exception {
		// A factory PID: each call adds another instance, as Jobs.adapter does when it creates a
		// second adapter.
		Osgi.configureFactory(ctx, "com.ge.dspmicro.databusriver.send", "com.ge.dspmicro.databusriver.send.river.name",
				name, "com.ge.dspmicro.databusriver.send.defaultTopic", defaultTopic);
	}

	public static void databusAdapter(BundleContext ctx, String... subscriptions) throws Exception {
		// The varargs array is stored as one String[] value, so one call can subscribe the adapter
		// to several topics.
		Osgi.configureFactory(ctx, "com.ge.dspmicro.machineadapter.databus",
				"com.ge.dspmicro.machineadapter.databus.name", "IT Databus Adapter",
				"com.ge.dspmicro.machineadapter.databus.subscriptions", subscriptions);
	}

	public static void machineHandler(BundleContext ctx) throws Exception {
		Osgi.configure(ctx, "com.ge.dspmicro.device.commandhandler.machine",
				"com.ge.dspmicro.device.commandhandler.machine.additional.upload.url", "");
	}

	public static void httpRiver(BundleContext ctx, String name, String host) throws Exception {
		Osgi.configureFactory(ctx, "com.ge.dspmicro.httpriver.send", "com.ge.dspmicro.httpriver.send.river.name", name,
				"com.ge.dspmicro.httpriver.send.destination.host", host);
	}

	public static void opcuaRiver(BundleContext ctx, String name, String server) throws Exception {
		Osgi.configureFactory(ctx, "com.ge.dspmicro.opcuariver.send", "com.ge.dspmicro.opcuariver.send.river.name", name,
				"com.ge.dspmicro.opcuariver.send.opcua.server.name", server);
	}

	/** The client identity (not enrolled), with more keys (short names after IDENTITY + ".") and values. */
	public static void identity(BundleContext ctx, Object... more) throws Exception {
		// Short keys and their values alternate, and more must follow the same pattern of pairs.
		Object[] kv = { "deviceid", "it-device", "mac", "02:00:00:00:00:01", "tenantid", "it" };
		Object[] all = new Object[kv.length + more.length];
		System.arraycopy(kv, 0, all, 0, kv.length);
		System.arraycopy(more, 0, all, kv.length, more.length);
		// Only even indices are prefixed, so values pass through unchanged; with more = {"asdid",
		// "x"}, index 6 becomes IDENTITY + ".asdid" and index 7 stays "x".
		for (int i = 0; i < all.length; i += 2) {
			all[i] = IDENTITY + "." + all[i];
		}
		Osgi.configure(ctx, IDENTITY, all);
	}

	public static void websocketRiver(BundleContext ctx, String name, String url) throws Exception {
		// Besides the name and URL, every instance gets the zone header value "it-zone".
		Osgi.configureFactory(ctx, "com.ge.dspmicro.websocketriver.send", "com.ge.dspmicro.websocketriver.send.river.name",
				name, "com.ge.dspmicro.websocketriver.send.destination.url", url,
				"com.ge.dspmicro.websocketriver.send.header.zone.value", "it-zone");
	}
}
