package com.ge.dspmicro.httpriver.send.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.httpclient.api.HttpWithStatusCodeException;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.dspmicro.httpriver.send.api.HttpRiverSendRequest;
import com.ge.dspmicro.httpriver.send.api.IHttpRiverConfig;
import com.ge.dspmicro.httpriver.send.api.IHttpRiverSend;
import com.ge.dspmicro.httpriver.send.api.TransferStatus;
import com.ge.dspmicro.river.api.IRiverSend;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.validateroute.api.IValidateRoute;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.Future;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.osgi.framework.Constants;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP River send implementation. Activation/deactivation methods perform initialization and cleanup. addRiverStatusCallback() and removeRiverStatusCallback()
 * methods perform housekeeping on registered callbacks. send() and transfer() post the data asynchronously and return the transfer UUID. getRiverName()
 * returns current IRiverSend instance's name.
 */
@Component(name = "com.ge.dspmicro.httpriver.send", provide = {
	IHttpRiverSend.class,
	IRiverSend.class
}, designateFactory = HttpRiverSendImpl.HttpRiverConfiguration.class, configurationPolicy = ConfigurationPolicy.require)
public class HttpRiverSendImpl implements IHttpRiverSend, IRiverSend {

	@Meta.OCD(name = "%httpRiverSend.name", localization = "OSGI-INF/l10n/bundle")
	interface HttpRiverConfiguration {

		@Meta.AD(name = "%riverName.name", description = "%riverName.description", id = "com.ge.dspmicro.httpriver.send.river.name", required = true, deflt = "")
		String riverName();

		@Meta.AD(name = "%destinationHost.name", description = "%destinationHost.description", id = "com.ge.dspmicro.httpriver.send.destination.host", required = true, deflt = "")
		String destinationHost();

	}

	protected static Logger _logger = LoggerFactory.getLogger(HttpRiverSendImpl.class);
	private static HttpRiverResources _resources = HttpRiverResources.getInstance();

	private static final String URI_SCHEME_HTTP = "https";
	private static final String URI_PATH_VERSION = "/v1";
	private static final String URI_PATH_SAVE = URI_PATH_VERSION + "/save";

	private static final String DEFAULT_FILE_NAME = "userfile";

	// form parameter names
	private static final String PARAM_TRANSFER_ID = "transferId";
	private static final String PARAM_RIVER_NAME = "riverName";
	private static final String PARAM_CONTENT_TYPE = "contentType";
	private static final String PARAM_CONTENT_DISPOSITION = "contentDisposition";
	private static final String PARAM_CONTENT_DESCRIPTION = "contentDescription";
	private static final String PARAM_TIMESTAMP = "timestamp";
	private static final String PARAM_DATA = "data";

	protected IHttpClient asyncHttpClient;

	private HttpRiverConfigImpl httpRiverConfig;

	private HashSet<IRiverStatusCallback> callbacks = new HashSet<IRiverStatusCallback>();

	private URI saveDataUri;

	private IValidateRoute httpRiverSenderRoute;

	private IPredixCloudHttpClientFactory predixHttpClientFactory;

	private HttpRiverStatusThread statusThread;

	private ISecurityUtils securityUtils;

