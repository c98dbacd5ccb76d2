package com.ge.dspmicro.it;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.zalnoren.mbs.impl.framework.BehindCheck;

/**
 * Boots the framework behind its licence check (001_com's BehindCheck, in a JVM of its own) with the runtime bundles
 * at start level 1 and the project bundles 002-016 and the probe bundle at level 2, all taken from the test class
 * path. The probe bundle holds the classes of package com.ge.dspmicro.it.probe; once booted, the given probe class's
 * static run(BundleContext) runs inside the framework with the probe bundle's context, so it sees the classes the
 * components see. The child's output is returned for the test to check (and kept in target/it/name/out.txt).
 * Servers the bundles talk to run in the test JVM on 127.0.0.1 (e.g. {@link Broker}); their addresses go to the
 * child as props and the probe reads them with System.getProperty. The child's class path is surefire's, so it also
 * holds the bundle jars and test classes; that does not interfere: the framework loads com.ge.dspmicro classes from
 * the bundle jars (and the probe classes from the probe bundle); only the JDK packages and the OSGi core API
 * come from the class path.
 */
public final class ItFramework {

	/** Runtime bundles, by artifact file name (version left out). */
	static final String[] RUNTIME = { "org.osgi.util.function", "org.osgi.util.promise", "org.apache.felix.scr",
			"org.apache.felix.configadmin", "org.apache.felix.eventadmin", "slf4j-api", "slf4j-simple",
			"biz.aQute.bnd.annotation", "org.eclipse.paho.client.mqttv3", "httpcore-osgi", "httpclient-osgi", "commons-logging", "jackson-core-asl", "jackson-mapper-asl", "commons-io",
			"commons-codec", "commons-lang3", "commons-text", "bcprov-jdk18on", "bcutil-jdk18on", "bcpkix-jdk18on",
			"javax.servlet-api", "javax.websocket-api", "jetty-util", "jetty-io", "jetty-http", "jetty-client",
			"websocket-api", "websocket-common", "websocket-client", "javax-websocket-client-impl" };

	/**
	 * Matches e.g. 002_abc-1.0.0-SNAPSHOT.jar through 016_abc-1.0.jar: the prefixes 002-009 and
	 * 010-016, 15 numbers in all.
	 */
	static final Pattern PROJECT = Pattern.compile("0(0[2-9]|1[0-6])_[a-z]+-[0-9.]+(-SNAPSHOT)?\\.jar");
	static final String PROBE_PACKAGE = "com/ge/dspmicro/it/probe";

	private ItFramework() {
	}

