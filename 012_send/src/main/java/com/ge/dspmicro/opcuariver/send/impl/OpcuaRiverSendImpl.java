/*
 * Delivers incoming river transfers to the OPC UA data manager whose name matches the configured
 * server name. Both transfer and the deprecated send build a list of PDataValue, either
 * deserialized from the stream or a single PING-category value. They hand that list to an
 * OpcuaClientTask on a cached thread pool, which calls createDataValue and reports one
 * TransferStatus to the registered status callbacks. The data manager map and callback set are
 * filled by service binding methods and read by the tasks. Activation also joins the shared OPC UA
 * ping route, creating and registering it if absent, and deactivation detaches from it.
 */
package com.ge.dspmicro.opcuariver.send.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.machinegateway.types.PDataCategory;
import com.ge.dspmicro.machinegateway.types.PDataUtil;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.opcua.server.api.IDataManager;
import com.ge.dspmicro.opcuariver.send.api.IOpcuaRiverConfig;
import com.ge.dspmicro.opcuariver.send.api.IOpcuaRiverSend;
import com.ge.dspmicro.opcuariver.send.api.OpcuaRiverSendRequest;
import com.ge.dspmicro.opcuariver.send.api.TransferStatus;
import com.ge.dspmicro.river.api.IRiverSend;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.validateroute.api.IValidateRoute;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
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
 * The component provides both sender interfaces, is created per factory configuration and cannot
 * start without one, so activate always expects properties.
 */
@Component(name = "com.ge.dspmicro.opcuariver.send", provide = {IOpcuaRiverSend.class,
		IRiverSend.class }, designateFactory = OpcuaRiverSendImpl.OpcuaRiverConfiguration.class, configurationPolicy = ConfigurationPolicy.require)
/**
 * This class represents the OPCUA River sender.
 * 
 * Each River Service is specific to a opcuaServerName. All the data from one 
 * service is handled by the OPCUA data manager of that server. The river instance is instantiated from 
 * its configuration.
 * 
 */
public class OpcuaRiverSendImpl implements IOpcuaRiverSend, IRiverSend {
	/** The logger. */
	protected static Logger _logger = LoggerFactory.getLogger(OpcuaRiverSendImpl.class);
	/** The Constant PROPKEY_SEND_TYPE. */
	protected static final String PROPKEY_SEND_TYPE = "sendType";
	
	/** The resources. */
	private static OpcuaRiverResources _resources = OpcuaRiverResources.getInstance();

	/** The thread pool. */
	private ExecutorService threadPool;
	
	/** The security utils. */
	private ISecurityUtils securityUtils;
	
	/** The opcua river config. */
	//Configuration
	private OpcuaRiverConfigImpl opcuaRiverConfig;
	
	/** The callbacks. */
	//Request status callback
	private HashSet<IRiverStatusCallback> callbacks = new HashSet<IRiverStatusCallback>();
	
	/** The OPCUA river sender route. */
	private IValidateRoute opcuaRiverSenderRoute;
	
	/** The opcua data manager. */
	private IDataManager opcuaDataManager;
	
	/** The opcua data manager map. */
	private Map<String, IDataManager> opcuaDataManagerMap = new HashMap<String, IDataManager>();
	
	/** The validate route lock. */
	private static Object validateRouteLock = new Object();
	


	/**
	 * Activate.
	 *
	 * @param ctx the ctx
	 */
	@Activate
	public void activate(ComponentContext ctx) {
		Dictionary<String, Object> origDictionary = ctx.getProperties();
		threadPool = Executors.newCachedThreadPool();

		// Without configuration properties the river has no name or server name, so activation
		// fails with a RiverException.
		if (origDictionary == null) {
			String message = _resources.getString("OpcuaRiverSendImpl.config.read.fail");
			_logger.error(message);
			throw new RiverException(message);
		}

		// Each property value is flattened with toString so the config only sees strings, for
		// example an Integer 5 becomes "5".
		Hashtable<String, String> riverProps = new Hashtable<String, String>();
		Enumeration<String> en = origDictionary.keys();
		while (en.hasMoreElements()) {
			String key = en.nextElement();
			riverProps.put(key, origDictionary.get(key).toString());
		}

		// The ping route is joined before the config is built, so the ping service may hold this
		// sender while getRiverName still returns null.
		registerPingService(ctx);
		opcuaRiverConfig = new OpcuaRiverConfigImpl(riverProps);
		// The matching data manager may not be bound yet; it stays null until addOpcuaDataManager
		// supplies one with the configured server name.
		opcuaDataManager = opcuaDataManagerMap.get(opcuaRiverConfig.getOpcuaServerName());
		// Fetch the servicePid from the ctx
		String servicePid = (String) ctx.getProperties().get("service.pid");
		// Ties this configuration's service.pid to this bundle's location, which needs
		// securityUtils to be bound before activation.
		securityUtils.bindConfigurationToBundle(servicePid, ctx.getBundleContext().getBundle().getLocation());
	}

