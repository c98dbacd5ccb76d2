package com.ge.dspmicro.websocket.container.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;

import javax.websocket.ContainerProvider;
import javax.websocket.WebSocketContainer;

import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.websocket.jsr356.JettyClientContainerProvider;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers a JSR-356 client container (Jetty) as a {@link WebSocketContainer} service. The
 * container is found through {@link ContainerProvider}, whose ServiceLoader lookup uses the thread
 * context class loader: in a framework that is set to the Jetty bundle's loader, which holds the
 * provider's service file.
 */
@Component(name = "com.ge.dspmicro.websocket.container", immediate = true, provide = {},
		configurationPolicy = ConfigurationPolicy.ignore)
public class WebSocketContainerRegistration {

	private static Logger _logger = LoggerFactory.getLogger(WebSocketContainerRegistration.class);

	private WebSocketContainer container;
	private ServiceRegistration<WebSocketContainer> registration;

	@Activate
	public void activate(ComponentContext ctx) {
		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		// ServiceLoader reads the context loader, so it must be the Jetty bundle's loader to find
		// the provider.
		thread.setContextClassLoader(JettyClientContainerProvider.class.getClassLoader());
		try {
			container = ContainerProvider.getWebSocketContainer();
		} finally {
			// Restored in finally so the activating thread keeps its loader even when the lookup
			// throws.
			thread.setContextClassLoader(loader);
		}
		// Registered by hand because provide is empty; the container exists only after the lookup
		// above.
		registration = ctx.getBundleContext().registerService(WebSocketContainer.class, container, null);
	}

	@Deactivate
	public void deactivate() {
		// Unregistered before stopping, so no consumer can obtain a container that is already
		// stopped.
		registration.unregister();
		// Only Jetty LifeCycle containers can be stopped. A failure is logged so deactivation
		// still completes.
		if (container instanceof LifeCycle) {
			try {
				((LifeCycle) container).stop();
			} catch (Exception e) {
				_logger.warn("Stopping the WebSocket container failed", e);
			}
		}
		container = null;
	}
}
