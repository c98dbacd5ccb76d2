package com.ge.dspmicro.httpriver.send.api;

import com.ge.dspmicro.httpriver.send.impl.HttpRiverResources;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class HttpRiverSendRequest.
 */
@Deprecated
public class HttpRiverSendRequest implements Closeable
	{
	/** The logger. */
	protected static Logger _logger = LoggerFactory.getLogger(HttpRiverSendRequest.class);

	/** The resources. */
	private static HttpRiverResources _resources = HttpRiverResources.getInstance();

	/** The Constant PROPKEY_CONTENT_TYPE. */
	@Deprecated
	public static final String PROPKEY_CONTENT_TYPE = "contentType";

	/** The Constant PROPKEY_CONTENT_DISPOSITION. */
	@Deprecated
	public static final String PROPKEY_CONTENT_DISPOSITION = "contentDisposition";

	/** The Constant PROPKEY_CONTENT_DESCRIPTION. */
	@Deprecated
	public static final String PROPKEY_CONTENT_DESCRIPTION = "contentDescription";

	/** The Constant DEFAULT_CONTENT_TYPE. */
	@Deprecated
	public static final ContentType DEFAULT_CONTENT_TYPE = ContentType.DEFAULT_BINARY;

	/** The transfer id. */
	private UUID transferId = UUID.randomUUID();

	/** The content type. */
	private ContentType contentType;

	/** The content disposition. */
	private String contentDisposition;

	/** The content description. */
	private String contentDescription;

	/** The stream. */
	private InputStream stream;

	/** The filename of the stream. */
	private String filename;

	/**
	 * Instantiates a new HTTP river send request.
	 *
	 * @param file
	 *            the file
	 * @throws FileNotFoundException
	 *             on attempting to open the file
	 */
	public HttpRiverSendRequest( File file ) throws FileNotFoundException
		{
		// The file is opened before filename is set, so a missing file throws
		// FileNotFoundException and no request object is created.
		this( new FileInputStream( file ) );
		this.filename = file.getName();
		}

	/**
	 * Instantiates a new HTTP river send request.
	 *
	 * @param stream
	 *            the stream
	 */
	public HttpRiverSendRequest( InputStream stream )
		{
		// The stream is checked before the content type is set, so a null stream fails with
		// IllegalArgumentException before anything else is assigned.
		setStream( stream );
		// Every request starts as binary content and is never left without a content type, because
		// setContentType rejects null.
		setContentType( DEFAULT_CONTENT_TYPE );
		}

	/**
	 * Gets the transfer id.
	 *
	 * @return the transfer id
	 */
	public UUID getTransferId()
		{
		return this.transferId;
		}

	/**
	 * Gets the content type.
	 *
	 * @return the content type
	 */
	public ContentType getContentType()
		{
		return this.contentType;
		}

	/**
	 * Sets the content type.
	 *
	 * @param contentType
	 *            the new content type
	 */
	public void setContentType( ContentType contentType )
		{
		// A null content type is rejected rather than stored, which keeps getContentType from ever
		// returning null.
		if( contentType == null )
			{
			String message = _resources.getString( "HttpRiverSendRequest.contentType.null" );
			_logger.error( message );
			throw new IllegalArgumentException( message );
			}

		this.contentType = contentType;
		}

	/**
	 * Gets the content disposition.
	 *
	 * @return the content disposition
	 */
	public String getContentDisposition()
		{
		return this.contentDisposition;
		}

	/**
	 * Sets the content disposition.
	 *
	 * @param contentDisposition
	 *            the new content disposition
	 */
	public void setContentDisposition( String contentDisposition )
		{
		this.contentDisposition = contentDisposition;
		}

	/**
	 * Gets the content description.
	 *
	 * @return the content description
	 */
	public String getContentDescription()
		{
		return this.contentDescription;
		}

	/**
	 * Sets the content description.
	 *
	 * @param contentDescription
	 *            the new content description
	 */
	public void setContentDescription( String contentDescription )
		{
		this.contentDescription = contentDescription;
		}

	/**
	 * Gets the stream.
	 *
	 * @return the stream
	 */
	public InputStream getStream()
		{
		return stream;
		}

	/**
	 * Sets the stream.
	 *
	 * @param stream
	 *            the new stream
	 */
	private void setStream( InputStream stream )
		{
		if( stream == null )
			{
			String message = _resources.getString( "HttpRiverSendRequest.stream.null" );
			_logger.error( message );
			throw new IllegalArgumentException( message );
			}

		this.stream = stream;
		}

	/**
	 * Get the file name associated with the sending stream, if it came from a file.
	 * 
	 * @return filename
	 */
	public String getFileName()
		{
		return filename;
		}

	@Override
	public void close()
		{
		// Only streams opened by the File constructor are closed here, since filename is set only
		// on that path. A stream passed in directly stays open and its caller must close it.
		if( this.filename != null && this.stream != null )
			{
			try
				{
				this.stream.close();
				}
			catch( IOException e )
				{
				// A failed close is logged at warn with the transfer id and not rethrown, so
				// close() never throws.
				_logger.warn( _resources.getString( "HttpRiverSendRequest.close.input.stream.failed", transferId ), e );
				}
			}
		}
	}
