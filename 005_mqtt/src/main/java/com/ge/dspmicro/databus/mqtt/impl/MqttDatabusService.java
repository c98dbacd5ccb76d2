/*
 * Provides the MQTT databus as an OSGi declarative services component that cannot start without a
 * configuration. Activation binds that configuration to this bundle and reads the client id, app
 * id and broker URL into inherited fields. It also generates and saves a client id when none is
 * set, and builds an SSL socket factory for "ssl:" URLs, before marking the component active. A
 * configuration change rereads the app id and rebuilds the broker only when the URL differs.
 * Deactivation hands cleanup to the inherited destroy logic.
 */
package com.ge.dspmicro.databus.mqtt.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Modified;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.databus.api.common.DatabusException;
import com.ge.dspmicro.databus.mqtt.api.IMqttDatabus;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.security.metatype.MetaConfigurable;
import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;

import java.io.IOException;
import java.util.Dictionary;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(name = "com.ge.dspmicro.databus.mqtt", provide = IMqttDatabus.class, 
configurationPolicy = ConfigurationPolicy.require, 
designate = MqttDatabusService.Configuration.class)
public class MqttDatabusService extends MqttDatabusImpl implements IMqttDatabus, MqttCallback, MqttDatabusConstants {
	
	/**
	 * The attribute ids below are the configuration property keys, and the %-prefixed names are
	 * resolved from OSGI-INF/l10n/bundle.
	 */
	@Meta.OCD(name = "%component.name", localization = "OSGI-INF/l10n/bundle")

	interface Configuration {

		/**
		 * Optional, and an empty value makes activate generate and save a new id.
		 */
		@Meta.AD(id = "com.ge.dspmicro.databus.mqtt.client.id", name ="%clientId.name", description = "%clientId.description", required = false, deflt = "")
		String clientId();
		
		@Meta.AD(id = "com.ge.dspmicro.databus.mqtt.application.id", name ="%appId.name", description = "%appId.description", required = true, deflt = "")
		String appId();
		
		@Meta.AD(id = "com.ge.dspmicro.databus.mqtt.connection.url", name ="%connectionUrl.name", description = "%connectionUrl.description", required = true, deflt = "")
		String connUrl();
	}

	private static Logger _logger = LoggerFactory.getLogger(MqttDatabusService.class);
	private static MqttDatabusResources _resources = MqttDatabusResources.getInstance();
	
	private ConfigurationAdmin configAdmin;
	private ISecurityUtils securityUtils;
	private ISSLContextFactoryService sslContextFactory;
	

	@Activate
	public void activate (ComponentContext ctx) {
		// The configuration is tied to this bundle's location before its values are read.
		this.securityUtils.bindConfigurationToBundle("com.ge.dspmicro.databus.mqtt", ctx.getBundleContext().getBundle().getLocation());
		Configuration config = MetaConfigurable.createConfigurable(Configuration.class, ctx.getProperties(), true);
		
		this.mqttClientId = config.clientId();
		this.appId = config.appId();
		this.mqttBrokerUrl = config.connUrl();
		
		if (this.mqttClientId == null || this.mqttClientId.length() == 0 ) {
			generateAndPersistClientId();
		}
		// Only an "ssl:" URL gets a socket factory from the SSL context service, and for any other
		// URL socketFactory keeps its previous value.
		if (this.mqttBrokerUrl.startsWith("ssl:")) {
			socketFactory = this.sslContextFactory.createClientSSLContext().getSocketFactory();
		}
		
		this.active = true;
		
	}
	
	@Modified
	public void modified (ComponentContext ctx) {
		Configuration config = MetaConfigurable.createConfigurable(Configuration.class, ctx.getProperties(), true);
		this.appId = config.appId();
		// The client id is not reread here, so a changed id in the configuration has no effect
		// until the next activation.
		boolean brokerChanged = !this.mqttBrokerUrl.equals(config.connUrl());
		if (brokerChanged) {
			// The existing broker is destroyed before the new URL is stored.
			destroyBroker();
			this.mqttBrokerUrl = config.connUrl();
			if (this.mqttBrokerUrl.startsWith("ssl:")) {
				socketFactory = this.sslContextFactory.createClientSSLContext().getSocketFactory();
			}
		}
		
	}
	
	@Deactivate
	public void deactivate (ComponentContext ctx) {
		destroy();
	}
	

    /**
     * Uses Paho's generator and writes the result back under the client id key, so later
     * activations read it instead of generating a new one.
     */
    private void generateAndPersistClientId(){
    	this.mqttClientId = MqttAsyncClient.generateClientId();
        try {
        	org.osgi.service.cm.Configuration config = this.configAdmin.getConfiguration("com.ge.dspmicro.databus.mqtt");
        	Dictionary<String, Object> configProps = config.getProperties();
        	configProps.put("com.ge.dspmicro.databus.mqtt.client.id", this.mqttClientId);
        	config.update(configProps);
        } catch (IOException e) {
            // The generated id is passed as the message argument, and rethrowing as
            // DatabusException aborts activation.
            String msg = _resources.getString("MqttDatabusService.write.client.id.failed",this.mqttClientId);
            _logger.error(msg, e);
            throw new DatabusException(msg, e);
        }
    }
    
    
    /**
     * The three services are mandatory references, each set before activate runs, and their unset
     * methods clear the field to null.
     */
    @Reference
	public void setConfigAdmin(ConfigurationAdmin configAdmin) {
		this.configAdmin = configAdmin;
	}
	public void unsetConfigAdmin(ConfigurationAdmin configAdmin) {
		this.configAdmin = null;
	}
	
    @Reference
	public void setSecurityUtils(ISecurityUtils securityUtils) {
		this.securityUtils = securityUtils;
	}
	public void unsetSecurityUtils(ISecurityUtils securityUtils) {
		this.securityUtils = null;
	}
	
    @Reference
	public void setSSLContext(ISSLContextFactoryService sslContextFactory) {
		this.sslContextFactory = sslContextFactory;
	}
	public void unsetSSLContext(ISSLContextFactoryService sslcf) {
		this.sslContextFactory = null;
	}
	

}
