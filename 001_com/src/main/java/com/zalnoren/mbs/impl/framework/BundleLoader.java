package com.zalnoren.mbs.impl.framework;

import com.zalnoren.mbs.framework.classloader.ClassProvider;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.Version;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleRequirement;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.framework.wiring.dto.BundleRevisionDTO;
import org.osgi.resource.Capability;
import org.osgi.resource.Requirement;
import org.osgi.resource.dto.CapabilityDTO;
import org.osgi.resource.dto.RequirementDTO;

/**
 * Loader of a bundle's classes and resources. It is also the bundle's revision: its capabilities and
 * requirements are views of its exports, imports and required bundles.
 */
public final class BundleLoader implements BundleRevision {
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


  //---------------------------- revision and wiring ----------------------------------------
  /** the wiring of this revision; its wires are built from the resolve state by buildWirings */
  BundleWiringImpl wiring = new BundleWiringImpl(this);
  /** set once this revision is removed: its wiring is no longer in use */
  boolean disposedWiring = false;
  /** the osgi.identity, osgi.wiring.bundle and osgi.wiring.host capabilities of this revision */
  ExportedCapabilityInfo idCap, nvCap, fhCap;
  /** the osgi.wiring.host requirement of a fragment */
  RequirementInfo fhReq;
  /** the package and host requirements of this revision, as of the last getDeclaredRequirements */
  List<RequirementInfo> bundleRequirements;
  /** the package requirements among bundleRequirements */
  List<BundleRequirement> packageImports;
  private int resourceId = -1;
  private BundleRevisionDTO revisionDTO;

  public String getSymbolicName() {
    return this == SYS_BUNDLE_LOADER ? BasicBundleImpl.mbsname : bundle != null ? bundle.symbolicName : null;
  }

  public Version getVersion() {
    if (this == SYS_BUNDLE_LOADER) {
      return BasicBundleImpl.FRAMEWORK_VER;
    }
    return bundle == null || bundle.bundleVersion == null ? Version.emptyVersion : bundle.bundleVersion;
  }

  public Bundle getBundle() {
    return this == SYS_BUNDLE_LOADER ? Framework.systemBundle : bundle;
  }

  public int getTypes() {
    return fragmentHost != null ? TYPE_FRAGMENT : 0;
  }

  /** in use: not removed and resolved; the system bundle is always resolved */
  boolean inUse() {
    return !removed && !disposedWiring && (this == SYS_BUNDLE_LOADER || resolved == RESOLVED);
  }

  public BundleWiring getWiring() {
    if (!inUse()) {
      return null;
    }
    buildWirings();
    return wiring.isInUse() ? wiring : null;
  }

  /**
   * Makes the identity capability, and with it the bundle and host capabilities or the fragment's
   * host requirement.
   */
  synchronized void initializeIdentityCapability() {
    if (idCap == null) {
      ExportedCapabilityInfo cap = newCapability("osgi.identity");
      cap.addAttribute("type", fragmentHost != null ? "osgi.fragment" : "osgi.bundle");
      idCap = cap;
    }
    initializeNameVersionCapability();
  }

  /**
   * Makes the osgi.wiring.bundle and osgi.wiring.host capabilities of a bundle (no host capability
   * when it takes no fragments), or the osgi.wiring.host requirement of a fragment.
   */
  synchronized void initializeNameVersionCapability() {
    if (fragmentHost == null) {
      if (nvCap == null) {
        nvCap = newCapability(BUNDLE_NAMESPACE);
        nvCap.addAttribute("bundle-version", getVersion());
      }
      if (fhCap == null && fragmentType != HOST_NEVER) {
        ExportedCapabilityInfo cap = newCapability(HOST_NAMESPACE);
        cap.addAttribute("bundle-version", getVersion());
        cap.addDirective("fragment-attachment", fragmentType == HOST_RESOLVETIME ? "resolve-time" : "always");
        fhCap = cap;
      }
    } else if (fhReq == null) {
      RequirementInfo req = new RequirementInfo(this);
      req.namespace = HOST_NAMESPACE;
      req.name = fragmentHost;
      req.bundle_version = bundle == null ? null : bundle.fragmentHostVersion;
      req.addDirective("filter", withBundleVersion("(" + HOST_NAMESPACE + '=' + fragmentHost + ')', req.bundle_version));
      if ((fragmentType & FRAGMENT_EXTENSION_FW) != 0) {
        req.addDirective("extension", fragmentType == FRAGMENT_EXTENSION_BOOTCP ? "bootclasspath" : "framework");
      }
      fhReq = req;
    }
  }

