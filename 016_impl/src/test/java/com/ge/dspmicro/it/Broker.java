package com.ge.dspmicro.it;

import java.io.IOException;
import java.util.Properties;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

/**
 * An MQTT broker (Moquette) in the test JVM on 127.0.0.1, kept in memory, anonymous clients allowed. The databus
 * in the child framework connects to {@link #url()}.
 */
public final class Broker implements AutoCloseable {

	private final Server server = new Server();
	private final int port;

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
	}

	public String url() {
		return "tcp://127.0.0.1:" + port;
	}

	@Override
	public void close() {
		server.stopServer();
	}
}
