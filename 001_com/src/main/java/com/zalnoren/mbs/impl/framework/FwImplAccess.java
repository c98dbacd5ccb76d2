package com.zalnoren.mbs.impl.framework;

import com.zalnoren.mbs.framework.certmanager.DNChainMatching;
import com.zalnoren.mbs.framework.classloader.ClassProvider;
import com.zalnoren.mbs.impl.framework.module.resman.ResourceContext;
import com.zalnoren.mbs.impl.framework.module.security.PPermissions;
import com.zalnoren.mbs.services.transaction.TransactionContext;
import com.zalnoren.util.hash.Key;
import com.zalnoren.util.hash.XProperties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.PermissionCollection;
import java.security.ProtectionDomain;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.BundleListener;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.hooks.weaving.WovenClass;
import org.osgi.service.packageadmin.ExportedPackage;

/**
 * Provides static access to framework implementation internals which are
 * not reachable through the public API.
 */
public final class FwImplAccess {

  /**
   * Trusted state of the bundle.
   */
  public static final int TRUSTED = 0;

  /**
   * Untrusted state of the bundle.
   */
  public static final int UNTRUSTED = 1;

  /**
   * Expired state of the bundle.
   */
  public static final int EXPIRED = 2;

  /**
   * Revoked state of the bundle.
   */
  public static final int REVOKED = 3;

  /**
   * Unsigned signature state of the bundle.
   */
  public static final int UNSIGNED = 4;

  /**
   * Transaction service actions indicator
   */
  public static final int TR_PERMS = 1 << 3;
  /**
   * TR_PERMS is bit 3 (value 8) and TR_CONDPERMS is bit 4 (value 16).
   */
  public static final int TR_CONDPERMS = 1 << 4;
  /**
   * ACTIVE is 7 << 3, which is 56 and covers bits 3 to 5. It therefore overlaps TR_PERMS and
   * TR_CONDPERMS, so testing for ACTIVE also matches either of those flags.
   */
  public static final int ACTIVE = 7 << 3;


  /**
   * Returns the location of the bundle.
   *
   * @param bundle the bundle
   * @return the location
   */
  public static String getLocation( BundleImpl bundle ) {
    // A null bundle gives the literal "UNKNOWN" rather than null, so the result can go straight
    // into log text.
    return bundle != null ? bundle.location : "UNKNOWN";
  }

  /**
   * Retrieves the <code>BundleLoader</code> of the bundle.
   *
   * @param b - the bundle
   * @return - the bundle loader
   */
  public static BundleLoader getLoader( BundleImpl b ) {
    return b.loader;
  }

  /**
   * Returns <code>ArchiveParser</code> by bundle implementation.
   *
   * @param itsb bundle implementation
   * @return the extracted archive parser
   */
  public static ArchiveParser getArchive( BundleImpl itsb ) {
    return itsb.archive;
  }

  /**
   * Returns the internal state of the bundle
   *
   * @param b the bundle
   * @return the state
   */
  public static int getState( BundleImpl b ) {
    return b.rstate;
  }

  /**
   * Returns true if context classloader should be disabled
   *
   * @return true - if it is disabled
   */
  public static boolean getDisableContextClassLoader() {
    return BundleImpl.disableContextClassLoader;
  }

  /**
   * Returns the synchronization object of the bundle
   *
   * @param b the bundle
   * @return the synchronization object
   */
  public static Object getSynch( BundleImpl b ) {
    return b.synch;
  }

  /**
   * Creates <code>URL</code> from classloader
   *
   * @param loader classloader
   * @param spec spec
   * @param handler index
   * @param skipParseUrl skip parse url
   * @throws MalformedURLException
   * @return the url
   */
  public static URL createURL( BundleLoader loader, String spec, int handler, boolean skipParseUrl ) throws MalformedURLException {
    return loader.createURL0( spec, handler, skipParseUrl );
  }

  /**
   * Gets protection domain
   *
   * @param b bundle
   * @return domain
   */
  public static ProtectionDomain getProtectionDomain( BundleImpl b ) {
    return b.protectionDomain;
  }

  /**
   * Sets p domain
   * @param b bundle
   * @param protectionDomain domain
   */
  public static void setProtectionDomain( BundleImpl b, ProtectionDomain protectionDomain ) {
    b.protectionDomain = protectionDomain;
  }

  /**
   * Gets permCollection
   *
   * @param b bundle
   * @return permCollection
   */
  public static PermissionCollection getPerms( BundleImpl b ) {
    return b.perms;
  }

  /**
   * Sets permCollection
   *
   * @param b bundle
   * @param perms perms
   */
  public static void setPerms( BundleImpl b, PermissionCollection perms ) {
    b.perms = perms;
  }

  /**
   * Gets permissions strings set
   *
   * @param b bundle
   * @return fperms
   */
  public static String[] getFperms( BundleImpl b ) {
    return b.fperms; 
  }

  /**
   * Sets permissions strings set
   *
   * @param b bundle
   * @param fperms fperms
   */
  public static void setFperms( BundleImpl b, String[] fperms ) {
    b.fperms = fperms;
  }

  /**
   * Sets permission string at specific position
   *
   * @param b bundle
   * @param pos pos
   * @param value value
   */
  public static void setFperms( BundleImpl b, int pos, String value ) {
    // pos must be within the current fperms array. A null array or an out-of-range index throws.
    b.fperms[pos] = value;
  }


  /**
   * Extends system permissions
   *
   * @param dirPath  the storage root
   *
   */
  public static void extendSystemPermissions(String dirPath){
    ((PPermissions)FrameworkLoader.getSystemPermissions()).extendSystemImpliedPermissions(dirPath);
  }

  /**
   * Initialises system permissions
   *
   * @param pc the permission collection
   */
  public static void initSystemPermissions(PermissionCollection pc){
    FrameworkLoader.initSystemPermissions(pc);
  }

  /**
   * Retrieves the system permissions
   *
   * @return the system permissions
   */
  public static PermissionCollection getSystemPermissions(){
    return FrameworkLoader.getSystemPermissions();
  }

  /**
   * Update BCP, only for bundles whose loader has fragment type 12
   * @param b bundle
   * @param locationRAM RAM location
   * @param locationFlushed flushed location
   * @throws IOException
   */
  public static final void updateBCP( Bundle b,
                                      String locationRAM, String locationFlushed ) throws IOException {
    BundleImpl bundle = (BundleImpl) b;
    // Only loaders whose fragment type is 12 update the boot classpath. Any other type, or a
    // bundle with no loader yet, is a silent no-op. A non-BundleImpl argument fails on the cast.
    if (bundle.loader != null && bundle.loader.fragmentType == 12 ) {
      BundleImpl.updateBCP( locationRAM, locationFlushed );
    }
  }

  /**
   * Retrieves <code>storageInfo</code> object of the bundle
   *
   * @param b the bundle
   * @return the bundle storage info
   */
  public static Object getStorageInfo( BundleImpl b ) {
    // With no bundle, the system record is returned only when both doPrivileged and a custom
    // protection domain are enabled. Otherwise the result is null.
    if (b != null) {
      return b.storageInfo;
    } else {
      return ( Framework.useDoPrivileged && Framework.customPD )
                 ? Framework.systemBundle.sysRec
                 : null;
    }
  }

  /**
   * Sets storage info
   *
   * @param b bundle
   * @param o storage obj
   */
  public static void setStorageInfo( BundleImpl b, Object o ) {
    b.storageInfo = o;
  }

  /**
   * Sets localized
   *
   * @param b  bundle
   * @param localized localized
   */
  public static void setLocalized( BundleImpl b, boolean localized ) {
    b.localized = localized;
  }

