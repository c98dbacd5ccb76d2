// Stand-in for the time series WebSocket ingestion server the WebSocket river sends to, which cannot be had here;
// run on 127.0.0.1 by the tests.
package com.ge.dspmicro.stubs;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

/**
 * A time series ingestion stand-in on ws://127.0.0.1:&lt;port&gt;/v1/stream/messages (Jetty): the upgrade needs
 * a bearer token from the cloud stand-in with the zone's ingest scope and the zone header; each text
 * message {"messageId":..,"body":[{"name":..,"datapoints":[[..]..]}..]} is acknowledged with its messageId and
 * 202, or 400 when the body is not time series data. Pings are answered with pongs by Jetty.
 */
public final class IngestStandIn implements AutoCloseable {

	public static final String PATH = "/v1/stream/messages";

	private final ObjectMapper mapper = new ObjectMapper();
	private final Server server = new Server();
	private final ServerConnector connector = new ServerConnector(server);
	public final List<String> received = new CopyOnWriteArrayList<>();
	public final List<String> refused = new CopyOnWriteArrayList<>();

	public IngestStandIn(final CloudStandIn cloud, final String zoneHeader, final String zone) throws Exception {
		connector.setHost("127.0.0.1");
		connector.setPort(0);
		server.addConnector(connector);
		server.setHandler(new WebSocketHandler() {
			@Override
			public void configure(WebSocketServletFactory factory) {
				factory.setCreator((request, response) -> {
					Set<String> scopes = cloud.grantedScopes(request.getHeader("Authorization"));
					try {
						if (!PATH.equals(request.getRequestURI().getPath())) {
							response.sendError(404, "No such endpoint");
						} else if (scopes == null || !scopes.contains("timeseries.zones." + zone + ".ingest")) {
							refused.add("token");
							response.sendError(401, "Invalid token or scope");
						} else if (!zone.equals(request.getHeader(zoneHeader))) {
							refused.add("zone");
							response.sendForbidden("Unknown zone");
						} else {
							return new Ingest();
						}
					} catch (IOException e) {
						throw new IllegalStateException(e);
					}
					return null;
				});
			}
		});
		server.start();
	}

	public String url() {
		return "ws://127.0.0.1:" + connector.getLocalPort() + PATH;
	}

	@Override
	public void close() throws Exception {
		server.stop();
	}

	private final class Ingest extends WebSocketAdapter {
		@Override
		public void onWebSocketText(String message) {
			received.add(message);
			String messageId = null;
			int status = 202;
			try {
				JsonNode request = mapper.readTree(message);
				messageId = request.path("messageId").isTextual() ? request.get("messageId").asText() : null;
				JsonNode body = request.get("body");
				if (messageId == null || body == null || !body.isArray() || body.size() == 0) {
					status = 400;
				} else {
					for (JsonNode series : body) {
						if (!series.path("name").isTextual() || !series.path("datapoints").isArray()) {
							status = 400;
						}
					}
				}
			} catch (IOException e) {
				status = 400;
			}
			Session session = getSession();
			if (session != null && messageId != null) {
				session.getRemote().sendStringByFuture("{\"messageId\":\"" + messageId + "\",\"statusCode\":" + status + "}");
			}
		}
	}
}
