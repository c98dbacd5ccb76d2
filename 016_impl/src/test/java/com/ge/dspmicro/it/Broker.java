package com.ge.dspmicro.it;

import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;
import io.moquette.interception.messages.InterceptPublishMessage;

/**
 * An MQTT broker (Moquette) in the test JVM on 127.0.0.1, kept in memory, anonymous clients allowed. The databus
 * in the child framework connects to {@link #url()}. The broker records what clients did: "connect clientId" and
 * "publish clientId topic".
 */
public final class Broker implements AutoCloseable {

	private final Server server = new Server();
	private final int port;
	/**
	 * Appended to by the broker's handler while the tests read it, so it uses a copy-on-write
	 * list.
	 */
	public final List<String> seen = new CopyOnWriteArrayList<>();

	public Broker() throws IOException {
		port = ItFramework.freePort();
		Properties p = new Properties();
		p.setProperty("host", "127.0.0.1");
		p.setProperty("port", Integer.toString(port));
		p.setProperty("websocket_port", "disabled");
		p.setProperty("allow_anonymous", "true");
		p.setProperty("persistence_enabled", "false");
		p.setProperty("telemetry_enabled", "false");
		server.startServer(new MemoryConfig(p));
		// Added after startServer but before any test boots the child, so every connect and
		// publish from the databus is recorded.
		server.addInterceptHandler(new AbstractInterceptHandler() {
			@Override
			public String getID() {
				return "it";
			}

			@Override
			public void onConnect(InterceptConnectMessage msg) {
				seen.add("connect " + msg.getClientID());
			}

			@Override
			public void onPublish(InterceptPublishMessage msg) {
				seen.add("publish " + msg.getClientID() + " " + msg.getTopicName());
				super.onPublish(msg);
			}

			// Errors in a client's session loop are dropped and leave no entry in seen.
			@Override
			public void onSessionLoopError(Throwable error) {
			}
		});
	}

	public String url() {
		return "tcp://127.0.0.1:" + port;
	}

	@Override
	public void close() {
		// Stops the broker the constructor started; seen keeps its entries.
		server.stopServer();
	}
}
