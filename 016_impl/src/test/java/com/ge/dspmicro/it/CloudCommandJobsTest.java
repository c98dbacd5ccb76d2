package com.ge.dspmicro.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ge.dspmicro.it.probe.CloudCommandJobs;
import com.ge.dspmicro.testutil.Keytool;
import com.ge.dspmicro.stubs.CloudStandIn;
import com.ge.dspmicro.stubs.Multipart;

/**
 * J10 (log listing and upload), J11 (configuration upload), J12 (IP address report) in one framework boot: machine
 * commands through the command dispatcher, answered to the cloud stand-in's callback and upload URLs.
 */
public class CloudCommandJobsTest {

	private static CloudStandIn cloud;
	private static String out;

	@BeforeClass
	public static void boot() throws Exception {
		// Each run starts from an empty folder: deleteAll followed by mkdirs, so a key pair left
		// by an earlier run is never reused.
		File tls = new File("target/it-tls/commands").getAbsoluteFile();
		ItFramework.deleteAll(tls);
		tls.mkdirs();
		Keytool.genKeyPair(new File(tls, "server.p12"), "changeit", "save", "127.0.0.1");
		cloud = new CloudStandIn(new File(tls, "server.p12"), "changeit");
		// This is the client the probe configures in the identity component, so the bearer tokens
		// on the callbacks are checked against its scope in every test.
		cloud.addClient("device-cmds", "cmds-secret");
		// The callback URLs reach the child as it.cb.* system properties; the probe reads them
		// with System.getProperty and passes each one as the URL of a dispatched command.
		out = ItFramework.boot("commands", CloudCommandJobs.class, "it.cloud=" + cloud.base(),
				"it.cb.logs=" + cloud.callbackUrl("logs"), "it.cb.log=" + cloud.callbackUrl("log"),
				"it.cb.ip=" + cloud.callbackUrl("ip"));
	}

	@AfterClass
	public static void stop() {
		if (cloud != null) {
			cloud.close();
		}
	}

	@Test
	public void logsAreListedAndAnUploadedLogIsSentDecompressed() throws Exception {
		// The whole child output is the assertion message, so a failing status shows the framework
		// log around it.
		assertEquals(out, "SUCCESS", line("J10 list"));
		CloudStandIn.Request list = only("/callback/logs");
		assertEquals("PUT", list.method);
		assertTrue(cloud.grantedScopes(list.authorization).contains("device-cmds"));
		List<String> paths = new ArrayList<>();
		// The callback body is a JSON array and only filepath is read from each entry. Sorting
		// makes the comparison independent of listing order. logs/notes.txt and outside.log, which
		// the probe also wrote, must not appear.
		for (JsonNode entry : new ObjectMapper().readTree(list.body)) {
			paths.add(entry.get("filepath").asText());
		}
		paths.sort(null);
		assertEquals(Arrays.asList("machine:/machine.log", "machine:/old/machine-1.log.gz"), paths);

		assertEquals(out, "SUCCESS", line("J10 getlogs"));
		CloudStandIn.Request log = only("/callback/log");
		assertEquals("PUT", log.method);
		assertTrue(cloud.grantedScopes(log.authorization).contains("device-cmds"));
		// sent as application/octet-stream: the stored body is the multipart form
		assertEquals("application/octet-stream", log.contentType);
		// The probe wrote this log gzipped; the form part must carry the decompressed text under
		// the name without .gz.
		Multipart.Part file = Multipart.part(Multipart.parse(log.body), "file");
		assertEquals("machine-1.log", file.filename);
		assertEquals("rotated line\n", file.text());
		// a path out of the logs folder is refused before anything is sent
		assertTrue(out, line("J10 escape").startsWith("FAILURE "));
		assertTrue(out, line("J10 escape").contains("machine:/../outside.log"));
	}

	@Test
	public void configurationFoldersAreZippedAndPostedToTheCloudAndTheExtraRepository() throws Exception {
		assertEquals(out, "SUCCESS", line("J11 uploadconfig"));
		CloudStandIn.Request toCloud = only("/upload/cloud");
		CloudStandIn.Request toExtra = only("/upload/extra");
		assertTrue(cloud.grantedScopes(toCloud.authorization).contains("device-cmds"));
		// The extra repository gets no Authorization header, while the cloud upload above must
		// carry a token with the device-cmds scope.
		assertNull(toExtra.authorization);
		assertEquals("configs.zip", toCloud.part("name"));
		// Of the two uploads, only the extra repository receives the deviceid part; the cloud
		// upload gets name instead.
		assertNull(toCloud.part("deviceid"));
		assertEquals("dev-cmds", toExtra.part("deviceid"));
		for (CloudStandIn.Request upload : Arrays.asList(toCloud, toExtra)) {
			Multipart.Part zip = Multipart.part(upload.parts, "file");
			assertEquals("configs.zip", zip.filename);
			assertEquals("application/zip", zip.contentType);
			Map<String, String> entries = new TreeMap<>();
			// Entries go into a TreeMap so toString lists them sorted by name, whatever order the
			// zip holds them in.
			try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.data))) {
				for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
					entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
				}
			}
			// configuration/machine/sub/ignored.cfg, also written by the probe, is not expected,
			// and configuration/install is included although only configuration/machine was
			// configured as a folder.
			assertEquals("{configuration/install/install.ini=version=1\n, configuration/machine/machine.cfg=polling=5\n}",
					entries.toString());
		}
		// The probe printed whether appdata/temp/configs.zip still exists after the upload;
		// "false" means the temporary zip is gone.
		assertEquals(out, "false", line("J11 zip left"));
	}

	@Test
	public void interfacesAndAddressesArePutAsJsonToTheCallback() throws Exception {
		assertEquals(out, "SUCCESS", line("J12 ipaddress"));
		CloudStandIn.Request report = only("/callback/ip");
		assertEquals("PUT", report.method);
		boolean loopback = false;
		for (JsonNode ifc : new ObjectMapper().readTree(report.body)) {
			for (JsonNode inet4 : ifc.get("inet4")) {
				loopback |= inet4.asText().equals("127.0.0.1/8");
			}
			assertTrue(ifc.has("name") && ifc.has("displayName") && ifc.get("inet6").isArray());
		}
		assertTrue(report.text(), loopback);
		// a callback the cloud does not know answers 404: the command fails with that status
		assertTrue(out, line("J12 unknown").startsWith("FAILURE "));
		assertTrue(out, line("J12 unknown").contains("404"));
	}

	private static CloudStandIn.Request only(String path) {
		List<CloudStandIn.Request> requests = cloud.requests(path);
		assertEquals(out, 1, requests.size());
		return requests.get(0);
	}

	/**
	 * Returns the value of the single probe line starting with key; zero or several lines fail.
	 */
	private static String line(String key) {
		List<String> lines = ItFramework.lines(out, key);
		assertEquals(out, 1, lines.size());
		return lines.get(0);
	}
}
