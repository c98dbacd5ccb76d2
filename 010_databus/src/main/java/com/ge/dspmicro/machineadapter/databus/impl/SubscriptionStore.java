package com.ge.dspmicro.machineadapter.databus.impl;

import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscription;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Represents a wrapper class to store the relationship between IDataSubscription with their IDs and names
 *
 */
public class SubscriptionStore {

  /**
   * Both maps must hold the same subscriptions; every add and remove updates both together.
   */
  private Map<String, IDataSubscription> nameMap = new HashMap<>();
  private Map<UUID, IDataSubscription> idMap = new HashMap<>();

  /**
   * Returns the subscription associated with the given ID
   * @param subscriptionId
   * @return The subscription, or null
   */
  public IDataSubscription getById(UUID subscriptionId) {
    return idMap.get(subscriptionId);
  }

  /**
   * Returns the subscription associated with the given name
   * @param subscriptionName
   * @return The subscription, or null
   */
  public IDataSubscription getByName(String subscriptionName) {
    return nameMap.get(subscriptionName);
  }

  /**
   * Adds a single subscription, if the ID or name is not in the map.
   * @param subscription
   * @return True if the subscription was added, or false if a subscription with the name or ID already exists
   */
  public boolean add(IDataSubscription subscription) {
    // Rejects a clash on either key, so one subscription can never replace another in only one
    // map.
    if (nameMap.containsKey(subscription.getName()) || idMap.containsKey(subscription.getId())) {
      return false;
    }
    nameMap.put(subscription.getName(), subscription);
    idMap.put(subscription.getId(), subscription);
    return true;
  }

  /**
   * Removes an existing subscription by the ID, if found.
   * @param subscriptionId
   * @return The removed subscription, or null
   */
  public IDataSubscription removeById(UUID subscriptionId) {
    IDataSubscription removedSubscription = idMap.remove(subscriptionId);
    if (removedSubscription != null) {
      // Removes by the stored subscription's current name, which stays consistent only while names
      // are not changed after adding.
      nameMap.remove(removedSubscription.getName());
    }
    return removedSubscription;
  }

  /**
   * Removes an existing subscription by the name, if found.
   * @param subscriptionName
   * @return The removed subscription, or null
   */
  public IDataSubscription removeByName(String subscriptionName) {
    IDataSubscription removedSubscription = nameMap.remove(subscriptionName);
    if (removedSubscription != null) {
      idMap.remove(removedSubscription.getId());
    }
    return removedSubscription;
  }

  public Set<String> getAllNames() {
    // Live read-only view; callers iterating while removing must copy it first.
    return Collections.unmodifiableSet(nameMap.keySet());
  }

  public Set<UUID> getAllIds() {
    return Collections.unmodifiableSet(idMap.keySet());
  }

  public Collection<IDataSubscription> getAll() {
    // Values come from idMap, in hash order, not insertion order.
    return Collections.unmodifiableCollection(idMap.values());
  }

  /**
   * Only forgets subscriptions; it neither notifies listeners nor unsubscribes them.
   */
  public void deleteAll() {

    idMap.clear();
    nameMap.clear();

  }
}