	/**
	 * activate - reads service properties from OSGI Configuration Admin service and starts the status worker thread.
	 *
	 * @param ctx
	 *          invoked to get the service properties from OSGI Configuration Admin
	 */
	@Activate
	public void activate(ComponentContext ctx) {
		// Every property value is turned into a string with toString(), so the config object only
		// ever sees String values whatever type Configuration Admin stored.
		Dictionary<String, Object> origDictionary = ctx.getProperties();
		if (origDictionary != null) {
			Hashtable<String, String> riverProps = new Hashtable<String, String>();

			Enumeration<String> keys = origDictionary.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				riverProps.put(key, origDictionary.get(key).toString());
			}

			// The config is built before the status thread starts and before any send, because
			// getRiverName() and getSaveDataUri() both read it.
			this.httpRiverConfig = new HttpRiverConfigImpl(riverProps);

			// create status thread
			statusThread = new HttpRiverStatusThread();
			// The status thread runs for the life of the component. send() and transfer() hand
			// their futures to it, so it must exist before either can be called.
			new Thread(statusThread).start();

			// a client factory is needed to send data so log a warning if it is not available instead of failing activation
			if (predixHttpClientFactory == null) {
				// Activation goes on without a client factory. Sends then fail fast with a
				// RiverException until a factory is bound.
				_logger.warn(_resources.getString("HttpRiverSendImpl.no_client_on_startup"));
			}

			// "bind" the service.pid of this configuration to this bundle's location
			String servicePid = (String) ctx.getProperties().get(Constants.SERVICE_PID);
			// The SERVICE_PID is read again from the live properties and not from the copied
			// table. The binding ties this configuration to this bundle's location.
			securityUtils.bindConfigurationToBundle(servicePid, ctx.getBundleContext().getBundle().getLocation());
		} else {
			// the properties could not be read from config admin. Throw an exception and fail activation
			String message = _resources.getString("HttpRiverSendImpl.config.read.fail");
			_logger.error(message);
			// An unchecked RiverException here makes the component fail activation, so no service
			// is registered without configuration.
			throw new RiverException(message);
		}
	}

	/**
	 * deactivate - cleans up contents of this instance
	 *
	 * @param ctx
	 *          not used
	 */
	@Deactivate
	public void deactivate(ComponentContext ctx) {

		// cleanup callbacks
		if (callbacks != null) {
			// Registered callbacks are dropped so no status is reported after deactivation, even
			// for requests still in flight.
			callbacks.clear();
		}

		if (asyncHttpClient != null) {
			// close client
			try {
				// The client is closed only when the wrapped client is a CloseableHttpClient. Any
				// other type fails the cast, and that exception is not caught here.
				CloseableHttpClient client = (CloseableHttpClient) asyncHttpClient.getHttpClient();
				if (client != null) {
					client.close();
				}
			} catch (IOException ie) {
				// Ignore if we are unable to close
			}
			// Clearing the field makes getHttpClient() build a fresh client if the instance is
			// used again.
			this.asyncHttpClient = null;
		}

		// shutdown status thread
		if (statusThread != null) {
			// The status thread is stopped after the client is closed, so outstanding futures may
			// complete as failed or cancelled.
			statusThread.stop();
		}

		this.httpRiverConfig = null;

		// The cached URI is cleared so a new destination host is picked up on the next activation.
		this.saveDataUri = null;
	}

	/**
	 * getRiverConfig() - gets the river config struct for this instance.
	 *
	 * @return an instance of IHttpRiverConfig representing information about this river implementation.
	 */
	@Override
	public IHttpRiverConfig getRiverConfig() {
		return httpRiverConfig;
	}

	/**
	 * Gets the HTTP client used to connect to a remote HTTP server, creating it on first use.
	 *
	 * @return the IHttpClient instance, or null if it could not be created
	 */
	protected IHttpClient getHttpClient() {
		// The client is created lazily on the first send, not at activation, so a factory bound
		// later can still be used.
		if (this.asyncHttpClient == null) {
			try {
				// predixHttpClientFactory is not null-checked here. Callers check it first, so the
				// factory can still be unbound between that check and this line.
				this.asyncHttpClient = this.predixHttpClientFactory.createPredixCloudHttpClient();
			} catch (ConfigurationException cfe) {
				// just log a message so the caller is not interrupted by a configuration failure
				_logger.error("createPredixCloudHttpClient failed.", cfe);
			}
		}
		// This may return null when creation failed. Callers call sendRequestAsync on the result
		// directly.
		return this.asyncHttpClient;
	}

	/**
	 * Creates a callback for an HTTP request transfer.
	 *
	 * @param transferId
	 *          the id of the transfer reported to the status callbacks
	 * @return a callback that forwards the outcome of the request to the registered status callbacks
	 */
	protected FutureCallback<HttpResponse> createTransferCallback(final UUID transferId) {
		// Each transfer gets its own callback that carries its transferId. The status thread
		// invokes exactly one of the three methods below.
		return new FutureCallback<HttpResponse>() {
			@Override
			public void completed(final HttpResponse response) {
				handleRequestCompleted(transferId, response);
			}

			@Override
			public void failed(final Exception ex) {
				handleRequestFailed(transferId, ex);
			}

			@Override
			public void cancelled() {
				handleRequestCancelled(transferId);
			}
		};
	}

	/**
	 * <p>
	 * <span style="color:red;">Deprecated. Use transfer(InputStream, Map<String, String>) instead.</span><br>
	 * </p>
	 * send - invoke the HTTP call with the appropriate input data. This method is non-blocking; the HTTP POST response is handled by the status thread.
	 *
	 * @param request
	 *          object that contains all of the common properties used to invoke send.
	 *
	 * @return the transfer unique id as Java UUID
	 */
	@Override
	@Deprecated
	public UUID send(final HttpRiverSendRequest request) {

		// a client is needed to send data
		if (this.predixHttpClientFactory == null) {
			// The message key refers to identity, but the check is only on whether a client
			// factory is bound.
			throw new RiverException(new IllegalStateException(_resources.getString("HttpRiverSendImpl.no_identity_configured")));
		}

		if (request == null) {
			String message = _resources.getString("HttpRiverSendImpl.param.null", "request");
			throw new NullPointerException(message);
		}

		UUID transferId = request.getTransferId();
		// getContentType() must not be null. Unlike transfer(), no default content type is applied
		// here.
		String contentType = request.getContentType().getMimeType();
		String contentDisposition = request.getContentDisposition();
		String contentDescription = request.getContentDescription();
		String filename = request.getFileName();
		InputStream data = request.getStream();

		// create request
		HttpPost transferRequest = buildHttpRequest(transferId, null, contentType, contentDisposition, contentDescription, filename, data);

		// This is non-blocking. The returned future is resolved on the status thread, not on the
		// caller's thread.
		Future<HttpResponse> result = getHttpClient().sendRequestAsync(transferRequest);

		// put the response object and callback onto the status thread's queue
		statusThread.addRequest(result, createTransferCallback(transferId));

		return transferId;
	}

	private HttpPost buildHttpRequest(UUID transferId, Map<String, String> properties,
	                                  String contentType, String contentDisposition,
	                                  String contentDescription, String filename, InputStream data) {
		// getSaveDataUri() caches the URI built from the configured host on the first call.
		HttpPost transferRequest = new HttpPost(getSaveDataUri());

		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		// transferId must not be null here, or toString() throws before the request is built.
		builder.addPart(PARAM_TRANSFER_ID, new StringBody(transferId.toString(), ContentType.MULTIPART_FORM_DATA));
		builder.addPart(PARAM_RIVER_NAME, new StringBody(getRiverName(), ContentType.MULTIPART_FORM_DATA));
		builder.addPart(PARAM_CONTENT_TYPE, new StringBody(contentType, ContentType.MULTIPART_FORM_DATA));
		// An empty disposition or description is left out of the form rather than sent as an empty
		// part.
		if (contentDisposition != null && contentDisposition.length() > 0) {
			builder.addPart(PARAM_CONTENT_DISPOSITION, new StringBody(contentDisposition, ContentType.MULTIPART_FORM_DATA));
		}
		if (contentDescription != null && contentDescription.length() > 0) {
			builder.addPart(PARAM_CONTENT_DESCRIPTION, new StringBody(contentDescription, ContentType.MULTIPART_FORM_DATA));
		}
		if (properties != null) {
			// add all of the user specified properties
			Iterator<String> iter = properties.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				// Custom properties are added after the fixed parts. A key equal to a fixed part
				// name, such as riverName, adds a second part with the same name.
				builder.addPart(key, new StringBody(properties.get(key), ContentType.MULTIPART_FORM_DATA));
			}
		}
		// the current time is sent in java.sql.Timestamp string form
		builder.addPart(PARAM_TIMESTAMP, new StringBody((new Timestamp(System.currentTimeMillis())).toString(), ContentType.MULTIPART_FORM_DATA));

		// add payload
		// Apache httpclient will attempt to close the input stream used as content for the request, so the content stream is wrapped
		// to prevent it from being closed by Apache httpclient upon completion of the request.
		ContentBody uncloseableStream = new InputStreamBody(new UncloseableInputStream(data), ContentType.APPLICATION_OCTET_STREAM, filename);
		// The caller keeps ownership of data and must close it. The wrapper swallows close(), so
		// the stream can be read again or closed by the caller after the transfer.
		builder.addPart(PARAM_DATA, uncloseableStream);

		// build to create a MultipartEntity
		HttpEntity multipartEntity = builder.build();
		transferRequest.setEntity(multipartEntity);
		return transferRequest;
	}

	private void handleRequestCompleted(UUID transferId, HttpResponse response) {
		if (_logger.isDebugEnabled()) {
			_logger.debug("handleRequestCompleted() invoked with \nUUID: " + transferId + "\nHttpResponse: " + response);
		}

		String responseString = null;
		// -1 marks "status not yet known". The catch block uses it to substitute 400 only when no
		// real status code was read.
		int responseStatusCode = -1;
		try {
			if (transferId == null) {
				_logger.warn(_resources.getString("HttpRiverSendImpl.transfer.completed.without.transferId"));
			}

			if (response == null) {
				// A missing response is reported to callbacks as status 500.
				responseStatusCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
				responseString = _resources.getString("HttpRiverSendImpl.transfer.completed.without.response");
				_logger.error(responseString);
			} else {
				HttpEntity entity = response.getEntity();
				if (entity == null) {
					responseString = _resources.getString("HttpRiverSendImpl.transfer.completed.without.entity");
					_logger.warn(responseString);
				} else {
					InputStream responseStream = entity.getContent();
					Scanner scanner = new Scanner(responseStream);
					// The delimiter \A matches only at the start of input, so next() returns the
					// whole response body as one token. An empty body leaves responseString null.
					scanner.useDelimiter("\\A");
					if (scanner.hasNext()) {
						responseString = scanner.next();
					}
					scanner.close();
					responseStream.close();
				}
				StatusLine statusLine = response.getStatusLine();
				if (statusLine == null) {
					String message = _resources.getString("HttpRiverSendImpl.transfer.completed.without.status.code");
					_logger.error(message);

					responseString += message;
					responseStatusCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
				} else {
					responseStatusCode = statusLine.getStatusCode();

					// Any status of 400 or more is logged as an error. Callbacks receive the raw
					// code either way.
					if (responseStatusCode >= 400) {
						_logger.error(_resources.getString("HttpRiverSendImpl.transfer.completed.with.error"));
						_logger.error("[" + responseStatusCode + "] " + responseString);
					} else {
						_logger.info(_resources.getString("HttpRiverSendImpl.transfer.completed"));
						_logger.info("[" + responseStatusCode + "] " + responseString);
					}
				}
			}
		} catch (Exception e) {
			String message = _resources.getString("HttpRiverSendImpl.transfer.completed.with.error");
			_logger.warn(message, e);
			if (responseString == null) {
				responseString = message;
			}
			if (responseStatusCode == -1) {
				// An exception after the status was read keeps that status. Otherwise it is
				// reported as 400, for example when reading the body throws before the status line
				// is read.
				responseStatusCode = HttpStatus.SC_BAD_REQUEST;
			}
		} finally {
			// it is necessary to close the connection for the client
			try {
				// The response is closed in finally so the connection is released even when
				// reading the entity throws.
				if (response != null && response instanceof CloseableHttpResponse) {
					((CloseableHttpResponse) response).close();
				}
			} catch (Exception e) {
				_logger.error(_resources.getString("HttpRiverSendImpl.close.response.failed"), e);
			}
		}

		// notify callbacks
		TransferStatus transferStatus = new TransferStatus(transferId, getRiverName(), responseStatusCode, responseString);
		// Callbacks are notified after the response is closed. Each one receives the same
		// TransferStatus instance.
		for (IRiverStatusCallback callback : callbacks) {
			callback.transferStatusChange(transferStatus);
		}
	}

	private void handleRequestFailed(UUID transferId, Exception ex) {
		// The default 500 stays unless an HttpWithStatusCodeException is found exactly two causes
		// deep.
		int errorStatus = HttpStatus.SC_INTERNAL_SERVER_ERROR;
		_logger.error(_resources.getString("HttpRiverSendImpl.transfer.failed"));

		// create TransferStatus to use on the callback
		String errorMessage = null;
		try {
			// use the status code and message of a nested HttpWithStatusCodeException, if there is one
			errorMessage = ex.getMessage();
			Throwable rootCause = ex.getCause();
			if (rootCause != null) {
				// Only the cause of the cause is inspected. A status exception at any other depth
				// is not recognized, and its status is not used.
				rootCause = rootCause.getCause();
			}
			if (rootCause != null && rootCause instanceof HttpWithStatusCodeException) {
				errorStatus = ((HttpWithStatusCodeException) rootCause).getStatusCode();
				errorMessage = ((HttpWithStatusCodeException) rootCause).getMessage();
			}
		} catch (Exception e) {
			String message = _resources.getString("HttpRiverSendImpl.transfer.failed.with.error");
			_logger.error(message, e);
			if (errorMessage == null) {
				errorMessage = message;
			}
		}

		// notify callbacks
		TransferStatus transferStatus = new TransferStatus(transferId, getRiverName(), errorStatus, errorMessage);
		for (IRiverStatusCallback callback : callbacks) {
			callback.transferStatusChange(transferStatus);
		}
	}

	private void handleRequestCancelled(UUID transferId) {
		String message = _resources.getString("HttpRiverSendImpl.transfer.cancelled");
		_logger.error(message);

		// notify callbacks
		TransferStatus transferStatus = new TransferStatus(transferId, getRiverName(), HttpStatus.SC_INTERNAL_SERVER_ERROR, message);
		for (IRiverStatusCallback callback : callbacks) {
			callback.transferStatusChange(transferStatus);
		}
	}

	private URI getSaveDataUri() {
		if (saveDataUri == null) {
			// httpRiverConfig must be set, which activate() guarantees. After deactivate() this
			// line throws a NullPointerException.
			String host = this.httpRiverConfig.getDestinationHost();

			String uriString = URI_SCHEME_HTTP + "://" + host + URI_PATH_SAVE;
			URI uri;
			try {
				uri = new URI(uriString);
				if (_logger.isDebugEnabled()) {
					_logger.debug("Destination URL: " + uri.toString());
				}
			} catch (URISyntaxException e) {
				String message = _resources.getString("HttpRiverSendImpl.url.invalid", uriString);
				_logger.error(message, e);
				// An invalid host surfaces to the sender as a RiverException on the first send,
				// not at activation.
				throw new RiverException(message, e);
			}
			// Only a successfully parsed URI is cached, so a failed parse is retried on the next
			// send.
			saveDataUri = uri;
		}

		return saveDataUri;
	}

	/**
	 * addRiverStatusCallback - adds a callback to this instance
	 *
	 * @param callback
	 *          this method enables reuse by using a callback pattern. After the HTTP POST completes or fails, the HTTP River implementation will call this
	 *          callback.
	 */
	@Reference(type = '*')
	public void addRiverStatusCallback(IRiverStatusCallback callback) {
		if (_logger.isDebugEnabled()) {
			_logger.debug(_resources.getString("HttpRiverSendImpl.callback.added"));
		}
		// Adds and removes are made under the set's own lock, since the reference is dynamic and
		// multiple.
		synchronized (this.callbacks) {
			this.callbacks.add(callback);
		}
	}

	/**
	 * removeRiverStatusCallback - removes a callback from this instance. The callback to be removed must already be registered, or no action will take place.
	 *
	 * @param callback
	 *          the callback to remove from this instance.
	 */
	public void removeRiverStatusCallback(IRiverStatusCallback callback) {
		if (_logger.isDebugEnabled()) {
			_logger.debug(_resources.getString("HttpRiverSendImpl.callback.removed"));
		}
		synchronized (this.callbacks) {
			this.callbacks.remove(callback);
		}
	}

	/**
	 * Binds the HTTP River validate route to this instance.
	 *
	 * @param validateRoute
	 *          the route; only the route named "HTTP River Route" is kept
	 */
	@Reference(type = '*')
	public void addValidateRoute(IValidateRoute validateRoute) {
		String routeName = validateRoute.getRouteName();
		// Only the route with this exact name is kept. Binding another route of the same name
		// replaces the previous one.
		if ("HTTP River Route".equals(routeName)) {
			this.httpRiverSenderRoute = validateRoute;
		}
	}

	/**
	 * Removes the validate river route for this instance.
	 *
	 * @param validateRoute
	 *          the route being unbound
	 */
	public void removeValidateRoute(IValidateRoute validateRoute) {
		String routeName = validateRoute.getRouteName();
		if ("HTTP River Route".equals(routeName)) {
			// The field is cleared by name rather than by identity, so unbinding any route with
			// this name clears whichever route is currently held.
			this.httpRiverSenderRoute = null;
		}
	}

	/**
	 * Gets the River Id
	 *
	 * @return always null
	 */
	@Deprecated
	public UUID getRiverId() {
		return null;
	}

	/**
	 * getRiverName - gets the river name that identifies it for UI or other needs.
	 *
	 * @return the configured river name, or null if this instance is not configured
	 */
	@Override
	public String getRiverName() {
		// The result is null before activation and after deactivation.
		return this.httpRiverConfig == null ? null : this.httpRiverConfig.getName();
	}

	/**
	 * getValidateRoute gets a reference to the validate river route service bound to this instance.
	 *
	 * @return the bound route, or null if none is bound
	 */
	public IValidateRoute getValidateRoute() {
		return httpRiverSenderRoute;
	}

	/**
	 * <p>
	 * <span style="color:green;">Recommended method to use.</span><br>
	 * The <code>transfer()</code> method performs the following actions:
	 * </p>
	 * <ul>
	 * <li>Sets default parameter values if not specified in the data properties Map<String,String>.</li>
	 * <li>Adds the remaining items in the data properties Map to the call to the <code>/v1/save</code> REST API as custom data properties (form parts).</li>
	 * <li>Adds the data stream as a binary part with a name of 'data'.</li>
	 * <li>Includes the river name (as returned by <code>getRiverName()</code>).</li>
	 * <li>Sends all of the properties to the <code>/v1/save</code> REST API and returns a unique transfer Id.</li>
	 * <li>When the data and properties have been transferred, calls any callbacks that have been registered to the HttpRiverSend implementation instance.
	 * <li>
	 * </ul>
	 * <p>
	 * The following properties are specific to the HTTP River Transfer implementation:
	 * </p>
	 * <table border=1>
	 * <tr>
	 * <th>Property name</th>
	 * <th>Description</th>
	 * </tr>
	 * <tr>
	 * <td><code>contentType</code></td>
	 * <td>Optional. Descriptive type of data being transferred. If null or empty string,
	 * {@code IHttpRiverSend#DEFAULT_CONTENT_TYPE} is used.</td>
	 * </tr>
	 * <tr>
	 * <td><code>contentDisposition</code></td>
	 * <td>Optional. Information shown to user or developers about data being transferred. If null or empty string, do not add {@code contentDisposition} as a
	 * custom property.</td>
	 * </tr>
	 * <tr>
	 * <td><code>contentDescription</code></td>
	 * <td>Optional. Information shown to user or developers about data being transferred. If null or empty string, do not add {@code contentDescription} as a
	 * custom property.</td>
	 * </tr>
	 * </table>
	 * 
	 * @param data
	 *          This parameter is required and represents the data to be transferred. If this data exists in a file, create the InputStream object as follows:
	 * 
	 *          <pre>
	 * <code>
	 *   InputStream stream = null;
	 *   File file = new File(filename);
	 *   if (file.isFile()) {
	 *     stream = new FileInputStream(file);
	 *   }
	 * </code>
	 *          </pre>
	 * 
	 * @param properties
	 *          This parameter is optional. See the table above for the list of property names that are specific to this implementation. This implementation
	 *          allows the caller to add additional key-value pair.
	 * 
	 * @return the unique transfer Id. All notifications of an incomplete or complete data transfer will contain the same unique transfer Id.
	 */
	@Override
	public UUID transfer(InputStream data, Map<String, String> properties) {
		// a client is needed to send data
		if (this.predixHttpClientFactory == null) {
			throw new RiverException(new IllegalStateException(_resources.getString("HttpRiverSendImpl.no_identity_configured")));
		}
		if (data == null) {
			String message = _resources.getString("HttpRiverSendRequest.stream.null");
			_logger.error(message);
			throw new RiverException(new IllegalArgumentException(message));
		}

		debugPrintProperties(properties);

		// A new random id is generated for every call. Callers cannot supply their own id through
		// transfer().
		UUID transferId = UUID.randomUUID();
		// The payload part always uses the default file name, because no property sets it.
		String filename = DEFAULT_FILE_NAME;
		// set defaults - used if not specified in properties, or assigned new value if specified in properties
		String contentType = DEFAULT_CONTENT_TYPE.getMimeType();
		String contentDescription = "";
		String contentDisposition = "";

		// copy remaining custom properties; they are sent as additional form parts in the request body
		Map<String, String> customProperties = null;
		if (properties != null && !properties.isEmpty()) {
			// add custom properties, if any exist
			customProperties = new HashMap<String, String>();
			String key = null;
			String value = null;
			Iterator<String> iter = properties.keySet().iterator();
			while (iter.hasNext()) {
				key = iter.next();
				value = properties.get(key);
				// Null or empty values are skipped entirely, so they neither override defaults nor
				// become custom parts.
				if (value == null || (value != null && value.length() == 0)) {
					continue;
				}

				// The three recognized keys are consumed here and set the fixed parts. They are
				// never sent again as custom parts.
				if (key.equals(PARAM_CONTENT_TYPE)) {
					contentType = value;
				} else if (key.equals(PARAM_CONTENT_DISPOSITION)) {
					contentDisposition = value;
				} else if (key.equals(PARAM_CONTENT_DESCRIPTION)) {
					contentDescription = value;
				} else {
					// customProperties stays null when properties is null or empty.
					// buildHttpRequest treats null as "no custom parts".
					customProperties.put(key, value);
				}
			}
		}

		debugPrintProperties(customProperties);

		// create request
		HttpPost transferRequest = buildHttpRequest(transferId,
		                                            customProperties,
		                                            contentType,
		                                            contentDisposition,
		                                            contentDescription,
		                                            filename,
		                                            data);

		// The HTTP call happens asynchronously. The caller must not close data until its callbacks
		// report the transfer outcome.
		Future<HttpResponse> result = getHttpClient().sendRequestAsync(transferRequest);

		// put the response object and callback onto the status thread's queue
		statusThread.addRequest(result, createTransferCallback(transferId));

		return transferId;
	}

	private void debugPrintProperties(Map<String, String> properties) {
		if (_logger.isDebugEnabled()) {
			// Properties are concatenated one per line. Values are logged as given, at debug level
			// only.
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
	 * Binds a reference to the predix client factory.
	 * 
	 * @param clientFactory
	 *          the factory used to create the HTTP client
	 */
	@Reference(type = '?')
	public void setPredixCloudHttpClientFactory(IPredixCloudHttpClientFactory clientFactory) {
		this.predixHttpClientFactory = clientFactory;
	}

	/**
	 * Unbinds the predix client factory reference.
	 * 
	 * @param clientFactory
	 *          the factory being unbound
	 */
	public void unsetPredixCloudHttpClientFactory(IPredixCloudHttpClientFactory clientFactory) {
		// The field is cleared regardless of which factory is passed, since the reference is
		// optional and singular.
		this.predixHttpClientFactory = null;
	}

	@Reference
	public void setSecurityUtils(ISecurityUtils securityUtils) {
		this.securityUtils = securityUtils;
	}

	public void unsetSecurityUtils(ISecurityUtils securityUtilsService) {
		this.securityUtils = null;
	}

}
