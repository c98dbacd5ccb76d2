/*
 * Ping message that travels as a PDataValue, carrying its own random ping id and a mutable
 * parameter map. Results come back through an injected IPongNotification. setPongNotification must
 * be called before pong; pong builds a PongMessage and hands it, together with this ping, to that
 * callback.
 */
package com.ge.dspmicro.machinegateway.api;

import com.ge.dspmicro.machinegateway.api.util.Messages;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.validateroute.api.IPingMessage;
import com.ge.dspmicro.validateroute.api.IPongNotification;
import com.ge.dspmicro.validateroute.api.PongMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A Ping Message class
 *
 */
public class E2EPingMessage extends PDataValue implements IPingMessage {
    public static final  String ROUTE_ADAPTER_TO_DATA_RIVER = "Adapter to Data River Route";
    public static String PARAM_ADAPTER                       = "adapter";
    public static String PARAM_SUBSCRIPTION                  = "subscription";
    public static String PARAM_SPILLWAY                      = "spillway";
    @Deprecated
    public static String PARAM_DATARIVER                     = "datariver";
    /**
     * Assigned once per instance at construction; there is no setter, so the id stays fixed for
     * the message's life.
     */
    private UUID           pingId             = UUID.randomUUID();
    private Map<String, Object> params             = new HashMap<>();
    private IPongNotification pongNotification;

    public E2EPingMessage() {
        // No node id is bound here; the super constructor receives null.
        super(null);
    }


    public E2EPingMessage (UUID nodeId) {
        super(nodeId);
    }

    public UUID getPingId() {
        return pingId;
    }

    /**
     * Returns the live map rather than a copy, so callers add parameters by putting them into it
     * directly.
     */
    public Map<String, Object> getParams() {
        return params;
    }

    public IPongNotification getPongNotification() {
        return pongNotification;
    }

    public void setPongNotification(IPongNotification pongNotification) {
        this.pongNotification = pongNotification;
    }


    public void pong(String currentHopName, PongMessage.PongStatus pongStatus, String message) throws MachineGatewayException {
        PongMessage pong = new PongMessage(currentHopName, pongStatus, message);
        // The PongMessage above is already built when this check fails and is then dropped; the
        // exception text falls back to the key itself if the bundle or key is missing.
        if (pongNotification == null) {
            throw new MachineGatewayException(
                    Messages.getInstance().getString("E2EPingMessage.null_pong_notification"));
        }
        pongNotification.notify(this, pong);
    }

    public enum DATA_HOP {
        GATEWAY, ADAPTER, SUBSCRIPTION, SPILLWAY_PRE_PROCESSOR, PROCESSOR, SPILLWAY_POST_PROCESSOR, DATA_RIVER
    }

}