  /** the filter joined with the bundle-version range, if there is one */
  private static String withBundleVersion(String filter, VersionRange range) {
    if (range == null || range.minVer == null) {
      return filter;
    }
    org.osgi.framework.VersionRange r = new org.osgi.framework.VersionRange(range.minIncl ? '[' : '(', range.minVer,
        range.maxVer == null || VersionRange.MAX_VALUE.equals(range.maxVer) ? null : range.maxVer, range.maxIncl ? ']' : ')');
    String version = r.toFilterString("bundle-version");
    return filter.startsWith("(&") ? filter.substring(0, filter.length() - 1) + version + ')' : "(&" + filter + version + ')';
  }

  /** a capability of this revision named by its symbolic name, e.g. osgi.identity=name */
  private ExportedCapabilityInfo newCapability(String namespace) {
    ExportedCapabilityInfo cap = new ExportedCapabilityInfo(this == SYS_BUNDLE_LOADER ? null : this);
    cap.namespace = namespace;
    cap.name = getSymbolicName();
    cap.version = getVersion();
    cap.addAttribute(namespace, cap.name);
    if (!BUNDLE_NAMESPACE.equals(namespace) && !HOST_NAMESPACE.equals(namespace)) {
      cap.addAttribute("version", cap.version);
    }
    if (bundle != null && bundle.isSingleton && !HOST_NAMESPACE.equals(namespace)) {
      cap.addDirective("singleton", "true");
    }
    return cap;
  }

  /**
   * The identity, bundle and host capabilities and the package exports of this revision; packages it
   * re-exports from required bundles are not its own.
   */
  public List<BundleCapability> getDeclaredCapabilities(String namespace) {
    initializeIdentityCapability();
    List<BundleCapability> caps = new ArrayList<BundleCapability>(4);
    addIfIn(caps, namespace, idCap);
    addIfIn(caps, namespace, nvCap);
    addIfIn(caps, namespace, fhCap);
    Vector exports = exportPackages;
    if (exports != null && (namespace == null || "osgi.wiring.package".equals(namespace))) {
      BundleLoader own = this == SYS_BUNDLE_LOADER ? null : this;
      for (int i = 0; i < exports.size(); i++) {
        ExportedPackageInfo exp = (ExportedPackageInfo) exports.elementAt(i);
        if (exp.exporter == own && !exp.reexported) {
          caps.add(capabilityOf(exp));
        }
      }
    }
    return caps;
  }

  /**
   * The host requirement of a fragment, the required bundles and the package imports (static and
   * dynamic) of this revision, but not the imports made for it through required bundles.
   */
  public List<BundleRequirement> getDeclaredRequirements(String namespace) {
    initializeIdentityCapability();
    List<BundleRequirement> reqs = new ArrayList<BundleRequirement>(4);
    List<RequirementInfo> own = new ArrayList<RequirementInfo>(4);
    List<BundleRequirement> packages = new ArrayList<BundleRequirement>(4);
    if (fhReq != null) {
      own.add(fhReq);
    }
    addImports(importPackages, own, packages);
    addImports(dynImportPackages, own, packages);
    bundleRequirements = own;
    packageImports = packages;
    for (int i = 0; i < own.size(); i++) {
      addIfIn(reqs, namespace, own.get(i));
    }
    Vector requires = requireBundles;
    if (requires != null && (namespace == null || BUNDLE_NAMESPACE.equals(namespace))) {
      for (int i = 0; i < requires.size(); i++) {
        RequireBundleInfo rbi = (RequireBundleInfo) requires.elementAt(i);
        if (rbi.requiringBundle == this) {
          if (rbi.directives == null || rbi.directives.get("filter") == null) {
            rbi.addDirective("filter", withBundleVersion(Util.createFilter(rbi.attributes, true, BUNDLE_NAMESPACE,
                rbi.bundle_symbolic_name, null), rbi.bundle_version));
          }
          reqs.add(rbi);
        }
      }
    }
    return reqs;
  }