  /**
   * Return if it is fake bundle
   *
   * @param b bundle
   * @return  fakebundle
   */
  public static boolean isFakeBundle( BundleImpl b ) {
    return b.isFakeBundle;
  }

  /**
   * Sets fake bundle
   *
   * @param b bundle
   * @param isFakeBundle isFakeBundle
   */
  public static void setFakeBundle( BundleImpl b, boolean isFakeBundle ) {
    b.isFakeBundle = isFakeBundle;
  }

  /**
   * Retrieves the <code>ResourceContext</code> of the bundle
   *
   * @return the resource context
   */
  public static ResourceContext getResourceContext( BundleImpl b ) {
    return b.resourceContext;
  }

  /**
   * Sets <code>ResourceContext</code>; a null context also resets the loader's context flag
   *
   * @param b bundle
   * @param ctx ctx
   */
  public static void setResourceContext( BundleImpl b, ResourceContext ctx ) {
    b.resourceContext = ctx;
    // Clearing the context also resets the loader's ctxCreated flag, which is skipped when the
    // bundle has no loader.
    if( ctx == null ){
       BundleLoader l = getLoader(b);
       if( l != null ){
          l.ctxCreated = false;
       }
    }
  }

  /**
   * Retrieves the permission groups
   *
   * @return the groups hashtable
   */
  public static Hashtable initGroups(){
    return PSecurityManager.initGroups();
  }

  /**
   * Retrieves <code>TransactionContext</code> of the bundle
   *
   * @return the transaction context
   */
  public static TransactionContext getTrCtx( BundleImpl b ) {
    return b.trCtx;
  }

  /**
   * Sets <code>TransactionContext</code>
   *
   * @param b bundle
   * @param trCtx trCtx
   */
  public static void setTrCtx( BundleImpl b, TransactionContext trCtx ) {
    b.trCtx = trCtx;
  }

  /**
   * Starts bundle
   *
   * @throws BundleException
   * @param b bundle
   */
  public static void start( BundleImpl b, boolean setPersistent, boolean checkPersistent, int activationPolicy ) throws BundleException {
    // The first argument false marks this start as not invoked by the start level service.
    b.start( false, setPersistent, checkPersistent, activationPolicy );
  }

  /**
   * Uninstalls bundle
   *
   * @param b bundle
   * @param tobeFakeBundle hint for the platform that this will become fake bundle
   * @throws BundleException
   */
  public static void uninstall( BundleImpl b, boolean tobeFakeBundle ) throws BundleException {
    // The bundle's own actual field is passed through as the target, with a null context.
    b.uninstall( tobeFakeBundle, b.actual, null );
  }

  /**
   * Gets location
   *
   * @param b bundle
   * @return the location
   */
  public static String getLocation0(BundleImpl b){
    return b.getLocation0();
  }

  /**
   * Retrieves the certificates of the bundle.
   */
  public static String[][] getCerts(BundleImpl b) {
    return b.certs;
  }

  /**
   * Retrieves the signers of the bundle.
   */
  public static Object[] getSigners(BundleImpl b){
    return b.signers;
  }

  /**
   * Canonicalized dn chains representation of the certs,
   * computed lazily from the bundle certs
   */
  public static Vector[] getDNChains(BundleImpl b){
    // The result is cached on the bundle. A null result from a failed canonicalization is not
    // remembered, so it is recomputed on every call. Bundles with null certs always get null here.
    if ( b.dnChains == null && b.certs != null ){
      b.dnChains = getDNChains( b.certs );
    }
    return b.dnChains;
  }

  /**
   * Canonicalized dn chains representation of the certs.
   * Returns null if any chain cannot be canonicalized.
   */
  public static Vector[] getDNChains(String[][] certs) {
    // The result has one entry per certificate chain, in the same order as certs. Null certs
    // throws NullPointerException before the try block.
    Vector[] bundle_dnChains = new Vector[certs.length];
    try {
      for( int i = 0; i < certs.length; ++i ){
        bundle_dnChains[i] = DNChainMatching.getCanonicalDNchain( certs[i] );
      }
      return bundle_dnChains;
    } catch(Throwable e) {
      if(FWLog.LVL >= 2) FWLog.instance.warning(0L,  "[SecuritySimple] Unexpected error in DNChainMatching",e);
      return null;
    }
  }
  
  /**
   * Sets the certificate state of the bundle.
   */
  public static void setCertState(int state, BundleImpl b) {
    // A null bundle is ignored, so no state is recorded.
    if( b != null ) b.certState = state;
  }

  /**
   * Initializes the signers cache
   */
  public static void initSignersCache(BundleImpl b){
    // Both caches start empty with capacity 10. They are recreated on every call, which drops any
    // earlier matches.
    b.signersFailed = new HashMap( 10 );
    b.signersMatched = new HashMap( 10 );
  }

  /**
   * Resets the signers cache
   */
  public static void resetSignersCache(BundleImpl b){
    b.signersMatched = null;
    b.signersFailed = null;
  }

  /**
   * Retrieves the failed signers cache
   */
  public static java.util.HashMap getFailedSigners(BundleImpl b){
    return b.signersFailed;
  }

  /**
   * Retrieves the matched signers cache
   */
  public static java.util.HashMap getMatchedSigners(BundleImpl b){
    return b.signersMatched;
  }

  /**
   * Retrieves the <code>InputStream</code> for a resource of the bundle.
   *
   * @param fileName the resource name
   */
  public static InputStream getResourceFA(BundleImpl b, String fileName){
    return b.getResourceFA(fileName, null);
  }

  /**
   * Retrieves the <code>Database</code> entry Key of the bundle.
   *
   * @return the key
   */
  public static Key getBidKey(BundleImpl b){
    return b.bkey;
  }

  /**
   * Sets bkey
   *
   * @param b bundle
   * @param bkey bkey
   */
  public static void setBidKey(BundleImpl b, Key bkey){
    b.bkey = bkey;
  }

  /**
   * Retrieves if the manifest should be extracted
   * from the jar bundle
   */
  public static boolean getExtractManifest(BundleImpl b){
    return b.getExtractManifest();
  }

  /**
   * Retrieves the date of the jar.
   */
  public static long getJarDate(BundleImpl b){
    return b.date;
  }

  /**
   * Fake bundles activation
   * @param b bundle
   * @param fileName file name
   * @param fromFile whether the bundle comes from a file
   * @param inMainStorage whether the bundle is in the main storage
   * @param storageRoot storage root
   * @param locationBytes location bytes
   * @param toStart bundles to start
   * @param startpos start positions
   * @param state state
   * @param crc crc
   */
  public static void activateFakeBundles(BundleImpl b,
                                         String fileName,
                                         boolean fromFile,
                                         boolean inMainStorage,
                                         String storageRoot,
                                         byte[] locationBytes,
                                         Vector toStart,
                                         int[]         startpos,
                                         int  state,
                                         long crc)  throws Throwable{

    b.activateFakeBundles(fileName, fromFile, inMainStorage,
                                storageRoot, locationBytes,
                                toStart, startpos,
                                state, crc);                       
  }

  /**
   * Retrieves the <code>InputStream</code> for an entry
   * inside the jar of the bundle.
   *
   * @param fileName the entry name
   */
  public static InputStream getEntryFA(BundleImpl b, String fileName) {
    return b.getEntryFA(fileName, false, null);
  }
  
  /**
   * The weaving hooks' pass over a class about to be defined, as the default class provider makes
   * it; null when there are no weaving hooks. A failing hook denies the class.
   */
  public static WovenClass weave(String name, byte[] bytes, int off, int len, BundleLoader loader) {
    return DefaultClassProvider.weave(name, bytes, off, len, loader);
  }

  /** The bytes that the weaving hooks left to define. */
  public static byte[] wovenBytes(WovenClass woven) {
    return ((WovenClassImpl) woven).getBytes(false);
  }

