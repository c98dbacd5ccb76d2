/*
 * Supplies WebSocket handshake headers: beforeRequest writes an Authorization bearer header and a
 * zone header. When the destination URL has a host, it also writes an Origin derived from that
 * URL. The values are captured at construction and reused for every handshake made with this
 * configurator.
 */
package com.ge.dspmicro.websocketriver.send.impl;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.websocket.ClientEndpointConfig;

/**
 * Adds the headers of the time series service to the WebSocket handshake: the bearer token, the
 * zone header and an Origin naming the destination.
 */
public class PredixTimeSeriesServiceClientConfigurator extends ClientEndpointConfig.Configurator {
	private final String destinationUrl;
	private final String zoneHeaderName;
	private final String zoneHeaderValue;
	private final String accessToken;

	public PredixTimeSeriesServiceClientConfigurator(String destinationUrl, String zoneHeaderName, String zoneHeaderValue, String accessToken) {
		this.destinationUrl = destinationUrl;
		this.zoneHeaderName = zoneHeaderName;
		this.zoneHeaderValue = zoneHeaderValue;
		this.accessToken = accessToken;
	}

	@Override
	public void beforeRequest(Map<String, List<String>> headers) {
		// put replaces any header of the same name already in the map, so each of these headers
		// carries exactly one value.
		headers.put("Authorization", Collections.singletonList("Bearer " + accessToken));
		headers.put(zoneHeaderName, Collections.singletonList(zoneHeaderValue));
		String origin = origin(destinationUrl);
		if (origin != null) {
			headers.put("Origin", Collections.singletonList(origin));
		}
	}

	/**
	 * ws://host:port/path gives http://host:port, wss:// gives https://.
	 */
	static String origin(String url) {
		try {
			// URI.create throws IllegalArgumentException on malformed text, which is caught below.
			// A URL such as "" or a bare path has no host and yields null, so no Origin header is
			// sent.
			URI uri = URI.create(url);
			if (uri.getHost() == null) {
				return null;
			}
			// Any scheme other than wss, including ws or none, maps to http.
			String scheme = "wss".equalsIgnoreCase(uri.getScheme()) ? "https" : "http";
			return scheme + "://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
