package com.ge.dspmicro.httpriver.send.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.httpriver.send.api.IHttpRiverSend;
import com.ge.dspmicro.httpriver.send.api.IPingConstants;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.river.api.TransferStatus;
import com.ge.dspmicro.validateroute.api.IPingMessage;
import com.ge.dspmicro.validateroute.api.IPongNotification;
import com.ge.dspmicro.validateroute.api.IValidateRoute;
import com.ge.dspmicro.validateroute.api.ParameterDescription;
import com.ge.dspmicro.validateroute.api.PingMessage;
import com.ge.dspmicro.validateroute.api.PongMessage.PongStatus;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.entity.ContentType;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates a data path by pinging
 */
@Component( name = HttpRiverPing.SERVICE_PID, provide =
	{ IRiverStatusCallback.class, IValidateRoute.class } )
public class HttpRiverPing implements IRiverStatusCallback, IValidateRoute, IPingConstants
	{
	/** Service pid name of this component */
	protected static final String SERVICE_PID = "com.ge.dspmicro.httpriver.send.ping";

	/** The _logger. */
	private static Logger _logger = LoggerFactory.getLogger( HttpRiverPing.class );

	/** The _resources. */
	private static HttpRiverResources _resources = HttpRiverResources.getInstance();

	/** List of HTTP rivers available to send ping messages. */
	private List<IHttpRiverSend> httpRiverSendList = new CopyOnWriteArrayList<>();

	/** Map of transfer IDs to ping messages currently being processed. */
	private Map<UUID, IPingMessage> pingMessageMap = new HashMap<>();

	/** Unique identifier for this data path. */
	private static final UUID ROUTE_ID = UUID.randomUUID();

	/** Name of this hop in the path. */
	private static final String CURRENT_HOP_NAME = "HTTP_RIVER_SEND";

	/**
	 * Activate this component.
	 *
	 * @param ctx the ctx
	 */
	@Activate
	public void activate( ComponentContext ctx )
		{
		if( _logger.isDebugEnabled() )_logger.debug(
				"Starting ping service " + ctx.getBundleContext().getBundle().getSymbolicName() );
		}

	/**
	 * Deactivate this component.
	 *
	 * @param ctx the ctx
	 */
	@Deactivate
	public void deactivate( ComponentContext ctx )
		{
		httpRiverSendList.clear();
		pingMessageMap.clear();

		if( _logger.isDebugEnabled() )_logger.debug(
				"Stopped ping service " + ctx.getBundleContext().getBundle().getSymbolicName() );
		}

	/**
	 * Add a River to list of available Rivers
	 *
	 * @param send HTTP River
	 */
	@Reference( type = '*' )
	public void addHttpRiverSend( IHttpRiverSend send )
		{
		// Rivers are added and removed as services come and go. The list is copy-on-write, so
		// ping() and getParameterDescriptions() iterate over a snapshot.
		if( httpRiverSendList != null )
			{
			httpRiverSendList.add( send );
			}
		}

	/**
	 * Remove a River from list of available Rivers
	 *
	 * @param send HTTP River
	 */
	public void removeHttpRiverSend( IHttpRiverSend send )
		{
		if( httpRiverSendList != null )
			{
			httpRiverSendList.remove( send );
			}
		}

	/**
	 * Handle status changes from the river.
	 */
	@Override
	public void transferStatusChange( TransferStatus transferStatus )
		{
		String infoMsg;
		PongStatus pongStatus;

		// Ping messages may be modified, so be sure to protect access to the map
		IPingMessage pingMessage;
		synchronized( pingMessageMap )
			{
			// The entry is removed under the same lock that ping() holds while sending and
			// registering. A status that arrives before the transfer id is put into the map
			// therefore waits and still finds its ping message.
			pingMessage = pingMessageMap.remove( transferStatus.getTransferUuid() );
			}

		// A status for a transfer that this component did not start, or one already handled, has
		// no entry in the map and is ignored. Each ping gets at most one pong from here.
		if( pingMessage != null )
			{
			// Only HTTP 200 counts as success. Every other status code, including other 2xx codes,
			// is reported as a failed pong.
			if( transferStatus.getStatusCode() == HttpURLConnection.HTTP_OK )
				{
				infoMsg = _resources.getString( "HttpRiverPing.ping.success", transferStatus.toString() );
				pongStatus = PongStatus.SUCCESSFUL;
				_logger.info( infoMsg );
				}
			else
				{
				infoMsg = _resources.getString( "HttpRiverPing.ping.failure", transferStatus.getStatusCode(),
						transferStatus.toString() );
				pongStatus = PongStatus.FAILED;
				_logger.error( infoMsg );
				}

			pingMessage.pong( CURRENT_HOP_NAME, pongStatus, infoMsg );
			}
		}

	/**
	 * Returns the content category handled by this callback
	 */
	@Override
	public ContentCategory getContentCategory()
		{
		return IRiverStatusCallback.ContentCategory.PING;
		}

	/**
	 * Sends ping to HTTP River.
	 */
	@Override
	public void ping( IPingMessage pingMessage )
		{
		// Ensure we receive a valid ping message
		if( pingMessage == null )
			{
			String errMsg = _resources.getString( "HttpRiverPing.null.ping" );
			_logger.error( errMsg );
			// A null ping or pong notification is thrown as an exception because there is nothing
			// to report the failure back to. The checks that follow report their failures through
			// pong instead.
			throw new RiverException( errMsg );
			}

		// Ensure we have a valid pong notification
		if( pingMessage.getPongNotification() == null )
			{
			String errMsg = _resources.getString( "HttpRiverPing.null.pong.notification" );
			_logger.error( errMsg );
			throw new RiverException( errMsg );
			}

		// Verify we have at least one HTTP River
		if( httpRiverSendList.size() == 0 )
			{
			String errMsg = _resources.getString( "HttpRiverPing.no.rivers.available" );
			_logger.error( errMsg );
			// With no rivers bound, the failure goes back to the caller as a pong and no exception
			// is thrown.
			pingMessage.pong( CURRENT_HOP_NAME, PongStatus.FAILED, errMsg );
			return;
			}

		// Obtain name of River to ping
		String riverName = (String) pingMessage.getParams().get( "river" );
		// The "river" parameter is required. A null or empty name is reported as a failed pong
		// before any data is built.
		if( riverName == null || riverName.isEmpty() )
			{
			String errMsg = _resources.getString( "HttpRiverPing.river.name.missing", "river" );
			_logger.error( errMsg );
			pingMessage.pong( CURRENT_HOP_NAME, PongStatus.FAILED, errMsg );
			return;
			}

		// Set Ping data
		InputStream pingStream = new ByteArrayInputStream( "Ping".getBytes( StandardCharsets.UTF_8 ) );

		// Add stream metadata
		Map<String, String> requestProps = new HashMap<>();
		requestProps.put( IHttpRiverSend.PROPKEY_CONTENT_TYPE, ContentType.TEXT_PLAIN.toString() );
		requestProps.put( IHttpRiverSend.PROPKEY_CONTENT_DESCRIPTION, "Ping" );
		// The disposition is set to an empty string, not left out, so the key is always present in
		// the request properties.
		requestProps.put( IHttpRiverSend.PROPKEY_CONTENT_DISPOSITION, "" );

		try
			{
			// Ensure that we lock and unlock the ping message map
			// to protect against modifications by a transfer status update
			synchronized( pingMessageMap )
				{
				if( _logger.isDebugEnabled() ) _logger.debug( "Sending ping message " + pingMessage );

				// Send ping, and add message to map to be processed asynchronously
				UUID transferId = sendPing( pingStream, requestProps, riverName );
				// The map entry is added only after transfer() returns an id. If the send throws,
				// nothing is left in the map and the catch below sends the failed pong.
				pingMessageMap.put( transferId, pingMessage );
				}
			}
		catch( RiverException re )
			{
			String errStatus = "SEND FAILURE";
			String infoMsg = _resources.getString( "HttpRiverPing.ping.sendPing.failure", re.getMessage(), errStatus );
			pingMessage.pong( CURRENT_HOP_NAME, PongStatus.FAILED, infoMsg );
			}
		}

	/**
	 * Send content to the HTTP River specified by riverName.
	 */
	private UUID sendPing( InputStream data, Map<String, String> requestProps, String riverName )
			throws RiverException
		{
		for( IHttpRiverSend river : httpRiverSendList )
			{
			// The first river whose name matches is used. getRiverName() is called on each river
			// in the list, so a river that returns null would throw here.
			if( river.getRiverName().equals( riverName ) ) return river.transfer( data, requestProps );
			}

		// If we get here, we didn't find a river matching riverName
		List<String> validRiverNames = new ArrayList<>();
		for( IHttpRiverSend river : httpRiverSendList )
			{
			validRiverNames.add( river.getRiverName() );
			}
		// When no name matches, the error lists every bound river name, for example "[riverA,
		// riverB]", to show the caller which values are valid.
		String errMsg = _resources.getString( "HttpRiverPing.invalid.river.name", riverName,
				Arrays.toString( validRiverNames.toArray() ) );
		_logger.error( errMsg );
		throw new RiverException( errMsg );
		}

	/**
	 * Returns the route ID
	 */
	@Override
	public UUID getRouteId()
		{
		// The route id is static, so every instance in the same class loader reports the same id.
		// A new id is generated each time the class is loaded.
		return ROUTE_ID;
		}

	/**
	 * Returns name of HTTP Path
	 */
	@Override
	public String getRouteName()
		{
		return "HTTP River Route";
		}

	/**
	 * Returns list of descriptions for parameters required to ping this route.
	 */
	@Override
	public List<ParameterDescription> getParameterDescriptions()
		{
		List<ParameterDescription> paramDescs = new ArrayList<>();

		// Name of the River to ping
		ParameterDescription riverParam = new ParameterDescription( "river",
				_resources.getString( "HttpRiverPing.parameter.caption.name" ),
				_resources.getString( "HttpRiverPing.parameter.description.name" ), true, Meta.Type.String );

		// Provide list of all available Rivers
		List<Object> riverNames = new ArrayList<>();
		for( IHttpRiverSend river : httpRiverSendList )
			{
			riverNames.add( river.getRiverName() );
			}
		// The possible values are a snapshot of the rivers bound when this method is called.
		// Rivers bound later do not appear in this list.
		riverParam.setPossibleValues( riverNames );

		// Add river parameter to list
		paramDescs.add( riverParam );

		return paramDescs;
		}

	/**
	 * Creates a ping message for this component.
	 */
	@Override
	public IPingMessage createPingMessage( Map<String, Object> params, IPongNotification pongNotification )
		{
		return new PingMessage( params, pongNotification );
		}
	}
