/*
 * Backs a mocked ConfigurationAdmin with two maps keyed by PID, one for properties and one for
 * bundle locations. Only getConfiguration(pid, null) is stubbed. Each call returns a new mocked
 * Configuration whose methods read and write these maps, so all Configuration objects for one PID
 * share the same state. Tests seed values with put and check results directly in the public maps.
 */
package com.ge.dspmicro.testutil;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.ArgumentMatchers.nullable;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * A ConfigurationAdmin double that keeps configurations in maps, by PID.
 */
public class ConfigStore {

	public final Map<String, Hashtable<String, Object>> properties = new HashMap<>();
	public final Map<String, String> locations = new HashMap<>();
	public final ConfigurationAdmin admin = mock(ConfigurationAdmin.class);

	public ConfigStore() throws IOException {
		// isNull matches only a null location; other calls, including the one-argument form, get
		// Mockito's default of null.
		when(admin.getConfiguration(anyString(), isNull())).thenAnswer(i -> configuration(i.getArgument(0)));
	}

	/**
	 * Merges into any existing entry for the PID. Keys and values alternate, so an odd count
	 * throws ArrayIndexOutOfBoundsException. The live table is returned.
	 */
	public Hashtable<String, Object> put(String pid, Object... keysAndValues) {
		Hashtable<String, Object> props = properties.computeIfAbsent(pid, p -> new Hashtable<>());
		for (int i = 0; i < keysAndValues.length; i += 2) {
			props.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return props;
	}

	private Configuration configuration(String pid) throws IOException {
		Configuration configuration = mock(Configuration.class);
		when(configuration.getPid()).thenReturn(pid);
		when(configuration.getProperties())
				.thenAnswer(i -> properties.containsKey(pid) ? new Hashtable<>(properties.get(pid)) : null);
		doAnswer(i -> {
			Dictionary<String, ?> update = i.getArgument(0);
			// Update replaces the PID's whole entry with a copy; a null value in the dictionary
			// throws NullPointerException from Hashtable.
			Hashtable<String, Object> copy = new Hashtable<>();
			for (Enumeration<String> keys = update.keys(); keys.hasMoreElements();) {
				String key = keys.nextElement();
				copy.put(key, update.get(key));
			}
			properties.put(pid, copy);
			return null;
		}).when(configuration).update(any());
		when(configuration.getBundleLocation()).thenAnswer(i -> locations.get(pid));
		// A null location is stored as well, because HashMap accepts null values.
		doAnswer(i -> locations.put(pid, i.getArgument(0))).when(configuration).setBundleLocation(nullable(String.class));
		return configuration;
	}
}
