package com.zalnoren.mbs.impl.framework;

import com.zalnoren.mbs.framework.classloader.ClassProvider;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import org.osgi.framework.FrameworkEvent;

/**
 * Loader of a bundle's classes and resources.
 */
public final class BundleLoader {
  /** The bundle this bundle loader works for*/
  public BundleImpl bundle;
  /** container of packages to import*/
  protected Vector importPackages;
  /** mark for last checking operation*/
  int cmark = 0;
  /** the index of last resolving possibility - the first used with this mark, -1 means all vector was checked at the current mark*/
  int badImport = -1;
  /** the index of last resolving possibility - the first used with this mark, -1 means all vector was checked at the current mark*/
  int badReq = -1;
  /** the index of the last used fragment in numerated mode, -1 means all*/
  int checkedInd = -1;
  /** container of required bundles to resolve*/
  protected Vector requireBundles;
  /** list of required by bundle loaders - this is inverted list of (dynamic) required bundles*/
  Vector requiredBy = null;
  /** a host bundle*/
  String fragmentHost;
  /** the bundles this bundle attaches to (fragment host)*/
  Vector hostBundles;
  /** the bundles attached by this bundle (fragments)*/
  public Vector attachedFragments;
  /** temporary store of the fragments to be attached on start */
  Vector toAttach;
  /** position of bundle in bc priority order or -1*/
  int pos;
  /** the next most young bundle - for faster notifications*/
  long nextBid;
  /** how the fragment attaches to its host: HOST_NEVER, HOST_RESOLVETIME, HOST_ALWAYS or an extension type*/
  byte fragmentType;
  /**
   * The values are not ordered by strength; compare against the constants, not by magnitude.
   */
  static final byte HOST_NEVER       = 2;
  static final byte HOST_RESOLVETIME = 1;
  static final byte HOST_ALWAYS      = 3;
  /**
   * Extension fragment kinds come after the three host kinds.
   */
  static final byte FRAGMENT_EXTENSION_FW = 4;
  static final byte FRAGMENT_EXTENSION_BOOTCP = 12;
  /** bundle located in the boot class path */
  boolean existsInBCP = false;
  /**
   * Starts true, before any unresolved event has been handled for this bundle.
   */
  boolean unresolvedEvent = true;
  /** container of dynamically imported packages*/
  protected Vector dynImportPackages;
  /** container of packages exported by this bundle*/
  protected Vector exportPackages;
  /**
   * Tells whether exports are registered in the global table; the copy constructor registers its
   * copies only when this is set.
   */
  boolean importExportDone = false;
  protected boolean inUninstall = false;

  /** 
   * A thread group list of threads that will be created for the bundle. Needed 
   * for stopping these threads on uninstall.
   */
  public ThreadGroup group;
  
  /** applet bundles - need context to be created during bundle activation*/ 
  public boolean ctxCreated = false;

  //---------------- start of states and booleans for restore when update fails ---
  static final int RESOLVE_NOT_CHECKED = 0;
  static final int RESOLVING = 1;
  static final int RESOLVED = 2;
  /** 0-not checked, 1-resolving, 2-resolved*/
  protected int resolved = RESOLVE_NOT_CHECKED;
  /**
   * A zombie loader gets no new provider on unload and can be unloaded only if removeBundle is
   * true.
   */
  protected boolean zombie = false;

  public boolean removed = false;
  boolean unresolvable = false;
  protected boolean checked = false;
  //---------------- end of states and booleans for restore when update fails ---
  /** 0-no wire, 1-this 2-all*/
  int syswire = 0;
  /** archive to use by this bundle*/
  public ArchiveParser archive;
  /** stored urls are prepended by this bundle specific string that is passed to framework's conn creator*/
  public static final String SPROTOCOL = "storage:";
  /**
   * Callers can strip the storage prefix with this length without recomputing it.
   */
  public static final int SPROTOCOL_LENGHT = SPROTOCOL.length();
  /** internal protocol name used when creating urls*/
  protected static final String SPROTOCOL1 = "storage";
  /** short info for this bundle */
  protected byte[] chars;
  /**
   * Byte forms of the status suffixes that toString appends as strings.
   */
  protected static final byte[] bremoved = new byte[]{' ','[','r','e','m','o','v','e','d',']'};
  protected static final byte[] bzombie = new byte[]{' ','[','z','o','m','b','i','e',']'};

