package com.ge.dspmicro.websocketriver.send.impl;

import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.PongMessage;
import javax.websocket.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client endpoint of the WebSocket river: passes answers and pongs to the request manager and drops
 * the session when it closes or fails.
 */
public class WebSocketRiverResponseEndpoint extends Endpoint {
	private static Logger _logger = LoggerFactory.getLogger(WebSocketRiverResponseEndpoint.class);

	private final WebSocketRiverRequestManager manager;

	public WebSocketRiverResponseEndpoint(WebSocketRiverRequestManager manager) {
		this.manager = manager;
	}

	@Override
	public void onOpen(Session session, EndpointConfig config) {
		// the JSR 356 1.0 form: the container behind the WebSocketContainer service (Jetty 9.4) lacks the
		// 1.1 addMessageHandler(Class, MessageHandler.Whole)
		session.addMessageHandler(new MessageHandler.Whole<String>() {
			@Override
			public void onMessage(String message) {
				// Whole handlers get each text message only once it is complete.
				manager.handleResponse(message);
			}
		});
		// A session takes one handler per message type (text, binary, pong); registering a second
		// of the same type throws IllegalStateException.
		session.addMessageHandler(new MessageHandler.Whole<PongMessage>() {
			@Override
			public void onMessage(PongMessage pong) {
				manager.handlePong(pong);
			}
		});
	}

	@Override
	public void onClose(Session session, CloseReason closeReason) {
		// An error may also be followed by a close, so invalidateSession can run twice for one
		// session and must allow that.
		manager.invalidateSession();
	}

	@Override
	public void onError(Session session, Throwable thr) {
		_logger.error("WebSocket river connection error", thr);
		manager.invalidateSession();
	}
}
