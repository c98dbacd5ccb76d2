/*
 * Checks that Techconsole persists its state into its own configuration and into the agent
 * configuration, both held in ConfigStore, and restores that state on a new activation. The
 * activate helper builds a component context from whatever the store holds for the service PID, so
 * calling it again simulates a restart over the persisted state.
 */
package com.ge.dspmicro.device.techconsole.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.ge.dspmicro.device.api.techconsole.ITechconsole;
import com.ge.dspmicro.testutil.ConfigStore;

import java.util.Hashtable;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

public class TechconsoleTest {

	private ConfigStore store;

	private Techconsole activate() throws Exception {
		ComponentContext ctx = mock(ComponentContext.class);
		Hashtable<String, Object> props = store.properties.get(Techconsole.SERVICE_PID);
		// The copy keeps the store's dictionary apart from what the console receives at
		// activation; an empty table stands for a first start.
		when(ctx.getProperties()).thenReturn(props == null ? new Hashtable<>() : new Hashtable<>(props));
		BundleContext bundleContext = mock(BundleContext.class);
		Bundle bundle = mock(Bundle.class);
		when(ctx.getBundleContext()).thenReturn(bundleContext);
		when(bundleContext.getBundle()).thenReturn(bundle);
		when(bundle.getLocation()).thenReturn("techconsole-location");
		Techconsole console = new Techconsole();
		console.setConfigAdmin(store.admin);
		console.activate(ctx);
		return console;
	}

	@Test
	public void testConsoleStatePersistedAndReadBack() throws Exception {
		store = new ConfigStore();
		// The agent interval is stored as a string, and the assertions below expect it to be
		// written back as a string.
		store.put(Techconsole.AGENT_PID, Techconsole.AGENT_INTERVAL, "60");
		ITechconsole console = activate();
		Hashtable<String, Object> persisted = store.properties.get(Techconsole.SERVICE_PID);
		// the polling times the machine command handler changes exist from the start
		assertEquals(10, persisted.get(Techconsole.POLLING_ENABLED));
		assertEquals(60, persisted.get(Techconsole.POLLING_DISABLED));
		assertFalse(console.isConsoleEnabled());
		assertFalse(console.isWatchdogActive());
		// Activation binds the service configuration to the location that the mocked bundle
		// reports.
		assertEquals("techconsole-location", store.locations.get(Techconsole.SERVICE_PID));

		// Before enabling, the persisted enabled-polling time is changed to 5 and the watchdog is
		// marked active.
		store.put(Techconsole.SERVICE_PID, Techconsole.POLLING_ENABLED, 5, Techconsole.WATCHDOG_ACTIVE, true);
		console.enableConsole(true);
		assertTrue(console.isConsoleEnabled());
		assertEquals(Boolean.TRUE, store.properties.get(Techconsole.SERVICE_PID).get(Techconsole.ENABLED));
		// Enabling copies the enabled-polling time, 5, into the agent interval as the string "5".
		assertEquals("5", store.properties.get(Techconsole.AGENT_PID).get(Techconsole.AGENT_INTERVAL));

		ITechconsole restarted = activate();
		assertTrue(restarted.isConsoleEnabled());
		assertTrue(restarted.isWatchdogActive());

		restarted.disableConsole(false);
		assertFalse(restarted.isConsoleEnabled());
		// Passing false turns the console off in memory only: the stored flag stays true, while
		// the agent interval returns to the disabled time, "60".
		assertEquals("not persisted", Boolean.TRUE, store.properties.get(Techconsole.SERVICE_PID).get(Techconsole.ENABLED));
		assertEquals("60", store.properties.get(Techconsole.AGENT_PID).get(Techconsole.AGENT_INTERVAL));
	}
}