  /** Tells the woven class listeners that the class is defined, or, for a null class, that it failed. */
  public static void defined(WovenClass woven, Class c) {
    if (c == null) {
      ((WovenClassImpl) woven).setState(WovenClass.DEFINE_FAILED);
    } else {
      ((WovenClassImpl) woven).setDefinedClass(c);
    }
  }

  /**
   * Checks the lazy activation policy of the bundle for a class
   * @param b bundle
   * @param clazzName the class name
   */
  public static final boolean checkLazyPolicy(BundleImpl b,String clazzName) {
    return b.checkLazyPolicy(clazzName);                                
  }



   /**
    * <code>Transaction service</code> - the actions of the bundle
    */
   public static int getTransactionActions(BundleImpl b) {
     return b.trActions;
   }

   /**
    * <code>Transaction service</code> - sets the actions of the bundle
    * @see getTransactionActions()
    * @param newActions - the int describing actions
    */
   public static void setTransactionActions(BundleImpl b, int newActions) {
     // Writes to trActions hold the bundle's synch lock, so the read-modify-write in raise and
     // lower cannot lose updates. Reads through getTransactionActions take no lock.
     synchronized(b.synch) {
       b.trActions = newActions;
     }
   }

   /**
    * <code>Transaction service</code> - raises flags in the bundle actions
    * @see getTransactionActions()
    * @param flags - the int describing actions
    */
   public static void raiseTransactionFlag(BundleImpl b, int flags) {
     synchronized(b.synch) {
       // This sets the given bits and leaves the others unchanged. For example, 8 | 16 gives 24.
       b.trActions |= flags;
     }
   }

   /**
    * <code>Transaction service</code> - lowers flags in the bundle actions
    * @see getTransactionActions()
    * @param flags - the int describing actions
    */
   public static void lowerTransactionFlag(BundleImpl b, int flags) {
     synchronized(b.synch) {
       // This clears the given bits only. For example, 24 & ~8 gives 16.
       b.trActions &= ~flags;
     }
   }


  /**
   * Returns the nulls context object.
   *
   * @return the nulls context
   */
  public static BundleContextImpl getNullCtx(){
    return BundleContextImpl.nullCtx;
  }

  /**
   * Retrieves the <code>BundleContext</code> of the bundle.
   *
   * @return the bundle context
   */
  public static BundleContextImpl getContext(BundleImpl b){
    return b.bundleCtx;
  }

  /**
   * Returns file from bundle data area
   *
   * @param filename filename
   * @param b bundle
   * @return the file
   */
  public static File getDataFile0(Bundle b, String filename) {
    // Bundles that are not BundleImpl are passed as null to the data file lookup.
    BundleImpl itsb = b instanceof BundleImpl ? (BundleImpl)b : null;
    return BundleContextImpl.getDataFile0(itsb,filename);
  }

  /**
   * Creates ldap search filter
   *
   * @param filter the filter
   * @throws InvalidSyntaxException
   * @return the ldap search
   */
  public static LDAPSearch createFilter(String filter) throws InvalidSyntaxException {
    return LDAPSearch.createFilter( filter );
  }

  /**
   * Registers system service
   *
   * @param clazzes - the ones this <code>service</code> is registered for.
   * @param service - the service object
   * @param properties - the service registration properties or <code>null</code> if none
   *
   * @return - the <code>ServiceRegistration</code> object for this service
   */
  public static ServiceRegistration registerSysService( String[] clazzes,
                                                        Object service,
                                                        Dictionary properties ) {
    // The service is registered through the shared null context, not any bundle's context. The
    // final true argument separates this call from an ordinary registration.
    return BundleContextImpl.nullCtx.registerService(clazzes, service, properties, true);
  }

  /**
   * Loads funcs group
   *
   * @param reloadCache specifies cache should be skipped and permission groups to be reloaded.
   * @return the functionalty groups
   */
  public static Dictionary loadFunctionalPermissionGroups( boolean reloadCache ){
    return FrameworkAccessImpl.loadFunctionalGroups( reloadCache );
  }

  public static Dictionary loadFunctionalPermissionGroups() {
    // This is equivalent to loadFunctionalPermissionGroups(false), which means cached groups are
    // used when available.
    return FrameworkAccessImpl.loadFunctionalGroups( false );
  }

  /**
   * Gets bundle start level
   *
   * @param b the bundle
   * @return the bundle startlevel
   */
  public static int getBundleStartLevel(Bundle b) {
    return Framework.startLevelService.getBundleStartLevel0(b);
  }

  /**
   * Gets the initial bundle start level
   *
   * @return the initial bundle startlevel
   */
  public static int getInitialBundleStartLevel(){
    return Framework.startLevelService.getInitialBundleStartLevel();
  }

  /**
   * Sets bundle start level
   *
   * @param b the bundle
   * @param newLevel new start level
   * @param skipTransactions skip transactions
   * @param before before
   */
  public static void setBundleStartLevel(Bundle b,
                                         int newLevel,
                                         boolean skipTransactions,
                                         long before) {
    Framework.startLevelService.setBundleStartLevel0( b, newLevel, skipTransactions, before );
  }

  /**
   * Sets initial bundle start level
   *
   * @param newLevel new start level
   */
  public static void setInitialBundleStartLevel(int newLevel){
    // The true argument is passed through with every call, so this wrapper always applies it.
    Framework.startLevelService.setInitialBundleStartLevel0( newLevel, true );
  }

  /**
   * Sets startLevel
   *
   * @param startLevel startLevel
   */
  public static void setStartLevel(int startLevel){
    Framework.startLevelService.setStartLevel0( startLevel );
  }

  /**
   * Sets startLevel
   *
   * @param startLevel startLevel
   * @param fire fire
   * @param store store
   */
  public static void setStartLevel0(int startLevel, boolean fire, boolean store){
    Framework.startLevelService.setStartLevel0( startLevel, fire, store );
  }

  /**
   * Sets initial application bundle startLevel
   *
   * @param s start level service
   * @param startLevel start level
   */
  public static void setInitialAppBundleStartLevel(StartLevelImpl s, int startLevel){
    s.setInitialAppBundleStartLevel( startLevel );
  }

  /**
   * Sets startLevel
   *
   * @param s start level service
   * @param startLevel start level
   */
  public static void setStartLevel(StartLevelImpl s, int startLevel){
    s.setStartLevel0( startLevel );
  }


  /**
   * Retrieves configuration props
   *
   * @return the props
   */
  public static XProperties getProps(StartLevelImpl s) {
    return s.props;
  }

  /**
   * Sets security manager
   *
   * @param sm security manager
   */
  public static void setSM(SecurityManager sm){
    PSecurityManager.sm = sm;
  }

  /**
   * Gets security manager
   *
   * @return the security manager
   */
  public static SecurityManager getSM(){
    return PSecurityManager.sm;
  }

  /**
   * Load class with specific class loader
   *
   * @param a_class_name a_class_name
   * @param origin either system bundle or real bundle.
   * @return the class loaded
   * @throws ClassNotFoundException
   */
  public static Class loadClass(String a_class_name, Object origin) throws ClassNotFoundException {
    // The system bundle is handled by identity. It uses PackagesManager.sysloader when one is set,
    // and otherwise Class.forName. Any other origin must be a BundleImpl with a loader, or a
    // ClassCastException or NullPointerException results.
    return (origin == Framework.systemBundle) ? (PackagesManager.sysloader == null)
                                                 ? Class.forName(a_class_name)
                                                 : PackagesManager.sysloader.loadClass( a_class_name )
                                              : ((BundleImpl)origin).loader.getClassLoader().loadClass( a_class_name );
  }

