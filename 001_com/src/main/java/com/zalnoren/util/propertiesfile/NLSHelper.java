package com.zalnoren.util.propertiesfile;

import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.security.PrivilegedDispatcher;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Helper class for assigning created and initialized messages objects to the message resources for properties
 * propagation.
 */
final class NLSHelper extends Properties implements PrivilegedDispatcher, ObjectCreator
{
	private final static long serialVersionUID = 1L;

	/** Used for bulk field operations. */
	final Map	fields	= new HashMap();

	private String	bundleName;
	private boolean	isAccessible;

	/**
	 * Clears the field lookup table and the state of the current load.
	 */
	final void reset()
	{
		fields.clear();
		bundleName = null;
		isAccessible = false;
	}

	/** Loads the properties of the given bundle from the stream. */	
	final void load( final String bundleName, final boolean isAccessible, final InputStream is ) throws IOException
	{
		this.bundleName = bundleName;
		this.isAccessible = isAccessible;
		
		// Properties.load calls put for each entry. The put override sends values into class
		// fields instead of storing them.
		load( is );
	}


	/**
	 * Used for setting the properties loaded to the corresponding class fields.
	 * 
	 * @param key
	 *            the field's name
	 * @param value
	 *            the field's new value
	 * @return always <code>null</code>
	 */
	public final Object put( final Object key, final Object value )
	{
		// Each key is marked ASSIGNED on first sight. Later files that repeat it are ignored, so
		// the most specific locale wins.
		final Object fieldObject = fields.put( key, NLS.ASSIGNED );

		if ( fieldObject == NLS.ASSIGNED )
			return null;

		// A null previous value means the class has no field with this name. The key is reported
		// and dropped.
		if ( fieldObject == null ) {
			System.out.println( "NLS unused message: " + key + " in: " + bundleName );
			return null;
		}

		final Field field = ( Field )fieldObject;

		// Fields that are final, or not public static, are marked assigned but keep their value.
		if (( field.getModifiers() & NLS.MOD_MASK ) != NLS.MOD_EXPECTED )
			return null;

		try {
			if ( !isAccessible )
				field.setAccessible( true );

			field.set( null, value );
		} catch ( final RuntimeException e ) {
			throw e;
		} catch ( final Exception e ) {
			throw new RuntimeException( "Error setting field '" + key + "': " + e.toString() );
		}
		return null;
	}

	/**
	 * Synchronized so that only one load at a time uses the shared fields table and bundle state.
	 */
	public final synchronized Object dispatchPrivileged(final int type, final Object bundleName, final Object clazz, final Object extra1,
			final Object extra2) throws Exception {
		NLS.load( ( String )bundleName, ( Class )clazz );
		return null;
	}

	public final Object getInstance() throws Exception
	{
		// Argument arrays in the pool have four slots, matching the largest fixed-arity fmt
		// overload.
		return new Object[4];
	}
}