  /** resource loader to use*/
  ClassProvider provider;

  /** creates a loader for the framework bundle*/
  private BundleLoader(){
    // The framework loader starts with room for 30 exported packages.
    exportPackages = new Vector(30);
  }

  /** create a bundle loader with specified bundle - used with replacing update*/
  public BundleLoader(BundleImpl b) {
    bundle = b;
    // Marks imports and exports as done so this loader is treated as already registered.
    importExportDone = true;
  }

  /** create a bundle loader with specified bundle*/
  public BundleLoader(BundleImpl b, boolean initialize) {
    bundle = b;
    // Without initialize, chars stays null and toString falls back to the bundle's own string.
    init(initialize);
  }

  /** finish creating this bundle loader (in case of existing archive)*/
  void init(boolean initialize){
    archive = bundle.archive;
    if(initialize){
      StringBuffer buff = new StringBuffer(10);
      // For bundle 5 with version 2 this gives "5.2".
      buff.append(bundle.bid); buff.append('.'); buff.append(archive.bundleVer);
      chars = buff.toString().getBytes();
    }
  }

  /** Copy constructor.*/
  public BundleLoader(BundleLoader old) {
    bundle = old.bundle;
    archive = bundle.archive;
    // The new archive copies state from the old one, so the two must be different objects or this
    // copies onto itself.
    archive.copy(old.archive);
    StringBuffer buff = new StringBuffer(10);
    buff.append(bundle.bid); buff.append('.'); buff.append(archive.bundleVer);
    chars = buff.toString().getBytes();
    if(old.exportPackages != null){
      int size = old.exportPackages.size();
      exportPackages = new Vector(size);
      for (int i = 0; i < size;i++){
        ExportedPackageInfo oldExp = (ExportedPackageInfo)old.exportPackages.elementAt(i);
        ExportedPackageInfo newExp = new ExportedPackageInfo(this);
        newExp.name = oldExp.name;
        newExp.version = oldExp.version;
        newExp.sversion = oldExp.sversion;
        newExp.includes = oldExp.includes;
        newExp.excludes = oldExp.excludes;
        newExp.attributes = oldExp.attributes;
        newExp.mandatory = oldExp.mandatory;
        exportPackages.addElement(newExp);
        // Only register the copied export if the old loader's exports were in the table.
        if (old.importExportDone) {
          BundleImpl.putExportPackageInTable(newExp);
        }
      }
    }
    if (old.importPackages != null){
      int size = old.importPackages.size();
      importPackages = new Vector(size);
      for (int i = 0; i < size; i++){
        UnresolvedImportInfo oldImp = (UnresolvedImportInfo)old.importPackages.elementAt(i);
        // Dynamic imports are left out of importPackages; dynImportPackages is copied separately
        // below.
        if (!oldImp.dyn) {
          UnresolvedImportInfo newImp = new UnresolvedImportInfo(this);
          newImp.name = oldImp.name;
          newImp.version = oldImp.version;
          newImp.optional = oldImp.optional;
          newImp.wildcard = oldImp.wildcard;
          newImp.bundle_symbolic_name = oldImp.bundle_symbolic_name;
          newImp.bundle_version = oldImp.bundle_version;
          newImp.attributes = oldImp.attributes;
          importPackages.addElement(newImp);
          if (exportPackages != null) {
            for (int e = 0; e < exportPackages.size(); e++) {
              ExportedPackageInfo export = (ExportedPackageInfo) exportPackages.elementAt(e);
              // Names are compared by reference, so only the same String object marks the export.
              if (export.name == newImp.name) {
                // State 2 is set on an export that is also imported by this bundle.
                export.state = 2;
              }
            }
          }
        }
      }
      // An empty list is stored as null so later null checks mean "no imports".
      importPackages = importPackages.size() == 0 ? null : importPackages;
    }
    if (old.dynImportPackages != null) {
      int size = old.dynImportPackages.size();
      dynImportPackages = new Vector(size);
      for (int i = 0; i < size; i++) {
        UnresolvedImportInfo oldImp = (UnresolvedImportInfo)old.dynImportPackages.elementAt(i);
        UnresolvedImportInfo newImp = new UnresolvedImportInfo(this);
        newImp.name = oldImp.name;
        newImp.version = oldImp.version;
        newImp.optional = oldImp.optional;
        newImp.wildcard = oldImp.wildcard;
        newImp.bundle_symbolic_name = oldImp.bundle_symbolic_name;
        newImp.bundle_version = oldImp.bundle_version;
        newImp.attributes = oldImp.attributes;
        dynImportPackages.addElement(newImp);
      }
    }
    // The new loader shares the old thread group, so threads stay in the same group.
    group = old.group;
    fragmentHost = old.fragmentHost;
    if (old.requireBundles != null) {
      int size = old.requireBundles.size();
      requireBundles = new Vector(size);
      for (int i = 0; i < size; i++) {
        RequireBundleInfo oldInfo = (RequireBundleInfo)old.requireBundles.elementAt(i);
        RequireBundleInfo newInfo = new RequireBundleInfo(this);
        newInfo.bundle_symbolic_name = oldInfo.bundle_symbolic_name;
        newInfo.bundle_version = oldInfo.bundle_version;
        newInfo.optional = oldInfo.optional;
        newInfo.exported = oldInfo.exported;
        newInfo.attributes = oldInfo.attributes;
        requireBundles.addElement(newInfo);
      }
    }
    // Copied last, after the export table has been filled as needed.
    importExportDone = old.importExportDone;
  }