	/**
	 * Boots in target/it/name; props are more system properties (key=value) for the child. Returns what the child
	 * printed: BUNDLE lines, the framework's log, and the probe's output.
	 */
	public static String boot(String name, Class<?> probe, String... props) throws Exception {
		File dir = new File("target/it/" + name).getAbsoluteFile();
		deleteAll(dir);
		dir.mkdirs();
		List<File> runtime = new ArrayList<>();
		List<File> project = new ArrayList<>();
		for (String prefix : RUNTIME) {
			// A full match on "prefix-<digit>..." without a further '-', so websocket-api does not
			// pick javax.websocket-api-*.jar. The first match in class-path order wins, and a
			// missing jar throws.
			runtime.add(onClassPath(Pattern.compile(Pattern.quote(prefix) + "-[0-9][^-]*\\.jar")));
		}
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (PROJECT.matcher(new File(entry).getName()).matches()) {
				project.add(new File(entry));
			}
		}
		// One jar each for 002..016. Any other count means a module is missing or built twice.
		if (project.size() != 15) {
			throw new IllegalStateException("project bundles 002-016 on the class path: " + project);
		}
		// The probe bundle goes last at level 2, so it starts with the project bundles.
		project.add(probeBundle(new File(dir, "probe.jar")));
		Files.write(new File(dir, "boot.ini").toPath(),
				("<main>\n" + section("runtime", 1, runtime) + section("project", 2, project) + "</main>\n")
						.getBytes(StandardCharsets.UTF_8));
		List<String> args = new ArrayList<>(Arrays.asList("mbs.storage.root=storage", "mbs.boot.bootfile=boot.ini",
				"mbs.exit.novmshutdown=true", "fixture.after=" + Probe.class.getName(), "it.probe=" + probe.getName(),
				"predix.data.dir=" + new File(dir, "data").getPath()));
		// Caller props come after the defaults, so a key such as mbs.exit.novmshutdown can appear
		// twice in the child's arguments.
		args.addAll(Arrays.asList(props));
		String out = BehindCheck.run(dir, args.toArray(new String[0]));
		// Kept in target/it/name for inspection after a failed assertion.
		Files.write(new File(dir, "out.txt").toPath(), out.getBytes(StandardCharsets.UTF_8));
		return out;
	}

	/** A port on 127.0.0.1 that nothing listens on at the moment. */
	public static int freePort() throws IOException {
		// The port is released on return, so it is free only at that moment. Another process may
		// still take it before it is used.
		try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			return s.getLocalPort();
		}
	}

	/** The values of the lines "key value..." the probe printed, in order (see probe.Out). */
	public static List<String> lines(String out, String key) {
		List<String> r = new ArrayList<>();
		// MULTILINE anchors match per output line, and the key is quoted literally. A space must
		// follow the key, so "J10 escape" does not match "J10 escapes …". Example: "J2 sent  42 "
		// gives "42".
		Matcher m = Pattern.compile("^" + Pattern.quote(key) + " (.*)$", Pattern.MULTILINE).matcher(out);
		while (m.find()) {
			r.add(m.group(1).trim());
		}
		return r;
	}

	private static File onClassPath(Pattern name) {
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (name.matcher(new File(entry).getName()).matches()) {
				return new File(entry);
			}
		}
		throw new IllegalStateException("not on the test class path: " + name);
	}

	/**
	 * The bundles are installed and started ("install -s") at the given start level, in list
	 * order.
	 */
	private static String section(String name, int level, List<File> jars) {
		StringBuilder s = new StringBuilder("<section>\n<name>" + name + "</name>\n<level>" + level
				+ "</level>\n<strategy>\n<action>install -s</action>\n</strategy>\n");
		for (File jar : jars) {
			s.append("<bundle>\n<name>").append(jar.getPath()).append("</name>\n</bundle>\n");
		}
		return s.append("</section>\n").toString();
	}

	/** The probe bundle: the compiled classes of the probe package; it imports whatever the framework exports. */
	private static File probeBundle(File jar) throws IOException {
		Manifest mf = new Manifest();
		Attributes a = mf.getMainAttributes();
		a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		a.putValue("Bundle-ManifestVersion", "2");
		a.putValue("Bundle-SymbolicName", Probe.BSN);
		a.putValue("Bundle-Version", "1.0.0");
		// Only the OSGi framework API is imported up front. DynamicImport-Package * lets the probe
		// classes resolve any exported package when first used.
		a.putValue("Import-Package", "org.osgi.framework");
		a.putValue("DynamicImport-Package", "*");
		// Relative to the working directory, so this expects the test run to start in the module
		// root.
		File root = new File("target/test-classes");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf)) {
			add(out, root, new File(root, PROBE_PACKAGE));
		}
		return jar;
	}

	private static void add(JarOutputStream out, File root, File f) throws IOException {
		if (f.isDirectory()) {
			for (File k : f.listFiles()) {
				add(out, root, k);
			}
		} else {
			// Entry names are relative to test-classes and use '/' whatever the platform
			// separator. No directory entries are written.
			out.putNextEntry(new JarEntry(root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/')));
			out.write(Files.readAllBytes(f.toPath()));
		}
	}

	/**
	 * Depth first, so directories are empty before their own delete. listFiles gives null for
	 * plain or missing files, and failed deletes are ignored.
	 */
	static void deleteAll(File f) {
		File[] kids = f.listFiles();
		if (kids != null) {
			for (File k : kids) {
				deleteAll(k);
			}
		}
		f.delete();
	}
}
