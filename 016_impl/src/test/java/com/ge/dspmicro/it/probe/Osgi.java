package com.ge.dspmicro.it.probe;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.runtime.ServiceComponentRuntime;
import org.osgi.service.component.runtime.dto.ComponentConfigurationDTO;
import org.osgi.service.component.runtime.dto.ComponentDescriptionDTO;
import org.osgi.service.component.runtime.dto.UnsatisfiedReferenceDTO;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Runs inside the framework (probe bundle): services, configurations and component states, with bounded waits.
 * Results are printed as lines "KEY value..." for the test in the parent JVM.
 */
public final class Osgi {

	/** Bundles whose components the tests check. */
	public static final String PROJECT_BSN = "com\\.zalnoren\\.0(0[2-9]|1[0-6])_[a-z]+";

	private Osgi() {
	}

	/**
	 * Prints the key and each value separated by single spaces, e.g. print("J5 ping", "a", 2)
	 * gives "J5 ping a 2". The flush makes each line reach the parent JVM at once, even if the
	 * framework stops right after.
	 */
	public static void print(String key, Object... values) {
		StringBuilder s = new StringBuilder(key);
		for (Object v : values) {
			s.append(' ').append(v);
		}
		System.out.println(s);
		System.out.flush();
	}

	/** The service of type (and filter, may be null), waiting up to ms; null if none came. */
	public static <T> T service(BundleContext ctx, Class<T> type, String filter, long ms) throws Exception {
		// The objectClass clause is always present. A given filter is ANDed to it, so it must be a
		// complete parenthesized LDAP filter: "(component.name=x)" gives
		// "(&(objectClass=...)(component.name=x))".
		String f = "(objectClass=" + type.getName() + ")";
		ServiceTracker<T, T> t = new ServiceTracker<>(ctx, ctx.createFilter(filter == null ? f : "(&" + f + filter + ")"),
				null);
		t.open();
		// Returns at once if a matching service is already registered. A ms of 0 waits without
		// bound, and a negative ms throws IllegalArgumentException.
		return type.cast(t.waitForService(ms));
	}

	/** Every service of type registered now. */
	public static <T> List<T> services(BundleContext ctx, Class<T> type) throws Exception {
		List<T> r = new ArrayList<>();
		// With the Class form, no match gives an empty collection. An entry is null if its service
		// went away between the two calls.
		for (ServiceReference<T> ref : ctx.getServiceReferences(type, null)) {
			r.add(ctx.getService(ref));
		}
		return r;
	}

	/** Sets the properties (key, value, key, value...) of the configuration pid; returns it. */
	public static Configuration configure(BundleContext ctx, String pid, Object... keyValues) throws Exception {
		// The location "?" binds the configuration to no single bundle, so a component in another
		// bundle can receive it. If no ConfigurationAdmin appears within 10 s, the call on null
		// throws NullPointerException.
		Configuration c = service(ctx, ConfigurationAdmin.class, null, 10000).getConfiguration(pid, "?");
		// update(Dictionary) replaces all properties, so keys not given here are dropped.
		c.update(dict(keyValues));
		return c;
	}

	/** A new configuration of factoryPid with the properties (key, value...); returns it. */
	public static Configuration configureFactory(BundleContext ctx, String factoryPid, Object... keyValues)
			throws Exception {
		// Every call creates a separate configuration, so two calls with the same factoryPid give
		// two component instances.
		Configuration c = service(ctx, ConfigurationAdmin.class, null, 10000).createFactoryConfiguration(factoryPid,
				"?");
		c.update(dict(keyValues));
		return c;
	}

	/** Changes the properties (key, value...; a null value removes the key) of the existing configuration pid. */
	public static Configuration update(BundleContext ctx, String pid, Object... keyValues) throws Exception {
		Configuration c = service(ctx, ConfigurationAdmin.class, null, 10000).getConfiguration(pid, "?");
		// getProperties is null for a configuration that was never updated; then this starts from
		// an empty table.
		Dictionary<String, Object> d = c.getProperties() == null ? new Hashtable<>() : c.getProperties();
		// keyValues must hold pairs. An odd count throws ArrayIndexOutOfBoundsException, and a
		// non-String key throws ClassCastException.
		for (int i = 0; i < keyValues.length; i += 2) {
			if (keyValues[i + 1] == null) {
				d.remove(keyValues[i]);
			} else {
				d.put((String) keyValues[i], keyValues[i + 1]);
			}
		}
		c.update(d);
		return c;
	}

