/*
 * Answers route-validation pings by sending a small ping transfer through a named OPC UA river
 * send service and reporting the outcome as a pong. ping checks the message, picks the bound send
 * service whose river name matches the "river" parameter, starts a transfer of the bytes "Ping"
 * and records the transfer id against the message. The transfer's status later arrives through
 * transferStatusChange, which looks up the id, removes it and pongs success or failure. Send
 * services are bound and unbound at run time, and the map from id to message is the state shared
 * by the sending side and the callback side.
 */
package com.ge.dspmicro.opcuariver.send.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.opcuariver.send.api.IOpcuaRiverSend;
import com.ge.dspmicro.opcuariver.send.api.IPingConstants;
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
import java.util.stream.Collectors;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OpcuaRiverPing requests check availability of river send interfaces
 */
public class OpcuaRiverPing implements IRiverStatusCallback, IValidateRoute, IPingConstants {
    protected static final String SERVICE_PID = "com.ge.dspmicro.opcuariver.send.ping";
    private static Logger _logger = LoggerFactory.getLogger(OpcuaRiverPing.class);
    private static OpcuaRiverResources _resources = OpcuaRiverResources.getInstance();
    /**
     * Copy-on-write, so sendPing and getParameterDescriptions can iterate while services are bound
     * or unbound at the same time.
     */
    private List<IOpcuaRiverSend> opcuaRiverSendList = new CopyOnWriteArrayList<>();
    /**
     * Pending pings keyed by transfer id. Every access is synchronized on the map itself, because
     * HashMap is not thread-safe and puts and removes come from different callers.
     */
    private Map<UUID, IPingMessage> pingMessageMap = new HashMap<>();
    private final UUID routeId = UUID.randomUUID();
    /**
     * Hop label attached to every pong this class sends.
     */
    private String currentHopName = "OPCUA_RIVER_SEND";

    // ************* Component Lifecycle *******************

    @Activate
    public void activate(ComponentContext ctx) {
        if (_logger.isDebugEnabled()) {
            _logger.debug("Starting ping service " + ctx.getBundleContext().getBundle().getSymbolicName());
        }
    }

    @Deactivate
    public void deactivate(ComponentContext ctx) {
        // Drops the bound services and forgets pending pings, so any status that arrives after
        // deactivation is treated as non-ping content and ignored.
        opcuaRiverSendList.clear();
        pingMessageMap.clear();
        if (_logger.isDebugEnabled()) {
            _logger.debug("Stopped ping service " + ctx.getBundleContext().getBundle().getSymbolicName());
        }

    }

    /**
     * bnd reference with zero-or-more cardinality, bound dynamically; by the add/remove naming
     * convention, the matching unbind is removeOpcuaRiverSend.
     */
    @Reference(type = '*')
    public void addOpcuaRiverSend(IOpcuaRiverSend send) {
        if (opcuaRiverSendList != null) {
            opcuaRiverSendList.add(send);
        }
    }

    public void removeOpcuaRiverSend(IOpcuaRiverSend send) {
        if (opcuaRiverSendList != null) opcuaRiverSendList.remove(send);
    }

    // ******************** IRiverStatusCallback **********

    @Override
    public void transferStatusChange(TransferStatus transferStatus) {
        UUID pingId = transferStatus.getTransferUuid();

        IPingMessage pingMessage;

        // Remove pingId from the map
        synchronized (pingMessageMap) {
            // Removing the entry instead of reading it means each ping is answered once; a second
            // status for the same id finds nothing and is ignored.
            pingMessage = pingMessageMap.remove(pingId);
        }

        if (pingMessage == null) {
            // We get the content that was not generated from a ping, the Transfer Status is OK to ignore
            if (_logger.isDebugEnabled())
                _logger.debug(_resources.getString("OpcuaRiverPing.no.ping", currentHopName, transferStatus.toString()));
            return;
        }

        // get the status code
        String infoMsg;
        PongMessage.PongStatus pongStatus;
        // Any non-negative code counts as success, e.g. 0 gives SUCCESSFUL and -1 gives FAILED.
        if (transferStatus.getStatusCode() >= 0) {
            infoMsg = _resources.getString("OpcuaRiverPing.ping.success", transferStatus.toString());
            pongStatus = PongMessage.PongStatus.SUCCESSFUL;
            _logger.info(infoMsg);
        } else {
            infoMsg = _resources.getString("OpcuaRiverPing.ping.failure", transferStatus.getStatusCode(), transferStatus.toString());
            pongStatus = PongMessage.PongStatus.FAILED;
            _logger.error(infoMsg);
        }

        pingMessage.pong(currentHopName, pongStatus, infoMsg);
    }