	/**
	 * Deactivate
	 * 
	 * @param ctx
	 */
	@Deactivate
	public void deactivate(ComponentContext ctx) {
		// Tasks already built share this same set, so clearing it also empties the listener set
		// they notify.
		if (callbacks != null) {
			callbacks.clear();
		}

		if (threadPool != null) {
			// shutdownNow interrupts running tasks and drops queued ones, so those transfers may
			// never report a status.
			threadPool.shutdownNow();
		}
		try {
			// Looks up the shared ping route by its route name and detaches only from the first
			// match.
			ServiceReference<IValidateRoute>[] pingServices = (ServiceReference<IValidateRoute>[]) ctx.getBundleContext()
					.getAllServiceReferences(IValidateRoute.class.getName(), null);
			if (pingServices != null) {
				for (ServiceReference<IValidateRoute> route : pingServices) {
					IValidateRoute service = ctx.getBundleContext().getService(route);
					if (service != null && "OPCUA River Route".equals(service.getRouteName())) {
						((OpcuaRiverPing) service).removeOpcuaRiverSend(this);
						break;
					}
				}
			}
		} catch (InvalidSyntaxException e) {
		}
		// With the config gone, getRiverName returns null and later data manager binds no longer
		// change the selected manager.
		opcuaRiverConfig = null;
	}
	
	@Reference(type = '*')
	public void addOpcuaDataManager(IDataManager dataManagerSet) {
		// Managers are keyed by getName, so a second manager with the same name replaces the
		// first; the selection is then recomputed if configured.
		this.opcuaDataManagerMap.put(dataManagerSet.getName(), dataManagerSet);
		if (opcuaRiverConfig != null)
			opcuaDataManager = opcuaDataManagerMap.get(opcuaRiverConfig.getOpcuaServerName());
	}

	public void removeOpcuaDataManager(IDataManager dataManagerSet) {
		// Removal is by name, so it drops whichever manager currently holds that name, possibly a
		// newer one; the selection then may become null.
		this.opcuaDataManagerMap.remove(dataManagerSet.getName());
		if (opcuaRiverConfig != null)
			opcuaDataManager = opcuaDataManagerMap.get(opcuaRiverConfig.getOpcuaServerName());
	}

	/**
	 * register Ping Service if does not exists already
	 * @param ctx
	 */
	private void registerPingService(ComponentContext ctx) {
		// The lock is static, so concurrently activating senders cannot each find no route and
		// register two ping services.
		synchronized (validateRouteLock) {
			boolean pingServiceAvailable = false;
			try {
				ServiceReference<IValidateRoute>[] pingServices = (ServiceReference<IValidateRoute>[]) ctx
						.getBundleContext().getAllServiceReferences(IValidateRoute.class.getName(), null);
				if (pingServices != null) {
					for (ServiceReference<IValidateRoute> route : pingServices) {
						IValidateRoute service = ctx.getBundleContext().getService(route);
						if (service != null && "OPCUA River Route".equals(service.getRouteName())) {
							((OpcuaRiverPing) service).addOpcuaRiverSend(this);
							pingServiceAvailable = true;
							break;
						}
					}
				}
				// When no route exists, a new OpcuaRiverPing holding this sender is published as
				// both a route validator and a status callback, without service properties.
				if (!pingServiceAvailable) {
					OpcuaRiverPing pingService = new OpcuaRiverPing();
					pingService.addOpcuaRiverSend(this);
					ctx.getBundleContext().registerService(IValidateRoute.class, pingService, null);
					ctx.getBundleContext().registerService(IRiverStatusCallback.class, pingService, null);
				}
			} catch (InvalidSyntaxException e) {
			}
		}
	}
	
	

	@Override
	public IOpcuaRiverConfig getRiverConfig() {
		return opcuaRiverConfig;
	}

	@Override
	/**
	 * Uses request transferId and sends data
	 * 
	 */
	@Deprecated
	public UUID send(OpcuaRiverSendRequest request) {

		// A null request is rejected with a NullPointerException carrying a localized message
		// rather than a RiverException.
		if (request == null) {
			String message = _resources.getString("OpcuaRiverSendImpl.param.null", "request");
			throw new NullPointerException(message);
		}

		// Only a content type equal to the PING category name takes the ping path; any other
		// value, including null, is treated as a data stream.
		if (IRiverStatusCallback.ContentCategory.PING.toString().equals(request.getContentType())) {
			sendPing(request.getTransferId());
		} else {
			sendData(request.getTransferId(), request.getStream());
		}

		// Unlike transfer, the caller's own transfer id is reused and returned.
		return request.getTransferId();
	}

