package com.ge.dspmicro.machineadapter.databus.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.databus.api.data.IDataComm;
import com.ge.dspmicro.machineadapter.databus.api.DatabusAdapterConstants;
import com.ge.dspmicro.machineadapter.databus.api.DatabusSubscription;
import com.ge.dspmicro.machinegateway.api.adapter.AbstractSubscriptionMachineAdapter;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscription;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscriptionListener;
import com.ge.dspmicro.machinegateway.api.adapter.IMachineAdapter;
import com.ge.dspmicro.machinegateway.api.adapter.ISubscriptionMachineAdapter;
import com.ge.dspmicro.machinegateway.api.adapter.MachineAdapterException;
import com.ge.dspmicro.machinegateway.api.adapter.MachineAdapterInfo;
import com.ge.dspmicro.machinegateway.api.adapter.MachineAdapterState;
import com.ge.dspmicro.machinegateway.types.PDataNode;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.security.metatype.MetaConfigurable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides an adapter between the Machine Gate data subscriptions against this adapter and the internal Databus.
 * <p>
 * Machine Gateway depends on subscription based adapters, while the Databus semantics do not require or need end user
 * subscriptions to the bus. Thus, this adapter acts as an intermediary and manages subscriptions to a single topic
 * tag in the Databus.
 * <p>
 * In addition, since the Machine Gateway also maintains internal data nodes tied directly to an adapter, this adapter
 * manages data nodes based on the overall Machine Gateway to Databus subscription for the adapter.
 * <p>
 * The Databus does not support direct data value reading. Therefore, any structures than rely on reading data values
 * from the data node are not compatible with this adapter.
 *
 */
@Component(name = DatabusAdapterConstants.SERVICE_PID, provide = {
    ISubscriptionMachineAdapter.class, IMachineAdapter.class }, designateFactory = DatabusAdapterImpl.Config.class, configurationPolicy = ConfigurationPolicy.require)
public class DatabusAdapterImpl extends AbstractSubscriptionMachineAdapter {

  public static final String PROPKEY_ADAPTER_NAME = "com.ge.dspmicro.machineadapter.databus.name";
  public static final String PROPKEY_ADAPTER_DESC = "com.ge.dspmicro.machineadapter.databus.description";
  public static final String PROPKEY_DATABUS_SUBSCRIPTIONS = "com.ge.dspmicro.machineadapter.databus.subscriptions";

  private static Logger _logger = LoggerFactory.getLogger(DatabusAdapterImpl.class);
  private static final DatabusResources _resources = DatabusResources.getInstance();

  private Config config;
  private UUID adapterId = UUID.randomUUID();
  private SubscriptionStore subscriptions = new SubscriptionStore();
  private IDataComm dataComm;
  private MachineAdapterInfo info;

  /**
   * Activates the adapter using the given context
   *
   * @param ctx
   */
  @Activate
  public void activate(ComponentContext ctx) {
    Dictionary<String, Object> props = ctx.getProperties();
    // Missing keys fall back to the Config defaults, so an empty configuration yields no
    // subscriptions.
    config = MetaConfigurable.createConfigurable(Config.class, props, true);
    info = new MachineAdapterInfo(config.adapterName(), DatabusAdapterConstants.ADAPTER_TYPE,
        config.adapterDescription(), ctx.getBundleContext().getBundle().getVersion().toString());
    // Runs after info is built; dataComm must already be injected, since each new subscription
    // registers on the Databus at once.
    createSubscriptions(config.databusSubscriptions());
  }

  @Deactivate
  public void deactivate() {
    // Undoes the Databus registrations and clears the store; listeners are not told.
    for (IDataSubscription sub : subscriptions.getAll()) {
      if (sub instanceof DatabusSubscription) dataComm.unsubscribeData((DatabusSubscription) sub);
    }
    subscriptions.deleteAll();
  }

  /**
   * Rebuilds subscriptions based on the names passed in
   *
   * @param subscriptionNames
   */
  private void createSubscriptions(String[] subscriptionNames) {
    // The set gives fast membership checks; duplicate names in the array collapse, and the later
    // getByName check skips repeats when adding.
    Set<String> newSubscriptionNames = new HashSet<>(Arrays.asList(subscriptionNames));
    // Copied because removeByName changes the store's key set, which the unmodifiable view
    // reflects while this loop runs.
    List<String> existingSubscriptionNames = new ArrayList<>(this.subscriptions.getAllNames());

    // First remove any subscriptions that are no longer configured.
    for (String existingSubName : existingSubscriptionNames) {
      if (!newSubscriptionNames.contains(existingSubName)) {
        if (_logger.isDebugEnabled()) _logger.debug("Removing previous subscription " + existingSubName);
        IDataSubscription subscriptionToDelete = subscriptions.removeByName(existingSubName);
        // Listeners hear of the deletion, but unlike removeDataSubscription this path does not
        // call dataComm.unsubscribeData.
        if (subscriptionToDelete instanceof DatabusSubscription) ((DatabusSubscription) subscriptionToDelete).delete();
      }
    }

    // Then add subscriptions that do not exist yet.
    for (String subscriptionName : subscriptionNames) {
      // Blank entries are skipped; an empty default value may arrive as a single empty name.
      if (subscriptionName.isEmpty()) continue;

      if (subscriptions.getByName(subscriptionName) != null) {
        if (_logger.isDebugEnabled()) _logger.debug("Skipped adding subscription " + subscriptionName + " as it already exists");
        continue;
      }

      // Create a new subscription based on topic
      PDataNode node = new PDataNode(this.getId(), subscriptionName);
      DatabusSubscription sub = new DatabusSubscription(this, subscriptionName, node);
      // Declared to throw MachineAdapterException, but that only happens for non-Databus types,
      // which cannot occur here.
      addDataSubscription(sub);
    }

  }

