/*
 * Routes route-validation pings to a named WebSocket river and turns that river's transfer status
 * into the pong. ping checks the message, finds the river named by the "river" parameter, starts a
 * PING transfer through it, and records the ping under the returned transfer id.
 * transferStatusChange later removes that entry and pongs SUCCESSFUL or FAILED. Rivers are
 * registered and removed through addIWebsocketSend and removeIWebsocketSend, and every access to
 * the pending-ping map synchronizes on the map itself.
 */
package com.ge.dspmicro.websocketriver.send.impl;

import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.river.api.TransferStatus;
import com.ge.dspmicro.validateroute.api.IPingMessage;
import com.ge.dspmicro.validateroute.api.IPongNotification;
import com.ge.dspmicro.validateroute.api.IValidateRoute;
import com.ge.dspmicro.validateroute.api.ParameterDescription;
import com.ge.dspmicro.validateroute.api.PingMessage;
import com.ge.dspmicro.validateroute.api.PongMessage;
import com.ge.dspmicro.websocketriver.send.api.IWebsocketSend;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ping service of the WebSocket rivers ("WebSocket River Route"). Created and registered by the
 * first WebSocketSendImpl as route and status callback; every river instance adds itself. A ping
 * names a river in its "river" parameter; that river sends a WebSocket ping, and the pong (or the
 * timeout) answers the ping.
 */
public class WebSocketRiverPing implements IRiverStatusCallback, IValidateRoute {
	static final String ROUTE_NAME = "WebSocket River Route";
	/**
	 * This hop name is sent with every pong from this class, whether success or failure.
	 */
	static final String HOP_NAME = "WEBSOCKET_RIVER_SEND";
	static final String PARAM_RIVER = "river";

	private static Logger _logger = LoggerFactory.getLogger(WebSocketRiverPing.class);
	private static WebSocketRiverResources _resources = WebSocketRiverResources.getInstance();

	/**
	 * CopyOnWriteArrayList lets ping and getParameterDescriptions iterate while rivers are added
	 * or removed; each iteration sees a snapshot.
	 */
	private final List<IWebsocketSend> riverList = new CopyOnWriteArrayList<>();
	/** Pings whose transfer is in flight, by transfer id */
	private final Map<UUID, IPingMessage> pingMessageMap = new HashMap<>();
	/**
	 * The id is random per instance, so a new instance reports a different route id.
	 */
	private final UUID routeId = UUID.randomUUID();

	public void addIWebsocketSend(IWebsocketSend send) {
		riverList.add(send);
	}

	public void removeIWebsocketSend(IWebsocketSend send) {
		riverList.remove(send);
	}

	@Override
	public void transferStatusChange(TransferStatus transferStatus) {
		IPingMessage pingMessage;
		synchronized (pingMessageMap) {
			// The entry is removed rather than just read, so each ping is answered at most once; a
			// later status with the same id finds nothing.
			pingMessage = pingMessageMap.remove(transferStatus.getTransferUuid());
		}
		if (pingMessage == null) {
			// a data transfer, not a ping
			if (_logger.isDebugEnabled()) {
				_logger.debug(_resources.getString("WebSocketRiverPing.no.ping", HOP_NAME, transferStatus.toString()));
			}
			return;
		}

		String infoMsg;
		PongMessage.PongStatus pongStatus;
		// Every state other than SUCCESSFUL answers FAILED, and the failure text carries the
		// status code.
		if (transferStatus.getState() == TransferStatus.State.SUCCESSFUL) {
			infoMsg = _resources.getString("WebSocketRiverPing.ping.success", transferStatus.toString());
			pongStatus = PongMessage.PongStatus.SUCCESSFUL;
			_logger.info(infoMsg);
		} else {
			infoMsg = _resources.getString("WebSocketRiverPing.ping.failure", transferStatus.getStatusCode(), transferStatus.toString());
			pongStatus = PongMessage.PongStatus.FAILED;
			_logger.error(infoMsg);
		}
		// The pong is sent after the lock is released, so a slow notification does not block other
		// pings or statuses.
		pingMessage.pong(HOP_NAME, pongStatus, infoMsg);
	}

	@Override
	public ContentCategory getContentCategory() {
		return ContentCategory.PING;
	}

