package com.zalnoren.mbs.impl.framework;
import com.zalnoren.mbs.framework.certmanager.DNChainMatching;
import com.zalnoren.mbs.impl.framework.module.resman.ResManAccess;
import com.zalnoren.mbs.impl.framework.module.resman.ResourceContext;
import com.zalnoren.mbs.services.transaction.TransactionContext;
import com.zalnoren.util.hash.Key;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.propertiesfile.ResourceBundle;
import com.zalnoren.util.time.Time;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.AllPermission;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.AdaptPermission;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.Version;
import org.osgi.framework.dto.BundleDTO;
import org.osgi.framework.hooks.bundle.CollisionHook;
import org.osgi.framework.startlevel.BundleStartLevel;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.BundleRevisions;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.framework.wiring.dto.BundleRevisionDTO;
import org.osgi.framework.wiring.dto.BundleWiringDTO;
import org.osgi.service.condpermadmin.ConditionalPermissionAdmin;

/**
 *	<code>BundleImpl</code> is the main developer class
 *	it contains most of the bundle specific functions
 *
 * Bundle state is kept twice: `state` is the working value and `rstate` is the copy published to
 * threads waiting on `synch`. After changing `rstate`, waiters are woken only when `notified` is
 * false; a second wake-up is harmless.
 */

public final class BundleImpl implements Bundle {

  /**
   * Named values for the invokedByStartLevel argument of start0. When it is true, start0 returns
   * without error for a fragment and for a bundle whose start level is above the framework's
   * level; when it is false, both cases throw INVALID_OPERATION.
   */
  static final boolean INVOKED_BY_STARTLEVEL = true;
  static final boolean NOT_INVOKED_BY_STARTLEVEL = false;

  /**
   *  bundle id of this bundle
   */  
  protected long bid;

  /**
   *  location of the bundle
   */  
  String location; 

  /**
   *  loader used by this bundle
   */    
  BundleLoader loader; //loader for this bundle

  /**
   *  bundle context of this bundle
   */  
  protected BundleContextImpl bundleCtx; 

  /**
   * Parser and accessor for this bundle's stored archive. init reuses an instance that already
   * exists, update0 replaces it with a fresh one and puts the old one back if the update fails,
   * and uninstall0 sets it to null once the bundle is gone.
   */
  ArchiveParser archive; //cached storage file 
  /**
   * Instance of the Bundle-Activator class created by startIt. stopIt calls its stop method, and
   * freeResources and uninstall0 set it back to null.
   */
  private BundleActivator bActivator; //BundleActivator Object

  /**
   * Set when start0 fails with activationPolicy 3. A later start with policy 3 on a bundle whose
   * rstate is 128 is then handled as a lazy request and returns early.
   */
  protected boolean failedActivation; 
  /**
   * Filled by doNative from getBest. It stays null when there is no Bundle-NativeCode header or
   * the chosen clause lists no paths. createClassLoader and the init methods either extract the
   * entries or check that they exist.
   */
  Vector nativepath; //the native libraries corresponding to the current platform of this bundle
  /**
   * Besides the standard Bundle states, rstate holds 64 while an operation owns the bundle,
   * because waitForStateChange and the wait timeouts test bit 0x40. It holds 128 for a bundle that
   * was started under its activation policy and is waiting for a class load to activate it.
   */
  int state, rstate;
  /**
   * Persistent start setting written through setPersistentState: 0 means not started persistently,
   * 1 started eagerly and 2 started with the activation policy. start0 sets 1 or 2, every stop
   * path resets it to 0, and a restore reads it back from storage.
   */
  int autostart = 0;
  /**
   * Progress of doImportExport. 0 means the manifest is not parsed yet, 1 means it was parsed into
   * the loader, and 2 means the exports are also in PackagesManager.packageTable or there is
   * nothing to add. A restore with stored resolve info starts at 2.
   */
  protected int importExportDone = 0;

  protected static final long DEFAULT_CORE_TIMEOUT = 30000;
  /**
   * Bundle operation timeout in milliseconds. The static block may replace it from
   * mbs.core.timeout, and each new bundle copies it into timeout, which Bundle-OperationsTimeout
   * can then override per bundle.
   */
  protected static long general_timeout = 30000;
   
  protected long timeout = general_timeout;
  /**
   * When false (mbs.keepmf=false), the parsed manifest is dropped after use by doImportExport,
   * getHeadersSimple and update0, and is read again from storage the next time headers are needed.
   */
  static boolean keepmf = true;
  /**
   * Lets an osname value in Bundle-NativeCode match the platform name or an alias that differs
   * only in whitespace. It is on unless mbs.manifest.osname.ignoreSpaces is false.
   */
  private static boolean ignoreSpaces = true;
  protected long lastModified = 0;
  /**
   * Enables the Provided-Services, Lazy-Filter and Lazy-ManifestFilter headers that doLazy reads.
   * The value comes from mbs.bundles.lazy through Framework.getBooleanRev.
   */
  static boolean uselazy = true;
  /**
   * When mbs.bundles.lazyRestore is true, stopIt queues a lazy restore event after a bundle stops,
   * or defers it to the end of the uninstall when the stop is part of one.
   */
  private static boolean enableLazyRestore = false;
  /**
   * Service filters created for the Lazy-Filter header. removeServiceFilters removes each one from
   * Framework.services and then sets this field and lazyServiceRoot to null.
   */
  Vector lazyFilters;
  /**
   * Manifest filters created for the Lazy-ManifestFilter header. removeMfFilters hands them to
   * Framework.bundles.removeFilters and then sets this field and lazyMfRoot to null.
   */
  Vector lazyMfFilters;
  /**
   * Parsed roots of the manifest filter and the service filter. null means no filter of that kind
   * is active, which checkLazyMf and checkLazySerices treat as nothing that forces an immediate
   * start.
   */
  LDAPSearch lazyMfRoot, lazyServiceRoot;
  /**
   * Lazy start progress: 0 means no lazy headers, 1 headers present and idle, 2 while start0Lazy
   * runs, 3 after lazy activation. getLazyState reports 4 as 0, and init_bundle parses the lazy
   * headers again when the value is 4.
   */
  int lazyState = 0;
  protected String lazyString = null, lazyFilter = null, lazyMfFilter = null;
  
  static boolean disableContextClassLoader;

  /**
   * Cleared by unresolve and stored through setUnresolvableState. While it is false, start throws
   * RESOLVE_ERROR and getState does not try to resolve the bundle. reresolve sets it back to true.
   */
  boolean resolvable = true;
	
  /**
   * Fragment attachment value used when the symbolic name header gives none. The values match
   * those parseSymbolicName stores: 3 for always, 2 for never and 1 for resolve-time. The
   * mbs.bundles.defaultFragAttach property can set it.
   */
  static byte defaultFragAttach = 3;
  
  /**
   * Index into the names of getCertStateAsString. The value 4 changes the strict certificate error
   * in createPD to read 'is unsigned' instead of 'certificate is'.
   */
  int certState = 1;

  /**
   *  bundle was in WAIT state during delayed start 
   */      
  protected static final int WAIT = ACTIVE << 1; 

  /**
   * Bundle.ACTIVE is 32, so WAIT and LAZY_STARTING equal 64 and 128. These are the values that the
   * lifecycle code writes into rstate as plain literals.
   */
  protected static final int LAZY_STARTING = ACTIVE << 2; 
  /**
   * Number of holds that keep other operations off the bundle. lockState, update0 and unresolve0
   * raise it and later lower it. start, update and unresolve treat a nonzero count like an
   * operation in progress and wait.
   */
  protected int blocked = 0;
  /**
   * Set by uninstall when its wait for another operation times out and it takes the bundle over.
   * The overtaken operation then skips its final state change and reports an 'Uninstalled while
   * ...' error instead.
   */
  boolean timedout = false;
  /**
   * Generation counter. Operations read it on entry and compare it at the end. stop0 with
   * ignoreState increments it so that the operation it replaces discards its own results.
   */
  int actual = 0;
  
  /**
   * Handshake for waits on synch. A waiter clears it before waiting; a notifier sets it and calls
   * notifyAll only when it was clear. A waiter that finds it still clear after wait(timeout)
   * treats the wait as timed out.
   */
  protected boolean notified = true;
  protected boolean events_notified = true;

  protected static final String SYSTEM_CATEGORY = "system";

  //lazy keywords
  protected static final String LAZY_HEADER = "Provided-Services";
  protected static final String LAZY_FILTER_HEADER = "Lazy-Filter";
  protected static final String LAZY_MF_FILTER_HEADER = "Lazy-ManifestFilter";
  protected static final String BUDDY_POLICY_HEADER = "Eclipse-BuddyPolicy";
  protected static final String REGISTER_BUDDY_HEADER = "Eclipse-RegisterBuddy";
  /**
   * Maps each symbolic name listed in a buddy registration header to the Vector of bundles that
   * registered as its buddies. It is guarded by BUDDY_SYNCH and set back to null when it becomes
   * empty.
   */
  static Hashtable registeredBuddies;
  static final Object BUDDY_SYNCH = new Object();
  //stores the buddy policies, applied for this bundle
  Vector buddyPolicies = null;
	
  
  /**
   * Monitor guarding state, rstate, blocked, notified and lazyState changes. Threads wait on it
   * for another operation on this bundle to finish.
   */
  Object synch = new Object();

  /**
   * Queue of lock objects that keeps STARTED and STOPPED events in order. Each finisher appends
   * its own lock, waits on the lock before it, sends its events, and then removes and notifies its
   * own lock.
   */
  private Vector eventMonitors = new Vector();
  /**
   * When security is off but several frameworks run, grantAllPermission sets this field and perms
   * to a shared domain holding only AllPermission. hasPermission and createPD check against perms.
   */
  ProtectionDomain protectionDomain;
  PermissionCollection perms;  
  String[] fperms;
  
  /**
   * Handle passed to every Framework.storage call for this bundle: archive name and file,
   * manifest, persistent state, unsigned mark and native libraries.
   */
  Object storageInfo;  
 
  /**
   * Trusted chain information filled by createPD from the certificate manager when certificates
   * are checked. If it stays null while checkCertificatesStrict is set, installation fails with
   * SECURITY_ERROR.
   */
  protected String[][] certs;
  protected Object[] signers;
  protected Vector[] dnChains;
  /**
   * Signer chains, each element an Object[] of certificates. addCerts keys the map built by
   * getSignerCertificates on the first certificate of each chain.
   */
  protected Vector trustedCertChains;
  protected Vector untrustedCertChains;
  protected HashMap signersFailed;
  protected HashMap signersMatched;

  /**
   * Cached manifest headers. When keepmf is false it is often null, and getHeadersSimple reads it
   * from storage again.
   */
  protected Dictionary manifest;
  
  /**
   * Bit i is set when the manifest contains header Framework.cacheHeaders[i]. getHeader uses the
   * bit to return null for an absent listed header without loading the manifest.
   */
  int cachedHeaders; 
  /**
   * True unless mbs.bundles.noStrictR4 is false. When true, a bundle that has a symbolic name but
   * no Bundle-ManifestVersion 2 still gets its Fragment-Host and Require-Bundle headers parsed.
   */
  static final boolean no_strctR4 = !"false".equals(Framework.sysprops.getProperty("mbs.bundles.noStrictR4"));
/*
 * isR4 is applicable for manifest R4 validation
 */
  boolean isR4;
  
  /**
   * Interned by parseSymbolicName, which is why the code compares symbolic names with ==
   * throughout.
   */
  String symbolicName;
  /**
   * single becomes false on every bundle that shares its symbolic name with another installed
   * bundle. isSingleton comes from the singleton directive of the symbolic name header.
   */
  boolean single = true, isSingleton;
  Version bundleVersion;
  VersionRange fragmentHostVersion;
  /**
   * Outcome of the last tryToResolve. -2 means nothing to report and -1 means the bundle resolved
   * alone and a RESOLVED event is due. Any other value is the first id of a batch for
   * Framework.packages.sendResolvedEvents.
   */
  int resolvedEventID;
  /**
   * Trimmed Bundle-Activator class name set by doImportExport. When it is null, startIt returns at
   * once and the bundle starts without running any activator.
   */
  String activator;
  /**
   * From Bundle-UpdateLocation. An update without a stream from the install location reads from
   * this URL instead.
   */
  String updateUrl;

  /**
   * Last modified time of Jar archive
   */    
  long date = -1;
  /**
   * Set when a file-installed archive has a modification time other than the stored one.
   * getExtractManifest returns true once for it and clears it.
   */
  boolean extractManifest = false;
  /**
   * Marks a bundle whose archive could not be opened, which the start error describes as media
   * removed or CRC failure, or one uninstalled with tobeFakeBundle. Accessors then return null and
   * start throws.
   */
  boolean isFakeBundle = false;
  /**
   * Set once an extension bundle has been updated or its update was prepared. start refuses such a
   * bundle with RESOLVE_ERROR, and update0 does not resolve it again.
   */
  boolean exExt = false;
  /**
   * Handle returned by PackagesManager.fwloader.addJar for a framework extension. createPD passes
   * it to removeJar when the extension lacks AllPermission.
   */
  Object xzip = null;
	
  /**
   * Start level, -1 until a fresh install stores the framework's initial level. createPD treats a
   * level below PackagesManager.max as a system bundle, and start0 compares it with
   * Framework.currentLevel.
   */
  int level = -1;

  int count = 1;

  /**
   * When Framework.resmanEnabled, public methods switch to sysContext through this and restore the
   * caller's context on exit, unless the caller already was in sysContext.
   */
  static ResManAccess resman;

  static Object sysContext;
/*
 * ResourceContext for the bundle
 */
  ResourceContext resourceContext;
  
	
  long initTime = 0;

  
  //for error messages
  static final String FORMAT = "Bad manifest header format: ";
  static final String R4_SYNTAX = "R4 syntax used in R3 bundle! : ";
  static final String DOUBLE = "Attribute or directive defined twice! : ";
  static final String DOUBLE_IMPORT = "Package imported twice! : ";
  static final String DOUBLE_EXPORT = "Package exported twice! : ";
  static final String JAVA_IE = "java.* package imported or exported! : ";
  static final String ILLEGAL = "Illegal attribute! : ";

  /**
   * Is this a system bundle?
   */
  boolean system = false;

  /**
   * Transaction that currently owns the bundle. start, update and uninstall called from any other
   * transaction throw IllegalStateException while it is set.
   */
  TransactionContext trCtx; 
  /**
   * Work recorded for trCtx. start0 adds 0x02 and returns without starting, leaving the start to
   * the transaction. getState0 does not resolve while bit BundleEvent.INSTALLED, value 1 like
   * TR_INSTALL, is set.
   */
  int trActions = 0;

  //transaction types
  static final int TR_INSTALL = 1;
  static final int TR_START = 2;
  static final int mask = TR_INSTALL | TR_START;

  //transaction type for StartLevel
  static final int TR_STARTLEVEL = 4;  

  /**
   * Read once from the system property mbs.bundles.getStateSimple, default true. When true,
   * getState only reports the state; when false, it may resolve an INSTALLED bundle and send its
   * resolve events.
   */
  static boolean simple = getSimpleProp();

  //buddy policy values
  static String[] BUDDY_POLICIES = new String[] {
    "dependent",
    "registered",
    "global",
    "app",
    "ext",
    "boot"
  };

  /**
   * Scratch list reused by removeBuddy under BUDDY_SYNCH for names whose buddy lists became empty.
   * It is cleared after each use.
   */
  private static Vector removed = null;
  /**
   * Depth of nested start0 calls on the measured thread. When the outermost call returns, its time
   * is added to BundlesManager.bundleTotalStartTime.
   */
  static int startMethodsInRow = 0;

  static final int IGNORE_STATE = 1 << 30;

    /**
     * Persistent cache for bundles's location
     */
    String location0 = null;

    /**
     * Activation Policy support
     */
    boolean activationPolicyHeader = false;

    /**
     * True while uninstall stops or frees this bundle with an unchanged actual. freeResources then
     * drops the bundle context instead of creating a fresh one, and stopIt defers the lazy
     * restore.
     */
    boolean inUninstall = false;

    /**
     * Thread running the activator of a bundle with an activation policy. checkLazyPolicy lets
     * this thread load the bundle's classes without waiting for the start it is itself performing.
     */
    Thread starter = null;

	BundleLocalization bundleLocalization;

	/**
	 * With mbs.security.sysbundles.checkSigners set, updating a system bundle requires the new
	 * archive's signers to hold AllPermission, as checkSignersPermissions checks.
	 */
	private static boolean checkSigners = Framework.getBoolean("mbs.security.sysbundles.checkSigners");

	/**
	 * In-memory copy of the boot class path list, entries joined with ';'. writeBCP saves it to
	 * scriptFile, and all access happens under Framework.bundles.
	 */
	private static StringBuffer newClaspath;

	private int counter = 0; // depth of nested uninstall calls, tracked only for bundle debug logging

	/**
	 * Set by stopIt when a lazy restore is due during an uninstall. uninstall0 runs the restore at
	 * its end and clears the flag.
	 */
	private boolean callLazyRestore = false;

	boolean localized;

	/**
	 * Localized headers captured at uninstall so getHeaders0 can still answer once the
	 * localization data is gone.
	 */
	Dictionary manifestDL; // manifest with default locale


    Key bkey = null;

    boolean  nativepathError = false;

	private final static AllPermission allPermission = new AllPermission();

    private static String oldClasspath;

	
	/**
	 * True when newClaspath already holds an entry, so the next append needs a ';' before it.
	 */
	private static boolean addSeparator = false;

    private static final String BOOTCP_SEP = ";";

	/**
	 * File bootcp.set, relative to the working directory, holding the boot class path entries of
	 * boot class path extension bundles.
	 */
	private static File scriptFile = new File("bootcp.set");

	/**
	 * Shared domain, created by grantAllPermission on first use, whose permission collection holds
	 * only AllPermission.
	 */
	private static ProtectionDomain allPD = null;

	private static Permissions allperms = null;

	private static Permission all = new AllPermission();

	/**
	 * Package names from the include attribute of the activation policy header. checkLazyPolicy
	 * activates the bundle only for classes in these packages.
	 */
	Vector lazyIncludePackage = new Vector(2);

	/**
	 * Package names from the exclude or exceptions attribute. When this list is not empty, its
	 * test decides in checkLazyPolicy and replaces the include result.
	 */
	Vector lazyExcludePackage = new Vector(2);

	static {
		// Any exception while reading the properties is logged, and the fields not yet assigned
		// keep their defaults.
		try {
			disableContextClassLoader = Framework.getBoolean("mbs.disableContextClassLoader");
			String timeoutS = Framework.sysprops.getProperty("mbs.core.timeout");
			if (timeoutS != null) {
				general_timeout = Long.parseLong(timeoutS);
			}
			String keepmfS = Framework.sysprops.getProperty("mbs.keepmf");
			if (keepmfS != null && keepmfS.equals("false")) {
				keepmf = false;
			}
			ignoreSpaces = !Framework.sysprops.getProperty("mbs.manifest.osname.ignoreSpaces", "true").equals("false");

			uselazy = Framework.getBooleanRev("mbs.bundles.lazy");
			enableLazyRestore = Framework.sysprops.getProperty("mbs.bundles.lazyRestore", "false").equals("true");
			// Only resolve-time and never are recognised. Any other value, including always,
			// leaves the default 3.
			String prop = Framework.sysprops.getProperty("mbs.bundles.defaultFragAttach");
			if (prop != null) {
				prop = prop.trim();
				if (prop.equalsIgnoreCase("resolve-time")) {
					defaultFragAttach = 1;
				} else if (prop.equalsIgnoreCase("never")) {
					defaultFragAttach = 2;
				}
			}
		} catch (Throwable th) {
			if (FWLog.LVL >= 1) {
				FWLog.instance.error(0, "Error while getting properties!", th);
			}
		}
	}

  /**
   *  <code>BundleImpl</code> constructor
   *  @param is InputStream containing bundle archive
   *  @param location bundle location
   */
  BundleImpl(long bid, InputStream is, String location, String fileName, boolean fromFile, boolean inMainStorage,
  	String storageRoot, boolean isSymbolicNameSet, Key key, byte[] locationb, int verIndex, long date_fst, long lastMod, long checksum, boolean resolvable, Object context) throws IOException, BundleException {
	  
    // The id is stored before init because init_bundle looks up a restored loader by this id.
    this.bid = bid;
    init(is, location, fileName, fromFile,inMainStorage, storageRoot, isSymbolicNameSet, key, locationb, verIndex,date_fst, lastMod, checksum, resolvable, context);
    
  } 
  
  /**
   * Creates a bundle with only its id set; every other field keeps its default until another
   * method fills it.
   */
  BundleImpl(long bid) {
	  
	  this.bid = bid;
	  
  }
  
  /**
   * install is true when no storage key is given: the archive is then written from the stream.
   * Otherwise it is reopened from storage with the key and location bytes, and the persisted
   * autostart value is loaded.
   */
  void init(InputStream is, String location, String fileName, boolean fromFile, boolean inMainStorage, 
  	String storageRoot, boolean isSymbolicNameSet, Key key, byte[] locationb, int verIndex, long date_fst, long lastMod, long checksum, boolean resolvable, Object context) throws IOException, BundleException {
  	
	this.location = location;
	lastModified = lastMod;
	boolean install = key==null;
	// Ticks are read only when measurement or bundle logging is on, so the timing code costs
	// nothing otherwise.
	long start = (FWLog.measurements || FWLog.bundles) ? Time.getTick() : 0;
	long before = start;
	long after = 0;
	// An archive set earlier, for example by activateFakeBundles, is reused instead of replaced.
	archive = archive==null ? new ArchiveParser() : archive;
	if (install) {
		archive.initArchive(location, fileName, fromFile, inMainStorage, storageRoot, isSymbolicNameSet, is, this, false);
	} else {
	    archive.initArchive(location, fileName, fromFile, inMainStorage, storageRoot, isSymbolicNameSet, this, key, locationb, verIndex, checksum);
		autostart = Framework.storage.persistentlyStarted(storageInfo);
	}
	if (FWLog.measurements) {
		after = Time.getTick();
		FWLog.instance.measure(NLS.fmt("[Bundles] [BEGIN - init bundle] Creating ArchiveParser of bundle: {0} took {1}", getLocation0(), Long.toString(after - before)), false);

	}
	// init_bundle returns the tick after its work so the next measurement covers only the
	// remaining steps.
	after = init_bundle(install, fromFile, isSymbolicNameSet, date_fst, after, resolvable, context);
	if (FWLog.measurements) {
		before = after;
		after = Time.getTick();

		FWLog.instance.measure(NLS.fmt("[Bundles] Select native library and create BundleLoader of bundle: {0}  took {1}", getLocation0(), Long.toString(after - before)), false);

		initTime = after - start;
		FWLog.instance.measure(NLS.fmt("[Bundles] [END - init bundle] Initializing bundle: {0} took {1}", getLocation0(), Long.toString(initTime)), false);
	}

  }
  
  
	/**
	 * If PackagesManager holds a stored loader for this id, its resolve info is reused unless the
	 * archive file's time differs from date_fst; then that info is dropped and the manifest is
	 * parsed again. On failure a boot class path entry and the archive are removed, and the error
	 * is rethrown as BundleException, or as SecurityException when it is one.
	 */
	private long init_bundle(boolean install, boolean fromFile, boolean isSymbolicNameSet, long date_fst, long after, boolean resolvable, Object context) throws IOException, BundleException {
  	bundleCtx = new BundleContextImpl(this);
	this.resolvable = resolvable;
	try {
		// A stored loader is rebuilt for runtime use before its resolve data is trusted.
		if (PackagesManager.loaders!=null && (loader = (BundleLoader)PackagesManager.loaders.get(bid))!=null) {
			loader.init(true);  
			loader.initial();

			if (isSymbolicNameSet) {
				setDpBundleLocation();
			}
			// Only archives installed from a file are compared. The assignment also records the
			// current time in date for the later branches.
			if (!isFakeBundle && fromFile && (date = new File(location).lastModified())!=date_fst) {
				if (FWLog.LVL>=2) {
					FWLog.instance.warning(0L, NLS.fmt("Bundle Archive Replaced, refreshing: {0}", location),
										   null);
				}
				// The stored resolve data no longer matches the file, so temporary jars and
				// resolve info are dropped, storage properties are marked for rewrite, and a fresh
				// loader is built from the manifest.
				Framework.storage.deleteTempJars(bundleCtx.bundle.bid);
				PackagesManager.clearResolveInfo(this, false, true, false);
				Framework.events.addEventStorageProps(1);
				loader = null;
				init_bundle_noResInfo(install, isSymbolicNameSet, after, context);
			} else {
				date = date_fst;
				// Exports were already entered when the resolve info was restored, so
				// doImportExport is skipped later.
				importExportDone = 2;
				// loader.resolved equal to 2 means the stored loader was resolved. The checks
				// below may clear that for fakes and extensions that can no longer attach.
				if (loader.resolved==2) {
					if (isFakeBundle) {
						PackagesManager.clearResolveInfo(this, false, true, false);
					} else if ((loader.fragmentType & 4)!=0) {
						if (validateExtension(loader.fragmentType, false, false, context) && 
										Framework.storage.isInTrustedStorage(storageInfo)) {
							String archiveLocation = Framework.storage.getArchiveName(storageInfo);
							// A framework extension (type 4) needs the framework loader to add its
							// jar; without one it is unresolved.
							if (loader.fragmentType==4) {
								if (PackagesManager.fwloader==null) {
									if (FWLog.LVL>=4 && FWLog.bundles) {
										FWLog.instance.debug(0L, NLS.fmt("No framework loader support, unresolving {0}", this), null);
									}
									PackagesManager.clearResolveInfo(this, false, true, false);
								} else {
									xzip = PackagesManager.fwloader.addJar(archiveLocation);			
								}
							} else if (!(loader.existsInBCP = existsInBCP(archiveLocation))) {
								if (FWLog.LVL>=4 && FWLog.bundles) FWLog.instance.debug(0L, NLS.fmt("BCP Extension bundle is not in bootclaspath! {0}", this), null);
								addToBCP(archiveLocation);
								PackagesManager.restartNeeded = true;
								PackagesManager.clearResolveInfo(this, false, true, false);
							}
						} else {
							if (FWLog.LVL>=4 && FWLog.bundles) FWLog.instance.debug(0L, NLS.fmt("No extension bundles support, or bad file location for extension {0}", this), null);
							PackagesManager.clearResolveInfo(this, false, true, false);
						}
						
					} 
				} else if (!isFakeBundle && (loader.fragmentType & 4)!=0) {
					if (validateExtension(loader.fragmentType, false, false, context) && 
									Framework.storage.isInTrustedStorage(storageInfo)) {
						String floc = null;
						if (loader.fragmentType==12 && 
							!(loader.existsInBCP = existsInBCP(floc=Framework.storage.getArchiveName(storageInfo)))) {
							if (FWLog.LVL>=4 && FWLog.bundles) FWLog.instance.debug(0L, NLS.fmt("BCP Extension bundle is not in bootclaspath! {0}", this), null);
							addToBCP(floc);
							PackagesManager.restartNeeded = true;
						} else {
							boolean attach = true;
							if (loader.fragmentType==4) {
								attach = PackagesManager.fwloader!=null;
								if (attach) {
									String archiveLocation = Framework.storage.getArchiveName(storageInfo);
									xzip = PackagesManager.fwloader.addJar(archiveLocation);
								}
							}
							if (attach) {
								attachToSystem();
								loader.resolved = 2;
							}
						}
					} else {
						if (FWLog.LVL>=4 && FWLog.bundles) FWLog.instance.debug(0L, NLS.fmt("No extension bundles support, or bad file location for extension {0}", this), null);
					}
				}
				// state and rstate start equal. The bundle is RESOLVED only if the loader is still
				// resolved after the checks above.
				state = rstate = (loader.resolved==2 ? RESOLVED : INSTALLED);
				if (!isFakeBundle) {
					if (nativepath!=null) extractNatives(false);
					// lazyState 4 makes the lazy headers get read from the stored manifest again.
					if (uselazy && lazyState==4) {
						doLazy(Framework.storage.getJarManifest(storageInfo));
					}
				}
			}
		} else {
			// Without a stored loader, a changed file is flagged so the manifest is extracted
			// again and storage properties are rewritten.
			if (!isFakeBundle && fromFile) {
				date = new File(location).lastModified();
				if (date!=date_fst) {
					extractManifest = true;
					Framework.events.addEventStorageProps(1);
				}
			}
			after = init_bundle_noResInfo(install, isSymbolicNameSet, after, context);
		}
	} catch (Throwable ioExc) {
		if (FWLog.LVL>=2) {
			FWLog.instance.warning(0L, NLS.fmt("Error while initializing {0}", this),
				ioExc);
		}
		// storageInfo may not name an archive yet if initArchive failed, so floc can be null.
		String floc = Framework.storage.getArchiveName(storageInfo); //for remove from Boot Class Path
		if (floc!=null && loader!=null && loader.fragmentType==12) {
			try {
				removeFromBCP(floc);
			} catch (Throwable ioExc1) {
				if (FWLog.LVL>=1) FWLog.instance.error(0L, NLS.fmt("Error removing location {0} from boot class path", floc), ioExc1);
			}
		}	
		archive.removeArchive();
		if (ioExc instanceof SecurityException) {
			throw (SecurityException) ioExc;
		 } else {
			throw (ioExc instanceof BundleException ? (BundleException) ioExc : new BundleException(ioExc.toString(), 0, ioExc));
		 }
	}
	// Only a fresh install stores the framework's initial bundle start level.
	if (install) {
		level = Framework.startLevelService.getInitialBundleStartLevel();
		Framework.startLevelService.saveStartLevels(this, null, level); 
	}
	return after;
}  

	/**
	 * Reads the manifest and either builds a new loader, when this.loader is null, or resets the
	 * existing one for another resolve, then handles extension checks and native code. types is a
	 * one-element array so that parseSymbolicName and parseFragmentHost can both write the
	 * attachment byte.
	 */
	long init_bundle_noResInfo(boolean install, boolean isSymbolicNameSet, long after, Object context) throws Exception {
		long before = 0;
		Dictionary mf = manifest = Framework.storage.getJarManifest(storageInfo);
		// Lets lazy manifest filters of other bundles test this manifest.
		if (!isFakeBundle)  Framework.bundles.matchLazy(mf);
		byte[] types = new byte[1];
		byte fragmentType = 0;
		String fragmentHost = null;
		types[0] = defaultFragAttach;
		if (this.loader==null) {
			parseSymbolicName(mf, install, types);
			if (isSymbolicNameSet) {
				setDpBundleLocation();
			}
			// Fragment-Host is parsed only for R4 manifests, or for any bundle with a symbolic
			// name when no_strctR4 is set.
			if (isR4 || (no_strctR4 && symbolicName!=null)) {
				fragmentHost = parseFragmentHost(mf, types);
  			
		    if (fragmentHost!=null) {
					// parseFragmentHost returns an interned name, so == matches the two system
					// bundle names.
					if (fragmentHost=="system.bundle" || fragmentHost=="com.zalnoren.mbs.system_bundle") {
						// A system bundle host without an extension directive becomes a framework
						// extension (4). An extension directive that names any other host is
						// rejected.
						if ((types[0] & 4)==0) types[0] = (byte) 4;
					} else {
						if ((types[0] & 4)==4)
							throw new BundleException(NLS.fmt("The {0} symbolic name is not referring to the system bundle", "Fragment-Host"), 0);
					}
				}
			} 
			
			fragmentType = types[0];
		} else {
			fragmentType = loader.fragmentType;
		}
		if (FWLog.measurements) {
			before = after;
			after = Time.getTick();
			FWLog.instance.measure(NLS.fmt("[Bundles] Loading and parsing manifest of bundle: {0} took {1}", getLocation0(), Long.toString(after - before)), false);
	
		}
		//bundle permission should be validated only during bundle installation or on update
		if (!isFakeBundle) {
			// Extensions get validated and must sit in trusted storage. An ordinary bundle only
			// needs lifecycle admin permission on install.
			if ((fragmentType & 4)!=0) {
				//will check extension mark
				validateExtension(fragmentType, install, true, context);
				//check for secure storage
				if (Framework.storage.isInTrustedStorage(storageInfo)) { 
					// The archive must be fully written before the framework loader opens the jar.
					if (fragmentType==4 && PackagesManager.fwloader!=null) {
						//check the storage file is here
						Framework.storage.waitForFlush(storageInfo);
						xzip = PackagesManager.fwloader.addJar(Framework.storage.getArchiveName(storageInfo));
					}
				} else {
					throw new BundleException("Can't install extension bundles in untrusted storage", 0);
				} 
			} else if (install && Framework.useSecurity) Framework.security.checkAdminPermission(this, "lifecycle", context);
		}
		if (this.loader==null) {
			// Domain 1 on install makes createClassLoader extract native libraries for install; 0
			// on restore extracts them without that flag.
			this.loader = createClassLoader(mf, install? 1 : 0);
			this.loader.initial(fragmentHost, fragmentType);
			this.loader.initial();
			// A boot class path extension must appear in the boot class path file. On install a
			// missing entry also raises restartNeeded; on restore it is only written back.
			if (!isFakeBundle && fragmentType==12) {
				String floc = Framework.storage.getArchiveName(storageInfo);
				this.loader.existsInBCP = existsInBCP(floc); 
				if (install) {
					if (!this.loader.existsInBCP) {
						addToBCP(floc);
						PackagesManager.restartNeeded = true;
					}
				} else if (!this.loader.existsInBCP) {
					if (FWLog.LVL>=4 && FWLog.bundles) FWLog.instance.debug(0L, NLS.fmt("BCP Extension bundle is not in bootclaspath! {0}", this), null);
					addToBCP(floc);
				}
			}
			// A new loader always starts INSTALLED; resolution happens later.
			state = INSTALLED;
			rstate = INSTALLED;
			if (!isFakeBundle) {
				if (uselazy) {
					doLazy(mf);
				}
				doEclipseLazyStart(mf);
				doBuddyPolicy(mf);
			}
			doTimeOut(mf);
		} else {
			// Reused loader: the zombie, removed, resolve and syswire flags are cleared and the
			// loader is rebound to this bundle and archive so it can be resolved again.
			BundleLoader loader = this.loader;
			loader.zombie = false;
			loader.removed = false;
			loader.bundle = this;
			loader.resolved = 0;
			loader.checked = false;
			loader.syswire = 0;
			this.loader.existsInBCP = false;
			loader.initial(fragmentHost, fragmentType);
			loader.initial();
			loader.archive = this.archive;
			importExportDone = 0;
		}
		if (!isFakeBundle) {
			// Native code is parsed for both paths; for the new-loader path createClassLoader
			// already handled nativepath from an earlier doNative, if any.
			doNative(mf);
			if (nativepath!=null) extractNatives(false);
		}
		return after; 
  }
  
