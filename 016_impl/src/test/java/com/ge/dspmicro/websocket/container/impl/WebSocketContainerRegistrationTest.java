package com.ge.dspmicro.websocket.container.impl;

import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import javax.websocket.WebSocketContainer;

import org.eclipse.jetty.util.component.LifeCycle;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

public class WebSocketContainerRegistrationTest {

	@Test
	@SuppressWarnings("unchecked")
	public void testContainerRegisteredAndStopped() {
		ComponentContext ctx = mock(ComponentContext.class);
		BundleContext bundleContext = mock(BundleContext.class);
		ServiceRegistration<WebSocketContainer> registration = mock(ServiceRegistration.class);
		when(ctx.getBundleContext()).thenReturn(bundleContext);
		when(bundleContext.registerService(eq(WebSocketContainer.class), any(WebSocketContainer.class), isNull()))
				.thenReturn(registration);

		WebSocketContainerRegistration component = new WebSocketContainerRegistration();
		component.activate(ctx);
		ArgumentCaptor<WebSocketContainer> container = ArgumentCaptor.forClass(WebSocketContainer.class);
		verify(bundleContext).registerService(eq(WebSocketContainer.class), container.capture(), isNull());
		assertTrue(((LifeCycle) container.getValue()).isStarted());

		component.deactivate();
		verify(registration).unregister();
		assertTrue(((LifeCycle) container.getValue()).isStopped());
	}
}
