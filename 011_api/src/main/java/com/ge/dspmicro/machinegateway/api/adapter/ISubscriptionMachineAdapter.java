package com.ge.dspmicro.machinegateway.api.adapter;

import java.util.List;
import java.util.UUID;

/**
 * This is the interface that all subscription based machine adapters must implement 
 *
 */
public interface ISubscriptionMachineAdapter extends IMachineAdapter  {

	/**
	 * Obtains a list of all current adapter subscriptions
	 * @return List of subscriptions
	 */
	public List<IDataSubscription> getSubscriptions();
	
	/**
	 * Adds data subscription to this adapter
	 * @param dataSubscriptionRequest subscription to be added
	 * @return unique identifier associated with the subscription
	 */
	public UUID addDataSubscription(IDataSubscription dataSubscriptionRequest) throws MachineAdapterException;
	
	/**
	 * Removes data subscription from this adapter
	 * @param dataSubscriptionUID of the subscription to be removed
	 */
	public void removeDataSubscription(UUID dataSubscriptionUID);
	
	/**
	 * Returns the subscription associated with the supplied identifier
	 * @param dataSubscriptionUID of the subscription to be returned
	 * @return subscription associated with the supplied identifier
	 */
	public IDataSubscription getDataSubscription(UUID dataSubscriptionUID);
	
	/**
	 * Allows subscription manager to add itself as a listener to the adapter for all subscription edits 
	 * @param listener to be added
	 */
	public void addSubscriptionAdapterListener(ISubscriptionAdapterListener listener);
	
	/**
	 * Allows subscription manager to remove itself as a listener to the adapter for all subscription edits 
	 * @param listener to be removed
	 */
	public void removeSubscriptionAdapterListener(ISubscriptionAdapterListener listener);
	
	
	/**
	 * Adds a subscription listener to the adapter which will be able to receive data updates. 
	 * @param dataSubscriptionUID ID of the subscription the listener should be registered with
	 * @param listener to be added
	 * @deprecated
	 */
	@Deprecated
	public void addDataSubscriptionListener(UUID dataSubscriptionUID, IDataSubscriptionListener listener) throws MachineAdapterException;	

	
	/**
	 * Removes a subscription listener from the adapter. 
	 * @deprecated
	 * @param listener to be removed
	 */
	@Deprecated
	public void removeDataSubscriptionListener(UUID dataSubscriptionUID, IDataSubscriptionListener listener);
}
