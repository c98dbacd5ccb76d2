/*
 * Publishes a data stream to the databus, as a factory component with one instance per
 * configuration. transfer reads the whole stream on the caller's thread and picks a topic. It then
 * publishes through IDataComm, either as raw bytes or as deserialized PData values. After that it
 * queues a TransferStatus for every registered callback on a cached thread pool. activate builds
 * the configuration and the pool, then joins or creates the shared DatabusRiverPing route;
 * deactivate leaves that route and stops the pool. A null stream is the only failure thrown; read
 * and publish failures are reported through the callbacks.
 */
package com.ge.dspmicro.databusriver.send.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.databus.api.data.IDataComm;
import com.ge.dspmicro.databus.api.data.internal.IDataCommInternal;
import com.ge.dspmicro.databusriver.send.api.IDatabusRiverConfig;
import com.ge.dspmicro.databusriver.send.api.IDatabusRiverSend;
import com.ge.dspmicro.databusriver.send.api.IPingConstants;
import com.ge.dspmicro.databusriver.send.api.TransferStatus;
import com.ge.dspmicro.machinegateway.types.PDataUtil;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.river.api.IRiverSend;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.validateroute.api.IValidateRoute;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Databus river implementation class.
 * 
 */
@Component(name = IDatabusRiverSend.SERVICE_PID, 
           provide = { IDatabusRiverSend.class, IRiverSend.class }, 
		   designateFactory = DatabusRiverSendImpl.DatabusRiverConfiguration.class, 
		   configurationPolicy = ConfigurationPolicy.require)
public class DatabusRiverSendImpl implements IDatabusRiverSend, IRiverSend {
	// Status codes passed to TransferStatus, where any value of zero or more means success.
	private static final int TRANSFER_FAILURE = -1;
	private static final int TRANSFER_SUCCESS = 1;

	protected static Logger _logger = LoggerFactory.getLogger(DatabusRiverSendImpl.class);
	private static DatabusRiverResources _resources = DatabusRiverResources.getInstance();

	// Created in activate and stopped with shutdownNow in deactivate. Only status notifications
	// run on it; publishing runs on the caller's thread.
	private ExecutorService threadPool;
	private DatabusRiverConfigImpl databusRiverConfig;
	// Besides the synchronized wrapper, every add, remove and iteration also locks the set itself,
	// since iterating a synchronized set needs that manual lock.
	private Set<IRiverStatusCallback> callbacks = Collections.synchronizedSet(new HashSet<IRiverStatusCallback>());
	// Set only by addValidateRoute when a route named SENDER_ROUTE_NAME appears, and cleared when
	// such a route goes away.
	private IValidateRoute databusRiverSenderRoute;
	// Static, so that all river instances in this class loader serialize the lookup-or-create of
	// the ping route. Without it, two rivers activating together could each create their own
	// DatabusRiverPing.
	private static Object validateRouteLock = new Object();
	
	// Null before setDataComm or after unsetDataComm. sendData then takes the non-internal branch,
	// throws NullPointerException, and reports a failure status.
	private IDataComm dataComm;

	/**
	 * Metadata OCD.
	 */
	@Meta.OCD(name = "%databusRiverSend.name", localization = "OSGI-INF/l10n/bundle")
	interface DatabusRiverConfiguration {
		/**
		 * Required, with an empty default; DatabusRiverConfigImpl rejects an empty value by
		 * throwing RiverException.
		 */
		@Meta.AD(name = "%riverName.name", 
		    description = "%riverName.description", 
            id = IDatabusRiverConfig.PROPKEY_RIVER_NAME,
		    required = true, deflt = "")
		String riverName();

		/**
		 * Optional; an empty value makes the default topic equal to the river name.
		 */
		@Meta.AD(name = "%defaulttopic.name",
				description = "%defaulttopic.description", 
				id = IDatabusRiverConfig.PROPKEY_DATABUS_DEFAULT_TOPIC, 
				required = false, deflt = "")
		String defaultTopic();
	}

