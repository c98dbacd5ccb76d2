package com.zalnoren.util.propertiesfile;

import com.zalnoren.util.pool.ObjectPool;
import com.zalnoren.util.security.PrivilegedRunner;
import com.zalnoren.util.string.CharBuffer;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Provides externalized formatting of user-readable messages with support for per-locale
 * message catalogs from Java properties files. Messages are formatted with the NLS.fmt()
 * method, which substitutes the argument references in the pattern String with the given
 * arguments. A backslash escapes the character that follows it.
 * <p>
 * Per-locale message catalogs are stored in standard properties files (i.e. a list of
 * name/value pairs) and are loaded with <code>initializeMessages()</code> into the static
 * fields of an associated class. Every public, static and not final field of that class
 * must have a key in the loaded catalogs.
 * <p>
 * Sample messages may look like this:
 * <blockquote>
 * <pre>
 * KEY1=Expected {0} to be {1}, but was {2}.
 * KEY2=Array of {0} : [ {1} ].
 * KEY3={0}: {1}
 * </pre>
 * </blockquote>
 * <p>
 * <b>Note:</b> message formatting supports {0..9} arguments only.
 */
public abstract class NLS {
	/**
	 * Pool of CharBuffer instances reused by fmt; the CharBuffer class is looked up once and kept
	 * in charBufferClass.
	 */
	private static final ObjectPool STRING_BUFFER_POOL = new ObjectPool(NLS.charBufferClass == null ?
			(NLS.charBufferClass = findClass("com.zalnoren.util.string.CharBuffer")) :
				NLS.charBufferClass, 4, 4);

	/**
	 * Must stay above PARAMS_POOL, because static fields initialize in source order and moving it
	 * below would pass the pool a null. HELPER is also the lock guarding loadedMessages.
	 */
	private static final NLSHelper HELPER = new NLSHelper();

	/**
	 * Argument arrays for the fixed-arity fmt overloads. Each array must hold at least four slots,
	 * since the four-argument overload writes params[3].
	 */
	private static final ObjectPool PARAMS_POOL = new ObjectPool(NLS.HELPER, 4, 4);

	/**
	 * All loaded messages.
	 */
	private static final WeakHashMap loadedMessages = new WeakHashMap();

	/**
	 * Dummy value used to represent an assigned resource in <code>NLSHelper</code>
	 * class.
	 */
	static final Object ASSIGNED = new Object();

	/**
	 * A message field matches when (modifiers & MOD_MASK) == MOD_EXPECTED, that is, public and
	 * static but not final.
	 */
	static final int MOD_EXPECTED = Modifier.PUBLIC | Modifier.STATIC;

	static final int MOD_MASK = MOD_EXPECTED | Modifier.FINAL;

	/**
	 * The LOCALE field counts only when it is public, static and final.
	 */
	private static final int LOCALE_MASK = MOD_MASK;

	static Class charBufferClass;

	static Class stringClass;

	static Class byteClass;

	protected NLS() {
		// prevent instantiation
	}

	/**
	 * Returns bundle message with one arguments substituted to ("{0}").
	 *
	 * @param message The message to format
	 * @param arg1 The argument 1 to substitute
	 * @return the result of message format
	 */
	public static final String fmt(String message, Object arg1) {
		// Slots are cleared in finally so a pooled array keeps no argument references after the
		// call. The count passed limits refs, so "{1}" stays literal here even if the array is
		// longer.
		final Object[] params = (Object[]) PARAMS_POOL.getObject();
		try {
			params[0] = arg1;

			return NLS.fmt(message, params, 1);
		} finally {
			params[0] = null;

			PARAMS_POOL.releaseObject(params);
		}
	}

	/**
	 * Returns bundle message with two arguments substituted to ("{0}" and "{1}").
	 *
	 * @param message The message to format
	 * @param arg1 The argument 1 to substitute
	 * @param arg2 The argument 2 to substitute
	 * @return the result of message format
	 */
	public static final String fmt(String message, Object arg1, Object arg2) {
		final Object[] params = (Object[]) PARAMS_POOL.getObject();
		try {
			params[0] = arg1;
			params[1] = arg2;

			return NLS.fmt(message, params, 2);
		} finally {
			params[1] = null;
			params[0] = null;

			PARAMS_POOL.releaseObject(params);
		}
	}

