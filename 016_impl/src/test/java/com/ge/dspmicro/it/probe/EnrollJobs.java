/*
 * Runs two enrollment scenarios against the cloud endpoint named by the it.cloud system property
 * and prints one line per result for the test to match. run first replaces the device keystore
 * with an empty PKCS12 file and points the security admin at it, then looks up the identity and
 * token services. J15 enrolls with a bad and then with a real installer token; J16 tries a wrong
 * shared secret, then writes certificate enrollment settings into the identity configuration and
 * waits for JWT mode. Every wait goes through await, which gives up silently, so a timeout shows
 * in the printed values rather than as an exception.
 */
package com.ge.dspmicro.it.probe;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Map;

import org.osgi.framework.BundleContext;

import com.ge.dspmicro.device.api.clientidentity.AuthMode;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.clientidentity.PredixCloudIdentityException;
import com.ge.dspmicro.httpclient.api.ITokenRequester;
import com.ge.dspmicro.security.admin.api.ISecurityConfigAdmin;

/**
 * J15 (token-based enroll) then J16 (certificate-based enrollment by 002's Enroller, then its refresh in the JWT
 * mode): the device's default keystore is an empty PKCS12 store in the data folder. Prints "J15 ...", "J16 ...".
 */
public class EnrollJobs {

	/**
	 * Fifteen seconds: the bound on each service lookup, each await and the final sleep.
	 */
	static final long WAIT = 15000;
	static final String PID = "com.ge.dspmicro.predixcloud.identity";
	/**
	 * Prefix that turns short identity keys into full property names.
	 */
	static final String P = PID + ".";

