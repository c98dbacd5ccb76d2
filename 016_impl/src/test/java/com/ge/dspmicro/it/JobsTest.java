/*
 * Starts two MQTT brokers and writes a fresh PKCS12 keystore holding a device key pair, then boots
 * the framework once with the Jobs probe, passing the broker URLs and keystore through properties.
 * Most tests only compare the lines the probe printed with expected values, and some also inspect
 * the events the brokers recorded. The J14 test reopens the same keystore to verify the JWT
 * signature. The J9 test boots a second framework with the Refresh probe inside the test itself,
 * so its output is separate from out.
 */
package com.ge.dspmicro.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ge.dspmicro.it.probe.Jobs;
import com.ge.dspmicro.it.probe.Refresh;
import com.ge.dspmicro.testutil.Keytool;

/**
 * The jobs through the running framework: one boot (probe Jobs) for J1-J4, J8, J9 restart, J13 and J14, with two
 * MQTT brokers on 127.0.0.1 (the databus moves to the second after J4) and a keystore holding the device key; J9
 * refresh boots once more.
 */
public class JobsTest {

	/**
	 * First broker: the databus connects here first, and its seen list records events as "connect
	 * <clientId>" and "publish <clientId> <topic>" strings.
	 */
	static Broker broker;
	/**
	 * Second broker, where the databus moves after J4; its seen list is checked for publishes from
	 * the same client id.
	 */
	static Broker broker2;
	/**
	 * Keystore file shared between boot, which creates it, and the J14 signature check, which
	 * loads it again.
	 */
	static File keystore;
	/**
	 * Child output of the Jobs boot, read by every test through line.
	 */
	static String out;

	@BeforeClass
	public static void boot() throws Exception {
		broker = new Broker();
		broker2 = new Broker();
		keystore = new File("target/it/jobs-keystore.p12").getAbsoluteFile();
		// The old file is removed so the key pair is generated into a fresh keystore on each run.
		keystore.delete();
		keystore.getParentFile().mkdirs();
		// The alias "device" here is the one j14 looks up to get the public key for verification.
		Keytool.genKeyPair(keystore, "it-pass", "device", "it-device");
		out = ItFramework.boot("jobs", Jobs.class, "it.mqtt.url=" + broker.url(), "it.mqtt.url2=" + broker2.url(),
				"it.keystore=" + keystore, "it.keystore.password=it-pass");
	}

	@AfterClass
	public static void stop() {
		broker.close();
		broker2.close();
	}

	/**
	 * Exactly one line per key is required; a failure message names the key and shows the whole
	 * output.
	 */
	static String line(String key) {
		List<String> l = ItFramework.lines(out, key);
		assertEquals(key + " in\n" + out, 1, l.size());
		return l.get(0);
	}

	@Test
	public void j1j2DatabusConnectsAndCarriesPDataOnDataTopics() {
		String clientId = line("J1 clientid");
		// The databus client id printed by the probe must start with paho.
		assertTrue(clientId, clientId.startsWith("paho"));
		assertTrue(broker.seen.toString(), broker.seen.contains("connect " + clientId));
		String sent = line("J2 sent");
		assertEquals("j2_tag " + sent, line("J2 received"));
		// both publications reached the broker on data/<tag>, the one after unsubscribing reached no listener
		assertEquals(2, broker.seen.stream().filter(("publish " + clientId + " data/j2_tag")::equals).count());
		assertEquals("null", line("J2 after-unsubscribe"));
		assertEquals("DatabusException", line("J2 invalid-tag"));
	}

	@Test
	public void j2SubscribersOfBeforeGetDataAfterTheDatabusMovesToAnotherBroker() {
		assertEquals("moved_tag " + line("J2 moved-sent"), line("J2 moved-received"));
		// The same client id publishes on the second broker, so subscriptions made before the move
		// still receive data.
		assertTrue(broker2.seen.toString(), broker2.seen.contains("publish " + line("J1 clientid") + " data/moved_tag"));
	}

	@Test
	public void j3DatabusRiverPublishesReportsAndAnswersPings() {
		String sent = line("J3 sent");
		assertEquals("river_topic " + sent + " | Databus River SUCCESSFUL 1", line("J3 default-topic"));
		assertEquals("river_sub " + sent + " | Databus River SUCCESSFUL 1", line("J3 subscription"));
		// A transfer with nothing to send fails with count -1, where the earlier ones succeed with
		// 1.
		assertEquals("Databus River FAILED -1", line("J3 empty"));
		assertEquals("DATABUS_RIVER_SEND SUCCESSFUL", line("J3 ping"));
		assertEquals("DATABUS_RIVER_SEND FAILED", line("J3 ping-unknown"));
	}

	@Test
	public void j4DatabusAdapterDeliversSubscribedData() {
		assertEquals("1 adapter_tag adapter_tag", line("J4 subscriptions"));
		assertEquals("MachineAdapterException", line("J4 unknown-subscription"));
		assertEquals("update {subscription=adapter_tag} " + line("J4 sent"), line("J4 got"));
		// The removed line splits into "delete", two fields that must be equal, and a count that
		// must be 0.
		String[] removed = line("J4 removed").split(" ");
		assertEquals("delete", removed[0]);
		assertEquals(removed[2], removed[1]);
		assertEquals("0", removed[3]);
		assertEquals("null", line("J4 after-remove"));
		assertEquals("null", line("J4 after-deactivate"));
	}