  /** Called before init phase to set host types according to packages*/
  public void initial(String fragmentHost, byte fragmentType){
    this.fragmentHost = fragmentHost;
    this.fragmentType = fragmentType;
  }
  /** finish preparing a bundle loader for use - called before resolving phase */
  public void initial(){
    if(fragmentHost == null){
      // With eager creation the class loader is made now, otherwise a provider that creates it
      // later.
      provider = eagerCL ? EmptyClassProvider.getClassLoader0(this) : new EmptyClassProvider(this);
    }
  }

  /**
   * This bundle can be unloaded if it's a zombie or if none of its hosts
   * is still alive.
   */
  boolean canBeUnloaded(boolean removeBundle){
    // A zombie can go only when the bundle itself is being removed.
    if(zombie) return removeBundle;
    // A removal with no host or exactly one host leaves no other host that needs it.
    if(removeBundle && (hostBundles == null || hostBundles.size() == 1)) return true;//this is the only host
    if(hostBundles != null){
      int i = hostBundles.size();
      while(--i >= 0){
        BundleLoader host = (BundleLoader) hostBundles.elementAt(i);
        // Any live host that is neither zombie nor removed keeps this bundle loaded.
        if(!host.zombie && !host.removed) return false;
      }
      return true;
   }
   return true;
  }

  /** 
   * Obtains the name of a library from its path: the directory, a 'lib' prefix and
   * everything from the first '.' on are stripped.
   */
  public static String getNativeLibName(String path) {
    // lastIndexOf returns -1 when there is no '/', so b becomes 0.
    int b = path.lastIndexOf('/') + 1;
    if(path.regionMatches(b, "lib", 0, 3)){
      b += 3;
    }
    
    int e = path.indexOf('.', b);//index of the first '.' after last '/'
    // "dir/libfoo.so.1" gives "foo"; "foo" with no '/' or '.' is returned unchanged.
    return e == -1 ? b == 0 ? path : path.substring(b) : path.substring(b, e);
  }

  /** Returns a connection to the named entry of this bundle's archive */
  URLConnection getURLConnection(String name, URL url,
      boolean dirConn) throws IOException {
    boolean getTime = false;
    long time = 0;
    URLConnection connection = null;
    // Timing is gathered only while logging is on and the provider is a DefaultClassProvider.
    if((FWLog.classProvider || FWLog.measurements)){
      getTime = provider instanceof DefaultClassProvider;
      if(getTime) time = Time.getTick();
    }
    // Read the field once so a concurrent removal cannot null it between check and use.
    ArchiveParser archive = this.archive;
    if(archive == null){//archive is null when removed
      throw new IOException();
    }
    connection = archive.getURLConnection(this, name, url, dirConn);
    if(connection != null){
      if(getTime){
        DefaultClassProvider p = (DefaultClassProvider)provider;
        p.resourceReadTime += (Time.getTick() - time);
        if(connection instanceof PURLConnection){
          // Bytes are counted only for PURLConnection results.
          p.resourceReadBytes += connection.getContentLength();
        }
      }
      return connection;
    }
    throw new IOException(NLS.fmt("No Such Entry : {0}", archive));
  }