	/**
	 * Returns bundle message with three arguments substituted to ("{0}" and "{1}" and ("{2}").
	 *
	 * @param message The message to format
	 * @param arg1 The argument 1 to substitute
	 * @param arg2 The argument 2 to substitute
	 * @param arg3 The argument 3 to substitute
	 * @return the result of message format
	 */
	public static final String fmt(String message, Object arg1, Object arg2, Object arg3) {
		final Object[] params = (Object[]) PARAMS_POOL.getObject();
		try {
			params[0] = arg1;
			params[1] = arg2;
			params[2] = arg3;

			return NLS.fmt(message, params, 3);
		} finally {
			params[2] = null;
			params[1] = null;
			params[0] = null;

			PARAMS_POOL.releaseObject(params);
		}
	}

	/**
	 * Returns bundle message with four arguments substituted to ("{0}" and "{1}" and ("{2}") and "{3}".
	 *
	 * @param message The message to format
	 * @param arg1 The argument 1 to substitute
	 * @param arg2 The argument 2 to substitute
	 * @param arg3 The argument 3 to substitute
	 * @param arg4 The argument 4 to substitute
	 * @return the result of message format
	 */
	public static final String fmt(String message, Object arg1, Object arg2, Object arg3, Object arg4) {
		final Object[] params = (Object[]) PARAMS_POOL.getObject();
		try {
			params[0] = arg1;
			params[1] = arg2;
			params[2] = arg3;
			params[3] = arg4;

			return NLS.fmt(message, params, 4);
		} finally {
			params[3] = null;
			params[2] = null;
			params[1] = null;
			params[0] = null;

			PARAMS_POOL.releaseObject(params);
		}
	}

	/**
	 * Returns bundle message with specified number ("{0}" to ("{9}" ) of arguments substituted.
	 *
	 * @param pattern The message to format
	 * @param params The arguments to substitute
	 * @return the result of message format
	 */
	public static final String fmt(String pattern, Object[] params) {
		// A null array formats with zero arguments, leaving every "{n}" literal.
		return NLS.fmt(pattern, params, params != null ? params.length : 0);
	}

	/**
	 * Reads mesage catalog and initializes messages. Message associated with constants
	 * with public, static and not final modifiers in the specified Messages class
	 * will be read from the message catalog.
	 * <p>
	 * Messages for this method are specified in per-locale message catalogs that may
	 * have any name but usually are named with the fully qualified name of the associated
	 * class.
	 *
	 * @param bundleName The fully qualified name that represents the name of the properties
	 *  file without the trailing locale.
	 * @param clazz The class that contains constants representing the messages to read
	 */
	public static final void initializeMessages(String bundleName, Class clazz) {
		try {
			PrivilegedRunner.doPrivileged(null, HELPER, 0, bundleName, clazz, null, null);

			// Recorded only after a successful load, so reloadMessages never retries a bundle that
			// failed the first time. Weak keys let a class that is no longer referenced drop out.
			synchronized (HELPER) {
				loadedMessages.put(clazz, bundleName);
			}
		} catch (RuntimeException rethrow) {
			// Runtime exceptions pass unchanged; checked ones are wrapped together with the bundle
			// name.
			throw rethrow;
		} catch (Exception e) {
			throw new RuntimeException("Error loading '" + bundleName + "': " + e);
		}
	}

	/**
	 * Reloads all loaded messages.
	 */
	public static final void reloadMessages() {
		// initializeMessages locks HELPER again, and Java monitors are reentrant, so this does not
		// block. A failing bundle is printed and the rest still reload.
		synchronized (HELPER) {
			Iterator it = loadedMessages.keySet().iterator();
			while (it.hasNext()) {
				try {
					Class clazz = (Class) it.next();
					String bundleName = (String) loadedMessages.get(clazz);
					initializeMessages(bundleName, clazz);
				} catch (Throwable t) {
					// if a single message file is corrupt - ignore it
					t.printStackTrace();
				}
			}
		}
	}

