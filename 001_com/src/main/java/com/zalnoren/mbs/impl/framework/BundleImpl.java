package com.zalnoren.mbs.impl.framework;
import com.zalnoren.mbs.impl.framework.module.resman.ResManAccess;
import com.zalnoren.mbs.impl.framework.module.resman.ResourceContext;
import com.zalnoren.mbs.services.transaction.TransactionContext;
import com.zalnoren.util.hash.Key;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.PermissionCollection;
import java.security.ProtectionDomain;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleException;
import org.osgi.framework.Version;

/**
 *	<code>BundleImpl</code> is the main developer class
 *	it contains most of the bundle specific functions
 */

public final class BundleImpl implements Bundle {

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

  ArchiveParser archive; //cached storage file 
  private BundleActivator bActivator; //BundleActivator Object

  protected boolean failedActivation; 
  Vector nativepath; //the native libraries corresponding to the current platform of this bundle
  int state, rstate;
  int autostart = 0;
  protected int importExportDone = 0;

  protected static final long DEFAULT_CORE_TIMEOUT = 30000;
  protected static long general_timeout;
   
  protected long timeout = general_timeout;
  static boolean keepmf;
  private static boolean ignoreSpaces;
  protected long lastModified = 0;
  static boolean uselazy;
  private static boolean enableLazyRestore;
  Vector lazyFilters;
  Vector lazyMfFilters;
  LDAPSearch lazyMfRoot, lazyServiceRoot;
  int lazyState = 0;
  protected String lazyString = null, lazyFilter = null, lazyMfFilter = null;
  
  static boolean disableContextClassLoader;

  boolean resolvable = true;
	
  static byte defaultFragAttach;
  
  int certState = 1;

  /**
   *  bundle was in WAIT state during delayed start 
   */      
  protected static final int WAIT = ACTIVE << 1; 

  /**
   * With Bundle.ACTIVE at 32, WAIT is 64 and LAZY_STARTING is 128. Both lie above every standard
   * bundle state bit.
   */
  protected static final int LAZY_STARTING = ACTIVE << 2; 
  protected int blocked = 0;
  boolean timedout = false;
  int actual = 0;
  
  protected boolean notified = true;
  protected boolean events_notified = true;

  protected static final String SYSTEM_CATEGORY = "system";

  //lazy keywords
  protected static final String LAZY_HEADER = "Provided-Services";
  protected static final String LAZY_FILTER_HEADER = "Lazy-Filter";
  protected static final String LAZY_MF_FILTER_HEADER = "Lazy-ManifestFilter";
  protected static final String BUDDY_POLICY_HEADER = "Eclipse-BuddyPolicy";
  protected static final String REGISTER_BUDDY_HEADER = "Eclipse-RegisterBuddy";
  static Hashtable registeredBuddies;
  static final Object BUDDY_SYNCH;
  //stores the buddy policies, applied for this bundle
  Vector buddyPolicies = null;
	
  
  Object synch = new Object();

  private Vector eventMonitors = new Vector();
  ProtectionDomain protectionDomain;
  PermissionCollection perms;  
  String[] fperms;
  
  Object storageInfo;  
 
  protected String[][] certs;
  protected Object[] signers;
  protected Vector[] dnChains;
  protected Vector trustedCertChains;
  protected Vector untrustedCertChains;
  protected HashMap signersFailed;
  protected HashMap signersMatched;

  protected Dictionary manifest;
  
  int cachedHeaders; 
  static final boolean no_strctR4;
/*
 * isR4 is applicable for manifest R4 validation
 */
  boolean isR4;
  
  String symbolicName;
  boolean single = true, isSingleton;
  Version bundleVersion;
  VersionRange fragmentHostVersion;
  int resolvedEventID;
  String activator;
  String updateUrl;

  /**
   * Last modified time of Jar archive
   */    
  long date = -1;
  boolean extractManifest = false;
  boolean isFakeBundle = false;
  boolean exExt = false;
  Object xzip = null;
	
  int level = -1;

  int count = 1;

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

  TransactionContext trCtx; 
  int trActions = 0;

  //transaction types
  static final int TR_INSTALL = 1;
  static final int TR_START = 2;
  /**
   * TR_INSTALL | TR_START = 3.
   */
  static final int mask = TR_INSTALL | TR_START;

  //transaction type for StartLevel
  static final int TR_STARTLEVEL = 4;  

  static boolean simple;

  //buddy policy values
  static String[] BUDDY_POLICIES;

  private static Vector removed;
  static int startMethodsInRow;

  /**
   * Bit 30 lies far above every state bit used here.
   */
  static final int IGNORE_STATE = 1 << 30;

  /**
   *  <code>BundleImpl</code> constructor
   *  @param is InputStream containing bundle archive
   *  @param location bundle location
   */
  BundleImpl(long bid, InputStream is, String location, String fileName, boolean fromFile, boolean inMainStorage,
  	String storageRoot, boolean isSymbolicNameSet, Key key, byte[] locationb, int verIndex, long date_fst, long lastMod, long checksum, boolean resolvable, Object context) throws IOException, BundleException {
	  
    this.bid = bid;
    init(is, location, fileName, fromFile,inMainStorage, storageRoot, isSymbolicNameSet, key, locationb, verIndex,date_fst, lastMod, checksum, resolvable, context);
    
  } 
  