	/**
	 * Activator method.
	 * 
	 * @param ctx The component context.
	 */
	@Activate
	public void activate(ComponentContext ctx) {
		Dictionary<String, Object> origDictionary = ctx.getProperties();

		if (origDictionary != null) {
			// An empty river name throws here, which aborts activation before the pool is created
			// or the ping route is joined.
			databusRiverConfig = new DatabusRiverConfigImpl(origDictionary);	
			threadPool = Executors.newCachedThreadPool();
			
			// Register databus river with the ping service
			registerPingService(ctx);
		} else {
			String message = _resources.getString("DatabusRiverSendImpl.config.read.fail");
			_logger.error(message);
			throw new RiverException(message);
		}
	}

	/**
	 * Deactivates the databus river.
	 * 
	 * @param ctx The component context.
	 */
	@Deactivate
	public void deactivate(ComponentContext ctx) {
		try {
			// Uses the same scan as registerPingService: the route is found by name, cast to
			// DatabusRiverPing, and this river is removed from it. The service itself stays
			// registered.
			ServiceReference<IValidateRoute>[] pingServices = (ServiceReference<IValidateRoute>[]) ctx
					.getBundleContext()
					.getAllServiceReferences(IValidateRoute.class.getName(), null);

			if (pingServices != null) {
				for (ServiceReference<IValidateRoute> route : pingServices) {
					IValidateRoute service = ctx.getBundleContext().getService(route);

					if (service != null && IPingConstants.SENDER_ROUTE_NAME.equals(service.getRouteName())) {
						((DatabusRiverPing) service).removeDatabusRiverSend(this);
						break;
					}
				}
			}
		} catch (InvalidSyntaxException e) {
			/** ignore */
		}

		if (threadPool != null) {
			// shutdownNow interrupts running notifications and drops queued ones, so statuses
			// still pending at deactivation may never reach callbacks.
			threadPool.shutdownNow();
		}

		// From here on getRiverName returns null.
		databusRiverConfig = null;
	}

	private void registerPingService(ComponentContext ctx) {
		synchronized (validateRouteLock) {
			boolean pingServiceAvailable = false;

			// Check to see if an OSGI ping service is already registered with this name
			try {
				// Every IValidateRoute in the framework is scanned, and the first one reporting
				// SENDER_ROUTE_NAME is treated as the shared ping route.
				ServiceReference<IValidateRoute>[] pingServices = (ServiceReference<IValidateRoute>[]) ctx
						.getBundleContext().getAllServiceReferences(IValidateRoute.class.getName(), null);

				if (pingServices != null) {
					for (ServiceReference<IValidateRoute> route : pingServices) {
						IValidateRoute service = ctx.getBundleContext().getService(route);

						if (service != null && IPingConstants.SENDER_ROUTE_NAME.equals(service.getRouteName())) {
							// Add self to the ping service
							((DatabusRiverPing) service).addDatabusRiverSend(this);
							pingServiceAvailable = true;
							break;
						}
					}
				}

				// For example, the first river to activate creates and registers the ping route. A
				// later river finds it by route name and only adds itself.
				if (!pingServiceAvailable) {
					// create a new ping service if one does not exist
					DatabusRiverPing pingService = new DatabusRiverPing();
					// add self to the ping service
					pingService.addDatabusRiverSend(this);
					// register the IValidateRoute and IRiverStatusCallback route
					ctx.getBundleContext().registerService(IValidateRoute.class, pingService, null);
					// This registration lets each river's addRiverStatusCallback pick up the ping
					// route, so the ping hears the status of its own transfers.
					ctx.getBundleContext().registerService(IRiverStatusCallback.class, pingService, null);
				}
			} catch (InvalidSyntaxException e) {
				/** ignore */
			}
		}
	}

	@Override
	public IDatabusRiverConfig getRiverConfig() {
		return this.databusRiverConfig;
	}	
	
