/*
 * Runs the HTTP, OPC UA and WebSocket river checks inside the framework. It first writes the
 * client truststore settings and the identity settings, then registers one Transfers callback that
 * all three river methods share to wait for statuses by transfer id. Each river method creates two
 * factory configurations under different river names and waits for the matching river services by
 * their river name property. It then sends payloads and prints one line per outcome through
 * Osgi.print. The three methods run one after another on the calling thread.
 */
package com.ge.dspmicro.it.probe;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.BundleContext;

import com.ge.dspmicro.httpriver.send.api.IHttpRiverSend;
import com.ge.dspmicro.machinegateway.types.PDataCategory;
import com.ge.dspmicro.machinegateway.types.PDataUtil;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.opcua.server.api.IDataManager;
import com.ge.dspmicro.opcuariver.send.api.IOpcuaRiverSend;
import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.validateroute.api.IValidateRoute;
import com.ge.dspmicro.websocketriver.send.api.IWebsocketSend;

/**
 * J5 (HTTP river), J6 (OPC UA river), J7 (WebSocket river): configures the identity (client credentials, token URL
 * of the cloud stand-in) and the client truststore, then the rivers, and sends through the river services. Prints
 * "J5 ...", "J6 ...", "J7 ..." lines.
 */
public class RiverJobs {

	/**
	 * Milliseconds used for every service lookup and for every status, route or pong wait; because
	 * the waits run in sequence, each one that never completes adds this much to the run.
	 */
	static final long WAIT = 15000;

	/**
	 * Both configurations are written before any river factory configuration exists. The status
	 * callback is registered before the first transfer starts, so statuses for that transfer
	 * already have a receiver.
	 */
	public static void run(BundleContext ctx) throws Exception {
		// If the property is unset, string concatenation turns the token URL below into
		// "null/oauth/token".
		String cloud = System.getProperty("it.cloud");
		Osgi.configure(ctx, "com.ge.dspmicro.securityadmin",
				"com.ge.dspmicro.securityadmin.sslcontext.client.truststore.path", System.getProperty("it.truststore"),
				"com.ge.dspmicro.securityadmin.sslcontext.client.truststore.type", "PKCS12",
				"com.ge.dspmicro.securityadmin.sslcontext.client.truststore.password", System.getProperty("it.password"));
		Osgi.configure(ctx, "com.ge.dspmicro.predixcloud.identity",
				"com.ge.dspmicro.predixcloud.identity.uaa.token.url", cloud + "/oauth/token",
				"com.ge.dspmicro.predixcloud.identity.uaa.clientid", "device-rivers",
				"com.ge.dspmicro.predixcloud.identity.uaa.clientsecret", "rivers-secret",
				"com.ge.dspmicro.predixcloud.identity.mac", "02:00:00:00:00:05");
		// One Transfers instance keeps a queue per transfer id, so the statuses of all three river
		// methods go to the same callback without mixing.
		Transfers transfers = Transfers.register(ctx);
		httpRiver(ctx, transfers);
		opcuaRiver(ctx, transfers);
		webSocketRiver(ctx, transfers);
	}

