package com.ge.dspmicro.device.techconsole.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Modified;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.device.api.techconsole.ITechconsole;
import com.ge.dspmicro.security.metatype.MetaConfigurable;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;

/**
 * State of the technician console, kept in the configuration {@link #SERVICE_PID}: whether the console
 * is enabled, whether the watchdog that restarts the container runs, and the device agent's polling
 * time for each console state. Activation writes the missing keys with their defaults, so the machine
 * command handler can change the polling times. Switching the console sets the agent's polling
 * interval to the time of the new state, where the agent's configuration has one.
 */
@Component(name = Techconsole.SERVICE_PID, provide = ITechconsole.class,
		configurationPolicy = ConfigurationPolicy.optional, designate = Techconsole.Config.class)
public class Techconsole implements ITechconsole {

	public static final String SERVICE_PID = "com.ge.dspmicro.device.techconsole";
	static final String ENABLED = SERVICE_PID + ".enabled";
	static final String WATCHDOG_ACTIVE = SERVICE_PID + ".watchdog.active";
	static final String POLLING_ENABLED = SERVICE_PID + ".aldero.polling.techconsole.enabled";
	static final String POLLING_DISABLED = SERVICE_PID + ".aldero.polling.techconsole.disabled";
	static final String AGENT_PID = "com.aldero.osgiagent.impl.DevicesService";
	static final String AGENT_INTERVAL = "agent.sdk.sync.msg.interval";

	@Meta.OCD(name = "%techconsole.name", localization = "OSGI-INF/l10n/bundle")
	interface Config {
		@Meta.AD(id = ENABLED, name = "%enabled.name", description = "%enabled.description", required = false, deflt = "false")
		boolean enabled();

		@Meta.AD(id = WATCHDOG_ACTIVE, name = "%watchdog.name", description = "%watchdog.description", required = false, deflt = "false")
		boolean watchdogActive();

		@Meta.AD(id = POLLING_ENABLED, name = "%polling.enabled.name", description = "%polling.description", required = false, deflt = "10")
		int pollingEnabled();

		@Meta.AD(id = POLLING_DISABLED, name = "%polling.disabled.name", description = "%polling.description", required = false, deflt = "60")
		int pollingDisabled();
	}

	private ConfigurationAdmin configAdmin;
	/**
	 * Volatile so the getters read the current state without taking the component's lock.
	 */
	private volatile boolean enabled;
	private volatile boolean watchdogActive;

	@Activate
	public synchronized void activate(ComponentContext ctx) throws IOException {
		Config config = readConfig(ctx);
		// A null location finds or creates the configuration without binding it here; the binding
		// is set just below.
		Configuration configuration = configAdmin.getConfiguration(SERVICE_PID, null);
		// bound to this bundle, so that the machine command handler's getConfiguration(pid) does not bind it to
		// its own bundle, which would take the configuration away from this component
		String location = ctx.getBundleContext().getBundle().getLocation();
		if (!location.equals(configuration.getBundleLocation())) {
			configuration.setBundleLocation(location);
		}
		// Null when the configuration has never been stored.
		Dictionary<String, Object> props = configuration.getProperties();
		if (props == null) {
			props = new Hashtable<String, Object>();
		}
		// non-short-circuit: every missing key is added
		if (putIfAbsent(props, ENABLED, config.enabled()) | putIfAbsent(props, WATCHDOG_ACTIVE, config.watchdogActive())
				| putIfAbsent(props, POLLING_ENABLED, config.pollingEnabled())
				| putIfAbsent(props, POLLING_DISABLED, config.pollingDisabled())) {
			// Stored only when a key was added. An activation over a complete configuration writes
			// nothing and so triggers no modification.
			configuration.update(props);
		}
	}

	@Modified
	public synchronized void modified(ComponentContext ctx) {
		// Only the two flags are kept in memory. The polling times are read from the stored
		// configuration at each switch.
		readConfig(ctx);
	}

	@Override
	public boolean isConsoleEnabled() {
		return enabled;
	}

	@Override
	public boolean isWatchdogActive() {
		return watchdogActive;
	}

	@Override
	public void enableConsole(boolean persist) {
		setConsoleState(true, persist);
	}

	@Override
	public void disableConsole(boolean persist) {
		setConsoleState(false, persist);
	}

	private synchronized void setConsoleState(boolean enable, boolean persist) {
		// The in-memory state changes even without persist, and before any storing that may fail.
		// Without persist, the next configuration read restores the stored value.
		enabled = enable;
		try {
			Configuration configuration = configAdmin.getConfiguration(SERVICE_PID, null);
			Dictionary<String, Object> props = configuration.getProperties();
			if (props == null) {
				props = new Hashtable<String, Object>();
			}
			// Written only when it differs from the stored Boolean, so repeating the same switch
			// causes no update.
			if (persist && !Boolean.valueOf(enable).equals(props.get(ENABLED))) {
				props.put(ENABLED, enable);
				configuration.update(props);
			}

			// Read from this component's stored configuration whether or not the state was just
			// persisted.
			Object polling = props.get(enable ? POLLING_ENABLED : POLLING_DISABLED);
			Configuration agent = configAdmin.getConfiguration(AGENT_PID, null);
			Dictionary<String, Object> agentProps = agent.getProperties();
			// The agent's configuration is only changed, never created. It must exist, already
			// hold the interval, and differ as text. Example: a polling time of 10 against a
			// stored "60" writes "10".
			if (polling != null && agentProps != null && agentProps.get(AGENT_INTERVAL) != null
					&& !polling.toString().equals(agentProps.get(AGENT_INTERVAL))) {
				// the agent keeps its interval as a string
				agentProps.put(AGENT_INTERVAL, polling.toString());
				agent.update(agentProps);
			}
		} catch (IOException e) {
			// By now the in-memory state has already switched.
			throw new IllegalStateException("Cannot store the console state: " + e.getMessage(), e);
		}
	}

	private Config readConfig(ComponentContext ctx) {
		// Every attribute is optional with a default, so absent keys read as false, false, 10 and
		// 60.
		Config config = MetaConfigurable.createConfigurable(Config.class, ctx.getProperties(), true);
		enabled = config.enabled();
		watchdogActive = config.watchdogActive();
		return config;
	}

	/**
	 * Returns true only when it added the key; a value already present is left as it is.
	 */
	private static boolean putIfAbsent(Dictionary<String, Object> props, String key, Object value) {
		if (props.get(key) != null) {
			return false;
		}
		props.put(key, value);
		return true;
	}

	@Reference
	public void setConfigAdmin(ConfigurationAdmin configAdmin) {
		this.configAdmin = configAdmin;
	}

	public void unsetConfigAdmin(ConfigurationAdmin configAdmin) {
		this.configAdmin = null;
	}
}