	@Test
	public void j8CommandsGoToTheHandlerOfTheirType() {
		// The probe's own handler answers with SUCCESS, its type, a value and the URL it was
		// given.
		assertEquals("SUCCESS - ITHANDLER x http://127.0.0.1:1/up", line("J8 probe-handler"));
		// the machine handler answers unknown commands without a reason, the dispatcher gives one
		assertEquals("NOTSUPPORTED -", line("J8 machine-unknown-command"));
		assertEquals("FAILURE reason", line("J8 machine-bad-polling"));
		assertEquals("NOTSUPPORTED reason", line("J8 unknown-handler"));
		assertEquals("NOTSUPPORTED reason", line("J8 no-handler-type"));
		assertEquals("FAILURE reason", line("J8 not-json"));
		// A count of 0 is expected for "J8 handled-after".
		assertEquals("0", line("J8 handled-after"));
	}

	@Test
	public void j9RestartOnlyWithWatchdogRefreshRestartsTheFramework() throws Exception {
		assertEquals("FAILURE reason", line("J9 restart-no-watchdog"));
		assertEquals("DELIVERED - null", line("J9 restart"));
		assertEquals("stopping true", line("J9 system-bundle"));

		// A second boot in target/it/refresh with the Refresh probe; it has its own output,
		// checked here and not through line.
		String refresh = ItFramework.boot("refresh", Refresh.class, "mbs.exit.novmshutdown=false");
		assertEquals(refresh, "DELIVERED -", ItFramework.lines(refresh, "J9 refresh").get(0));
		// The refresh boot must end with exactly one EXIT line, with value 23.
		assertEquals(refresh, "[23]", ItFramework.lines(refresh, "EXIT").toString());
	}

	@Test
	public void j13ConsoleAndPollingSettingsByCommand() {
		// console enabled, stored enabled, polling when enabled / disabled, agent interval
		assertEquals("false false 10 60 60", line("J13 initial"));
		assertEquals("FAILURE reason false false 10 60 60", line("J13 enableweb-no-watchdog"));
		// Enabling the console sets the fifth value, the agent interval, to the enabled polling of
		// 10; after setpolling it becomes 30, and disabling returns it to the disabled polling of
		// 60.
		assertEquals("SUCCESS - true true 10 60 10", line("J13 enableweb"));
		assertEquals("SUCCESS reason true true 10 60 10", line("J13 enableweb-again"));
		assertEquals("SUCCESS - true true 30 60 30", line("J13 setpolling"));
		// A polling of zero is refused and leaves all five values as they were.
		assertEquals("FAILURE reason true true 30 60 30", line("J13 setpolling-zero"));
		assertEquals("SUCCESS - false false 30 60 60", line("J13 disableweb"));
		assertEquals("FAILURE reason", line("J13 enablehttptunnel-none"));
		assertEquals("SUCCESS - true", line("J13 enablehttptunnel"));
		assertEquals("SUCCESS - false", line("J13 disablehttptunnel"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void j14IdentityFollowsItsConfigurationAndSignsJwt() throws Exception {
		assertEquals("false ClientIdentityServiceException", line("J14 not-enrolled"));
		// The enrolled event must come before the unenrolled one, and there must be exactly these
		// two.
		assertEquals("[com/ge/dspmicro/device/ClientIdentity/ENROLLED, com/ge/dspmicro/device/ClientIdentity/UNENROLLED]",
				ItFramework.lines(out, "J14 event").toString());
		assertEquals("true it-client it-secret true http://127.0.0.1:1/oauth/token", line("J14 enrolled"));
		assertEquals("false", line("J14 unenrolled"));

		// The JWT splits on dots into header, claims and signature, each base64url encoded.
		String[] jwt = line("J14 jwt").split("\\.");
		ObjectMapper mapper = new ObjectMapper();
		Map<String, Object> header = mapper.readValue(Base64.getUrlDecoder().decode(jwt[0]), Map.class);
		Map<String, Object> claims = mapper.readValue(Base64.getUrlDecoder().decode(jwt[1]), Map.class);
		assertEquals("RS256", header.get("alg"));
		assertEquals("http://127.0.0.1:1/oauth/token", claims.get("aud"));
		assertEquals("it-client", claims.get("iss"));
		assertEquals("it-asdid", claims.get("sub"));
		assertEquals("it", claims.get("tenant_id"));
		// Seconds left until expiry: the window above 200 and up to 300 allows for time spent
		// between signing and this check.
		long exp = ((Number) claims.get("exp")).longValue() - System.currentTimeMillis() / 1000;
		assertTrue(exp + " s", exp > 200 && exp <= 300);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore)) {
			ks.load(in, "it-pass".toCharArray());
		}
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initVerify(ks.getCertificate("device").getPublicKey());
		// The signature covers the header and claims joined by a dot, as ASCII bytes, and is
		// checked with the public key of the keystore's device certificate.
		signature.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
		assertTrue("signed with the device key", signature.verify(Base64.getUrlDecoder().decode(jwt[2])));
	}

	@Test
	public void j14ARefusedDeviceIdLeavesThePreviousOne() {
		// The probe printed the device id kept after the refused change, which is the one it had
		// before.
		assertEquals("it-device", line("J14 refused-deviceid"));
	}
}