  /** Retrieve a resource with a given <tt>name</tt> that is stored in the proper class loader context */
  protected InputStream getOwnResourceAsStream(String name, boolean java) {
    // Unlike getURLConnection, timing here does not depend on the logging flags.
    boolean getTime = provider instanceof DefaultClassProvider;
    long time = 0;
    InputStream stream = null;
    if(getTime){
      time = Time.getTick();
    }
    ArchiveParser archive = this.archive;
    if(archive == null){//archive is null when removed
      return null;
    }
    try {
      stream =  archive.getInputStream(this, name, java);
      if(stream != null){
        if(getTime){
          DefaultClassProvider p = (DefaultClassProvider)provider;
          p.resourceReadTime += (Time.getTick() - time);
          // available() is only an estimate, so the byte count may be less than the resource size.
          if(stream.available() > 0){
            p.resourceReadBytes += stream.available();
          }
        }
      }    
    } catch (IOException exc) {
      if(FWLog.LVL >= 2){
        FWLog.instance.warning(0L,
            NLS.fmt("Error getting stream for resource named {0} from bundle {1}",
                name, bundle.symbolicName), exc);
      }
    }
    return stream;
  }
  
  /** Retrieve a resource with a given <tt>name</tt> that is stored in the proper class loader context */
  protected Object getOwnResource(String name, boolean java, boolean enumeration) throws IOException {
    ArchiveParser archive = this.archive;
    if(archive == null){//archive is null when removed
      return null;
    }
    try {
      return enumeration ? archive.getResources(this, name) : archive.getResource(this, name, java);    
    } catch (IOException ioExc) {
      // In enumeration mode IO errors go to the caller; single lookups log them and return null.
      if(enumeration){
        throw ioExc;
      }
      if(FWLog.LVL >= 2){
        FWLog.instance.warning(0L,
            NLS.fmt("Error getting stream for resource named {0} from bundle {1}",
                name, bundle.symbolicName), ioExc);
      }
    }
    return null;
  }

  /** create the storage URL for accessing the resource with given name*/
  protected URL createURL(String name, int subjarIndex) throws MalformedURLException {
    return createURL(name, subjarIndex, false);
  }

  /** create the storage URL for accessing the resource with given name*/
  protected URL createURL(String name, int subjarIndex, boolean createStorageProtocolURL) throws
      MalformedURLException {
    // Once security is set up, the URL must be built in a privileged block; 61 selects that
    // action.
    if(Framework.useSecurity && Framework.security_init){//need to create url in doPrivileged section
      try {
        return (URL)Framework.security.doPrivileged(61, this, name,
            new Integer(subjarIndex), new Boolean(createStorageProtocolURL));
      } catch(Exception e){
        if(e instanceof MalformedURLException){
          throw (MalformedURLException)e;
        }else{
          // Other failures are rethrown as MalformedURLException so callers see one exception
          // type.
          throw new MalformedURLException(e.getMessage());
        }
      }
    }
    return createURL0(name, subjarIndex, createStorageProtocolURL);
  }

  /** create the storage URL for accessing the resource with given name*/
  protected URL createURL0(String name, int subjarIndex, boolean createStorageProtocolURL) throws
      MalformedURLException {
    URL u;
    ArchiveParser archive = this.archive;
    if(archive == null){//archive is null when removed
      return null;
    }
    // For bundle 7 version 3 and index 0, "a.txt" gives "storage:7^3:0/a.txt".
    String protocolHost = new StringBuffer().append(Long.toString(bundle.bid)).
        append("^").append(archive.bundleVer).toString();
    // A leading '/' is added only when missing, so the file part is never doubled.
    String file = name.startsWith("/") ? name : new StringBuffer().append("/").append(name).
        toString();
    u = createStorageProtocolURL ? new URL(
        SPROTOCOL1, protocolHost, subjarIndex, file) :
      new URL(new StringBuffer().append(SPROTOCOL).append(protocolHost).append(
        ":").
        append(subjarIndex).append(file).
        toString());
    return u;
  }

