/*
 * Declares the OPC UA river send service, adding a deprecated request-based send and access to its
 * river configuration.
 */
package com.ge.dspmicro.opcuariver.send.api;

import com.ge.dspmicro.river.api.IRiverSend;

import java.util.UUID;

public interface IOpcuaRiverSend extends IRiverSend {
    String SERVICE_PID = "com.ge.dspmicro.opcuariver.send";

    @Deprecated
    UUID send(OpcuaRiverSendRequest opcuaRiverSendRequest);

    IOpcuaRiverConfig getRiverConfig();
}
