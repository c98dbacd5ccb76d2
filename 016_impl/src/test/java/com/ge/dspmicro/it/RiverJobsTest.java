package com.ge.dspmicro.it;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ge.dspmicro.it.probe.RiverJobs;
import com.ge.dspmicro.testutil.Keytool;
import com.ge.dspmicro.stubs.CloudStandIn;
import com.ge.dspmicro.stubs.IngestStandIn;
import com.ge.dspmicro.stubs.Multipart;

/**
 * J5 (HTTP river), J6 (OPC UA river), J7 (WebSocket river) in one framework boot: the rivers send to the HTTPS save
 * endpoint, an in-process OPC UA data manager and the WebSocket ingestion stand-in, with tokens from the cloud
 * stand-in's OAuth endpoint.
 */
public class RiverJobsTest {

	private static CloudStandIn cloud;
	private static IngestStandIn ingest;
	private static String out;

	@BeforeClass
	public static void boot() throws Exception {
		File tls = new File("target/it-tls/rivers").getAbsoluteFile();
		ItFramework.deleteAll(tls);
		tls.mkdirs();
		Keytool.genKeyPair(new File(tls, "server.p12"), "changeit", "save", "127.0.0.1");
		Keytool.trust(new File(tls, "server.p12"), "changeit", "save", new File(tls, "trust.p12"));
		cloud = new CloudStandIn(new File(tls, "server.p12"), "changeit");
		cloud.addClient("device-rivers", "rivers-secret");
		ingest = new IngestStandIn(cloud, "Predix-Zone-Id", "zone7");
		// it.closed is a port that nothing listened on when it was picked, so the probe has a
		// connection that fails there.
		out = ItFramework.boot("rivers", RiverJobs.class, "it.cloud=" + cloud.base(), "it.https=" + cloud.httpsPort(),
				"it.closed=" + ItFramework.freePort(), "it.ingest=" + ingest.url(),
				"it.truststore=" + new File(tls, "trust.p12").getPath(), "it.password=changeit");
	}

	@AfterClass
	public static void stop() throws Exception {
		if (cloud != null) {
			cloud.close();
		}
		if (ingest != null) {
			ingest.close();
		}
	}

	@Test
	public void httpRiverPostsTheDataAsMultipartWithABearerTokenAndReportsTheHttpStatus() throws Exception {
		// The transfer line holds the transfer id, the HTTP status and the result, separated by
		// spaces.
		String[] transfer = line("J5 transfer").split(" ");
		assertEquals(out, "200 SUCCESSFUL", transfer[1] + " " + transfer[2]);
		CloudStandIn.Request saved = null;
		// Keeps the last save request whose transferId part matches the id the probe printed.
		for (CloudStandIn.Request r : cloud.requests("/v1/save")) {
			if (transfer[0].equals(r.part("transferId"))) {
				saved = r;
			}
		}
		assertNotNull(out, saved);
		assertEquals("POST", saved.method);
		assertEquals("save-river", saved.part("riverName"));
		assertEquals("text/csv", saved.part("contentType"));
		assertEquals("meter readings", saved.part("contentDescription"));
		assertEquals(null, saved.part("contentDisposition"));
		assertEquals("plant-7", saved.part("site"));
		// The timestamp must look like "yyyy-mm-dd hh:mm:ss.fraction", with any number of fraction
		// digits.
		assertTrue(saved.part("timestamp"), saved.part("timestamp").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d+"));
		assertEquals("userfile", Multipart.part(saved.parts, "data").filename);
		// The data part must arrive byte for byte, including the CRLF line ends and the trailing
		// "--x".
		assertArrayEquals("t,v\r\n1,2\r\n--x".getBytes(StandardCharsets.UTF_8), Multipart.part(saved.parts, "data").data);
		assertTrue(cloud.grantedScopes(saved.authorization).contains("device-rivers"));
		// no server: the failure reaches the callbacks as 500
		assertTrue(out, line("J5 down").endsWith(" 500 FAILED"));
		// the route's ping goes to the save endpoint as text and succeeds on 200
		assertEquals(out, "HTTP_RIVER_SEND SUCCESSFUL", line("J5 ping"));
		// The ping was sent after the transfers, so it is expected to be the last recorded save
		// request.
		CloudStandIn.Request ping = last(cloud.requests("/v1/save"));
		assertEquals("Ping", ping.part("contentDescription"));
		assertEquals("Ping", Multipart.part(ping.parts, "data").text());
		assertTrue(ping.part("contentType"), ping.part("contentType").startsWith("text/plain"));
	}

	@Test
	public void opcuaRiverWritesThePDataValuesToTheNamedDataManager() {
		assertEquals(out, "1 SUCCESSFUL stored true", line("J6 transfer"));
		// a value the server cannot create fails the transfer; the others are still written
		assertEquals(out, "-1 FAILED stored true", line("J6 partial"));
		// A transfer aimed at no data manager fails with -1, and the line has no stored flag.
		assertEquals(out, "-1 FAILED", line("J6 nowhere"));
		assertEquals(out, "RiverException", line("J6 empty"));
		assertEquals(out, "OPCUA_RIVER_SEND SUCCESSFUL pings 1", line("J6 ping"));
	}

	@Test
	public void webSocketRiverSendsTimeSeriesMessagesAndMatchesTheAcknowledgements() throws Exception {
		String[] transfer = line("J7 transfer").split(" ");
		assertEquals(out, "202 SUCCESSFUL", transfer[1] + " " + transfer[2]);
		String[] rejected = line("J7 rejected").split(" ");
		assertEquals(out, "400 FAILED", rejected[1] + " " + rejected[2]);
		ObjectMapper mapper = new ObjectMapper();
		// Messages are kept in arrival order: the first belongs to the accepted transfer, the
		// second to the rejected one, and there must be exactly two.
		JsonNode first = mapper.readTree(ingest.received.get(0));
		assertEquals(transfer[0], first.get("messageId").asText());
		assertEquals("temperature", first.get("body").get(0).get("name").asText());
		assertEquals(rejected[0], mapper.readTree(ingest.received.get(1)).get("messageId").asText());
		assertEquals(2, ingest.received.size());
		// the session was opened with a token for the zone's scopes
		assertTrue(cloud.requests("/oauth/token").stream().anyMatch(
				r -> r.text().contains("scope=timeseries.zones.zone7.ingest+timeseries.zones.zone7.user")));
		assertEquals(out, "WEBSOCKET_RIVER_SEND SUCCESSFUL", line("J7 ping"));
		// another zone's token does not open the ingestion endpoint
		assertEquals(out, "RiverException", line("J7 otherzone"));
		assertTrue(ingest.refused.toString(), ingest.refused.contains("token"));
	}

	/**
	 * Returns the value of the single probe line starting with key; any other count fails with the
	 * output as the message.
	 */
	private static String line(String key) {
		List<String> lines = ItFramework.lines(out, key);
		assertEquals(out, 1, lines.size());
		return lines.get(0);
	}

	/**
	 * Last element of a list; the list must not be empty.
	 */
	private static <T> T last(List<T> list) {
		return list.get(list.size() - 1);
	}
}