	/**
	 * Opcua River Ping 
	 * 
	 * @param transferId
	 */
	private void sendPing(UUID transferId) {
		// A ping is a single value with only its category set, sent through the same task so
		// callbacks receive a status just as for data.
		List<PDataValue> values = new ArrayList<PDataValue>();
		//Creating Dummy PDataValue
		PDataValue valuePing = new PDataValue();
		valuePing.setCategory(PDataCategory.PING);
		values.add(valuePing);
				
		// The manager is captured now; if it is null, run throws inside its outer try and
		// callbacks get a -1 failure status.
		OpcuaClientTask task = new OpcuaClientTask(opcuaDataManager, callbacks, values, transferId, getRiverName());
		threadPool.submit(task);
	}

	/**
	 * Uses TransferId for data transfer, gives request to client task
	 * 
	 * @param transferId
	 * @param data
	 */
	private void sendData(UUID transferId, InputStream data) {

		List<PDataValue> values = new ArrayList<PDataValue>();
		try {
			// The stream must hold serialized PDataValue entries; a read failure becomes a
			// RiverException naming the river.
			values = PDataUtil.deserializeDataValue(data);
		} catch (IOException e) {
			String message = _resources.getString("OpcuaRiverSendImpl.failed.to.write.stream", getRiverName());
			_logger.error(message, e);
			throw new RiverException(message, e);
		}

		// A null or empty list starts no task and throws, so the caller receives no transfer id
		// and no callback fires.
		if (values != null && !values.isEmpty()) {
			OpcuaClientTask task = new OpcuaClientTask(opcuaDataManager, callbacks, values, transferId, getRiverName());
			threadPool.submit(task);
		} else {
			String message = _resources.getString("OpcuaRiverSendImpl.no.data.to.send", transferId.toString());
			_logger.error(message);
			throw new RiverException(message);
		}

	}

	/**
	 * Add RiverStatus IRiverStatusCallback
	 * @param callback
	 */
	@Reference(type = '*')
	public void addRiverStatusCallback(IRiverStatusCallback callback) {
		if (_logger.isDebugEnabled()) {
			_logger.debug(_resources.getString("OpcuaRiverSendImpl.callback.added"));
		}
		// Adds and removes lock on the set itself, the same object that tasks iterate when
		// notifying.
		synchronized (callbacks) {
			callbacks.add(callback);
		}
	}

	/**
	 * Remove IRiverStatusCallback
	 * @param callback
	 */
	public void removeRiverStatusCallback(IRiverStatusCallback callback) {
		if (_logger.isDebugEnabled()) {
			_logger.debug(_resources.getString("OpcuaRiverSendImpl.callback.removed"));
		}
		synchronized (callbacks) {
			callbacks.remove(callback);
		}
	}

	/**
	 * Add validate route
	 * @param validateRoute
	 */
	@Reference(type = '*')
	public void addValidateRoute(IValidateRoute validateRoute) {
		// Only a route named "OPCUA River Route" is kept; a later one replaces it, and removing
		// any route with that name clears it.
		if ("OPCUA River Route".equals(validateRoute.getRouteName())) {
			opcuaRiverSenderRoute = validateRoute;
		}
	}

	/**
	 * remove validate route
	 * @param validateRoute
	 */
	public void removeValidateRoute(IValidateRoute validateRoute) {
		if ("OPCUA River Route".equals(validateRoute.getRouteName())) {
			opcuaRiverSenderRoute = null;
		}
	}


	@Reference
	public void setSecurityUtils(ISecurityUtils securityUtils) {
		this.securityUtils = securityUtils;
	}

	public void unsetSecurityUtils(ISecurityUtils securityUtilsService) {
		this.securityUtils = null;

	}

	// No river id is assigned; callers always get null.
	public UUID getRiverId() {
		return null;
	}

	/**
	 * @see IRiverSend#getRiverName()
	 * @return the name of the configuration
	 */
	@Override
	public String getRiverName() {
		// Null before activation or after deactivation.
		return (opcuaRiverConfig == null) ? null : opcuaRiverConfig.getName();
	}

	/**
	 * Gets the OPCUA river sender route.
	 * 
	 */
	public IValidateRoute getValidateRoute() {
		return opcuaRiverSenderRoute;
	}

	/**
	 * Worker thread
	 * sends data to Data Manager, and notifies call backs
	 *
	 */
	static class OpcuaClientTask implements Runnable {
		/** The data values. */
		private List<PDataValue> dataValueList;
		
		/** The opcua data manager. */
		private IDataManager opcuaDataManager;
		
		/** The callbacks. */
		private Set<IRiverStatusCallback> callbacks;
		
		/** The transfer id. */
		private UUID transferId;
		
		/** The river name. */
		private String riverName;
		
