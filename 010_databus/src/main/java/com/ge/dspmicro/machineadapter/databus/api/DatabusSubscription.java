package com.ge.dspmicro.machineadapter.databus.api;

import com.ge.dspmicro.databus.api.data.IDataListener;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscription;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscriptionListener;
import com.ge.dspmicro.machinegateway.api.adapter.ISubscriptionMachineAdapter;
import com.ge.dspmicro.machinegateway.types.PDataNode;
import com.ge.dspmicro.machinegateway.types.PDataValue;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a data subscription against the Databus with a single data node to subscribe to topic-wise.
 * <p>
 * A subscription instance receives data from the Databus and publishes it to listeners of the subscription.
 */
public class DatabusSubscription implements IDataSubscription, IDataListener {

  private static Logger _logger = LoggerFactory.getLogger(DatabusSubscription.class);
  /**
   * Random per instance, so a subscription's ID never survives a restart; the store keys on it
   * together with the name.
   */
  private UUID uuid = UUID.randomUUID();
  private String subscriptionName;
  /**
   * Not synchronized; listeners added while dataReceived or delete iterates would throw
   * ConcurrentModificationException.
   */
  private List<IDataSubscriptionListener> listeners = new LinkedList<>();
  private PDataNode node;
  private ISubscriptionMachineAdapter sourceAdapter;

  /**
   * Creates a subscription against a particular data node for an adapter.
   *
   * @param adapter
   *          The adapter that owns the subscription
   * @param subscriptionName
   *          The name of the subscription
   * @param node
   *          The node whose data needs to be subscribed to.
   */
  public DatabusSubscription(ISubscriptionMachineAdapter adapter, String subscriptionName, PDataNode node) {
    this.sourceAdapter = adapter;
    this.node = node;
    this.subscriptionName = subscriptionName;
  }

  /**
   * Notifies the listeners that the subscription has been deleted
   */
  public void delete() {
    // Only notifies; it does not clear the listener list or unsubscribe from the Databus, which
    // the adapter does separately.
    for (IDataSubscriptionListener listener : listeners) {
      listener.onSubscriptionDelete(sourceAdapter, uuid);
    }
  }

  /**
   * Changes the internal data node
   */
  public void setDataNode(PDataNode node) {
    this.node = node;
  }

  @Override
  public UUID getId() {
    return uuid;
  }

  @Override
  public String getName() {
    return subscriptionName;
  }

  /**
   * Always 0, since data is pushed by the Databus rather than polled.
   */
  public int getUpdateInterval() {
    return 0;
  }

  @Override
  public List<PDataNode> getSubscriptionNodes() {
    // Always exactly one node; the adapter reads index 0 of this list as the Databus topic.
    return Collections.singletonList(node);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addDataSubscriptionListener(IDataSubscriptionListener listener) {
    listeners.add(listener);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void removeDataSubscriptionListener(IDataSubscriptionListener listener) {
    listeners.remove(listener);
  }

  /**
   * Read-only view backed by the live list, so later add or remove calls show through it.
   */
  public List<IDataSubscriptionListener> getDataSubscriptionListeners() {
    return Collections.unmodifiableList(listeners);
  }

  /**
   * Forwards data received from the Databus to all listeners of the subscription.
   */
  public void dataReceived(String topicTag, List<PDataValue> data) {
    if (_logger.isDebugEnabled()) {
      _logger.debug("Data received for topic " + topicTag + " on Databus. Publishing to all listeners");
    }
    for (IDataSubscriptionListener listener : listeners) {
      // Every update carries the single entry "subscription" mapped to this subscription's name,
      // whatever topic delivered it.
      listener.onDataUpdate(sourceAdapter, Collections.singletonMap("subscription", subscriptionName), data);
    }
  }

}