  /**
   * Retrieves the system classloader
   *
   * @return the system classloader
   */
  public static ClassLoader getSysLoader(){
    return PackagesManager.sysloader;
  }

  /**
   * Checks if a package is a system package.
   *
   * @param pkg - the package to check for sysstem package
   * @return - true if the package is a system package
   */
  public static boolean isSystemPackage(String pkg){
    // Any "java." package counts as a system package without asking PackagesManager. A null pkg
    // falls through to PackagesManager unchanged.
    return ( pkg != null && pkg.startsWith("java.") ) || PackagesManager.isSystemPackage(pkg);
  }

  /**
   * Retrieves the package from a classname
   *
   * @param className the classname
   */
  public static String getPackageC(String className) {
    // A leading dot, no dot at all, or an empty name all give the empty (default) package. For
    // example, "a.b.C" gives "a.b".
    int pos = className.lastIndexOf( '.' );
    if ( pos <= 0 ){
      return "";
    } else {
      // The result is interned, so callers may compare package names by identity.
      return className.substring(0, pos).intern();
    }
  }

  /**
   * Retrieves the package from a resourcename
   *
   * @param resourceName the resourcename
   */
  public static String getPackageR(String resourceName) {
    int pos1 = resourceName.lastIndexOf( '/' );
    // No slash, or a slash only at index 0, gives the default package. For example, "/X.class"
    // gives "".
    if ( pos1 <= 0 ){
      return "";
    } else {
      // A single leading slash is dropped before the slashes are turned into dots. For example,
      // "/a/b/C.class" gives "a.b", and "a/b/C.class" gives the same.
      int pos0 = (resourceName.charAt(0) == '/') ? 1 : 0;
      return resourceName.substring(pos0, pos1).replace('/', '.').intern();
    }
  }

  /**
   * Retrieves <code>max</code> of the packages manager
   */
  public static int getMax(){
    return PackagesManager.max;
  }

  /**
   * Sets <code>max</code>
   * @param max max
   */
  public static void setMax(int max){
    PackagesManager.max = max;
  }

  /**
   * Synchronization object.
   */
  public static final Object PM_SYNCH = PackagesManager.SYNCH;

  /**
   * Retrieves dynamic import provider for the bundle loader
   *
   * @param loader loader
   * @param packageName packageName
   * @return dyn export package info
   */
  public static ExportedPackageInfo getProviderDyn( BundleLoader loader, String packageName ){
    return Framework.packages.getProviderDyn( loader, packageName );
  }

  public static int getResolveEventsId() {
    return Framework.packages.resolvedEventsID;
  }
  /**
   * Loads class from imported package
   *
   * @param loader the bundle loader
   * @param packageName package name
   * @param name class to load
   * @param resolve resolve or not
   * @param delegated delegated
   * @param delegate delegate
   * @throws ClassNotFoundException if the class was not found
   * @return the class
   */
  public static Class loadImportedClass( BundleLoader loader,
                                          String packageName,
                                          String name,
                                          boolean resolve,
                                          Vector delegated,
                                          boolean delegate  ) throws ClassNotFoundException {
    return Framework.packages.loadImportedClass( loader, packageName, name,
                                                 resolve,
                                                 delegated,
                                                 delegate );

  }

  /**
   * Loads classes from imported package
   *
   * @param caller class provider
   * @param export export
   * @param packageName pkg
   * @param name name
   * @param resolve resolve
   * @param delegated delegated
   * @param reqLoaders required loaders
   * @param reqImport required import
   * @throws ClassNotFoundException
   * @return the classes
   */
  public static Object loadImportedClass0( ClassProvider caller, ExportedPackageInfo export,
                                           String packageName,
                                           String name,
                                           boolean resolve,
                                           Vector delegated,
                                           Vector reqLoaders,
                                           boolean reqImport) throws ClassNotFoundException {

    return Framework.packages.loadImportedClass0( caller, export,
                                                  packageName,
                                                  name,
                                                  resolve,
                                                  delegated,
                                                  reqLoaders,
                                                  reqImport );
  }

  /**
   * Sends resolved events
   *
   * @param since - the marker for the beginning of the ResolvedEvents to be send
   * @param currID - the current ResolvedEventID at the time moment of the call
   */
  public static void sendResolvedEvents(int since, int currID) {
    Framework.packages.sendResolvedEvents(since, currID);
  }

  /**
   * Locks resolve
   *
   * @param blockForCheckPerms blockForCheckPerms
   * @param alwaysLock alwaysLock
   */
  public static boolean lockResolve( boolean blockForCheckPerms, boolean alwaysLock ) {
    return Framework.packages.lockResolve( blockForCheckPerms, alwaysLock );
  }

  /**
   * Unlock resolve
   */
  public static void unlockReoslve(){
    Framework.packages.unlockReoslve();
  }

  
  /**
   * Restarts the framework
   * @throws BundleException 
   */
  public static void restartFramework() throws BundleException {
    // The restart is requested as a system bundle stop with code 23 and both flags false.
    Framework.systemBundle.stopIt(23, false, false);
  }

  /**
   * Persist property value to persistent storage
   *
   * @param symbolicName the symbolic name
   * @param key the property key
   * @param value the property value
   */
  public static void persist(String symbolicName, String key, String value) {
    Framework.fwAccess.persist0(symbolicName, key, value);
  }

// =========== Class provider interface ===================================

  /**
   * Gets native classloader
   *
   * @param provider provider
   * @return class provider
   */
  public static ClassLoader getClassLoader( Object provider ) {
    // The provider must be an EmptyClassProvider; any other type fails with ClassCastException
    // rather than returning null.
    return ((EmptyClassProvider) provider).getClassLoaderReal();
  }

  /**
   * Gets bundle provider
   *
   * @param pkgName package name
   * @return the bundle provider
   */
  public static ClassLoader getBundleProvider( String pkgName ){
		// The exporting bundles are taken from the package registry for this name. The loop below
		// picks among them.
		ExportedPackage[] epi = Framework.packages.getExportedPackages(pkgName);
		// Exporters are tried in the order the package registry returns them. The first BundleImpl
		// with a non-null loader wins, and its provider is cast to ClassLoader.
		for (int t=0; t < epi.length; t++) {
		  Bundle b = epi[t].getExportingBundle();
      // The system bundle is skipped so a real bundle exporting the same package can still be
      // found. An exporter that is neither a BundleImpl nor the system bundle is also passed over,
      // because no branch returns for it.
      if( b instanceof BundleImpl ){
        BundleLoader l = ((BundleImpl)b).loader;
        if( l != null ){
          return (ClassLoader)l.provider;
        }
      } else if( b == Framework.systemBundle ){
        // The system bundle never supplies the provider here, even when it is the only exporter.
        continue;
      }
    }
		// Null means no exporter with a loader was found, including when the package has no
		// exporters at all.
		return null;
  }


  /**
   * Checks if the bundle is considered to be part of the system.
   *
   * @param b - the bundle to check
   * @return - weather the bundle is a system bundle.
   */
  public static boolean isSystem(BundleImpl b){
    return b.system;
  }

  /**
   * Tags a bundle as system bundle.
   *
   * @param b - the bundle to set as a system one.
   */
  public static void setSystem(Bundle b){
    ((BundleImpl)b).system = true;
  }


  /**
   * Retrieves an URL.
   *
   * @param name the name
   * @param origin either system bundle or real bundle.
   * @param context context
   * @return the url
   */
  public static URL getEntry (String name, Object origin, Object context ){
    // The system bundle is detected by identity and served through BasicBundleImpl. Every other
    // origin must be a BundleImpl.
    return (origin == Framework.systemBundle) ? ((BasicBundleImpl)origin).getEntry0( name, context )
                                              : ((BundleImpl)origin).getEntry0( name, context );
  }