  BundleImpl(long bid) {
	  
	  this.bid = bid;
	  
  }
  
  void init(InputStream is, String location, String fileName, boolean fromFile, boolean inMainStorage, 
  	String storageRoot, boolean isSymbolicNameSet, Key key, byte[] locationb, int verIndex, long date_fst, long lastMod, long checksum, boolean resolvable, Object context) throws IOException, BundleException {
  	
	this.location = location;
	lastModified = lastMod;
	// A null key means a fresh install from the stream. Otherwise the bundle is restored from
	// storage and its persisted autostart value is read back.
	boolean install = key==null;
	// Ticks are taken only when measuring or bundle logging is on, otherwise start stays 0.
	long start = (FWLog.measurements || FWLog.bundles) ? Time.getTick() : 0;
	long before = start;
	long after = 0;
	// An archive already set on this object is reused.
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
	// The returned tick lets the next measurement cover only native library selection and loader
	// creation.
	after = init_bundle(install, fromFile, isSymbolicNameSet, date_fst, after, resolvable, context);
	if (FWLog.measurements) {
		before = after;
		after = Time.getTick();

		FWLog.instance.measure(NLS.fmt("[Bundles] Select native library and create BundleLoader of bundle: {0}  took {1}", getLocation0(), Long.toString(after - before)), false);

		initTime = after - start;
		FWLog.instance.measure(NLS.fmt("[Bundles] [END - init bundle] Initializing bundle: {0} took {1}", getLocation0(), Long.toString(initTime)), false);
	}

  }
  
  
	private long init_bundle(boolean install, boolean fromFile, boolean isSymbolicNameSet, long date_fst, long after, boolean resolvable, Object context) throws IOException, BundleException {
  	bundleCtx = new BundleContextImpl(this);
	this.resolvable = resolvable;
	try {
		// A loader already cached for this bundle id means resolve info was restored, so it is
		// reused instead of parsing the manifest again.
		if (PackagesManager.loaders!=null && (loader = (BundleLoader)PackagesManager.loaders.get(bid))!=null) {
			loader.init(true);  
			loader.initial();

			if (isSymbolicNameSet) {
				setDpBundleLocation();
			}
			// A changed file date means the archive on disk was replaced after its resolve info
			// was stored. The cached info is dropped and the loader is set to null, so
			// init_bundle_noResInfo takes its new-loader branch and rebuilds from the manifest.
			if (!isFakeBundle && fromFile && (date = new File(location).lastModified())!=date_fst) {
				if (FWLog.LVL>=2) {
					FWLog.instance.warning(0L, NLS.fmt("Bundle Archive Replaced, refreshing: {0}", location),
										   null);
				}
				Framework.storage.deleteTempJars(bundleCtx.bundle.bid);
				PackagesManager.clearResolveInfo(this, false, true, false);
				Framework.events.addEventStorageProps(1);
				loader = null;
				init_bundle_noResInfo(install, isSymbolicNameSet, after, context);
			} else {
				date = date_fst;
				importExportDone = 2;
				if (loader.resolved==2) {
					if (isFakeBundle) {
						PackagesManager.clearResolveInfo(this, false, true, false);
					} else if ((loader.fragmentType & 4)!=0) {
						if (validateExtension(loader.fragmentType, false, false, context) && 
										Framework.storage.isInTrustedStorage(storageInfo)) {
							String archiveLocation = Framework.storage.getArchiveName(storageInfo);
							// From the messages used here, type 4 is an extension added through
							// the framework loader and type 12 is an extension placed on the boot
							// class path. Both have bit 4 set.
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
								// A boot class path entry added here flags a framework restart and
								// drops the resolve info, so the bundle comes back INSTALLED.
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
								// The extension is attached to the system bundle and marked
								// resolved before state is set below, so it comes up RESOLVED.
								loader.resolved = 2;
							}
						}
					} else {
						if (FWLog.LVL>=4 && FWLog.bundles) FWLog.instance.debug(0L, NLS.fmt("No extension bundles support, or bad file location for extension {0}", this), null);
					}
				}
				// Both the current and the resolved state start from the restored resolve status.
				state = rstate = (loader.resolved==2 ? RESOLVED : INSTALLED);
				if (!isFakeBundle) {
					if (nativepath!=null) extractNatives(false);
					if (uselazy && lazyState==4) {
						doLazy(Framework.storage.getJarManifest(storageInfo));
					}
				}
			}
		} else {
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
	if (install) {
		// Only a fresh install gets the initial start level and saves it.
		level = Framework.startLevelService.getInitialBundleStartLevel();
		Framework.startLevelService.saveStartLevels(this, null, level); 
	}
	return after;
}  

	long init_bundle_noResInfo(boolean install, boolean isSymbolicNameSet, long after, Object context) throws Exception {
		long before = 0;
		Dictionary mf = manifest = Framework.storage.getJarManifest(storageInfo);
		if (!isFakeBundle)  Framework.bundles.matchLazy(mf);
		// A one-element array serves as an out parameter. The parse methods may change the
		// fragment type through it.
		byte[] types = new byte[1];
		byte fragmentType = 0;
		String fragmentHost = null;
		types[0] = defaultFragAttach;
		if (this.loader==null) {
			parseSymbolicName(mf, install, types);
			if (isSymbolicNameSet) {
				setDpBundleLocation();
			}
			// Fragment-Host is read only for R4 bundles, or when strict R4 checks are off and a
			// symbolic name is present.
			if (isR4 || (no_strctR4 && symbolicName!=null)) {
				fragmentHost = parseFragmentHost(mf, types);
  			
		    if (fragmentHost!=null) {
					// A host naming the system bundle forces type 4 unless bit 4 is already set
					// (as in 12). A non-system host with bit 4 set is rejected.
					if (fragmentHost=="system.bundle" || fragmentHost=="com.zalnoren.mbs.system_bundle") {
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
			if ((fragmentType & 4)!=0) {
				//will check extension mark
				validateExtension(fragmentType, install, true, context);
				//check for secure storage
				if (Framework.storage.isInTrustedStorage(storageInfo)) { 
					if (fragmentType==4 && PackagesManager.fwloader!=null) {
						//check the storage file is here
						Framework.storage.waitForFlush(storageInfo);
						xzip = PackagesManager.fwloader.addJar(Framework.storage.getArchiveName(storageInfo));
					}
				} else {
					// Extension bundles are accepted only from trusted storage.
					throw new BundleException("Can't install extension bundles in untrusted storage", 0);
				} 
			} else if (install && Framework.useSecurity) Framework.security.checkAdminPermission(this, "lifecycle", context);
		}
		if (this.loader==null) {
			this.loader = createClassLoader(mf, install? 1 : 0);
			this.loader.initial(fragmentHost, fragmentType);
			this.loader.initial();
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
			// On a reused loader every resolve field is reset, so no wiring or zombie state from
			// the previous archive survives.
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
			// Zero marks imports and exports as not yet processed. Reusing cached resolve info
			// sets 2 instead.
			importExportDone = 0;
		}
		if (!isFakeBundle) {
			doNative(mf);
			if (nativepath!=null) extractNatives(false);
		}
		return after; 
  }
  
  void attachToSystem() {
	  // The fragment list on the system loader is created on first attach.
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
	
  String checkEE() {
	  if (manifest==null) return null;
	  String reqEEList = (String)manifest.get("Bundle-RequiredExecutionEnvironment");
	  if (reqEEList==null) return null;
	  // A present but empty header is an error. A missing header or an undefined framework EE
	  // property skips the check, and null means no error.
	  if (reqEEList.length()==0) return NLS.fmt("Invalid manifest header {0}: \"\"", "Bundle-RequiredExecutionEnvironment");
	  String fwEEList = System.getProperty("org.osgi.framework.executionenvironment");
	  int[] fwOffs = Framework.setFwEE(fwEEList);
	  //not checking since EE property not defined
	  if (fwOffs!=null && Framework.checkEE(reqEEList, fwOffs)) {
		  return NLS.fmt("The bundle {0} cannot be resolved because requires Execution Environment(s) [{1}], which is/are not available in the framework Execution Environment(s) [{2}]",
			  this, reqEEList, fwEEList);
	  }
	  return null;
  }

  void createPD(boolean install) throws BundleException {
	  // The assignment inside the condition runs only when system is still false. It marks bundles
	  // below PackagesManager.max as system. Extension bundles outside that range get syswire 1 so
	  // system bundle classes can be exported.
	  if (!system && !(system=level<PackagesManager.max) && (loader.fragmentType & 4)!=0) {
		  //to allow to export sysbundle classes
		  loader.syswire = 1;
	  }
	  system = system || (Framework.osgi_tc_hacks && symbolicName!=null && symbolicName.indexOf("zalnoren")!=-1);  
	  // Certificates are read on install, or on restore unless storage already marked the archive
	  // unsigned. A null result sets that mark, so later restores skip the check.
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
	  // Strict checking requires trusted certificate info. With certState 4 the message reads
	  // "<bundle> is <state>.", otherwise "<bundle>'s certificate is <state>."
	  if (Framework.checkCertificatesStrict && certs==null) {
		  String errorMsg = new StringBuffer().append(this).
		    append(certState==4 ? " is " 
				   						    : "'s certificate is ").
		  		append(getCertStateAsString()).append(".").toString();
		  throw new BundleException(errorMsg,
					    BundleException.SECURITY_ERROR);
	  }
	  if (Framework.useSecurity) {
			  Framework.security.initProtectionDomain(this, Framework.all_perms_for_sys ? system : false);
			  // An extension without AllPermission is first taken back out of the boot class path
			  // or the framework loader, then rejected.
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

}
