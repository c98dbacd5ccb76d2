package com.ge.dspmicro.websocketriver.send.impl;

import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.websocketriver.send.api.IRiverRequestFormatter;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Time series ingestion message: {@code {"messageId":"<transfer id>","body":<data>}}, where the data
 * is the JSON body of the ingestion (the list of tags with their data points).
 */
public class PredixTimeSeriesServiceRequestFormatter implements IRiverRequestFormatter {
	static final String MESSAGE_ID = "messageId";
	static final String BODY = "body";

	private static final ObjectMapper _mapper = new ObjectMapper();

	/**
	 * @throws RiverException if the data is not JSON
	 */
	@Override
	public String generateRequest(UUID transferId, InputStream data) {
		JsonNode body;
		try {
			body = _mapper.readTree(data);
		} catch (IOException e) {
			throw new RiverException("The data of transfer " + transferId + " is not JSON", e);
		}
		// Null means no data was read. It is refused rather than sent with an empty body.
		if (body == null) {
			throw new RiverException("No data in transfer " + transferId);
		}
		ObjectNode message = _mapper.createObjectNode();
		// The response handler reads the transfer id back under this same key to match the
		// acknowledgement to its transfer.
		message.put(MESSAGE_ID, transferId.toString());
		message.put(BODY, body);
		try {
			return _mapper.writeValueAsString(message);
		} catch (IOException e) {
			throw new RiverException(e);
		}
	}
}