	/**
	 * Loads messages from the properties file.
	 *
	 * @param bundleName the name of the bundle
	 * @param clazz the clazz that need to be processed
	 * @throws Exception if an error occurs reading the message catalogs
	 */
	static final void load(String bundleName, Class clazz) throws Exception {
		// get the list of fields
		final Field[] fieldArray = clazz.getDeclaredFields();

		ClassLoader loader = clazz.getClassLoader();

		// cache some frequently used values
		final String defaultLocale = Locale.getDefault().toString();
		// Stays null unless LOCALE has the right modifiers, because the assignment in the
		// condition below runs only after the modifier check passes.
		Object fieldLocale = null; // init to prevent from vain work

		try { // check if the current locale is loaded
			final Field f = clazz.getDeclaredField("LOCALE");

			// A class without LOCALE throws NoSuchFieldException, which is swallowed, and loading
			// proceeds.
			if (f != null && ((f.getModifiers() & LOCALE_MASK) == LOCALE_MASK) &&
					defaultLocale.equals(fieldLocale = f.get(null))) {
				return; // no work to be done - this locale is already loaded
			}
		} catch (Throwable ignored) {
		}

		// variables for faster adding of entries
		final boolean isAccessible = ((clazz.getModifiers() & Modifier.PUBLIC) != 0);
		final int len = fieldArray.length;

		// cache some frequently used values
		final Map fields = NLS.HELPER.fields;

		// Validation treats a field as loaded only when its entry here has been replaced by
		// ASSIGNED.
		for (int i = 0; i < len; i++) {
			fields.put(fieldArray[i].getName(), fieldArray[i]);
		}

		// locate the catalogs starting from the class name
		bundleName = bundleName.replace('.', '/');

		// determine the list of files to search for catalogs
		final List locales = NLS.makeLocaleVariants(defaultLocale);
		final int size = locales.size();

		// try each locale on the list
		for (int i = 0; i < size; i++) {
			// Variants run from most specific to the "" fallback. Reaching the variant equal to
			// LOCALE stops the method, so that file and broader ones are not read.
			final Object cur = locales.get(i);

			// check if the locale is already loaded
			if ((fieldLocale != null) && cur.equals(fieldLocale)) {
				return; // no work to be done - this locale is already loaded
			}

			// Only the last variant ("") gets no underscore. Bundle "a.b.Msg" with locale "de_DE"
			// gives a/b/Msg_de_DE.properties, a/b/Msg_de.properties, a/b/Msg.properties.
			final String name = bundleName + (i != size - 1 ? "_" : "") + cur + ".properties";
			// A null loader means the bootstrap loader, so system resources are searched.
			final InputStream input = loader == null ? ClassLoader.getSystemResourceAsStream(name) :
				loader.getResourceAsStream(name);

			if (input != null) {
				try {
					NLS.HELPER.load(name, isAccessible, input);
				} finally {
					// close the stream
					try {
						input.close();
					} catch (Throwable ignored) {
					}
				}
			}
		}

		// Any public static non-final field not marked ASSIGNED fails the whole load. reset runs
		// either way, so the shared map holds no Field objects between calls.
		try { // validate entries
			for (int i = 0; i < len; i++) {
				final Field field = fieldArray[i];
				final String name = field.getName();

				// every public & static & !final field must be loaded
				if (((field.getModifiers() & NLS.LOCALE_MASK) == NLS.MOD_EXPECTED) &&
						fields.get(name) != ASSIGNED) {
					throw new RuntimeException("NLS missing key '" + name + "' in " + bundleName);
				}
			}
		} finally {
			// help GC
			NLS.HELPER.reset();
		}
	}