  /**
   * Adds this extension's loader to the system bundle loader's attached fragments, merges its
   * exports into the system bundle's exports, records the system loader as its only host, and
   * tells PackagesManager that resolve info changed.
   */
  void attachToSystem() {
	  if (BundleLoader.SYS_BUNDLE_LOADER.attachedFragments==null) BundleLoader.SYS_BUNDLE_LOADER.attachedFragments = new Vector(3);
	  BundleLoader.SYS_BUNDLE_LOADER.attachedFragments.addElement(loader);
	  if (loader.exportPackages!=null) {
		  //adjust export(s)
		  PackagesManager.attachExports(BundleLoader.SYS_BUNDLE_LOADER, null, loader, false);
	  }
	  loader.hostBundles = new Vector(1);
	  loader.hostBundles.addElement(BundleLoader.SYS_BUNDLE_LOADER);
	  //update state of loader and corresponding wirings
	  PackagesManager.resolveInfoChanged(3, true);
	  
  }
	
  /**
   * Returns null when there is no manifest or no requirement, or when the requirement is met;
   * otherwise it returns a message. An empty header value is an error in itself.
   */
  String checkEE() {
	  if (manifest==null) return null;
	  String reqEEList = (String)manifest.get("Bundle-RequiredExecutionEnvironment");
	  if (reqEEList==null) return null;
	  if (reqEEList.length()==0) return NLS.fmt("Invalid manifest header {0}: \"\"", "Bundle-RequiredExecutionEnvironment");
	  String fwEEList = System.getProperty("org.osgi.framework.executionenvironment");
	  // Framework.setFwEE gives null when the framework has no execution environment list, and no
	  // check is made then. A true result from Framework.checkEE is reported as the resolve error.
	  int[] fwOffs = Framework.setFwEE(fwEEList);
	  //not checking since EE property not defined
	  if (fwOffs!=null && Framework.checkEE(reqEEList, fwOffs)) {
		  return NLS.fmt("The bundle {0} cannot be resolved because requires Execution Environment(s) [{1}], which is/are not available in the framework Execution Environment(s) [{2}]",
			  this, reqEEList, fwEEList);
	  }
	  return null;
  }

  /**
   * Decides whether the bundle counts as a system bundle, loads its signer certificates and builds
   * its protection domain. An archive without signers is marked unsigned, so later restores skip
   * the read. An extension that does not get AllPermission has its jar removed from the boot class
   * path or the framework loader, and SECURITY_ERROR is thrown.
   */
  void createPD(boolean install) throws BundleException {
	  // system becomes true for a start level below PackagesManager.max. An extension that is not
	  // a system bundle gets syswire 1.
	  if (!system && !(system=level<PackagesManager.max) && (loader.fragmentType & 4)!=0) {
		  //to allow to export sysbundle classes
		  loader.syswire = 1;
	  }
	  system = system || (Framework.osgi_tc_hacks && symbolicName!=null && symbolicName.indexOf("zalnoren")!=-1);  
	  // Certificates are read on every install, and on restore only for archives not already
	  // marked unsigned.
	  if (Framework.checkCertificates && (install || (!isFakeBundle && !Framework.storage.isUnsigned(storageInfo)))) {
		  try {
			  certs = null;
			  dnChains = null;
			  untrustedCertChains = null;
			  trustedCertChains = null;
			  signers = (Object[])Framework.certManager.getCerts(Framework.storage.getArchiveFile(storageInfo), this, !install);
			  Framework.storage.ungetArchiveFile(storageInfo);
			  if (signers==null) {
				  Framework.storage.setUnsigned(storageInfo);
			  } else {
				  trustedCertChains = Framework.certManager.getTrustedCertChains(this);
				  untrustedCertChains =Framework.certManager.getUntrustedCertChains(this);
				  certs = Framework.certManager.getTrustedCertChainsInfo(this);
			  }
		  } catch (IOException ioExc) {certs = null; signers = null;
			  if (FWLog.LVL>=2) FWLog.instance.warning(0L, "Error while getting certificates!", ioExc);
		  }
	  }
	  // Strict mode refuses any bundle without trusted chain information, including unsigned ones,
	  // with a message built from certState.
	  if (Framework.checkCertificatesStrict && certs==null) {
		  String errorMsg = new StringBuffer().append(this).
		    append(certState==4 ? " is " 
				   						    : "'s certificate is ").
		  		append(getCertStateAsString()).append(".").toString();
		  throw new BundleException(errorMsg,
					    BundleException.SECURITY_ERROR);
	  }
	  // System bundles receive all permissions only when Framework.all_perms_for_sys is set.
	  if (Framework.useSecurity) {
			  Framework.security.initProtectionDomain(this, Framework.all_perms_for_sys ? system : false);
			  if ( ((loader.fragmentType & 4)!=0) &&  !Framework.security.checkAllPermission(
			  		perms, false)  ) {
				  String floc = null; 
				  if (loader.fragmentType==12) {
					  try {
						  floc = Framework.storage.getArchiveName(storageInfo);
						  removeFromBCP(floc);
					  } catch (Throwable ioExc) {
						  if (FWLog.LVL>=1) FWLog.instance.error(0L, NLS.fmt("Error removing location {0} from boot class path", floc), ioExc);
					  }
				  } else if (PackagesManager.fwloader!=null) {
					  PackagesManager.fwloader.removeJar(xzip);
				  }
			    throw new BundleException(NLS.fmt("Extension bundle does not have AllPermission {0}", location), BundleException.SECURITY_ERROR);
			  }
	  } else if (Framework.multipleFrameworks) {
		  grantAllPermission();
	  }
	  
	  
  }

	/**
	 * Resolves the bundle and, if requested by the flags, starts it.
	 *
	 * @return - resolved event id
	 */
	protected int initialResolve(Dictionary mf, int flags)
	throws BundleException
	{
	    int previous = this.actual, resEID = 0;
	    // Unless bit 0x02 is set, rstate 64 is published first so that other threads wait while
	    // the resolve runs.
	    if ((flags & 0x02) == 0) {
	        synchronized(synch) {
	            this.rstate = 64;
	            if (!notified/* && Double notification is possible here but it is not a problem */) {
	                notified = true;
	                synch.notifyAll();
	            }
	        }//synch
	    }//if
	    try {
	        // Bit 0x01 clear makes this an initial resolve, which does not take the resolve lock.
	        tryToResolve(mf, (flags & 0x01) == 0);
	    }
	    catch (SecurityException e) {
	        if(FWLog.LVL >= 1) FWLog.instance.error(0, "Error occurred while trying to resolve bundle!", e);
	    }
	    finally {
	        // start the bundle after resolve if the start flag is set
	        if ((flags & 0x01) != 0 && (this.state & Bundle.RESOLVED) != 0) {
	            try {
	                // Reached only with bit 0x01 set and the RESOLVED bit in state. The start is
	                // lazy (3) only when autostart is not 1, lazyState is 1 and neither the
	                // manifest nor the service filters already match; otherwise it is eager (2).
	                start0(autostart == 1 || lazyState != 1 || !checkLazyMf() || !checkLazySerices() ? 2 : 3, false, false, false, autostart == 2, previous);
	            }
	            catch (BundleException e) {
	                Framework.events.frameworkEvent(new FrameworkEvent(FrameworkEvent.ERROR,
	                        this, e));
	            }
	        }//if
	        else {
	            // Without a start, rstate is synced to state and the event id is returned for the
	            // caller to send the resolve events.
	            resEID = resolvedEventID;
	            synchronized(this.synch) {
	                this.rstate = this.state;
	                if (!notified/* && Double notification is possible here but it is not a problem */) {
	                    this.notified = true;
	                    this.synch.notifyAll();
	                }
	            }//sync
	        }//else
	    }//finally
	    return resEID;
	}//initialResolve

	/**
	 * Try to resolve the bundle during initial resolve and before starting
	 * the bundle.
	 *
	 * @param mf
	 *            the manifest of the bundle
	 * @return null if the bundle is resolved
	 * @throws BundleException
	 *             if the framework is busy and this is not the initial resolve
	 */
	protected String tryToResolve(Dictionary mf, boolean initial)
	throws BundleException
	{
	    return tryToResolve(mf, initial, false);
	}//tryToResolve

	/**
	 * Try to resolve the bundle during initial resolve and before starting
	 * the bundle.
	 *
	 * @param mf
	 *            the manifest of the bundle
	 * @return null if the bundle is resolved
	 * @throws BundleException
	 *             if the framework is busy and this is not the initial resolve
	 */
	protected String tryToResolve(Dictionary mf, boolean initial, boolean ver)
	throws BundleException
	{
	    //because of double notify - set this always before res lock!
	    resolvedEventID = -2;
	    // pLock records that the resolve lock was taken and must be released after the check,
	    // outside PackagesManager.SYNCH.
	    boolean pLock = false;
	    synchronized (PackagesManager.SYNCH) {
	        // doImportExport returns 1 when the headers are parsed and entered, 2 when the package
	        // manager is locked, and 0 when there was no manifest.
	        switch (doImportExport(mf, loader, true)) {
	            case 1:
	                boolean completeResolve = false;
	                // Extensions resolve at once by attaching to the system bundle, provided the
	                // matching support exists.
	                if (loader.fragmentType == 4) {
	                    if ((completeResolve = PackagesManager.fwloader != null) == false) {
	                        return "No framework loader support!";
	                    }//if
	                }
	                else if (loader.fragmentType == 12) {
	                    if ((completeResolve = loader.existsInBCP) == false) {
	                        return "No boot classpath extensions support!";
	                    }//if
	                }
	                if (completeResolve) {
	                    //should be resolved before attach to system
	                    loader.resolved = 2;
	                    resolvedEventID = -1;
	                    state = Bundle.RESOLVED;
	                    attachToSystem();
	                    return null;
	                }//if
	                else if (!initial) {
	                    // A non-initial resolve takes the resolve lock and records the first id of
	                    // the events this resolve will produce.
	                    if (!Framework.packages.lockResolve(false,false)) {
	                        //resolve fail reason and flag
	                        return PackagesManager.LOCKED;
	                    }//if
	                    resolvedEventID = Framework.packages.resolvedEventsID;
	                    pLock = true;
	                }//else
	                else return null;
	                break;
	            // Locked during an initial resolve: the switch falls out and null is returned.
	            case 2:
	                if (!initial) {
	                    throw new BundleException(NLS.fmt(
	                        "Can't resolve {0} at the moment. Framework is busy.", this),
	                        4);
	                }//if
	                break;
	        }//switch
	    }//sync
	    if (pLock) {
	        try {
	            // checkIfResolved returns null when the loader is resolved, otherwise a reason
	            // that may be the name of an unsatisfied import or required bundle.
	            String pck = Framework.packages.checkIfResolved(loader);
	            if (pck == null) {
	                state = Bundle.RESOLVED;
	            }//if
	            else if (ver) {
	                // With ver, a reason that equals an import or required bundle name by identity
	                // gets '; v' and the requested version appended.
	                boolean pckFound = false;
	                if (loader.importPackages != null) {
	                    for(int i = 0; i < loader.importPackages.size(); i++) {
	                        UnresolvedImportInfo uii = (UnresolvedImportInfo) loader.importPackages.get(i);
	                        if (pck == uii.name) {
	                            if (null != uii.version)
	                                pck = new StringBuffer().append(pck).append("; v").append(uii.version).toString();
	                            pckFound = true;
	                            break;
	                        }
	                    }
	                }//if
	                if (!pckFound && loader.requireBundles != null) {
	                    for(int i = 0; i < loader.requireBundles.size(); i++) {
	                        RequireBundleInfo rbi = (RequireBundleInfo) loader.requireBundles.get(i);
	                        if (pck == rbi.bundle_symbolic_name) {
	                            if (null != rbi.bundle_version)
	                                pck = new StringBuffer().append(pck).append("; v").append(rbi.bundle_version).toString();
	                            break;
	                        }
	                    }
	                }//if
	            }//if
	            return pck;
	        }//try
	        finally {
	            // The lock is released even if checkIfResolved throws.
	            synchronized (PackagesManager.SYNCH) {
	                Framework.packages.unlockReoslve();
	            }//sync
	        }//finally
	    }//if
	    return null;
	}//tryToResolve

	/**
	 * Reads the JVM system properties directly, not Framework.sysprops.
	 */
	private static boolean getSimpleProp() {
	    String val = System.getProperties().getProperty("mbs.bundles.getStateSimple", "true");
	    return "true".equalsIgnoreCase(val);//no I18N
	}//getSimpleProp


	public int getState() {
	    return getState(simple);
	}//getState

	/**
	 * Switches to the system resource context, marks the thread, and runs getState0 directly or
	 * through doPrivileged. A doPrivileged failure is logged and reported as -1.
	 */
	int getState(boolean simple) {
	    Object oldCtx = Framework.resmanEnabled ? resman.switchToContext(sysContext) : null;
	    try {
	        Thread mark = PrivThManagerImpl.markCurrent0();
	        try {
	            if (!Framework.useDoPrivileged) return getState0(simple);
	            try {
	                return ((Integer)Framework.security.doPrivileged(
	                        112, this,
	                        simple ? Boolean.TRUE : Boolean.FALSE, null, null)).intValue();
	            }//try
	            catch(Exception ex) {
	                if (FWLog.LVL >= 2) FWLog.instance.warning(0, NLS.fmt("Error while getting state for bundle {0}", location0), ex);
	                return -1;
	            }
	        }//try
	        finally {
	            /* Free the thread for other pool operations. */
	            if (mark != null) PrivThManagerImpl.unmark0(mark);
	        }//finally
	    }
	    finally {
	        if (oldCtx != null && oldCtx != sysContext) resman.switchToContext(oldCtx);
	    }
	}//getState

	/**
	 * Returns the bundle state; when not in simple mode, tries to resolve an
	 * installed bundle first and sends the resolve events.
	 */
	protected int getState0(boolean simple) {
	    // Simple mode: an INSTALLED bundle whose loader was resolved elsewhere and is not blocked
	    // is promoted to RESOLVED, with no events.
	    if (simple) {
	        synchronized(this.synch) {
	            if (this.rstate == Bundle.INSTALLED && this.loader != null && this.blocked == 0 && this.loader.resolved == 2) this.rstate = this.state = Bundle.RESOLVED;
	        }//sync
	        return state;
	    }//simple
	    // Only ordinary, resolvable, non-extension bundles are resolved here; the test is repeated
	    // under the lock before claiming.
	    if (!this.isFakeBundle && this.resolvable && !this.exExt && (this.loader.fragmentType & 4) == 0) {
	        boolean tryResolve = false;
	        int resEID = 0;
	        synchronized(this.synch) {
	            if ((this.rstate & Bundle.INSTALLED) != 0 && this.blocked == 0 && !this.isFakeBundle && this.resolvable && !this.exExt && (this.loader.fragmentType & 4) == 0) {
	                // Skipped while a transaction is installing the bundle.
	                if ((this.trActions & BundleEvent.INSTALLED) == 0) {
	                    this.rstate = 64;
	                    tryResolve = true;
	                }//if
	            }//if
	        }//sync
	        if (tryResolve) {
	            // pckName stays an empty string when tryToResolve throws, so the bundle ends
	            // INSTALLED in that case.
	            String pckName = "";
	            try {
	                pckName = tryToResolve(getHeaders0(true), false);
	            }//try
	            catch (BundleException e) {
	            }//catch
	            resEID = resolvedEventID;
	            this.state = pckName == null ? Bundle.RESOLVED : Bundle.INSTALLED;
	            synchronized(this.synch) {
	                this.rstate = this.state;
	                if (!notified/* && Double notification is possible here but it is not a problem */) {
	                    this.notified = true;
	                    this.synch.notifyAll();
	                }
	            }//sync
	            // -2 sends nothing, -1 sends RESOLVED (and LAZY_ACTIVATION for a bundle with an
	            // activation policy), and any other id sends that batch.
	            switch (resEID) {
	                case -2:
	                    break;
	                case -1:
	                    Framework.events.bundleChanged(new BundleEvent(
	                            BundleEvent.RESOLVED, this), null);
	                    if (activationPolicyHeader) {
	                        Framework.events.bundleChanged(new BundleEvent(
	                                BundleEvent.LAZY_ACTIVATION, this), null);
	                    }
	                    PackagesManager.resolveInfoChanged(this, true);
	                    break;
	                default:
	                    Framework.packages.sendResolvedEvents(resEID, resEID + 1);
	                    break;
	            }
	        }//if try
	    }//if
	    return state;
	}//getState0

	public void start() throws BundleException {
	    start(0);
	}//start

	public void start(int options) throws BundleException {
	    Object oldCtx = Framework.resmanEnabled ? resman.switchToContext(sysContext) : null;
	    try {
	        if (Framework.useSecurity) {
	            Framework.security.checkAdminPermission(this, "execute");  // no I18N
	        }//if
	        // START_ACTIVATION_POLICY selects policy 1 (lazy), and START_TRANSIENT clears the
	        // persistent flag.
	        boolean lazy = (options & START_ACTIVATION_POLICY) != 0;
	        start(false, (options & START_TRANSIENT) == 0, false, lazy ? 1 : 0);
	    }
	    finally {
	        if (oldCtx != null && oldCtx != sysContext) resman.switchToContext(oldCtx);
	    }
	}//start

	/**
	 * Parses Provided-Services as comma-separated clauses of ';'-separated key=value tokens. Each
	 * clause with at least one token starting with 'class' becomes one lazy registration; the
	 * other keys, lower-cased, become its properties. For example 'class=A;class=B;x=1;x=2'
	 * registers A and B with x as {'1','2'}.
	 */
	protected Vector processLazyServices() {
	    Vector regs = null;
	    if (this.lazyString == null) return regs;
	    Vector convert = null;
	    StringTokenizer tmp = new StringTokenizer(lazyString, ",");
	    int num = tmp.countTokens();
	    regs = new Vector(num);
	    String next = null;
	    for (int ik = 0; ik < num; ik++) {
	        next = tmp.nextToken().trim();
	        try {
	            StringTokenizer fields = new StringTokenizer(next, ";");
	            Vector names = new Vector(2, 4);
	            Hashtable services = null;
	            int ptr;
	            while (fields.hasMoreElements()) {
	                next = fields.nextToken().trim();
	                // A token without '=' is only logged, and the rest of the clause still counts.
	                switch ((ptr = next.indexOf('='))) {
	                    case -1:
	                        if (FWLog.LVL >= 4 && (FWLog.services || FWLog.debugExceptions)) {
	                            FWLog.instance.debug(0, NLS.fmt("[Services] Invalid manifest header: Missing '=' in Provided-Services field in token -> {0}", next), null);
	                        }
	                        break;
	                    default:
	                        if (next.startsWith("class")) {
	                            names.addElement(next.substring(ptr + 1).trim());
	                            break;
	                        }
	                        if (services == null) services = new Hashtable(5);
	                        String field = next.substring(0, ptr).trim().toLowerCase();
	                        String nvalue = next.substring(ptr + 1).trim();
	                        Object o;
	                        // A repeated key collects its values in a Vector and is remembered in
	                        // convert so convertValues can turn the Vector into a String[].
	                        if ((o = services.get(field)) != null) {
	                            if (o instanceof Vector) {
	                                ((Vector)o).addElement(nvalue);
	                                break;
	                            }//if
	                            // repeated key - collect the values, converted to an array later
	                            Vector mvalue = new Vector(3, 2);
	                            mvalue.addElement( o );
	                            mvalue.addElement( nvalue );
	                            services.put(field, mvalue);
	                            if (convert == null) convert = new Vector(3, 2);
	                            convert.addElement( field );
	                        }//if
	                        else services.put(field, nvalue);
	                        break;
	                }//switch
	            }//while
	            // A clause without class names registers nothing. An error in one clause is
	            // logged, and the loop goes on with the next.
	            if (names.size() > 0) {
	                String[] oclasses = new String[names.size()];
	                names.copyInto(oclasses);
	                if (convert != null && convert.size() > 0) convertValues(services, convert);
	                ServiceRegistration reg = Framework.services.registerService(oclasses, null, true, services, this, this, this.bundleCtx);
	                regs.addElement(reg);
	            }//if
	        }//try
	        catch (Throwable t) {
	            if(FWLog.LVL >= 1) FWLog.instance.error(0, "Error while registering lazy services and filters!", t);
	        }//catch
	        finally {
	            // convert is reused for every clause, so it is emptied here whether the clause
	            // succeeded or not.
	            if (convert != null && convert.size() > 0) convert.clear();
	        }//finally
	    }//for
	    return regs;
	}//processLazyServices

	/**
	 * Replaces each collected Vector in services with a String[] of the same values in order.
	 */
	private void convertValues(Dictionary services, Vector convert) {
	    Vector mvalue = null;
	    String[] val = null;
	    for (int i = 0; i < convert.size(); i++) {
	        mvalue = (Vector)services.get(convert.elementAt(i));
	        val = new String[mvalue.size()];
	        mvalue.copyInto(val);
	        services.put(convert.elementAt(i), val);
	    }//for
	}//convertValues

	private void doLazy(Dictionary mf) {
	    this.lazyFilter = (String) mf.get("Lazy-Filter");
	    this.lazyString = (String) mf.get("Provided-Services");
	    this.lazyMfFilter = (String) mf.get("Lazy-ManifestFilter");

	    // lazyState 1 marks that at least one of the three lazy headers is present.
	    if (lazyString == null && lazyFilter == null && lazyMfFilter == null) {
	        this.lazyState = 0;
	        return;
	    }//
	    this.lazyState = 1;
	    if(FWLog.LVL >= 4 && FWLog.services) FWLog.instance.debug(0, NLS.fmt("[Services] Lazy services from manifest header: {0} are {1}", getLocation0(), lazyString), null);
	}//doLazy

	/**
	 * Reads the buddy policy header, then registers this bundle under each symbolic name in the
	 * register-buddy header. A name that readToken rejects, or a separator other than ',', stops
	 * parsing with a warning but keeps the names already registered. For example 'a.b, c'
	 * registers under 'a.b' and then 'c'.
	 */
	private void doBuddyPolicy(Dictionary mf) {
	    initBuddyPolicies(mf);

	    String heading = (String) mf.get("Eclipse-RegisterBuddy");
	    if (heading == null) return;
	    String vector = null;
	    int symbolStart = 0, symbolEnd = 0;
	    while ((symbolStart = removeSpaces(heading, symbolStart)) < heading.length() && symbolStart != -1) {
	        try {
	            // Symbolic names may contain '.', so readToken runs in qualified mode with '.'
	            // allowed.
	            symbolEnd = readToken(heading, symbolStart, true, '.', false);
	        }//try
	        // invalid symbolic name - stop parsing the header
	        catch (BundleException act) {
	            if(FWLog.LVL >= 2) FWLog.instance.warning(0, NLS.fmt("[Bundles] Loading and parsing manifest of bundle: {0} : invalid Eclipse-RegisterBuddy header. {1} will not be consulted during class loading.", location, location), null);
	            return;
	        }//catch
	        if (symbolEnd == -1) {
	            // readToken reached the end of the header, so this name is the last one.
	            vector = heading.substring(symbolStart).intern();
	            symbolStart = -1;
	        }//if
	        else {
	            vector = heading.substring(symbolStart, symbolEnd).intern();
	            symbolStart = removeSpaces(heading, symbolEnd);
	            if (symbolStart != -1) {
	                // Only a ',' may follow a name.
	                if (heading.charAt(symbolStart) != ',' ) {
	                    // an error in the heading - throw it out
	                    if(FWLog.LVL >= 2) FWLog.instance.warning(0, NLS.fmt("[Bundles] Loading and parsing manifest of bundle: {0} : invalid Eclipse-RegisterBuddy header. {1} will not be consulted during class loading.", location, location), null);
	                    return;
	                }//if
	                // A trailing ',' ends the list without an empty name.
	                symbolStart = symbolStart + 1;
	                if (symbolStart == heading.length()) symbolStart = -1;
	            }//if
	        }//else
	        insertBuddy(this, vector);
	        if (symbolStart == -1) break;
	    }//while
	}//doBuddyPolicy

	/**
	 * Keeps each valid policy name once, in header order, interned.
	 */
	private void initBuddyPolicies(Dictionary mf) {
	    String buddyHeading = (String) mf.get("Eclipse-BuddyPolicy");
	    if (buddyHeading == null || "".equals(buddyHeading)) return;
	    StringTokenizer tok = new StringTokenizer(buddyHeading, ",");
	    String next;
	    while (tok.hasMoreElements()) {
	        next = tok.nextToken().trim();
	        if (isValidPolicy(next)) {
	            if (buddyPolicies == null) buddyPolicies = new Vector(2, 2);
	            if (!buddyPolicies.contains(next)) buddyPolicies.add(next.intern());
	        }
	    }//while
	}//initBuddyPolicies

	/**
	 * 'registered' (index 1) is refused without a symbolic name, since buddies register under that
	 * name.
	 */
	private boolean isValidPolicy(String next) {
	    for (int i = 0; i < BUDDY_POLICIES.length; i++) {
	        if (BUDDY_POLICIES[i].equals(next)) {
	            if (i == 1 && symbolicName == null) {
	                if(FWLog.LVL >= 2) FWLog.instance.warning(0, NLS.fmt("[Bundles] Loading and parsing manifest of bundle: {0} : missing Bundle-SymbolicName header or invalid symbolic name defined. The declared registered buddy classloading policy will be ignored.", location), null);
	                return false;
	            }//if
	            return true;
	        }//if
	    }//for
	    return false;
	}//isValidPolicy

	/**
	 * Removes impl from every buddy list, deleting names whose lists became empty. The map itself
	 * becomes null when no names remain.
	 */
	private void removeBuddy(BundleImpl impl) {
	    synchronized (BUDDY_SYNCH) {
	        if (registeredBuddies == null) return;
	        Vector buddies = null;
	        Enumeration enumer = registeredBuddies.keys();
	        Object name;
	        while (enumer.hasMoreElements()) {
	            name = enumer.nextElement();
	            if ((buddies = (Vector) registeredBuddies.get(name)) != null) {
	                for (int i = 0; i < buddies.size() ; i++) {
	                    if (buddies.get(i) == impl) {
	                        buddies.removeElementAt(i);
	                        // Steps back after a removal so the element shifted into index i is
	                        // checked too.
	                        i--;
	                    }//if
	                }//for
	                if (buddies.size() == 0) {
	                    //create and initialize once
	                    if (removed == null) removed = new Vector(3);
	                    removed.addElement(name);
	                }//if
	            }//if
	        }//while
	        if (removed != null && removed.size() > 0) {
	            for (int i = 0; i < removed.size(); i++)  registeredBuddies.remove(removed.elementAt(i));
	            removed.clear();
	            if (registeredBuddies.size() == 0) registeredBuddies = null;
	        }//if
	    }//sync BUDDY_SYNCH
	}//removeBuddy

	/**
	 * Insert the bundle with this symbolicName in the hastable.
	 */
	private void insertBuddy(BundleImpl impl, String symbolicName) {
	    // Adds impl once under symbolicName. The Vector is created on first use and stored back in
	    // the map.
	    Vector buddies = null;
	    synchronized (BUDDY_SYNCH) {
	        if (registeredBuddies == null) registeredBuddies = new Hashtable(10);
	        if ((buddies = (Vector) registeredBuddies.get(symbolicName)) == null) buddies = new Vector(1, 1);
	        if (!buddies.contains(impl)) {
	            buddies.addElement(impl);
	            registeredBuddies.put(symbolicName, buddies);
	        }//if
	    }//sync BUDDY_SYNCH
	}//insertBuddy

	/**
	 * Storage reports whether the stored value changed, and only then is a storage properties
	 * event queued.
	 */
	void setPersistentState() {
	    if (Framework.storage.setPersistentState(this.storageInfo, this.autostart)) Framework.events.addEventStorageProps(1);
	}//setPersistentState

	void setUnresolvableState(boolean unresolvable) {
	    if (Framework.storage.setUnresolvableState(this.storageInfo, unresolvable)) Framework.events.addEventStorageProps(1);
	}//setUnresolvableState

	/**
	 * Counts the nested start method calls made on a measured thread.
	 */
	void enterStartMethod() {
	    // Counts only on the thread doMeasurement accepts, so other threads do not disturb the
	    // total start time.
	    if (doMeasurement()) {
	        startMethodsInRow++;
	    }
	}//enterStartMethod

	boolean leaveStartMethod() {
	    if (!doMeasurement()) return false;
	    return --startMethodsInRow == 0;
	}//leaveStartMethod

	/**
	 * Determines if the time measurement is needed: true only on the main thread
	 * while the framework is being created, or on the bundles manager thread after that.
	 */
	boolean doMeasurement() {
	    // During framework creation the 'main' thread is measured; afterwards only the bundles
	    // manager thread is.
	    return (FrameworkLauncher.creating &&
	            Thread.currentThread().getName().equals("main"))
	            ||
	            (!FrameworkLauncher.creating &&
	            Thread.currentThread().getName().equals(BundlesManager.threadName));
	}//doMeasurement

	/**
	 * Runs start0 directly or through doPrivileged. IllegalStateException and BundleException pass
	 * through unchanged, and anything else is wrapped in a BundleException.
	 */
	void start(boolean active,
	           boolean startPersistent,
	           boolean setStartup,
	           int startFlag)
	throws BundleException
	{
	    Thread mark = PrivThManagerImpl.markCurrent0();
	    try {
	        if (!Framework.useDoPrivileged) {
	            start0(active, startPersistent, setStartup, startFlag);
	            return;
	        }//if
	        try {
	            Framework.security.doPrivileged(
	                    114,
	            		this,
	                    active ? Boolean.TRUE : Boolean.FALSE,
	                    startPersistent ? Boolean.TRUE : Boolean.FALSE,
	                    setStartup ? Boolean.TRUE : Boolean.FALSE,
	                    new Integer(startFlag), null);
	        }//try
	        catch(Exception ex) {
	            if(ex instanceof IllegalStateException) {
	                throw (IllegalStateException) ex;
	            }
	            if(ex instanceof BundleException) {
	                throw (BundleException) ex;
	            }//if
	            throw new BundleException(NLS.fmt("Error starting bundle {0}", location0), ex);
	        }//catch
	    }//try
	    finally {
	        //free the thread for other pool operations
	        if (mark != null) PrivThManagerImpl.unmark0(mark);
	    }//finally
	}//start

    /**
     * Starts this Bundle according to the given activation policy.
     * @exception IllegalStateException if the Bundle is uninstalled or
     * processed by another transaction
     * @exception BundleException thrown if the Bundle cannot be resolved
     * or started; also if start() is invoked for a fragment bundle
     */
    protected void start0(boolean invokedByStartLevel, boolean setPersistent, boolean checkPersistent, int activationPolicy)
            throws BundleException {
        // Saved before any lock so the start can later tell if an uninstall or a forced stop
        // overtook it.
        int previous = actual;
        long startup = 0L;
        int result = 0;
        try {
            // measure start
            if (FWLog.measurements || FWLog.intermediate_measurements || FWLog.bundles) {
                // Nested starts on the measured thread add up only once, at the outermost level.
                startup = Time.getTick();
                enterStartMethod();
                FWLog.instance.measure(NLS.fmt("[Bundles] [BEGIN - start bundle] Starting bundle: {0} in {1}",
                        getLocation0(), Thread.currentThread()),true);
            }
            boolean highSL = false;
            boolean startLazy = false;
            int oldAutostart = 0;
            boolean setPersistent_tmp = setPersistent;
            // The bundles table lock is taken before synch, so start level and autostart are read
            // in the order other code locks them.
            synchronized (Framework.bundles.bundles) {
                synchronized (synch) {
                    highSL = level > Framework.currentLevel;
                    oldAutostart = autostart;
                    // Policy 0 is eager and 1 is lazy, and with setPersistent both store the
                    // choice in autostart. Policy 2 reuses the stored choice. Other values leave
                    // startLazy false and autostart unchanged.
                    switch (activationPolicy) {
                    case 0:
                        if (setPersistent) {
                            autostart = 1;
                        }
                        break;
                    case 1:
                        startLazy = true;
                        if (setPersistent) {
                            autostart = 2;
                        }
                        break;
                    case 2:
                        startLazy = autostart == 2;
                        break;
                    }
                }
            }
            synchronized (synch) {
                // check Tr support
                if (trCtx != null) {
                    // A bundle owned by a transaction may only be started from inside it, and
                    // there the start is only recorded.
                    TransactionContext currentTr = Framework.itm.getTransaction();
                    if (currentTr != trCtx) {
                        throw new IllegalStateException(NLS.fmt(
                             "Can't start {0} : Processed by a transaction", this));
                    }
                    if ((trActions & 0x03) != 0) { // we are resolving or installing in Tr
                        trActions |= 0x02;
                        return;
                    }
                    // If the transaction cannot take this bundle in, the start is dropped.
                    if (Framework.bundles.join(this, currentTr) == null) {
                        return;
                    }
                    trActions |= 0x02;
                    return;
                }

                // A bundle without trCtx that the manager assigns to a transaction is adopted, and
                // the start is deferred to it.
                TransactionContext currentTr = Framework.bundles.getTransaction(this);
                if (currentTr != null) { // a transaction for this bundle
                    trCtx = currentTr;
                    trActions = 0x02;
                    return;
                }
                // Each case returns, throws, or sets result. result 0 falls to the wait below, and
                // the private start0 then calls start again.
                switch (rstate) {
                case Bundle.UNINSTALLED:
                    throw new IllegalStateException(NLS.fmt(
                            "Bundle with id {0} is in {1} state!", Long.toString(bid), formatBundleState(this)));
                case Bundle.INSTALLED:
                    // With checkPersistent, as during start level processing, a bundle not
                    // persistently started is left alone.
                    if (checkPersistent && autostart == 0) {
                        return;
                    }
                    if (setPersistent) {
                        setPersistentState();
                    }
                    // Cleared so the RESOLVED case reached by falling through does not repeat the
                    // check and the storage write.
                    setPersistent = checkPersistent = false;
                    if (isFakeBundle) {
                        throw new BundleException(NLS.fmt("Can't Start {0} : media removed, or CRC check failed!", this),
                                BundleException.STATECHANGE_ERROR);
                    }
                    if (exExt) {
                        throw new BundleException(NLS.fmt(
                                "Can't resolve {0} : Updated extension bundle!", this), BundleException.RESOLVE_ERROR);
                    }
                    if (!resolvable) {
                        throw new BundleException(NLS.fmt(
                                "Can't resolve {0} : Unresolvable flag raised!", this),
                                BundleException.RESOLVE_ERROR);
                    }
                    // no break here!
                case Bundle.RESOLVED:
                    if (checkPersistent && autostart == 0) {
                        return;
                    }
                    if (setPersistent) {
                        setPersistentState();
                    }
                    // Fragments cannot start. Start level processing skips them without error, and
                    // direct calls get INVALID_OPERATION.
                    if (loader.fragmentHost != null) {
                        if (invokedByStartLevel) { // silently return
                            return;
                        }
                        throw new BundleException(NLS.fmt(
                                "The fragment {0} cannot be started", this),
                                BundleException.INVALID_OPERATION);
                    }
                    // A blocked bundle leaves result 0 and waits below.
                    if (blocked != 0) {
                        break;
                    }
                    // A start above the current framework level succeeds without effect when
                    // requested by start level processing or as persistent, since the level change
                    // will start it later.
                    if (highSL) {
                        if (invokedByStartLevel || setPersistent_tmp) {
                            return;
                        }
                        throw new BundleException(NLS.fmt(
                                "The start level of {0}({1}) is higher than the framework level ({2})!",
                                this,
                                Integer.toString(level),
                                Integer.toString(Framework.currentLevel)
                            ), BundleException.INVALID_OPERATION);
                    }
                    // 1 - resolve and start, 2 - start, 3 - lazy start, 4 - resolve and lazy start
                    result = (lazyState != 1 || !startLazy || !checkLazyMf() || !checkLazySerices()) ? (rstate == Bundle.RESOLVED ? 2
                            : 1)
                            : (rstate == Bundle.RESOLVED ? 3 : 4);
                    rstate = 64; // start in progress
                    break;
                // A start level request for a bundle already starting returns. Other callers fall
                // through to the default case.
                case Bundle.STARTING:
                    if (setPersistent) {
                        setPersistentState();
                    }
                    if (invokedByStartLevel) { // silently return
                        return;
                    }
                    // no break here !
                default:

                    // A lazy request is already satisfied while the bundle is starting.
                    if (startLazy && rstate == Bundle.STARTING) {
                        return;
                    }

                    // An eager start overtakes a lazy activation in progress: its filters are
                    // removed, and a full start follows.
                    if (lazyState == 2) { // if an activation is in progress
                        rstate = 64;
                        lazyState = 1;
                        result = 2;
                        removeServiceFilters();
                        removeMfFilters();
                    }
                    break;
                // A lazily activated bundle is upgraded to a full start by an eager request. Any
                // other ACTIVE bundle returns at once.
                case Bundle.ACTIVE:
                    if (!startLazy && lazyState == 3) {
                        // lazily activated, now started eagerly
                        result = 2;
                        rstate = 64;
                        removeServiceFilters();
                        removeMfFilters();
                        if (setPersistent) {
                            setPersistentState();
                        }
                        break;
                    }
                    // For an already active bundle the autostart value changed above is put back.
                    autostart = oldAutostart;
                    return;
                // A bundle waiting for lazy activation: a lazy request returns, and an eager one
                // starts it now unless it is blocked.
                case 128:
                    if (failedActivation && activationPolicy == 3) {
                        startLazy = true;
                    }
                    if (setPersistent) {
                        setPersistentState();
                    }
                    if (startLazy) {
                        return;
                    }
                    if (blocked == 0) {
                        result = 2;
                        rstate = 64;
                    }
                    break;
                }
                if (result == 0) {
                    notified = false;
                    try { // wait for previous operation on this bundle to finish
                        // With bit 0x40 set in rstate the wait is unbounded (wait(0)); otherwise
                        // it is limited to timeout milliseconds. notified still false afterwards
                        // means the wait timed out.
                        synch.wait((rstate & 0x40) != 0 ? 0L : timeout);
                    } catch (Exception exc) {
                        if (FWLog.LVL >= 1) {
                            FWLog.instance.error(0L, "Error while waiting!", exc);
                        }
                        throw new BundleException(exc.toString(), BundleException.UNSPECIFIED, exc);
                    }
                    if (!notified) {
                        throw new BundleException(NLS.fmt("Timed out while starting bundle {0}", this),
                                BundleException.STATECHANGE_ERROR);
                    }
                }
            }
            // Runs outside every lock; result 0 makes it call start again.
            start0(result, invokedByStartLevel, setPersistent_tmp, checkPersistent, startLazy, previous);
        } catch (BundleException e) {
            if (activationPolicy == 3) {
                failedActivation = true;
            }
            throw e;
        } finally {
            // measure lazy start
            if (FWLog.measurements || FWLog.intermediate_measurements || FWLog.bundles) {
                startup = Time.getTick() - startup;
                // leaveStartMethod is true only when the outermost nested start returns.
                if (leaveStartMethod()) {
                    BundlesManager.bundleTotalStartTime += startup;
                }
                if (result == 2) {
                    FWLog.instance.measure(NLS.fmt("[Bundles] (++)(!) [END - start bundle] Starting bundle: {0} in {1} took {2}",
                            getLocation0(), Thread.currentThread(), Long.toString(startup)), true);
                } else {
                    FWLog.instance.measure(NLS.fmt("[Bundles] (++)(!) [END - lazy start bundle] Lazy starting bundle: {0} in {1} took {2}",
                            getLocation0(), Thread.currentThread(), Long.toString(startup)), true);
                }
            }
        }
    }

