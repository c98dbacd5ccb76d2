/*
 * Checks that a PDataNode's node id depends on both the adapter UUID and the node name. Equal
 * pairs collapse to one id and one set entry, and a change to either part gives a distinct node.
 */
package com.ge.dspmicro.machinegateway.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import org.junit.Test;

public class PDataNodeTest {

	@Test
	public void nodeIsIdentifiedByAdapterAndName() {
		UUID adapter = UUID.randomUUID();
		PDataNode a = new PDataNode(adapter, "temp_1");
		PDataNode same = new PDataNode(adapter, "temp_1");

		assertEquals(a.getNodeId(), same.getNodeId());
		// A set of size 1 shows that equals and hashCode treat two nodes built from the same pair
		// as the same node.
		assertEquals(1, new HashSet<>(Arrays.asList(a, same)).size());

		PDataNode otherName = new PDataNode(adapter, "temp_2");
		PDataNode otherAdapter = new PDataNode(UUID.randomUUID(), "temp_1");
		assertEquals(3, new HashSet<>(Arrays.asList(a, otherName, otherAdapter)).size());
		assertNotEquals(a.getNodeId(), otherName.getNodeId());
		assertNotEquals(a.getNodeId(), otherAdapter.getNodeId());
	}
}
