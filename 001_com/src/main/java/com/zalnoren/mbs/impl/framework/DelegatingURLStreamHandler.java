/*
 * Forwards every URLStreamHandler operation for one protocol, by reflection, to whatever handler
 * DelegatingHandlersManager returns for that protocol at call time. A one-time static setup caches
 * ten protected URLStreamHandler methods and URL's private handler field, which all instances
 * share. Each public override passes a fixed index into that cache to executeAction, which finds
 * the delegate, invokes the method on it and unwraps its result.
 */
package com.zalnoren.mbs.impl.framework;

import com.zalnoren.util.propertiesfile.NLS;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public final class DelegatingURLStreamHandler extends URLStreamHandler {

	/**
	 * Private URL field holding the URL's own handler; executeAction writes it before the delegate
	 * changes a URL.
	 */
	private static Field URLHandlerField;

	private static boolean initCompleted = false;

	/**
	 * Parallel to METHOD_PARAMS: index i gives both name and signature, and the action numbers in
	 * the overrides must follow this order, e.g. 6 is parseURL with (URL, String, int, int).
	 */
	private static final String[] METHOD_NAMES = {
		"openConnection",
		"equals",
		"getDefaultPort",
		"getHostAddress",
		"hashCode",
		"hostsEqual",
		"parseURL",
		"sameFile",
		"setURL",
		"toExternalForm"
	};

	private static final Class<?>[][] METHOD_PARAMS = {
		{URL.class},
		{URL.class, URL.class},
		{},
		{URL.class},
		{URL.class},
		{URL.class, URL.class},
		{URL.class, String.class, int.class, int.class},
		{URL.class, URL.class},
		{URL.class, String.class, String.class, int.class, String.class, String.class, String.class, String.class, String.class},
		{URL.class}
	};
	
	/**
	 * Filled by initialize in METHOD_NAMES order and shared by all instances.
	 */
	private static final Method[] METHODS = new Method[METHOD_NAMES.length];

	private String protocol;

	public DelegatingURLStreamHandler(String protocol) {
		this.protocol = protocol;
		// Only the first successful call does work; if it throws, initCompleted stays false and
		// the next construction retries.
		initialize();
	}

	protected URLConnection openConnection(URL url) throws IOException {
		try {
			// A missing delegate surfaces as IllegalStateException and is turned into
			// MalformedURLException, an IOException this method may throw.
			return (URLConnection) executeAction(0, new Object[]{url}, false);
		} catch (IllegalStateException ise) {
			throw new MalformedURLException(ise.getMessage());
		}
	}

	protected boolean equals(URL url1, URL url2) {
		return ((Boolean) executeAction(1, new Object[]{url1, url2}, false)).booleanValue();
	}

	protected int getDefaultPort() {
		// A null argument array is accepted by Method.invoke for this no-argument method.
		return ((Integer) executeAction(2, null, false)).intValue();
	}

	protected InetAddress getHostAddress(URL url) {
		return (InetAddress) executeAction(3, new Object[]{url}, false);
	}

	protected int hashCode(URL url) {
		return ((Integer) executeAction(4, new Object[]{url}, false)).intValue();
	}

	protected boolean hostsEqual(URL url1, URL url2) {
		return ((Boolean) executeAction(5, new Object[]{url1, url2}, false)).booleanValue();
	}

	protected void parseURL(URL url, String spec, int start, int limit) {
		// Passes true because the JDK's parseURL stores its result through setURL, which rejects a
		// URL whose handler is not the handler doing the setting.
		executeAction(6, new Object[]{url, spec, new Integer(start), new Integer(limit)}, true);
	}

	protected boolean sameFile(URL url1, URL url2) {
		return ((Boolean) executeAction(7, new Object[]{url1, url2}, false)).booleanValue();
	}

	protected void setURL(URL url, String protocol, String host, int port, String authority, String userInfo, String path, String query, String ref) {
		executeAction(8, new Object[]{url, protocol, host, new Integer(port), authority, userInfo, path, query, ref}, true);
	}

	protected String toExternalForm(URL url) {
		return (String) executeAction(9, new Object[]{url}, false);
	}

	private static synchronized void initialize() {
		if (initCompleted) {
			return;
		}

		try {
			for (int i = 0; i < DelegatingURLStreamHandler.METHOD_NAMES.length; ++i) {
				METHODS[i] = URLStreamHandler.class.getDeclaredMethod(METHOD_NAMES[i], METHOD_PARAMS[i]);
				METHODS[i].setAccessible(true);
			}

			try {
				// Tries "handler" first and falls back to "strmHandler" if URL has no such field.
				DelegatingURLStreamHandler.URLHandlerField = URL.class.getDeclaredField("handler");
			} catch (NoSuchFieldException nsfe) {
				DelegatingURLStreamHandler.URLHandlerField = URL.class.getDeclaredField("strmHandler");
			}
			DelegatingURLStreamHandler.URLHandlerField.setAccessible(true);
		} catch (Exception e) {
			// Any lookup failure aborts construction.
			throw new RuntimeException("Error initializing URLStreamHandler class methods", e);
		}
		initCompleted = true;
	}

	private Object executeAction(int action, Object[] params, boolean setHandler) {
		URLStreamHandler handler;
		// Looked up on every call, so each call uses whatever the manager returns at that moment.
		handler = DelegatingHandlersManager.findURLStreamHandler(protocol);
		if (handler == null) {
			throw new IllegalStateException(NLS.fmt("Cannot find handler for protocol : {0}", protocol));
		}

		try {
			if (setHandler) {
				// params[0] is the URL in both callers that pass true.
				DelegatingURLStreamHandler.URLHandlerField.set(params[0], handler);
			}
			return METHODS[action].invoke(handler, params);
		} catch (InvocationTargetException ite) {
			Throwable e = ite.getCause();
			// A SecurityException from the delegate is rethrown as is; any other exception is
			// wrapped with the method name.
			if (e instanceof SecurityException) {
				throw (SecurityException) e;
			} else {
				throw new RuntimeException(NLS.fmt("Error invoking method {0} on handler {1}", METHOD_NAMES[action], handler), e);
			}
		} catch (Throwable t) {
			throw new RuntimeException(NLS.fmt("Error invoking method {0} on handler {1}", METHOD_NAMES[action], handler), t);
		}
	}
}
