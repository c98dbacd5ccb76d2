/*
 * Declares what a bundle's class source offers: loading classes generally or only from itself,
 * defining classes from byte code or through another BundleLoader, getting bytes or streams
 * through such a loader, finding system classes, and unloading, clearing and printing the loader.
 * As a BundleReference it also yields its bundle.
 */
package com.zalnoren.mbs.framework.classloader;

import com.zalnoren.mbs.impl.framework.BundleLoader;

import java.io.InputStream;
import java.security.ProtectionDomain;

import org.osgi.framework.BundleReference;

/**
 * The interface for providing classes and resources to its associated bundle.
 */
public interface ClassProvider extends BundleReference {

  /** class loading process synchro point */
  public static final Object SYNCH = new Object();

  Class loadClass0(String s, boolean r) throws ClassNotFoundException;

  Class loadOwnClass(String s, boolean r) throws ClassNotFoundException;

  public Class defineClass(String s, boolean r, byte[] code, int id, int len, ProtectionDomain p, long stamp,
      String profile) throws ClassNotFoundException;

  public Class defineClass(String s, boolean resolve, BundleLoader provider) throws ClassNotFoundException;

  public byte[] getBytesAlt(String s, BundleLoader provider);

  InputStream getStreamAlt(String name, BundleLoader provider);

  Class findSystemClassP(String s) throws ClassNotFoundException;

  public ClassLoader getClassLoader();

  public void unload();

  public void printLoader(boolean s, int l);

  public boolean clear();
}