  /**
   * Retrieves an URL.
   *
   * @param name the name
   * @param origin either system bundle or real bundle.
   * @param context context
   * @return the url
   */
  public static URL getResource (String name, Object origin, Object context ){
    return (origin == Framework.systemBundle)
              ? ((BasicBundleImpl)origin).getResource0(name, context)
              : ((BundleImpl)origin).getResource0(name, context);
  }

  /**
   * Retrieves multiple URLs.
   *
   * @param name the name
   * @param origin either system bundle or real bundle.
   * @param context context
   * @return the resources
   * @throws IOException if there was a problem opening the resource
   */
  public static Enumeration getResources (String name, Object origin, Object context) throws IOException {
    return (origin == Framework.systemBundle)
              ? ((BasicBundleImpl)origin).getResources0( name, context)
              : ((BundleImpl)origin).getResources0( name, context );
  }

  /**
   * Retrieves all services this bundle has registered
   *
   * @param origin either system bundle or real bundle.
   * @param context context
   * @return all services this bundle has registered
   */
  public static ServiceReference[] getRegisteredServices (Object origin, Object context ){
    return (origin == Framework.systemBundle)
              ? ((BasicBundleImpl)origin).getRegisteredServices0(context)
              : ((BundleImpl)origin).getRegisteredServices0(context);
  }

  /**
   * Retrieves all services this bundle is using.
   *
   * @param origin either system bundle or real bundle.
   * @param context context
   * @return all services this bundle is using
   */
  public static ServiceReference[] getServicesInUse (Object origin, Object context ){
    return (origin == Framework.systemBundle)
              ? ((BasicBundleImpl)origin).getServicesInUse0(context)
              : ((BundleImpl)origin).getServicesInUse0(context);
  }

  /**
   * Loads a class from this bundle.
   *
   * @param name the name of the class to load
   * @param origin either system bundle or real bundle.
   * @param context context
   * @throws ClassNotFoundException if the class was not found
   * @return the class
   */
  public static Class loadClass (String name, Object origin, Object context ) throws ClassNotFoundException {
    return (origin == Framework.systemBundle)
              ? ((BasicBundleImpl)origin).loadClass0(name, context)
              : ((BundleImpl)origin).loadClass0(name, context );
  }

  /**
   * Stops system bundle
   *
   * @param exitCode exit code
   * @param framework framework
   * @param notifyRTC notifyRTC
   * @param checkPerms check permissions
   * @param context context
   * @throws BundleException
   */
  public static void stopSystemBundle( int exitCode, boolean framework, boolean notifyRTC, boolean checkPerms, Object context ) throws BundleException {
    Framework.systemBundle.stopIt0( exitCode, framework, notifyRTC, checkPerms, context );
  }

  /**
   * Updates system bundle
   *
   * @param framework framework
   * @param context context
   * @throws BundleException
   */
  public static void updateSystemBundle(boolean framework, Object context) throws BundleException {
    Framework.systemBundle.updateIt0(framework, context);
  }

  /**
   * Finds entries
   *
   * @param itsb the bundle
   * @param path path
   * @param filePattern file pattern
   * @param recurse recurse
   * @param context context
   * @return the entries found
   */
  public static Enumeration findEntries(BundleImpl itsb, String path, String filePattern, boolean recurse, Object context ) {
    return itsb.findEntries0( path, filePattern, recurse, context);
  }

  /**
   * Retrieves entry paths
   *
   * @param itsb the bundle
   * @param path path
   * @param context context
   * @return entry paths
   */
  public static Enumeration getEntryPaths(BundleImpl itsb, String path, Object context) {
    return itsb.getEntryPaths0( path, context );
  }

  /**
   * Retrieves headers
   *
   * @param itsb the bundle
   * @param locale locale
   * @param innercall inner call
   * @param context context
   * @return the headers
   */
  public static Dictionary getHeaders(BundleImpl itsb, String locale, boolean innercall, Object context) {
    return itsb.getHeaders0( locale, innercall, context );
  }

  /**
   * Retrieves state
   *
   * @param b the bundle
   * @param simple simple
   * @return the state
   */
  public static int getState(BundleImpl b, boolean simple) {
    return b.getState0( simple );
  }

  /**
   * Restores lazyStored bundles
   */
  public static void lazyRestore() {
    BundleImpl.lazyRestore0();
  }

  /**
   * Start a bundle
   *
   * @param b the bundle
   * @param invokedByStartLevel invokedByStartLevel
   * @param setPersistent setPersistent
   * @param checkPersistent checkPersistent
   * @param activationPolicy activationPolicy
   * @throws BundleException
   */
  public static void start(BundleImpl b, boolean invokedByStartLevel, boolean setPersistent, boolean checkPersistent, int activationPolicy ) throws BundleException {
    b.start0( invokedByStartLevel, setPersistent, checkPersistent, activationPolicy  );
  }

  /**
   * Stop the bundle
   *
   * @param b the bundle
   * @param fromPM fromPM
   * @param setPersistent setPersistent
   * @param ignoreState ignoreState
   * @return stopped
   * @throws BundleException
   */
  public static int stop(BundleImpl b, boolean fromPM, boolean setPersistent, boolean ignoreState) throws BundleException {
    return b.stop0( fromPM, setPersistent, ignoreState  );
  }

  /**
   * Uninstalls bundle
   *
   * @param b the bundle
   * @param context context
   * @throws BundleException
   */
  public static void uninstall(BundleImpl b, Object context ) throws BundleException {
    b.uninstall0( context );
  }

  /**
   * Updates bundle
   *
   * @param b the bundle
   * @param in in
   * @param context context
   * @throws BundleException
   */
  public static void update(BundleImpl b, InputStream in, Object context ) throws BundleException {
    b.update0( in, context );
  }

  /**
   * Updates bundle
   *
   * @param bundle the bundle to be apdated
   * @param in the <code>InputStream</code> of the new bundle
   * @param url url
   * @param keep keep
   * @param ps print stream
   * @param context context
   * @throws BundleException
   */
  public static void updateBundle( Bundle bundle, InputStream in, String url, boolean keep, PrintStream ps, Object context ) throws BundleException {
    Framework.fwAccess.updateBundle( bundle, in, url, keep, ps, context );
  }


  /**
   * Adds bundle listener to specific context
   *
   * @param bc bundle context
   * @param bl listener
   * @param sc sc
   */
  public static void addBundleListener(BundleContextImpl bc, BundleListener bl, Object sc ){
    bc.addBundleListener0( bl, sc );
  }

  /**
   * Removes bundle listener from specific context
   *
   * @param bc bundle context
   * @param bl listener
   * @param sc sc
   */
  public static void removeBundleListener(BundleContextImpl bc, BundleListener bl, Object sc ){
    bc.removeBundleListener0( bl, sc );
  }

  /**
   * Adds framework listener to specific context
   *
   * @param bc bundle context
   * @param frListener the listener to be added
   */
  public static void addFrameworkListener(BundleContextImpl bc, FrameworkListener frListener ){
    bc.addFrameworkListener0( frListener );
  }

  /**
   * Removes framework listener from specific context
   *
   * @param bc bundle context
   * @param frListener the listener to be removed
   */
  public static void removeFrameworkListener(BundleContextImpl bc, FrameworkListener frListener ){
    bc.removeFrameworkListener0( frListener );
  }


  /**
   * Adds service listener to specific context
   *
   * @param bc bundle context
   * @param servListener listener
   * @param filter filter
   * @throws InvalidSyntaxException
   */
  public static void addServiceListener(BundleContextImpl bc, ServiceListener servListener, String filter ) throws InvalidSyntaxException {
    bc.addServiceListener0( servListener, filter );
  }