	/**
	 * Gets the PDataValues from the data input stream and sends it over the specified destination.
	 * 
	 * @param transferId The transfer message UUID.
	 * @param topic The destination topic. 
	 * @param stream The data input stream.
	 */
	private void sendData(UUID transferId, String topic, InputStream stream) {
		try {
			// The whole stream is buffered in memory first. An empty or null stream throws here,
			// and the catch below turns that into a failure status.
			byte[] data = getStreamData(stream);
			if(data == null || data.length == 0) {
				String message = _resources.getString("DatabusRiverSendImpl.no.data.to.send", transferId.toString());
				_logger.error(message);
				throw new RiverException(message);
			}
			if (_logger.isDebugEnabled()) {
				// new String(data) decodes with the platform default charset; this is used only
				// for the log line.
				_logger.debug("Databus message UUID: " + transferId + " Topic: " + topic + " Message: " + new String(data));
			}
			// An IDataCommInternal receives the raw bytes. Any other IDataComm requires the bytes
			// to be serialized PData, and a deserialization error becomes a failure status.
			if (dataComm instanceof IDataCommInternal) {
				// Use publishData to publish bytes
				((IDataCommInternal)dataComm).publishData(topic, data);
			} else {
				// Deserialize and send as PData.
				List<PDataValue> values = PDataUtil.deserializeDataValue(new ByteArrayInputStream(data));
				dataComm.publishData(topic, values);
			}
			String message = _resources.getString("DatabusRiverSendImpl.transfer.completed");
			// Success is queued only after publishData returns without throwing.
			deliveryComplete(transferId, TRANSFER_SUCCESS, message);
		} catch (Exception e) {
			// Every exception, including runtime ones, is reported as TRANSFER_FAILURE with its
			// message and is not rethrown to transfer's caller.
			String message = _resources.getString("DatabusRiverSendImpl.transfer.failed", e.getMessage());
			deliveryComplete(transferId, TRANSFER_FAILURE, message);
		}

	}	
	
	private byte[] getStreamData(InputStream is) throws IOException {
		if (is == null) {
			return new byte[0];
		}
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Reads in 16 KB chunks until read returns -1, so the call blocks until the stream ends.
		byte[] data = new byte[16384];
		int nRead;
		while ((nRead = is.read(data, 0, data.length)) != -1) {
			buffer.write(data, 0, nRead);
		}

		buffer.flush();
		return buffer.toByteArray();
	}

	@Reference(type = '*')
	public void addRiverStatusCallback(IRiverStatusCallback callback) {
		if (_logger.isDebugEnabled()) {
			_logger.debug(_resources.getString("DatabusRiverSendImpl.callback.added"));
		}

		// Locks the same monitor NotificationTask holds while iterating, so adding a callback
		// waits for any notification in progress.
		synchronized (callbacks) {
			callbacks.add(callback);
		}
	}

	public void removeRiverStatusCallback(IRiverStatusCallback callback) {
		if (_logger.isDebugEnabled()) {
			_logger.debug(_resources.getString("DatabusRiverSendImpl.callback.removed"));
		}

		synchronized (callbacks) {
			callbacks.remove(callback);
		}
	}

	@Reference(type = '*')
	public void addValidateRoute(IValidateRoute validateRoute) {
		// Routes with other names are ignored. Removing any route with this name clears the field,
		// even if it is not the instance stored.
		if (IPingConstants.SENDER_ROUTE_NAME.equals(validateRoute.getRouteName())) {
			databusRiverSenderRoute = validateRoute;
		}
	}

	public void removeValidateRoute(IValidateRoute validateRoute) {
		if (IPingConstants.SENDER_ROUTE_NAME.equals(validateRoute.getRouteName())) {
			databusRiverSenderRoute = null;
		}
	}

	@Override
	public UUID getRiverId() {
		return null;
	}

	@Override
	public String getRiverName() {
		// Null before activation and after deactivation, since the configuration is cleared then.
		return (databusRiverConfig == null) ? null : databusRiverConfig.getName();
	}

	@Override
	public IValidateRoute getValidateRoute() {
		return databusRiverSenderRoute;
	}

