package com.ge.dspmicro.httpriver.send.api;

import com.ge.dspmicro.river.api.IRiverSend;

import java.util.UUID;

import org.apache.http.entity.ContentType;

/**
 * The Interface IHttpRiverSend.
 */
public interface IHttpRiverSend extends IRiverSend
	{
	/** The Constant SERVICE_PID. */
	public static final String SERVICE_PID = "com.ge.dspmicro.httpriver.send";

	/** The Constant PROPKEY_CONTENT_TYPE. */
	public static final String PROPKEY_CONTENT_TYPE = "contentType";

	/** The Constant PROPKEY_CONTENT_DISPOSITION. */
	public static final String PROPKEY_CONTENT_DISPOSITION = "contentDisposition";

	/** The Constant PROPKEY_CONTENT_DESCRIPTION. */
	public static final String PROPKEY_CONTENT_DESCRIPTION = "contentDescription";

	/** The Constant DEFAULT_CONTENT_TYPE. */
	public static final ContentType DEFAULT_CONTENT_TYPE = ContentType.DEFAULT_BINARY;

	/**
	 * Send content to the HTTP River specified by the content properties
	 * @param request the request
	 * @return The id of the transfer being sent
	 */
	@Deprecated
	UUID send( HttpRiverSendRequest request );

	/**
	 * Get the river configuration service that the river uses.
	 *
	 * @return river configuration service
	 */
	IHttpRiverConfig getRiverConfig();

	}
