/*
 * Serves key lookups and merged writes for the security admin's configuration, both going straight
 * to Configuration Admin under this component's lock. getProperty reads one key from the current
 * properties; setProperties merges a map into them and stores the result with update, which
 * reaches the empty modified method rather than restarting the component.
 */
package com.ge.dspmicro.security.admin.impl;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Modified;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.security.admin.api.ISecurityConfigAdmin;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * Keeps the security admin properties (default keystore, SSL context keystores) in the configuration
 * {@link #SERVICE_PID}. Values are read from Configuration Admin on every call, so a value set by
 * {@link #setProperties(Map)} is seen at once, before the configuration update reaches anyone.
 */
@Component(name = SecurityConfigAdmin.SERVICE_PID, provide = ISecurityConfigAdmin.class,
		configurationPolicy = ConfigurationPolicy.optional, designate = SecurityConfigAdmin.Config.class)
public class SecurityConfigAdmin implements ISecurityConfigAdmin {

	public static final String SERVICE_PID = "com.ge.dspmicro.securityadmin";

	/**
	 * Only the metatype description of the configuration: no code here reads through it, so the
	 * deflt values are shown to configuration tools, but getProperty returns null, not PKCS12 or
	 * an empty string, for a key that was never set.
	 */
	@Meta.OCD(name = "%securityadmin.name", localization = "OSGI-INF/l10n/bundle")
	interface Config {
		@Meta.AD(id = "com.ge.dspmicro.securityadmin.default.keystore.path", name = "%keystore.path.name", description = "%default.keystore.description", required = false, deflt = "")
		String defaultKeystorePath();

		@Meta.AD(id = "com.ge.dspmicro.securityadmin.default.keystore.type", name = "%keystore.type.name", description = "%default.keystore.description", required = false, deflt = "PKCS12")
		String defaultKeystoreType();

		@Meta.AD(id = "com.ge.dspmicro.securityadmin.default.keystore.password", name = "%keystore.password.name", description = "%default.keystore.description", required = false, deflt = "")
		String defaultKeystorePassword();

		@Meta.AD(id = "com.ge.dspmicro.securityadmin.default.keystore.alias", name = "%alias.name", description = "%default.alias.description", required = false, deflt = "")
		String defaultKeystoreAlias();

		@Meta.AD(id = "com.ge.dspmicro.securityadmin.default.keystore.aliasPassword", name = "%alias.password.name", description = "%default.alias.description", required = false, deflt = "")
		String defaultKeystoreAliasPassword();

		@Meta.AD(id = "com.ge.dspmicro.securityadmin.sslcontext.client.keystore.path", name = "%keystore.path.name", description = "%client.keystore.description", required = false, deflt = "")
		String clientKeystorePath();

		@Meta.AD(id = "com.ge.dspmicro.securityadmin.sslcontext.client.keystore.type", name = "%keystore.type.name", description = "%client.keystore.description", required = false, deflt = "PKCS12")
		String clientKeystoreType();

		@Meta.AD(id = "com.ge.dspmicro.securityadmin.sslcontext.client.keystore.password", name = "%keystore.password.name", description = "%client.keystore.description", required = false, deflt = "")
		String clientKeystorePassword();

		@Meta.AD(id = "com.ge.dspmicro.securityadmin.sslcontext.client.keymanager.alias", name = "%alias.name", description = "%client.keymanager.description", required = false, deflt = "")
		String clientKeymanagerAlias();

		@Meta.AD(id = "com.ge.dspmicro.securityadmin.sslcontext.client.keymanager.password", name = "%alias.password.name", description = "%client.keymanager.description", required = false, deflt = "")
		String clientKeymanagerPassword();

		@Meta.AD(id = "com.ge.dspmicro.securityadmin.sslcontext.client.truststore.path", name = "%keystore.path.name", description = "%client.truststore.description", required = false, deflt = "")
		String clientTruststorePath();

		@Meta.AD(id = "com.ge.dspmicro.securityadmin.sslcontext.client.truststore.type", name = "%keystore.type.name", description = "%client.truststore.description", required = false, deflt = "PKCS12")
		String clientTruststoreType();

		@Meta.AD(id = "com.ge.dspmicro.securityadmin.sslcontext.client.truststore.password", name = "%keystore.password.name", description = "%client.truststore.description", required = false, deflt = "")
		String clientTruststorePassword();
	}

	/**
	 * Bound before activation; every read and write asks it for the configuration anew instead of
	 * caching properties.
	 */
	private ConfigurationAdmin configAdmin;

	/**
	 * Keeps the component active when its configuration changes (setProperties changes it): values are read on
	 * every call, and a restart would restart every component that holds this service, the caller among them.
	 */
	@Modified
	public void modified() {
	}

	@Override
	public synchronized String getProperty(String key) {
		try {
			// getProperties is null while the configuration has never been updated, which gives
			// null for every key.
			Dictionary<String, Object> props = configAdmin.getConfiguration(SERVICE_PID, null).getProperties();
			Object value = props == null ? null : props.get(key);
			// Non-String values, such as a Boolean put by another writer, come back in their
			// toString form.
			return value == null ? null : value.toString();
		} catch (IOException e) {
			// getProperty declares no checked exception, so the Configuration Admin IOException is
			// wrapped.
			throw new IllegalStateException("Cannot read configuration " + SERVICE_PID, e);
		}
	}

	/**
	 * Synchronized with getProperty, so two concurrent merges here cannot both read the old
	 * properties and lose one another's keys.
	 */
	@Override
	public synchronized void setProperties(Map<String, String> properties) throws IOException {
		Configuration configuration = configAdmin.getConfiguration(SERVICE_PID, null);
		Dictionary<String, Object> props = configuration.getProperties();
		if (props == null) {
			props = new Hashtable<String, Object>();
		}
		// Keys not in the map are kept and a null value removes its key: {a=1, b=null} applied to
		// {b=2, c=3} stores {a=1, c=3}. A null map throws NullPointerException before anything is
		// written.
		for (Map.Entry<String, String> entry : properties.entrySet()) {
			if (entry.getValue() == null) {
				props.remove(entry.getKey());
			} else {
				props.put(entry.getKey(), entry.getValue());
			}
		}
		// update runs even when the map changed nothing or was empty, so every call produces a
		// configuration update.
		configuration.update(props);
	}

	@Reference
	public void setConfigAdmin(ConfigurationAdmin configAdmin) {
		this.configAdmin = configAdmin;
	}

	public void unsetConfigAdmin(ConfigurationAdmin configAdmin) {
		this.configAdmin = null;
	}
}
