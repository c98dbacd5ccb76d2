package com.ge.dspmicro.machinegateway.types;

import java.util.UUID;

/**
 * A data value of a node. {@link PDataUtil} turns lists of values into bytes and back.
 */
public class PDataValue implements ITransferable {

	private UUID nodeId;
	private PDataCategory category;

	/**
	 * A value tied to no node.
	 */
	public PDataValue() {
		// Delegates with a null node id; the category also stays null, which getCategory reports
		// as plain machine data.
		this(null);
	}

	/**
	 * @param nodeId id of the node the value belongs to; may be null
	 */
	public PDataValue(UUID nodeId) {
		this.nodeId = nodeId;
	}

	public UUID getNodeId() {
		return nodeId;
	}

	/**
	 * @return the category, or null for plain machine data
	 */
	public PDataCategory getCategory() {
		return category;
	}

	/**
	 * Null is allowed and reads back as plain machine data.
	 */
	public void setCategory(PDataCategory category) {
		this.category = category;
	}

	@Override
	public String toString() {
		return "PDataValue [nodeId=" + nodeId + ", category=" + category + "]";
	}
}