		/**
		 * Instantiates a new opcua client task.
		 *
		 * @param opcuaDataManager the opcua data manager
		 * @param callbacks the callbacks
		 * @param dataValueList the data value
		 * @param transferId the transfer id
		 * @param riverName the river name
		 */
		public OpcuaClientTask(IDataManager opcuaDataManager, Set<IRiverStatusCallback> callbacks,
				List<PDataValue> dataValueList, UUID transferId, String riverName) {
			// The task keeps references, not copies, so callback changes made after submission are
			// visible when it notifies.
			super();
			this.dataValueList = dataValueList;
			this.opcuaDataManager = opcuaDataManager;
			this.transferId = transferId;
			this.riverName = riverName;
			this.callbacks = callbacks;
		}

		/**
		 * Run.
		 */
		@Override
		public void run() {
			try {
				// callback to service
				List<Boolean> result = opcuaDataManager.createDataValue(dataValueList);
				try {
					// notify listeners
					TransferStatus transferStatus;
					// A null result or a size mismatch counts as an error; for 3 values with
					// results [true, false, true] the loop yields false and status -1.
					if (result != null && result.size() == dataValueList.size()) {
						Boolean allCompleted = true;
						for (int i = 0; i < result.size(); i++) {
							// A null element would fail on unboxing; that exception reaches the
							// inner catch, which only logs, so no callback is told.
							allCompleted = allCompleted && result.get(i);
						}
						if (allCompleted) {
							String message = _resources.getString("OpcuaRiverSendImpl.transfer.completed");
							// Status 1 marks success; every error path uses -1.
							transferStatus = new TransferStatus(transferId, riverName,
									1, message);
							_logger.info(message);
						} else {
							String message = _resources.getString("OpcuaRiverSendImpl.transfer.completed.with.error");
							transferStatus = new TransferStatus(transferId, riverName,
									-1, message);
							_logger.error(message);

						}
					} else {
						String message = _resources.getString("OpcuaRiverSendImpl.transfer.completed.with.error");
						transferStatus = new TransferStatus(transferId, riverName,
								-1, message);
						_logger.error(message);
					}
					// Every callback receives the same status; an exception from one stops the
					// rest and is only logged by the inner catch.
					for (IRiverStatusCallback callback : callbacks) {
						callback.transferStatusChange(transferStatus);
					}
				} catch (Exception ce) {
					_logger.error(_resources.getString("OpcuaClientTask.callback.completed.error"), ce);
				}
			} catch (Exception e) {
				// notify listeners
				String message = _resources.getString("OpcuaRiverSendImpl.transfer.failed");
				// Reached when createDataValue itself throws, including when no manager was bound.
				TransferStatus transferStatus = new TransferStatus(transferId, riverName,
						-1, message);
				_logger.error(message, e);
				for (IRiverStatusCallback callback : callbacks) {
					callback.transferStatusChange(transferStatus);
				}
			}
		}
	}

	/**
	 * Send implementation for IRiverSend
	 * 
	 */
	@Override
	public UUID transfer(InputStream data, Map<String, String> properties) {
		debugPrintProperties(properties);
		
		// A fresh id is generated per call and returned at once, before the asynchronous task
		// reports its status.
		UUID transferId = UUID.randomUUID();
		
		// A ping is chosen only when the sendType property equals "PING"; null properties or any
		// other value, such as "DATA", take the data path.
		if (properties != null && OpcuaRiverSendType.PING.name().equals(properties.get(PROPKEY_SEND_TYPE))) {
			sendPing(transferId);
		} else {
			sendData(transferId, data);
		}

		return transferId;
	}

	/**
	 * Debug print properties
	 * 
	 * @param properties
	 */
	private void debugPrintProperties(Map<String, String> properties) {
		if (_logger.isDebugEnabled()) {
			// Builds one message with a key=value line per property, only when debug logging is
			// on.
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

	/**
	 * The Enum OpcuaRiverSendType.
	 */
	public static enum OpcuaRiverSendType {
		/**
		 * The constant names are what the sendType transfer property is compared against.
		 */
		DATA, PING
	};

	/**
	 * configuration file for opcua river
	 *
	 */
	@Meta.OCD(name = "%opcuaRiverSend.name", localization = "OSGI-INF/l10n/bundle")
	interface OpcuaRiverConfiguration {
		
		/**
		 * Gets the river name.
		 *
		 * @return the river name
		 */
		@Meta.AD(name = "%riverName.name", description = "%riverName.description", id = "com.ge.dspmicro.opcuariver.send.river.name", required = true, deflt = "")
		public String riverName();	

		/**
		 * Gets the OPCUA server name.
		 *
		 * @return the OPCUA server name
		 */
		@Meta.AD(name = "%opcuaServerName.name", description = "%opcuaServerName.description", id = "com.ge.dspmicro.opcuariver.send.opcua.server.name", required = true, deflt = "")
		public String opcuaServerName();	

		
	}

}
