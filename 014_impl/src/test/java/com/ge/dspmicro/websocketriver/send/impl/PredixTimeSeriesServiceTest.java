/*
 * Round-trips one transfer through the time series formatter and response handler. The formatted
 * request must carry the transfer id as messageId and the body as parsed JSON. An answer naming
 * that id must map back to a status whose state follows its statusCode.
 */
package com.ge.dspmicro.websocketriver.send.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ge.dspmicro.river.api.TransferStatus;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

public class PredixTimeSeriesServiceTest {

	@Test
	public void ackOfTheServiceEndsTheTransferItNames() throws Exception {
		UUID transferId = UUID.randomUUID();
		String body = "[{\"name\":\"temp_1\",\"datapoints\":[[1700000000000,21.5,3]]}]";
		String request = new PredixTimeSeriesServiceRequestFormatter().generateRequest(transferId,
				new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
		ObjectMapper mapper = new ObjectMapper();
		JsonNode sent = mapper.readTree(request);
		assertEquals(transferId.toString(), sent.get("messageId").asText());
		// Compared as JSON trees, so the formatter may re-serialize the body with different
		// whitespace and the check still passes.
		assertEquals(mapper.readTree(body), sent.get("body"));

		PredixTimeSeriesServiceResponseHandler handler = new PredixTimeSeriesServiceResponseHandler();
		TransferStatus accepted = handler.handleResponse("{\"messageId\":\"" + transferId + "\",\"statusCode\":202}", "ts");
		assertEquals(transferId, accepted.getTransferUuid());
		assertEquals(202, accepted.getStatusCode());
		assertEquals(TransferStatus.State.SUCCESSFUL, accepted.getState());

		TransferStatus refused = handler.handleResponse("{\"messageId\":\"" + transferId + "\",\"statusCode\":400}", "ts");
		assertEquals(TransferStatus.State.FAILED, refused.getState());

		// An answer without messageId, or one that is not JSON at all, yields null rather than a
		// status or an exception.
		assertNull(handler.handleResponse("{\"statusCode\":202}", "ts"));
		assertNull(handler.handleResponse("not json", "ts"));
	}
}
