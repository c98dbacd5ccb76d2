package com.ge.dspmicro.machinegateway.types;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

/**
 * A data node of a machine adapter. A node is identified by its adapter and its name: two nodes
 * with the same adapter id and name are equal and have the same node id.
 */
public class PDataNode {

	private final UUID machineAdapterId;
	private final String name;
	private final UUID nodeId;

	/**
	 * @param machineAdapterId id of the adapter the node belongs to; may be null
	 * @param name name of the node
	 */
	public PDataNode(UUID machineAdapterId, String name) {
		this.machineAdapterId = machineAdapterId;
		this.name = name;
		// A name-based UUID of "adapterId/name", so the same pair gives the same id in every run.
		// A null adapter id becomes "null/name".
		this.nodeId = UUID.nameUUIDFromBytes((machineAdapterId + "/" + name).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @return the node id, derived from adapter id and name
	 */
	public UUID getNodeId() {
		return nodeId;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof PDataNode)) {
			return false;
		}
		PDataNode other = (PDataNode) obj;
		// Compares the same two fields the node id is derived from, so equal nodes have equal ids.
		return Objects.equals(machineAdapterId, other.machineAdapterId) && Objects.equals(name, other.name);
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, which keeps hash-based collections consistent.
		return Objects.hash(machineAdapterId, name);
	}

	@Override
	public String toString() {
		return "PDataNode [nodeId=" + nodeId + ", machineAdapterId=" + machineAdapterId + ", name=" + name + "]";
	}
}