  public String toString() {
    return this == SYS_BUNDLE_LOADER ? "system.bundle" : chars == null ? bundle.toString() :
        new String(chars).concat(
        removed ? " [removed]" : (zombie ? " [zombie]" : ""));
  }
  /**
   * To be called when the bundle archive is changed.
   */
  public void unload(boolean restartloader){
   // The provider is replaced afterwards, so it is assumed non-null here.
   provider.unload();
   // Zombies get no new provider, so a later call on them sees null.
   provider = zombie ? null :
       new EmptyClassProvider(this);
   checked = false;
  }

  
  public ClassLoader getClassLoader(){
    return provider.getClassLoader();
  }
  
  //----------------------------class loaders phase 3 variables------------------------
  //bundles waiting to be started lazily once the running define sequences have finished
  private static final Object bundlesLock = new Object();
  private static Vector bundles = null;
  private static int count = 0;
  final boolean eagerCL = Framework.getBoolean("mbs.loader.eagerCreation");

  /** add a bundle for lazy starting */
  public static void addForStarting(BundleImpl bu, boolean counted) {
    // Bundles are collected under the lock but started outside it, so start does not run while
    // holding the lock.
    BundleImpl[] b = null;
    synchronized (bundlesLock) {
      if (bundles == null) {
        bundles = new Vector(2);
      }
      if (!bundles.contains(bu)) {
        bundles.addElement(bu);
      }
      // A counted caller with no define sequence running starts everything at once; otherwise the
      // count grows.
      if (counted && count == 0) {
        b = new BundleImpl[bundles.size()];
        bundles.copyInto(b);
        bundles.removeAllElements();
      } else {
        ++count;
      }
    }
    if (b != null) {
      startBundles(b);
    }
  }

  /** remove a bundle from lazy starting list */
  public static void removeFromStarting(BundleImpl bu) {
    synchronized (bundlesLock) {
      if (bundles != null) {
        if (bundles.contains(bu)) {
          bundles.removeElement(bu);
        }
      }
      // Decrements with no lower bound, so the count can fall below zero here.
      --count;
    }
  }

  /** a define package method sequence, that calls this method has finished*/
  public static void defineFinished(){
   BundleImpl[] b = null;
   synchronized(bundlesLock) {
     // Guards against going below zero when more finishes than starts are reported.
     if (count > 0) {//no negative
       --count;
       if (count == 0 && bundles.size() > 0) {
         b = new BundleImpl[bundles.size()];
         bundles.copyInto(b);
         bundles.removeAllElements();
       }
     }
   }
   if(b != null){
     startBundles(b);
   }
  }

  private static void startBundles(BundleImpl[] b){
    // Started in reverse order of adding, last added first.
    for (int i = b.length - 1; i >= 0; --i) {
      try {
        b[i].start(false, false, true, 3);
      } catch (Throwable ex) {
        if(FWLog.LVL >= 4 && (FWLog.bundles || FWLog.debugExceptions)) {
          FWLog.instance.debug(0L, NLS.fmt("Error activating lazy started bundle {0}",
              b[i].symbolicName), ex);
        }
        // A failed start is reported as a framework error event and the rest are still started.
        Framework.events.frameworkEvent(new FrameworkEvent(
            FrameworkEvent.ERROR, b[i], ex));
      }
    }
  }
  //----------------------------end class loaders phase three variables----------------------------------------
  /** loader type constants*/
  static final int DEFAULT = 0;
  static final int SECURITY = 3;
  static final int CUSTOM = 5;
  static final int DEX = 6;
  /**
   * Only "custom" changes the type; any other value keeps DEFAULT.
   */
  static int type = DEFAULT;
  static {
    String stype = Framework.sysprops.getProperty("mbs.loader.type");
    if(stype != null){
      if(stype.equals("custom"))type = CUSTOM;
    }
  }

  /** the system loader creator*/
  static BundleLoader SYS_BUNDLE_LOADER = new BundleLoader();
}
