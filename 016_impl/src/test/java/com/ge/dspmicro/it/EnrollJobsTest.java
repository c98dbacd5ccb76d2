package com.ge.dspmicro.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ge.dspmicro.it.probe.EnrollJobs;
import com.ge.dspmicro.testutil.Keytool;
import com.ge.dspmicro.stubs.CloudStandIn;

/**
 * J15 (token-based enroll) and J16 (certificate-based enrollment by the Enroller, then the refresh in the JWT mode)
 * in one framework boot, against the cloud stand-in's enrollment endpoints and test CA.
 */
public class EnrollJobsTest {

	private static CloudStandIn cloud;
	private static String out;

	@BeforeClass
	public static void boot() throws Exception {
		File tls = new File("target/it-tls/enroll").getAbsoluteFile();
		ItFramework.deleteAll(tls);
		tls.mkdirs();
		Keytool.genKeyPair(new File(tls, "server.p12"), "changeit", "save", "127.0.0.1");
		cloud = new CloudStandIn(new File(tls, "server.p12"), "changeit");
		cloud.addClient("installer", "installer-secret");
		cloud.addDevice("dev-16", "secret-16");
		out = ItFramework.boot("enroll", EnrollJobs.class, "it.cloud=" + cloud.base(),
				"it.installer.token=" + cloud.issueToken("installer"), "it.secret16=secret-16",
				"mbs.exit.novmshutdown=false");
	}

	@AfterClass
	public static void stop() {
		if (cloud != null) {
			cloud.close();
		}
	}

	@Test
	public void tokenEnrollmentStoresTheIssuedCredentialsAndTheyGetTokens() throws Exception {
		String base = cloud.base();
		assertTrue(out, line("J15 bad token").startsWith("PredixCloudIdentityException "));
		assertTrue(out, line("J15 bad token").contains("Invalid access token"));
		// Two requests reach /enroll, and the second is the one that must carry the installer
		// token and the device form fields.
		List<CloudStandIn.Request> enrolls = cloud.requests("/enroll");
		assertEquals(2, enrolls.size());
		CloudStandIn.Request enroll = enrolls.get(1);
		assertTrue(cloud.grantedScopes(enroll.authorization).contains("installer"));
		assertTrue(enroll.text(), enroll.text().contains("deviceId=dev-15") && enroll.text().contains("dockerEnabled=false"));
		assertEquals(out, "true device-dev-15 " + base + "/oauth/token " + base + "/upload/cloud CLIENT_CREDENTIALS",
				line("J15 enrolled"));
		// the token requester now authenticates with the issued client secret
		assertEquals(out, "true", line("J15 token"));
		// Checks that some token request uses Basic authorization whose decoded user part is
		// device-dev-15, the client id issued by enrollment.
		String basic = "Basic ";
		boolean byDevice = false;
		for (CloudStandIn.Request r : cloud.requests("/oauth/token")) {
			byDevice |= r.authorization != null && r.authorization.startsWith(basic) && new String(
					Base64.getDecoder().decode(r.authorization.substring(basic.length())), StandardCharsets.UTF_8)
							.startsWith("device-dev-15:");
		}
		assertTrue(byDevice);
	}

	@Test
	public void certificateEnrollmentGetsTheCsrSignedSwitchesToJwtAndRefreshes() throws Exception {
		// a refused enrollment leaves the identity as it was
		assertTrue(out, line("J16 wrong secret").startsWith("PredixCloudIdentityException "));
		// The trailing CLIENT_CREDENTIALS shows that the mode is unchanged after the refused
		// attempt.
		assertTrue(out, line("J16 wrong secret").endsWith(" CLIENT_CREDENTIALS"));
		List<CloudStandIn.Request> enrolls = cloud.requests("/svc/device/v2/enroll");
		assertEquals(out, 2, enrolls.size());
		// The second request to the v2 enroll endpoint is the accepted one; its JSON body must
		// carry the device fields and the shared secret given at boot.
		JsonNode payload = new ObjectMapper().readTree(enrolls.get(1).body);
		assertEquals("dev-16", payload.get("deviceId").asText());
		assertEquals("dev-16", payload.get("serialNo").asText());
		assertEquals("02:00:00:00:00:16", payload.get("macAddr").asText());
		assertEquals("t16", payload.get("tenantId").asText());
		assertEquals("secret-16", payload.get("sharedSecret").asText());

		// The line is split on spaces: field 2 is not checked, and fields 3 to 6 are joined again
		// and compared as one string.
		String[] enrolled = line("J16 enrolled").split(" ");
		assertEquals(out, "JWT", enrolled[0]);
		assertEquals("device-dev-16", enrolled[1]);
		assertEquals("alias 1 client.keymanager.alias 1", enrolled[3] + " " + enrolled[4] + " " + enrolled[5] + " " + enrolled[6]);
		// the keystore holds the device key with the certificate the CA issued for the CSR
		String certificate = line("J16 certificate");
		// The certificate line starts with the issuer, then a chain length of 2, then the subject,
		// which must name dev-16.
		assertTrue(out, certificate.startsWith("CN=Stand-in_Device_CA chain 2 subject "));
		assertTrue(out, certificate.contains("CN=dev-16") && certificate.contains("OU=Digital"));
		// the JWT bearer grant: signed with that key, verified with the certificate
		assertEquals(out, "granted", line("J16 jwt"));
		// The JWT bearer grant type appears URL-encoded in the form body, with each colon written
		// as %3A.
		assertTrue(cloud.requests("/oauth/token").stream()
				.anyMatch(r -> r.text().contains("grant_type=" + CloudStandIn.JWT_BEARER.replace(":", "%3A"))));
		// the Enroller dispatches the refresh command to the machine handler, which restarts the framework
		assertTrue(out, out.contains("CommandDispatcher - Command received: "
				+ "{\"Command\":\"{\\\"Command\\\":\\\"refresh\\\"}\",\"CommandHandlerType\":\"Machine\"} (URL null)"));
		// Exactly one EXIT line, with value 23, must appear in the child output.
		assertEquals(out, "[23]", ItFramework.lines(out, "EXIT").toString());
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
}
