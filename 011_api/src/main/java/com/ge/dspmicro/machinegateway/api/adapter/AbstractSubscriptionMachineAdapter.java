package com.ge.dspmicro.machinegateway.api.adapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that an adapter implementation extends as a convenience.
 * This class provides an implementation of the subscription listener mechanism common to most subscription machine adapters.
 *
 */
public abstract class AbstractSubscriptionMachineAdapter implements ISubscriptionMachineAdapter {
    /**
     * Holds no nulls and no duplicates, and insertion order is notification order.
     */
    protected List<ISubscriptionAdapterListener> listenerList = new ArrayList<ISubscriptionAdapterListener>();


    /**
     * Default constructor
     */
    public AbstractSubscriptionMachineAdapter() {
    }

    /**
     * {@link ISubscriptionMachineAdapter#addSubscriptionAdapterListener(ISubscriptionAdapterListener)} interface implementation
     * @param listener to be added
     */
    @Override
    public void addSubscriptionAdapterListener(ISubscriptionAdapterListener listener) {
        // Null is ignored, and an already registered listener is not added again, so each listener
        // hears each event once.
        if (null != listener) {
            if (!listenerList.contains(listener)) {
                listenerList.add(listener);
            }
        }
    }

    /**
     * {@link ISubscriptionMachineAdapter#removeSubscriptionAdapterListener(ISubscriptionAdapterListener)} interface implementation
     * @param listener to be removed
     */
    @Override
    public void removeSubscriptionAdapterListener(ISubscriptionAdapterListener listener) {
        if (null != listener) {
            // Since add prevents duplicates, removing the first equal entry removes the listener
            // completely.
            listenerList.remove(listener);
        }
    }

    /**
     * Utility method to notify adapter listeners that subscription has been added
     * @param subscription that was added
     */
    public void subscriptionAddedNotify(IDataSubscription subscription) {
        // A listener must not add or remove listeners inside its callback, or the ArrayList
        // iterator throws ConcurrentModificationException. An exception from one listener also
        // skips the rest.
        for (ISubscriptionAdapterListener l : listenerList) {
            l.subscriptionAdded(subscription);
        }
    }

    /**
     * Utility method to notify adapter listeners that subscription has been removed
     * @param subscription that was removed
     */
    public void subscriptionRemovedNotify(IDataSubscription subscription) {
        for (ISubscriptionAdapterListener l : listenerList) {
            l.subscriptionRemoved(subscription);
        }
    }

}
