package com.ge.dspmicro.httpriver.send.api;

/**
 * Ping route metadata of the HTTP river.
 */
public interface IPingConstants extends com.ge.dspmicro.river.api.IPingConstants {
}
