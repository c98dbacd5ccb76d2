package com.ge.dspmicro.machinegateway.api.adapter;

import com.ge.dspmicro.machinegateway.api.util.Messages;
import com.ge.dspmicro.machinegateway.types.PDataNode;
import com.ge.dspmicro.machinegateway.types.PDataValue;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Class that an adapter implementation extends as a convenience. This class provides an implementation for functionality common to most machine adapters. An example would be a read/write adapter that has a single read/write value node.
 *
 */
public abstract class AbstractMachineAdapter implements IMachineAdapter {
	protected PDataNode node;
	
	/**
	 * Used to indicate the current machine adapter state
	 */
	protected MachineAdapterState state;

	/**
	 * Class constructor when creating an adapter with a single value node
	 * @param dataNodeName Name of the value node
	 */
	public AbstractMachineAdapter(String dataNodeName) {
		// getId() runs here, before any subclass constructor body, so an override must not rely on
		// fields the subclass sets in its constructor.
		node = new PDataNode(getId(), dataNodeName);
		// Every adapter starts as NotStarted; subclasses advance the state themselves.
		state = MachineAdapterState.NotStarted;
	}
	
	/**
	 * {@link com.ge.dspmicro.machinegateway.api.adapter.IMachineAdapter#getNodes() getNodes} interface implementation
	 */
	@Override
	public List<PDataNode> getNodes() {
		// Always exactly one node, in a list that cannot be modified.
		return Collections.singletonList(node);
	}

	/**
	 * {@link com.ge.dspmicro.machinegateway.api.adapter.IMachineAdapter#getState() getState} interface implementation
	 */
	@Override
	public MachineAdapterState getState() {
		return state;
	}

	/**
	 * {@link com.ge.dspmicro.machinegateway.api.adapter.IMachineAdapter#readData(UUID)} interface implementation
	 * @throws MachineAdapterException if read fails due to non-critical issues
	 */
	@Override
	public PDataValue readData(UUID nodeId) throws MachineAdapterException {
		// Objects.equals lets a null nodeId fall through to the exception instead of throwing
		// NullPointerException, unless the node's own id is also null.
		if(Objects.equals(nodeId, node.getNodeId())) {
			return readData();
		} else {
			// The text is the localized message with the rejected id appended.
			throw new MachineAdapterException(Messages.getInstance().getString("AbstractMachineAdapter.unknown_node_id") + nodeId);
		}
	}

	/**
	 * {@link com.ge.dspmicro.machinegateway.api.adapter.IMachineAdapter#writeData(UUID, PDataValue) writeData} interface implementation
	 * @throws MachineAdapterException If the write fails due to non-critical issues
	 */
	@Override
	public void writeData(UUID nodeId, PDataValue value) throws MachineAdapterException {
		if(Objects.equals(nodeId, node.getNodeId())) {
			// Dispatches to the subclass's single-node overload once the id matches.
			writeData(value);
		} else {
			throw new MachineAdapterException("Unknown nodeId " + nodeId);
		}
	}

	/**
	 * Implement the logic to read data. 
	 * @return Read value
	 * @throws MachineAdapterException if read fails due to non-critical issues
	 */
	protected abstract PDataValue readData() throws MachineAdapterException;

	/**
	 * Implement the logic to write value. 
	 * @param dataToWrite value to be written
	 * @throws MachineAdapterException if write fails due to non-critical issues
	 */
	protected abstract void writeData(PDataValue dataToWrite) throws MachineAdapterException;
}