  private void addImports(Vector imports, List<RequirementInfo> own, List<BundleRequirement> packages) {
    for (int i = 0; imports != null && i < imports.size(); i++) {
      UnresolvedImportInfo imp = (UnresolvedImportInfo) imports.elementAt(i);
      if (imp.importer == this && !imp.required) {
        RequirementInfo req = requirementOf(imp);
        own.add(req);
        packages.add(req);
      }
    }
  }

  private static <T> void addIfIn(List<? super T> list, String namespace, T o) {
    if (o != null && (namespace == null || namespace.equals(o instanceof BundleCapability
        ? ((BundleCapability) o).getNamespace() : ((BundleRequirement) o).getNamespace()))) {
      list.add(o);
    }
  }

  public List<Capability> getCapabilities(String namespace) {
    return (List) getDeclaredCapabilities(namespace);
  }

  public List<Requirement> getRequirements(String namespace) {
    return (List) getDeclaredRequirements(namespace);
  }

  /**
   * The capability view of a package export, made once per export and brought up to date with it on
   * every call; it carries the osgi.wiring.package, version, bundle-symbolic-name and bundle-version
   * attributes beside the export's own ones.
   */
  static ExportedCapabilityInfo capabilityOf(ExportedPackageInfo exp) {
    ExportedCapabilityInfo cap = exp.capability;
    if (cap == null) {
      cap = new ExportedCapabilityInfo(exp.exporter);
      cap.namespace = "osgi.wiring.package";
      cap.name = exp.name;
      cap.version = exp.version;
      cap.sversion = exp.sversion;
      cap.includes = exp.includes;
      cap.excludes = exp.excludes;
      cap.used = exp.used;
      cap.mandatory = exp.mandatory;
      if (exp.attributes != null) {
        cap.attributes = new Hashtable<String, Object>(exp.attributes);
      }
      cap.addAttribute("osgi.wiring.package", exp.name);
      cap.addAttribute("version", exp.version == null ? Version.emptyVersion : exp.version);
      BundleLoader exporter = exp.exporter == null ? SYS_BUNDLE_LOADER : exp.exporter;
      cap.addAttribute("bundle-symbolic-name", exporter.getSymbolicName());
      cap.addAttribute("bundle-version", exporter.getVersion());
      if (exp.used != null && !exp.used.isEmpty()) {
        cap.addDirective("uses", join(exp.used));
      }
      if (exp.mandatory != null && !exp.mandatory.isEmpty()) {
        cap.addDirective("mandatory", join(exp.mandatory));
      }
      exp.capability = cap;
    }
    cap.exporter = exp.exporter;
    cap.fragmentExporter = exp.fragmentExporter;
    cap.reexported = exp.reexported;
    cap.state = exp.state;
    cap.single = exp.single;
    cap.importers = exp.importers;
    cap.users = exp.users;
    return cap;
  }

  /** The capabilities of a chain of exports of one package, chained in the same order. */
  static ExportedCapabilityInfo capabilityChain(ExportedPackageInfo exp) {
    ExportedCapabilityInfo first = null, last = null;
    for (; exp != null; exp = exp.next) {
      if (exp == ExportedPackageInfo.NULL_EXP) {
        continue;
      }
      ExportedCapabilityInfo cap = capabilityOf(exp);
      cap.next = null;
      if (last == null) {
        first = cap;
      } else {
        last.next = cap;
      }
      last = cap;
    }
    return first;
  }

  /**
   * The requirement view of a package import, made once per import and brought up to date with it on
   * every call.
   */
  static RequirementInfo requirementOf(UnresolvedImportInfo imp) {
    RequirementInfo req = imp.requirement;
    if (req == null) {
      req = new RequirementInfo(imp.name);
      req.namespace = "osgi.wiring.package";
      req.version = imp.version;
      req.optional = imp.optional;
      req.dyn = imp.dyn;
      req.wildcard = imp.wildcard;
      req.bundle_symbolic_name = imp.bundle_symbolic_name;
      req.bundle_version = imp.bundle_version;
      req.attributes = imp.attributes;
      if (imp.dyn) {
        req.addDirective("resolution", "dynamic");
      } else if (imp.optional) {
        req.addDirective("resolution", "optional");
      }
      req.createFilter();
      imp.requirement = req;
    }
    req.importer = imp.importer;
    req.fragmentImporter = imp.fragmentImporter;
    req.required = imp.required;
    req.resolved = imp.resolved;
    req.wired = imp.wired == null || imp.wired == ExportedPackageInfo.NULL_EXP ? null : capabilityOf(imp.wired);
    return req;
  }