    public IRiverStatusCallback.ContentCategory getContentCategory() {
        return IRiverStatusCallback.ContentCategory.PING;
    }

    // ************** IValidateRoute ************************

    public void ping(IPingMessage pingMessage) {

        // A null message or pong notification throws, since there is nothing to pong back to;
        // every later problem is reported through a FAILED pong instead.
        if (pingMessage == null) {
            String errMsg = _resources.getString("OpcuaRiverPing.null.ping");
            _logger.error(errMsg);
            throw new RiverException(errMsg);
        }

        if (pingMessage.getPongNotification() == null) {
            String errMsg = _resources.getString("OpcuaRiverPing.null.pong.notification");
            _logger.error(errMsg);
            throw new RiverException(errMsg);
        }

        // Validate that we have an available River Send interface
        if (opcuaRiverSendList.size() == 0) {
            String errMsg = _resources.getString("OpcuaRiverPing.no.rivers.available");
            _logger.error(errMsg);
            pingMessage.pong(currentHopName, PongMessage.PongStatus.FAILED, errMsg);
            return;
        }

        // Get the name of the river we will test
        String riverName = (String) pingMessage.getParams().get("river");

        if (riverName == null || riverName.isEmpty()) {
            String errMsg = _resources.getString("OpcuaRiverPing.river.name.missing", "river");
            _logger.error(errMsg);
            pingMessage.pong(currentHopName, PongMessage.PongStatus.FAILED, errMsg);
            return;
        }

        InputStream pingStream = new ByteArrayInputStream("Ping".getBytes(StandardCharsets.UTF_8));
        Map<String, String> requestProps = new HashMap<>();
        // Marks the transfer as a ping for the send implementation.
        requestProps.put("sendType", OpcuaRiverSendImpl.OpcuaRiverSendType.PING.name());

        try {
            // The transfer and the put share the lock that transferStatusChange takes. A status
            // delivered on another thread while the transfer is starting therefore waits until the
            // id is in the map, and is not dropped as non-ping content.
            synchronized (pingMessageMap) {
                UUID transferId = sendPing(pingStream, requestProps, riverName);
                pingMessageMap.put(transferId, pingMessage);
            }
        } catch (RiverException re) {
            String infoMsg = _resources.getString("OpcuaRiverPing.ping.sendPing.failure", re.getMessage(), "SEND FAILURE");
            pingMessage.pong(currentHopName, PongMessage.PongStatus.FAILED, infoMsg);
        }
    }


    private UUID sendPing(InputStream data, Map<String, String> requestProps, String riverName) throws RiverException {
        // The first service whose river name equals the requested one exactly (case-sensitive)
        // gets the transfer. The id it returns is the key that transferStatusChange later matches.
        for (IOpcuaRiverSend river : opcuaRiverSendList) {
            if (river.getRiverName().equals(riverName)) {
                return river.transfer(data, requestProps); //send the ping request
            }
        }

        // With no match, the error lists the bound names, e.g. asking for "B" with rivers A and C
        // gives [A, C].
        List<String> validRiverNames = new ArrayList<>();
        for (IOpcuaRiverSend river : opcuaRiverSendList) {
            validRiverNames.add(river.getRiverName());
        }

        String errMsg = _resources.getString("OpcuaRiverPing.invalid.river.name", riverName, Arrays.toString(validRiverNames.toArray()));
        _logger.error(errMsg);
        throw new RiverException(errMsg);
    }

    /**
     * The unique identifier of this route.
     *
     * @return unique identifier
     */
    public UUID getRouteId() {
        return routeId;
    }

    @Override
    public String getRouteName() {
        return "OPCUA River Route";
    }

    public List<ParameterDescription> getParameterDescriptions() {
        List<ParameterDescription> paramDescs = new ArrayList<>();
        // A single required string parameter "river". Its allowed values are the river names bound
        // at the moment of the call, so the list can go stale as services change.
        ParameterDescription riverParam = new ParameterDescription("river",
                _resources.getString("OpcuaRiverPing.parameter.caption.name"),
                _resources.getString("OpcuaRiverPing.parameter.description.name"),
                true, Meta.Type.String);

        List<Object> riverNames = new ArrayList<>();
        riverNames.addAll(opcuaRiverSendList.stream().map(IOpcuaRiverSend::getRiverName).collect(Collectors.toList()));
        riverParam.setPossibleValues(riverNames);

        paramDescs.add(riverParam);

        return paramDescs;
    }

    public IPingMessage createPingMessage(Map<String, Object> params, IPongNotification pongNotification) {
        return new PingMessage(params, pongNotification);
    }
}