    /**
     * This method is separated from start0() in order to process
     * the startup work flow outside of the synchronized block.
     */
    private void start0(int result, boolean invokedByStartLevel, boolean setPersistent, boolean checkPersistent, boolean startLazy, int previous)
            throws BundleException {
        // Carries out the decision of start0 outside the locks: 0 retries, 1 resolves then starts,
        // 2 starts, 3 lazily starts, and 4 resolves then lazily starts.
        boolean lazyStart = false;
        switch (result) {
        case 0:
            start(invokedByStartLevel, setPersistent, checkPersistent, startLazy ? 1 : 0);
            break;
        case 4:
            lazyStart = true; // no break!
        case 1: // resolve
            {
                String pkg = null;
                try {
                    // ver makes a failure name the unsatisfied package or bundle together with its
                    // version.
                    pkg = tryToResolve(getHeaders0(true), false, true);
                } catch (Throwable exc) {
                    if (FWLog.LVL >= 1) {
                        FWLog.instance.error(0L, "Error occurred while trying to resolve bundle!", exc);
                    }
                    // notify0 publishes state again, so threads waiting on the 64 claim stop
                    // waiting before the error is thrown.
                    notify0();
                    if (exc instanceof SecurityException) {
                        throw (SecurityException) exc;
                    }
                    throw (exc instanceof BundleException ? (BundleException) exc : new BundleException(exc.toString(), BundleException.RESOLVE_ERROR, exc));
                }
                if (pkg != null) { // exit here
                    notify0();
                    // PackagesManager.LOCKED is compared by identity to tell a busy framework from
                    // a real resolve failure.
                    BundleException exc = new BundleException(pkg == PackagesManager.LOCKED ? NLS.fmt("Can't resolve {0} at the moment. Framework is busy.", this)
                            : NLS.fmt("Can't resolve {0} : {1}", this, pkg),
                            BundleException.RESOLVE_ERROR);
                    if (FWLog.LVL >= 1) {
                        FWLog.instance.error(0L, "Error occurred while trying to resolve bundle!", exc);
                    }
                    throw exc;
                }
                if (lazyStart) {
                    start0Lazy(previous);
                    return;
                }
            }
            // no break!
        case 2:
            {
                // state is published and the resolve events are sent outside the lock. Then the
                // lock is taken again: if rstate changed meanwhile, another operation took over
                // and the start is retried; otherwise rstate 64 claims the bundle again.
                int rstateX = state;
                notify0();
                int resEID = resolvedEventID;
                if (resEID == -1) {
                    Framework.events.bundleChanged(new BundleEvent(BundleEvent.RESOLVED, this), null);
                } else {
                    Framework.packages.sendResolvedEvents(resEID, resEID + 1);
                }
                boolean restart = false;
                synchronized (synch) {
                    if (rstate != rstateX) {
                        restart = true;
                    } else {
                        rstate = 64;
                    }
                }
                if (restart) {
                    start(invokedByStartLevel, setPersistent, checkPersistent, startLazy ? 1 : 0);
                } else {
                    state = Bundle.STARTING;
                    boolean realStart = true;
                    // With an activation policy and a lazy request, rstate only becomes 128 and
                    // LAZY_ACTIVATION is sent; the activator runs later, on the first class load.
                    if (activationPolicyHeader && startLazy) {
                        synchronized (synch) {
                            rstate = 128;
                            if (!notified) {
                                notified = true;
                                synch.notifyAll();
                            }
                            realStart = false;
                        }
                    } else {
                        synchronized (synch) {
                            rstate = state;
                            if (activationPolicyHeader) {
                                // starter lets the activator's own thread load classes while
                                // checkLazyPolicy holds other threads back.
                                this.starter = Thread.currentThread();
                            }
                            if (!notified) {
                                notified = true;
                                synch.notifyAll();
                            }
                        }
                    }
                    if (activationPolicyHeader && startLazy) {
                        Framework.events.bundleChanged(new BundleEvent(BundleEvent.LAZY_ACTIVATION, this), null);
                    }
                    if (realStart) {
                        Framework.events.bundleChanged(new BundleEvent(BundleEvent.STARTING, this), null);
                        simpleStart(previous);
                    }
                }
                break;
            }
        // Lazy start of a bundle that is already resolved.
        case 3:
            start0Lazy(previous);
            break;
        default:
            break;
        }
    }

    /**
     * Returns false when the bundle should start now because Framework.bundles.matchLazy reports a
     * match; the filters are then removed. Returns true when it should keep waiting or has no
     * manifest filter. An unparsable filter is logged and removed.
     */
    boolean checkLazyMf() {
        if (lazyMfFilter != null) {
            try {
                // parse MF filters
                lazyMfFilters = new Vector(5);
                lazyMfRoot = LDAPSearch.createFilter(lazyMfFilter, false, false, this);
            } catch (InvalidSyntaxException e) {
                if (FWLog.LVL >= 2) {
                    FWLog.instance.warning(0L, NLS.fmt(
                            "Invalid lazy filter of bundle {0}", getLocation0()), e);
                }
                removeMfFilters();
            }
        }
        if (lazyMfRoot == null) {
            // no MF matching
            return true;
        }
        if (Framework.bundles.matchLazy(this)) {
            removeMfFilters();
            return false;
        }
        return true;
    }

    /**
     * Like checkLazyMf for Lazy-Filter: it returns false once lazyServiceRoot.checkMatched()
     * reports a match, after removing the filters, and true otherwise.
     */
    boolean checkLazySerices() {
        if (lazyFilter != null) {
            try {
                // parse service filters
                lazyFilters = new Vector(5);
                lazyServiceRoot = LDAPSearch.createFilter(lazyFilter, false, true, this);
            } catch (InvalidSyntaxException e) {
                if (FWLog.LVL >= 2) {
                    FWLog.instance.warning(0L, NLS.fmt(
                            "Invalid lazy filter of bundle {0}", getLocation0()), e);
                }
                removeServiceFilters();
            }
        }
        if (lazyServiceRoot == null) {
            // no service filters
            return true;
        }
        if (lazyServiceRoot.checkMatched()) {
            removeServiceFilters();
            return false;
        }
        return true;
    }

    /**
     * Lazy start: registers the Provided-Services placeholders, publishes STARTING, sends the
     * resolve, STARTING and placeholder REGISTERED events, and then marks the bundle ACTIVE with
     * lazyState 3, unless an uninstall or a newer operation overtook it.
     */
    void start0Lazy(int previous) {
        state = Bundle.STARTING;
        // lazyState 2 lets an eager start arriving meanwhile take over, as start0 does for that
        // value.
        lazyState = 2;

        Vector services = processLazyServices();

        int resEID = resolvedEventID;

        notify0();

        if (resEID == -1) {
            Framework.events.bundleChanged(new BundleEvent(BundleEvent.RESOLVED, this), null);
        } else {
            Framework.packages.sendResolvedEvents(resEID, resEID + 1);
        }

        Framework.events.bundleChanged(new BundleEvent(BundleEvent.STARTING, this), null);

        if (services != null) {
            for (int i = 0; i < services.size(); i++) {
                ServiceRegistrationImpl reg = (ServiceRegistrationImpl)services.elementAt(i);
                ServiceReferenceImpl sRef;

                // A registration already unregistered has no reference, and no REGISTERED event is
                // sent for it.
                if ((sRef = reg.sRef) != null) {
                    Framework.events.
                        serviceChanged(new ServiceEvent(ServiceEvent.REGISTERED, sRef), reg, true, null);
                }
            }
        } // if

        // check if bundle activity changed in the meantime
        synchronized (synch) {
            if (timedout || lazyState != 2 || previous != actual) {
               return;
            }
            // From here the bundle counts as ACTIVE; finishStart later sees lazyState 3 and does
            // not send STARTED twice.
            lazyState = 3;
            state = Bundle.ACTIVE;
            rstate = Bundle.ACTIVE;

            if (!notified) {
                notified = true;
                synch.notifyAll();
            }
        }

        Framework.events.bundleChanged(new BundleEvent(BundleEvent.STARTED, this), null);
    }

    /**
     * startIt runs the activator. finishStart always runs afterwards, with the failure if there
     * was one, to settle the state and send events.
     */
    private void simpleStart(int previous) throws BundleException {
        if (FWLog.classProvider || FWLog.measurements) {
            DefaultClassProvider.initLoaders();
        }
        Throwable bExc = null;
        try {
            startIt(previous);
        } catch (Throwable exc) {
            bExc = exc;
            if (exc instanceof BundleException) {
              throw (BundleException)exc;
            }
            if (exc instanceof Error) {
              throw (Error)exc;
            }
            // Checked exceptions from the activator become ACTIVATOR_ERROR.
            throw new BundleException(exc.toString(), BundleException.ACTIVATOR_ERROR, exc);
        } finally {
            finishStart(bExc, previous);
            if (FWLog.classProvider || FWLog.measurements) {
                DefaultClassProvider.printLoaders(true);
            }
        }
    }

    /**
     * This method is for checking whether there are any fake
     * service registrations left from this bundle after
     * all possible lazy matches.
     */
    private void checkFakeServices() {
        Vector regServices = this.bundleCtx.regServices;
        Vector fakes = null;
        int i;

        // Placeholders are collected while holding the registry list and unregistered after it is
        // released.
        synchronized (regServices) {
            for (i = 0; i < regServices.size(); i++) {
                ServiceRegistrationImpl service = (ServiceRegistrationImpl)regServices.elementAt(i);
                // A lazy registration whose service object is still null was never replaced by a
                // real service.
                if (service.lazy && service.s == null) {
                    if (fakes == null) {
                        fakes = new Vector(2, 2);
                    }
                    fakes.addElement(service);
                } // if
            } // for
        } // synchronized


        if (fakes != null) {
            Long bid = new Long(this.bid);

            BundleContextImpl bundleCtx = this.bundleCtx;

            for (i = 0; i < fakes.size(); i++) {
                ServiceRegistrationImpl fake = (ServiceRegistrationImpl)fakes.elementAt(i);

                if (FWLog.LVL >= 2) {
                    Long id = new Long(fake.sid);
                    for (int j = 0; j < fake.classes.length; j++) {
                        FWLog.instance.warning(0L,
                                NLS.fmt("Fake service left after matching: {0} {1}, provided by bundle with id {2}. It will be unregistered by the Framework.",
                                        id, fake.classes[j], bid), null);
                    } // for
                } // if
                try {
                    fake.unregister0(true, bundleCtx);
                } catch (IllegalStateException ise) {
                    // fall back to a direct cleanup
                    if (FWLog.LVL >= 4) {
                        FWLog.instance.debug(0L,
                            NLS.fmt("IllegalStateException while unregistering service! {0}", ise), null);
                    }
                    // Falls back to a direct cleanup when unregister0 reports the registration as
                    // already gone.
                    fake.cleanup(false, true, 0L, bundleCtx);
                }
            } // for
        }
    }

    /**
     * Sets the final state after the activator ran: ACTIVE on success, RESOLVED on failure. If the
     * start was overtaken, nothing is committed: success becomes a STATECHANGE_ERROR exception and
     * failure a framework error event. STARTED, or STOPPING and STOPPED, are sent in eventMonitors
     * order.
     */
    private void finishStart(Throwable exc, int previous) throws BundleException {
        starter = null;
        Object foreignLock = null;
        Object myLock = new Object();

        checkFakeServices();

        // A lazily activated bundle already sent STARTED from start0Lazy.
        boolean event = this.lazyState != 3;

        synchronized (this.synch) {
            if (this.timedout || previous != actual) { // check if undone
                if (exc == null) {
                    throw new BundleException(timedout ? "Uninstalled while starting" : "Killed while starting", BundleException.STATECHANGE_ERROR);
                }
                Framework.events.frameworkEvent(
                        new FrameworkEvent(FrameworkEvent.ERROR, BundleImpl.this, new BundleException(timedout ? "Uninstalled while starting" : "Killed while starting", BundleException.STATECHANGE_ERROR)));
                return;
            }
            // lazyState 4 is kept. Any other positive value goes back to 1, ready for another lazy
            // start.
            if (this.lazyState != 4) {
                this.lazyState = (this.lazyState > 0 ? 1 : 0);
            }
            this.state = this.rstate = (exc != null ? Bundle.RESOLVED : Bundle.ACTIVE);
            if (!this.notified) {
                this.notified = true;
                this.synch.notifyAll();
            }
            if (!event) {
                return;
            }
            if (eventMonitors.isEmpty()) {
                foreignLock = null;
            } else {
                foreignLock = this.eventMonitors.lastElement();
            }
            this.eventMonitors.addElement(myLock);
        }
        // wait for the previous event delivery to finish
        if (foreignLock != null && this.eventMonitors.contains(foreignLock)) {
            // Waits at most timeout for the previous finisher, which removes its lock from the
            // queue and notifies when its events are out.
            synchronized (foreignLock) {
                if (this.eventMonitors.contains(foreignLock)) {
                    try {
                        foreignLock.wait(timeout);
                    } catch (Throwable th) {
                    }
                }
            }
        }
        if (exc == null) { // no error
            Framework.events.bundleChanged(new BundleEvent(BundleEvent.STARTED, BundleImpl.this), null);
        } else { // error
            Framework.events.bundleChanged(new BundleEvent(BundleEvent.STOPPING, BundleImpl.this), null);
            Framework.events.bundleChanged(new BundleEvent(BundleEvent.STOPPED, BundleImpl.this), null);
        }
        // Removing and notifying under the lock wakes the next finisher queued behind this one.
        synchronized (myLock) {
            this.eventMonitors.remove(myLock);
            myLock.notifyAll();
        }
    }

    /**
     * Stops this Bundle.
     *
     * @exception IllegalStateException if the Bundle is uninstalled
     * @exception BundleException thrown if the Bundle cannot be stopped;
     * also if stop() is invoked for a fragment bundle
     */
    public void stop() throws BundleException {
        stop(0);
    }

    /**
     * Stops this Bundle with the given options.
     *
     * @exception IllegalStateException if the Bundle is uninstalled
     * @exception BundleException thrown if the Bundle cannot be stopped;
     * also if stop() is invoked for a fragment bundle
     */
    public void stop(int options) throws BundleException {
        // With resource management, option bit 0x40000000 is passed on as ignoreState: a timed-out
        // wait then takes the bundle over instead of failing.
        boolean forceResolve = false;
        Object ctx = Framework.resmanEnabled ? resman.switchToContext(sysContext) : null;
        try {
            if (Framework.useSecurity) {
                Framework.security.checkAdminPermission(this, "execute");
            }
            if (Framework.resmanEnabled) {
                forceResolve = (options & 0x40000000) != 0;
            }
            stop(false, (options & STOP_TRANSIENT) == 0, forceResolve);
        } finally {
            // back to previous context, if different than SysBundle one
            if (ctx != null && ctx != sysContext) {
                resman.switchToContext(ctx);
            }
        }
    }

    protected int stop(boolean fromPM, boolean setPersistent, boolean ignoreState) throws BundleException {
        // Same wrapper pattern as start; the result of stop0 is returned.
        Thread current = PrivThManagerImpl.markCurrent0();
        int intValue;
        try {
            if (!Framework.useDoPrivileged) {
                return stop0(fromPM, setPersistent, ignoreState);
            }
            try {
                intValue = ((Integer) (Framework.security.doPrivileged(115, this, (fromPM ? Boolean.TRUE : Boolean.FALSE),
                        (setPersistent ? Boolean.TRUE : Boolean.FALSE), (ignoreState ? Boolean.TRUE : Boolean.FALSE),
                        null, null))).intValue();
            } catch (Exception e) {
                if (e instanceof IllegalStateException) {
                    throw (IllegalStateException) e;
                }
                if (e instanceof BundleException) {
                    throw (BundleException) e;
                }
                throw new BundleException(NLS.fmt("Error while stopping bundle {0}", location0), e);
            }
        } finally {
            if (current != null) {
                PrivThManagerImpl.unmark0(current);
            }
        }
        return intValue;
    }

    /**
     * Returns 0 when nothing was stopped, 1 for a bundle that was only lazily active or pending,
     * and 2 after the activator's stop ran.
     */
    protected int stop0(boolean fromPM, boolean setPersistent, boolean ignoreState) throws BundleException {
        int previous = actual;
        long startup = 0L;
        if (FWLog.LVL >= 4 && FWLog.bundles) {
            startup = Time.getTick();
            FWLog.instance.debug(0L, NLS.fmt("[Bundles] [BEGIN] Stopping bundle: {0} in {1}", getLocation0(), Thread.currentThread()), null);
        }
        byte result = 0;
        boolean invokeStop = true;
        synchronized (this.synch) {
            switch (this.rstate) {
            case Bundle.UNINSTALLED:
                throw new IllegalStateException(NLS.fmt(
                        "Bundle with id {0} is in {1} state!", Long.toString(bid), formatBundleState(this)));
            case Bundle.INSTALLED:
                if (loader.fragmentHost != null) {
                    throw new BundleException(NLS.fmt(
                            "The fragment {0} cannot be stopped", this),
                            BundleException.INVALID_OPERATION);
                }
                // Every stop path except UNINSTALLED and the wait case clears a persistent start
                // only when setPersistent is set.
                if (setPersistent && autostart > 0) { // reset persistent state
                    autostart = 0;
                    setPersistentState();
                }
                return 0;
            case Bundle.RESOLVED:
                if (loader.fragmentHost != null) {
                    throw new BundleException(NLS.fmt(
                            "The fragment {0} cannot be stopped", this),
                            BundleException.INVALID_OPERATION);
                }
                if (setPersistent && autostart > 0) { // reset persistent state
                    autostart = 0;
                    setPersistentState();
                }
                // During a framework shutdown, or when fromPM is set, a resolved bundle also drops
                // to INSTALLED.
                if (Framework.systemBundle.state == Bundle.STOPPING || fromPM) {
                    this.state = Bundle.INSTALLED;
                    this.rstate = Bundle.INSTALLED;
                }
                return 0;
            case Bundle.ACTIVE:
                if (setPersistent && autostart > 0) { // reset persistent state
                    autostart = 0;
                    setPersistentState();
                }
                // STOPPING claims the bundle; the stop proceeds outside the lock.
                rstate = Bundle.STOPPING;
                state = Bundle.STOPPING;
                result = 2;
                break;
            case 128:
                if (setPersistent && autostart > 0) { // reset persistent state
                    autostart = 0;
                    setPersistentState();
                }
                // A bundle pending lazy activation has no activator to stop; it only changes state
                // and gets STOPPING and STOPPED.
                state = rstate = fromPM ? Bundle.INSTALLED : Bundle.RESOLVED;
                result = 4;
                break;
            default:
                if (setPersistent && autostart > 0) {
                    // reset persistent state
                    autostart = 0;
                    setPersistentState();
                }
                this.notified = false;
                try {
                    // wait for previous operation on this bundle to finish
                    synch.wait((rstate & 0x40) != 0 ? 0L : timeout);
                } catch (Exception exc) {
                    if (FWLog.LVL >= 1) {
                        FWLog.instance.error(0L, "Error while waiting!", exc);
                    }
                    throw new BundleException(exc.toString(), BundleException.UNSPECIFIED, exc);
                }

                if (!this.notified) {
                    // Takes over after the timeout: raising actual makes the operation in progress
                    // discard its results, and the activator's stop is skipped when the bundle was
                    // already STOPPING.
                    if (ignoreState) {
                        if (previous == actual) { // haven't yet been reset
                            previous = ++actual; // force reset
                            if (this.inUninstall) {
                                this.inUninstall = false;
                            }
                        }
                        if (invokeStop = (rstate & Bundle.STOPPING) == 0) {
                            this.state = Bundle.STOPPING;
                            this.rstate = Bundle.STOPPING;
                        }
                        result = 2;
                    } else {
                        throw new BundleException(
                            NLS.fmt(
                                "Timed out while stopping bundle {0}",
                                this
                            ),
                            BundleException.STATECHANGE_ERROR
                        );
                    }
                }
                break;
            }
        }
        if (result == 4) { // lazy bundle, nothing to stop
            Framework.events.bundleChanged(new BundleEvent(BundleEvent.STOPPING, this), null);
            Framework.events.bundleChanged(new BundleEvent(BundleEvent.STOPPED, this), null);
            return 1;
        }
        if ((result == 2) && invokeStop) {
            Framework.events.bundleChanged(new BundleEvent(BundleEvent.STOPPING, this), null);
        }
        // result 0 (a normal wake-up) makes the private stop0 call stop again.
        int stopped = stop0(result, fromPM, setPersistent, ignoreState, invokeStop, previous);
        if (FWLog.LVL >= 4 && FWLog.bundles) {
            startup = Time.getTick() - startup;
            FWLog.instance.debug(0L, NLS.fmt("[Bundles] [END] Stopping bundle: {0} took {1}", getLocation0(), Long.toString(startup)), null);
        }
        return stopped;
    }


	/**
	 * result 0 retries the public stop. A lazily activated bundle only unregisters its
	 * placeholders; any other runs stopIt. In finally, a stop not overtaken publishes RESOLVED, or
	 * INSTALLED for fromPM or an INSTALLED state, and sends STOPPED in eventMonitors order; an
	 * overtaken failing stop reports a framework error.
	 */
	private int stop0(int result, boolean fromPM, boolean setPersistent, boolean ignoreState, boolean invokeStop, int previous) throws BundleException {
		if (result == 0) {
			return stop(fromPM, setPersistent, ignoreState);
		}
		boolean exception = true;
		boolean stopper = false;
		Object foreignLock = null;
		Object myLock = new Object();
		try {
			if (lazyState == 3) {
				lazyState = 1;
				unregisterLazyServices();
				exception = false;
				return 1;
			}
			stopIt(fromPM, invokeStop, previous);
			// With ignoreState and resource management, the bundle's resource context is destroyed
			// too.
			if (ignoreState && Framework.resManAccess != null) {
				Framework.resManAccess.destroyContext(resourceContext);
			}
			exception = false;
			return 2;
		} finally {
			synchronized (synch) {
				if (timedout) {
					if (exception) {
						Framework.events.frameworkEvent(new FrameworkEvent(FrameworkEvent.ERROR, this, new BundleException(NLS.fmt("Uninstalled while stopping bundle {0}", this), BundleException.STATECHANGE_ERROR)));
					}
				} else {
					// stopper is true only for the operation that still owns the bundle; only it
					// publishes the state and sends STOPPED.
					stopper = previous == actual;
					if (!stopper) {
						if (exception) {
							Framework.events.frameworkEvent(new FrameworkEvent(FrameworkEvent.ERROR, this, new BundleException(NLS.fmt("Killed while stopping bundle {0}", this), BundleException.STATECHANGE_ERROR)));
						}
					} else {
						state = rstate = !fromPM && (state & Bundle.INSTALLED) == 0 ? Bundle.RESOLVED : Bundle.INSTALLED;
						if (!notified) {
							notified = true;
							synch.notifyAll();
						}
					}
				}
				if (stopper) {
					if (eventMonitors.isEmpty()) {
						foreignLock = null;
					} else {
						foreignLock = eventMonitors.lastElement();
					}
					eventMonitors.addElement(myLock);
				}
			}
			if (foreignLock != null && eventMonitors.contains(foreignLock)) {
				synchronized (foreignLock) {
					if (eventMonitors.contains(foreignLock)) {
						try {
							foreignLock.wait(timeout);
						} catch (Throwable t) {
						}
					}
				}
			}
			//Fire the event
			if (stopper) {
				Framework.events.bundleChanged(new BundleEvent(BundleEvent.STOPPED, this), null);
				synchronized (myLock) {
					eventMonitors.remove(myLock);
					myLock.notifyAll();
				}
			}
		}
	}

	/**
	 * Updates the bundle from its location.
	 *
	 * @throws IllegalStateException If the bundle is already in the UNINSTALLED state.
	 * @throws BundleException       If the update fails.
	 * @throws SecurityException 	If the caller does not have "permission" to update the bundle.
	 * @see Bundle#update
	 */
	public void update() throws BundleException {
		Object prev = null;
		if (Framework.resmanEnabled) {
			prev = resman.switchToContext(sysContext);
		}
		try {
			Thread oldT = PrivThManagerImpl.markCurrent0();
			try {
				// doPrivileged receives the caller's AccessControlContext. Security, bundle and
				// state exceptions pass through, and others are wrapped.
				if (Framework.useDoPrivileged) {
					try {
						Framework.security.doPrivileged(117,
								this, null, AccessController.getContext(), null);
					} catch (Exception e) {
						if (e instanceof SecurityException) {
							throw (SecurityException) e;
						} else if (e instanceof BundleException) {
							throw (BundleException) e;
						} else if (e instanceof IllegalStateException) {
							throw (IllegalStateException) e;
						} else {
							throw new BundleException("Error while updating bundle!", e);
						}
					}
				} else {
					update0(null, null);
				}
			} finally {
				if (oldT != null)
					PrivThManagerImpl.unmark0(oldT);
			}
		} finally {
			if (prev != null && prev != sysContext) {
				resman.switchToContext(prev);
			}
		}
	}

	/**
	 * Updates the bundle from the given InputStream.
	 *
	 * @param is - Indicates the source InputStream. It is used when not null.
	 * @throws IllegalStateException If the bundle is already in the UNINSTALLED state.
	 * @throws BundleException       If the update fails.
	 * @throws SecurityException     if the caller does not have "permission" to update the bundle.
	 * @see Bundle#update
	 */
	public void update(InputStream is) throws BundleException {
		Object prev = null;
		if (Framework.resmanEnabled) {
			prev = resman.switchToContext(sysContext);
		}
		try {
			Thread oldT = PrivThManagerImpl.markCurrent0();
			try {
				if (Framework.useDoPrivileged) {
					try {
						Framework.security.doPrivileged(117,
								this, is, AccessController.getContext(), null);
					} catch (Exception e) {
						if (e instanceof SecurityException) {
							throw (SecurityException) e;
						} else if (e instanceof BundleException) {
							throw (BundleException) e;
						} else if (e instanceof IllegalStateException) {
							throw (IllegalStateException) e;
						} else {
							throw new BundleException("Error while updating bundle!", e);
						}
					}
				} else {
					update0(is, null);
				}
			} finally {
				if (oldT != null)
					PrivThManagerImpl.unmark0(oldT);
			}
		} finally {
			if (prev != null && prev != sysContext) {
				resman.switchToContext(prev);
			}
		}
	}

	protected void update0(InputStream is, Object ctx) throws BundleException {
		long ct = 0;
		if (FWLog.LVL >= 4 && FWLog.bundles) {
			ct = Time.getTick();
			FWLog.instance.debug(0L, NLS.fmt("[Bundles] [BEGIN] Updating bundle: {0} in {1}", getLocation0(), Thread.currentThread()), null);
		}
		// activate 2 resolves the new content without starting it. mbs.update.keep decides whether
		// initArchive keeps saved data.
		update(is, location, Framework.getBoolean("mbs.update.keep"), 2, ctx);
		if (FWLog.LVL >= 4 && FWLog.bundles)
			FWLog.instance.debug(0L, NLS.fmt("[Bundles] [END] Updating bundle: {0} took {1}", getLocation0(), Long.toString(Time.getTick() - ct)), null);
	}

	/**
	 * Updates the bundle, waiting for other operations on it to finish first.
	 *
	 * @param is       - source stream of the new content, or null to use the location
	 * @param oldLoc   - location to update from
	 * @param saveData - passed to the archive initialization
	 * @param activate - flags for starting the bundle again
	 */
	protected void update(InputStream is, String oldLoc, boolean saveData, int activate, Object vt) throws BundleException {
		// Extension bundles need extensionLifecycle instead of lifecycle permission.
		if (Framework.useSecurity) {
			if ((loader.fragmentType & 4) != 0) {
				Framework.security.checkAdminPermission(this,
						"extensionLifecycle", vt);
			} else {
				Framework.security.checkAdminPermission(this,
						"lifecycle", vt);
			}
		}
		//Wait for other operations on the bundle to finish.
		int type = 0;
		synchronized (synch) {
			// Updates from outside the owning transaction are refused.
			if (trCtx != null && trCtx != Framework.itm.getTransaction()) {
				throw new IllegalStateException(NLS.fmt("{0} Processed by a transaction", this));
			}
			// 128 is restarted after the update (activate 3). INSTALLED, RESOLVED and 128 are
			// claimed with rstate 64 unless blocked, and blocked ones wait like busy ones. ACTIVE
			// needs execute permission and is stopped first.
			switch (rstate) {
				case Bundle.UNINSTALLED:
					throw new IllegalStateException(NLS.fmt("Bundle with id {0} is in {1} state!", Long.toString(bid), BundleImpl.formatBundleState(this)));
				case 128:
					activate = 3;
				case Bundle.INSTALLED:
				case Bundle.RESOLVED:
					if (blocked == 0) {
						rstate = 64;
						type = 2;
						break;//break switch
					}
				default:
					//Serialize updates/uninstalls.
					notified = false;
					try {
						synch.wait((rstate & 0x40) != 0 ? 0L : timeout);
					} catch (Exception e) {
						if (FWLog.LVL >= 1) {
							FWLog.instance.error(0L, "Error while waiting!", e);
						}
						throw new BundleException(e.toString(), BundleException.UNSPECIFIED, e);
					}
					if (!notified) {
						throw new BundleException(NLS.fmt("Timed out while updating bundle {0}", this), BundleException.STATECHANGE_ERROR);
					}
					break;
				case Bundle.ACTIVE: {
					if (Framework.useSecurity) {
						Framework.security.checkAdminPermission(this,
								"execute", vt);
					}
					rstate = Bundle.STOPPING;
					state = Bundle.STOPPING;
					type = 1;
					break;
				}
			}
		}
		if (type == 1) {
			Framework.events.bundleChanged(new BundleEvent(BundleEvent.STOPPING, this), null);
		}
		// Type 0 retries, 1 stops then updates, and 2 performs the update.
		update0(type, is, oldLoc, saveData, activate, vt);
	}

