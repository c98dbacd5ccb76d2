package com.ge.dspmicro.machinegateway.api.adapter;

import com.ge.dspmicro.machinegateway.types.PDataNode;

import java.util.List;
import java.util.UUID;

/**
 * Interface for data subscription
 *
 */
public interface IDataSubscription {

    /**
     * Interface fields are implicitly public static final. This value equals the initial value of
     * E2EPingMessage.PARAM_SUBSCRIPTION, which can be reassigned at run time.
     */
    public static final String PROPKEY_SUBSCRIPTION = "subscription";
    
    /**
     * Method to obtain a unique identifier associated with the subscription
     * @return Subscription identifier
     */
	public UUID getId();

	/**
	 * Method to obtain a name associated with this data subscription
	 * @return Subscription name
	 */
	public String getName();

	/**
	 * Method to obtain the update interval duration (in MS)
	 * @return Update interval duration (in MS)
	 */
	public int getUpdateInterval();
	
	/**
	 * Method to obtain a list of subscription nodes
	 * @return List of subscription nodes
	 */
	public List<PDataNode> getSubscriptionNodes();
	
	/**
	 * Adds a data subscription listener to a subscription
	 * @param listener that should be added
	 */
	public void addDataSubscriptionListener(IDataSubscriptionListener listener);
	/**
	 * Removes a data subscription listener from a subscription
	 * @param listener that should be removed
	 */
	public void removeDataSubscriptionListener(IDataSubscriptionListener listener);
	
	/**
	 * Returns all subscription listeners for this data subscription
	 * @return List of subscription listeners
	 */
	public List<IDataSubscriptionListener> getDataSubscriptionListeners();
}