	static void httpRiver(BundleContext ctx, Transfers transfers) throws Exception {
		// the route component first: created while a river is being created (their references are circular), Felix
		// SCR leaves that river out of the route (reported)
		Osgi.service(ctx, IValidateRoute.class, "(component.name=com.ge.dspmicro.httpriver.send.ping)", WAIT);
		// Each call creates a separate factory configuration; the two differ only in river name
		// and in which port property the destination host takes.
		Osgi.configureFactory(ctx, "com.ge.dspmicro.httpriver.send", "com.ge.dspmicro.httpriver.send.river.name",
				"save-river", "com.ge.dspmicro.httpriver.send.destination.host", "127.0.0.1:" + System.getProperty("it.https"));
		Osgi.configureFactory(ctx, "com.ge.dspmicro.httpriver.send", "com.ge.dspmicro.httpriver.send.river.name",
				"down-river", "com.ge.dspmicro.httpriver.send.destination.host", "127.0.0.1:" + System.getProperty("it.closed"));
		// Both lookups filter on the river name set in the configuration above. If a service does
		// not appear within WAIT, the variable is null and the transfer call below throws
		// NullPointerException.
		IHttpRiverSend river = Osgi.service(ctx, IHttpRiverSend.class, "(com.ge.dspmicro.httpriver.send.river.name=save-river)", WAIT);
		IHttpRiverSend down = Osgi.service(ctx, IHttpRiverSend.class, "(com.ge.dspmicro.httpriver.send.river.name=down-river)", WAIT);

		Map<String, String> props = new HashMap<>();
		props.put("contentType", "text/csv");
		props.put("contentDescription", "meter readings");
		props.put("contentDisposition", "");
		props.put("site", "plant-7");
		// The body is two CSV lines with CRLF endings followed by "--x". Outcome takes the first
		// status queued for this id and prints "code state", or "none" if no status arrives within
		// WAIT.
		UUID id = river.transfer(new ByteArrayInputStream("t,v\r\n1,2\r\n--x".getBytes(StandardCharsets.UTF_8)), props);
		Osgi.print("J5 transfer", id, transfers.outcome(id, WAIT));
		// Sends a one-byte body with no properties map at all, unlike the transfer above.
		UUID refused = down.transfer(new ByteArrayInputStream(new byte[] {1}), null);
		Osgi.print("J5 down", refused, transfers.outcome(refused, WAIT));
		// Ping first waits for the river's validate route to be bound, then prints the pong's hop
		// and status, "noroute" or "none".
		Osgi.print("J5 ping", Transfers.ping(river, WAIT));
	}

	static void opcuaRiver(BundleContext ctx, Transfers transfers) throws Exception {
		// The server name given here must equal the server name in the first configuration below.
		// The second configuration names a server that no registered IDataManager carries.
		DataManager server = new DataManager("opcua-standin");
		// Registered before the river configurations are created, so the first river can already
		// find it.
		ctx.registerService(IDataManager.class, server, null);
		Osgi.configureFactory(ctx, "com.ge.dspmicro.opcuariver.send", "com.ge.dspmicro.opcuariver.send.river.name",
				"opcua-river", "com.ge.dspmicro.opcuariver.send.opcua.server.name", "opcua-standin");
		Osgi.configureFactory(ctx, "com.ge.dspmicro.opcuariver.send", "com.ge.dspmicro.opcuariver.send.river.name",
				"opcua-nowhere", "com.ge.dspmicro.opcuariver.send.opcua.server.name", "no-such-server");
		IOpcuaRiverSend river = Osgi.service(ctx, IOpcuaRiverSend.class, "(com.ge.dspmicro.opcuariver.send.river.name=opcua-river)", WAIT);
		IOpcuaRiverSend nowhere = Osgi.service(ctx, IOpcuaRiverSend.class, "(com.ge.dspmicro.opcuariver.send.river.name=opcua-nowhere)", WAIT);

		UUID a = UUID.randomUUID();
		UUID b = UUID.randomUUID();
		// Two values with distinct node ids; stored is true only if both ids reached the
		// DataManager's node map.
		UUID id = river.transfer(values(new PDataValue(a), new PDataValue(b)), null);
		Osgi.print("J6 transfer", transfers.outcome(id, WAIT), "stored", server.stored(a) && server.stored(b));
		UUID c = UUID.randomUUID();
		// The second value has no node id, so createDataValue answers false for it while still
		// storing c.
		id = river.transfer(values(new PDataValue(c), new PDataValue()), null);
		Osgi.print("J6 partial", transfers.outcome(id, WAIT), "stored", server.stored(c));
		id = nowhere.transfer(values(new PDataValue(UUID.randomUUID())), null);
		Osgi.print("J6 nowhere", transfers.outcome(id, WAIT));
		try {
			// Sends an empty stream and prints which of the two outcomes happened.
			river.transfer(new ByteArrayInputStream(new byte[0]), null);
			Osgi.print("J6 empty accepted");
		} catch (RiverException e) {
			Osgi.print("J6 empty RiverException");
		}
		// The pings counter grows only for values of category PING, so it shows whether the route
		// ping reached the local DataManager.
		Osgi.print("J6 ping", Transfers.ping(river, WAIT), "pings", server.pings);
	}