	/** A property of configuration pid, null if it or the configuration does not exist. */
	public static Object property(BundleContext ctx, String pid, String key) throws Exception {
		// getConfiguration creates an empty configuration when none exists, so its properties are
		// null and so is the result.
		Dictionary<String, Object> d = service(ctx, ConfigurationAdmin.class, null, 10000).getConfiguration(pid, "?")
				.getProperties();
		return d == null ? null : d.get(key);
	}

	/** Waits up to ms until the condition holds; returns whether it did. */
	public static boolean await(BooleanSupplier condition, long ms) {
		// The condition is tested before any sleep, so one that already holds returns true even
		// with ms 0. After that it is tested every 50 ms. An interrupt returns false.
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end || !sleep(50)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Same pair layout as update: even length, String keys; a later duplicate key overwrites an
	 * earlier one.
	 */
	static Hashtable<String, Object> dict(Object... keyValues) {
		Hashtable<String, Object> d = new Hashtable<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			d.put((String) keyValues[i], keyValues[i + 1]);
		}
		return d;
	}

	/**
	 * Waits up to ms until every component of the project bundles has a configuration that is ACTIVE or SATISFIED,
	 * then prints one line per component: "COMPONENT name state..." (one state per configuration, none when it has
	 * no configuration), and "UNSATISFIED name reference interface" for each unsatisfied reference.
	 */
	public static void awaitComponents(BundleContext ctx, long ms) throws Exception {
		ServiceComponentRuntime scr = service(ctx, ServiceComponentRuntime.class, null, 10000);
		long end = System.currentTimeMillis() + ms;
		List<String> lines;
		boolean all;
		do {
			// Lines are rebuilt on each pass, so only the state of the last pass is printed.
			lines = new ArrayList<>();
			all = true;
			for (Bundle b : ctx.getBundles()) {
				// matches() needs the whole symbolic name to fit PROJECT_BSN:
				// "com.zalnoren.016_impl" matches, "com.zalnoren.017_impl" does not.
				if (b.getSymbolicName() == null || !b.getSymbolicName().matches(PROJECT_BSN)) {
					continue;
				}
				for (ComponentDescriptionDTO d : scr.getComponentDescriptionDTOs(b)) {
					StringBuilder s = new StringBuilder("COMPONENT " + d.name);
					boolean ok = false;
					for (ComponentConfigurationDTO c : scr.getComponentConfigurationDTOs(d)) {
						s.append(' ').append(state(c.state));
						// One ACTIVE or SATISFIED configuration is enough. A component with no
						// configuration never counts, so it keeps the loop waiting until the
						// deadline.
						ok |= c.state == ComponentConfigurationDTO.ACTIVE || c.state == ComponentConfigurationDTO.SATISFIED;
						for (UnsatisfiedReferenceDTO u : c.unsatisfiedReferences) {
							// Prints the reference name and its target filter, which appears as
							// "null" when the reference has none.
							lines.add("UNSATISFIED " + d.name + " " + u.name + " " + u.target);
						}
						if (c.failure != null) {
							// Newlines are replaced so a stack trace stays on the single line the
							// parent reads.
							lines.add("FAILURE " + d.name + " " + c.failure.replace('\n', ' '));
						}
					}
					all &= ok;
					lines.add(s.toString());
				}
			}
		} while (!all && System.currentTimeMillis() < end && sleep(200));
		for (String l : lines) {
			print(l);
		}
	}

	/**
	 * Unknown states keep their number, e.g. 99 gives "STATE99".
	 */
	static String state(int s) {
		switch (s) {
		case ComponentConfigurationDTO.ACTIVE:
			return "ACTIVE";
		case ComponentConfigurationDTO.SATISFIED:
			return "SATISFIED";
		case ComponentConfigurationDTO.UNSATISFIED_REFERENCE:
			return "UNSATISFIED_REFERENCE";
		case ComponentConfigurationDTO.UNSATISFIED_CONFIGURATION:
			return "UNSATISFIED_CONFIGURATION";
		case ComponentConfigurationDTO.FAILED_ACTIVATION:
			return "FAILED_ACTIVATION";
		default:
			return "STATE" + s;
		}
	}

	/**
	 * On interrupt it restores the flag and returns false, so await and awaitComponents stop
	 * waiting.
	 */
	public static boolean sleep(long ms) {
		try {
			Thread.sleep(ms);
			return true;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}
}
