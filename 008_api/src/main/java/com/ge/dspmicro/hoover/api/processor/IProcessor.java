/*
 * Declares a processor contract: an implementation receives a subscription id, a batch of
 * transferable values and an ITransferData target, and signals failure by throwing
 * ProcessorException.
 */
package com.ge.dspmicro.hoover.api.processor;

import com.ge.dspmicro.hoover.api.spillway.ITransferData;
import com.ge.dspmicro.machinegateway.types.ITransferable;

import java.util.List;
import java.util.Map;

public interface IProcessor {
    @Deprecated
    public void processValues(final String subscriptionId, final List<ITransferable> dataList, final ITransferData spillway) throws ProcessorException;

    /**
     * Preferred overload that also passes the subscription's properties map, which the deprecated
     * form lacks.
     */
    public void processValues(final String subscriptionId, final Map<String, String> subscriptionProperties, final List<ITransferable> dataList, final ITransferData spillway) throws ProcessorException;
}
