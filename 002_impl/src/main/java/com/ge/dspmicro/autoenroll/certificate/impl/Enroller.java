/*
 * Runs certificate-based device enrollment in an OSGi runtime and reacts to client identity
 * events. On activation it starts enrollment on a background thread if the device is not enrolled
 * and auto-enroll parameters are defined. A ready-to-enroll event starts the same background
 * enrollment. An enrolled event in JWT auth mode dispatches a JSON machine refresh command. Both
 * paths read the client identity and dispatcher fields set by the bind methods.
 */
package com.ge.dspmicro.autoenroll.certificate.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.device.api.clientidentity.AuthMode;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.clientidentity.PredixCloudIdentityException;
import com.ge.dspmicro.device.api.commandframework.ICommandDispatcher;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The wildcard topic delivers every ClientIdentity event, but handleEvent acts on only two of
 * them.
 */
@Component(immediate = true, name = Enroller.SERVICE_PID, configurationPolicy = ConfigurationPolicy.ignore, properties = {
		org.osgi.service.event.EventConstants.EVENT_TOPIC
				+ "=com/ge/dspmicro/device/ClientIdentity/*" })
public class Enroller implements EventHandler {

	public static final String SERVICE_PID = "com.ge.dspmicro.autoenroller.certificate";

	private static Resources _resource = Resources.getInstance();

	private static Logger _logger = LoggerFactory.getLogger(Enroller.class);

	private IClientIdentity clientIdentity;
	private ICommandDispatcher dispatcher;

	private static ObjectMapper _mapper = new ObjectMapper();

	private static final String MACHINE_COMMAND_HANDLER = "Machine";
	private static final String REFRESH_COMMAND = "refresh";

	@Activate
	public void activate(ComponentContext ctx) {

		if (_logger.isDebugEnabled()) {
			_logger.debug(_resource.getString("Enroller.activating"));
		}

		// Enrollment runs on its own thread, so activation returns without waiting for the
		// enrollment call.
		if (!clientIdentity.isEnrolled() && clientIdentity.autoEnrollParamsDefined()) {
			new Thread(new Runnable() {
				public void run() {
					enroll();
				}
			}).start();
		}
	}

	@Deactivate
	public void deactivate(ComponentContext ctx) {

		if (_logger.isDebugEnabled()) {
			_logger.debug(_resource.getString("Enroller.deactivating"));
		}

	}

	@Reference
	public void setClientIdentityService(IClientIdentity clientIdentityService) {
		this.clientIdentity = clientIdentityService;
	}

	public void unsetClientIdentityService(IClientIdentity clientIdentityService) {
		this.clientIdentity = null;
	}

	@Reference
	public void setICommandDispatcherService(ICommandDispatcher commandDispatcherService) {
		this.dispatcher = commandDispatcherService;
	}

	public void unsetICommandDispatcherService(ICommandDispatcher commandDispatcherService) {
		this.dispatcher = null;
	}

	
	// Synchronized, so enrollment threads started by activation and by events run one at a time. A
	// failure is logged and not rethrown, so the thread ends quietly.
	private synchronized void enroll() {
		try {
			// enroll the device
			clientIdentity.enrollCertificateBased();
			_logger.info(_resource.getString("Enroller.enrollment_successful"));

		} catch (PredixCloudIdentityException e) {
			_logger.error(_resource.getString("Enroller.enrollment_failed"), e);
		}
	}

	public synchronized void handleEvent(final Event event) {
		// The handler body runs under doPrivileged, with this component's own permissions rather
		// than those of its callers.
		AccessController.doPrivileged(new PrivilegedAction<Void>() {
			@Override
			public Void run() {

				String topic = event.getTopic();
				// Any other topic under the wildcard, or a ready event for a device that is
				// already enrolled, falls through to return null.
				if ("com/ge/dspmicro/device/ClientIdentity/READY_TO_ENROLL_CERT_BASED".equals(topic) && !clientIdentity.isEnrolled()) {
					new Thread(new Runnable() {
						public void run() {
							enroll();
						}
					}).start();
				} else if ("com/ge/dspmicro/device/ClientIdentity/ENROLLED".equals(event.getTopic())) {
					// Auth modes other than JWT end here without dispatching anything.
					if (clientIdentity.getAuthMode() != AuthMode.JWT) {
						return null;
					}
					try {
						// The inner map is serialised to {"Command":"refresh"} and then stored as
						// a string value. The result is
						// {"CommandHandlerType":"Machine","Command":"{\"Command\":\"refresh\"}"},
						// though HashMap may order the keys differently.
						Map<String, String> refreshCommandMap = Collections.singletonMap("Command", REFRESH_COMMAND);
						String refreshCommandPayload = _mapper.writeValueAsString(refreshCommandMap);
						Map<String, String> commandMap = new HashMap<String, String>();
						commandMap.put("CommandHandlerType", MACHINE_COMMAND_HANDLER);
						commandMap.put("Command", refreshCommandPayload);
						String restartCommand = _mapper.writeValueAsString(commandMap);
						dispatcher.dispatchCommand(restartCommand);
					} catch (IOException ee) {
						_logger.error(_resource.getString("Enroller.refresh_failed"), ee);
					}
				}
				return null;
			}
		});
	}
}
