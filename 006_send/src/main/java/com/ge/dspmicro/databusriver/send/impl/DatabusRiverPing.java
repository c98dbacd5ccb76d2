/*
 * Exposes every databus send river as a single ping route. A ping names a river, and a fixed
 * "Ping" payload is sent through that river's transfer. The pong is answered later, when the river
 * reports that transfer's status back here as an IRiverStatusCallback. DatabusRiverSendImpl adds
 * and removes rivers as they activate and deactivate. pingMessageMap links each transfer UUID to
 * its waiting ping. ping stores the entry and transferStatusChange removes it, both under the
 * map's own lock.
 */
package com.ge.dspmicro.databusriver.send.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.databusriver.send.api.IDatabusRiverSend;
import com.ge.dspmicro.databusriver.send.api.IPingConstants;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.river.api.TransferStatus;
import com.ge.dspmicro.validateroute.api.IPingMessage;
import com.ge.dspmicro.validateroute.api.IPongNotification;
import com.ge.dspmicro.validateroute.api.IValidateRoute;
import com.ge.dspmicro.validateroute.api.ParameterDescription;
import com.ge.dspmicro.validateroute.api.PingMessage;
import com.ge.dspmicro.validateroute.api.PongMessage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides ping service for Databus River send.
 * 
 */
public class DatabusRiverPing implements IRiverStatusCallback, IValidateRoute, IPingConstants {
	/** Service Pid */
	protected static final String SERVICE_PID = "com.ge.dspmicro.databusriver.send.ping";

	private static Logger _logger = LoggerFactory.getLogger(DatabusRiverPing.class);
	private static DatabusRiverResources _resources = DatabusRiverResources.getInstance();

	/**
	 * A copy-on-write list lets ping, sendPing and getParameterDescriptions iterate while rivers
	 * are added or removed from other threads.
	 */
	private List<IDatabusRiverSend> databusRiverSendList = new CopyOnWriteArrayList<>();
	/**
	 * Guarded by its own monitor in ping and transferStatusChange. An entry leaves only when a
	 * status arrives for its transfer UUID or on deactivate.
	 */
	private Map<UUID, IPingMessage> pingMessageMap = new HashMap<>();

	/** Route id of this route */
	private static final UUID ROUTE_ID = UUID.randomUUID();	
	
	/**
	 * Every pong sent by this class reports this hop name.
	 */
	private static final String CURRENT_HOP_NAME = SENDER_HOP_NAME;

	/**
	 * Activates the DatabusRiver ping service.
	 * 
	 * @param ctx The component context.
	 */
	@Activate
	public void activate(ComponentContext ctx) {
		if (_logger.isDebugEnabled()) {
			_logger.debug("Starting ping service " + ctx.getBundleContext().getBundle().getSymbolicName());
		}
	}

	/**
	 * Deactivate ping service.
	 * 
	 * @param ctx ComponentContext.
	 */
	@Deactivate
	public void deactivate(ComponentContext ctx) {
		// Pending pings are discarded here without any pong being sent.
		databusRiverSendList.clear();
		pingMessageMap.clear();
		if (_logger.isDebugEnabled()) {
			_logger.debug("Stopped ping service " + ctx.getBundleContext().getBundle().getSymbolicName());
		}
	}

	/**
	 * Sets databus river.
	 * 
	 * @param send Sets databus river.
	 */
	@Reference(type = '*')
    public void addDatabusRiverSend(IDatabusRiverSend send) {
		if (databusRiverSendList != null) {
			databusRiverSendList.add(send);
		}
	}

	/**
	 * Removed the databus river.
	 * 
	 * @param send Removed the databus river.
	 */
	public void removeDatabusRiverSend(IDatabusRiverSend send) {
		if (databusRiverSendList != null) {
			databusRiverSendList.remove(send);
		}
	}

	@Override
	public void transferStatusChange(TransferStatus transferStatus) {
		IPingMessage pingMessage;

		// Removing under the lock makes this wait until ping has stored the UUID, because the
		// river can report before transfer returns. Statuses for transfers not started by a ping
		// find no entry and are ignored.
		synchronized (pingMessageMap) {
			pingMessage = pingMessageMap.remove(transferStatus.getTransferUuid());
		}

		if (pingMessage != null) {
			String infoMsg;
			PongMessage.PongStatus pongStatus;

			// A code of zero or more counts as success, the same rule the api TransferStatus uses.
			// DatabusRiverSendImpl reports 1 for success and -1 for failure.
			if (transferStatus.getStatusCode() >= 0) {
				infoMsg = _resources.getString("DatabusRiverPing.ping.success", transferStatus.toString());
				pongStatus = PongMessage.PongStatus.SUCCESSFUL;
				_logger.info(infoMsg);
			} else {
				infoMsg = _resources.getString("DatabusRiverPing.ping.failure", transferStatus.getStatusCode(),
						transferStatus.toString());
				pongStatus = PongMessage.PongStatus.FAILED;
				_logger.error(infoMsg);
			}

			pingMessage.pong(CURRENT_HOP_NAME, pongStatus, infoMsg);
		}
	}