	@Override
	public void ping(IPingMessage pingMessage) {
		// A null message or a null pong notification throws RiverException. The later failures are
		// reported through a FAILED pong instead.
		if (pingMessage == null) {
			String errMsg = _resources.getString("WebSocketRiverPing.null.ping");
			_logger.error(errMsg);
			throw new RiverException(errMsg);
		}
		if (pingMessage.getPongNotification() == null) {
			String errMsg = _resources.getString("WebSocketRiverPing.null.pong.notification");
			_logger.error(errMsg);
			throw new RiverException(errMsg);
		}
		if (riverList.isEmpty()) {
			String errMsg = _resources.getString("WebSocketRiverPing.no.rivers.available");
			_logger.error(errMsg);
			pingMessage.pong(HOP_NAME, PongMessage.PongStatus.FAILED, errMsg);
			return;
		}

		// The parameter must be a non-empty String; a missing key, a number or "" all fail with a
		// FAILED pong.
		Object riverName = pingMessage.getParams().get(PARAM_RIVER);
		if (!(riverName instanceof String) || ((String) riverName).isEmpty()) {
			String errMsg = _resources.getString("WebSocketRiverPing.river.name.missing", PARAM_RIVER);
			_logger.error(errMsg);
			pingMessage.pong(HOP_NAME, PongMessage.PongStatus.FAILED, errMsg);
			return;
		}

		// These bytes are only a placeholder stream; the PING send type makes the river send a
		// WebSocket ping instead of data.
		InputStream pingStream = new ByteArrayInputStream("Ping".getBytes(StandardCharsets.UTF_8));
		Map<String, String> requestProps = new HashMap<>();
		requestProps.put(WebSocketSendImpl.PROPKEY_SEND_TYPE, WebSocketRiverRequest.WebSocketSendType.PING.name());
		try {
			// Held across the send, so a pong arriving at once waits until the ping is recorded.
			synchronized (pingMessageMap) {
				// If sendPing throws, no map entry is made and the catch below pongs FAILED.
				UUID transferId = sendPing(pingStream, requestProps, (String) riverName);
				pingMessageMap.put(transferId, pingMessage);
			}
		} catch (RiverException re) {
			// The river's error text is the first format argument and "SEND FAILURE" is the
			// second.
			String infoMsg = _resources.getString("WebSocketRiverPing.ping.sendPing.failure", re.getMessage(), "SEND FAILURE");
			_logger.error(infoMsg);
			pingMessage.pong(HOP_NAME, PongMessage.PongStatus.FAILED, infoMsg);
		}
	}

	/**
	 * Does a linear search by exact, case-sensitive name, and the first match gets the transfer.
	 * If none matches, the error lists every registered name, e.g. asking for "riverX" with rivers
	 * "a" and "b" reports [a, b].
	 */
	private UUID sendPing(InputStream data, Map<String, String> requestProps, String riverName) {
		List<String> validRiverNames = new ArrayList<>();
		for (IWebsocketSend river : riverList) {
			if (riverName.equals(river.getRiverName())) {
				// The returned transfer id becomes the map key that transferStatusChange looks up.
				return river.transfer(data, requestProps);
			}
			validRiverNames.add(river.getRiverName());
		}
		String errMsg = _resources.getString("WebSocketRiverPing.invalid.river.name", riverName, validRiverNames.toString());
		_logger.error(errMsg);
		throw new RiverException(errMsg);
	}

	@Override
	public UUID getRouteId() {
		return routeId;
	}

	@Override
	public String getRouteName() {
		return ROUTE_NAME;
	}

	@Override
	public List<ParameterDescription> getParameterDescriptions() {
		// The river parameter is described as a required String, with its caption and description
		// taken from the bundle.
		ParameterDescription riverParam = new ParameterDescription(PARAM_RIVER,
				_resources.getString("WebSocketRiverPing.parameter.caption.name"),
				_resources.getString("WebSocketRiverPing.parameter.description.name"), true, Meta.Type.String);
		List<Object> riverNames = new ArrayList<>();
		for (IWebsocketSend river : riverList) {
			riverNames.add(river.getRiverName());
		}
		// The possible values are the names registered at call time, so a river added later
		// appears on the next call.
		riverParam.setPossibleValues(riverNames);
		List<ParameterDescription> paramDescs = new ArrayList<>();
		paramDescs.add(riverParam);
		return paramDescs;
	}

	@Override
	public IPingMessage createPingMessage(Map<String, Object> params, IPongNotification pongNotification) {
		// Every ping message for this route is a plain PingMessage wrapping the given params and
		// notification.
		return new PingMessage(params, pongNotification);
	}
}
