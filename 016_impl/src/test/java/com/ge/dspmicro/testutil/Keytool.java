package com.ge.dspmicro.testutil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the JDK's keytool to make test key material.
 */
public final class Keytool {

	private Keytool() {
	}

	/** A PKCS12 store with a self-signed RSA key pair under alias, subject CN=cn, SAN IP 127.0.0.1. */
	public static void genKeyPair(File store, String password, String alias, String cn) throws Exception {
		run("-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-alias", alias, "-dname", "CN=" + cn,
				"-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", password,
				"-keypass", password);
	}

	/** Copies the certificate of alias from one store into a PKCS12 truststore. */
	public static void trust(File from, String password, String alias, File trustStore) throws Exception {
		// The exported certificate is written next to the truststore with ".cer" appended
		// (trust.p12 gives trust.p12.cer) and is not deleted. The truststore takes the source
		// store's password.
		File cert = new File(trustStore.getPath() + ".cer");
		run("-exportcert", "-alias", alias, "-keystore", from.getPath(), "-storepass", password, "-file", cert.getPath());
		run("-importcert", "-noprompt", "-alias", alias, "-file", cert.getPath(), "-storetype", "PKCS12", "-keystore",
				trustStore.getPath(), "-storepass", password);
	}

	private static void run(String... args) throws Exception {
		List<String> command = new ArrayList<>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
		command.addAll(Arrays.asList(args));
		// Merging stderr into stdout puts keytool's error text in the exception message below.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Waits at most 60 seconds, then kills keytool and throws.
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new IllegalStateException("keytool timed out");
		}
		if (process.exitValue() != 0) {
			throw new IllegalStateException("keytool failed: " + new String(process.getInputStream().readAllBytes()));
		}
	}
}