  private static String join(Vector v) {
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < v.size(); i++) {
      if (i > 0) {
        b.append(',');
      }
      b.append(v.elementAt(i));
    }
    return b.toString();
  }

  //---------------------------- wirings of all revisions ----------------------------------
  /** the resolve stamp (PackagesManager.rstamp) the wirings were built at */
  private static int wiringStamp;
  private static boolean wiringsBuilt = false;

  /**
   * Builds the wires of the revisions in use again when the resolve state changed since the last
   * build: the wirings are cleared and each revision in use adds its required wires to its own and
   * its providers' wirings.
   */
  static void buildWirings() {
    synchronized (PackagesManager.SYNCH) {
      if (wiringsBuilt && wiringStamp == PackagesManager.rstamp) {
        return;
      }
    }
    // The bundles are read before PackagesManager.SYNCH is taken: resolving takes that lock while
    // holding the bundles' one.
    Vector loaders = new Vector();
    loaders.addElement(SYS_BUNDLE_LOADER);
    synchronized (Framework.bundles) {
      com.zalnoren.util.hash.HashLongObjNS bundles = Framework.bundles.bundles;
      for (int count = 0, i = 0; count < bundles.count; i++) {
        BundleImpl b = (BundleImpl) bundles.values[i];
        if (b != null) {
          count++;
          if (b.loader != null) {
            loaders.addElement(b.loader);
          }
        }
      }
    }
    synchronized (PackagesManager.SYNCH) {
      if (wiringsBuilt && wiringStamp == PackagesManager.rstamp) {
        return;
      }
      Vector zombies = Framework.packages.zombies;
      for (int i = 0; i < zombies.size(); i++) {
        loaders.addElement(zombies.elementAt(i));
      }
      for (int i = 0; i < loaders.size(); i++) {
        BundleLoader l = (BundleLoader) loaders.elementAt(i);
        l.wiring.bundleWires.clear();
        l.wiring.dependent.clear();
        l.wiring.restored = false;
        l.wiring.resetDTO();
        l.revisionDTO = null;
      }
      for (int i = 0; i < loaders.size(); i++) {
        BundleLoader l = (BundleLoader) loaders.elementAt(i);
        if (l.inUse()) {
          l.wiring.restore();
        }
      }
      wiringStamp = PackagesManager.rstamp;
      wiringsBuilt = true;
    }
  }

  //---------------------------- DTO -----------------------------------------------------------
  int getResourceId() {
    if (resourceId == -1) {
      resourceId = DTOUtil.getNextId();
    }
    return resourceId;
  }

  /** The DTO of this revision; it is kept until the wirings are built again. */
  BundleRevisionDTO getDTO() {
    BundleRevisionDTO dto = revisionDTO;
    if (dto == null) {
      dto = new BundleRevisionDTO();
      dto.id = getResourceId();
      Bundle b = getBundle();
      dto.bundle = b != null ? b.getBundleId() : -1;
      dto.symbolicName = getSymbolicName();
      dto.version = getVersion().toString();
      dto.type = getTypes();
      List<BundleCapability> caps = getDeclaredCapabilities(null);
      dto.capabilities = new ArrayList<CapabilityDTO>(caps.size());
      for (int i = 0; i < caps.size(); i++) {
        dto.capabilities.add(((ExportedCapabilityInfo) caps.get(i)).getDTO());
      }
      List<BundleRequirement> reqs = getDeclaredRequirements(null);
      dto.requirements = new ArrayList<RequirementDTO>(reqs.size());
      for (int i = 0; i < reqs.size(); i++) {
        BundleRequirement req = reqs.get(i);
        dto.requirements.add(req instanceof RequirementInfo ? ((RequirementInfo) req).getDTO()
            : ((RequireBundleInfo) req).getDTO());
      }
      revisionDTO = dto;
    }
    return dto;
  }

  /** the system loader creator*/
  static BundleLoader SYS_BUNDLE_LOADER = new BundleLoader();
}
