package com.ge.dspmicro.opcuariver.send.api;

/**
 * Ping route metadata of the OPC UA river.
 */
public interface IPingConstants extends com.ge.dspmicro.river.api.IPingConstants {
}