	/**
	 * Type 2 saves the fields it overwrites, builds a new archive and loader from the new
	 * manifest, and on any failure restores them, the old archive and the boot class path file,
	 * then restarts or republishes the old bundle. On success it blocks the bundle, drops the old
	 * loader's packages, installs the new loader, sends UPDATED and resolves again.
	 */
	private void update0(int type, InputStream is, String oldLoc, boolean saveData, int activate, Object vt) throws BundleException {
		int prev = actual;
		// Wiring data is marked stale before anything changes.
		PackagesManager.resolveInfoChanged(this, true);
		switch (type) {
			case 0:
				update(is, oldLoc, saveData, activate, vt);
				break;
			case 1: {
				//Stop in order to perform the update.
				stop0(2, false, false, false, true, prev);
				// The stopped bundle is updated with activate 3, so it resolves and starts again
				// afterwards.
				update(is, oldLoc, saveData, 3, vt);
				return;
			}
			case 2: {
				// oldLoc is the same String object as location when update0 passed it, so ==
				// detects an update from the install location.
				if (is == null && oldLoc == location && updateUrl != null) oldLoc = updateUrl;
				Vector oldnp = nativepath;
				nativepath = null;
				ArchiveParser oldAp = this.archive;
				BundleLoader nl;
				Dictionary mf = null;
				boolean oldR = isR4;
				boolean oldF = this.isFakeBundle;
				String oldS = symbolicName;
				boolean oldb = isSingleton;
				VersionRange oldhv = fragmentHostVersion;
				Version oldv = bundleVersion;
				boolean oldExExt = exExt;
				// An extension that was resolved is marked as updated; it keeps running from its
				// old code until restart.
				this.exExt = exExt || (loader.resolved == 2 && (loader.fragmentType & 4) != 0);
				// Snapshot of the boot class path list so a failed update can write it back.
				String oldBCP = newClaspath == null ? null : newClaspath.toString();
				boolean bcp_mod = false;
				int oie = importExportDone;
				String oac = activator, ouu = updateUrl;
				try {
					String origLoc = null;
					// The old extension's entry leaves the boot class path file before the new
					// archive is read.
					if (loader.fragmentType == 12) {
						origLoc = Framework.storage.getArchiveName(storageInfo);
						removeFromBCP(origLoc);
						bcp_mod = true;
					}
					removeBuddy(this);

					archive = new ArchiveParser();
					archive.initArchive(oldLoc, null, false, true, null, false, is, this, saveData);
					// System bundles with signer checking need the new archive's signers to hold
					// AllPermission.
					if (BundleImpl.checkSigners && system) {
						if (Framework.useSecurity && Framework.checkCertificates)
							checkSignersPermissions();
					}

					isFakeBundle = false;
					mf = this.manifest = Framework.storage.getJarManifest(storageInfo);
					doNative(mf);
					byte[] fragAttach = new byte[]{defaultFragAttach};
					parseSymbolicName(mf, true, fragAttach);
					String fhost = null;
					if ((isR4) || ((BundleImpl.no_strctR4) && (symbolicName != null))) {
						fhost = parseFragmentHost(mf, fragAttach);
						if (fhost != null) {
							if (fhost == "system.bundle" || fhost == "com.zalnoren.mbs.system_bundle") {
								if ((fragAttach[0] & 4) == 0) {
									fragAttach[0] = 4;
								}
							} else {
								if ((fragAttach[0] & 4) == 4) {
									throw new BundleException(NLS.fmt("The {0} symbolic name is not referring to the system bundle", "Fragment-Host"), BundleException.MANIFEST_ERROR);
								}
							}
						}
					}
					// Localized headers of the old manifest are invalid now.
					bundleLocalization = null;
					ResourceBundle.removeFromCache(this);
					if (Framework.useSecurity)
						Framework.security.removeCachedAdminPermissions(bid);
					checkEE();
					// Framework.nativeFlag chooses checking native libraries inside the archive
					// (2) over extracting them (1).
					nl = this.createClassLoader(mf, Framework.nativeFlag ? 2 : 1);
					nl.initial(fhost, fragAttach[0]);
					if ((fragAttach[0] & 4) != 0) {
						validateExtension(fragAttach[0], false, true, vt);
						if (!Framework.storage.isInTrustedStorage(storageInfo)) {
							throw new BundleException("Can't install extension bundles in untrusted storage", BundleException.INVALID_OPERATION);
						}
						// A boot class path extension's new file is listed again; a framework
						// extension adds its new jar only if it was not already an updated
						// extension.
						if (nl.fragmentType == 12) {
							nl.existsInBCP = false;
							String loc = Framework.storage.getArchiveName(storageInfo);
							addToBCP(loc);
							bcp_mod = true;
						} else if (!exExt) {
							if (PackagesManager.fwloader != null) {
								xzip = PackagesManager.fwloader.addJar(Framework.storage.getArchiveName(storageInfo));
							}
						}
					}

					doNative(mf);
					importExportDone = 0;
					// Parses imports and exports into the new loader without entering them in the
					// package table yet.
					doImportExport(mf, nl, false);

				} catch (Throwable t) {
					if (FWLog.LVL >= 1) {
						FWLog.instance.error(0L, "Error while updating bundle!", t);
					}
					nativepath = oldnp;
					manifest = null;
					bundleLocalization = null;
					ResourceBundle.removeFromCache(this);
					isR4 = oldR;
					symbolicName = oldS;
					isSingleton = oldb;
					bundleVersion = oldv;
					isFakeBundle = oldF;
					fragmentHostVersion = oldhv;
					this.exExt = oldExExt;
					importExportDone = oie;
					activator = oac;
					updateUrl = ouu;
					// Only a new archive created by this update is removed; the old one becomes
					// current again.
					if (archive != oldAp) {
						try {
							archive.removeArchive();
						} catch (IOException e) {
							if (FWLog.LVL >= 2) {
								FWLog.instance.warning(0L, "Error while removing archive!", e);
							}
						}
						this.archive = oldAp;
					}
					if (bcp_mod && oldBCP != null) {
						synchronized (Framework.bundles) {
							newClaspath = new StringBuffer(oldBCP);
							try {
								writeBCP();
							} catch (IOException e) {
								if (FWLog.LVL >= 2) {
									FWLog.instance.warning(0L, "Error storing boot class path", e);
								}
							}
						}
					}
					// With activate bit 0x01 the old content is restarted, lazily when its lazy
					// headers have not matched.
					if ((activate & 1) != 0) {
						try {
							start0((lazyState == 1 && checkLazyMf() && checkLazySerices()) ? 3 : 2, false, false, false, autostart == 2, prev);
						} catch (Throwable ts) {
							if (FWLog.LVL >= 2) {
								FWLog.instance.warning(0L, "Error checking lazy manifest or services!", ts);
							}
						}
					} else {
						notify0();
					}
					if (t instanceof BundleException) {
						throw (BundleException) t;
					}
					throw new BundleException(t.toString(), BundleException.UNSPECIFIED, t);
				}
				// An updated extension needs a framework restart before its new code is used.
				if ((loader.fragmentType & 4) != 0) {
					exExt = true;
					PackagesManager.restartNeeded = true;
				} else {
					if (uselazy) {
						doLazy(mf);
					}
					doEclipseLazyStart(mf);
					doBuddyPolicy(mf);
				}
				doTimeOut(mf);
				// Publishes INSTALLED and adds a hold so no other operation starts while the old
				// packages are removed.
				synchronized (synch) {
					state = Bundle.INSTALLED;
					rstate = Bundle.INSTALLED;
					isFakeBundle = false;
					blocked++;
					if (!notified) {
						notified = true;
						synch.notifyAll();
					}
				}
				Vector toProcess = new Vector(3);
				Vector toStart = new Vector(3);
				// removeBundlePackages fills toProcess and toStart with bundles affected by
				// removing the old exports; they are processed after the new loader is in place.
				if (this.resolvable) {
					Framework.packages.removeBundlePackages(this.loader, false, true, toProcess, toStart);
				}
				//Set new loader
				this.loader = nl;
				long lm = System.currentTimeMillis();
				// lastModified must change: if the clock gives the stored value, for example 1000
				// again, 1001 is used.
				this.lastModified = (lm == this.lastModified) ? lm + 1 : lm;
				Framework.events.bundleChanged(new BundleEvent(BundleEvent.UPDATED, this), null);
				Framework.bundles.matchLazy(mf);
				synchronized (synch) {
					//Check if updated bundle is not already obsolete and being processed again.
					if (timedout || prev != actual)
						return;
					// Claims the bundle again for the resolve and releases the hold taken above.
					rstate = 64;
					blocked--;
					if (!notified) {
						notified = true;
						synch.notifyAll();
					}
				}

				if (Framework.nativeFlag && this.resolvable && !exExt && nativepath != null) {
					try {
						extractNatives(true);
					} catch (Throwable t) {
						if (FWLog.LVL >= 1) {
							FWLog.instance.error(0L, "Error extracting natives!", t);
						}
					}
				}

				// File permissions for the new archive's class path entries.
				Framework.storage.initFilePerms(storageInfo, archive.path);

				Throwable th = null;
				try {
					boolean ok = true;
					int eid = -100;
					// Unresolvable bundles and updated extensions stay INSTALLED.
					if (this.resolvable && !exExt) {
						createPD(true);
						loader.initial();
						if (loader.fragmentHost == null) {
							ok = false;
							// initialResolve may also restart the bundle when activate bit 0x01 is
							// set.
							eid = initialResolve(mf, activate);
							switch (eid) {
								case -2:
									break;
								case -1: {
									Framework.events.bundleChanged(new BundleEvent(BundleEvent.RESOLVED, this), null);
									if (activationPolicyHeader && (state == Bundle.STARTING)) {
										Framework.events.bundleChanged(new BundleEvent(BundleEvent.STARTING, this), null);
									}
									break;
								}
								default: {
									Framework.packages.sendResolvedEvents(eid, eid + 1);
									break;
								}
							}
						} else {
							// A fragment only parses its headers here; it resolves with its host.
							doImportExport(mf, loader, true);
						}
					}
					// ok stays true when initialResolve did not run, so the claim is released by
					// publishing INSTALLED.
					if (ok) {
						synchronized (synch) {
							rstate = Bundle.INSTALLED;
							state = Bundle.INSTALLED;
							if (!notified) {
								notified = true;
								synch.notifyAll();
							}
						}
					}
				} catch (Throwable t) {
					th = t;
					if (FWLog.LVL >= 1) {
						FWLog.instance.error(0L, "Error while updating!", t);
					}
				}

				// Type 0 starts persistently started bundles, and type 1 uses their stored
				// activation policy.
				processBundles(toProcess, null, null, 0);
				processBundles(toStart, null, null, 1);

				if (!BundleImpl.keepmf) {
					manifest = null;
				}
				if (th != null) {
					if (th instanceof BundleException) {
						throw (BundleException) th;
					} else if (th instanceof Error) {
						throw (Error) th;
					} else {
						throw new BundleException(th.toString(), BundleException.UNSPECIFIED, th);
					}
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Makes the bundle unresolvable. An INSTALLED bundle is only flagged. RESOLVED or 128 is
	 * claimed and unresolved, ACTIVE is stopped first, and any other state waits and retries.
	 */
	protected void unresolve(Object context) throws BundleException {
		if (Framework.useSecurity) {
			Framework.security.checkAdminPermission(this, "lifecycle");
			if ((loader.fragmentType & 4) != 0) {
				Framework.security.checkAdminPermission(this, "extensionLifecycle");
			}
		}
		int result = 0;

		synchronized (synch) {
			switch (rstate) {
				case Bundle.UNINSTALLED: {
					throw new IllegalStateException(NLS.fmt("Bundle with id {0} is in {1} state!",
							Long.toString(bid), formatBundleState(this)));
				}
				case Bundle.INSTALLED: {
					resolvable = false;
					setUnresolvableState(true);
					return;
				}
				case Bundle.RESOLVED:
				case 128: {
					// A blocked RESOLVED or 128 bundle falls through to the wait.
					if (blocked == 0) {
						rstate = 64;
						result = 2;
						break;
					}
					// blocked: wait like in the default case
				}
				default: {
					notified = false;
					try {
						synch.wait((rstate & 0x40) != 0 ? 0 : timeout);
					}
					catch (Exception exc) {
						if (FWLog.LVL >= 1) {
							FWLog.instance.error(0, "Error while waiting!", exc);
						}
						throw new BundleException(exc.toString(), 0, exc);
					}
					if (!notified) {
						// timeout
						throw new BundleException(
								NLS.fmt("Timed out while unresolving bundle {0}", this),
								4);
					}
					break;
				}
				case Bundle.ACTIVE: {
					if (Framework.useSecurity) {
						Framework.security.checkAdminPermission(this, "execute");
					}
					rstate = Bundle.STOPPING;
					state = Bundle.STOPPING;
					result = 1;
					break;
				}
			}
		}

		if (result == 1) {
			Framework.events.bundleChanged(new BundleEvent(
					BundleEvent.STOPPING, this), null);
		}

		unresolve0(result, context);
	}

	private void unresolve0(int result, Object context)
			throws BundleException {
		// Saved so a later uninstall or forced stop can overtake this unresolve.
		int previous = actual;
		switch (result) {
			case 0: {
				// recursive call from sync  
				unresolve(context);
				break;
			}
			case 1: {
				// must stop bundle
				stop0(2, false, false, false, true, previous);
				unresolve(context);
				return;
			}
			case 2: {
				// must unresolve
				PackagesManager.resolveInfoChanged(this, true);
				// block bundle till unresolving is complete		
				synchronized (synch) {
					// INSTALLED and unresolvable are published at once, with a hold that keeps
					// others off during package removal.
					state = Bundle.INSTALLED;
					rstate = Bundle.INSTALLED;
					++blocked;
					resolvable = false;
					setUnresolvableState(true);
					if (!notified) {
						notified = true;
						synch.notifyAll();
					}
				}
				Vector toStart = new Vector(3), toStartLazy = new Vector(3);
				Framework.packages.removeBundlePackages(loader, true, false, toStart, toStartLazy);
				// Fragments left blocked by the package removal are uninstalled with result 2 on
				// their own behalf.
				if (loader != null && loader.attachedFragments != null) {
					BundleImpl bundle = null;
					for (int i = 0; i < loader.attachedFragments.size(); ++i) {
						bundle = ((BundleLoader)loader.attachedFragments.elementAt(i)).bundle;
						if (bundle != null) {
							synchronized (bundle.synch) {
								if (bundle.blocked > 0) {
									bundle.blocked = 0;
									bundle.uninstall0(2, false, previous, null);
								}
							}
						}
					}
				}
				lastModified = System.currentTimeMillis();
				// unblock bundle				
				synchronized (synch) {
					// If overtaken, the hold is left to the operation that took over.
					if (timedout || previous != actual) {
						return;
					}
					--blocked;
					if (!notified) {
						notified = true;
						synch.notifyAll();
					}
				}
				// start bundles released by unresolving
				processBundles(toStart, null, null, 0);
				// Bundles freed by the removal are started; the second call uses their stored
				// activation policy.
				processBundles(toStartLazy, null, null, 1);
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Starts or stops bundles, using the startup watchdog if it is enabled.
	 * @param bundles	bundles to process
	 * @param type		start   if 0
	 * 					lazy    if 1
	 * 					stop    if 2 or more
	 */
	static void processBundles(Vector bundles, Vector toStart, Vector toStartLazy, int type) {
		if (bundles != null && bundles.size() > 0) {
			// With the watchdog, a StartupWatchdog processes the list with type plus 3.
			if (BundlesManager.useWatchdog) {
				new StartupWatchdog(bundles, toStart, toStartLazy, type + 3);
			}
			else {
				BundleImpl bundle = null;
				boolean gc = true;
				// start bundles sequentially
				for (int i = 0; i < bundles.size(); ++i) {
					try {
						bundle = (BundleImpl)bundles.elementAt(i);
						if (bundle != null) {
							if (type < 2) {
								// Runs once per call, before the first bundle whose archive holds
								// native libraries.
								if (gc) {
									// force garbage collector
									if (bundle.archive.nativeLibs != null) {
										gc = false;
										System.gc();
										System.gc();
									}
								}
								// checkPersistent is true: only persistently started bundles
								// start. type 1 is the stored activation policy.
								bundle.start(false, false, true, type);
							}
							else {
								PackagesManager.stopBundle(bundle, toStart, toStartLazy);
							}
						}
					}
					catch (Throwable be) {
						if (FWLog.LVL >= 4
							&& (FWLog.bundles || FWLog.debugExceptions)) {
							FWLog.instance.debug(0, NLS.fmt("Error starting bundle {0}", bundle), be);
						}
						// A failure on one bundle is reported as a framework error, and the loop
						// goes on.
						Framework.events.frameworkEvent(new FrameworkEvent(
								FrameworkEvent.ERROR, bundle, be));
					}
				}
			}
		}
	}

	/**
	 * Undoes unresolve. If the loader was removed meanwhile, a new loader is built from the
	 * manifest with the old fragment settings. The bundle becomes INSTALLED and resolvable, and it
	 * is started through start level style processing if its loader is already resolved.
	 */
	protected void reresolve(Object context) throws BundleException {
		if (Framework.useSecurity) {
			Framework.security.checkAdminPermission(this, "lifecycle", context);
			if ((loader.fragmentType & 4) != 0) {
				Framework.security.checkAdminPermission(this, "extensionLifecycle");
			}
		}
		createPD(true);
		Dictionary mf;
		synchronized (synch) {
			// A bundle that is already resolvable needs no work.
			if (resolvable) {
				return;
			}
			rstate = 64;
		}
		boolean new_loader = false;
		BundleLoader oldLoader = loader;
		synchronized (PackagesManager.SYNCH) {
			// A loader that was not removed is reused; it stops being a zombie since this bundle
			// uses it again.
			if (!(new_loader = loader.removed)) {
				// loader is still in use, so it is no longer a zombie
				loader.zombie = false;
			}
		}
		if (new_loader) {
			try {
				mf = (manifest = Framework.storage.getJarManifest(storageInfo));
				loader = createClassLoader(mf, 2);
			}
			catch (IOException ioExc) {
				if (FWLog.LVL >= 2) {
					FWLog.instance.warning(0, "Error while getting headers!", ioExc);
				}
				notify0();
				throw new BundleException(
						NLS.fmt("Can't open manifest for {0} : {1}", this, ioExc),
						3);
			}
			loader.initial(oldLoader.fragmentHost, oldLoader.fragmentType);
			loader.archive = archive;
			importExportDone = 0;
		}
		loader.initial();
		synchronized (synch) {
			rstate = Bundle.INSTALLED;
			resolvable = true;
			setUnresolvableState(false);
			if (!notified) {
				notified = true;
				synch.notifyAll();
			}
		}
		if (loader.resolved == 2) {
			// invokedByStartLevel and checkPersistent make this start only a persistently started
			// bundle, with its stored policy.
			start(true, false, true, 2);
		}
	}

	/**
	 * Walks the attached fragments from last to first. Each one that can be unloaded gets a copy
	 * of its loader and a new ArchiveParser, while its old jar is kept; the old loader becomes a
	 * zombie. The fragment is locked meanwhile and reset to INSTALLED if it was RESOLVED.
	 */
	protected void createNewFragmentsBundleLoaders(Vector unresolved) {
		// create new loaders for fragments
		for (int i = loader.attachedFragments.size(); i > 0;) {
			BundleLoader fragment = (BundleLoader)loader.attachedFragments.elementAt(--i);
			if (fragment.canBeUnloaded(false)) {
				fragment.bundle.lockState();
				if (fragment.bundle != null && fragment.bundle.archive != null) {
					// doNotDeleteJar keeps the jar file for the old loader that still serves
					// classes.
					fragment.bundle.archive.doNotDeleteJar = true;
				}
				fragment.bundle.archive = new ArchiveParser();
				BundleLoader newLoader = new BundleLoader(fragment);
				// remove old loader from packages manager
				Framework.packages.addZombie(fragment);
				unresolved = PackagesManager.addToUnresolved(loader, unresolved);
				fragment.bundle.loader = newLoader;
				fragment.bundle.unlockState(true);
			}
		}
	}

	public void uninstall() throws BundleException {
		Object ctx = null;
		if (Framework.resmanEnabled) {
			// set system context during uninstall
			ctx = resman.switchToContext(sysContext);
		}
		try {
			Thread current = PrivThManagerImpl.markCurrent0();
			try {

				if (Framework.useDoPrivileged) {
					try {
						Framework.security.doPrivileged(
								116, 
								this,
								AccessController.getContext(), 
								null,
								null);
					} catch (Exception e) {
						if (e instanceof SecurityException) { 
							throw (SecurityException) e; 
						} else if (e instanceof IllegalStateException) {
							throw (IllegalStateException) e; 
						} else if (e instanceof BundleException) {
							throw (BundleException) e;
						} else {
							throw new BundleException(
									"Error while uninstalling bundle!", e);
						}
					}
				} else {
					// uninstall with the current actual as previous.
					uninstall(false, actual, null);
				}

			} finally {
				if (current != null) {
					PrivThManagerImpl.unmark0(current);
				}
			}
		} finally {
			if (ctx != null && ctx != sysContext) {
				resman.switchToContext(ctx);
			}
		}
	}

	protected void uninstall0(Object context) throws BundleException {
		uninstall(false, actual, context);
	}

	/**
	 * Claims the bundle and calls uninstall0 with result 1 (stop first) or 2 (free and
	 * unregister). When the wait times out, uninstall sets timedout and takes over. A change of
	 * actual during the wait means a forced reset already handled the bundle, so it returns.
	 */
	void uninstall(boolean tobeFakeBundle, int previous, Object context)
			throws BundleException {
		long startup = 0;
		// counter keeps nested calls from logging BEGIN and END more than once.
		if (FWLog.LVL >= 4 && FWLog.bundles) {
			startup = Time.getTick();
			if (counter == 0) {
				FWLog.instance.debug(0, NLS.fmt("[Bundles] [BEGIN] Uninstalling bundle: {0} in {1}",
						getLocation0(), Thread.currentThread()), null);
			}
			counter++;
		}
		if (Framework.useSecurity) {
			if ((loader.fragmentType & 4) != 0) {
				Framework.security.checkAdminPermission(this, "extensionLifecycle", context);
			}
			else {
				Framework.security.checkAdminPermission(this, "lifecycle", context);
			}
		}
		int result = 0;
		SecurityException sexc = null;

		synchronized (synch) {
			if (trCtx != null && trCtx != Framework.itm.getTransaction()) {
				throw new IllegalStateException(NLS.fmt("{0} Processed by a transaction", this));
			}
			switch (rstate) {
				case Bundle.UNINSTALLED: {
					throw new IllegalStateException(NLS.fmt("Bundle with id {0} is in {1} state!",
							Long.toString(bid), formatBundleState(this)));
				}
				// Without execute permission an ACTIVE bundle is uninstalled as if it were not
				// active, and the SecurityException is reported afterwards as a framework error.
				case Bundle.ACTIVE: {
					if (Framework.useSecurity) {
						try {
							Framework.security.checkAdminPermission(this, "execute", context);
						} catch (SecurityException se) {
							sexc = se;
						}
					}
					if (sexc == null) {
						rstate = 64;
						result = 1; // must stop bundle
						break;
					} // else try to uninstall as if not active
				}
				case Bundle.INSTALLED:
				case Bundle.RESOLVED:
				case 128: {
					rstate = 64;
					result = 2; // must unresolve bundle
					break;
				}
				default: {
					notified = false;
					try {
						synch.wait((rstate & 0x40) != 0 ? 0 : timeout);
					}
					catch (Exception exc) {
						if (FWLog.LVL >= 1) {
							FWLog.instance.error(0, "Error while waiting!", exc);
						}
					}
					if (previous != actual) {
						return; // unblocked by forced reset
					}
					// A timed-out wait takes the bundle over with result 2, and the operation it
					// overtook finds timedout set.
					if (!notified && !timedout) {
						timedout = true;
						rstate = 64;
						result = 2;
					}
					break;
				}
			}
		}

		uninstall0(result, tobeFakeBundle, previous, context);

		if (sexc != null) {
			if (FWLog.LVL >= 1) {
				FWLog.instance.error(0, "Error while uninstalling bundle!", sexc);
			}
			Framework.events.frameworkEvent(new FrameworkEvent(FrameworkEvent.ERROR, this, sexc));
		}

		if (FWLog.LVL >= 4 && FWLog.bundles) {
			counter--;
			if (counter == 0) {
				FWLog.instance.debug(0,
						NLS.fmt("[Bundles] [END] Uninstalling bundle: {0} took {1}",
								getLocation0(), Long.toString(Time.getTick() - startup)), null);
			}
		}
	}

	/**
	 * Result 1 stops the bundle and then calls uninstall again, which reaches the result 2 path.
	 * Result 2 frees resources, keeps the headers for queries, publishes UNINSTALLED (or INSTALLED
	 * for a fake), removes packages, the boot class path entry and caches, sends UNINSTALLED, and
	 * starts bundles freed by the package removal.
	 */
	private void uninstall0(int result, boolean tobeFakeBundle, int previous, Object context) throws BundleException {
		PackagesManager.resolveInfoChanged(this, true);
		if (result == 0) {
			// recursive call from sync  
			uninstall(tobeFakeBundle, previous, context);
		}
		else {
			// must stop or unresolve bundle
			Throwable t = null;
			if (result == 1) {
				// must stop bundle first
				try {
					state = Bundle.STOPPING;
					// inUninstall makes freeResources drop the bundle context instead of
					// recreating it.
					inUninstall = previous == actual;
					notify0();
					Framework.events.bundleChanged(new BundleEvent(
							BundleEvent.STOPPING, this), null);
					stop0(2, false, false, false, true, previous);
				}
				catch (Throwable exc) {
					t = exc;
					if (FWLog.LVL >= 1) {
						FWLog.instance.error(0, "Error occurred while trying to stop bundle!", exc);
					}
					Framework.events.frameworkEvent(new FrameworkEvent(FrameworkEvent.ERROR, this, exc));
				}
				uninstall(tobeFakeBundle, previous, context);
				// Errors from the stop are rethrown only if this uninstall was itself overtaken.
				if (previous == actual || t == null) {
					return;
				}
				if (t instanceof Error) {
					throw (Error)t;
				}
				else if (t instanceof RuntimeException) {
					throw (RuntimeException)t;
				}
				else {
					throw new Error(t.toString(), t);
				}
			} else {
				inUninstall = previous == actual;

				// Resources are freed only if this uninstall still owns the bundle and did not
				// take it over after a timeout.
				if (!timedout && inUninstall) {
					freeResources(false);
				}
			}

			state = Bundle.INSTALLED;
			if (tobeFakeBundle) {
				isFakeBundle = true;
			} else if (!isFakeBundle) {
				try {
					// keep the headers available after the bundle is uninstalled
					if (localized) {
						// Headers are read before the archive goes, so getHeaders still answers on
						// an uninstalled bundle.
						manifestDL = getHeaders(null, true);
					}
					manifest = getHeaders0(true);
					bundleLocalization = null;
				}
				catch (Throwable ttt) {
					if (FWLog.LVL >= 2) {
						FWLog.instance.warning(0, "Error while getting headers!", ttt);
					}
					manifest = new Hashtable(1);
				}
			}
			
			synchronized (synch) {
				// A bundle that becomes fake keeps its state instead of turning UNINSTALLED.
				rstate = isFakeBundle ? state : Bundle.UNINSTALLED;
				if (!notified) {
					notified = true;
					synch.notifyAll();
				}
			}

			// remove cached permissions
			if (Framework.useSecurity) {
				Framework.security.removeCachedAdminPermissions(bid);
			}

			if (!isFakeBundle || tobeFakeBundle) {
				ResourceBundle.removeFromCache(this);
			}

			if (Framework.checkCertificates) {
				Framework.certManager.release(this);
			}

			Vector toStart = new Vector(3);
			Vector toStartLazy = new Vector(3);
			if (!isFakeBundle || tobeFakeBundle) {
				try {
					if (loader.fragmentType == 12) {
						removeFromBCP(Framework.storage.getArchiveName(storageInfo));
						PackagesManager.restartNeeded = true;
					}
					// removeData tells the archive to delete its data area as well.
					archive.removeData = true;
					Framework.packages.removeBundlePackages(loader, tobeFakeBundle, true, toStart, toStartLazy);
					// Fragments left blocked by the package removal are uninstalled on their own
					// behalf.
					if (loader.removed && loader.attachedFragments != null) {
						BundleImpl bundle = null;
						for (int i = 0; i < loader.attachedFragments.size(); ++i) {
							bundle = ((BundleLoader)loader.attachedFragments.elementAt(i)).bundle;
							if (bundle != null) {
								synchronized (bundle.synch) {
									if (bundle.blocked > 0) {
										bundle.blocked = 0;
										bundle.uninstall0(2, false, previous, context);
									}
								}
							}
						}
					}
					// Removing any extension needs a framework restart.
					if (loader.fragmentType == 12
							|| loader.fragmentType == 4) {
						PackagesManager.restartNeeded = true;
					}
				}
				catch (Exception exc) {
					if (FWLog.LVL >= 1) {
						FWLog.instance.error(0, "Error occurred while trying to uninstall bundle!", exc);
					}
				}
			}
			if (tobeFakeBundle) {
				doFakeBundle();
			}
			else {
				try {
					Framework.bundles.afterUninstall(this);
					if (Framework.useSecurity) {
						Framework.security.clear(protectionDomain);
					}
				}
				catch (Exception e) {
					if (FWLog.LVL >= 1) {
						FWLog.instance.error(0,
								"Error informing BundlesManger about successful uninstallation!", e);
					}
				}
				// decrement bundles count
				synchronized (Framework.bundles) {
					// The bundles count changes under the Framework.bundles lock.
					Framework.bundles.dec();
				}
			}

			if (!tobeFakeBundle) {
				// The archive is released, and UNINSTALLED is sent after state takes the published
				// value.
				archive = null;
				lastModified = System.currentTimeMillis();
				state = rstate;
				Framework.events.bundleChanged(new BundleEvent(BundleEvent.UNINSTALLED, this), null);
			}
			// release the activator
			bActivator = null;
			removeBuddy(this);
			// start bundles released by uninstall
			processBundles(toStart, null, null, 0);
			processBundles(toStartLazy, null, null, 1);
			// A lazy restore deferred by stopIt during this uninstall runs now.
			if (callLazyRestore) {
				lazyRestore();
			}
			callLazyRestore = false;
		}
	}

	/**
	 * For a header listed in Framework.cacheHeaders, the cachedHeaders bit answers absence without
	 * loading the manifest: if entry 2 is this key and bit 4 is clear, null is returned. Keys are
	 * compared by identity.
	 */
	String getHeader(String key) {
		if (Framework.cacheHeaders != null) {
			for (int i = 0; i < Framework.cacheHeaders.length; ++i) {
				if (Framework.cacheHeaders[i] == key) {
					return (cachedHeaders & (1 << i)) != 0 ? (String)getHeaders0(true).get(key) : null;
				}
			}
		}
		return (String)getHeaders0(true).get(key);
	}

	public Dictionary getHeaders() {
		return getHeaders(null);
	}

	public Dictionary getHeaders(String locale) {
		return getHeaders(locale, false);
	}

	/**
	 * innercall skips the context switch here and the metadata permission check in getHeaders0.
	 */
	Dictionary getHeaders(String locale, boolean innercall) {
		Object ctx = null;
		if (!innercall && Framework.resmanEnabled) {
			// set system context while reading the headers
			ctx = resman.switchToContext(sysContext);
		}
		try {
			Thread current = PrivThManagerImpl.markCurrent0();
			try {
				if (!Framework.useDoPrivileged) {
					return getHeaders0(locale, innercall, null);
				}
				try {
					return (Dictionary) Framework.security.doPrivileged(111, this, locale,
							innercall ? Boolean.TRUE : Boolean.FALSE, AccessController.getContext());
				} catch (Exception e) {
					if (e instanceof SecurityException) {
						throw (SecurityException) e;
					}
					if (FWLog.LVL >= 2) {
						FWLog.instance.warning(0, "Error while getting headers!", e);
					}
					return null;
				}
			} finally {
				if (current != null) {
					PrivThManagerImpl.unmark0(current);
				}
			}
		} finally {
			if (ctx != null && ctx != sysContext) {
				resman.switchToContext(ctx);
			}
		}
	}

	protected Dictionary getHeaders0(String locale, boolean innercall, Object context) {
		if (!innercall && Framework.useSecurity) {
			Framework.security.checkAdminPermission(this, "metadata", context);
		}
		Dictionary headers;
		// Localized headers come from BundleLocalization, created on first use, or from manifestDL
		// after uninstall.
		if (localized && !isFakeBundle) {
			if (manifestDL == null) {
				BundleLocalization localization;
				if (bundleLocalization == null) {
					bundleLocalization = localization = new BundleLocalization(this);
				} else {
					localization = bundleLocalization;
				}
				headers = localization.getHeaders(locale, innercall);
			} else {
				headers = manifestDL;
			}
		} else {
			headers = getHeaders0(innercall);
		}
		return headers;
	}

	/**
	 * Outside calls wait for a state change in progress so they do not read a manifest that an
	 * update is replacing.
	 */
	Dictionary getHeaders0(boolean innercall) {
		Dictionary tmp = manifest;
		if (tmp != null) {
			return tmp;
		}
		if (innercall) {
			return getHeadersSimple();
		}
		synchronized (synch) {
			waitForStateChange(false, false);
			return getHeadersSimple();
		}
	}

	private Dictionary getHeadersSimple() {
		long time = FWLog.bundles ? Time.getTick() : 0;
		try {
			Dictionary result;
			// Reads from storage when not cached; with keepmf false the copy is dropped again
			// before returning.
			if (manifest == null) {
				manifest = result = Framework.storage.getJarManifest(storageInfo);
			} else {
				result = manifest;
			}
			if (FWLog.LVL >= 4 && FWLog.bundles) {
				time = Time.getTick() - time;
				FWLog.instance.debug(0,
						NLS.fmt("[Bundles] Getting manifest headers: {0} for {1}", getLocation0(), Long.toString(time)),
						null);
			}
			// the manifest is cached only if configured so
			if (!keepmf) {
				manifest = null;
			}
			return result;
		} catch (IOException ioe) {
			if (FWLog.LVL >= 2) {
				FWLog.instance.warning(0, "Error while getting headers!", ioe);
			}
			return null;
		}
	}

	
	public Version getVersion() {
		return bundleVersion != null ? bundleVersion : Version.emptyVersion;
	}

	/**
	 * SIGNERS_ALL adds untrusted chains and then trusted ones, and SIGNERS_TRUSTED only trusted
	 * ones. No chains gives Collections.EMPTY_MAP.
	 */
	public Map getSignerCertificates(int signersType) {
		HashMap signers = null;
		switch (signersType) {
			case Bundle.SIGNERS_ALL: {
				if (untrustedCertChains != null) {
					signers = new HashMap(untrustedCertChains.size() + 5);
					addCerts(signers, untrustedCertChains);
				}
				// fall through
			}
			case Bundle.SIGNERS_TRUSTED: {
				break;
			}
			default: {
				throw new IllegalArgumentException(NLS.fmt("Invalid signers type: {0} ",
						new Integer(signersType)));
			}
		}
		if (trustedCertChains != null) {
			if (signers == null) {
				signers = new HashMap(trustedCertChains.size() + 5);
			}
			addCerts(signers, trustedCertChains);
		}
		return signers == null ? Collections.EMPTY_MAP : signers;
	}

	/**
	 * Each chain becomes an ArrayList keyed by its first certificate, so a later chain with the
	 * same first certificate replaces an earlier one.
	 */
	void addCerts(HashMap signers, Vector certChains) {
		for (int i = 0; i < certChains.size(); ++i) {
			Object[] certs = (Object[])certChains.elementAt(i);
			ArrayList certChain = new ArrayList(certs.length);
			for (int j = 0; j < certs.length; ++j) {
				certChain.add(certs[j]);
			}
			signers.put(certs[0], certChain);
		}
	}

	
	/* (non-Javadoc)
	 * @see org.osgi.framework.Bundle#getBundleId()
	 */
	public long getBundleId() {
		return bid;
	}

	public String getLocation() {
		Thread current = PrivThManagerImpl.markCurrent0();
		try {
			if (Framework.useSecurity) {
				Framework.security.checkAdminPermission(this, "metadata");
			}
			return location;
		} finally {
			if (current != null) {
				PrivThManagerImpl.unmark0(current);
			}
		}
	}

    /**
     * Caches the last path segment after '\\' or '/'; for example 'file:/a/b.jar' gives 'b.jar'.
     * Used in log messages.
     */
    String getLocation0()
    {
        if (location0 == null)
        {
            int i = location.lastIndexOf('\\');
            if (i == -1)
                i = location.lastIndexOf('/');

            location0 = (i == -1) ? location : location.substring(i+1);
        }
        return location0;
    }

	
	/**
     * Returns all the <code>ServiceReference</code> objects for the services
     * registered by this bundle.
     *
     * @return An array of <code>ServiceReference</code> objects for the
     *     services registered by this bundle.
     * @see ServiceRegistration
     */
    public ServiceReference[] getRegisteredServices() 
    {
		// Same wrapper pattern; a doPrivileged failure other than IllegalStateException is logged
		// and gives null.
		Object oldContext = Framework.resmanEnabled ? resman.switchToContext(sysContext) : null;
		try {
			Thread th = PrivThManagerImpl.markCurrent0();
			try {
				if (!Framework.useDoPrivileged)
					return getRegisteredServices0(null);
				try
				{
					return (ServiceReference[])Framework.security.doPrivileged(
						104, this, AccessController.getContext(), null, null);
				} catch (Exception e) {
					if (e instanceof IllegalStateException)
						throw (IllegalStateException)e;
					if (FWLog.LVL >= 2)
						FWLog.instance.warning(0, NLS.fmt("Error while getting registered services for bundle {0}",
						location0), e);
					return null;
				}
			} finally {
				if (th != null) PrivThManagerImpl.unmark0(th);
			}
		} finally {
			if (oldContext != null && oldContext != sysContext)
				resman.switchToContext(oldContext);
		}
    }

	
	/**
	 * A version of {@link #getRegisteredServices()} that does not perform 
	 * security checks.
	 * @return an array with the services registered by the bundle or 
	 * <code>null</code> if the bundle is a fake bundle or has no context.
	 * @throws IllegalStateException if the bundle has no context and is 
	 * uninstalled.
	 */
	protected ServiceReference[] getRegisteredServices0(Object key)
	{
		if (isFakeBundle)
			return null;

		long ticks = FWLog.bundles ? Time.getTick() : 0;

		BundleContextImpl ctx = bundleCtx;
		if (ctx == null)
		{
			if (state == UNINSTALLED)
				throw new IllegalStateException(NLS.fmt(
						"Bundle {0} was uninstalled", this));
			return null;
		}
		// The true flag selects registered services over used services.
		ServiceReference[] refs = BasicBundleImpl.getServices(true, ctx.regServices, key);
		
	    if (FWLog.LVL >= 4 && FWLog.bundles)
		{
            ticks = Time.getTick() - ticks;
			FWLog.instance.debug(0, NLS.fmt("[Bundles] Getting registered services from: {0} took {1}", 
				getLocation0(), Long.toString(ticks)), null);
		}

		return refs;
	}

	/**
     * Returns all the <code>ServiceReference</code> objects for the services 
     * used by this bundle.
     *
     * @return An array of <code>ServiceReference</code> objects for the 
     *     services used by this bundle.
     * @see ServiceRegistration
     */
    public ServiceReference[] getServicesInUse()
    {
		Object oldContext = Framework.resmanEnabled ? resman.switchToContext(sysContext) : null;
		try {
			Thread th = PrivThManagerImpl.markCurrent0();
			try {
				if (!Framework.useDoPrivileged)
					return getServicesInUse0(null);
				try
				{
					return (ServiceReference[])Framework.security.doPrivileged(
						105, this, AccessController.getContext(), null, null);
				} catch (Exception e) {
					if (e instanceof IllegalStateException)
						throw (IllegalStateException)e;
					if (FWLog.LVL >= 2)
						FWLog.instance.warning(0, NLS.fmt("Error while getting services in use for bundle {0}",
						location0), e);
					return null;
				}
			} finally {
				if (th != null) PrivThManagerImpl.unmark0(th);
			}
		} finally {
			if (oldContext != null && oldContext != sysContext)
				resman.switchToContext(oldContext);
		}
    }

	/**
	 * A version of {@link #getServicesInUse()} that does not perform security 
	 * checks.
	 * @return an array with the services in use by this bundle or 
	 * <code>null</code> if the bundle is a fake bundle or has no context.
	 * @throws IllegalStateException if the bundle has no context and is 
	 * uninstalled.
	 */
	protected ServiceReference[] getServicesInUse0(Object key)
	{
		if (isFakeBundle)
			return null;

		long ticks = FWLog.bundles ? Time.getTick() : 0;

		BundleContextImpl ctx = bundleCtx;
		if (ctx == null)
		{
			if (state == UNINSTALLED)
				throw new IllegalStateException(NLS.fmt(
						"Bundle {0} was uninstalled", this));
			return null;
		}
		ServiceReference[] refs = BasicBundleImpl.getServices(false, bundleCtx.usedServices, key);
		
		if (FWLog.LVL >= 4 && FWLog.bundles)
		{
            ticks = Time.getTick() - ticks;
			FWLog.instance.debug(0, NLS.fmt("[Bundles] Getting used services of {0} took {1}", 
				getLocation0(), Long.toString(ticks)), null);
		}

		return refs;
	}

    /**
     * Returns whether the bundle has the specified permission.
     *
     * @param permission is an <code>Object</code> containing the
     *        permission to be tested.
     * @return <code>true</code> when security is off or the bundle has the
     *    specified permission; <code>false</code> when the object is not a
     *    <code>java.security.Permission</code> or the permission is not granted.
     */
    public boolean hasPermission(Object permission)
    {
		Object oldContext = Framework.resmanEnabled ? resman.switchToContext(sysContext) : null;
		try {
			Thread th = PrivThManagerImpl.markCurrent0();
			try {
				if (!Framework.useSecurity)
				{
					return true;
				}
				
				// Waits for a state change in progress and throws for an uninstalled bundle before
				// checking against perms.
				synchronized (synch)
				{
					waitForStateChange(true, false);
					
					if (permission instanceof Permission)
					{
						return Framework.security.checkPermission(
							(Permission)permission, perms);
					}
					else
					{
						return false;
					}
				}
			} finally {
				if (th != null) PrivThManagerImpl.unmark0(th);
			}
		} finally {
			if (oldContext != null && oldContext != sysContext)
				resman.switchToContext(oldContext);
		}
    }

    /**
     * Returns an <code>URL</code> to the resource with the specified name
     * in this bundle.
     *
     * @param name is a string containing the name of the resource
     *        to be read.
     * @return An <code>URL</code> to the resource with the specified name
     *     or null if the resource can not be found or the access check fails.
     */
    public URL getResource(String name)
    {
        if(name == null)
        {
            throw new NullPointerException("Resource path cannot be null!");
        }
	
		Object oldContext = Framework.resmanEnabled ? resman.switchToContext(sysContext) : null;
		try {
			Thread th = PrivThManagerImpl.markCurrent0();
			try {
				if (!Framework.useDoPrivileged)
					return getResource0(name, null);

				try
				{
					return (URL)Framework.security.doPrivileged(
						102, name, this,
					    AccessController.getContext(), null);
				}
				catch (Exception e)
				{
					if (e instanceof IllegalStateException)
						throw (IllegalStateException)e;
					
					if (FWLog.LVL >= 2)
						FWLog.instance.warning(0, "Error while loading resource!", e);
				}
				return null;
			} finally {
				if (th != null) PrivThManagerImpl.unmark0(th);
			}
		} finally {
			if (oldContext != null && oldContext != sysContext)
				resman.switchToContext(oldContext);
		}
    }

    /**
     * A version of {@link #getResource(String name)} that is called with
     * the caller's access context.
     * @throws IllegalStateException if the bundle is uninstalled.
     */     
    protected URL getResource0(String name, Object key)
    {
		// A resolved bundle searches through its class loader; an INSTALLED one only its own
		// archive. Permission and read errors give null.
		if (name == null)
			return null;
	
		long ticks = FWLog.bundles ? Time.getTick() : 0;
		
		if (Framework.useSecurity)
		{
			try
			{
				Framework.security.checkAdminPermission(this, "resource", key);
			}
			catch (Throwable t)
			{
				if (FWLog.LVL >= 2)
					FWLog.instance.warning(0, "Error while checking for AdminPermission!", t);
				return null;
			}
		}

		if (isFakeBundle)
			return null;

		try {					
			// getState(false) may resolve the bundle first, so a resolvable bundle searches its
			// full class path.
			int st = getState(false);
			if (st == UNINSTALLED)
				throw new IllegalStateException(NLS.fmt("The bundle {0} is already uninstalled.", location));
			
			try {
				// no resources are returned for fragments
				if (loader.fragmentHost != null)
					return null;

				if (st == INSTALLED)
					return (URL)loader.getOwnResource(name, true, false);			
				return loader.provider.getClassLoader().getResource(name);
			}
			catch (Exception e)
			{
				if (FWLog.LVL >= 2)
					FWLog.instance.warning(0, "Error while getting resource!", e);
			}
			return null;
		} finally {
			if (FWLog.LVL >= 4 && FWLog.bundles)
			{
                ticks = Time.getTick() - ticks;
				FWLog.instance.debug(0, NLS.fmt("[Bundles] Getting resource from archive: {0} from {1} for {2}",
					name, getLocation0(), Long.toString(ticks)), null);
			}
		}
    }

	
	/**
	 * Returns the resource with the specified name as a stream, without
	 * going through the doPrivileged call.
	 * @throws IllegalStateException if the bundle is uninstalled.
	 */ 
	InputStream getResourceFA(String name, Object key)
	{
		if (name == null)
			return null;

		long ticks = FWLog.bundles ? Time.getTick() : 0;
		Object oldContext = Framework.resmanEnabled ? resman.switchToContext(sysContext) : null;
		try
		{
			// Stream variant of getResource0, with its own context switch, for callers that skip
			// doPrivileged.
			if (Framework.useSecurity)
			{
				try
				{
					Framework.security.checkAdminPermission(this, "resource", key);
				}
				catch (Throwable t)
				{
					if (FWLog.LVL >= 2)
						FWLog.instance.warning(0, "Error while checking for AdminPermission!", t);
					return null;
				}
			}
		
			if (isFakeBundle)
				return null;

			try {
				int st = getState(false);
				if (st == UNINSTALLED)
				{
					throw new IllegalStateException(NLS.fmt("The bundle {0} is already uninstalled.", location));
				}

				try {
					Object res = null;
					// no resources are returned for fragments
					if (loader.fragmentHost == null)
					{
						if (st == INSTALLED)
							res = loader.getOwnResourceAsStream(name, true);
						else
							res = loader.provider.getClassLoader().getResourceAsStream(name);
					}

					return (InputStream)res;
				}
				catch (Exception e)
				{
					if (FWLog.LVL >= 2)
						FWLog.instance.warning(0, "Error while getting resource from FrameworkAccess!", e);
				}
				return null;
			} finally {
				if (FWLog.LVL >= 4 && FWLog.bundles)
				{
	                ticks = Time.getTick() - ticks;
					FWLog.instance.debug(0, NLS.fmt("[Bundles] Getting resource from archive: {0} from {1} for {2}",
						name, getLocation0(), Long.toString(ticks)), null);
				}
			}
		} finally {
			if (oldContext != null && oldContext != sysContext)
				resman.switchToContext(oldContext);
		}
    }

    /**
     * Returns the bundle context.
     * Returns null if:
     * - the bundle is not STARTING, ACTIVE or STOPPING, or
     * - the bundle is a fragment
     * @return the bundle context.
     */
    public BundleContext getBundleContext()
    {
		Object oldContext = Framework.resmanEnabled ? resman.switchToContext(sysContext) : null;
		try {
			Thread th = PrivThManagerImpl.markCurrent0();
			try {
				if (Framework.useSecurity)
				{
					Framework.security.checkAdminPermission(this, "context");
				}
	
				// getState() may resolve the bundle when simple mode is off.
				switch (getState())
				{
					case ACTIVE:
					case STOPPING:
					case STARTING:
						// a fragment must return null
		                if( loader.fragmentHost != null )
		                {
		                    return null;
		                }
						return bundleCtx;
	
					default:
						return null;
				}
			} finally {
				if (th != null) PrivThManagerImpl.unmark0(th);
			}
		} finally {
			if (oldContext != null && oldContext != sysContext)
				resman.switchToContext(oldContext);
		}
    }

    /**
     * Waits for any operation in progress, then adds a hold. Each call needs a matching
     * unlockState.
     */
    protected void lockState()
    {
        synchronized (synch)
        {
            waitForStateChange(false, false);
            blocked++;
        }
    }

    
    protected void unlockState(boolean ok)
    {
        synchronized (synch)
        {
            blocked--;
            // With ok, a RESOLVED bundle is reset to INSTALLED when the hold is released.
            if (ok && rstate == BundleImpl.RESOLVED) 
            { 
                rstate = BundleImpl.INSTALLED;
                state = BundleImpl.INSTALLED;
            }
            if (!notified)
            { 
                notified = true;
                synch.notifyAll();   
            } 
        }
    }

    /**
     * Normalizes each Bundle-ClassPath entry into archive.path: quotes and one leading '/' are
     * removed, text after ';' is dropped, '.' becomes '/' and a directory gets a trailing '/'. For
     * example '"/lib/a.jar", ., classes' becomes 'lib/a.jar', '/', 'classes/'.
     */
    private BundleLoader createClassLoader(Dictionary headers, int domain) throws BundleException
    {
        String bcp = (String)headers.get("Bundle-ClassPath");
                
        if (bcp != null)
        {
            VBundleClassPath : for (StringTokenizer st = new StringTokenizer(bcp, ",");
                st.hasMoreTokens();)
            {
                String v = st.nextToken().trim();

                if (v.length() == 0)
                    continue VBundleClassPath;
                
                // A lone '"' or an empty '""' entry is skipped.
                if (v.charAt(0) == '\"')
                {
                	if (v.length() == 1)
                		continue VBundleClassPath;
                	if (v.charAt(v.length() - 1) == '\"')
                	{
                		if (v.length() == 2)
                			continue VBundleClassPath;
						v = (v.charAt(1) == '/') ? ((v.length() == 3) ? "/" : v.substring(2, v.length() - 1)) : v.substring(1, v.length() - 1);
					}
                	else
						v = v.charAt(1) == '/' ? v.length() == 2? "/" : v.substring(2) : v.substring(1);
                }
                else if(v.charAt(0) == '/')
					v = v.length() == 1 ? v: v.substring(1);
					
                if (archive.path == null)                
                    archive.path = new Vector(st.countTokens());

				int idx = 0;						
				if ((idx = v.indexOf(';')) != -1)
					v = v.substring(0, idx).trim();
				
				if( v.equals(".") )
					v = "/";				
                else if ((v.charAt(v.length()-1) != '/') && (!v.endsWith(".jar")))
                    v = v + '/';

                archive.path.addElement(v);
            }
            if (archive.path != null)
            {
                // Every class path entry gets a pathState slot, initialised to -3.
                archive.pathState = new int[archive.path.size()];
                for (int i = archive.pathState.length - 1; i >= 0; i--)
                {
                    archive.pathState[i] = -3;
                }
            }
        }

        BundleLoader nu = new BundleLoader(this, true);
        if (nativepath != null)
        {
            // Domain 2 only checks that the native libraries exist in the archive. Other domains
            // extract them, with install set for domain 1, unless the bundle is fake.
            if (domain == 2)
            {
                checkNatives(nu);
            }
            else if (!isFakeBundle)
        	{
                extractNatives(domain > 0);
			}
	    }
	    return nu;
	}

	
    /**
     * Returns the first index at or after i whose char is above ' ', or -1 when only blanks and
     * control characters remain.
     */
    protected static final int removeSpaces(String s, int i)
    {
        for (; i < s.length(); i++)
            if (s.charAt(i) > ' ')
                return i;
		
        return -1;
    }

    /**
     * Asks storage for each native path and records the extracted file under its library name in
     * archive.nativeLibs. The first path storage cannot provide throws NATIVECODE_ERROR.
     */
    private void extractNatives(boolean install) throws BundleException
	{
		loop : for (int x = 0; x < nativepath.size(); x++)
	    {
			String val = null;
	        String path = (String)nativepath.elementAt(x);
	        try
	        {
	            val = Framework.storage.getNativeLibrary(path, archive.storageInfo, install);
	        }
	        catch (Throwable t)
	        {
	            if (FWLog.LVL >= 1)
	                FWLog.instance.error(0, "Error while getting native library!", t);
	        }
	        if (val != null)
	        {
	            if (archive.nativeLibs == null)
	                archive.nativeLibs = new Hashtable(10);
	            
	            archive.nativeLibs.put(BundleLoader.getNativeLibName(path), val);
	            continue loop;
	        }
			
	        throw new BundleException(NLS.fmt("Can't load native library {0} from bundle {1}",  
	            path, this), BundleException.NATIVECODE_ERROR);
	    }
	}

	
    /**
     * Checks that the archive holds every native library of the bundle.
     */
    private void checkNatives(BundleLoader loader) throws BundleException
	{
        int i = 0, size = nativepath.size();
	    try
        {
		    for (; i < size; i++) 
            {
    		    // Stops at the first library not found; the index names it in the exception.
    		    if (!archive.hasResource(loader, (String)nativepath.elementAt(i)))
    				break;// the library is missing
    		}
	    }
        catch(Throwable t)
        {
            if (FWLog.LVL >= 1)
                FWLog.instance.error(0, "Can't load native library!", t);
            throw new BundleException(NLS.fmt("Can't load native library {0} from bundle {1}", 
				nativepath.elementAt(i), this), BundleException.NATIVECODE_ERROR);
        }

	    if (i < size)
        {// a library is missing
		    throw new BundleException(NLS.fmt("Can't load native library {0} from bundle {1}", 
                nativepath.elementAt(i), this), BundleException.NATIVECODE_ERROR);
        }
	}

    
    // finds the next ';' or ',' that is not inside quotes
    // idx is the starting point from which the search is made
    // returns -1 if no such ',' or ';' is found
    private static final int skipRest(String s, int idx)
    {
        boolean out = true;
        while ((idx < s.length()))
        {
            char c = s.charAt(idx);
            if (c == '\"')
                out = !out;

            if (out && (c == ';' || c == ','))
            {
                return idx;
            }
            idx++;            
        }
        return -1;
    }

	
    /**
     * Picks the Bundle-NativeCode clause that fits this platform. Returns its paths, an empty
     * Vector when nothing fits but a trailing '*' makes the header optional, or null.
     */
    private static final Vector getBest(String nativePath) throws BundleException {
        int begin = BundleImpl.removeSpaces(nativePath, 0);
        if (begin == -1) {
            return null;
        }
        Vector result = null;
        Vector parsed = null;
        // os.version is parsed once into Framework.osVerR4; an unparsable value counts as the
        // empty version.
        if (Framework.osVerR4 == null) {
            try {
                Framework.osVerR4 = Util.newVersion(Framework.osversion);
            } catch (IllegalArgumentException iae) {
                if (FWLog.LVL >= 3) {
					FWLog.instance.info(0, NLS.fmt("Cannot parse the os.version system property value {0}", Framework.osversion));
				}
                Framework.osVerR4 = Version.emptyVersion;
            }
        }
        int best = 0;
        // bits 1, 4 and 16 (selection-filter, language, osversion) count as matched until a parameter says otherwise;
        // osname (256) and processor (128) must be matched explicitly
        int flag = 21;
        int end = begin;
        // Each parameter value goes to checkValue, which ORs actionOR into flag on a match or XORs
        // actionXOR on a miss. A clause qualifies when bits 1, 4 and 16 are set and flag is at
        // least 405 (21+128+256), so osname and processor both matched. For example 21, osname
        // match 277, processor match 405.
        int actionOR = 0;
        int actionXOR = 0;
        boolean quoted = false;
        boolean optional = false;
        String checkedValue = null;
        Vector aliases = null;
        int len;
        // ignore trailing white space
        for (len = nativePath.length(); Character.isSpaceChar(nativePath.charAt(len - 1)); len--) {}
        while (true) {
            int i = begin;
            while (true) {
                // The labelled blocks let parsing jump to the end of a parameter (nextToken), to
                // the last path of a clause (lastPath) or to the end of the clause (clauseDone).
                clauseDone: {
                    lastPath: {
                        if (i < len) {
                            nextToken: {
                                if (nativePath.charAt(i) == '=') {
                                    boolean honorIgnoreSpaces = false;
                                    switch (end - begin) {
                                        case 6:
                                            actionOR = 256;
                                            // A parameter kind whose 'seen' bit is set is skipped,
                                            // so repeated values act as OR: after one match the
                                            // rest are ignored.
                                            if ((flag & 0x100) == 0
                                                    && "osname".regionMatches(0, nativePath, begin, 6)) {
                                                checkedValue = Framework.osname;
                                                Vector knownAliases;
                                                if (Framework.osAliases == null) {
                                                    if (Framework.osaliases == null) {
                                                        knownAliases = null;
                                                    } else {
                                                        knownAliases = parseAliases(Framework.osaliases);
                                                        Framework.osAliases = knownAliases;
                                                    }
                                                } else {
                                                    knownAliases = Framework.osAliases;
                                                }
                                                aliases = knownAliases;
                                                actionXOR = 0;
                                                honorIgnoreSpaces = BundleImpl.ignoreSpaces;
                                            }
                                            break;
                                        case 8:
                                            if ((flag & 8) == 0
                                                    && "language".regionMatches(0, nativePath, begin, 8)) {
                                                checkedValue = Framework.language;
                                                aliases = null;
                                                actionOR = 12;
                                                // A language miss clears bit 4, and a later language
                                                // match sets 12 and restores it.
                                                actionXOR = flag & 4;
                                            }
                                            break;
                                        case 9:
                                            actionOR = 128;
                                            if ((flag & 0x80) == 0
                                                    && "processor".regionMatches(0, nativePath, begin, 9)) {
                                                checkedValue = Framework.osprocessor;
                                                Vector knownAliases;
                                                if (Framework.processorAliases == null) {
                                                    if (Framework.cpualiases == null) {
                                                        knownAliases = null;
                                                    } else {
                                                        knownAliases = parseAliases(Framework.cpualiases);
                                                        Framework.processorAliases = knownAliases;
                                                    }
                                                } else {
                                                    knownAliases = Framework.processorAliases;
                                                }
                                                aliases = knownAliases;
                                                actionXOR = 0;
                                                break;
                                            }
                                            if ((flag & 0x40) == 0
                                                    && "osversion".regionMatches(0, nativePath, begin, 9)) {
                                                // osversion sets 64 and 16 on a match; a miss clears
                                                // bit 16.
                                                actionOR = 80;
                                                checkedValue = "";
                                                actionXOR = flag & 0x10;
                                            }
                                            break;
                                        case 16:
                                            if ((flag & 2) == 0
                                                    && "selection-filter".regionMatches(0, nativePath, begin, 16)) {
                                                checkedValue = "";
                                                aliases = null;
                                                // selection-filter sets 2 and 1 on a match; a miss
                                                // clears bit 1.
                                                actionOR = 3;
                                                actionXOR = flag & 1;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    if (checkedValue != null) {
                                        i++;
                                        begin = end = BundleImpl.removeSpaces(nativePath, i);
                                        if (begin == -1) {
                                            if (FWLog.LVL >= 1) {
                                                FWLog.instance.error(0, NLS.fmt("Bad native clause (begin): {0}", nativePath), null);
                                            }
                                            break clauseDone;
                                        }
                                        // A quoted value may contain ';' and ','; it ends at the
                                        // closing quote.
                                        if (quoted = nativePath.charAt(begin) == '"') {
                                            begin++;
                                            end = begin;
                                        }
                                        i = begin;
                                        while (i < len) {
                                            if (nativePath.charAt(i) <= ' ') {
                                                if (!quoted && FWLog.LVL >= 1) {
                                                    FWLog.instance.error(0, NLS.fmt("Bad native clause (extra space at index {0}): {1}",
                                                            Integer.toString(i), nativePath), null);
                                                }
                                                i++;
                                                continue;
                                            }
                                            if (quoted && nativePath.charAt(i) == '"') {
                                                flag = BundleImpl.checkValue(nativePath, begin, end, checkedValue, aliases,
                                                        honorIgnoreSpaces, actionOR, actionXOR, flag);
                                                i++;
                                                begin = BundleImpl.removeSpaces(nativePath, i);
                                                if (begin == -1) {
                                                    break clauseDone;
                                                }
                                                switch (nativePath.charAt(begin)) {
                                                    case ',':
                                                        break clauseDone;
                                                    case ';':
                                                        break nextToken;
                                                    default:
                                                        throw new BundleException(NLS.fmt("Wrong native clause: {0}", nativePath), 8);
                                                }
                                            }
                                            if (nativePath.charAt(i) == ';') {
                                                if (quoted) {
                                                    i++;
                                                    end = i;
                                                    continue;
                                                }
                                                flag = BundleImpl.checkValue(nativePath, begin, end, checkedValue, aliases,
                                                        honorIgnoreSpaces, actionOR, actionXOR, flag);
                                                begin = i;
                                                break nextToken;
                                            }
                                            if (nativePath.charAt(i) != ',') {
                                                i++;
                                                end = i;
                                                continue;
                                            }
                                            if (!quoted) {
                                                break;
                                            }
                                            i++;
                                            end = i;
                                        }
                                        if (quoted) {
                                            begin--;
                                            if (FWLog.LVL >= 1) {
                                                FWLog.instance.error(0, NLS.fmt("Bad native clause (end): {0}", nativePath), null);
                                            }
                                        }
                                        flag = BundleImpl.checkValue(nativePath, begin, end, checkedValue, aliases,
                                                honorIgnoreSpaces, actionOR, actionXOR, flag);
                                        begin = i;
                                        break clauseDone;
                                    }
                                    // unknown or repeated parameter: skip its value
                                    i++;
                                    // Unknown or repeated parameters skip their value, quotes
                                    // included, via skipRest.
                                    begin = BundleImpl.skipRest(nativePath, i);
                                    if (begin == -1 || nativePath.charAt(begin) == ',') {
                                        break clauseDone;
                                    }
                                } else {
                                    if (nativePath.charAt(i) <= ' ') {
                                        end = i;
                                        i++;
                                        i = BundleImpl.removeSpaces(nativePath, i);
                                        if (i == -1) {
                                            break lastPath;
                                        }
                                        continue;
                                    }
                                    if (nativePath.charAt(i) != ';') {
                                        if (nativePath.charAt(i) == ',') {
                                            break lastPath;
                                        }
                                        if (nativePath.charAt(i) == '*') {
                                            optional = true;
                                            break clauseDone;
                                        }
                                        i++;
                                        end = i;
                                        continue;
                                    }
                                    if (parsed == null) {
                                        parsed = new Vector(3);
                                    }
                                    // Text before ';' that is not a parameter is a library path of
                                    // this clause.
                                    parsed.addElement(nativePath.substring(begin, end));
                                    begin = i;
                                }
                            }
                            begin++;
                            begin = BundleImpl.removeSpaces(nativePath, begin);
                            if (begin == -1) {
                                break clauseDone;
                            }
                            quoted = false;
                            end = begin;
                            checkedValue = null;
                            break;
                        }
                    }
                    if ((flag & 0x15) == 21 && flag >= 405) {
                        if (parsed == null) {
                            parsed = new Vector(3);
                        }
                        parsed.addElement(nativePath.substring(begin, end));
                    }
                    begin = i;
                }
                // Later qualifying clauses with an equal or higher flag replace earlier ones.
                if (parsed != null && (flag & 0x15) == 21 && flag >= 405
                        && ((flag > best) || (flag == best))) {
                    result = parsed;
                    best = flag;
                }
                // A ',' after the clause starts the next one with a fresh flag and path list.
                if (begin != -1) {
                    begin++;
                    int next = BundleImpl.removeSpaces(nativePath, begin);
                    end = next;
                    begin = next;
                    if (next != -1) {
                        parsed = null;
                        flag = 21;
                        break;
                    }
                }
                if ((result == null) && optional) {
                    result = new Vector(0);
                }
                return result;
            }
        }
    }

    /**
     * Dispatches on actionOR: 3 checks a selection filter, 80 an OS version range, and others
     * compare strings against checkedValue and its aliases.
     */
    private static final int checkValue(String nativePath, int begin, int end, String value, Vector aliases, boolean honorIgnoreSpaceSelfcheck, int nint, int whenCheckIsOK, int flag) throws BundleException {
        switch(nint) {
            case 3 : {
                flag = BundleImpl.checkFilter(nativePath, begin, nint, whenCheckIsOK, flag);
                break;
            }

            case 80 : {
                // For a quoted osversion the range parser is given the index of the opening quote.
                if ('\"' == nativePath.charAt(begin - 1)) {
                    flag = BundleImpl.checkOsversion(nativePath, begin - 1, whenCheckIsOK, flag);
                } else {
                    flag = BundleImpl.checkOsversion(nativePath, begin, whenCheckIsOK, flag);
                }
                break;
            }

            default : 
            {
                flag = BundleImpl.checkString(nativePath, begin, end, value, aliases, nint, whenCheckIsOK, flag, honorIgnoreSpaceSelfcheck);
                break;
            }
        }
        return flag;
    }

    /**
     * Parses the filter at begin and matches it against the framework or system properties with
     * lower-cased keys. Returns flag | orvalue on a match, flag ^ xorvalue on a miss; the pooled
     * filter is freed on both paths.
     */
    private static final int checkFilter(String filter, int begin, int orvalue, int xorvalue, int flag) throws BundleException {
        LDAPSearch f = LDAPSearch.getFilter();
        try {
            LDAPSearch.parse(f, filter, begin, true);
        } catch (InvalidSyntaxException e) {
            if (FWLog.LVL >= 1) {
				FWLog.instance.error(0, "Invalid syntax of selection-filter!", e);
			}
            f.free();
            throw new BundleException(NLS.fmt("Invalid syntax of selection-filter: {0}", e), 8);
        }
        Dictionary props = Framework.launchedThrouhtFactory ? Framework.sysprops : System.getProperties();
        props = ServiceRegistrationImpl.toLowerCase(props);
        boolean  match = f.match0(props, false);
        f.free();
        return match ? orvalue | flag : xorvalue ^ flag;
    }

    /**
     * Case-insensitive exact match against value or any alias. With honorIgnoreSpaceSelfCheck, a
     * match that ignores whitespace also counts; 'Windows XP' then matches 'WindowsXP'.
     */
    private static final int checkString(String string, int begin, int end, String value, Vector aliases, int orvalue, int xorvalue, int flag, boolean honorIgnoreSpaceSelfCheck) {
        int len = end - begin;
        if ((len == value.length()) && value.regionMatches(true, 0, string, begin, len)) {
            return orvalue | flag;
        }
        if ((aliases != null)) {
            for(int i = 0; i < aliases.size(); i++) {
                String alias = (String)aliases.elementAt(i);
                if ((len == alias.length()) && alias.regionMatches(true, 0, string, begin, len)) {
                    return orvalue | flag;
                }
            }
        }
        if ((honorIgnoreSpaceSelfCheck)) {
            if (BundleImpl.equalsIgnoreSpace(string, begin, end, value, true)) {
                return orvalue | flag;
            }
            if ((aliases != null)) {
                for(int i = 0; i < aliases.size(); i++) {
                    String alias = (String)aliases.elementAt(i);
                    if (BundleImpl.equalsIgnoreSpace(string, begin, end, alias, true)) {
                        return orvalue | flag;
                    }
                }
            }
        }
        return xorvalue ^ flag;
    }

    /**
     * Compares s1[begin1,end1) with s2 skipping whitespace and ignoring trailing whitespace, so
     * 'Windows XP' equals 'WindowsXP'. Upper- and lower-case forms are compared as
     * String.equalsIgnoreCase does.
     */
    static final boolean equalsIgnoreSpace(String s1, int begin1, int end1, String s2, boolean ignoreCase) {
        int begin2 = 0;
        int end2 = s2.length();
        while((s1.charAt(end1 - 1) <= ' ')) {
            end1--;
        }

        while((s2.charAt(end2 - 1) <= ' ')) {
            end2--;
        }

        while ((begin2 < end2) && (begin1 < end1)) {
            char c1 = s1.charAt(begin1);
            char c2 = s2.charAt(begin2);
            if (c1 <= ' ') {
                begin1++;
                if (c2 <= ' ') {
                    begin2++;
                }

                continue;
            }
            if (c2 <= ' ') {
                begin2++;
                continue;
            }

            if (c1 != c2) {
                if (!ignoreCase) {
                    return false;
                }
                char u1 = Character.toUpperCase(c1);
                char u2 = Character.toUpperCase(c2);
                if (u1 != u2) {
                    if (Character.toLowerCase(u1) != Character.toLowerCase(u2)) {
                        return false;
                    }
                }
            }

            begin1++;
            begin2++;
        }
        return (begin1 == end1) && (begin2 == end2);
    }

    private static final int checkOsversion(String nativePath, int begin, int whenCheckIsOK, int flag) {
        VersionRange vr = new VersionRange(nativePath, begin);
        // A match sets bits 64 and 16; a miss XORs whenCheckIsOK.
        return vr.isIncluded(Framework.osVerR4) ? flag | 0x50 : flag ^ whenCheckIsOK;
    }

    /**
     * Splits a comma list into trimmed non-empty entries: 'win32, windows' gives 'win32' and
     * 'windows'. Returns null when there are none.
     */
    private static final Vector parseAliases(String aliases) {
        int size = aliases.length();
        int begin = 0;
        int end = 0;
        Vector vec = null;
        int i = 0;
        while(i < size) {
            if (aliases.charAt(i) == ',') {
                if (end > begin) {
                    if (vec == null) {
                        vec = new Vector(3);
                    }
                    vec.addElement(aliases.substring(begin, end));
                }
                i++;
                begin = i;
                end = i;
            } else {
                if (aliases.charAt(i) <= ' ') {
                    i = BundleImpl.removeSpaces(aliases, i);
                    if (begin == end) {
                        begin = i;
                        end = i;
                    }
                } else {
                    i++;
                    end = i;
                }
            }
        }
        if (end > begin) {
            if (vec == null) {
                vec = new Vector(3);
            }
            vec.addElement(aliases.substring(begin, end));
        }
        return vec;
    }

    /**
     * Loads the activator class through the bundle's loader, creates it, and calls its start with
     * the bundle context, inside doPrivileged when security is on. The thread mark is removed
     * during the call and restored after. On failure the bundle's services and listeners are
     * released, unless it was overtaken or had nothing registered, and the error is rethrown.
     */
    private void startIt(int previousActual) throws Throwable {
        if (activator == null) {
			return;
		}
        boolean started = false;
        // started is true if services were already registered, so a failing activator still leads
        // to cleanup.
        started = (null != bundleCtx.regServices) && (bundleCtx.regServices.size() > 0);
        Object o1 = null;
        long startTimestamp = 0;
        long endTimestamp = 0;
        try {
            if ((Framework.resmanEnabled)) {
                // Class loading and the activator run in the bundle's resource context; the
                // previous context is restored on both paths.
                o1 = resman.switchToBundleContext(this);
            }
            ClassLoader cl = loader.getClassLoader();
            if (FWLog.measurements || FWLog.bundles) {
				startTimestamp = Time.getTick();
			}
            Thread current = PrivThManagerImpl.threads == null ? null : 
                    PrivThManagerImpl.unmark0(Thread.currentThread());
            try {
                Class bact = cl.loadClass(activator);
                if ((FWLog.classProvider) || (FWLog.measurements)) {
					DefaultClassProvider.printLoaders(false);
				}
                if ((FWLog.measurements || FWLog.bundles)) {
					startTimestamp = Time.getTick();
				}
                bActivator = (BundleActivator)bact.newInstance();
                started = true;
                if ((FWLog.measurements) || (FWLog.bundles)) {
                    endTimestamp = Time.getTick();
                    FWLog.instance.measure(NLS.fmt("[Bundles] (+) Instantiating BundleActivator of {0} took {1}", 
                    getLocation0(), Long.toString(endTimestamp - startTimestamp)), false);
                    if ((FWLog.LVL >= 3)) {
						FWLog.instance.info(0, NLS.fmt("[Bundles] [BEGIN - BundleActivator.start()] Starting bundle: {0}", getLocation0()));
					}
                }
                if ((Framework.useSecurity)) {
                    Framework.security.doPrivileged(2, bActivator, bundleCtx, null, null);
                } else {
                    bActivator.start(bundleCtx);
                }
                if ((FWLog.measurements) || (FWLog.bundles)) {
                    FWLog.instance.measure(NLS.fmt("[Bundles] (+) [END - BundleActivator.start()] Starting bundle: {0} took {1}", 
                    getLocation0(), Long.toString(Time.getTick() - endTimestamp)), false);
                }
            } finally {
                if (current != null) {
					PrivThManagerImpl.markCurrent0(current);
				}
            }
        } catch (Throwable t) {
            if (o1 != null) {
				resman.switchToContext(o1);
			}
            if (((FWLog.measurements) || (FWLog.bundles)) && started) {
                FWLog.instance.measure(NLS.fmt("[Bundles] (+) [END - BundleActivator.start()] Starting bundle: {0} took {1}", 
                    getLocation0(), Long.toString(Time.getTick() - endTimestamp)), false);
            }
            if (FWLog.LVL >= 1) {
				FWLog.instance.error(0, "Error occurred while trying to activate bundle!", t);
			}
            if (started == true)
                if (!timedout)
                    if (previousActual == actual) {
						freeResources(false);
					}
            throw t;
        }
        if (o1 != null) {
			resman.switchToContext(o1);
		}
    }

    /**
     * Calls the activator's stop when the bundle really started. Then, if not overtaken, it frees
     * services and listeners and queues a lazy restore, which an uninstall defers. Activator
     * errors are rethrown after cleanup unless resolveFailed, the fromPM flag, is set.
     */
    private void stopIt(boolean resolveFailed, boolean wasStarted, int previousActual) throws BundleException {
        Throwable exc = null;
        Object context = null;
        if (wasStarted) try {
            if (bActivator != null) {
                context = Framework.resmanEnabled ? resman.switchToBundleContext(this) : null;
                if ((Framework.useSecurity)) {
                    Framework.security.doPrivileged(3, bActivator, bundleCtx, null, null);
                } else {
                    bActivator.stop(bundleCtx);
                }
            }
        } catch (Throwable t) {
            if (FWLog.LVL >= 1) {
				FWLog.instance.error(0, "Error occurred while trying to stop bundle!", t);
			}
            if (!resolveFailed) {
				exc = t;
			}
        } finally {
            if (context != null) {
				resman.switchToContext(context);
			}
        }
        if (previousActual == actual) {
            if (!timedout) {
				freeResources(false);
			}
            // No lazy restore during framework shutdown or for fromPM stops.
            if (!resolveFailed && (Framework.systemBundle.state != Bundle.STOPPING))
                if (uselazy && enableLazyRestore)
                    if (!inUninstall) {
						lazyRestore();
					} else {
						callLazyRestore = true;
					}
        }
        inUninstall = false;
        if (exc != null) {
            if (exc instanceof BundleException) {
                throw (BundleException)exc;
            }
            if (exc instanceof Error) {
                throw (Error)exc;
            }
            throw new BundleException(exc.toString(), 0, exc);
        }
    }

    /**
     * Adds a pooled event entry to the framework's event queue, through doPrivileged when enabled;
     * failures there are ignored.
     */
    private static void lazyRestore() {
        Thread current = PrivThManagerImpl.markCurrent0();
        try {
            if (Framework.useDoPrivileged) {
                try {Framework.security.doPrivileged(113, null, null, null, null);} catch (Exception e) {}
            } else
				lazyRestore0();
        } finally {
            if (current != null) {
				PrivThManagerImpl.unmark0(current);
			}
        }
    }

    protected static void lazyRestore0() {
        EventEntry ee = (EventEntry)EventEntry.pool.getObject();
        ee.type = 11;
        Framework.events.addEvent(ee);
    }

    /**
     * Unregisters the bundle's services from last to first and ungets services it uses. With lazy
     * only the registrations go. Otherwise the context is detached and replaced by a copy, or by
     * null during uninstall, and listeners are removed. Errors are logged, not thrown.
     */
    private void freeResources(boolean lazy) {
        bActivator = null;
        try {
            BundleContextImpl ctx = this.bundleCtx;
            if (ctx == null) {
				return;
			}
            ServiceRegistrationImpl tmpReg = null;
            if (!lazy) {
                ctx.bundle = null;
                this.bundleCtx = inUninstall ? null : new BundleContextImpl(ctx);
                Framework.events.removeAllListeners(this);
            }
            // The registry list can shrink while services unregister, so the index is clamped to
            // the current size at each step.
            for(int i = ctx.regServices.size() - 1; i >= 0;) {
                tmpReg = null;
                synchronized(ctx.regServices) {
                    int last = ctx.regServices.size();
                    if (i >= last) {
                        if (last == 0) {
							break;
						}
                        i = last - 1;
                    }
                    tmpReg = (ServiceRegistrationImpl)ctx.regServices.elementAt(i);
                }
                try {
                    tmpReg.unregister(false, ctx);
                } catch (IllegalStateException ise) {
                    if (FWLog.LVL >= 4) {
						FWLog.instance.debug(0, NLS.fmt("IllegalStateException while unregistering service! {0}", ise), null);
					}

                    tmpReg.cleanup(false, false, 0, ctx);
                }
                i--;
            }
            if (!inUninstall) {
                ctx.regServices.removeAllElements();
                this.bundleCtx.bundle = this;
            }
            if (!lazy) {
                ServiceReferenceImpl lastUsed = null;
                // An element seen twice in a row is passed over, so each used reference gets at
                // most one ungetService attempt in a row and the loop ends.
                for(int i = 0, last; ; ) {
                    ServiceReferenceImpl tmpUsed = null;
                    synchronized(ctx.usedServices) {
                        last = ctx.usedServices.size();
                        if (last <= i) {
							break;
						}
                        tmpUsed = (ServiceReferenceImpl)ctx.usedServices.elementAt(i);
                    }
                    if (tmpUsed == lastUsed) {
                        if (++i == last) break;
                    } else
                        try {
                            lastUsed = tmpUsed;
                            if (tmpUsed.ungetService(this, ctx, false))
                                if (++i == last) break;

                        } catch (IllegalStateException ise) {
                            if (FWLog.LVL >= 4) {
								FWLog.instance.debug(0, NLS.fmt("IllegalStateException while unregistering service! {0}", ise), null);
							}
                        }
                }
            }
            if (!inUninstall) ctx.usedServices.removeAllElements();
        } catch (Throwable t) {
            if (FWLog.LVL >= 1) {
				FWLog.instance.error(0, NLS.fmt("Unexpected error, cleanup of {0} not performed correctly", this), t);
			}
        }
    }

    /**
     * nativepath becomes null and nativepathError is set when no clause fits; an optional header
     * that fits nothing leaves nativepath null with no error.
     */
    private void doNative(Dictionary m) throws BundleException {
        String natives = (String)m.get("Bundle-NativeCode");
        if (natives != null) {
            nativepath = getBest(natives);
            if (nativepath == null) {
				nativepathError = true;
			} else if (nativepath.size() == 0) {
				nativepath = null;
			}
        }
    }

	
	// the signers of the bundle must be granted AllPermission
	private void checkSignersPermissions() throws BundleException {
		// Requires the conditional permission admin to grant AllPermission to the archive's
		// trusted signer DN chains. With no certificates, the check runs with null signers.
		Object certs = null;
		String[] signers = null;
		try {
			certs = Framework.certManager.getCerts(Framework.storage.getArchiveFile(storageInfo), this, true);
			Framework.storage.ungetArchiveFile(storageInfo);
			if (certs != null) {
				signers = DNChainMatching.formatDNChains(Framework.certManager.getTrustedCertChainsInfo(this));
			}
		} catch (IOException e) {
			throw new BundleException("Error while getting certificates!", 0, e);
		}
		try {
			((ConditionalPermissionAdmin)Framework.security.condPermsAdmin).getAccessControlContext(signers).checkPermission(allPermission);
		} catch (AccessControlException ace) {
			throw new BundleException("Bundle doesn't have permissions to update.", BundleException.SECURITY_ERROR, ace);
		}
	}

	
	public long getLastModified() {
		return lastModified;
	}

	
	/**
	 * Parses the manifest to find unresolved imports and exports.
	 */
	private byte doImportExport(Dictionary manifest, BundleLoader loader, boolean addPakcages) throws BundleException {
		// Parses Export-Package, Import-Package, DynamicImport-Package and Require-Bundle into the
		// loader once (0 to 1). With addPakcages and no package lock, exports then enter the
		// package table (to 2). Returns 1 when done, 2 when locked, and 0 when there was no
		// manifest.
		if (importExportDone == 2) {
			if (PackagesManager.lock > 0 && !PackagesManager.ignoreLock) {
				return 2;
			}
			return 1;
		}
		
		if (importExportDone == 0) {
			if (manifest != null) {
				if (Framework.cacheHeaders != null) {
					// Records which cacheHeaders the manifest holds, for getHeader.
					for(int i = 0; i < Framework.cacheHeaders.length; i++) {
						String val = (String)manifest.get(Framework.cacheHeaders[i]);
						if (val != null) {
							cachedHeaders |= 1 << i;
						}
					}
				}
				activator = (String)manifest.get("Bundle-Activator");
				if(activator!=null) activator=activator.trim();
				updateUrl = (String)manifest.get("Bundle-UpdateLocation");
				String exports = (String)manifest.get("Export-Package");
				String imports = (String)manifest.get("Import-Package");
				String dynImports = (String)manifest.get("DynamicImport-Package"); //r4 only
				String requires = null;
				//Require-Bundle is read for R4 bundles, or for bundles with a symbolic name when no_strctR4 is set
				if (isR4 || (no_strctR4 && symbolicName != null)) {
					requires = (String)manifest.get("Require-Bundle");
				} 
				int begin = 0;
				if (exports != null) {
					do {
						//remove spaces and starting ;
						if ((begin = removeSpaces(exports, begin)) >= exports.length() || begin == -1) {
							break;
						}
						ExportedPackageInfo info = new ExportedPackageInfo(loader);
						begin = readExportedPackage(exports, begin, info, !isR4);
						if (loader.exportPackages == null) {
							loader.exportPackages = new Vector(3,2);
						}
						// Each name of a clause is checked against the exports so far and unlinked
						// from the clause chain as it is added.
						do { //here we check if the exported package is already in bundle
							for(int i = 0; i < loader.exportPackages.size(); i++) {
								if (((ExportedPackageInfo)loader.exportPackages.elementAt(i)).equalsInDefinition(info)) {
									throw new BundleException("Package exported twice! : " + info.name, BundleException.MANIFEST_ERROR);
								}
							}
							loader.exportPackages.addElement(info);
							ExportedPackageInfo tmp = info;
							info = info.next;
							tmp.next = null;
						} while(info != null);
					} while(begin != -1);
				}
				begin = 0;
				if (imports != null) {
					do {
						//remove spaces and starting ;
						if ((begin = removeSpaces(imports, begin)) >= imports.length() || begin == -1) {
							break;
						}
						UnresolvedImportInfo info = new UnresolvedImportInfo(loader);
						UnresolvedImportInfo tmp = null;
						begin = readImportedPackage(imports, begin, info, !isR4, true);
						if (loader.importPackages == null) {
							loader.importPackages = new Vector(3,2);
						}
						do {
							loader.importPackages.addElement(info);
							if (loader.exportPackages != null) {
								for(int i = 0; i < loader.exportPackages.size(); i++) { //mark exported packages that are also imported
									ExportedPackageInfo export = (ExportedPackageInfo)loader.exportPackages.elementAt(i); 
									// An exported package that the bundle also imports is marked
									// with state 2.
									if (export.name == info.name) {
										export.state = 2;
									}
								}
							}
							tmp = info;
							info = info.next;
							tmp.next = null;
						} while(info != null);
					} while(begin != -1);
				}
				// For R3 bundles, every export gets the list of imported names as its uses, and an
				// import is added for each export not already imported.
				if (!isR4 && loader.exportPackages != null) {
					//in R3 bundles all exported packages are also imported
					//parse the used elements of r3 exports here
					Vector uses = null;
					if (loader.importPackages != null) {
						uses = new Vector(loader.importPackages.size());
						for(int i = 0; i < loader.importPackages.size(); i++) {
							uses.addElement(((UnresolvedImportInfo)loader.importPackages.elementAt(i)).name);
						}
					} else {
						loader.importPackages = new Vector(loader.exportPackages.size());
					}
					int impSize = loader.importPackages.size();
					for(int i = 0; i < loader.exportPackages.size();) {
						ExportedPackageInfo export = (ExportedPackageInfo)loader.exportPackages.elementAt(i);
						export.used = uses;
						
						int j = 0;
						for(; j < impSize; j++) {
							UnresolvedImportInfo imported = (UnresolvedImportInfo)loader.importPackages.elementAt(j);
							if (imported.name == export.name) {
								break;
							}
						}
						if (j >= impSize) {
							loader.importPackages.addElement(new UnresolvedImportInfo(export));
							export.state = 2;
						}
						i++;
					}
				}
				if (dynImports != null) {//r4
					begin = 0;
					do {
						//remove spaces and starting ;
						if ((begin = removeSpaces(dynImports, begin)) >= dynImports.length() || begin == -1) {
							break;
						}
						UnresolvedImportInfo info = new UnresolvedImportInfo(loader);
						UnresolvedImportInfo tmp = null;
						begin = readImportedPackage(dynImports, begin, info, !isR4, false);
						if (loader.dynImportPackages == null) {
							loader.dynImportPackages = new Vector(3,2);
						}
						do {
							loader.dynImportPackages.addElement(info); 
							tmp = info;
							info = info.next;
							tmp.next = null;
						} while(info != null);
					} while(begin != -1);
				}
				// Set before Require-Bundle parsing, so a requires error still leaves imports and
				// exports recorded.
				importExportDone = 1;
				if (requires != null) {//r4
					begin = 0;
					do {
						//remove spaces and starting ;
						if ((begin = removeSpaces(requires, begin)) >= requires.length() || begin == -1) {
							break;
						}
						RequireBundleInfo info = new RequireBundleInfo(loader);
						begin = readRequires(requires, begin, info);
						if (loader.requireBundles == null) {
							loader.requireBundles = new Vector(3,2);
						}
						loader.requireBundles.addElement(info);
					} while(begin != -1);
				}
				if (!keepmf) {
					manifest = null; //we already got what we need from the manifest....
					bundleLocalization = null;
				}
			}
		}
		if (importExportDone == 1) {//continue
			// The identity tests hold only when all three lists are null.
			if ((loader.importPackages == loader.exportPackages) && 
				(loader.importPackages == loader.requireBundles) && (loader.fragmentHost == null)) { //the bundle has no exports/imports
				loader.importExportDone = true; //no need to check this anymore!
				importExportDone = 2;
				return 1;
			}
			if (PackagesManager.lock > 0 && !PackagesManager.ignoreLock) {
				return 2;
			}
			
			if (addPakcages) {
				if (loader.exportPackages != null) {
					for(int i = 0; i < loader.exportPackages.size(); i++) { //put in exported packages table
						ExportedPackageInfo info = (ExportedPackageInfo)loader.exportPackages.elementAt(i);
						putExportPackageInTable(info);
					}
				}
				loader.importExportDone = true; //no need to check this anymore!
				importExportDone = 2;
			}
			return 1;
		}
		return 0;
	}

	
	/**
	 * Keeps one linked list per package name, ordered by compareExports with the preferred export
	 * first; both the new export and the previous head lose single. Exports of 1.0 and then 2.0
	 * leave 2.0 at the head with 1.0 next.
	 */
	static void putExportPackageInTable(ExportedPackageInfo info) {
		Hashtable packages = PackagesManager.packageTable;
		ExportedPackageInfo first = (ExportedPackageInfo)packages.get(info.name);
		if (first == null) {
			packages.put(info.name, info);
		} else { //there is already export package over here 
			info.single = false;
			first.single = false; //now both are not single
			if (compareExports(first, info)) {//this exported package has higher version than the previous
				packages.put(info.name, info);
				info.next = first;
			} else { //insert somewhere in the middle according to the decreasing versions
				while(first.next != null) {
					if (compareExports(first.next, info)) {
						break;
					}
					first = first.next;
				}
				info.next = first.next;
				first.next = info;
			}
		}
	}

	
	/**
	 * True when info should come before export: a versioned export beats an unversioned one, a
	 * higher version wins, and on equal versions the lower bundle id wins.
	 */
	static boolean compareExports(ExportedPackageInfo export, ExportedPackageInfo info) {
		if (export.version == null || export.version.equals(Version.emptyVersion)) {
			long infoBid = info.exporter==null ? 0 : info.exporter.bundle.bid;
			return (info.version != null && !info.version.equals(Version.emptyVersion)) || 
					(export.exporter!=null && infoBid < export.exporter.bundle.bid);
		} else {
			if (info.version == null) {
				return false;
			}
			int ver = info.version.compareTo(export.version);
			return ver > 0 || 
					(ver == 0 && export.exporter!=null && info.exporter.bundle.bid < export.exporter.bundle.bid);
		}
	}

	
	
	/**
	 * Parses one clause: names separated by ';' followed by attributes and directives shared by
	 * all of them. Names are chained from info through next. Returns the start of the next clause
	 * or -1. For example 'a;b;version=1.0,c' yields a and b with version 1.0 and returns the index
	 * of c.
	 */
	static int readImportedPackage(String header, int begin, UnresolvedImportInfo info, boolean r3, boolean isNotDymanic) throws BundleException {
		UnresolvedImportInfo first = info;
		UnresolvedImportInfo tmp = info;
		int end = 0;
		while (true) {
			end = readToken(header, begin, true, '.', false);
			int end1 = end;
			boolean clauseEnd = false;
			if (end == -1) { //the manifest header is correct so this must be the last import in the manifest header!
				if (tmp == null) {
					tmp = new UnresolvedImportInfo(first.importer);
					info.next = tmp;
					info = tmp;
				}
				tmp.name = header.substring(begin, header.length()).intern(); //faster lookup
				if (tmp.name.length() == 0) {
					throw new BundleException("Bad manifest header format: " + header, BundleException.MANIFEST_ERROR);
				}
			} else {
				char c;
				boolean wildcard = false;
				// Only dynamic imports allow '*' after the name, as in 'org.x.*'.
				if (!isNotDymanic && (header.charAt(end) == '*')) { //then wildcard is defined
					wildcard = true;
					end1 = end + 1;
				}
				end1 = removeSpaces(header, end1);
				if (end1 == -1) {//the manifest header is correct so this must be the last import in the manifest header!
					if (tmp == null) {
						tmp = new UnresolvedImportInfo(first.importer);
						info.next = tmp;
						info = tmp;
					}
					tmp.name = header.substring(begin, end).intern(); //faster lookup
					if (!wildcard && tmp.name.length() == 0) {
						throw new BundleException("Bad manifest header format: " + header, BundleException.MANIFEST_ERROR);
					}
				} else { //cannot be the last!
					c = header.charAt(end1);
					// '=' or ':' after a token means the clause's names ended and parameters
					// begin; a name after parameters is a format error.
					if ((c == '=') || (c == ':')) {//attributes and directives of the clause
						if (tmp != null) {
							throw new BundleException("Bad manifest header format: " + header, BundleException.MANIFEST_ERROR);
						}
						int mask = 0;
						do {
							//a case whose keyword does not match falls through to the others and ends in readAttribute
							switch (header.charAt(begin)) {
								case 'v':
									if (header.regionMatches(false, begin, "version", 0, 7)) {
										if ((mask & 0x2) != 0) {
		  	        						throw new BundleException("Attribute or directive defined twice! : " + header, BundleException.MANIFEST_ERROR);
		  	        					}
		  	        					begin = checkAttrSyntax(header, begin + 7);
		  	        					VersionRange v = new VersionRange();
		  	        					begin = v.init(header, begin, true);
		  	        					// version and specification-version may both appear only
		  	        					// with the same value.
		  	        					if ((mask & 0x4) != 0) {
		  	        						if (!v.sameSpecificationVersion(first.version)) {
		  	        							throw new BundleException("Attribute or directive defined twice! : " + header, BundleException.MANIFEST_ERROR);
		  	        						}
		  	        					}
		  	        					tmp = first;
		  	        					while (tmp != null) {
		      	       						tmp.version = v;
		  	       						  	tmp = tmp.next;
		  	       						}
		  	       						mask |= 0x2;
		  	        					break;
									}
								case 's':
									if (header.regionMatches(false, begin, "specification-version", 0, 21)) {
										if ((mask & 0x4) != 0) {
		  	        						throw new BundleException("Attribute or directive defined twice! : " + header, BundleException.MANIFEST_ERROR);
		  	        					}
		  	        					begin = checkAttrSyntax(header, begin + 21);
		  	        					VersionRange v = new VersionRange();
		  	        					begin = v.init(header, begin, true);
		  	        					if ((mask & 0x2) != 0) {
		  	        						if (!v.sameSpecificationVersion(first.version)) {
		  	        							throw new BundleException("Attribute or directive defined twice! : " + header, BundleException.MANIFEST_ERROR);
		  	        						}
		  	        					} else {
		  	        						tmp = first;
		  	        						while (tmp != null) {
		      	        						tmp.version = v;
		      	        						tmp = tmp.next;
		      	        					}
			  	        				}
		  	        					mask |= 0x4;
		  	        					break;
									}
								case 'r':
									// resolution:=optional marks every name of the clause
									// optional; mandatory is accepted and changes nothing.
									if (isNotDymanic && header.regionMatches(false, begin, "resolution", 0, 10)) {
										if (r3) {
		  									throw new BundleException("R4 syntax used in R3 bundle! : "+ header, BundleException.MANIFEST_ERROR);
		  	        	        		}
		  	        	        		if ((mask & 0x1) != 0) {
		  	        	        			throw new BundleException("Attribute or directive defined twice! : " + header, BundleException.MANIFEST_ERROR);
		  	        	        		}
		  	        	        		begin = checkDirectiveSyntax(header, begin + 10);
		  		        				boolean qoutes = (header.charAt(begin) == '"');
		  		        				if (qoutes) {
		  		        					begin++;
		  		        	        	}
		 	        				
		  		        				if (header.regionMatches(false, begin, "optional", 0, 8)) {
		  		        					tmp = first;
		  		        	      			while (tmp != null) {
		  		        	           			tmp.optional = true;
		  		        					 	tmp = tmp.next;
		  		        	        		}
		  		        					begin = begin + 8;
		  		        				} else if (header.regionMatches(false, begin, "mandatory", 0, 9)) {
		  		        					begin = begin + 9;
		  		        				} else {
		  		        					throw new BundleException("Bad manifest header format: " + header + " : " + header.substring(begin), BundleException.MANIFEST_ERROR);
		  		        				}
		  		        				if (qoutes) {
		  		        					if (header.charAt(begin) != '"') {
		  		        						throw new BundleException("Bad manifest header format: " + header, BundleException.MANIFEST_ERROR);
		  		        					}
		  		        					begin++;
		  		        				}
		  		        				mask |= 0x1;
		  		        				break;
									}
								case 'b':
									if (header.regionMatches(false, begin, "bundle-symbolic-name", 0, 20)) {
										if (r3) {
		  									throw new BundleException("R4 syntax used in R3 bundle! : "+ header, BundleException.MANIFEST_ERROR);
		  	        	        		}
										if ((mask & 0x8) != 0) {
		  	        	        			throw new BundleException("Attribute or directive defined twice! : " + header, BundleException.MANIFEST_ERROR);
		  	        	        		}
		  	        	        		begin = checkAttrSyntax(header, begin + 20);
		  	        	        		boolean quotes = false;
		  	        	        		quotes = header.charAt(begin) == '"';
		  	        	        		if (quotes) {
		  	        	        			begin++;
		  	        	        		}
		  		        	        	end = readToken(header, begin, true, '.', quotes);
		  		        	        	String sname = null;
		  		        	        	// At header end the symbolic name runs to the end, minus a
		  		        	        	// closing quote, and the loop ends after this parameter.
		  		        	        	if (end == -1) {  //the manifest header is correct so this must be the last import in the manifest header!
		  		        					sname = header.substring(begin, quotes ? (header.length() - 1) : header.length()).intern(); //faster lookup
		  		        					begin = -1;
		  		        					//we want to have exit from the loop after the process of this attribute also
		  		        					//In this way we will not miss an error if there is one after the last symbolic name
		  		        					//we found, for example an attribute that is defined twice
		  		        	        	} else {
		  		        	        		sname = header.substring(begin, quotes ? (end - 1) : end).intern(); //faster lookup
		  		        	        		begin = end;
		  		        	        	}
		  		        	        	tmp = first;
		  		        	        	while (tmp != null) {
		  		        	        		tmp.bundle_symbolic_name = sname;
		  		        	        		tmp = tmp.next;
		  		        	        	}
		  		        	        	mask |= 0x8;
		  		        	        	break;
									}
									if (header.regionMatches(false, begin, "bundle-version", 0, 14)) {
										if (r3) {
		  									throw new BundleException("R4 syntax used in R3 bundle! : "+ header, BundleException.MANIFEST_ERROR);
		  	        	        		}
										if ((mask & 0x10) != 0) {
		  	        	        			throw new BundleException("Attribute or directive defined twice! : " + header, BundleException.MANIFEST_ERROR);
		  	        	        		}
		  	        	        		begin = checkAttrSyntax(header, begin + 14);
		  	        	        		VersionRange v = new VersionRange();
		  		        	        	begin = v.init(header, begin, true);
		  		        	        	tmp = first;
	        	        	        	while (tmp != null) {
		       	        	        		tmp.bundle_version = v;
		       	        	        		tmp = tmp.next;
		       	        	        	}
		  		        	        	mask |= 0x10;
		  		        	        	break;
									}
								default:
									begin = readAttribute(header, begin, first, null, null, 0);
									break;
							}
							// a trailing comma is not allowed
							if ((begin != -1) && header.substring(begin, header.length()).equals(",")){
								throw new BundleException("Bad manifest header format: " + header, BundleException.MANIFEST_ERROR);
							}
							if ((begin == -1) || ((begin = removeSpaces(header, begin)) == -1)) {
								return -1;
							}
	    	                // ',' ends this clause, ';' continues with the next parameter, and
	    	                // anything else is an error.
	    	                switch (header.charAt(begin)) {
	    	                case ',':
	    	                	return begin + 1; //jump over this comma and get out!
	    	                case ';':
	    	                	begin++;
	    	                	if ((begin = removeSpaces(header, begin)) == -1) {
	    	                		throw new BundleException("Bad manifest header format: " + header, BundleException.MANIFEST_ERROR);
	    	                	}
	    	                	continue; //read the locals!	
	    	                default:
	    	                	throw new BundleException("Bad manifest header format: " + header, BundleException.MANIFEST_ERROR);
	    	                }
						} while (true);
					} 
					if ((c != ';') && !(clauseEnd = (c == ','))) {
						throw new BundleException("Bad manifest header format: " + header, BundleException.MANIFEST_ERROR);
					}
					if (tmp == null) {
						tmp = new UnresolvedImportInfo(first.importer);
						info.next = tmp;
						info = tmp;
					}
					tmp.name = header.substring(begin, end).intern(); //faster lookup
					if (!wildcard && tmp.name.length() == 0) {
						throw new BundleException("Bad manifest header format: " + header, BundleException.MANIFEST_ERROR);
					}
					end1++; //skip the ';' or ','
					// A ',' or ';' at the very end of the header leaves nothing to parse.
					if (end1 == header.length()) { //the manifest header is correct so this must be the last import in the manifest header!
						end1 = -1;
					}
				}
				tmp.wildcard = wildcard;
				end = end1;
			}
			// Since R7 a bundle may import java.* packages (bcprov does, optionally); their classes always come
			// from the parent loader. Exports of java.* are still refused.
			// Checks only clauses already added to the loader by reference. Names chained in the
			// current clause are not in importPackages yet.
			if (isNotDymanic && !r3) {
				// Only names from clauses already added to the loader are compared.
				Vector imports = info.importer.importPackages; //we have no "import as" constructions so we must check with name only
				if (imports != null) {
					for(int i = 0; i < imports.size(); i++) {
						if (((UnresolvedImportInfo)imports.elementAt(i)).name == tmp.name) { // also interned names
							throw new BundleException("Package imported twice! : " + tmp.name, BundleException.MANIFEST_ERROR);
						}
					}
				}
			}
			tmp = null;
			if ((end == -1) || clauseEnd) {
				return end;
			}
			begin = removeSpaces(header, end);
		}
	}

    
    
    /****************************** MANIFEST ATTRIBUTE AND HEADER PARSING ***************************************/

    
    
    /*
     * <code>begin</code> is the inclusive starting position of the clause in the <code>clause</code> param.
     * <code>info</code> is a pointer to the end of the linked list that stores the clauses info to which the
     * next clause is to be appended.
     * <code>isR3</code> is <code>true</code> if the bundle is of manifest version &lt;= 1.
     * </br><b>Prerequisites:</b>  the next clause is for sure present in the <code>clause</code> param
     * <b>Postrequisites:</b>
     * <ul>
     * <li> Exception is thrown in case of bad header format or a bad R3 header.</li>
     * <li> Returns -1 if there are no other clauses to parse in the this header.</li>
     * <li> Returns the beginning, inclusive of the next clause in <code>clause</code> param in case there is one.
     * </ul>
     */
    @SuppressWarnings("unchecked")
    static int readExportedPackage(String clause, int begin, ExportedPackageInfo info, boolean isR3) throws BundleException {
        // Same structure as readImportedPackage for exports, with uses, include, mandatory and
        // exclude directives and no bundle attributes.
        int end = 0;
        boolean clauseEnd = false; //becomes true at the end of the clause without directives if ',' follows
        
        ExportedPackageInfo firstClause = info, current = info;
        
        for(;;) {
            end = readToken(clause, begin, true, '.', false);
            //-1 - end of ManifestHeader
            //begin is within the package name
            if(end == -1) {
                if(current == null) {
                    info.next = new ExportedPackageInfo(firstClause.exporter);
                    current = info = info.next;
                }
                
                current.name = clause.substring(begin, clause.length()).intern();
                if(current.name.length() == 0) {
                    throw new BundleException("Bad manifest header format: " + clause, 
                            BundleException.MANIFEST_ERROR);
                }
            }
            else {
                int next = removeSpaces(clause, end);

                //-1 - end of ManifestHeader
                if(next == -1) {
                    if(current == null) {
                        info.next = new ExportedPackageInfo(firstClause.exporter);
                        current = info = info.next;
                    }
                    
                    current.name = clause.substring(begin, end).intern();
                    if(current.name.length() == 0) {
                        throw new BundleException("Bad manifest header format: " + clause, 
                                BundleException.MANIFEST_ERROR);
                    }
                }
                else {
                    char c = clause.charAt(next);
                    //attributes and directives apply to all packages of the clause
                    if(c == '=' || c == ':') {
                        if(current != null) {
                            throw new BundleException("Bad manifest header format: " + clause, 
                                    BundleException.MANIFEST_ERROR);
                        }
                        int masks = 0;
                        VersionRange vr = new VersionRange();

                        for(;;) {
                            switch (clause.charAt(begin)) {
                            case 'b':
                                // Exports may not carry bundle-symbolic-name or bundle-version.
                                if (clause.regionMatches(false, begin, "bundle-symbolic-name", 0, 20)
                                        || clause.regionMatches(false, begin, "bundle-version", 0, 14)) {
                                    throw new BundleException("Illegal attribute! : " + clause, 
                                            BundleException.MANIFEST_ERROR);
                                }
                                begin = readAttribute(clause, begin, null, firstClause, null, 1);
                                break;
                            case 'v':
                                if (clause.regionMatches(false, begin, "version", 0, 7)) {
                                    if ((masks & (1 << 1)) != 0) {
                                        throw new BundleException(
                                                 "Attribute or directive defined twice! : " + clause, 
                                                 BundleException.MANIFEST_ERROR);
                                    }
                                    begin = checkAttrSyntax(clause, begin + 7);
                                    begin = vr.initV(clause, begin, false);
                                    if ((masks & (1 << 2)) != 0 && !vr.v.equals(info.version)) {
                                        vr.v = null;
                                        throw new BundleException(
                                                  "Attribute or directive defined twice! : " + clause, 
                                                  BundleException.MANIFEST_ERROR);
                                    }
                                    // The version applies to every package name chained in the
                                    // clause.
                                    for (current = firstClause; current != null; current = current.next) {
                                        current.version = vr.v;
                                    }
                                    masks |= 1 << 1;
                                    vr.v = null;
                                } 
                                else {
                                    begin = readAttribute(clause, begin, null, firstClause, null, 1);
                                }
                                break;
                            case 's':
                                if(clause.regionMatches(false, begin, "specification-version", 0, 21)) {
                                    if((masks & (1 << 2)) != 0) {
                                        throw new BundleException(
                                                "Attribute or directive defined twice! : " + clause, 
                                                BundleException.MANIFEST_ERROR);
                                    }
                                    
                                    begin = checkAttrSyntax(clause, begin + 21);
                                    begin = vr.initV(clause, begin, false);
                                    
                                    if((masks & (1 << 1)) != 0) {
                                        if(!vr.v.equals(info.version)) {
                                            vr.v = null;
                                            throw new BundleException(
                                                    "Attribute or directive defined twice! : " + clause, 
                                                    BundleException.MANIFEST_ERROR);
                                        }
                                    }
                                    else {
                                        for(current = firstClause; current != null; current = current.next) {
                                            current.version = vr.v;
                                        }
                                    }
                                    
                                    masks |= (1 << 2);
                                    vr.v = null;
                                }
                                else {
                                    begin = readAttribute(clause, begin, null, firstClause, null, 1);
                                }
                                break;

                            //directives
                            case 'u'://uses directive
                                if (clause.regionMatches(false, begin, "uses", 0, 4)) {
                                    Vector v = new Vector(3);
                                    begin = readDirectiveList(clause, begin + 4, isR3, masks, 1, true, '.', v);
                                    for (current = firstClause; current != null; current = current.next) {
                                        current.used = v;
                                    }
                                    masks |= 1;
                                } 
                                else {
                                    begin = readAttribute(clause, begin, null, firstClause, null, 1);
                                }
                                break;
                            case 'i'://include directive
                                if (clause.regionMatches(false, begin, "include", 0, 7)) {
                                    Vector v = new Vector(3);
                                    begin = readDirectiveList(clause, begin + 7, isR3, masks, 1 << 4, true, '*', v);
                                    for (current = firstClause; current != null; current = current.next) {
                                        current.includes = v;
                                    }
                                    masks |= 1 << 4;
                                } 
                                else {
                                    begin = readAttribute(clause, begin, null, firstClause, null, 1);
                                }
                                break;
                            case 'm'://mandatory directive
                                if (clause.regionMatches(false, begin, "mandatory", 0, 9)) {
                                    Vector v = new Vector(3);
                                    // mandatory lists attribute names, so '.' is not allowed in
                                    // its values.
                                    begin = readDirectiveList(clause, begin + 9, isR3, masks, 1 << 3, false, '@', v);
                                    for (current = firstClause; current != null; current = current.next) {
                                        current.mandatory = v;
                                    }
                                    masks |= 1 << 3;
                                } 
                                else {
                                    begin = readAttribute(clause, begin, null, firstClause, null, 1);
                                }
                                break;
                            case 'e'://exclude directive
                                if (clause.regionMatches(false, begin, "exclude", 0, 7)) {
                                    Vector v = new Vector(3);
                                    begin = readDirectiveList(clause, begin + 7, isR3, masks, 1 << 5, true, '*', v);
                                    for (current = firstClause; current != null; current = current.next) {
                                        current.excludes = v;
                                    }
                                    masks |= 1 << 5;
                                } 
                                else {
                                    begin = readAttribute(clause, begin, null, firstClause, null, 1);
                                }
                                break;
                            default:
                                begin = readAttribute(clause, begin, null, firstClause, null, 1);
                                break;
                            }
                            
                            //check if header ends with ','
                            if(begin != -1 && 
                                    clause.substring(begin, clause.length()).equals(",")) {
                                throw new BundleException("Bad manifest header format: " + clause);
                            }

                            //if there are no other clauses in this header
                            if(begin == -1 || (begin = removeSpaces(clause, begin)) == -1) {
                                return -1;
                            }

                            //means either end of the clause or continue
                            switch(clause.charAt(begin)) {
                            case ';':
                                ++begin;
                                //something should follow
                                begin = removeSpaces(clause, begin);
                                if(begin == -1) {
                                    throw new BundleException(
                                            "Bad manifest header format: " + clause, 
                                            BundleException.MANIFEST_ERROR);
                                }
                                continue;
                            case ',':
                                return begin + 1;
                            default:
                                throw new BundleException("Bad manifest header format: " + clause, 
                                        BundleException.MANIFEST_ERROR);
                            }
                        }
                    }
                    
                    if(c == ';' || (clauseEnd = (c == ',')) == true) {
                        if(current == null) {
                            info.next = new ExportedPackageInfo(firstClause.exporter);
                            current = info = info.next;
                        }
                        
                        current.name = clause.substring(begin, end).intern(); 
                        if(current.name.length() == 0) {
                            throw new BundleException("Bad manifest header format: " + clause, 
                                    BundleException.MANIFEST_ERROR);
                        }
                        if(++next == clause.length()) {
                            next = -1;
                        }
                    }
                    else {
                        throw new BundleException("Bad manifest header format: " + clause, 
                                BundleException.MANIFEST_ERROR);
                    }
                }
                end = next;
            }
            
            // R4 bundles may not export java.* packages.
            if(!isR3) {
                if(current.name.startsWith("java.", 0)) {
                    throw new BundleException("java.* package imported or exported! : " + current.name, 
                            BundleException.MANIFEST_ERROR);
                }
            }

            current = null;
            if(end == -1 || clauseEnd) {
                return end;
            }
            
            begin = removeSpaces(clause, end);
        }
    }

    
    
    /*
     * <code>begin</code> is the inclusive starting position of the clause in the <code>clause</code> param.
     * </br><b>Prerequisites:</b> the next clause is for sure present in the <code>clause</code> param
     * <b>Postrequisites:</b> 
     * <ul>
     * <li>Exception is thrown in case of bad header format.</li>
     * <li>Returns -1 if there are no other clauses to parse in the this header.</li>
     * <li>Returns the beginning, inclusive of the next clause in <code>clause</code> param in case there is one.</li>
     * </ul>
     */
    @SuppressWarnings("unchecked")
    static int readRequires(String clause, int begin, RequireBundleInfo info) throws BundleException {
        int masks = 0;
        int end = readToken(clause, begin, true, '.', false);
        
        if(end == -1) {
            info.bundle_symbolic_name = clause.substring(begin).intern();
            return -1;
        }
        info.bundle_symbolic_name = clause.substring(begin, end).intern();
        //if a clause
        begin = removeSpaces(clause, end);
        //if somethingelse follows according to the specs 
        if(begin == -1) {
            return -1;
        }

        // After the name, ',' starts the next clause and ';' starts parameters.
        switch(clause.charAt(begin)) {
        case ',':
            begin++;
            return begin == clause.length() ? -1 : begin;
        case ';': //it has attributes or directives
            //something should follow
            begin++;
            // A ';' at the very end of the header ends parsing without error.
            if(begin == clause.length()) {
                return -1;
            }
            begin = removeSpaces(clause, begin);
            if(begin == -1) {
                return -1;
            }
            
            for(;;) {
                switch (clause.charAt(begin)) {
                case 'b':
                    if(clause.regionMatches(false, begin, "bundle-version", 0, 14)) {
                        if ((masks & 1 << 2) != 0) {
                            throw new BundleException(
                                    "Attribute or directive defined twice! : " + clause, 
                                    BundleException.MANIFEST_ERROR);
                        }
                        begin = checkAttrSyntax(clause, begin + 14);
                        VersionRange v = new VersionRange();
                        begin = v.init(clause, begin, true);
                        info.bundle_version = v;
                        masks |= 1 << 2;
                    } 
                    else {
                        begin = readAttribute(clause, begin, null, null, info, 2);
                    }
                    break;
                case 'r':
                    if(clause.regionMatches(false, begin, "resolution", 0, 10)) {
                        if((masks & 1 << 1) != 0) {
                            throw new BundleException(
                                    "Attribute or directive defined twice! : " + clause, 
                                    BundleException.MANIFEST_ERROR);
                        }
                        begin = checkDirectiveSyntax(clause, begin + 10);
                        boolean quotes = clause.charAt(begin) == '"';
                        if(quotes) {
                            begin++;
                        }
                        if(clause.regionMatches(false, begin, "optional", 0, 8)) {
                            info.optional = true;
                            begin+=8;
                        }
                        else if(clause.regionMatches(false, begin, "mandatory", 0, 9)) {
                            begin+=9;
                        }
                        else {
                            throw new BundleException(
                                    "Bad manifest header format: " + clause, 
                                    BundleException.MANIFEST_ERROR);
                        }
                        if(quotes) {
                            if(clause.charAt(begin) != '"')
                                throw new BundleException(
                                        "Bad manifest header format: " + clause, 
                                        BundleException.MANIFEST_ERROR);
                            begin++;
                        }
                        masks |= 1 << 1;
                    } 
                    else {
                        begin = readAttribute(clause, begin, null, null, info, 2);
                    }
                    break;
                case 'v':
                    // visibilityInclude and visibilityExclude are tested before visibility,
                    // because the 10-char prefix test for visibility would also match them.
                    if(clause.regionMatches(false, begin, "visibilityInclude", 0, 17)) {
                        Vector v = new Vector(3);
                        begin = readDirectiveList(clause, begin + 17, false, masks, 1 << 3, true, '.', v);
                        info.includes = v;
                        masks |= 1 << 3;
                    } 
                    else if(clause.regionMatches(false, begin, "visibilityExclude", 0, 17)) {
                        Vector v = new Vector(3);
                        begin = readDirectiveList(clause, begin + 17, false, masks, 1 << 4, true, '.', v);
                        info.excludes = v;
                        masks |= 1 << 4;
                    } 
                    else if(clause.regionMatches(false, begin, "visibility", 0, 10)) {
                        if((masks & 1) != 0) {
                            throw new BundleException(
                                    "Attribute or directive defined twice! : " + clause, 
                                    BundleException.MANIFEST_ERROR);
                        }
                        begin = checkDirectiveSyntax(clause, begin+10);
                        boolean quotes = clause.charAt(begin) == '"';
                        if(quotes) {
                            begin++;
                        }
                        // reexport marks the required bundle's packages to be passed on; private
                        // is the default.
                        if(clause.regionMatches(false, begin, "reexport", 0, 8)) {
                            info.exported = true;
                            begin+=8;
                        }
                        else if(clause.regionMatches(false, begin, "private", 0, 7)) {
                            begin+=7;
                        }
                        else {
                            throw new BundleException(
                                    "Bad manifest header format: " + clause, 
                                    BundleException.MANIFEST_ERROR);
                        }
                        if(quotes) {
                            if(clause.charAt(begin) != '"') {
                                throw new BundleException(
                                        "Bad manifest header format: " + clause, 
                                        BundleException.MANIFEST_ERROR);
                            }
                            begin++;
                        }
                        masks |= 1;
                    } 
                    else {
                        begin = readAttribute(clause, begin, null, null, info, 2);
                    }
                    break;
                default:
                    begin = readAttribute(clause, begin, null, null, info, 2);
                    break;
                }
                
                //check if header ends with ','
                if(begin != -1 && 
                        clause.substring(begin, clause.length()).equals(",")) {
                    throw new BundleException("Bad manifest header format: " + clause, 
                            BundleException.MANIFEST_ERROR);
                }
                
                //if there are no other clauses in this header
                if(begin == -1 || (begin = removeSpaces(clause, begin)) == -1) {
                    return -1;
                }
                
                //means either end of the clause or continue
                switch(clause.charAt(begin)) {
                case ';':
                    begin++;
                    begin = removeSpaces(clause, begin);
                    //something should follow
                    if(begin == -1) {
                        throw new BundleException(
                                "Bad manifest header format: " + clause, 
                                BundleException.MANIFEST_ERROR);
                    }
                    continue;
                case ',':
                    return begin + 1;
                default:
                    throw new BundleException(
                            "Bad manifest header format: " + clause, 
                            BundleException.MANIFEST_ERROR);
                }
            }
        default:
            throw new BundleException("Bad manifest header format: " + clause, 
                    BundleException.MANIFEST_ERROR);
        }
    }

    
    
    /**
     * <code>begin</code> is the inclusive starting position of the clause in the <code>clause</code> param.
     * </br><b>Prerequisites:</b> the '=' (attribute-value assignment) is next in the <code>clause</code> param
     * <b>Postrequisites:</b> 
     * <ul>
     * <li>Exception is thrown in case of bad header syntax.</li>
     * <li>Return index not equal to -1 in the <code>clause</code> parameter in case of success.</li>
     * </ul>
     */
    static int checkAttrSyntax(String clause, int begin) throws BundleException {
        // Returns the index of the value after '=' and any whitespace, or throws when '=' or the
        // value is absent.
        begin = removeSpaces(clause, begin);
        if(begin == -1 || begin + 1 >= clause.length() || clause.charAt(begin) != '=' || 
              (begin = removeSpaces(clause, begin + 1)) == -1) {
            throw new BundleException(
                    "Bad manifest header format:  pos: " + begin + " : " + clause, 
                    BundleException.MANIFEST_ERROR);
        }
        return begin;
    }

    
    /**
     * Same as checkAttrSyntax for ':='; returns the index of the value.
     */
    static int checkDirectiveSyntax(String clause, int begin) throws BundleException {
        begin = removeSpaces(clause, begin);
        if(begin == -1 || begin + 2 >= clause.length() || clause.charAt(begin) != ':' || clause.charAt(begin + 1) != '=' || 
              (begin = removeSpaces(clause, begin + 2)) == -1) {
            throw new BundleException(
                    "Bad manifest header format:  pos: " + 
                    begin + " : " + clause, BundleException.MANIFEST_ERROR);
        }
        return begin;
    }

    
    
    /**
     * <code>begin</code> is the inclusive starting position of the clause in the <code>clause</code> param.
     * </br><b>Prerequisites:</b> the ':=' (directive assignment) is next in the <code>clause</code> param
     * <b>Postrequisites:</b> 
     * <ul>
     * <li>Exception is thrown in case of bad header syntax.</li>
     * <li>Returns the end of the directive clause in <code>clause</code> param.</li>
     * </ul>
     */
    static int readDirectiveList(String clause, int begin, boolean isR3, int masks, int mask, 
                                                  boolean qualified, char optional_char, Vector moreValues) 
                                                                              throws BundleException {
        // A quoted value is a comma list: 'uses:="a.b, c"' adds 'a.b' and 'c' and returns the
        // index after the closing quote. An unquoted value is a single token.
        if(isR3) {
            throw new BundleException(
                    "R4 syntax used in R3 bundle! : " + clause, 
                    BundleException.MANIFEST_ERROR);
        }
        
        if((masks & mask) != 0) {
            throw new BundleException("Attribute or directive defined twice! : " + 
                    clause);
        }
        
        begin = checkDirectiveSyntax(clause, begin);
        // The quote must come right after the ':=' and any whitespace.
        boolean quotes = clause.charAt(begin) == '"';
        
        int end;
        
        if(quotes) { //a quoted, comma separated list of values
            begin = removeSpaces(clause, begin + 1);
            if(begin == -1) {
                throw new BundleException(
                        "Bad manifest header format:  pos: " + begin + 
                        " : " + clause, BundleException.MANIFEST_ERROR);
            }
            for (;;) {
                end = readToken(clause, begin, qualified, optional_char, false);
                if (end == -1) {
                    throw new BundleException(
                            "Bad manifest header format:  end: " + end + " : " + clause, 
                            BundleException.MANIFEST_ERROR);
                }
                
                moreValues.addElement(clause.substring(begin, end).intern());
                begin = removeSpaces(clause, end);

                if (begin == -1) {
                    throw new BundleException(
                            "Bad manifest header format:  pos: " + begin + " : " + clause, 
                            BundleException.MANIFEST_ERROR);
                }
                //means either end of the clause or continue
                switch(clause.charAt(begin)) { 
                case '"':
                    return begin + 1;
                case ',':
                    begin = removeSpaces(clause, begin + 1);
                    if(begin == -1) {
                        throw new BundleException(
                                "Bad manifest header format:  pos: " 
                                + begin + " : " + clause, BundleException.MANIFEST_ERROR);
                    }
                    break;
                default:
                    throw new BundleException(
                            "Bad manifest header format: " + clause, 
                            BundleException.MANIFEST_ERROR);
                }
            }
        }
        else {
            end = readToken(clause, begin, qualified, optional_char, false);
            if(end == -1) {
                moreValues.addElement(clause.substring(begin).intern());
                return -1;
            }
            else {
                moreValues.addElement(clause.substring(begin, end).intern());
                return quotes ? end + 1 : end;
            }
        }
    }

    
    
    /**
     * Reads a token made of letters, digits, '_', '-' and, if <code>qualified</code> is set,
     * <code>optional_char</code>. With <code>quotes</code> set, reads up to and including the
     * closing '"' and throws an exception if there is none.
     * <b>Postrequisites:</b>
     * <ul>
     * <li>Returns the exclusive end of the token, or -1 if the end of the header has been reached.</li>
     * </ul>
     */
    static int readToken(String clause, int begin, boolean qualified, char optional_char, boolean quotes) throws BundleException {
        char c = '\0';
        int len = clause.length();
        
        if(quotes) {
            // Quoted mode scans to the closing '"' and returns the index after it, or -1 at header
            // end.
            while( (c = clause.charAt(begin)) != '"') {
                if(++begin == len) {
                    throw new BundleException(
                            "Bad manifest header format:  pos: " + begin + 
                            " : " + clause, 
                            BundleException.MANIFEST_ERROR);
                }
            }
            begin++;
            return begin == clause.length() ? -1 : begin;
        }
        else {
            // For 'org.osgi;version' with qualified and '.' this returns 8, the index of ';'.
            while( (((c = clause.charAt(begin)) >= 'a') && (c <= 'z')) || 
                    ((c >= 'A') && (c <= 'Z')) || 
                    ((c >= '0') && (c <= '9')) || 
                    (c == '_') || (c == '-') || 
                    (qualified && c == optional_char)
            ) {
                begin++;
                if(begin == len) 
                    return -1;
            }
            return begin;
        }
    }

    
    
    /*
     * <code>begin</code> is the inclusive starting position of the clause in the <code>clause</code> param.
     * <code>type</code> is 0 for an import, 1 for an export and 2 for a require bundle clause.
     * </br><b>Prerequisites:</b> the '=' (attribute-value assignment) is next in the <code>clause</code> param
     * <b>Postrequisites:</b>
     * <ul>
     * <li>Exception is thrown in case of bad header syntax.</li>
     * <li>Returns  the end inclusive of the clause or -1 is end of the manifest header has been reached.</li>
     * </ul>
     */
    static int readAttribute(String clause, int begin, UnresolvedImportInfo imp, 
                                    ExportedPackageInfo exp, RequireBundleInfo req, int type) 
                                                    throws BundleException {
        // Reads a generic attribute or directive. The attribute map is created once and shared
        // along the whole chain of names in the clause.
        int end = readToken(clause, begin, false, '@', false);
        if(end == -1) {
            throw new BundleException(
                    "Bad manifest header format: " + clause, 
                    BundleException.MANIFEST_ERROR);
        }
            
        String name = clause.substring(begin, end).intern();
        Hashtable atts = null;
        
        switch(type) {
        case 0: atts = imp.attributes; break;
        case 1: atts = exp.attributes; break;
        case 2: atts = req.attributes; break;
        }
        
        // An attribute name repeated in the same clause is an error.
        if(atts != null && atts.get(name) != null) {
            throw new BundleException(
                    "Attribute or directive defined twice! : " + clause, 
                    BundleException.MANIFEST_ERROR);
        }
        

        begin = removeSpaces(clause, end);
        if(begin == -1) {
            throw new BundleException(
                    "Bad manifest header format: " + clause, 
                    BundleException.MANIFEST_ERROR);
        }
        
        char c = clause.charAt(begin);
        
        // A directive none of the callers handled is parsed and skipped; its value is not stored.
        if(c == ':') { //it is attribute type directive which value can be only a token
            begin++;
            if(begin == clause.length()) {
                throw new BundleException(
                        "Bad manifest header format: " + clause, 
                        BundleException.MANIFEST_ERROR);
            }
            if(clause.charAt(begin) != '=') {
                throw new BundleException(
                        "Bad manifest header format: " + clause, 
                        BundleException.MANIFEST_ERROR);
            }
            begin++;
            if(begin == clause.length()) {
                return -1;
            }
            begin = removeSpaces(clause, begin);
            if(begin == -1) {
                return -1;
            }
            boolean quotes = false;
            if(clause.charAt(begin) == '"') {
                quotes = true;
                begin++;
                if(begin == clause.length()) {
                    return -1;
                }
            }
            return readToken(clause, begin, false, '@', quotes);
        }
        
        if(c != '=') {
            throw new BundleException("Bad manifest header format: " + clause, 
                    BundleException.MANIFEST_ERROR);
        }
        begin = removeSpaces(clause, begin + 1);

        //begin is set now at the value of the attribute
        boolean quotes = false;
        //if it has a quoted value
        if(quotes = clause.charAt(begin) == '"') {
            begin++;
            if(begin == clause.length()) {
                throw new BundleException("Bad manifest header format: " + 
                        clause, 
                        BundleException.MANIFEST_ERROR);
            }
        }
        
        //all attrs may have a raw value
        end = readToken(clause, begin, false, '@', quotes);
        if(atts == null) {
            atts = new Hashtable(5);
            switch(type) {
            case 0: imp.attributes = atts; 
                    while(imp.next != null) {
                        imp.next.attributes = atts; imp = imp.next;
                    }
                    break;
            case 1: exp.attributes = atts; 
                    while(exp.next != null) {
                        exp.next.attributes = atts; exp = exp.next;
                    }
                    break;
            case 2: req.attributes = atts; break;
            }
        }
        if(end == -1) {
            // A quoted value is stored without its closing quote.
            atts.put(name, clause.substring(begin, quotes ? clause.length() - 1 : clause.length()));
            return -1;
        }
        else {
            atts.put(name, clause.substring(begin, quotes ? end - 1 : end));
            return end;
        }
    }

    
    
    /****************************************** CHANGING BUNDLE STATE **************************************/


    /**
     * Waits until no state change of the bundle is in progress and, if
     * <code>throwExcIfBlocked</code> is set, until no thread is blocked.
     * If <code>throwExcIfUninstalled</code> is set, an <code>IllegalStateException</code>
     * is thrown when the bundle is uninstalled.
     */
    void waitForStateChange(boolean throwExcIfUninstalled, boolean throwExcIfBlocked) {
        if(throwExcIfUninstalled) {
            if((state & Bundle.UNINSTALLED) != 0) {
                throw new IllegalStateException(
                        NLS.fmt("Bundle with id {0} is in {1} state!", 
                                Long.toString(bid), formatBundleState(this)));
            }
        }
        
        while((rstate & 0x40) != 0 || (throwExcIfBlocked && blocked > 0)) {
            try {
                // Callers hold synch; clearing notified asks the next notifier to call notifyAll.
                notified = false;
                synch.wait();
            } catch (Throwable e) {
                if(FWLog.LVL >= 1) {
                    FWLog.instance.error(0L, 
                            "Error while waiting!", 
                            e);
                }
            }
        }
        
        // Checked again since the bundle may have been uninstalled during the wait.
        if(throwExcIfUninstalled) {
            if((state & Bundle.UNINSTALLED) != 0) {
                throw new IllegalStateException(
                        NLS.fmt("Bundle with id {0} is in {1} state!", 
                                Long.toString(bid), formatBundleState(this)));
            }
        }
    }

    
    protected void notify0() {
        synchronized(synch) {
            //first change the state and only then notify the waiting threads
            rstate = state;
            if(!notified) {
                notified = true;
                synch.notifyAll();
            }
        }
    }

    
    boolean getExtractManifest() {
        if(extractManifest) {
            extractManifest = false;
            return true;
        }
        return false;
    }

    
    /**
     * @return the lazy state, with state 4 reported as 0
     */
    int getLazyState() {
        // 4 is hidden from callers and reported as 0.
        return lazyState == 4 ? 0 : lazyState;
    }

    
    void unregisterLazyServices() {
        removeServiceFilters();
        removeMfFilters();
        // Outside an uninstall, the placeholder registrations are also released through
        // freeResources(true).
        if(!inUninstall) { 
            freeResources(true);
        }
    }

    private void removeServiceFilters() {
        if (lazyFilters != null) {
            for (int i = 0; i < lazyFilters.size(); i++) {
                LDAPSearch f = (LDAPSearch) lazyFilters.elementAt(i);
                Framework.services.removeFilter(f);
            }
            lazyServiceRoot = null;
            lazyFilters = null;
        }
    }

    private void removeMfFilters() {
        if (lazyMfFilters != null) {
            Framework.bundles.removeFilters(lazyMfFilters);
            lazyMfFilters = null;
            lazyMfRoot = null;
        }
    }

    /**
     * Drops data tied to the archive, the bundle context included, so the fake bundle holds no
     * runtime resources.
     */
    private void doFakeBundle() {
        certs = null;
        signers = null;
        nativepath = null;
        archive.nativeLibs = null;
        archive.path = null;
        lazyString = null;
        lazyFilter = null;
        lazyMfFilter = null;
        bundleCtx = null;
    }

    /**
     * Tries to open a fake bundle's archive again. On success it reads the number after the last
     * ';' of locationBytes and passes it to init_bundle as the stored file date, then lets
     * BundlesManager continue loading.
     */
    void activateFakeBundles(String fileName, boolean fromFile, boolean inMainStorage, String storageRoot, byte[] locationBytes, 
                             Vector toStart, int[] startpos, int state, long crc) throws Throwable {
        try {
            archive.initArchive(this.location, fileName, fromFile, inMainStorage, storageRoot, false, this, null, 
                    locationBytes, -1, crc);
        } catch (Throwable t) {
            // A failure keeps the bundle fake before rethrowing.
            isFakeBundle = true;
            throw t;
        }
        if (isFakeBundle) {
            return;
        }
        //initing success
        long arr_length = locationBytes.length;
        long tmpstartlevel = -1;
        // Scans from the end, down to index 2, for the ';' that precedes the number.
        for (int i = ((int) arr_length) - 1; i > 1; i--) {
            if (locationBytes[i] == (byte) (';')) {
                tmpstartlevel = BundlesManager.longFromArray(locationBytes, i + 1, (int) arr_length);
                break;
            }
        }

        long after = (!FWLog.measurements && !FWLog.bundles ? 0 : Time.getTick());

        //init the JAR bundle
        after = init_bundle(false, true, false, tmpstartlevel, after, true, null);
        
        BundlesManager.loadBundles_2(this, toStart, startpos, state, after);
    }

    /**
     * Sets isR4 from Bundle-ManifestVersion, accepting only '2', then parses Bundle-SymbolicName.
     * singleton and fragment-attachment directives are interpreted, other directives rejected, and
     * attributes skipped. With toCheckIdentifier, system bundle names and any other bundle with
     * the same name and version are refused, after collision hooks may remove candidates.
     */
    private void parseSymbolicName(Dictionary manifest, boolean toCheckIdentifier, byte[] types) throws BundleException {
        String value = null;
        //check Bundle-ManifestVersion
        if ((value = (String) manifest.get("Bundle-ManifestVersion")) == null) {
            isR4 = false;
        } else {
            if (value.trim().length() == 1 && value.charAt(0) == '2') {
                isR4 = true;
            } else {
                throw new BundleException(NLS.fmt("The {0} has value {1}", "Bundle-ManifestVersion", value), BundleException.MANIFEST_ERROR);
            }
        }
        int i = 0;
        if ((value = (String) manifest.get("Bundle-SymbolicName")) != null) {
            int len = value.length(),
            i0 = (i = removeSpaces(value, 0)), e;
            if (i == -1) {
                throw new BundleException(NLS.fmt("Wrong Symbolic Name Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
            }

            // A name running to the header end must not end with '.'.
            if ((e = readToken(value, i, true, '.', false)) == -1) {
                if (value.charAt(len - 1) == '.') {
                    throw new BundleException(NLS.fmt("Wrong Symbolic Name Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                }

                symbolicName = value.substring(i, len).intern();
            } else {
                if (i0 == e || value.charAt(e) == '.') {
                    throw new BundleException(NLS.fmt("Wrong Symbolic Name Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                }

                symbolicName = value.substring(i0, e).intern();
                i = e;
                int l = 0; //bitmask of the parsed directives
                boolean _quotes = false;

                while ((i = removeSpaces(value, i)) != -1) {
                    if (value.charAt(i) != ';' || (i = removeSpaces(value, i + 1)) == -1) {
                        throw new BundleException(NLS.fmt("Wrong Symbolic Name Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                    }
                    i0 = i;
                    if ((e = readToken(value, i, false, ' ', false)) == -1 || (i = removeSpaces(value, e)) == -1) {
                        throw new BundleException(NLS.fmt("Wrong Symbolic Name Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                    } else if (value.charAt(i) == ':') {
                        // ':' must be followed by '=' with room for a value.
                        if ((i += 2) >= len || value.charAt(i - 1) != '=') {
                            throw new BundleException(NLS.fmt("Wrong Symbolic Name Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                        }
                        switch (value.charAt(i0)) {
                        case 's': {
                            if ((l & 1) == 1 || e - i0 != 9 || !value.regionMatches(true, i0, "singleton", 0, 9)) {
                                throw new BundleException(NLS.fmt("Wrong Symbolic Name Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                            }

                            if ((i = removeSpaces(value, i)) == -1) {
                                throw new BundleException(NLS.fmt("Wrong Symbolic Name Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                            }

                            if (_quotes = value.charAt(i) == '"') {
                                ++i;
                            }

                            if (value.regionMatches(true, i, "true", 0, 4)) {
                                isSingleton = true;
                                i += 4;
                            } else if (value.regionMatches(true, i, "false", 0, 5)) {
                                i += 5;
                            } else {
                                throw new BundleException(NLS.fmt("Wrong Symbolic Name Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                            }

                            if (_quotes && (i >= len || value.charAt(i++) != '"')) {
                                throw new BundleException(NLS.fmt("Wrong Symbolic Name Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                            }

                            l |= 1; //set bit 0
                            break;
                        }
                        case 'f': {
                            if ((l & 2) == 2 || e - i0 != 19 || !value.regionMatches(true, i0, "fragment-attachment", 0, 19)) {
                                throw new BundleException(NLS.fmt("Wrong Symbolic Name Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                            }

                            if ((i = removeSpaces(value, i)) == -1) {
                                throw new BundleException(NLS.fmt("Wrong Symbolic Name Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                            }

                            if (_quotes = value.charAt(i) == '"') {
                                ++i;
                            }

                            if (value.regionMatches(true, i, "always", 0, 6)) {
                                // always, never and resolve-time give 3, 2 and 1.
                                types[0] = 3;
                                i += 6;
                            } else if (value.regionMatches(true, i, "never", 0, 5)) {
                                types[0] = 2;
                                i += 5;
                            } else if (value.regionMatches(true, i, "resolve-time", 0, 12)) {
                                types[0] = 1;
                                i += 12;
                            } else {
                                throw new BundleException(NLS.fmt("Wrong Symbolic Name Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                            }

                            if (_quotes && (i >= len || value.charAt(i++) != '"')) {
                                throw new BundleException(NLS.fmt("Wrong Symbolic Name Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                            }

                            l |= 2; //set bit 1
                            break;
                        }
                        default: {
                            throw new BundleException(NLS.fmt("Wrong Symbolic Name Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                        }
                        }
                    } else if (value.charAt(i) != '=' || ++i >= len) {
                        throw new BundleException(NLS.fmt("Wrong Symbolic Name Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                    } else if ((i = removeSpaces(value, i)) == -1) {
                        throw new BundleException(NLS.fmt("Wrong Symbolic Name Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                    } else if (value.charAt(i) == '"') {
                        // skip this directive. Do it as simple as possible
                        while (true) {
                            if (++i >= len)
                                throw new BundleException(NLS.fmt("Wrong Symbolic Name Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                            else if (value.charAt(i) == '"')
                                break;
                        }
                        ++i;
                    } else {
                        if ((e = readToken(value, i, false, ' ', false)) == i) {
                            throw new BundleException(NLS.fmt("Wrong Symbolic Name Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                        } else if (e == -1) {
                            break; //no more tokens remain
                        } else {
                            i = e; //parse the next token from the list            
                        }
                    }
                }
            }
        }

        // An R3 bundle without a symbolic name gets no version and no singleton flag.
        if (symbolicName == null) {
            if (isR4) {
                throw new BundleException("Version 2 bundle manifest must specify the bundle symbolic name", BundleException.MANIFEST_ERROR);
            } else {
                isSingleton = false;
                bundleVersion = null;
                return; //else keep symbolicName equal to "null"
            }
        }

        bundleVersion = Util.newVersion((String) manifest.get("Bundle-Version"));
        if (!toCheckIdentifier) {
            return;
        } else if (symbolicName != "system.bundle" && symbolicName != "com.zalnoren.mbs.system_bundle") {
            //check if same symbolic name is installed
            NonExpandableCollection same = new NonExpandableCollection(false, false);
            synchronized (Framework.bundles) {
                // Every other bundle with this name loses single. Those with the same version
                // become collision candidates; a differing one that was single ends the scan,
                // since no others share the name.
                i = Framework.bundles.bundles.keys.length;
                while (i-- > 0) {
                    BundleImpl b = (BundleImpl) Framework.bundles.bundles.values[i];
                    if (b != null && b != this && b.symbolicName == symbolicName) {
                        //found another version of the same bundle
                        boolean _sng = b.single;
                        single = (b.single = false);

                        if (bundleVersion.compareTo(b.bundleVersion == null ? Version.emptyVersion : b.bundleVersion) == 0) {
                            same.add0(b);
                        } else if (_sng) {
                            // the found bundle was the only one with this
                            // symbolic name, so no other bundles remain
                            break;
                        }
                    }
                }
            }
            // The collision hooks may take bundles out of those that keep this one from being
            // installed or updated; they are called outside the lock. The target is the bundle
            // being updated, or the one whose context installs (the system bundle for the
            // framework's own installs).
            BundleContextImpl by = BundleContextImpl.installing.get();
            Bundle target = loader != null ? this : by == null ? Framework.systemBundle : by.getBundle();
            for (i = 0; i < ServicesManager.allCollisionHook.size() && !same.isEmpty(); i++) {
                ServiceRegistrationImpl reg = (ServiceRegistrationImpl) ServicesManager.allCollisionHook.elementAt(i);
                Framework.hookAsyncUtil.callBundleCollisionHook((CollisionHook) FwImplAccess.getService(reg.sRef),
                        loader == null ? CollisionHook.INSTALLING : CollisionHook.UPDATING, target, same, reg);
            }
            // Any candidate left after the hooks makes installation fail with
            // DUPLICATE_BUNDLE_ERROR.
            if (!same.isEmpty()) {
                BundleImpl b = (BundleImpl) same.get(0);
                throw new BundleException(NLS.fmt("There is existing bundle with the same symbolic name and bundle version: {0} : {1}", b.symbolicName,
                        b.bundleVersion), BundleException.DUPLICATE_BUNDLE_ERROR);
            }
        } else {
            throw new BundleException("Illegal symbolic name", BundleException.MANIFEST_ERROR);
        }
    }

    /**
     * Checks syntax and versions range in Fragment-Host header.
     * 
     * @param manifest the updated manifest
     * @param types fragment extension result
     * @return symbolic name of the fragment host or null
     * @throws BundleException if the specification is not valid or error is
     *         occurred
     */
    private String parseFragmentHost(Dictionary manifest, byte[] types) throws BundleException {
        // extension:=framework gives type 4 and extension:=bootclasspath gives 12. types[0]
        // becomes 0 whenever the header is present, bundle-version fills fragmentHostVersion, and
        // other attributes are skipped.
        String value = null;
        String symbolicName = null;

        //check Fragment-Host
        if ((value = (String) manifest.get("Fragment-Host")) != null) {
            int len = value.length(),
            i0 = 0, i = (i0 = removeSpaces(value, 0)), e;
            types[0] = 0;
            if (i == -1) {
                throw new BundleException(NLS.fmt("Wrong Fragment-Host Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
            }

            if ((e = readToken(value, i, true, '.', false)) == -1) {
                if (value.charAt(len - 1) == '.') {
                    throw new BundleException(NLS.fmt("Wrong Fragment-Host Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                }
                symbolicName = value.substring(i, len).intern();
            } else {
                if (i0 == e || value.charAt(e) == '.') {
                    throw new BundleException(NLS.fmt("Wrong Fragment-Host Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                }

                symbolicName = value.substring(i0, e).intern();
                i = e; //the end of the first parsed token
                int l = 0; //bitmask of the parsed directives
                boolean _quotes = false;

                while ((i = removeSpaces(value, i)) != -1) {
                    if (value.charAt(i) != ';' || (i = removeSpaces(value, i + 1)) == -1) {
                        throw new BundleException(NLS.fmt("Wrong Fragment-Host Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                    }
                    i0 = i;
                    if ((e = readToken(value, i, false, ' ', false)) == -1 || (i = removeSpaces(value, e)) == -1) {
                        throw new BundleException(NLS.fmt("Wrong Fragment-Host Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                    } else if (value.charAt(i) == ':') {
                        //process next directive
                        if ((l & mask) == mask || (i += 2) >= len || value.charAt(i - 1) != '=' || (l & 1) == 1 || (e - i0) != 9
                                || !value.regionMatches(true, i0, "extension", 0, 9)) {
                            throw new BundleException(NLS.fmt("Wrong Fragment-Host Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                        }

                        if ((i = removeSpaces(value, i)) == -1) {
                            throw new BundleException(NLS.fmt("Wrong Fragment-Host Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                        }

                        if (_quotes = value.charAt(i) == '"') {
                            ++i;
                        }

                        if (value.regionMatches(true, i, "framework", 0, 9)) {
                            types[0] = 4;
                            i += 9;
                        } else if (value.regionMatches(true, i, "bootclasspath", 0, 13)) {
                            types[0] = 12;
                            i += 13;
                        } else {
                            throw new BundleException(NLS.fmt("Wrong Fragment-Host Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                        }

                        if (_quotes && (i >= len || value.charAt(i++) != '"')) {
                            throw new BundleException(NLS.fmt("Wrong Fragment-Host Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                        }

                        l |= 1; //set bit 0

                        continue;
                    } else if (value.charAt(i) != '=' || ++i >= len) {
                        throw new BundleException(NLS.fmt("Wrong Fragment-Host Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                    }

                    // bundle-version may appear once and is parsed as a version range.
                    if ((e - i0) == 14 && value.regionMatches(true, i0, "bundle-version", 0, 14)) {
                        //process version range
                        if ((l & 2) == 2 || (i = removeSpaces(value, i)) == -1) {
                            throw new BundleException(NLS.fmt("Wrong Fragment-Host Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                        }
                        l |= 2; //set bit 1

                        fragmentHostVersion = new VersionRange();
                        i = fragmentHostVersion.init(value, i, true);
                        continue;
                    } else if ((i = removeSpaces(value, i)) == -1) {
                        throw new BundleException(NLS.fmt("Wrong Fragment-Host Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                    } else if (value.charAt(i) == '"') {
                        // skip this directive. Do it as simple as possible
                        while (true) {
                            if (++i >= len)
                                throw new BundleException(NLS.fmt("Wrong Fragment-Host Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                            else if (value.charAt(i) == '"')
                                break;
                        }
                        ++i;
                    } else {
                        if ((e = readToken(value, i, false, ' ', false)) == i) {
                            throw new BundleException(NLS.fmt("Wrong Fragment-Host Format: {0} for {1}", value, this), BundleException.MANIFEST_ERROR);
                        } else if (e == -1) {
                            break; //no more directives remain
                        } else {
                            i = e; //parse the next directive from the list
                        }
                    }
                }
            }
        }

        return symbolicName;
    }

    public String getSymbolicName() {
        return symbolicName;
    }

    /**
     * True unless the array holds the same String instance; callers pass interned strings.
     */
    boolean checkString(String s, String[] all) {
        if (all != null) {
            for (int i = 0; i < all.length; i++) {
                if (all[i] == s) {
                    return false;
                }
            }
        }
        return true;
    } // checkString(String s, String[] all)

    /**
     * Loads class from this bundle
     * 
     * @param name the name of the class.
     * @return the loaded class.
     */
    public Class loadClass(String name) throws ClassNotFoundException {
        // A null name gives null. Permission failures surface as ClassNotFoundException.
        if (name == null) {
            return null;
        }

        Object ctx = null;
        if (Framework.resmanEnabled) {
            ctx = resman.switchToContext(sysContext);
        }

        try {
            Thread th = PrivThManagerImpl.markCurrent0();
            try {
                if (!Framework.useDoPrivileged) {
                    return loadClass0(name, null);
                } else {
                    Class res;

                    try {
                        res = (Class) Framework.security.doPrivileged(108, name, this, AccessController.getContext(), null);
                    } catch (Exception e) {
                        if (e instanceof IllegalStateException) {
                            throw (IllegalStateException) e;
                        } else if (e instanceof ClassNotFoundException) {
                            throw (ClassNotFoundException) e;
                        } else {
                            throw new ClassNotFoundException(name + " : " + e.getMessage());
                        }
                    }

                    return res;
                }
            } finally {
                if (th != null) {
                    PrivThManagerImpl.unmark0(th);
                }
            }
        } finally {
            if (ctx != null && ctx != sysContext) {
                resman.switchToContext(ctx);
            }
        }
    }

    /**
     * Loads class from this bundle
     * 
     * @param name the name of the class.
     * @param context the context passed to the permission check
     * @return the loaded class.
     */
    protected Class loadClass0(String name, Object context) throws ClassNotFoundException {
        if (Framework.useSecurity) {
            try {
                Framework.security.checkAdminPermission(this, "class", context);
            } catch (SecurityException e) {
                throw new ClassNotFoundException(NLS.fmt("No permissions to load class {0}, from bundle {1}", name, this));
            }
        }

        ClassLoader classLoader = null;

        // getState(false) may resolve the bundle first; an unresolved bundle reports a framework
        // error event and fails.
        getState(false);
        if ((state & BundleImpl.UNINSTALLED) != 0) {
            throw new IllegalStateException(NLS.fmt("The bundle {0} is already uninstalled.", location));
        }

        synchronized (synch) {
            // wait for pending state changes
            waitForStateChange(true, false);

            if (loader.fragmentHost != null) {
                throw new ClassNotFoundException(NLS.fmt("Error loading class {0} from bundle {1}: the bundle is a fragment!", name, this));
            }

            if (rstate == Bundle.INSTALLED) {
                BundleException be = new BundleException("Bundle cannot be resolved.", BundleException.RESOLVE_ERROR);
                Framework.events.frameworkEvent(new FrameworkEvent(FrameworkEvent.ERROR, this, be));
                throw new ClassNotFoundException(NLS.fmt("Error loading class {0} from bundle {1} : {2}", name, this, be.getMessage()));
            }

            // Class loading proceeds in the bundle's resource context.
            if (Framework.resmanEnabled) {
                resman.switchToBundleContext(this);
            }

            classLoader = loader.getClassLoader();
        } //end synchronized (synch)

        // The loader may have no class loader yet, and the lookup then fails here.
        if (classLoader == null) {
            throw new ClassNotFoundException(NLS.fmt("Error loading class {0} from bundle {1}: no bundle class loader", name,
                    this));
        }

        Class res = classLoader.loadClass(name);

        return res;
    }

    /**
     * Search for the requested resources.
     * 
     * @param name the name of the resource.
     * @return the found resources or null.
     */
    public Enumeration getResources(String name) throws IOException {
        if (name == null) {
            throw new NullPointerException("Resource path cannot be null!");
        }

        Object ctx = null;
        if (Framework.resmanEnabled) {
            ctx = resman.switchToContext(sysContext);
        }

        try {
            Thread th = PrivThManagerImpl.markCurrent0();
            try {
                if (!Framework.useDoPrivileged) {
                    return getResources0(name, null);
                } else {
                    Enumeration res;

                    try {
                        res = (Enumeration) Framework.security.doPrivileged(103, name, this, AccessController.getContext(), null);
                    } catch (Exception e) {
                        if (e instanceof IllegalStateException) {
                            throw (IllegalStateException) e;
                        } else if (e instanceof IOException) {
                            throw (IOException) e;
                        } else {
                            if (FWLog.LVL >= 2) {
                                FWLog.instance.warning(0L, "Error while loading resources!", e);
                            }

                            return null;
                        }
                    }

                    return res;
                }
            } finally {
                if (th != null) {
                    PrivThManagerImpl.unmark0(th);
                }
            }
        } finally {
            if (ctx != null && ctx != sysContext) {
                resman.switchToContext(ctx);
            }
        }
    }

    /**
     * Search for the requested resources.
     * 
     * @param name the name of the resource.
     * @param context the context passed to the permission check.
     * @return the found resources or null.
     */
    protected Enumeration getResources0(String name, Object context) throws IOException {
        // Bundle.INSTALLED is 2: such a bundle searches only its own archive. Otherwise
        // DefaultClassProvider searches through the loader. Fragments give null.
        Enumeration res = null;
        long t = (FWLog.bundles ? Time.getTick() : 0);

        if (Framework.useSecurity) {
            try {
                Framework.security.checkAdminPermission(this, "resource", context);
            } catch (Throwable e) {
                res = null;

                if (FWLog.LVL >= 2) {
                    FWLog.instance.warning(0L, "Error while checking for AdminPermission!", e);
                }

                return null;
            }
        }

        try {
            if (!isFakeBundle) {
                int getStateValue = getState(false);
                if ((getStateValue & BundleImpl.UNINSTALLED) != 0) {
                    throw new IllegalStateException(NLS.fmt("The bundle {0} is already uninstalled.", location));
                }

                try {
                    if (loader.fragmentHost != null) {
                        res = null;
                    } else if (getStateValue == 2) {
                        res = (Enumeration) loader.getOwnResource(name, true, true);
                    } else {
                        res = (Enumeration) DefaultClassProvider.getResources(this.loader, name, true, null);
                    }
                } catch (IOException exc) {
                    res = null;
                    throw exc;
                } catch (Exception exc) {
                    res = null;
                    if (FWLog.LVL >= 2) {
                        FWLog.instance.warning(0L, "Error while getting resource!", exc);
                    }
                }
            }
        } finally {
            if (FWLog.LVL >= 4 && FWLog.bundles) {
                t = Time.getTick() - t;
                FWLog.instance.debug(0L, NLS.fmt("[Bundles] Getting resource from archive {0} from {1}  for {2}", name,
                        getLocation0(), Long.toString(t)), null);
            }
        }

        return res;
    }

    /**
     * Returns the paths of the entries under the given path.
     * 
     * @param path The path name of the entries to find.
     * @return Enumeration of the found entry paths or null
     */
    public Enumeration getEntryPaths(String path) {
        if (path == null) {
            throw new NullPointerException("Entry path cannot be null!");
        }
        Object ctx = null;
        if (Framework.resmanEnabled) {
            ctx = resman.switchToContext(sysContext);
        }
        try {
            Thread th = PrivThManagerImpl.markCurrent0();
            try {
                if (!Framework.useDoPrivileged) {
                    return getEntryPaths0(path, null);
                } else {
                    Enumeration res;
                    try {
                        res = (Enumeration) Framework.security.doPrivileged(110, this, path, AccessController.getContext(), null);
                    } catch (Exception e) {
                        if (e instanceof IllegalStateException) {
                            throw (IllegalStateException) e;
                        } else {
                            if (FWLog.LVL >= 2) {
                                FWLog.instance.warning(0L, "Error while getting path!", e);
                            }
                            return null;
                        }
                    }
                    return res;
                }
            } finally {
                if (th != null) {
                    PrivThManagerImpl.unmark0(th);
                }
            }
        } finally {
            if (ctx != null && ctx != sysContext) {
                resman.switchToContext(ctx);
            }
        }
    }

	protected Enumeration getEntryPaths0(String path, Object context) {
		if (Framework.useSecurity) {
			try {
				Framework.security.checkAdminPermission(this, "resource", context);
			} catch (Throwable th) {
				if (FWLog.LVL >= 2) {
					FWLog.instance.warning(0, "Error while checking for AdminPermission!", th);
				}
				return null;
			}
		}

		// Entries come straight from the archive; the bundle is not resolved first.
		if (rstate == UNINSTALLED) {
			throw new IllegalStateException(NLS.fmt("The bundle {0} is already uninstalled.", location));
		}

		if (isFakeBundle) {
			return null;
		}
		try {
			return archive.getPaths(loader, path, false, null, true, false);
		} catch (IOException ex) {
			if (FWLog.LVL >= 2) {
				FWLog.instance.warning(0, "Error while getting path!", ex);
			}
			return null;
		}
	}

	public URL getEntry(final String name) {
		if (name == null) {
			throw new NullPointerException("Entry path cannot be null!");
		}

		Object ctx = null;
		if (Framework.resmanEnabled) {
			ctx = resman.switchToContext(sysContext);
		}
		try {
			Thread thread = PrivThManagerImpl.markCurrent0();
			try {
				if (!Framework.useDoPrivileged) {
					return getEntry0(name, null);
				}
				try {
					return (URL) Framework.security.doPrivileged(101, name, this,
							AccessController.getContext(), null);
				} catch (Exception e) {
					
					if(e instanceof IllegalStateException){
						throw (IllegalStateException) e;
					}
					
					if (FWLog.LVL >= 2) {
						FWLog.instance.warning(0, "Error while loading own resource!", e);
					}
					return null;
				}
			} finally {
				if (thread != null) {
					PrivThManagerImpl.unmark0(thread);
				}
			}
		} finally {
			if ((ctx != null) && (ctx != sysContext)) {
				resman.switchToContext(ctx);
			}
		}
	}

	/**
	 * Looks only in this bundle's archive; permission failures and read errors give null.
	 */
	protected URL getEntry0(String name, Object context) {
		if (name == null) {
			return null;
		}

		long time = FWLog.bundles ? com.zalnoren.util.time.Time.getTick() : 0;

		if (Framework.useSecurity) {
			try {
				Framework.security.checkAdminPermission(this, "resource", context);
			} catch (Throwable th) {
				if (FWLog.LVL >= 2) {
					FWLog.instance.warning(0, "Error while checking for AdminPermission!", th);
				}
				return null;
			}
		}

		if (isFakeBundle) {
			return null;
		}

		try {
			if (state == UNINSTALLED) {
				throw new IllegalStateException(NLS.fmt("The bundle {0} is already uninstalled.", location));
			}
			try {
				return (URL) loader.getOwnResource(name, false, false);
			} catch (Exception ex) {
				if (FWLog.LVL >= 2) {
					FWLog.instance.warning(0, "Error while loading own resource!", ex);
				}
				return null;
			}
		} finally {
			if (FWLog.LVL >= 4 && FWLog.bundles) {
				time = com.zalnoren.util.time.Time.getTick() - time;
				FWLog.instance.debug(
					0,
					NLS.fmt("[Bundles] Getting entry from archive: {0} from {1} for {2}",
						name,
						getLocation0(),
						Long.toString(time)),
					null);
			}
		}
	}

	InputStream getEntryFA(String name, boolean security, Object context) {
		if (name == null) {
			return null;
		}

		long time = FWLog.bundles ? com.zalnoren.util.time.Time.getTick() : 0;

		// security false skips the permission check for framework-internal callers.
		if (security && Framework.useSecurity) {
			try {
				Framework.security.checkAdminPermission(this, "resource", context);
			} catch (Throwable th) {
				if (FWLog.LVL >= 2) {
					FWLog.instance.warning(0, "Error while checking for AdminPermission!", th);
				}
				return null;
			}
		}

		if (isFakeBundle) {
			return null;
		}

		try {
			if (state == UNINSTALLED) {
				throw new IllegalStateException(NLS.fmt("The bundle {0} is already uninstalled.", location));
			}
			try {
				return loader.getOwnResourceAsStream(name, false);
			} catch (Exception ex) {
				if (FWLog.LVL >= 2) {
					FWLog.instance.warning(0, "Error while loading own resource!", ex);
				}
				return null;
			}
		} finally {
			if (FWLog.LVL >= 4 && FWLog.bundles) {
				time = com.zalnoren.util.time.Time.getTick() - time;
				FWLog.instance.debug(
					0,
					NLS.fmt("[Bundles] Getting entry from archive: {0} from {1} for {2}",
						name,
						getLocation0(),
						Long.toString(time)),
					null);
			}
		}
	}

	public Enumeration findEntries(final String path, final String filePattern, final boolean recurse) {
		if (path == null) {
			throw new NullPointerException("Path cannot be null!");
		}
		Object ctx = null;
		if (Framework.resmanEnabled) {
			ctx = resman.switchToContext(sysContext);
		}
		try {
			Thread thread = PrivThManagerImpl.markCurrent0();
			try {
				if (!Framework.useDoPrivileged) {
					return findEntries0(path, filePattern, recurse, null);
				}

				try {
					return (Enumeration) Framework.security.doPrivileged(
						109,
						this,
						path,
						filePattern,
						recurse ? Boolean.TRUE : Boolean.FALSE, AccessController.getContext(),
						null);
				} catch (Exception e) {
					if(e instanceof IllegalStateException){
						throw (IllegalStateException) e;
					}
					if (FWLog.LVL >= 2) {
						FWLog.instance.warning(0, "Error while getting path!", e);
					}
					return null;
				}
			} finally {
				if (thread != null) {
					PrivThManagerImpl.unmark0(thread);
				}
			}
		} finally {
			if ((ctx != null) && (ctx != sysContext)) {
				resman.switchToContext(ctx);
			}
		}
	}

	protected Enumeration findEntries0(String path, String filePattern, boolean recurse, Object context) {
		if (isFakeBundle) {
			return null;
		}
		if (Framework.useSecurity) {
			try {
				Framework.security.checkAdminPermission(this, "resource", context);
			} catch (Throwable th) {
				return null;
			}
		}
		// getState(false) may resolve the bundle before the archive is searched with the recursion
		// flag and the pattern.
		if (getState(false) == UNINSTALLED) {
			throw new IllegalStateException(NLS.fmt("findEntries: The bundle {0} is already uninstalled.", location));
		}

		try {
			return archive.getPaths(loader, path, recurse, filePattern, false, true);
		} catch (IOException ex) {
			if (FWLog.LVL >= 2) {
				FWLog.instance.warning(0, "Error while getting path!", ex);
			}
			return null;
		}
	}

	/**
	 * Returns false, or throws when exc is set, for a boot class path extension the platform
	 * cannot support. With exc it also rejects extension manifests carrying Import-Package,
	 * Require-Bundle, Bundle-NativeCode, DynamicImport-Package or Bundle-Activator.
	 */
	protected boolean validateExtension(byte fragmentType, boolean toCheckSecurity, boolean exc, Object context)
			throws BundleException {
		// 12 marks a boot classpath extension fragment
		if (fragmentType == 12) {
			if (!Framework.isBootCPExtSupported || Framework.mmfs) {
				if (exc) {
					throw new BundleException("Boot classpath extensions are not supported.",
						BundleException.UNSUPPORTED_OPERATION, new UnsupportedOperationException());
				}
				return false;
			}
		}
		if (toCheckSecurity && Framework.useSecurity) {
			Framework.security.checkAdminPermission(this, "extensionLifecycle", context);
		}
		if (exc) {
			// manifest must already be loaded when exc is set.
			if (manifest.get("Import-Package") != null) {
				throw new BundleException(NLS.fmt("Extension bundle fragments cannot specify an Import-Package header: {0}", location),
					BundleException.MANIFEST_ERROR);
			}
			if (manifest.get("Require-Bundle") != null) {
				throw new BundleException(NLS.fmt("Extension bundle fragments cannot specify a Require-Bundle header: {0}", location),
					BundleException.MANIFEST_ERROR);
			}
			if (manifest.get("Bundle-NativeCode") != null) {
				throw new BundleException(NLS.fmt("Extension bundle fragments cannot specify a Bundle-NativeCode header: {0}", location),
					BundleException.MANIFEST_ERROR);
			}
			if (manifest.get("DynamicImport-Package") != null) {
				throw new BundleException(NLS.fmt("Extension bundle fragments cannot specify a DynamicImport-Package header: {0}", location),
					BundleException.MANIFEST_ERROR);
			}
			if (manifest.get("Bundle-Activator") != null) {
				throw new BundleException(NLS.fmt("Extension bundle fragments cannot specify a Bundle-Activator header: {0}", location),
					BundleException.MANIFEST_ERROR);
			}
		}
		return true;
	}

	private boolean existsInBCP(String fileName) throws BundleException {
		synchronized (Framework.bundles) {
			try {
				// Reloads the boot class path file into newClaspath and reports whether fileName
				// is already one of its ';' entries.
				oldClasspath = readBCP();
				if (oldClasspath != null && oldClasspath.length() > 0) {
					addSeparator = true;
					newClaspath = new StringBuffer(oldClasspath);

					StringTokenizer st = new StringTokenizer(oldClasspath, ";");
					while (st.hasMoreTokens()) {
						String path = st.nextToken();
						if (path.equals(fileName)) { return true; }
					}
				} else {
					newClaspath = new StringBuffer(fileName.length() + 1);
				}
			} catch (IOException e) {
                if (FWLog.LVL >= 1) {
                    FWLog.instance.error(0, "Error processing boot classpath file", e);
                }
                throw new BundleException("Error processing boot classpath file", BundleException.UNSPECIFIED, e);
			}
		}
		return false;
	}

	private static void addToBCP(String newLocation) throws IOException {

		synchronized (Framework.bundles) {
			// Appends the location and rewrites the file: 'a.jar' plus 'b.jar' gives
			// 'a.jar;b.jar'.
			if (addSeparator) {
				newClaspath.append(';');
			} else {
				addSeparator = true;
			}
			newClaspath.append(newLocation);
			writeBCP();
		}
	}

	private static void removeFromBCP(String fileName) throws IOException {

		synchronized (Framework.bundles) {
			// Rebuilds the list without the first entry equal to fileName, resets addSeparator,
			// and rewrites the file: removing 'b.jar' from 'a.jar;b.jar;c.jar' leaves
			// 'a.jar;c.jar'.
			addSeparator = false;
			StringTokenizer st = new StringTokenizer(newClaspath.toString(), ";");
			newClaspath = new StringBuffer(newClaspath.length());
			boolean appendSep = false, check = true;
			while (st.hasMoreTokens()) {
				String path = st.nextToken();
				if (check && path.equals(fileName)) {
					check = false;
					continue;
				}
				if (appendSep) {
					newClaspath.append(";");
				} else {
					appendSep = true;
				}
				newClaspath.append(path);
				addSeparator = true;
			}
			writeBCP();
		}
	}

	static void updateBCP(String oldLocation, String newLocation) throws IOException {
		synchronized (Framework.bundles) {
			addSeparator = false;
			StringTokenizer st = new StringTokenizer(newClaspath.toString(), ";");
			newClaspath = new StringBuffer(newClaspath.length());
			boolean appendSep = false, check = true;
			while (st.hasMoreTokens()) {
				String path = st.nextToken();
				if (check && path.equals(oldLocation)) {
					check = false;
					continue;
				}
				if (appendSep) {
					newClaspath.append(";");
				} else {
					appendSep = true;
				}
				newClaspath.append(path);
				addSeparator = true;
			}
			// The new location is appended at the end, and the file rewritten, only when
			// oldLocation was present.
			if (!check) {
				if (addSeparator) {
					newClaspath.append(';');
				} else {
					addSeparator = true;
				}
				newClaspath.append(newLocation);
				writeBCP();
			}
		}
	}

	private static String readBCP() throws IOException {

		if (!scriptFile.isFile()) { return null; }

		FileInputStream in = new FileInputStream(scriptFile);
		byte[] buf = new byte[in.available()];
		in.read(buf);
		in.close();
		return new String(buf);
	}

	private static void writeBCP() throws IOException {

		FileOutputStream out = new FileOutputStream(scriptFile);
		// getBytes uses the platform default charset, as readBCP's new String does.
		out.write(newClaspath.toString().getBytes());
		out.close();
	}

	public String toString() {
		return symbolicName == null ? "bundle " + bid : symbolicName;
	}

	String getCertStateAsString() {
		switch (certState) {
		case 0:
			return "trusted";
		case 1:
			return "untrusted";
		case 2:
			return "expired";
		case 3:
			return "revoked";
		case 4:
			return "unsigned";
		default:
			return "unknown";
		}
	}

	private void grantAllPermission() {
		// The shared domain is built on first use with a null code source; all such bundles share
		// one object.
		if (allPD == null) {
			allperms = new Permissions();
			allperms.add(all);
			allPD = new ProtectionDomain(null, allperms);
		}

		perms = allperms;
		protectionDomain = allPD;
	}

	private void doTimeOut(Dictionary manifest) {
		String stimeout = null;
		stimeout = (String) manifest.get("Bundle-OperationsTimeout");
		if (stimeout != null) {
			try {
				// An unparsable value is logged and leaves the timeout unchanged.
				timeout = Long.parseLong(stimeout);
			} catch (NumberFormatException nfe) {
				if (FWLog.LVL >= 2) {
					FWLog.instance.warning(0, "Error while parsing!", nfe);
				}
			}
		}
	}

	/**
	 * Bundle-ActivationPolicy takes precedence. The two older lazy headers are read only when no
	 * earlier one exists, and their lazy value is 'true' instead of 'lazy'.
	 */
	private void doEclipseLazyStart(Dictionary manifest) throws BundleException {
		String header = null;
		if (null != (header = (String) manifest.get("Bundle-ActivationPolicy"))) {
			activationPolicyHeader = parseLazyHeader(header, "lazy", lazyIncludePackage, lazyExcludePackage);
		}
		if ((null == header) && (null != (header = (String) manifest.get("Eclipse-AutoStart")))) {
			activationPolicyHeader = parseLazyHeader(header, "true", lazyIncludePackage, lazyExcludePackage);

		}
		if ((null == header) && (null != (header = (String) manifest.get("Eclipse-LazyStart")))) {
			activationPolicyHeader = parseLazyHeader(header, "true", lazyIncludePackage, lazyExcludePackage);

		}
	}

	/**
	 * Returns whether the first token equals trueValue and fills include and exclude from its
	 * parameters: 'lazy;exclude:="a.b,c"' returns true with exclude holding a.b and c.
	 */
	private final static boolean parseLazyHeader(String header, String trueValue, Vector include, Vector exclude)

	throws BundleException {

		header = header.trim();

		int begin, end;

		final int length = header.length();

		Vector target = null;

		begin = removeSpaces(header, 0);

		end = readToken(header, begin, true, '.', false);

		if (end == -1) {
			String lazyValue = header.substring(0, length);

			if (!lazyValue.equals(trueValue)) {
				return false;
			}

		} else {
			String lazyValue = header.substring(0, end);

			if (!lazyValue.equals(trueValue)) {
				return false;
			}

			// Only ';' may follow the lazy value.
			if (header.charAt(end) != ';') { // error: need ';'
				throw new BundleException(new StringBuffer().append("Bad manifest header format: ").append(header)
						.toString());
			}

			while (end > 0 && (begin = removeSpaces(header, end + 1)) >= 0) {
				end = readToken(header, begin, false, '@', false);

				if (end <= 0) {
					continue;
				}

				final String attributeName = header.substring(begin, end);
				if (header.charAt(end) == ':') {
					end++;
				}
				if (header.charAt(end) != '=') {
					throw new BundleException(new StringBuffer().append("Bad manifest header format: ").append(header)
							.toString(), BundleException.MANIFEST_ERROR);
				}

				// Attribute names other than include, exclude and exceptions are errors.
				if ("include".equals(attributeName)) {
					target = include;
				} else if ("exclude".equals(attributeName) || "exceptions".equals(attributeName)) {
					target = exclude;
				} else {
					throw new BundleException(new StringBuffer().append("Bad manifest header format: ").append(header)
							.toString(), BundleException.MANIFEST_ERROR);
				}
				final boolean quote = header.charAt(end + 1) == '"';
				if (quote) {
					end++;
				}
				// Reads comma-separated package names until ';' or the closing quote.
				while (end > 0 && end < (length - 1)) {
					begin = removeSpaces(header, end + 1);
					end = readToken(header, begin, true, '.', false);
					if (end < 0) {
						end = length;
						if (header.charAt(length - 1) == '"') {
							end--;
						}
						target.addElement(header.substring(begin, end));
						break;
					}
					target.addElement(header.substring(begin, end));

					final char ch = header.charAt(end);
					if (ch == ';' || (ch == '"' && quote)) {
						break;
					}
				}
			}

		}

		return true;
	}

	final boolean checkLazyPolicy(String clazzName) {
		boolean startBundle = false;
		// check to fire bundle activation
		synchronized (synch) {
			// Applies when an activation policy is set and the bundle is pending (128), lazily
			// ACTIVE, or being started by a thread other than starter.
			if (activationPolicyHeader
					&& (rstate == 128 || rstate == Bundle.ACTIVE && lazyState == 3 || ((rstate == Bundle.STARTING || rstate == 64) && Thread
							.currentThread() != starter))) {
				startBundle = true;

				Vector include = loader.bundle.lazyIncludePackage;
				Vector exclude = loader.bundle.lazyExcludePackage;
				if (include.size() > 0 || exclude.size() > 0) {
					// The package is the class name up to its last '.', so 'a/b/C' gives 'a.b'.
					clazzName = clazzName.replace('/', '.');
					int idx = clazzName.lastIndexOf('.');
					if (idx > 0) {
						clazzName = clazzName.substring(0, idx);
					}
					if (!include.isEmpty()) {
						startBundle = include.contains(clazzName);
					}
					// A non-empty exclude list replaces the include result.
					if (!exclude.isEmpty()) {
						startBundle = !exclude.contains(clazzName);
					}
				}
			}
			if (startBundle) {
				// A bundle mid-operation is waited on for up to timeout milliseconds.
				if ((rstate == Bundle.STARTING || rstate == 64 || blocked > 0)) {
					try {
						synch.wait(timeout);
					} catch (Exception e) {}
				}
				// If the bundle is still not pending or lazily ACTIVE after the wait, a Timeout
				// error event is queued and false returned.
				startBundle = activationPolicyHeader && (rstate == 128 || (rstate == Bundle.ACTIVE && lazyState == 3));
				if (!startBundle) {
					Framework.events.addEvent(new FrameworkEvent(
						FrameworkEvent.ERROR,
						(Bundle) this,
						new BundleException("Timeout!", BundleException.UNSPECIFIED)));
					if (FWLog.LVL >= 4 && FWLog.bundles) {
						FWLog.instance.debug(0, NLS.fmt(
							"Timedout while waiting to start due to classloading request {0}",
							this), null);
					}
				}
			}
		}
		return startBundle;
	}

	/**
	 * Rewrites location to 'osgi-dp:' plus the symbolic name, or plus the last path segment when
	 * there is none; symbolic name 'x.y' gives 'osgi-dp:x.y'.
	 */
	private void setDpBundleLocation() {
		if (symbolicName == null) {
			int lastSepIndex = location.lastIndexOf('/');
			location = new StringBuffer().append("osgi-dp:").append(location.substring(lastSepIndex + 1)).toString();
		} else {
			location = new StringBuffer().append("osgi-dp:").append(symbolicName).toString();
		}
	}

	static String formatBundleState(BundleImpl b) {
		boolean flag = false;

		// While an operation owns the bundle (rstate 64), state is shown instead.
		int state = b.rstate == 64 ? b.state : b.rstate;
		int lazystate = flag ? b.lazyState : 0;

		switch (state) {
		case UNINSTALLED:
			return "UNINSTALLED";
		case INSTALLED:
			return "INSTALLED";
		case RESOLVED:
			if (BundleImpl.uselazy && lazystate == 1) {
				return "RESOLVED[lazy]";
			}
			return "RESOLVED";
		case STARTING:
			return "STARTING";
		case STOPPING:
			return "STOPPING";
		case ACTIVE:
			if (BundleImpl.uselazy && lazystate == 3) {
				return "ACTIVE[lazy]";
			}
			return "ACTIVE";
		}
		return "UNINSTALLED";
	}


	/**
	 * Adapts this bundle to its start level, its current revision, its revisions in use (the current
	 * one first, then the older ones still in use) or its current wiring, or to the DTO of the
	 * bundle, its revision or its wiring; any other type gives null, and so do the revision types of
	 * an uninstalled bundle and the wiring types of an unresolved one.
	 */
	public <A> A adapt(Class<A> type) {
		return adapt(type, true);
	}

	/** adapt, with the AdaptPermission check only when checkPerm is set */
	<A> A adapt(Class<A> type, boolean checkPerm) {
		if (checkPerm && Framework.useSecurity) {
			Framework.security.checkPermission(new AdaptPermission(type.getName(), this, AdaptPermission.ADAPT), null);
		}
		// An uninstalled bundle adapts no revision or wiring types.
		BundleLoader loader = state == UNINSTALLED ? null : this.loader;
		Object res = null;
		if (type == BundleStartLevel.class) {
			res = new BundleStartLevelImpl(this);
		} else if (type == BundleRevision.class) {
			res = loader;
		} else if (type == BundleRevisionDTO.class) {
			res = loader == null ? null : loader.getDTO();
		} else if (type == BundleWiring.class) {
			res = loader == null ? null : loader.getWiring();
		} else if (type == BundleWiringDTO.class) {
			BundleWiringImpl wiring = loader == null ? null : (BundleWiringImpl) loader.getWiring();
			res = wiring == null ? null : wiring.getDTO();
		} else if (type == BundleRevisions.class) {
			// Older loaders of this bundle still listed as zombies are added after the current
			// one.
			BundleRevisionCollection revisions = new BundleRevisionCollection(this);
			Vector zombies = Framework.packages.zombies;
			for (int i = 0; i < zombies.size(); i++) {
				BundleLoader zombie = (BundleLoader) zombies.elementAt(i);
				if (zombie.bundle == this && zombie != loader && !revisions.allRevs.contains(zombie)) {
					revisions.allRevs.addElement(zombie);
				}
			}
			res = revisions;
		} else if (type == BundleDTO.class) {
			BundleDTO dto = new BundleDTO();
			dto.id = bid;
			dto.lastModified = lastModified;
			dto.state = getState();
			dto.symbolicName = symbolicName;
			dto.version = getVersion().toString();
			res = dto;
		}
		// Any type not handled above leaves res null and gives null.
		return type.isInstance(res) ? type.cast(res) : null;
	}

	/**
	 * The file of the given name in this bundle's data area (an empty name gives the area itself);
	 * a fragment has no data area.
	 */
	public File getDataFile(String filename) {
		if (Framework.useSecurity) {
			Framework.security.checkAdminPermission(this, "context");
		}
		if (state == UNINSTALLED) {
			throw new IllegalStateException(NLS.fmt("Bundle {0} is uninstalled", this));
		}
		// A fragment has no data area.
		if (loader != null && loader.fragmentHost != null) {
			return null;
		}
		return BundleContextImpl.getDataFile0(this, filename);
	}

	/** Orders bundles by id. */
	public int compareTo(Bundle other) {
		return Long.compare(bid, other.getBundleId());
	}
}