	static void webSocketRiver(BundleContext ctx, Transfers transfers) throws Exception {
		String url = System.getProperty("it.ingest");
		// Both configurations use the same URL and timeout and differ only in river name and zone
		// header value; the timeout is stored as an Integer.
		Osgi.configureFactory(ctx, "com.ge.dspmicro.websocketriver.send", "com.ge.dspmicro.websocketriver.send.river.name",
				"ts-river", "com.ge.dspmicro.websocketriver.send.destination.url", url,
				"com.ge.dspmicro.websocketriver.send.header.zone.value", "zone7",
				"com.ge.dspmicro.websocketriver.send.timeout", 5000);
		Osgi.configureFactory(ctx, "com.ge.dspmicro.websocketriver.send", "com.ge.dspmicro.websocketriver.send.river.name",
				"ts-otherzone", "com.ge.dspmicro.websocketriver.send.destination.url", url,
				"com.ge.dspmicro.websocketriver.send.header.zone.value", "zone8",
				"com.ge.dspmicro.websocketriver.send.timeout", 5000);
		IWebsocketSend river = Osgi.service(ctx, IWebsocketSend.class, "(com.ge.dspmicro.websocketriver.send.river.name=ts-river)", WAIT);
		IWebsocketSend other = Osgi.service(ctx, IWebsocketSend.class, "(com.ge.dspmicro.websocketriver.send.river.name=ts-otherzone)", WAIT);

		// An array of series objects with name, datapoints and attributes; the next transfer sends
		// a plain object instead and prints its status as "J7 rejected".
		UUID id = river.transfer(json("[{\"name\":\"temperature\",\"datapoints\":[[1700000000000,21.5,3]],\"attributes\":{}}]"), null);
		Osgi.print("J7 transfer", id, transfers.outcome(id, WAIT));
		id = river.transfer(json("{\"temperature\":21.5}"), null);
		Osgi.print("J7 rejected", id, transfers.outcome(id, WAIT));
		Osgi.print("J7 ping", Transfers.ping(river, WAIT));
		try {
			// Sends through the second zone and prints whether the send was accepted or threw
			// RiverException.
			other.transfer(json("[{\"name\":\"t\",\"datapoints\":[]}]"), null);
			Osgi.print("J7 otherzone accepted");
		} catch (RiverException e) {
			Osgi.print("J7 otherzone RiverException");
		}
	}

	static InputStream values(PDataValue... values) throws Exception {
		// Serializes the values as one list in argument order into a byte stream the OPC UA river
		// reads.
		return new ByteArrayInputStream(PDataUtil.serializeDataValue(Arrays.asList(values)));
	}

	static InputStream json(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The OPC UA server side (outside this project) as the river sees it: creates a node value per PData value
	 * that addresses a node, answers pings, and cannot create a value without a node id.
	 */
	static final class DataManager implements IDataManager {
		private final String name;
		/**
		 * A concurrent map and a volatile counter let the test thread read what createDataValue
		 * recorded.
		 */
		private final Map<UUID, PDataValue> nodes = new ConcurrentHashMap<>();
		volatile int pings;

		DataManager(String name) {
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public List<Boolean> createDataValue(List<PDataValue> values) {
			List<Boolean> created = new ArrayList<>();
			for (PDataValue value : values) {
				if (value.getCategory() == PDataCategory.PING) {
					pings++;
					created.add(true);
				} else if (value.getNodeId() != null) {
					nodes.put(value.getNodeId(), value);
					created.add(true);
				} else {
					created.add(false);
				}
			}
			return Collections.unmodifiableList(created);
		}

		boolean stored(UUID node) {
			return nodes.containsKey(node);
		}
	}
}
