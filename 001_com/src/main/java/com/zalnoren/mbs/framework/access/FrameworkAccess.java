package com.zalnoren.mbs.framework.access;

import com.zalnoren.mbs.framework.policy.PolicyManager;
import com.zalnoren.mbs.framework.uem.UncaughtExceptionManager;
import com.zalnoren.util.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.security.PermissionCollection;
import java.security.ProtectionDomain;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Basic framework internal api used inside mbs implementation.
 */
public interface FrameworkAccess extends PolicyManager {

  /**
   * Bundle lazy packages useWeakImports state flag.
   */
  public final int IGNORE_STATE = 0x40000000;

  /**
   * Bundle installation from specific file.
   * 
   * @param file bundle file path.
   * @return installed bundle.
   * @throws BundleException
   * @throws SecurityException
   */
  Bundle installBundleFromFile(String file, boolean checkNames) throws BundleException;

  /**
   * Installation by file path.
   * 
   * @param file
   * @param s
   * @return Bundle
   * @throws BundleException
   */
  Bundle installBundleFromFile(String file, String s) throws BundleException;

  /**
   * Installation by stream/J2me ClassLoader put bundle location in given s p e c i f i c bundle storage.
   * So that bundle is installed on right storage(memory card).
   * 
   * @param location
   * @param special
   * @param in
   * @return Bundle
   * @throws BundleException
   */
  Bundle installBundleInSpecificStorage(String location, String special, InputStream in, boolean checkNames)
      throws BundleException;

  /**
   * @return list of different storage dirs.
   */
  String[] getStorageRoots();

  /**
   * @param s
   * @return storage mount time.
   */
  long getLastMountTime(String s);

  /**
   * @param s
   * @return bundles installed in that storage.
   */
  Bundle[] getBundlesInRoot(String s);

  /**
   * Examines and prepares new download bundle to be updateable.
   * 
   * @param bundle
   * @throws BundleException
   * @throws SecurityException
   */
  void updateBundle(Bundle bundle, String downloadFile, boolean checkNames, PrintStream out) throws BundleException;

  /**
   * Examines and prepares new download bundle to be updateable.
   * 
   * @param bundle
   * @param in
   * @throws BundleException
   * @throws SecurityException
   */
  void updateBundle(Bundle bundle, InputStream in, String downloadFile, boolean checkNames, PrintStream out)
      throws BundleException;

  /**
   * Called when storage is mounted/unmounted.
   * 
   * @param s
   * @param avail
   */
  void storageDirStateChanged(String s, boolean avail);

  /**
   * Checks s t o r a g e directories for not referenced bundles.
   */
  void clearStorageGarbage(PrintStream out);

  /**
   * Returns URL to given file.
   * 
   * @param url
   * @return
   * @throws IOException
   */
  String getFileUrl(URL url) throws IOException;

  /**
   * @return stamp id for local framework state.
   */
  int getFrameworkStateStamp();

  /**
   * Stores bundles properties cache. As soon as they are persisted.
   */
  void storeResolveInfo();

  /**
   * Persists different properties - as current active frameworks, active codesource.
   * 
   * @param path
   * @param code
   * @param av
   */
  void persist(String path, String code, String av);

  /**
   * Some services are refered only from lazy activated bundles.
   * 
   * @param sref
   * @return
   */
  boolean isLazyServiceReferenced(ServiceReference sref);

  /**
   * @return lazy activation state of given bundle.
   */
  int getLazyState(Bundle bundle);

  /**
   * Starts bundles.
   * 
   * @param bundles
   * @return Exception[]
   */
  Object[] start(Bundle[] bundles, boolean booleanType);

  /**
   * Stops bundles.
   * 
   * @param bundles
   * @return Exception[]
   */
  Object[] stop(Bundle[] bundles);

  /**
   * Updates bundle implementation. Also policy.updated flag.
   */
  Object[] update(Bundle[] bundles);

  /**
   * Uninstalls bundle
   */
  Object[] uninstall(Bundle[] bundles);

  /**
   * Starts lazy bundle. In case that bundle can not be started as lazy bundle it is started with default
   * Bundle.start() method.
   * 
   * @param bundle
   * @throws BundleException
   * @throws IllegalArgumentException
   */
  void startLazy(Bundle bundle) throws BundleException;

  /**
   * Returns specific entry from given bundle. But only if it comprises non trivial codesource and has proper
   * permissions.
   * 
   * @param bundle
   * @param path
   * @return
   */
  InputStream getResource(Bundle bundle, String path);

  /**
   * Returns bundle archive entry.
   * 
   * @param bundle
   * @param path
   * @param file
   * @return
   */
  InputStream getEntry(Bundle bundle, String path, String file);