	/**
	 * Returns the list of locale variants to search for in order based on the
	 * specified locale.
	 *
	 * @param nl the current locale
	 */
	static final List makeLocaleVariants(String nl) {
		final List result = new ArrayList(4); // reasonable default - usually most locales has no more than 3 variants

		// An empty locale yields just [""]. The list is never empty and always ends with "", which
		// ResourceBundle relies on when it treats the last index as the default file.
		if (nl.length() > 0) { // always add the target locale
			int lastSeparator; // reduce string creation - use indexes

			// "en_US_WIN" gives ["en_US_WIN", "en_US", "en", ""].
			while ((lastSeparator = nl.lastIndexOf('_')) != -1) {
				result.add(nl);
				nl = nl.substring(0, lastSeparator);
			}

			// add the base language
			result.add(nl);
		}

		// final fallback - the default bundle
		result.add("");

		return result;
	}

	/**
	 * Returns bundle message with specified number ("{0}" to ("{9}" ) of arguments substituted.
	 *
	 * @param pattern The message to format
	 * @param params The arguments to substitute
	 * @param pLen The length of the arguments
	 * @return a result string with substituted arguments
	 */
	private static final String fmt(String pattern, Object[] params, int pLen) {
		final CharBuffer sb = (CharBuffer) STRING_BUFFER_POOL.getObject();

		try {
			final int len = pattern.length();

			for (int i = 0; i < len; i++) {
				final int ch = pattern.charAt(i);

				switch (ch) {
					case '{' :
						// Only single-digit refs below pLen are replaced. With one argument "X",
						// "a{0}b{5}{10}" gives "aXb{5}{10}".
						final int num = i + 1 < len ? pattern.charAt(i + 1) - '0' : -1;
						final boolean validNum = (0 <= num) && (num <= 9) && (num < pLen);

						if (validNum && i + 2 < len && pattern.charAt(i + 2) == '}') {
							// valid message argument ref
							NLS.append(sb, params[num]);

							i += 2;
						} else {
							// not a valid message argument ref or missing parameter
							sb.append((char) ch);
						}
						break;

					// The escaped character is copied as is, so "\{0}" yields "{0}". A trailing
					// lone backslash is dropped.
					case '\\' :
						if (++i < len) {
							sb.append(pattern.charAt(i));
						}
						break;

					default :
						sb.append((char) ch);
				}
			}

			return sb.toString();
		} finally {
			// Cleared in finally, also on exceptions, so the next user of the pooled buffer starts
			// empty.
			sb.setLength(0);

			STRING_BUFFER_POOL.releaseObject(sb);
		}
	}

	/**
	 * Arrays print as "[ a, b ]", with nested arrays handled recursively; an empty array prints as
	 * "[  ]" and null prints as "null".
	 */
	private static final CharBuffer append(CharBuffer sb, Object obj) {
		if (obj != null && obj.getClass().isArray()) {
			sb.append("[ "); // manual formatting

			final Class ctype = obj.getClass().getComponentType();
			final boolean isprimitive = ctype.isPrimitive() || ctype.equals(NLS.stringClass == null ?
					(NLS.stringClass = NLS.findClass("java.lang.String")) : NLS.stringClass);
			// Byte elements print as unpadded hex, so {10, -1} gives "[ a, ff ]". This is checked
			// before isprimitive, which is also true for byte.
			final boolean isbyte = ctype.equals(NLS.byteClass == null ?
					(NLS.byteClass = NLS.findClass("java.lang.Byte")) : NLS.byteClass) ||
					ctype.equals(byte.class);

			final int size = Array.getLength(obj);

			for (int i = 0; i < size; i++) {
				final Object elem = Array.get(obj, i);

				if (isbyte) {
					// use byte hex representation
					sb.append(Integer.toHexString(((Byte) elem).intValue() & 0xff));
				} else if (isprimitive) {
					// use standard string interpretation for primitives and strings
					sb.append(String.valueOf(elem));
				} else {
					// other elements may be arrays too - format them recursively
					NLS.append(sb, elem);
				}

				if (i < size - 1) {
					sb.append(", ");
				}
			}

			sb.append(" ]");
		} else {
			sb.append(String.valueOf(obj));
		}

		return sb;
	}

	/**
	 * Helper method that loads classes.
	 */
	static Class findClass(String className) {
		// A missing class surfaces as NoClassDefFoundError, an unchecked error.
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
