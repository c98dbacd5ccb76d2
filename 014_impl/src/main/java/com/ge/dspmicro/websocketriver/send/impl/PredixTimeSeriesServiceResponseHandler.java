/*
 * Parses each text message from the ingestion service as JSON. An acknowledgement that carries
 * messageId and an integer statusCode becomes a WebSocketRiverTransferStatus for the transfer id
 * in messageId. Any other message yields null, so the caller sees it as answering no transfer:
 * non-JSON text, a missing field, a non-integer code, or a messageId that is not a UUID.
 */
package com.ge.dspmicro.websocketriver.send.impl;

import com.ge.dspmicro.river.api.TransferStatus;
import com.ge.dspmicro.websocketriver.send.api.IWebSocketResponseHandler;

import java.io.IOException;
import java.util.UUID;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the acknowledgements of the time series ingestion service,
 * {@code {"messageId":"<transfer id>","statusCode":<code>}}; a 2xx code means the data was accepted.
 */
public class PredixTimeSeriesServiceResponseHandler implements IWebSocketResponseHandler {
	static final String STATUS_CODE = "statusCode";

	private static Logger _logger = LoggerFactory.getLogger(PredixTimeSeriesServiceResponseHandler.class);
	private static final ObjectMapper _mapper = new ObjectMapper();

	@Override
	public TransferStatus handleResponse(String message, String riverName) {
		try {
			JsonNode ack = _mapper.readTree(message);
			// ack is checked for null before get is called, so an empty parse result falls through
			// to return null.
			JsonNode messageId = ack == null ? null : ack.get(PredixTimeSeriesServiceRequestFormatter.MESSAGE_ID);
			JsonNode statusCode = ack == null ? null : ack.get(STATUS_CODE);
			// A code sent as a string, such as "202", fails isInt and is not treated as an
			// acknowledgement.
			if (messageId == null || statusCode == null || !statusCode.isInt()) {
				return null;
			}
			int code = statusCode.getIntValue();
			// Only 200 to 299 succeed, so 202 is SUCCESSFUL while 199 or 400 is FAILED. The raw
			// code and the whole message are kept in the status.
			TransferStatus.State state = (code >= 200 && code < 300) ? TransferStatus.State.SUCCESSFUL : TransferStatus.State.FAILED;
			return new WebSocketRiverTransferStatus(UUID.fromString(messageId.asText()), riverName, code, message, state);
		} catch (IOException | IllegalArgumentException e) {
			if (_logger.isDebugEnabled()) {
				_logger.debug("Not an acknowledgement: " + message, e);
			}
			return null;
		}
	}
}
