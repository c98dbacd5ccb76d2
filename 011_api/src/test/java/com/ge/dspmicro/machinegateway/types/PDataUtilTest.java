/*
 * Round-trips PDataValue lists through PDataUtil.serializeDataValue and deserializeDataValue. It
 * checks that each value's node id and category survive in input order, that an empty stream reads
 * as an empty list, and that foreign or truncated bytes raise IOException.
 */
package com.ge.dspmicro.machinegateway.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

public class PDataUtilTest {

	@Test
	public void valuesComeBackWithNodeAndCategory() throws IOException {
		// as the adapters make them: a value of a node, and as the OPC UA river pings: no node, PING
		PDataNode node = new PDataNode(UUID.randomUUID(), "temp_1");
		PDataValue nodeValue = new PDataValue(node.getNodeId());
		PDataValue ping = new PDataValue();
		ping.setCategory(PDataCategory.PING);

		byte[] bytes = PDataUtil.serializeDataValue(Arrays.asList(nodeValue, ping));
		List<PDataValue> read = PDataUtil.deserializeDataValue(new ByteArrayInputStream(bytes));

		assertEquals(2, read.size());
		assertEquals(node.getNodeId(), read.get(0).getNodeId());
		// A value built from a node id comes back with a null category, and the ping comes back
		// with a null node id, so neither field is filled in on read.
		assertNull(read.get(0).getCategory());
		assertNull(read.get(1).getNodeId());
		assertEquals(PDataCategory.PING, read.get(1).getCategory());
	}

	@Test
	public void emptyStreamIsNoValuesAndOtherBytesAreRejected() throws IOException {
		assertTrue(PDataUtil.deserializeDataValue(new ByteArrayInputStream(new byte[0])).isEmpty());

		byte[] whole = PDataUtil.serializeDataValue(Arrays.asList(new PDataValue(UUID.randomUUID())));
		// There are two bad inputs: plain text bytes, and a valid serialization cut three bytes
		// short. Reading must reject a truncated stream rather than return a partial list.
		byte[][] bad = { "Ping".getBytes(StandardCharsets.UTF_8), Arrays.copyOf(whole, whole.length - 3) };
		for (byte[] bytes : bad) {
			try {
				PDataUtil.deserializeDataValue(new ByteArrayInputStream(bytes));
				// This is reached only if no IOException was thrown; the message shows the bytes
				// that were wrongly accepted.
				fail("accepted " + Arrays.toString(bytes));
			} catch (IOException expected) {
			}
		}
	}
}
