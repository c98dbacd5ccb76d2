/*
 * Acts as the JVM-wide factory for URL stream handlers and content handlers: the constructor reads
 * pipe-separated package lists from the framework properties and registers itself with URL and
 * URLConnection. Stream handler lookup tries, in order, the cache, the fixed storage and reference
 * handlers, built-in package classes unless override is set, a proxy for a matching registered
 * service, and finally built-ins again when override is set. Content handler lookup tries the
 * cache, then built-in classes named from the converted MIME type, then a cached proxy. The
 * changed callbacks re-point proxies already in the shared hashtables when handler services
 * change.
 */
package com.zalnoren.mbs.impl.framework;

import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;

import java.net.ContentHandler;
import java.net.ContentHandlerFactory;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public final class HandlersManager implements URLStreamHandlerFactory, ContentHandlerFactory {

	/**
	 * Package prefixes for built-in classes; each stays null when its property is absent, and
	 * built-in lookup is then skipped.
	 */
	private String[] build_in_content;
	private String[] build_in_stream;
	private URLStreamHandler storageHandler = null;
	private URLStreamHandler eclipseRefHandler = null;

	/**
	 * Caches keyed by MIME type or protocol; streamHandlers holds both plain handlers, when
	 * caching is on, and URLStreamHandlerProxy entries.
	 */
	private Hashtable contentHandlers;
	private Hashtable streamHandlers;

	public HandlersManager() {
		
		String props = Framework.sysprops.getProperty("java.protocol.handler.pkgs");

		if(props != null) {

			// Example: "a.b | c.d" yields the prefixes a.b and c.d after trimming.
			StringTokenizer pkgs = new StringTokenizer(props, "|");
			build_in_stream = new String[pkgs.countTokens()];

			for(int i=0; i<build_in_stream.length; i++) {
				build_in_stream[i] = pkgs.nextToken().trim();
			}//for
		}//if

		props = Framework.sysprops.getProperty("java.content.handler.pkgs");

		if(props != null) {

			StringTokenizer pkgs = new StringTokenizer(props, "|");
			build_in_content = new String[pkgs.countTokens()];

			for(int i=0; i<build_in_content.length; i++) {
				build_in_content[i] = pkgs.nextToken().trim();
			}//for
		}//if

		contentHandlers = new Hashtable(5);
		streamHandlers = new Hashtable(5);

		// Either call throws an Error if the JVM already has a factory; it is only logged, so URL
		// lookups may then bypass this manager.
		try {
			URL.setURLStreamHandlerFactory(this);
			URLConnection.setContentHandlerFactory(this);

		} catch (Throwable e) {
			FWLog.instance.warning(0, NLS.fmt("Error Setting URLStreamHandlerFactory: {0}", e), null);
		}//try

	}//HandlersManager
	
	private boolean overrideHandlers = Framework.getBoolean("mbs.handlers.override");
	private boolean useCache = Framework.getBoolean("mbs.handlers.cacheHandlers");

	/**
	 * Static flags, cleared on the first request for their protocol, so each fixed handler is
	 * created once and the saved field is returned afterwards.
	 */
	static boolean checkStorage = true;
	static boolean checkRef = true;

	public URLStreamHandler createURLStreamHandler(String protocol) {

		long before = 0;
		
		if (FWLog.LVL >= 4 && FWLog.handlers) {
			before = Time.getTick();
			FWLog.instance.debug(0, NLS.fmt(
					"[Handlers] [BEGIN] Creating stream handler for protocol: {0}", protocol),null);
		}//if
		
		try {
			URLStreamHandler handler = null;
			
			// With caching on, a cached handler or proxy is returned before any special case is
			// considered.
			if (useCache) {
				handler = (URLStreamHandler)streamHandlers.get(protocol);
				
				if(handler != null) {
					return handler;
				}//if
				
			}//if

			if(protocol.equals("storage")) {

				if(checkStorage) {

					checkStorage = false;
					handler = new PURLStreamHandler();
					storageHandler = handler;

					if (useCache) {
						streamHandlers.put("storage", handler);
					}//if
				}//if

				return storageHandler;
			}//if

			if(protocol.equals("reference")) {

				if(checkRef) {
					
					checkRef = false;
					handler = new EclipseReferenceURLHandler();
					eclipseRefHandler = handler;

					if (useCache) {
						streamHandlers.put("reference", handler);
					}//if
				}//if

				return eclipseRefHandler;
			}//if
			
			// 1. try to check build in protocol handlers
			
			if (!overrideHandlers && build_in_stream != null) {
				
				handler = getBuildIn(protocol);
				
				if(handler != null) {
					if (useCache) {
						streamHandlers.put(protocol, handler);
					}//if
					return handler;
				}//if
			}//if

			// Proxies are stored and reused here even with caching off, so one proxy per protocol
			// lives in the table until replaced.
			URLStreamHandlerProxy proxy = (URLStreamHandlerProxy)streamHandlers.get(protocol);
			
			if(proxy != null) {
				return proxy;
			}//if

			// 2. try to check protocol handler services
			
			ServiceRegistrationImpl sReg = null;
			int id = 0;

			// The service lookup and the counter increment share the services lock, so each proxy
			// gets a unique, increasing id.
			synchronized(Framework.services.services) {
				sReg = getHandlerProxy(protocol, null, Framework.services.streamHandlers[1], "url.handler.protocol");
				id = ++URLStreamHandlerProxy.counter;
			}//sync

			if(sReg != null) {
				proxy = new URLStreamHandlerProxy(sReg, id);

				synchronized(Framework.services.services) {
					
					URLStreamHandlerProxy other_proxy = (URLStreamHandlerProxy)streamHandlers.get(protocol);

					// If another thread stored a proxy meanwhile, the higher id stays in the
					// table, but this call still returns its own proxy.
					if(other_proxy == null || other_proxy.id < proxy.id) {
						streamHandlers.put(protocol, proxy);
					}//if

					return proxy;
				}//sync
			}//if
			
			// 3. make sure internal/common protocols, e.g. file, classjar, http, are still
			// available even if there are no corresponding services registered

			if (overrideHandlers && build_in_stream != null) {

				// With override on, a missing service falls back to built-ins; a non-null result
				// is cached when caching is on.
				handler = getBuildIn(protocol);
				if (useCache && handler != null) {
					streamHandlers.put(protocol, handler);
				}//if
				return handler;
			}//if

			// 4. no handlers found
			return proxy;
			
		} finally {
			if (FWLog.LVL >= 4 && FWLog.handlers) {
				FWLog.instance.debug(0, 
					NLS.fmt( "[Handlers] [END] Creating stream handler for protocol: {0} -> {1}", 
						protocol, String.valueOf(Time.getTick()-before)), null);			
			}//if						
		}//try

	}//createURLStreamHandler

    /**
     * Requires build_in_stream to be non-null. Tries each prefix in order, loading
     * prefix.protocol.Handler, e.g. a.b with ftp gives a.b.ftp.Handler. The first class that loads
     * and instantiates wins; failures are logged, except for file, and null means none succeeded.
     */
    URLStreamHandler getBuildIn(String protocol) {
		for(int i=0; i<build_in_stream.length; i++) {
			try {
				Class cl = Class.forName(build_in_stream[i] + '.' + protocol + ".Handler");
				return (URLStreamHandler)cl.newInstance();
			} catch (Throwable th) {
				if (FWLog.LVL >= 1) {
					if (!"file".equals(protocol)) {
						FWLog.instance.error(0, NLS.fmt("Error creating handler for protocol \"{0}\"", protocol), th);
					}
				}
			}//try
		}//for
		return null;
	}//getBuildIn

	public ContentHandler createContentHandler(String mimetype) {
		long before = 0;

		if (FWLog.LVL >= 4 && FWLog.handlers) {
			before = Time.getTick();
			FWLog.instance.debug(0, NLS.fmt(
					"[Handlers] [BEGIN] Creating content handler for mimetype: {0}", mimetype), null);
		}//if

		try {					
			// Cached content handlers are always consulted, unlike stream handlers, which depend
			// on useCache.
			ContentHandler handler = (ContentHandler)contentHandlers.get(mimetype);
			
			if(handler != null) {
				return handler;
			}//if
			
			// 1. try to check build in content handlers
			if(build_in_content != null) {
				String mimetypeX = convertMIME(mimetype);
	
				for(int i=0; i<build_in_content.length; i++) {
					try {
						// Example: prefix a.b with text/plain loads a.b.text.plain. A built-in
						// handler found here is not cached, so each request creates a new
						// instance.
						Class cl = Class.forName(build_in_content[i] + '.' + mimetypeX);
						
						handler = (ContentHandler)cl.newInstance();
						return handler;
					} catch (Throwable th) {
						if (FWLog.LVL >= 2) {
							FWLog.instance.warning(0, NLS.fmt(
									"Error creating content handler for MIME type \"{0}\"", mimetypeX), th);
						}//if						
					}//try
				}//for
			}//if
			
			// sReg may be null when no service matches; the proxy is still created and cached, so
			// setServiceCH can attach a service registered later.
			ServiceRegistrationImpl sReg = getHandlerProxy(mimetype, null, Framework.services.contentHandlers[1],"url.content.mimetype");		

			ContentHandlerProxy 	proxy = new ContentHandlerProxy(sReg);			

   			contentHandlers.put(mimetype, proxy);
    
   			return proxy; 			
		} finally {
			if (FWLog.LVL >= 4 && FWLog.handlers) {
				FWLog.instance.debug(0, 
					NLS.fmt("[Handlers] [END] Creating content handler for mimetype: {0} -> {1}", 
						mimetype, String.valueOf(Time.getTick()-before)), null);			
			}//if						
		}//try

	}//createContentHandler

    /**
     * Letters and digits are kept, '/' becomes '.', and anything else becomes '_':
     * "application/x-java" becomes "application.x_java".
     */
    private static final String convertMIME(String mimetype) {

	   	StringBuffer sb = new StringBuffer();

		for (int i = 0; i < mimetype.length(); i++) {
			char c = mimetype.charAt(i);
			sb.append(
				(Character.isLetter(c)) || (Character.isDigit(c)) ? c : (c == '/' ? '.' : '_')
			);
		}

		return sb.toString();
	}//convertMIME

    /**
     * Scans regs in order and returns the first live registration whose prop value equals type or
     * lists it in a String[], or null if none does. If sReg is reached first, it is returned as
     * soon as it is seen, whether or not it matches or is live.
     */
    private ServiceRegistrationImpl getHandlerProxy(String type, ServiceRegistrationImpl sReg, Vector regs, String prop) {

	 	for(int i=0; i<regs.size(); i++) {

			ServiceRegistrationImpl reg = ((ServiceReferenceImpl)regs.elementAt(i)).reg;
			
			if(reg == sReg) {
				return sReg;
			}//if

			// The per-registration lock keeps the unregistered check and the property read
			// consistent with each other.
			synchronized(reg.SYNCH) {

			  	if(reg.unregistered == 0) {
					try {
						Object stype = reg.sProps.get(prop);

					  	if(type.equals(stype)) {
					  		return reg;
					  	}//if
					  	
						if(stype instanceof String[]) {
							String[] allTypes = (String[])stype;
							for(int j = 0; j < allTypes.length; j++) {
								if(type.equals(allTypes[j])) {
							  		return reg;
							  	}//if
							}//for
						} //if
						
					} catch (Exception ign) {
						if (FWLog.LVL >= 2) {
							FWLog.instance.warning(0, NLS.fmt(
								"Error getting handler proxy service for type \"{0}\"", type), ign);
						}//if
					}//try

				}//if

		}}//for
    
 		return null;
	}//getHandlerProxy

	/**
	 * The property may be a single String or a String[]; each protocol listed gets updated, and a
	 * null value changes nothing.
	 */
	protected void streamHandlersChanged(ServiceRegistrationImpl sReg) {

		Object protocol = sReg.sProps.get("url.handler.protocol");

		if(protocol instanceof String) {
			setServiceSH(sReg, (String)protocol);
		} else {
			String[] protocols = (String[])protocol;

			if(protocols != null) {
				for(int i=0; i<protocols.length; i++) {
					setServiceSH(sReg, protocols[i]);
				}//for
			}//if

		}//else

	}//streamHandlersChanged

    /**
     * Only a cached URLStreamHandlerProxy is re-pointed; protocols with no entry or with a plain
     * cached handler are left untouched. The new target is the first match found in the list up to
     * and including sReg, and it gets a fresh id.
     */
    void setServiceSH(ServiceRegistrationImpl sReg, String protocol) {

		Object handler = streamHandlers.get(protocol);

		if((handler != null) && (handler instanceof URLStreamHandlerProxy)) {

    		URLStreamHandlerProxy proxy = (URLStreamHandlerProxy)handler;
			int id = 0;

			ServiceRegistrationImpl newReg = null;

			synchronized(Framework.services.services) {

	     		newReg = getHandlerProxy(protocol, sReg,
	     	     					Framework.services.streamHandlers[1],
	     	     					"url.handler.protocol");

	     	    if (FWLog.LVL >= 4 && FWLog.handlers) {
					FWLog.instance.debug(0, NLS.fmt(
					    "[Handlers] Replacing internal stream handler for protocol: {0}", protocol), null);
				}//if
                
                id = ++URLStreamHandlerProxy.counter;

     		}//sync

     		proxy.setService(newReg, id);
		}//if

	}//setServiceSH

    protected void contentHandlersChanged(ServiceRegistrationImpl sReg) {

  		Object mimetype = sReg.sProps.get("url.content.mimetype");

  		// Any exception, such as a property that is neither String nor String[], is logged instead
  		// of being passed back to the caller.
  		try {

  			if(mimetype instanceof String) {
				setServiceCH(sReg, (String)mimetype);
			} else {
	     		String[] mimetypes = (String[])mimetype;

	     		if(mimetypes != null) {
	     			for(int i=0; i<mimetypes.length; i++) {
	     				setServiceCH(sReg, mimetypes[i]);
	     			}//for
	     		}//if

    		}//else

        } catch (Exception exc) {
			if (FWLog.LVL >= 1) {
				FWLog.instance.error(0, NLS.fmt(
			           "Error replacing content handler for MIME type \"{0}\"", mimetype), exc);
			}//if
		}//try
	}//contentHandlersChanged

    /**
     * Only MIME types that already have a cached proxy are affected.
     */
    void setServiceCH(ServiceRegistrationImpl sReg, String mimetype) {

		ContentHandlerProxy proxy = (ContentHandlerProxy)contentHandlers.get(mimetype);

    	if(proxy == null) {
    		return;
    	}//if

    	// sReg is the proxy's current service, so the proxy is re-pointed to the first live match,
    	// which may be null.
    	if(sReg == proxy.reg) {

	     	if (FWLog.LVL >= 4 && FWLog.handlers) {
				FWLog.instance.debug(0, NLS.fmt(
				    "[Handlers] Replacing internal content handler for protocol: {0}", mimetype), null);
			}//if
			ServiceRegistrationImpl newReg = getHandlerProxy(mimetype, null,
        	     					    Framework.services.contentHandlers[1],
        	     					    "url.content.mimetype");
     		proxy.setHandler(newReg);

       	} else if ((sReg.unregistered == 0) && (sReg.ranking > proxy.ranking)) {
			if (FWLog.LVL >= 4 && FWLog.handlers) {
				FWLog.instance.debug(0, NLS.fmt(
					 "[Handlers] Replacing internal content handler for protocol: {0}", mimetype), null);
			}//if
       		proxy.setHandler(sReg);
      	}//if

	}//setServiceCH

    /**
     * After clearing, the changed callbacks find no proxies to update until new handlers are
     * requested.
     */
    void clear() {
		contentHandlers.clear();
		streamHandlers.clear();
	}//clear

}//class HandlersManager
