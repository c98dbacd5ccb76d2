package com.zalnoren.mbs.impl.framework;

import com.zalnoren.util.propertiesfile.NLS;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.osgi.service.url.URLStreamHandlerService;
import org.osgi.service.url.URLStreamHandlerSetter;

/**
 * A URLStreamHandler that delegates to a URLStreamHandlerService.
 */
public final class URLStreamHandlerProxy extends URLStreamHandler {
  /** the underlying URLStreamHandlerService */
  protected URLStreamHandlerService service;
  /** the corresponding ServiceRegistration; null if this
   * URLStreamHandlerProxy is not used */
  protected ServiceRegistrationImpl reg;
  /** the URLStreamHandlerSetter */
  private URLStreamHandlerSetter setter;
  /** "service unavailable" message */
  private static final String errMsg = "Protocol Unavailable";

  /**
   * Default constructor of this class. Sets this proxy to use the provided
   * ServiceRegistration; if no service is available, this proxy throws
   * an Exception at runtime.
   * @param reg the registration to use
   * @param i the id of this proxy
   */
  public URLStreamHandlerProxy(ServiceRegistrationImpl reg, int i) {
    id = i;
    setService(reg, i);
    setter = new SetterImpl(this);
  }

  static int counter = 0;
  int id = 0;
  /** Set this proxy object to use the provided URLStreamHandlerService.  */
  protected void setService(ServiceRegistrationImpl reg, int i){
    URLStreamHandlerService s = null;
    boolean getService = false;
    synchronized (Framework.services.services) {
      // The same registration is already set, so nothing changes; this check and the assignment
      // share one lock on the services table.
      if (this.reg == reg) return;
      if ((this.reg = reg) == null) service = null;
      else try {
        // Factory or not-yet-set services must go through getService; the call happens outside the
        // lock below to avoid holding the services table while it runs.
        if (reg.s == null || reg.factory) getService = true;
        else service = (URLStreamHandlerService) reg.s;
      } catch(Exception exc) {
        if (FWLog.LVL >= 1) FWLog.instance.error(0L, NLS.fmt
                                  ("Not a URLStreamHandlerService: {0}", reg), exc);
      }
    }
    if (getService) {
      s = (URLStreamHandlerService) reg.sRef.
          getService(Framework.systemBundle, BundleContextImpl.nullCtx, true,
                              !Framework.useMark, null, null);
    }
    synchronized(this) {
      // A later setService with a higher id overrides this one, so a stale call quits without
      // touching service.
      if (i < id) return;
      id = i;
      // The fetched service is kept only if no other call replaced the registration in the
      // meantime.
      if (s != null && this.reg == reg) service = s;
    }
  }

  /** Delegates to the underlying URLStreamHandlerService.openConnection(URL) */
  protected synchronized URLConnection openConnection(URL url)
      throws IOException {
    // openConnection must throw an IOException, so a missing service is reported as
    // MalformedURLException here instead of IllegalStateException.
    if (service == null) throw new MalformedURLException();
    return service.openConnection(url);
  }

  /** Delegates to the underlying URLStreamHandlerService.parseURL(...) */
  protected synchronized void parseURL(URL u, String spec,
                                       int start, int limit) {
    if (service == null) throw new IllegalStateException(errMsg);
    service.parseURL(setter, u, spec, start, limit);
  }

  /**
   * Public bridges to the protected setURL methods, for the setter handed to the service in
   * parseURL.
   */
  public void setURL0(URL u, String protocol, String host,
                      int port, String authority, String userInfo,
                      String path, String query, String ref) {
    super.setURL(u, protocol, host, port, authority, userInfo,
                 path, query, ref);
  }

  public void setURL0(URL u, String protocol, String host, int port,
                      String file, String ref) {
    super.setURL(u, protocol, host, port, file, ref);
  }

  /** Delegates to the underlying URLStreamHandlerService.toExternalForm(URL) */
  protected synchronized String toExternalForm(URL u) {
    if (service == null) throw new IllegalStateException(errMsg);
    return service.toExternalForm(u);
  }

  /** Delegates to the underlying URLStreamHandlerService.equals(URL, URL) */
  protected synchronized boolean equals(URL u1, URL u2) {
    if (service == null) throw new IllegalStateException(errMsg);
    return service.equals(u1, u2);
  }

  /** Delegates to the underlying URLStreamHandlerService.getDefaultPort() */
  protected synchronized int getDefaultPort() {
    if (service == null) throw new IllegalStateException(errMsg);
    return service.getDefaultPort();
  }

  /** Delegates to the underlying URLStreamHandlerService.getHostAddress(URL)  */
  protected InetAddress getHostAddress(URL u) {
    // Unlike the other delegates this method is not synchronized.
    if (service == null) throw new IllegalStateException(errMsg);
    return service.getHostAddress(u);
  }

  /** Delegates to the underlying URLStreamHandlerService.hashCode(URL) */
  protected synchronized int hashCode(URL u) {
    if (service == null) throw new IllegalStateException(errMsg);
    return service.hashCode(u);
  }

  /** Delegates to the underlying URLStreamHandlerService.hostsEqual(URL, URL) */
  protected synchronized boolean hostsEqual(URL u1, URL u2) {
    if (service == null) throw new IllegalStateException(errMsg);
    return service.hostsEqual(u1, u2);
  }

  /** Delegates to the underlying URLStreamHandlerService.sameFile(URL, URL) */
  protected synchronized boolean sameFile(URL u1, URL u2) {
    if (service == null) throw new IllegalStateException(errMsg);
    return service.sameFile(u1, u2);
  }

}