  /**
   * Returns bundle context without regarding SecurityManager. As only framework can use the trick.
   * 
   * @param bundle
   * @return
   */
  BundleContext getBundleContext(Bundle bundle);

  /**
   * Returns bundles with same symbolic name.
   * 
   * @param name
   * @return
   */
  Bundle[] getBundles(String name);

  /**
   * @param path
   * @return bundle installed with given bundle file location.
   */
  Bundle getBundle(String path);

  /**
   * This is a special method which must find out the bundle associated with the specified classloader. At the
   * moment the bundle classloader determines appropriate bundle by name.
   * 
   * @return associated bundle.
   */
  Bundle getBundle(ClassLoader loader);

  /**
   * Bundle file path is required in some v e r y special scenarios. Here go that spec caps and specification
   * of them.
   */
  String getBundleFilePath(Bundle b);

  /**
   * Marks bundle provider force of import package dependency resolving.
   * 
   * @param b
   * @throws IllegalArgumentException
   * @throws IllegalStateException
   * @throws SecurityException
   */
  void setDynamicImportAll(Bundle b) throws IllegalArgumentException, IllegalStateException, SecurityException;

  /**
   * Tests to see if given bundle is system one.
   * 
   * @param b
   * @return
   */
  boolean isSystem(Bundle b);

  /**
   * Allows to specify private dynamic class loading method.
   * 
   * @param b
   * @param name
   * @param client
   * @return
   * @throws ClassNotFoundException
   * @throws IllegalStateException
   * @throws SecurityException
   */
  Class defineClass(Bundle b, String name, Bundle client) throws ClassNotFoundException, IllegalStateException,
      SecurityException;

  /**
   * Makes given bundle not resolvable/unresolvable. Optimizes internally resolving.
   * 
   * @param autoImportAll
   * @param bundle
   * @throws BundleException
   */
  public void setResolvable(boolean autoImportAll, Bundle bundle) throws BundleException;

  /**
   * Just extends permission set with additional local permissions. This shall w o r k as long as we have static
   * policy file.
   * 
   * @param b
   * @param pc
   */
  void extendLocalPermissions(Bundle b, PermissionCollection pc);

  /**
   * @param b
   * @return bundle protection domain.
   */
  ProtectionDomain getProtectionDomain(Bundle b);

  /**
   * @param b
   * @param header
   * @return true if specified string header is declared in bundle manifest.
   */
  boolean hasHeader(Bundle b, String header);

  /**
   * @param header
   * @return true if specified string header is declared in any bundle manifest.
   */
  boolean hasHeader(String header);

  /**
   * @param serviceName
   * @param provider
   * @return
   */
  ServiceReference getServiceReference(String serviceName, Bundle provider);

  /**
   * Special method for refined filter syntax.
   * 
   * @param clazz
   * @param filter
   * @param client
   * @return
   * @throws InvalidSyntaxException
   */
  ServiceReference[] getServiceReferences(String clazz, String filter, Bundle client) throws InvalidSyntaxException;

  /**
   * Obtains service correct w.r.t. specified bundle context.
   * 
   * @param sref
   * @param client
   * @return
   */
  Object getService(ServiceReference sref, Bundle client);

  /**
   * Releases bundle registered services.
   * 
   * @param services
   * @param owner
   */
  void ungetServices(Vector services, Bundle owner);

  /**
   * Release specific service and removes it for registered services.
   * 
   * @param sref
   * @param owner
   * @return true in case this component released the service consumed
   */
  boolean ungetService(ServiceReference sref, Bundle owner);

  /**
   * Executes specified command. Only performed when framework.debug is true.
   * 
   * @param args
   * @param out
   * @return
   */
  boolean debug(String[] args, PrintStream out);

  /**
   * Flushes all registered streams - i. e. all file handlers registered.
   */
  void flushDumps();

  /**
   * Prints message into s y s tem logger.
   * 
   * @param msg
   * @param error
   */
  void log(String msg, boolean error);

  /**
   * J2ME investigation.
   * 
   * @param s
   */
  void trigger(String s);

  /**
   * @return Logger used by framework itself.
   */
  Logger getFrameworkLogger();

  /**
   * Saves logger settings persitently.
   */
  void saveFrameworkLoggerSettings();

  /**
   * @return main() args.
   */
  String[] getMainArgs();

  /**
   * Forwards data to framework listeners.
   * 
   * @param code
   * @param bundle
   * @param ex
   */
  void postFrameworkEvent(int code, Bundle bundle, Throwable ex);

  /**
   * Forwards data to framework listeners.
   * 
   * @param type
   * @param code
   */
  void sendMessage(String type, int code);

  /**
   * Introduces event cross-cutting topic to framework internals.
   */
  public void setUncaughtExceptionManager(UncaughtExceptionManager mngr);
}