	public static void run(BundleContext ctx) throws Exception {
		String cloud = System.getProperty("it.cloud");
		// The file written here replaces any keystore from an earlier run, so a certificate found
		// later in J16 can only come from this run's enrollment.
		File keystore = new File(System.getProperty("predix.data.dir"), "security/device.p12");
		keystore.getParentFile().mkdirs();
		KeyStore empty = KeyStore.getInstance("PKCS12");
		// Loading from a null stream initialises an empty store, which KeyStore requires before
		// store can be called.
		empty.load(null, null);
		try (OutputStream out = new FileOutputStream(keystore)) {
			empty.store(out, "changeit".toCharArray());
		}
		// The path matches the file just written under predix.data.dir, and the password matches
		// the one it was stored with.
		Osgi.configure(ctx, "com.ge.dspmicro.securityadmin",
				"com.ge.dspmicro.securityadmin.default.keystore.path", "security/device.p12",
				"com.ge.dspmicro.securityadmin.default.keystore.type", "PKCS12",
				"com.ge.dspmicro.securityadmin.default.keystore.password", "changeit");
		Osgi.configure(ctx, "com.ge.dspmicro.device.commandhandler.machine",
				"com.ge.dspmicro.device.commandhandler.machine.folders", new String[] {"configuration/machine"});
		// A MAC is set before the identity service is looked up.
		Osgi.configure(ctx, PID, P + "mac", "02:00:00:00:00:15");
		IClientIdentity identity = Osgi.service(ctx, IClientIdentity.class, null, WAIT);
		ITokenRequester tokens = Osgi.service(ctx, ITokenRequester.class, null, WAIT);

		// J15: enroll with the installer's access token
		Map<String, String> params = Collections.singletonMap("deviceId", "dev-15");
		// The bad token must raise PredixCloudIdentityException; if enroll returns, the unexpected
		// line is printed instead, and any other exception type ends run.
		try {
			identity.enroll("not-a-token", params, new URI(cloud), new URL(cloud + "/enroll"));
			Osgi.print("J15 bad token enrolled");
		} catch (PredixCloudIdentityException e) {
			Osgi.print("J15 bad token", e.getClass().getSimpleName(), e.getMessage());
		}
		identity.enroll(System.getProperty("it.installer.token"), params, new URI(cloud), new URL(cloud + "/enroll"));
		// If the identity is still not enrolled after WAIT, the next line simply prints false.
		await(() -> identity.isEnrolled());
		Osgi.print("J15 enrolled", identity.isEnrolled(), identity.getClientId(), identity.getOAuthTokenURL(),
				identity.getCloudUploadURL(), identity.getAuthMode());
		// Only whether an access token came back is printed, never the token itself.
		Osgi.print("J15 token", tokens.requestAccessToken(Collections.singletonList("machine.read")).getAccess_token() != null);

		// J16: a wrong shared secret is refused and changes nothing
		URL cbe = new URL(cloud + "/svc/device/v2/enroll");
		try {
			identity.enrollCertificateBased("02:00:00:00:00:16", "dev-16", "wrong-secret".toCharArray(), cbe);
			Osgi.print("J16 wrong secret enrolled");
		} catch (PredixCloudIdentityException e) {
			// The auth mode printed here is what shows the refused attempt's effect on the
			// identity.
			Osgi.print("J16 wrong secret", e.getClass().getSimpleName(), e.getMessage(), identity.getAuthMode());
		}
		// J16: the device is given its certificate enrollment settings; the Enroller enrolls it
		Osgi.configure(ctx, PID, P + "mac", "02:00:00:00:00:16", P + "deviceid", "dev-16", P + "tenantid", "t16",
				P + "uaa.enroll.url", cbe.toString(), P + "enroll.sharedSecret", System.getProperty("it.secret16"));
		// clientId is used because getClientId may throw until enrollment completes; the helper
		// maps that to null, so the condition keeps polling.
		await(() -> identity.getAuthMode() == AuthMode.JWT && clientId(identity) != null);
		String jwtToken;
		// Any failure is turned into its text, so the "J16 jwt" line is printed whether or not a
		// token is granted.
		try {
			jwtToken = tokens.requestAccessToken(Collections.singletonList("machine.read")).getAccess_token() != null ? "granted" : "none";
		} catch (Exception e) {
			jwtToken = e.toString();
		}
		ISecurityConfigAdmin security = Osgi.service(ctx, ISecurityConfigAdmin.class, null, WAIT);
		// A null alias means no key entry was recorded; then cert stays null and the printed chain
		// length is 0.
		String alias = security.getProperty("com.ge.dspmicro.securityadmin.default.keystore.alias");
		KeyStore store = KeyStore.getInstance("PKCS12");
		// The keystore is read again from disk to see what enrollment wrote into the same file.
		try (InputStream in = new FileInputStream(keystore)) {
			store.load(in, "changeit".toCharArray());
		}
		X509Certificate cert = alias == null ? null : (X509Certificate) store.getCertificate(alias);
		Osgi.print("J16 enrolled", identity.getAuthMode(), identity.getClientId(), identity.getAsdid(), "alias", alias,
				"client.keymanager.alias", security.getProperty("com.ge.dspmicro.securityadmin.sslcontext.client.keymanager.alias"));
		// Spaces in the issuer name become underscores, so the issuer prints as one space-free
		// word.
		Osgi.print("J16 certificate", cert == null ? null : cert.getIssuerX500Principal().getName().replace(' ', '_'), "chain",
				alias == null ? 0 : store.getCertificateChain(alias).length, "subject", cert == null ? null : cert.getSubjectX500Principal());
		Osgi.print("J16 jwt", jwtToken);
		// the Enroller's refresh updates the system bundle, which ends this JVM with the restart exit code
		Thread.sleep(WAIT);
		Osgi.print("J16 refresh still running");
	}

	// the client id once the identity counts as enrolled, else null
	static String clientId(IClientIdentity identity) {
		try {
			return identity.getClientId();
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Unlike BooleanSupplier, the check may throw checked exceptions.
	 */
	interface Condition {
		boolean met() throws Exception;
	}

	/**
	 * The condition is tested before the clock, so one already met returns at once; unmet, it is
	 * retried every 50 ms until WAIT has passed, then await returns without any sign of the
	 * timeout.
	 */
	static void await(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + WAIT;
		while (!condition.met() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
	}
}