  /**
   * Removes service listener from specific context
   *
   * @param bc bundle context
   * @param servListener servListener
   */
  public static void removeServiceListener(BundleContextImpl bc, ServiceListener servListener ){
    bc.removeServiceListener0( servListener );
  }

  /**
   * Retrieves bundle from context
   *
   * @param bc bundle context
   * @param id id
   * @return the bundle
   */
  public static Bundle getBundle(BundleContextImpl bc, long id ){
    return bc.getBundle0( id );
  }

  /**
   * Retrieves file from bundle context
   *
   * @param bc bundle context
   * @param filename filename
   * @return the file
   */
  public static File getdataFile(BundleContextImpl bc, String filename ){
    return bc.getDataFile0( filename );
  }

  /**
   * Gets property from framework
   *
   * @param symbName symbolic name
   * @param key key
   * @return the property value or null if not found
   */
  public static String getProperty(String symbName, String key) {
    // The current thread is marked for the duration of the lookup and unmarked in the finally
    // block, so an exception or early return cannot leave the mark behind.
    Thread ct = PrivThManagerImpl.markCurrent0();
    try {
      // Without doPrivileged support the lookup runs directly with a null context, so its
      // exceptions propagate unchanged.
      if( Framework.useDoPrivileged == false ) return BundleContextImpl.getProperty0(symbName, key, null);
      try {
        // Operation code 130 selects the privileged property lookup. Note that key is passed
        // before symbName here, the reverse of the method's own parameter order.
        return (String)Framework.security.doPrivileged(130, key, symbName, AccessController.getContext(), null);
        } catch( Exception e ){
        // Security and illegal-state failures are rethrown so callers see them. Any other failure
        // is logged at level 2 or higher and turned into a null result, which callers cannot tell
        // apart from a missing property.
        if( e instanceof SecurityException ) throw (SecurityException ) e;
          if( e instanceof IllegalStateException ) throw (IllegalStateException ) e;
          if (FWLog.LVL >= 2)
          FWLog.instance.warning(0L, "Error while getting properties!", e);
        return null;
        }
    }
    finally {
        if (ct != null) {
           PrivThManagerImpl.unmark0(ct);
        }
    }
  }

  /**
   * Gets property from framework
   *
   * @param symbName symbolic name
   * @param key key
   * @param context context
   * @return the property value or null if not found
   */
  public static String getProperty(String symbName, String key, Object context ) {
    return BundleContextImpl.getProperty0(symbName, key, context );
  }

  /**
   * Lists properties in persistent storage
   *
   * @param key the root key identifier
   * @return the properties
   */
  public static Enumeration propertyKeys(String key) {
    return Framework.fwAccess.propertyKeys(key);
  }

  /**
   * Lists properties in persistent storage
   *
   * @param key the root key identifier
   * @return the properties
   */
  public static Enumeration propertyElements(String key) {
    return Framework.fwAccess.propertyElements(key);
  }

  /**
   * Gets property from resource manager
   *
   * @param symbName the symbolic name
   * @param key the property key
   * @return the property value
   */
  public static String getPropertyRM( String symbName, String key) {
    return Framework.fwAccess.getProperty(symbName, key);
  }

  /**
   * Gets service (plain framework access interface)
   *
   * @param origin origin
   * @param reference reference
   * @param bundle bundle - the system bundle or a real one
   * @param context context
   * @param checkForSF false for an object of a prototype factory taken through ServiceObjects
   * @return the service
   */
  public static Object getService(Object origin, ServiceReference reference, Bundle bundle, Object context, boolean checkForSF ) {
    // An origin equal to fwAccess selects the framework-level lookup for the given bundle. Any
    // other origin must be a BundleContextImpl, and the bundle argument is then ignored.
    return (origin == Framework.fwAccess)
              ? Framework.fwAccess.getService0(reference, bundle, context)
              : ((BundleContextImpl)origin).getService0(reference, context, checkForSF);
  }

  /**
   * Gets service reference (plain framework access interface)
   *
   * @param origin origin
   * @param b b
   * @param className className
   * @param context context
   * @return the service reference
   */
  public static ServiceReference getServiceReference(Object origin, Bundle b, String className, Object context) {
    return (origin == Framework.fwAccess)
              ? Framework.fwAccess.getServiceReference0(className, b, context)
              : ((BundleContextImpl)origin).getServiceReference0(className, context);
  }

  /**
   * Gets service references (plain framework access interface)
   *
   * @param origin origin
   * @param b b
   * @param className className
   * @param ldap ldap
   * @param context context
   * @return the service references
   * @throws InvalidSyntaxException
   */
  public static ServiceReference[] getServiceReferences(Object origin, Object b, String className, String ldap, Object context) throws InvalidSyntaxException {
    // The meaning of b depends on origin. For fwAccess it must be a Bundle. For a
    // BundleContextImpl it must be a Boolean flag, and a wrong type throws ClassCastException.
    return (origin == Framework.fwAccess)
              ? Framework.fwAccess.getServiceReferences0( className, ldap, (Bundle)b, context )
              : ((BundleContextImpl)origin).getServiceReferences0( className, ldap, ((Boolean)b).booleanValue(), context );
  }

  /**
   * Installs new bundle from context.
   *
   * @param bc bundle context
   * @param location location
   * @param origin origin
   * @return the installed bundle
   * @throws BundleException
   */
  public static Bundle installBundle(BundleContextImpl bc, String location, Object origin) throws BundleException {
    return bc.installBundle0(location, origin);
  }

  /**
   * Installs new bundle from context using the provided inputstream.
   *
   * @param bc bundle context
   * @param location location
   * @param in in
   * @param origin origin
   * @return the installed bundle
   * @throws BundleException
   */
  public static Bundle installBundle(BundleContextImpl bc, String location, InputStream in,  Object origin) throws BundleException {
    return bc.installBundle0(location, in, origin);
  }


  /**
   * @return the framework's general wait timeout in ms
   */
  public static long getGeneralTimeout() {
    return BundleImpl.general_timeout;
  }

  /**
   * @return the registration's own properties (lower case keys)
   */
  public static Dictionary<String, Object> getServiceProps(ServiceRegistrationImpl reg) {
    return reg.sProps;
  }

  /**
   * @return the service object for the framework itself: a service factory is asked through the
   * system bundle, any other service is returned as registered
   */
  public static Object getService(ServiceReferenceImpl<?> ref) {
    ServiceRegistrationImpl<?> reg = ref.reg;
    return reg.factory
        ? ref.getService(Framework.systemBundle, BundleContextImpl.nullCtx, true, !Framework.useMark, null, null)
        : reg.s;
  }

  /**
   * Releases a hook service got through the system bundle once the hook call is done; only a
   * service factory hands out an object that must be released.
   */
  public static void ungetHookService(ServiceRegistrationImpl<?> reg) {
    ServiceReferenceImpl<?> ref = reg.sRef;
    if (reg.factory && ref != null) {
      ref.ungetService(Framework.systemBundle, BundleContextImpl.nullCtx, true, true);
    }
  }

  /**
   * The DynamicImport-Package clause each dynamic import added by a woven class came from.
   * Weak keys: an import dropped by its loader is dropped here too.
   */
  private static final Map<UnresolvedImportInfo, String> wovenDynImports = new WeakHashMap<UnresolvedImportInfo, String>();

