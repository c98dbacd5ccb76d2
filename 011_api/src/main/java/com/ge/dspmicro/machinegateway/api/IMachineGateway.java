/*
 * Gateway contract: lists adapters and their data nodes, reads and writes node values by UUID, and
 * adds or removes subscription listeners by adapter type. Failures surface as
 * MachineGatewayException, which is unchecked.
 */
package com.ge.dspmicro.machinegateway.api;

import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscriptionListener;
import com.ge.dspmicro.machinegateway.api.adapter.IMachineAdapter;
import com.ge.dspmicro.machinegateway.types.PDataNode;
import com.ge.dspmicro.machinegateway.types.PDataValue;

import java.util.List;
import java.util.UUID;

public interface IMachineGateway {
	public List<IMachineAdapter> getMachineAdapters();
	public List<PDataNode> getDataNodes();
	public PDataValue readData(UUID dataId) throws MachineGatewayException;
	public void writeData(UUID dataId, PDataValue value) throws MachineGatewayException;
	public void addDataSubscriptionListener(List<String> adapterTypes, IDataSubscriptionListener listener) throws MachineGatewayException;
	public void removeDataSubscriptionListener(List<String> adapterTypes, IDataSubscriptionListener listener) throws MachineGatewayException;
}
