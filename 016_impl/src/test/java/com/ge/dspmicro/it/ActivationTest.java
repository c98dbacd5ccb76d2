/*
 * Boots the integration framework with the Activation probe against an in-process MQTT broker,
 * then checks the state reported for each of the 22 listed components. The broker is closed only
 * after boot returns, so it stays up for the whole run.
 */
package com.ge.dspmicro.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.ge.dspmicro.it.probe.Activation;

public class ActivationTest {

	/** The components of 002-016. */
	static final String[] COMPONENTS = { "com.ge.dspmicro.autoenroller.certificate",
			"com.ge.dspmicro.device.commandhandler.machine",
			"com.ge.dspmicro.commandhandler.machine.impl.commands.GetAvailableLogs",
			"com.ge.dspmicro.commandhandler.machine.impl.commands.GetIPAddressCommand", "com.ge.dspmicro.databus.mqtt",
			"com.ge.dspmicro.databus.mqtt.datacomm", "com.ge.dspmicro.databusriver.send",
			"com.ge.dspmicro.device.command.dispatcher", "com.ge.dspmicro.httpriver.send",
			"com.ge.dspmicro.httpriver.send.ping", "com.ge.dspmicro.machineadapter.databus",
			"com.ge.dspmicro.opcuariver.send", "com.ge.dspmicro.predixcloud.identity",
			"com.ge.dspmicro.websocketriver.send", "com.ge.dspmicro.device.techconsole", "com.ge.dspmicro.httpclient",
			"com.ge.dspmicro.httpclient.predixcloud", "com.ge.dspmicro.httpclient.tokenrequester",
			"com.ge.dspmicro.securityadmin", "com.ge.dspmicro.securityadmin.utils",
			"com.ge.dspmicro.securityadmin.sslcontext", "com.ge.dspmicro.websocket.container" };

	@Test
	public void everyComponentIsActiveOrSatisfiedOnceConfigured() throws Exception {
		String out;
		try (Broker broker = new Broker()) {
			out = ItFramework.boot("activation", Activation.class, "it.mqtt.url=" + broker.url());
		}
		List<String> components = ItFramework.lines(out, "COMPONENT");
		// The count check fails when the number of COMPONENT entries differs from the list, and
		// its message is the full output. Each listed name must then appear as ACTIVE or
		// SATISFIED.
		assertEquals(out, COMPONENTS.length, components.size());
		for (String name : COMPONENTS) {
			assertTrue(name + " in\n" + components, components.contains(name + " ACTIVE") || components.contains(name + " SATISFIED"));
		}
	}
}