  /**
   * Adds the packages of a DynamicImport-Package clause that a weaving hook put in the dynamic
   * imports of a woven class to the dynamic imports of its bundle.
   *
   * @throws IllegalArgumentException if the clause is not valid DynamicImport-Package syntax
   */
  public static void parseDynPackagesWeavingHooks(BundleImpl bundle, String clause) {
    BundleLoader loader = bundle.loader;
    Vector added = new Vector(2);
    int begin = 0;
    try {
      do {
        if ((begin = BundleImpl.removeSpaces(clause, begin)) >= clause.length() || begin == -1) {
          break;
        }
        UnresolvedImportInfo info = new UnresolvedImportInfo(loader);
        begin = BundleImpl.readImportedPackage(clause, begin, info, false, false);
        // one clause may name several packages, chained through next
        for (UnresolvedImportInfo tmp; info != null; tmp.next = null) {
          added.addElement(tmp = info);
          info = info.next;
        }
      } while (begin != -1);
    } catch (BundleException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
    synchronized (PackagesManager.SYNCH) {
      if (loader.dynImportPackages == null) {
        loader.dynImportPackages = new Vector(3, 2);
      }
      for (int i = 0; i < added.size(); i++) {
        loader.dynImportPackages.addElement(added.elementAt(i));
        wovenDynImports.put((UnresolvedImportInfo)added.elementAt(i), clause);
      }
    }
  }

  /**
   * Removes from the dynamic imports of the bundle those that parseDynPackagesWeavingHooks added
   * for the clause; imports from the bundle's manifest are kept.
   */
  public static void removeDynPackagesWeavingHooks(BundleImpl bundle, String clause) {
    BundleLoader loader = bundle.loader;
    synchronized (PackagesManager.SYNCH) {
      Vector dynImports = loader.dynImportPackages;
      for (int i = dynImports == null ? 0 : dynImports.size(); i-- > 0;) {
        if (clause.equals(wovenDynImports.get(dynImports.elementAt(i)))) {
          wovenDynImports.remove(dynImports.elementAt(i));
          dynImports.removeElementAt(i);
        }
      }
    }
  }

  /**
   * Drops from the properties of an unregistered service the values whose classes the given
   * (removed) class loader defined, so that old references do not keep the loader alive.
   */
  public static void cleanPropertiesFromClassLoader(ServiceReference ref, ClassLoader classLoader) {
    if (!(ref instanceof ServiceReferenceImpl) || classLoader == null) {
      return;
    }
    ServiceRegistrationImpl reg = ((ServiceReferenceImpl) ref).reg;
    synchronized (reg.SYNCH) {
      if (reg.unregistered != 2) {
        return;
      }
      String[] left = new String[reg.keys.length];
      int n = 0;
      for (int i = 0; i < reg.keys.length; i++) {
        String key = reg.keys[i].toLowerCase();
        Object value = reg.sProps.get(key);
        if (value != null && value.getClass().getClassLoader() == classLoader) {
          reg.sProps.remove(key);
        } else {
          left[n++] = reg.keys[i];
        }
      }
      if (n < left.length) {
        String[] keys = new String[n];
        System.arraycopy(left, 0, keys, 0, n);
        reg.keys = keys;
      }
    }
  }

  /**
   * Gives back a service object taken through ServiceObjectsImpl.
   */
  public static void ungetServiceObject ( Object serviceObjects, Object service ) {
    ((ServiceObjectsImpl)serviceObjects).ungetService0(service);
  }

  /**
   * Ungets service from framework or context.
   *
   * @return <code>true</code> if the service was released
   *         <code>false</code> if the service was not found or could not be released
   *
   */
  public static boolean ungetService ( Object origin, ServiceReference sr ) {
    // A context origin releases through that context. Any other origin must be a Bundle and is
    // released through fwAccess.
    return origin instanceof BundleContextImpl ? ((BundleContextImpl)origin).ungetService0(sr)
                                               : Framework.fwAccess.ungetService0(sr, (Bundle)origin);
  }

  /**
   * Installs new bundle from file
   *
   * @param fileName the path to the file
   * @param inMainStorage whether to install in the main storage
   * @param context context
   * @return the installed bundle
   * @throws BundleException
   */
  public static Bundle installBundleFromFile (String fileName, boolean inMainStorage, Object context) throws BundleException {
    return Framework.fwAccess.installBundleFromFile0(fileName, inMainStorage, context);
  }

  /**
   * Installs new bundle from file
   *
   * @param location the bundle location
   * @param path the bundle file
   * @param context context
   * @return the installed bundle
   * @throws BundleException
   */
  public static Bundle installBundleFromFile(String location, String path, Object context) throws BundleException {
    return Framework.fwAccess.installBundleFromFile0(location, path, context);
  }


  /**
   * Installs new bundle in a specific root.
   *
   * @param storageRoot - the storage root;
   * @param location - the location of the bundle;
   * @param in - the <code>InputStream</code> of the bundle;
   * @param setSymbolicName - set symbolic name;
   * @param context - the caller context;
   *
   * @return the installed bundle
   *
   * @throws BundleException
   */
  public static Bundle installBundleInSpecificStorage (String storageRoot, String location, InputStream in, boolean setSymbolicName, Object context) throws BundleException {
    return Framework.fwAccess.installBundleInSpecificStorage0(storageRoot, location, in, setSymbolicName, context);
  }

  /**
   * Retrieves importing bundles
   *
   * @param epi exported package
   * @return the importing bundles
   */
  public static Bundle[] getImportingBundles(ExportedPackageInfo epi) {
    return epi.getImportingBundles0();
  }

  /**
   * Retrieves requiring bundles
   *
   * @param rbi required bundle
   * @return the requiring bundles
   */
  public static Bundle[] getRequiringBundles(RequiredBundleImpl rbi) {
    return rbi.getRequiringBundles0();
  }

  /**
   * Retrieves bundles in specific root
   *
   * @param root root
   * @return the bundles
   */
  public static Bundle[] getBundlesInRoot(String root) {
    return Framework.fwAccess.getBundlesInRoot0(root);
  }

  /**
   * Set storage status
   *
   * @param dirName the storage directory
   * @param isPlugged whether the directory is plugged
   */
  public static void storageDirStateChanged(String dirName, boolean isPlugged) {
    Framework.fwAccess.storageDirStateChanged0(dirName, isPlugged);
  }

  /**
   * Clears garbage in storage
   *
   * @param ps the print stream
   */
  public static void clearStorageGarbage(PrintStream ps) {
    Framework.fwAccess.clearStorageGarbage0(ps);
  }

  /**
   * Does debug from shell
   *
   * @param args args
   * @param ps ps
   * @return debug0
   */
  public static boolean debug(String[] args, PrintStream ps) {
    return Framework.fwAccess.debug0(args, ps);
  }

  /**
   * Does nothing.
   */
  public static void flushDumps() {
  }

  /**
   * Retrieves bundle by specific location
   *
   * @param location the bundle location
   * @return the bundle
   */
  public static Bundle getBundle(String location) {
    return Framework.fwAccess.getBundle0(location);
  }

  /**
   * Retrieves bundle file path
   *
   * @param b bundle
   * @return bundle file path
   */
  public static String getBundleFilePath(Bundle b) {
    return Framework.fwAccess.getBundleFilePath0(b);
  }

  /**
   * Retrieves bundles
   *
   * @param origin origin
   * @param symbolicName symbolicName
   * @param version the bundle version
   * @return the bundles
   */
	public static Bundle[] getBundles(Object origin, String symbolicName, String version) {
    // The fwAccess origin matches on symbolic name only and ignores version. Any other origin uses
    // the package registry with the version.
    return (origin == Framework.fwAccess)
              ? Framework.fwAccess.getBundles0(symbolicName)
              : Framework.packages.getBundles0(symbolicName, version);
  }

  /**
   * Retrieves the entry inside specific bundle
   *
   * @param b bundle
   * @param fileName filename
   * @param context context
   * @return  the entry
   */
  public static InputStream getEntry(Bundle b,  String fileName, Object context) {
    return Framework.fwAccess.getEntry0(b, fileName, context);
  }

  /**
   * @param url the url
   * @param dirConnection - whether to return dir url when creating file url
   * @param origin either system bundle or real bundle
   * @return URLConnection for this URL
   * @throws IOException if some I/O error occured
   */
  public static URLConnection openConnection(URL url, boolean dirConnection, Object origin) throws IOException {
    return PURLStreamHandler.openConnection0(url, dirConnection, origin);
  }

  /**
   * Retrieves resource from specific bundle
   *
   * @param b bundle
   * @param fileName filename
   * @param context context
   * @return the resource
   */
  public static InputStream getResource(Bundle b, String fileName, Object context) {
    return Framework.fwAccess.getResource0(b, fileName, context);
  }

  /**
   * Checks for the header, for a specific bundle if one is given
   *
   * @param b bundle or null
   * @param headername the header name
   * @return true if the header is present
   */
  public static boolean hasHeader(Object b, String headername ) {
    // A null bundle checks the header framework-wide. Otherwise b must be a Bundle.
    return b == null ? Framework.fwAccess.hasHeader0(headername)
                     : Framework.fwAccess.hasHeader0((Bundle)b, headername );
  }

  /**
   * Postes framework event
   *
   * @param type type
   * @param b bundle
   * @param t throwable
   */
  public static void postFrameworkEvent(int type, Bundle b, Throwable t) {
    Framework.fwAccess.postFrameworkEvent0(type, b, t);
  }

  /**
   * Sets resolvable bundles
   *
   * @param flag flag
   * @param b bundle
   * @param context context
   * @throws BundleException
   */

  public static void setResolvable(boolean flag, Bundle b, Object context) throws BundleException {
    Framework.fwAccess.setResolvable0(flag, b, context);
  }

  /**
   * Ungets services
   *
   * @param refs references
   * @param b bundle
   */
  public static void ungetServices(Vector refs, Bundle b) {
    Framework.fwAccess.ungetServices0(refs, b);
  }

  /**
   * Writes the package to a stream
   *
   * @param pkg the package name
   * @param out the stream to write the package
   * @throws IOException if there was a problem
   */
  public static void getPackage(String pkg, OutputStream out) throws IOException {
    Framework.packages.getPackage0(pkg, out);
  }

  /**
   * Refreshes packages.
   *
   * @param bundles to be refreshed
   */
  public static void refreshPackages(Bundle[] bundles) {
    Framework.packages.refreshPackages1( bundles );
  }

  /**
   * Retrieves bundle by specific class
   *
   * @param clazz class
   * @return the bundle
   */
  public static Bundle getBundle(Class clazz) {
    return Framework.packages.getBundle0( clazz );
  }

  /**
   * Retrieves file url
   *
   * @param url resource url
   * @param origin origin
   * @return file url
   * @throws IOException if there was a problem
   */
  public static String getFileUrl(URL url, Object origin) throws IOException {
    return Framework.fwAccess.getFileUrl0(url, origin);
  }

  /**
   * Retrieves using bundles
   *
   * @param sri service reference
   * @return the using bundles
   */
  public static Bundle[] getUsingBundles(ServiceReferenceImpl sri) {
    return sri.getUsingBundles0();
  }

  /**
   * Checks if the service reference is assignable to the class for the bundle
   *
   * @param sri service reference
   * @param u the bundle
   * @param clazz the class name
   * @return true if assignable
   */
  public static boolean isAssignableTo( ServiceReferenceImpl sri, Bundle u, String clazz) {
    return sri.isAssignableTo( u, clazz, false );
  }

  /**
   * Sets properties
   *
   * @param sri service registration
   * @param props properties
   */
  public static void setProperties(ServiceRegistrationImpl sri, Dictionary props) {
    sri.setProperties0(props);
  }

  /**
   * Unregisters service
   *
   * @param sri service registration
   * @param remove remove
   * @param bCtx bundle context
   */
  public static void unregister( ServiceRegistrationImpl sri, boolean remove, BundleContextImpl bCtx ) {
    sri.unregister0( remove, bCtx );
  }

  /**
   * Processes event
   *
   * @param ee ee
   */
  public static void processEvent(EventEntry ee) {
    EventsManager.disp.processEvent0( ee );
  }

// =========== Default class provider interface methods =============================

  /**
   * Defines class
   *
   * @param dcp dcp
   * @param name name
   * @param resolve resolve
   * @param itsb bundle loader
   */
  public static Class defineClass(DefaultClassProvider dcp,
                                  String name, boolean resolve,
                                  BundleLoader itsb) throws ClassNotFoundException{
    return dcp.defineClass0(name, resolve, itsb);
  }

  /**
   * Defines class
   *
   * @param dcp dcp
   * @param name name
   * @param resolve resolve
   * @param bytes bytes
   * @param offset offset
   * @param length length
   * @param pd protection domain
   * @param time1 time
   * @param debug_location debug location
   */
  public static Class defineClass(DefaultClassProvider dcp, String name, boolean resolve,
                                     byte[] bytes, int offset, int length, 
                                     ProtectionDomain pd, long time1, String debug_location ) throws ClassNotFoundException {
    return dcp.defineClass0(name, resolve, bytes, offset, length, pd, time1, debug_location);
  }

  /**
   * Finds system class
   *
   * @param dcp dcp
   * @param name name
   * @return the class
   * @throws ClassNotFoundException
   */
  public static Class findSystemClassP(DefaultClassProvider dcp, String name) throws ClassNotFoundException {
    return dcp.findSystemClassP0( name );
  }


  /**
   * Prints loaders class info
   *
   * @param dcp dcp
   * @param clear clear
   * @param offset offset
   */
  public static void printLoader(DefaultClassProvider dcp, boolean clear, int offset) {
    dcp.printLoader0(clear, offset);
  }

  /**
   * Unload classloader
   *
   * @param dcp dcp
   */
  public static void unload(DefaultClassProvider dcp) {
    dcp.unload0();
  }

  /**
   * Loads class
   *
   * @param dcp dcp
   * @param name name
   * @param resolve resolve
   * @param debug_location debug location
   * @return class - loaded
   * @throws ClassNotFoundException
   */
  public static Class loadClass(DefaultClassProvider dcp, String name, boolean resolve, String debug_location) throws ClassNotFoundException {
    return dcp.loadClass_(name, resolve, debug_location);
  }

  /**
   * Loads class directly on level0
   *
   * @param dcp dcp
   * @param name name
   * @param resolve resolve
   * @return the class
   * @throws ClassNotFoundException
   */
  public static Class loadClass0(DefaultClassProvider dcp, String name, boolean resolve) throws ClassNotFoundException {
    return dcp.loadClass0_(name, resolve);
  }

  /**
   * Loads own class
   *
   * @param dcp dcp
   * @param name name
   * @param resolve resolve
   * @return class - own class
   * @throws ClassNotFoundException
   */
  public static Class loadOwnClass(DefaultClassProvider dcp, String name, boolean resolve) throws ClassNotFoundException {
    return dcp.loadOwnClass0(name, resolve);
  }


  /**
   * Checks if the given dictionary properties match the filter.
   *
   * @param ldap ldap
   * @param match - the properties to be matched
   * @param caseSensitive case sensitive
   */
  public static boolean match0( LDAPSearch ldap, Dictionary match, boolean caseSensitive ){
    return ldap.match0_( match, caseSensitive );
  }

  /**
   * Compares a value with the filter using the given operation.
   *
   * @param ldap ldap
   * @param v v
   * @param ltg operation
   * @return comparison result
   */
  public static boolean compare(LDAPSearch ldap, Object v, byte ltg ){
      return ldap.compare0( v, ltg );
  }


  /**
   * Whether the string holds the character at the index; false for a null string or an index out
   * of range.
   */
  public static boolean charAt(String s, int index, char c) {
    return s != null && index >= 0 && index < s.length() && s.charAt(index) == c;
  }
} // end of class FwImplAccess
