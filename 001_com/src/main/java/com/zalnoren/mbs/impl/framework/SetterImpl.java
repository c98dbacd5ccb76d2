package com.zalnoren.mbs.impl.framework;

import java.net.URL;

import org.osgi.service.url.URLStreamHandlerSetter;

/**
 * The setter handed to a URLStreamHandlerService in parseURL: it sets the URL fields through the
 * proxy's bridges to URLStreamHandler.setURL.
 */
final class SetterImpl implements URLStreamHandlerSetter {

  /**
   * URLStreamHandler.setURL is protected and usable only by a handler, so the calls go through the
   * proxy.
   */
  private final URLStreamHandlerProxy proxy;

  SetterImpl(URLStreamHandlerProxy proxy) {
    this.proxy = proxy;
  }

  public void setURL(URL u, String protocol, String host, int port, String file, String ref) {
    // This form sets only protocol, host, port, file and ref.
    proxy.setURL0(u, protocol, host, port, file, ref);
  }

  public void setURL(URL u, String protocol, String host, int port, String authority, String userInfo, String path, String query, String ref) {
    // This form sets the authority, user info, path and query separately.
    proxy.setURL0(u, protocol, host, port, authority, userInfo, path, query, ref);
  }
}