  ////////////////////////////////////////////////////////////////////////////
  // ISubscriptionMachineAdapter methods
  ////////////////////////////////////////////////////////////////////////////

  /**
   * {@inheritDoc}
   */
  @Override
  public List<IDataSubscription> getSubscriptions() {
    return new ArrayList<>(subscriptions.getAll());
  }

  /**
   * {@inheritDoc}}
   * <p>
   * Only accepts IDataSubscription of class DatabusSubscription.
   *
   */
  @Override
  public UUID addDataSubscription(IDataSubscription subscription) throws MachineAdapterException {
    if (subscription == null) {
      throw new IllegalArgumentException(_resources.getString("DatabusAdapterImpl.null_subscription_argument"));
    }
    if (!(subscription instanceof DatabusSubscription)) {
      throw new MachineAdapterException(_resources.getString("DatabusAdapterImpl.invalid_subscription_type",
          DatabusSubscription.class.getName()));
    }

    if (_logger.isDebugEnabled()) _logger.debug("Adding new subscription named " + subscription.getName());

    // The boolean result is ignored: a duplicate name or ID is not stored but still subscribes to
    // the Databus below.
    subscriptions.add(subscription);

    // Add to the databus internal data comm
    dataComm.subscribeData(new String[] { subscription.getSubscriptionNodes().get(0).getName() }, (DatabusSubscription) subscription);

    return subscription.getId();
  }

  @Override
  public void removeDataSubscription(UUID subscriptionId) {
    // Unknown IDs return null and make this a silent no-op.
    IDataSubscription sub = subscriptions.removeById(subscriptionId);

    if (sub instanceof DatabusSubscription) {
      DatabusSubscription databusSub = (DatabusSubscription) sub;
      databusSub.delete(); // notify listeners of the deletion
      dataComm.unsubscribeData(databusSub); // remove from the databus subscription
    }

  }

  @Override
  public IDataSubscription getDataSubscription(UUID subscriptionId) {
    return subscriptions.getById(subscriptionId);
  }

  @Override
  public void addDataSubscriptionListener(UUID dataSubscriptionId, IDataSubscriptionListener listener) throws MachineAdapterException {

    IDataSubscription sub = subscriptions.getById(dataSubscriptionId);
    if (sub == null) {
      // Message arguments fill placeholders {0} and {1} of the bundle text.
      throw new MachineAdapterException(_resources.getString("DatabusAdapterImpl.subscription_not_found_by", "subscription id", dataSubscriptionId));
    }
    sub.addDataSubscriptionListener(listener);
  }

  @Override
  public void removeDataSubscriptionListener(UUID dataSubscriptionId, IDataSubscriptionListener listener) {
    IDataSubscription sub = subscriptions.getById(dataSubscriptionId);
    // An unknown ID is ignored rather than reported, unlike addDataSubscriptionListener.
    if (sub == null) {
      // not valid
      return;
    }

    sub.removeDataSubscriptionListener(listener);
  }

  @Override
  public UUID getId() {
    return adapterId;
  }

  @Override
  public MachineAdapterInfo getInfo() {
    return info;
  }

  @Override
  public List<PDataNode> getNodes() {
    Collection<IDataSubscription> allSubscriptions = subscriptions.getAll();
    // A set so a node shared by several subscriptions is listed once, relying on PDataNode
    // equality.
    Set<PDataNode> nodes = new HashSet<>();
    for (IDataSubscription sub : allSubscriptions) {
      nodes.addAll(sub.getSubscriptionNodes());
    }
    return new ArrayList<>(nodes);
  }

  @Override
  public MachineAdapterState getState() {
    // Always Started regardless of activation or Databus availability.
    return MachineAdapterState.Started;
  }

  ////////////////////////////////////////////////////////////////////////////
  // IMachineAdapter methods
  ////////////////////////////////////////////////////////////////////////////

  /**
   * No operation, throws an exception
   */
  @Override
  public PDataValue readData(UUID nodeId) throws MachineAdapterException {
    // The Databus has no direct reads; values arrive only through subscriptions.
    throw new MachineAdapterException(_resources.getString("DatabusAdapterImpl.operation_not_supported", "readData"));
  }

  @Override
  public void writeData(UUID nodeId, PDataValue value) throws MachineAdapterException {
    throw new MachineAdapterException(_resources.getString("DatabusAdapterImpl.operation_not_supported", "writeData"));
  }

  // Mandatory static reference, so the component activates only after this is set.
  @Reference
  public void setDataComm(IDataComm service) {
    this.dataComm = service;
  }

  @Meta.OCD(name = "%component.name", localization = "OSGI-INF/l10n/bundle")

  interface Config {

    @Meta.AD(name = "%adapterName.name", description = "%adapterName.description", id = PROPKEY_ADAPTER_NAME, required = false, deflt = "Databus Machine Adapter")
    String adapterName();

    @Meta.AD(name = "%adapterDescription.name", description = "%adapterDescription.description", id = PROPKEY_ADAPTER_DESC, required = false, deflt = "")
    String adapterDescription();

    /**
     * Each name becomes a Databus topic subscription; names dropped from a later configuration are
     * removed.
     */
    @Meta.AD(name = "%databusSubscriptions.name", description = "%databusSubscriptions.description", id = PROPKEY_DATABUS_SUBSCRIPTIONS, required = false, deflt = "")
    String[] databusSubscriptions();

  }
}
