package com.ge.dspmicro.machinegateway.api.adapter;

/**
 * Interface to be used notify listeners of the subscription addition and removal.
 *
 */
public interface ISubscriptionAdapterListener {
	
	/**
     * Called when the subscription is added to an adapter
     *
     * @param subscription that was added
     */
    void subscriptionAdded(IDataSubscription subscription);

    /**
     * Called when the subscription is removed from an adapter
     *
     * @param subscription that was removed
     */
    void subscriptionRemoved(IDataSubscription subscription);

}
