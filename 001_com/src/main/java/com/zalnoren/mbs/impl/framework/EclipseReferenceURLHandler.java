/*
 * Serves "reference:" URLs by giving each connection request the whole URL, wrapped in a new
 * ReferenceURLConnection.
 */
package com.zalnoren.mbs.impl.framework;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Handler of the "reference:" protocol, e.g. reference:file:/bundles/b.jar.
 */
final class EclipseReferenceURLHandler extends URLStreamHandler {

  /**
   * Each call builds a separate connection; none is cached or shared.
   */
  protected URLConnection openConnection(URL u) throws IOException {
    return new ReferenceURLConnection(u);
  }
}