	@Override
	public ContentCategory getContentCategory() {
		return ContentCategory.PING;
	}

	@Override
	public void ping(IPingMessage pingMessage) {
		String errMsg;

		// These two cases throw rather than pong, since without a ping or a notification there is
		// nowhere to send a pong.
		if (pingMessage == null) {
			errMsg = _resources.getString("DatabusRiverPing.null.ping");
			_logger.error(errMsg);
			throw new RiverException(errMsg);
		}

		if (pingMessage.getPongNotification() == null) {
			errMsg = _resources.getString("DatabusRiverPing.null.pong.notification");
			_logger.error(errMsg);
			throw new RiverException(errMsg);
		}

		// With no river registered, the ping fails at once with a pong instead of an exception.
		if (databusRiverSendList.size() == 0) {
			errMsg = _resources.getString("DatabusRiverPing.no.rivers.available");
			_logger.error(errMsg);
			pingMessage.pong(CURRENT_HOP_NAME, PongMessage.PongStatus.FAILED, errMsg);
			return;
		}
			
		// The key "river" matches the parameter declared in getParameterDescriptions. A non-String
		// value would fail this cast with ClassCastException.
		String riverName = (String) pingMessage.getParams().get("river");

		if ((riverName == null) || riverName.isEmpty()) {
			errMsg = _resources.getString("DatabusRiverPing.river.name.missing", "river");
			_logger.error(errMsg);
			pingMessage.pong(CURRENT_HOP_NAME, PongMessage.PongStatus.FAILED, errMsg);
		
		} else {
			// A fresh stream is built for each ping. The empty request properties carry no
			// "subscription" entry, so the river publishes to its default topic.
			InputStream pingStream = new ByteArrayInputStream("Ping".getBytes(StandardCharsets.UTF_8));
			Map<String, String> requestProps = new HashMap<>();

			try {
				// Holding the lock across both the send and the put keeps transferStatusChange,
				// which may run on the river's notification thread right after transfer queues the
				// status, from looking up the UUID before it is stored.
				synchronized (pingMessageMap) {
					UUID transferId = sendPing(pingStream, requestProps, riverName);
					pingMessageMap.put(transferId, pingMessage);					
				}
			} catch (RiverException re) {
				// Unknown river names and transfer failures that throw RiverException become a
				// failed pong rather than propagating to the caller.
				String infoMsg = _resources.getString("DatabusRiverPing.ping.sendPing.failure", re.getMessage(), "SEND FAILURE");
				pingMessage.pong(CURRENT_HOP_NAME, PongMessage.PongStatus.FAILED, infoMsg);
			}
		}
	}
	
	/**
	 * Matching is by exact string equality, and the first river with that name wins. If nothing
	 * matches, the error lists every current name; for example, "x" with rivers r1 and r2 reports
	 * "[r1, r2]".
	 */
	private UUID sendPing(InputStream data, Map<String, String> requestProps, String riverName) throws RiverException {
		for (IDatabusRiverSend river : databusRiverSendList) {
			if (river.getRiverName().equals(riverName)) {
				return river.transfer(data, requestProps);
			}
		}

		List<String> validRiverNames = new ArrayList<String>();
		for (IDatabusRiverSend river : databusRiverSendList) {
			validRiverNames.add(river.getRiverName());
		}

		String errMsg = _resources.getString("DatabusRiverPing.invalid.river.name", riverName,
				Arrays.toString(validRiverNames.toArray()));

		_logger.error(errMsg);
		throw new RiverException(errMsg);
	}
	
	/**
	 * ROUTE_ID is a static random UUID, so all instances in this class loader report the same id,
	 * and it differs each time the class is loaded.
	 */
	@Override
	public UUID getRouteId() {
		return ROUTE_ID;
	}

	@Override
	public String getRouteName() {
		return SENDER_ROUTE_NAME;
	}

	@Override
	public List<ParameterDescription> getParameterDescriptions() {
		// Rebuilt on each call, so the possible values reflect the rivers registered at that
		// moment. The parameter is required and typed as a String.
		List<ParameterDescription> paramDescs = new ArrayList<>();

		ParameterDescription riverParam = new ParameterDescription("river",
				_resources.getString("DatabusRiverPing.parameter.caption.name"),
				_resources.getString("DatabusRiverPing.parameter.description.name"), true, Meta.Type.String);
		List<Object> riverNames = new ArrayList<>();

		for (IDatabusRiverSend river : databusRiverSendList) {
			riverNames.add(river.getRiverName());
		}
		riverParam.setPossibleValues(riverNames);
		paramDescs.add(riverParam);

		return paramDescs;
	}

	@Override
	public IPingMessage createPingMessage(Map<String, Object> params, IPongNotification pongNotification) {
		return new PingMessage(params, pongNotification);
	}

}