	@Override
	public UUID transfer(InputStream data, Map<String, String> properties) {
		// printing properties for debug
		debugPrintProperties(properties);

		// Only a null stream is rejected synchronously, with RiverException wrapping
		// IllegalArgumentException.
		if (data == null) {
			String message = _resources.getString("DatabusRiverSendRequest.stream.null");
			_logger.error(message);
			throw new RiverException(new IllegalArgumentException(message));
		}
		
		// This UUID is both the returned id and the id in the later TransferStatus;
		// DatabusRiverPing uses it to match pongs.
		UUID transferId = UUID.randomUUID();

		// Publishing completes before this returns, but callbacks may already be running on the
		// pool when the id is handed back.
		sendData(transferId, getTopic(properties), data);

		return transferId;
	}

	private String getTopic(Map<String, String> properties) {
		String topic = null;
		if (properties != null) {
			// The "subscription" property chooses the topic; for example, {subscription=temp}
			// gives "temp", while null or {} gives the configured default, which is the river name
			// if none was set.
			topic = properties.get(IDatabusRiverSend.PROPKEY_SUBSCRIPTION);
		}
		if (topic == null || topic.length() == 0) {
			topic = databusRiverConfig.getDefaultTopic();
		}
		return topic;
	}
	
	private void debugPrintProperties(Map<String, String> properties) {
		if (_logger.isDebugEnabled()) {
			String debugPrint = "\nTransfer request properties: ";

			if (properties == null) {
				debugPrint += "null";
			} else {
				for (String key : properties.keySet()) {
					debugPrint += "\n" + key + "=" + properties.get(key);
				}
			}

			_logger.debug(debugPrint);
		}
	}
	
 	@Reference
    public void setDataComm(IDataComm dataComm) {
        this.dataComm = dataComm;
    }

 	public void unsetDataComm(IDataComm dataComm) {
        this.dataComm = null;
    }	
	
	/**
	 * Sets on the thread pool the callback call.
     *
	 * @param transferId The transfer UUID.
	 * @param success Success or failure of the delivery.
	 * @param message The delivery message.
	 */
	public void deliveryComplete(UUID transferId, int success, String message) {
		if (_logger.isDebugEnabled()) {
			_logger.debug("Message delivered for transferId " + transferId);
		}

		// A null id is logged and dropped, with no callback notified.
		if (transferId == null) {
			_logger.error(_resources.getString("DatabusClientTask.callback.completed.error"));
			return;
		}

		// The task holds the live callbacks set, not a copy, and the river name as it is at this
		// moment.
		NotificationTask task = new NotificationTask(callbacks, transferId, success, message, this.getRiverName());

		// Callbacks run on the pool, so a callback can see the status before transfer has returned
		// its id; DatabusRiverPing holds its map's lock across transfer and storing the id.
		threadPool.submit(task);
	}

 	/**
 	 * Implements the databus callbacks notification.
 	 * 
 	 *
 	 */
 	static class NotificationTask implements Runnable {
 		private Set<IRiverStatusCallback> callbacks;
 		private UUID transferId;
		private String riverName;
 		private int status;
 		private String message;
 		
 		/**
 		 * Constructor;.
 		 * 
 		 * @param callbacks The list of callback classes.
 		 * @param transferId The transfer message UUID.
 		 * @param status The delivery status.
 		 * @param message The delivery information message.
 		 * @param riverName The river name.
 		 */
 		public NotificationTask(Set<IRiverStatusCallback> callbacks, UUID transferId, int status, String message, String riverName) {
 			this.transferId  = transferId;
 			this.riverName   = riverName;
 			this.callbacks   = callbacks;
 			this.status      = status;
 			this.message     = message;
 		}
 		
 		@Override
 		public void run() {
 			try {
 				// The status is built on the pool thread from the values captured when the task
 				// was created.
 				TransferStatus transferStatus = new TransferStatus(transferId, riverName, status, message);
 				// notify callbacks
 				synchronized (callbacks) {
 					// The set's lock is held while each callback runs, so a slow callback delays
 					// the rest and blocks add and remove. An exception from one callback ends the
 					// loop, and the remaining callbacks are not notified.
 					for(IRiverStatusCallback callback : callbacks) {
 						callback.transferStatusChange(transferStatus);
 					}
 				}
 			} catch(Exception e) {
 				_logger.error(_resources.getString("DatabusClientTask.callback.completed.error"), e);
 			}
 		}
 	}
 	
}
