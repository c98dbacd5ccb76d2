/*
 * Keeps bundle archives, per-version data directories, extracted embedded jars, manifests and
 * native libraries under a storage root, and persists bundle records in property files (f.st,
 * sl.st, perms.st), each rewritten with a .st1 backup. The constructor must run first: it resolves
 * and locks the root, may wipe or restore it, loads the property files and checks stored settings.
 * Bundle events mark property sets for saving and time() writes them, while the add, load, copy
 * and delete methods manage files named bid^version^name. With a RAM root, files are written there
 * first and the flash manager later calls flushed; undeletable files become recorded garbage.
 */
package com.zalnoren.mbs.impl.framework.module.storage.file;

import com.zalnoren.mbs.framework.flash.FileListener;
import com.zalnoren.mbs.framework.flash.FlashManager;
import com.zalnoren.mbs.framework.storage.Storage;
import com.zalnoren.mbs.impl.framework.ArchiveParser;
import com.zalnoren.mbs.impl.framework.BundleImpl;
import com.zalnoren.mbs.impl.framework.BundlesManager;
import com.zalnoren.mbs.impl.framework.FWLog;
import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.mbs.impl.framework.FwImplAccess;
import com.zalnoren.mbs.impl.framework.PURLConnection;
import com.zalnoren.mbs.impl.framework.TimeListener;
import com.zalnoren.mbs.impl.framework.module.boot.BootImpl;
import com.zalnoren.mbs.impl.framework.module.security.PPermissions;
import com.zalnoren.mbs.impl.framework.module.storage.DigestedInputStream;
import com.zalnoren.mbs.impl.framework.module.storage.Manifest;
import com.zalnoren.mbs.impl.framework.module.storage.Util;
import com.zalnoren.util.hash.HashObjIntNS;
import com.zalnoren.util.hash.HashObjLongNS;
import com.zalnoren.util.hash.Key;
import com.zalnoren.util.hash.XProperties;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.SynchronousBundleListener;

/**
 * Storage Module for MBS Framework.
 * It represents persistent file based storage.
 */
public final class StorageImpl implements Storage, SynchronousBundleListener, TimeListener, FileListener
  {


  //------------------- Constants Block

private static String TRUSTED_ROOT = null;


  /**
   * Uses renameTo when copying files.
   */
  static boolean useRename = !Framework.getBoolean("mbs.storage.norename");

  /**
   * Separator inside stored file names, as in bid^version^jarname, and in flat RAM names, where it
   * replaces directory separators; getJarName also puts it in place of forbidden characters.
   */
  static char DELIMITER = '^';

  /**
   * True unless the property is exactly "false". In flat mode the RAM root has no sub-directories:
   * bundle and data files sit directly in it with "bundles^", "data^" or "datab^" prefixes, and
   * flushed turns path separators into the delimiter to find them.
   */
  static boolean flatRAM = !"false".equals(Framework.sysprops.getProperty("mbs.storage.flashmgr.flatram"));

  //-------------------- Variables Block

  //--- Storage Root.
  static String ramDir;

  /**
   * RAM counterpart of bundlesDir; in flat mode it is a name prefix ending in the delimiter, not a
   * directory.
   */
  static String ramBundlesDir;

  static String ramDataDir;

  /**
   * Created and registered only when a RAM root is set; every use of it is guarded by ramDir !=
   * null.
   */
  private FlashManagerImpl flashManager;


  /**
   * Canonical storage root, always ending in the platform separator, so "data" and "bundles" can
   * be appended by plain concatenation.
   */
  static String dir;

  /**
   * Stays null until initBundlesDir runs, which happens lazily when a lookup, load or save first
   * needs the bundles directory.
   */
  static String bundlesDir;

  static String dataDir;

  /**
   * Per-version native libraries go under this data/native directory only when the native flag is
   * off; otherwise nativePart is used.
   */
  static String nativeDir;


  private File f_nativeDir;


  /**
   * Shared native library directory, set only when the native flag is on and then assigned to
   * every version record.
   */
  private String nativePart;

  /**
   * True when the fifth byte of the stored or configured mbs.storage.native value is '1'.
   */
  private boolean nativeFlag;

  private Bundle sysBundle;

  //--- BundleContext for the framework instance.
  static BundleContext bc;

  //--- Framework properties.
  private File[] fst;

  private File[] perms;

  /**
   * Created only when security is enabled; getProperties(4) returns null otherwise.
   */
  private XProperties pprops;

  private File[] slst;

  private File f_dataDir;

  /**
   * Number of bundles per storage root path. The value -1 marks a permanent root (the main root
   * and the RAM root), which addStorageRoot and deleteStorageRoot leave unchanged.
   */
  private HashObjIntNS storageRoots;

  /**
   * Last mount time in milliseconds per storage root, persisted in props under MOUNT_TIME by
   * storeMountTime.
   */
  private HashObjLongNS storageRootMounts;

  /**
   * Files that could not be deleted, mirrored as a '$'-separated path list in garbageS and in
   * props under GARBAGE; null while nothing is pending.
   */
  private Vector garbage = null;

  private StringBuffer garbageS = null;

  /**
   * Set when loading the stored garbage list is deferred at startup; addGarbage and clearGarbage
   * load it first so recorded entries are not overwritten.
   */
  private boolean toInitGarbage;

  /**
   * Characters replaced by the delimiter in stored jar names, read once in the static block below.
   */
  static char[] forbidden = null;

  /**
   * Upper bound for the length of a stored file name such as bid^ver^name, enforced in getJarName;
   * -1 means no limit.
   */
  static int max_symbols = -1;

  static final boolean APPEND_SEPARATOR_CHAR = true;

  static final boolean DONT_APPEND_SEPARATOR_CHAR = false;

  /**
   * When true, getJarEntryBytes sizes the result from available() and reads until that many bytes
   * arrived, instead of using ArchiveParser.readBytes.
   */
  final static boolean READ_AVAILABLE = !"false".equals(Framework.sysprops.getProperty("mbs.storage.zip.jdk13"));

  /**
   * When set, garbage changes update props but do not raise the save event.
   */
  static boolean grbnotsave = Framework.getBoolean("mbs.storage.grbnotsave");

  //--------------- Constructor Block

  static {
    // Without the property the default set of forbidden characters is used. For
    // mbs.storage.maxFileName, a negative or unparsable value leaves the limit at -1.
    String prop = Framework.sysprops.getProperty("mbs.storage.forbiddenChars");
    forbidden = prop == null ? new char[] { ':', '*', '?', '"', '<', '>', '|'} : prop.toCharArray();
    prop = Framework.sysprops.getProperty("mbs.storage.maxFileName");
    if (prop != null) {
      try {
        max_symbols = Integer.parseInt(prop);
        if (max_symbols < 0)
          max_symbols = -1;
      } catch (Exception e) {
      }
    }
  }


  /**
   * Creates and Initialize Storage Object.
   *
   * @param bc the BundleContext for the created framework object.
   * @throws IOException when the loading of an archive is not successful.
   */
  public StorageImpl(BundleContext bc)
          throws Exception
    {
      // Registered before anything else so code reached from this constructor can find the storage
      // through Framework; the timing variables below only feed log measurements.
      Framework.storage = this;
      long before = Framework.storageTime;
      if (FWLog.measurements || FWLog.framework || FWLog.storage) {
        long after = System.currentTimeMillis();
        FWLog.instance.measure(NLS.fmt("[Framework] [BEGIN - Storage] Loading referent classes took: {0}", String.valueOf(after - before)), false);

        before = after;
      }
      onWinMobile = Framework.getBoolean("mbs.storage.onWinMobile");
      StorageImpl.bc = bc;
      //------ Initialize Fields
      // Get file name for this framework instance
      String value = Framework.sysprops.getProperty("mbs.storage.root");
      // Without an explicit root the directory is "storage"; when launched through the factory the
      // framework's hash code is appended and written back, so later reads of mbs.storage.root see
      // the same name.
      if (value == null) {
        value = "storage";


        if (Framework.launchedThrouhtFactory) {
          value += Framework.instance.hashCode();
          Framework.sysprops.setProperty("mbs.storage.root", value);
        }

      }
      dir = Util.fixFileSeparators(value);
      File fdir = new File(dir);
      dir = fdir.getCanonicalPath();
      // The trailing separator is required because later code builds paths by concatenation, for
      // example dir + "data".
      if (dir.charAt(dir.length() - 1) != File.separatorChar) {
        dir += File.separatorChar;
      }
      f_dataDir = new File(dir, DATA_DIR);
      // Reads restart.set; a factory restart forces the storage to be wiped and then refilled from
      // mbs.storage.factory.url.
      boolean factory = restartFacotryStorage();



      boolean deleteStorage = Framework.getBoolean("mbs.storage.delete") || factory;
      boolean delOnBootChange = Framework.getBoolean("mbs.storage.deleteOnBundlesChange");

      // With mbs.storage.deleteOnBundlesChange, the stored boot bundles are compared with the boot
      // ini files. When mbs.boot.nextbid is set, differing bundles are queued for uninstall and
      // the boot ini is reloaded; otherwise a mismatch found by the older check wipes the whole
      // storage, and stored extras are only queued for uninstall.
      if (!deleteStorage && delOnBootChange) {

        Vector bundles = new Vector();
        if (Framework.sysprops.getProperty("mbs.boot.nextbid") != null) {

          if (isStorageCleanRequired(bundles)) {
            BundlesManager.bundlesToUninstall = bundles;
            Framework.bundles.reloadBootIni = true;
          }
        } else if (isStorageCleanRequiredOld(bundles)) {

          deleteStorage = true;
        } else if (bundles.size() > 0) {
          BundlesManager.bundlesToUninstall = bundles;
        }

      }

      if (deleteStorage) {
        // Resetting the property makes a later restart within the same process keep the storage.
        if (Framework.cleanStorageOnFirstInitOnly) {
          Framework.sysprops.setProperty("mbs.storage.delete", "false");
        }
        if (FWLog.storage) {
          FWLog.instance.measure("[Storage] [BEGIN - delete old storage]", false);
        }
        // The lock checks delete a leftover .lock file; if another instance still holds it the
        // check throws, so the storage of a running instance is not deleted.
        if (fdir.exists() && check(fdir, false) && check(f_dataDir, false)) {


          if (Framework.getBoolean("mbs.storage.deleteSubDirsOnly")) {
            File bndsDir = new File(dir, BUNDLES_DIR);
            // Because & does not short-circuit, deletion of both sub-directories is attempted; the
            // exception needs both deletions to have failed.
            if ((f_dataDir.isDirectory() && !delFiles(f_dataDir))
                 & (bndsDir.isDirectory() && !delFiles(bndsDir))) {
              throw new IOException("Error in deleting storage!");
            }
          } else {

            if (!delFiles(fdir)) {
              throw new IOException("Error in deleting storage!");
            }
          }
        }
        if (FWLog.storage) {
          FWLog.instance.debug(0L, "Old storage successfully deleted!", null);

          long after = System.currentTimeMillis();
          FWLog.instance.measure(NLS.fmt("[Storage] [END - delete old storage] took: {0}", String.valueOf(after - before)), false);

          before = after;
        }
      }
      if (fdir.isFile()) {
        throw new IOException(NLS.fmt("not a directory: {0}", dir));
      } else if (!fdir.exists()) {
        // In skelmir mode the manual mkdirs fallback also runs after File.mkdirs; creating a new
        // root sets mbs.storage.empty in the system properties.
        if (!fdir.mkdirs() || (skelmir && !mkdirs(fdir))) {
          throw new IOException(NLS.fmt("can't create directory: {0}", dir));
        }
        System.getProperties().put("mbs.storage.empty", "true");
      }

      // add the main storage root
      storageRoots = new HashObjIntNS(1);
      // The main root is put with -1 so it is never counted down or removed by deleteStorageRoot.
      storageRoots.put(fdir.getCanonicalPath(), -1);





      storageRootMounts = new HashObjLongNS(2);
      // The data directory is created first and then locked: check with lock2 true keeps
      // data/.lock open through raf until close.
      dataDir = createDir(f_dataDir);
      check(f_dataDir, true);
      if (FWLog.measurements || FWLog.framework || FWLog.storage) {
        long after = System.currentTimeMillis();
        FWLog.instance.measure(NLS.fmt("[Storage] Creating storage root directory and lock files took: {0}", String.valueOf(after - before)), false);

        before = after;
      }
      ramDir = Framework.sysprops.getProperty("mbs.storage.ramroot");
      if (ramDir != null) {
        File ramDirFile = new File(ramDir);
        ramDir = createDir(ramDirFile);
        // RAM ROOTs are not saved but must be in storageRoots
        storageRoots.put(ramDirFile.getCanonicalPath(), -1);
        // Non-flat mode uses real bundles and data sub-directories under the RAM root; flat mode
        // keeps only name prefixes such as "<ramroot>bundles^".
        if (!flatRAM) {
          ramBundlesDir = createDir(new File(ramDir, BUNDLES_DIR));
          ramDataDir = createDir(new File(ramDir, DATA_DIR));
        } else {
          ramBundlesDir = ramDir + BUNDLES_DIR + DELIMITER;
          ramDataDir = ramDir + DATA_DIR + DELIMITER;
        }

        // Entries of fileMap map a RAM file to the external storage root it must be flushed to.
        flashManager = new FlashManagerImpl(this);
        flashManager.fileMap = new Hashtable(3);
        bc.registerService(FlashManager.class.getName(), (Object) flashManager, null);

        if (FWLog.measurements || FWLog.framework || FWLog.storage) {
          long after = System.currentTimeMillis();
          FWLog.instance.measure(NLS.fmt("[Storage] Creating Flash Manager took: {0}", String.valueOf(after - before)), false);

          before = after;
        }
      }

      //---Default loading code.

      if (factory) {
        // A restore URL wipes the root and unzips the archive into it before the property files
        // are read, so the restored f.st is the one loaded.
        extract(Framework.sysprops.getProperty("mbs.storage.factory.url"));
      } else {

        extract(Framework.sysprops.getProperty("mbs.storage.url"));
      }
      String tmp = dir.concat(DATA_DIR).concat(File.separator);
      fst = new File[] {new File(tmp.concat("f.st")), new File(tmp.concat("f.st1"))};
      // f.st counts as valid only with at least three entries; otherwise, or when both copies are
      // missing, surfaceLookup rebuilds it from the file names in the bundles directory.
      int min = 3;

      if (!loadProperties(fst, props, min)) {
        surfaceLookup();
      }

      initMountTime();

      if (FWLog.measurements || FWLog.framework || FWLog.storage) {
        long after = System.currentTimeMillis();
        FWLog.instance.measure(NLS.fmt("[Storage] Loading properties file: f.st -> {0}", String.valueOf(after - before)), false);

        before = after;
      }

      // Garbage left from an earlier run is deleted now only if clearStorageGarbage is set;
      // otherwise its loading is deferred through toInitGarbage.
      if (Framework.clearStorageGarbage) {
        initGarbage();
        if (FWLog.measurements || FWLog.framework || FWLog.storage) {
          long after = System.currentTimeMillis();
          FWLog.instance.measure(NLS.fmt("[Storage] Clearing storage garbage took: {0}", String.valueOf(after - before)), false);

          before = after;
        }
      } else {
        toInitGarbage = true;
      }

      slst = new File[] {new File(tmp.concat("sl.st")), new File(tmp.concat("sl.st1"))};
      loadProperties(slst, startLevelsProps, 0);

      if (FWLog.measurements || FWLog.framework || FWLog.storage) {
        long after = System.currentTimeMillis();
        FWLog.instance.measure(NLS.fmt("[Storage] Loading properties file: sl.st -> {0}", String.valueOf(after - before)), false);

        before = after;
      }

      if (Framework.useSecurity) {
        pprops = new XProperties();
        perms = new File[] {new File(tmp.concat("perms.st")), new File(tmp.concat("perms.st1"))};
        loadProperties(perms, pprops, 0);

        if (FWLog.measurements || FWLog.framework || FWLog.storage) {
          long after = System.currentTimeMillis();
          FWLog.instance.measure(NLS.fmt("[Storage] Loading properties file: perms.st -> {0}", String.valueOf(after - before)), false);

          before = after;
        }
      }

      String nativeFlagS = Framework.sysprops.getProperty("mbs.storage.native");
      // The native setting is fixed for the life of a storage: it is stored under "native" on
      // first run, and a later start with a different value reports a fault, exits and throws. The
      // default value's fifth byte is '2', so the flag is off unless configured.
      byte[] nativeFlagB = nativeFlagS == null ? new byte[] { 'j', 'd', 'k', '1', '2'} : nativeFlagS.getBytes();
      Key _native = new Key("native", "native".getBytes());

      byte[] oldNativeB = (byte[]) props.get0(_native);
      if (oldNativeB != null) {

        if (!Key.compare(oldNativeB, nativeFlagB)) {
          if (FWLog.LVL >= 4 && FWLog.storage) {
            FWLog.instance.debug(0L, "Property mbs.storage.native is not correct.", null);

            FWLog.instance.debug(0L, NLS.fmt("Delete storage or return old property value {0}", new String(oldNativeB)), null);

          }
          if (Framework.fm != null) {
            Framework.fm.fault(0, "Property mbs.storage.native is not correct.");
          }
          Framework.exit(0, "Property mbs.storage.native is not correct.", null, true);

          throw new BundleException("Property mbs.storage.native is not correct.");
        }
      } else {
        props.put(_native, nativeFlagB);
      }
      // Index 4 requires the value to have at least five bytes.
      nativeFlag = nativeFlagB[4] == '1';
      if (nativeFlag) {

        String nativeDirS = Framework.sysprops.getProperty("mbs.storage.nativedir");
        File nativeDir;
        if (nativeDirS != null) {
          nativeDirS = Util.fixFileSeparators(nativeDirS);
          nativeDir = new File(nativeDirS);
        } else {
          nativeDir = new File(dir, NATIVE_DIR);
        }
        nativePart = createDir(nativeDir);
      } else {
        // With the flag off, libraries go under data/native/<bid>/<ver>/ as built in
        // getNativeLibrary; clearZombies skips data entries starting with 'n', which keeps this
        // directory.
        f_nativeDir = new File(dataDir, NATIVE_DIR);
        StorageImpl.nativeDir = createDir(f_nativeDir);
      }
      String tRootS = Framework.sysprops.getProperty("mbs.storage.trustedRoot");
      byte[] tRootB = tRootS == null ? null : tRootS.getBytes();
      Key _tRoot = new Key("troot", new byte[] {'t', 'r', 'o', 'o', 't'});
      byte[] oldTRoot = (byte[]) props.get0(_tRoot);
      // Once a trusted root has been stored, starting without one or with a different value
      // reports a fault and exits; unlike the native check, no exception follows.
      if (oldTRoot != null &&
              ((oldTRoot != null && (tRootB == null || !Key.compare(oldTRoot, tRootB))) || (oldTRoot == null && tRootB != null))) {
        if (FWLog.LVL >= 4 && FWLog.storage) {
          FWLog.instance.debug(0L, "Property mbs.storage.trustedRoot is not correct.", null);

          FWLog.instance.debug(0L, "Delete storage or return old property value " + new String(oldTRoot), null);

        }
        if (Framework.fm != null) {
          Framework.fm.fault(0, "Property mbs.storage.trustedRoot is not correct.");

        }
        Framework.exit(0, "Property mbs.storage.trustedRoot is not correct.", null, true);

      }
      if (tRootS != null) {
        props.put(_tRoot, tRootB);
        File f = new File(tRootS);
        if (f.exists()) {
          try {
            // The canonical form is stored because isTrustedPath compares canonical jar paths by
            // prefix.
            tRootS = f.getCanonicalPath();

            // re-write canonical path in sys props
            System.getProperties().put("mbs.storage.trustedRoot", tRootS);
          } catch (IOException ioe) {
          }
        }
      }
      TRUSTED_ROOT = tRootS;

      // The listener is added last; bundleChanged compares each event's bundle with the system
      // bundle to start the flash manager.
      sysBundle = bc.getBundle(0);
      bc.addBundleListener(this);

      if (FWLog.measurements || FWLog.framework || FWLog.storage) {
        long after = System.currentTimeMillis();
        FWLog.instance.measure(NLS.fmt("[Storage] Creating native directory and adding bundle listener took: {0}", String.valueOf(after - before)), false);

        Framework.storageTime = after;
      }

    }

  public boolean isInTrustedStorage(Object rec) {
    return ((BundleRec) rec).inTrustedStorage;
  }


  /**
   * Temporary jars in the data directory are named "<bid>^...jar"; the '^' in the prefix stops bid
   * 1 from matching files of bid 12. Failed deletions are only logged, not queued as garbage.
   */
  public void deleteTempJars(long bundleId) {
    String pref = new Long(bundleId).toString() + '^';
    File storeDir = getDataDir();
    String[] stored = storeDir.list();
    for (int i = 0; i < stored.length; i++) {
      if (stored[i].startsWith(pref) && stored[i].endsWith(".jar")) {
        if (!new File(storeDir, stored[i]).delete() && FWLog.LVL >= 2) {
          FWLog.instance.warning(0L, NLS.fmt("Cannot delete temporary jar file {0}", stored[i]), null);

        }
      }
    }
  }


  /**
   * With check true a missing directory is not created and false is returned, so scans of an empty
   * storage can stop early; otherwise it is created. On success bundlesDir is set with a trailing
   * separator.
   */
  private boolean initBundlesDir(boolean check)
          throws IOException {
    File fdir = new File(dir, BUNDLES_DIR);
    if (fdir.isFile()) {
      throw new IOException(NLS.fmt("not a directory: {0}", fdir.getAbsolutePath()));
    } else if (!fdir.exists()) {
      if (check) {
        return false;
      }
      if (!fdir.mkdirs() || (skelmir && !mkdirs(fdir))) {
        if (!fdir.exists()) {
          throw new IOException(NLS.fmt("can't create directory 1 : {0}", fdir.getAbsolutePath()));
        }
      }
    }
    bundlesDir = fdir.getCanonicalPath();
    if (bundlesDir.charAt(bundlesDir.length() - 1) != File.separatorChar) {
      bundlesDir += File.separatorChar;
    }
    return true;
  }


  /**
   * Returns the canonical path with a separator appended (in skelmir mode only when missing), so
   * callers can append names directly. It throws only when the directory still does not exist
   * after the creation attempts.
   */
  private String createDir(File fdir)
          throws IOException {
    if (fdir.isFile()) {
      throw new IOException(NLS.fmt("not a directory: {0}", fdir.getAbsolutePath()));
    } else if (!fdir.exists() && !fdir.mkdirs() && (!skelmir || !mkdirs(fdir))) {
      if (!fdir.exists()) {
        throw new IOException(NLS.fmt("can't create directory 2 : {0}", fdir.getCanonicalPath()));
      }
    }
    String path = fdir.getCanonicalPath();
    if (!skelmir || path.charAt(path.length() - 1) != File.separatorChar) {
      path += File.separatorChar;
    }
    return path;
  }


  /**
   * Fallback directory creation: walks back from the full path to the deepest existing ancestor,
   * then creates the following levels one mkdir at a time. Exceptions are logged and still return
   * true; only a failed mkdir returns false.
   */
  static boolean mkdirs(File fDir) {

  	try {
  		String name = fDir.getCanonicalPath();
  		int index1;
  		// find the deepest existing parent
  		for (index1 = name.lastIndexOf(File.separator, name.length()); index1 > 0; index1 = name.lastIndexOf(File.separator, index1 - 1)){
  			File tmp = new File(name.substring(0, index1));
  			if (tmp.exists()) {
  				break;
  			}
  		}
  		for (index1 = name.indexOf(File.separator, index1 + 1); index1 < name.length() && index1 != -1; index1 = name.indexOf(File.separator, index1 + 1)){
  			File tmp = new File(name.substring(0, index1));
  			if (!tmp.mkdir()) {
  				return false;
  			}
  		}
  	} catch (Exception ex) {
  		if (FWLog.LVL >= 2) {
  			FWLog.instance.warning(0L, "Exception occurred while trying to make directories!", ex);
  		}
  	}
    	return true;
  }


  /**
   * Tries to create a lock file in the directory passed.
   */
  private final boolean check(File root, boolean lock2)
          throws IOException {
    // A .lock that exists but cannot be deleted is taken as held by another running instance. Only
    // under osgi_tc_hacks is that tolerated, by turning off bundle loading and reporting success.
    File temp = new File(root, ".lock");
    if (temp.exists() && !temp.delete()) {
      if (Framework.osgi_tc_hacks) {
        BundlesManager.loadBundles = false;
        return true;
      } else {
      throw new IOException(
              NLS.fmt("Cannot start second server with same data storage directory : {0}",
              root.getAbsolutePath()));
    }
    }
    // raf keeps the lock file open until close(), which then closes it and deletes the file.
    if (lock2) {
      raf = new RandomAccessFile(temp, "rw");
    }
    return true;
  }


  /**
   * If there is no properties file, looks into the storage dir to find the
   * bundles.
   */
  private void surfaceLookup()
          throws IOException
    {
      // Rebuilds the bundle entries of f.st from file names alone. A file named bid^ver^jar gives
      // key "bid<bid>" with value "<jar>1#<ver>", e.g. "5^2^app.jar" yields bid5 = "app.jar1#2".
      // Names that do not start with digits and a delimiter but end in .jar get new ids above the
      // highest found.
      props.clear();
      long maxBid = 0;
      if (bundlesDir == null) {
        if (!initBundlesDir(true)) {
          return;
        }
      }
      String[] bundles = new File(bundlesDir).list();
      Vector simpleBundles = null;
      if (bundles != null) {
        for (int i = 0; i < bundles.length; i++) {
          nextBundle:
          for (int j = 0; j < bundles[i].length(); j++) {
            char c = bundles[i].charAt(j);
            // j > 0 ensures at least one digit precedes the first delimiter, so the characters
            // scanned so far form the bundle id.
            if ((j > 0) && (c == DELIMITER)) {
              // [File name] contains bid[^ver[^Jarfilename]]
              String skey;
              String sbid;
              Key key = new Key(skey = ("bid" + (sbid = bundles[i].substring(0, j))), skey.getBytes());

              int t;
              for (t = ++j; t < bundles[i].length(); t++) {
                c = bundles[i].charAt(t);
                // The second delimiter ends the version; everything after it is the jar name.
                if ((t > j) && (c == DELIMITER)) {
                  // [Jar file name] starts with ^
                  StringBuffer location = new StringBuffer(bundles[i].substring(++t, bundles[i].length()));
                  // '1' is the state byte placed just before '#', the layout writeInt keeps; bit
                  // 0x01 is the running bit used by setPersistentState.
                  location.append((char) ('0' + 1));
                  location.append('#');
                  location.append(bundles[i].substring(j, t - 1));
										props.put(key, location.toString().getBytes());
                  long bid = Long.parseLong(sbid);
                  if (bid > maxBid) {
                    maxBid = bid;
                  }
                  break nextBundle;
                }
              }
            } else if (c >= '0' && c <= '9') {
              // not bid
              continue;
            } else {
              // Reached at the first character that is neither a digit nor a delimiter after the
              // first position, including a leading '^'; only names ending in .jar in any case are
              // kept.
              if (isJar(bundles[i])) {
                if (simpleBundles == null) {
                  simpleBundles = new Vector(3, 2);
                }
                simpleBundles.addElement(bundles[i]);
                break;
              } else if (FWLog.storage || (FWLog.LVL >= 4)) {
                FWLog.instance.debug(0L, NLS.fmt("Bad jar name: {0}", bundles[i]), null);

                break;
              } else {
                break;
              }
            }
          }
        }
        if (simpleBundles != null) {
          for (int i = 0; i < simpleBundles.size(); i++) {
            long bid = ++maxBid;
            // The trailing '3' is the state byte: bit 0x02 marks a from-file bundle as in addJar
            // and bit 0x01 is the running bit.
            String slocation = bundlesDir.concat((String) simpleBundles.elementAt(i)).concat("3");

            String skey = ("bid" + Long.toString(bid));

            props.put(new Key(skey, skey.getBytes()), slocation.getBytes());
          }
        }
      }
      // nextBid continues after the largest id found; with no bundles it is 1.
      props.put(Framework.bundles.nextBidK, String.valueOf(maxBid + 1));
      String storage = Framework.sysprops.getProperty("mbs.storage.native", "");
      boolean isNative = storage.length() == 5 && storage.charAt(4) == '1';
      // The rebuilt native value ends in '1' when the property or an existing root native
      // directory says so, else '2', matching the check of index 4 in the constructor.
      byte lastByte = (byte) ('1' + ((isNative || new File(dir, "native").exists()) ? 0 : 1));
      byte[] nativeFlagB = new byte[] { 'j', 'd', 'k', '1', lastByte};
      props.put(nativeK, nativeFlagB);
      props.put(new Key("creating", "creating".getBytes()), "1");

      // Saved at once so the rebuilt records survive even if no timed save follows.
      saveState(fst, props);
    }


  /**
   * Case-insensitive ".jar" suffix check without building a lower-case copy; names shorter than
   * four characters are rejected.
   */
  private boolean isJar(String file) {
    int length = file.length();
    char ch;
    return length >= 4 && file.charAt(length - 4) == '.'
            && ((ch = file.charAt(length - 3)) == 'j' || ch == 'J')
            && ((ch = file.charAt(length - 2)) == 'a' || ch == 'A')
            && ((ch = file.charAt(length - 1)) == 'r' || ch == 'R');
  }


  /**
   * MOUNT_TIME holds alternating root and time tokens, e.g. "/mnt/card/$1000$" gives root
   * /mnt/card/ mounted at 1000. An odd token count makes the second nextToken throw
   * NoSuchElementException.
   */
  private void initMountTime() {
    String mountStr = (String) props.get(MOUNT_TIME);
    if (mountStr != null) {
      StringTokenizer tok = new StringTokenizer(mountStr, "$");
      while (tok.hasMoreTokens()) {
        String root = tok.nextToken();
        String time = tok.nextToken();
        storageRootMounts.put(root, Long.parseLong(time));
      }
    }
  }

  /**
   * Reused buffer; locking on it keeps two concurrent calls from mixing their output.
   */
  private StringBuffer mountTimeSB = new StringBuffer();


  /**
   * Walks the raw key and value arrays of the hash, skipping empty slots with null keys, and puts
   * the result into props; time(1) calls this right before f.st is saved.
   */
  private void storeMountTime() {
    synchronized (mountTimeSB) {
      mountTimeSB.setLength(0);
      Object[] keys = storageRootMounts.keys;
      long[] values = storageRootMounts.values;
      for (int i = 0; i < keys.length; i++) {
        if (keys[i] != null) {
          mountTimeSB.append(keys[i]).append('$').append(values[i]).append('$');
        }
      }
      props.put(MOUNT_TIME, mountTimeSB.toString());
    }
  }


  /**
   * Inits storage garbage.
   */
  private void initGarbage() {
    // Cleared first so the lazy callers run this at most once; an empty stored value is just
    // removed.
    toInitGarbage = false;
    String garbageStr = (String) props.get(GARBAGE);
    if (garbageStr != null) {
      if (garbageStr.length() == 0) {
        props.remove(GARBAGE);
      } else {
        garbage = new Vector(5, 5);
        garbageS = new StringBuffer(garbageStr);

        StringTokenizer fnames = new StringTokenizer(garbageStr, "$");
        while (fnames.hasMoreTokens()) {
          String fname = fnames.nextToken();
          garbage.addElement(new File(fname));
        }
        // Deletes the recorded files right away where possible; what remains stays in garbage and
        // in props.
        clearGarbage0();
      }
    }
  }


  /**
   * Deletes data directories and jars left in the storage that don't belong
   * to an installed bundle version.
   */
  public void clearZombies() {

    // Scan and clear zombie data files
    long time = FWLog.storage ? Time.getTick() : 0;
    if (FWLog.storage && time != 0) {
      FWLog.instance.measure("[Storage] [BEGIN - clear zombies]", false);
    }
    try {
      // Scans two places: data directory entries named by bundle id, with one sub-directory per
      // version, and '^'-named files in the data and bundles directories. Anything whose bundle is
      // gone, or whose version differs from the bundle's current archive version, is deleted.
      String[] files = f_dataDir.list();
      File temp;
      for (int i = 0; i < files.length; i++) {
        try {
          // Entries starting with 'n', such as the native directory, are left alone.
          if (files[i].charAt(0) == 'n') {
            continue;
          }
          temp = new File(f_dataDir, files[i]);
          if (temp.isDirectory()) {
            // Directories that fail this digit test go to the name-based check, which returns
            // early for names without a '^'.
            char c = files[i].charAt(0);
            if (c <= '0' || c >= '9') {
              clearZombies(files[i], temp);
              continue;
            }
            // data dirs are named by bid; delete the ones of missing bundles
            long bid = files[i].length() == 1 ? c - '0' : Long.parseLong(files[i]);
            Object bundleTmp = Framework.bundles.getBundle(bid);
            if (bundleTmp == null) {
              delFiles(temp);
              continue;
            }
            if (!(bundleTmp instanceof BundleImpl)) {
              continue;
            }
            BundleImpl bundle = (BundleImpl) bundleTmp;
            // With keepDF all versions share one data directory (see loadBundle), so there are no
            // version sub-directories to prune.
            if (Framework.keepDF) {
              continue;
            }
            short bundleVer = FwImplAccess.getArchive(bundle).bundleVer;
            String[] list = temp.list();
            if (list == null) {
              continue;
            }
            // Each sub-directory name is a version; only the one equal to the current archive
            // version survives, and names that do not parse as a short are deleted as well.
            for (int t = 0; t < list.length; t++) {
              boolean delFlag = true;
              try {
                if (bundleVer == Short.parseShort(list[t])) {
                  delFlag = false;
                }
              } catch (Exception e) {
            	  if (FWLog.storage || (FWLog.LVL >= 2)) {

        			FWLog.instance.warning(0L, "Cannot parse string!", e);
          		}
              }
              if (delFlag) {
                delFiles(new File(temp, list[t]));
              }
            }
          }
        } catch (Exception exc) {
          if (FWLog.LVL >= 2) {
          	FWLog.instance.warning(0L, "Problems while clearing zombies", exc);

        }
      }
      }

      // Scan and clear zombie jars
      if (bundlesDir == null) {
        // initBundlesDir(true) returns false when no bundles directory exists, meaning there are
        // no jars to check.
        if (!initBundlesDir(true)) {
          return;
        }
      }
      files = new File(bundlesDir).list();
      if (files == null) {
        return;
      }
      for (int i = 0; i < files.length; i++) {
        temp = new File(bundlesDir, files[i]);
        if (!temp.isFile()) {
          continue;
        }
        clearZombies(files[i], temp);
      }
    } catch (Exception exc) {
      if (FWLog.LVL >= 1) {
      	FWLog.instance.error(0L, "Error clearing zombies", exc);

      }
      return;
    } finally {
      if (FWLog.storage && time != 0) {
        FWLog.instance.measure(NLS.fmt("[Storage] [END - clear zombies] {0}", String.valueOf(Time.getTick() - time)), false);

      }
    }
  }


  /**
   * Expects names like "5^2^app.jar": the text before the first delimiter is the bid and the text
   * between the first and second delimiters is the version. Files of unknown bundles are deleted;
   * with a known bundle, names lacking a second delimiter are kept.
   */
  private void clearZombies(String fileName, File file) {
    int index1 = fileName.indexOf(DELIMITER);
    if (index1 == -1) {
      return;
    }
    BundleImpl bundle = (BundleImpl) Framework.bundles.getBundle(
            Long.parseLong(fileName.substring(
                    0, index1)));
    if (bundle == null) {
      delFiles(file);
      return;
    }
    short bundleVer = FwImplAccess.getArchive(bundle).bundleVer;
    int index2 = fileName.indexOf(DELIMITER, index1 + 1);
    if (index2 <= index1) {
      return;
    }
    boolean delFlag = true;
    try {
      // A parse failure leaves delFlag true, so a non-numeric version part also deletes the file.
      if (bundleVer == Short.parseShort(fileName.substring(index1 + 1, index2))) {
        delFlag = false;
      }
    } catch (Exception e) {
      if (FWLog.LVL >= 2) {
      	FWLog.instance.warning(0L, "Cannot parse string!", e);

      }
    }
    if (delFlag) {
      delFiles(file);
    }
  }


  /**
   * Loads properties from a file or from its backup.
   *
   * @param file the file
   * @param props the properties to load in
   * @param minSize the minimal number of properties that there should be in the file (not number of lines)
   * @return true if loading passed with success
   */
  private final static boolean loadProperties(File[] file, XProperties props, int minSize)
          throws IOException {
    // Tries the main file first and falls back to the .st1 backup written by saveState. A copy
    // counts only if it loads and, when minSize is non-zero, props then hold at least minSize
    // entries.
    if (!file[0].exists() && !file[1].exists()) {
      return false;
    }

    if (
            (file[0].exists() &&
            props.load(new FileInputStream(file[0])) &&
            (minSize == 0 || props.size() >= minSize)) ||
            (file[1].exists() &&
            props.load(new FileInputStream(file[1])) &&
            (minSize == 0 || props.size() >= minSize))
            ) {
      return true;
    }

    return false;
  }


  /**
   * Stops flash manager and gives him opportunity to flush everything.
   */
  public void close() {
    // The flash manager thread is told to stop, notified and joined, so its pending work finishes
    // before the lock is released.
    if (ramDir != null) {
      synchronized (flashManager) {
        flashManager.go = false;
        flashManager.notifyAll();
      }
      try {
        flashManager.join();
      } catch (Exception e) {
      }
      FlashManagerImpl.storage = null;
    }

    // When check tolerated a foreign lock under osgi_tc_hacks, raf was never opened; it is closed
    // only when bundle loading stayed on.
    if (!Framework.osgi_tc_hacks || BundlesManager.loadBundles) {
      try {
        raf.close();
      } catch (IOException ignore) {
      }
    }
    long time = FWLog.storage ? Time.getTick() : 0;
    // Deleting data/.lock lets the next instance pass the startup check.
    File lock = new File(dataDir, ".lock");
    if (lock.exists()) {
      lock.delete();
    }
    if (FWLog.storage) {
      FWLog.instance.measure(NLS.fmt("[Storage] Deleting file: {0} -> {1}", lock.getPath(), String.valueOf(Time.getTick() - time)), false);

    }

    // Only for factory-launched frameworks: open zip files are closed and every bundle's version
    // records are cleared.
    if (Framework.launchedThrouhtFactory) {
      PZipFile.closeOpenedZips();
      BundleImpl bundle = null;
      BundleRec rec = null;
      synchronized (Framework.bundles.bundles) {
        Object[] bundles = Framework.bundles.bundles.values;
        for (int i = 0; i < bundles.length; i++) {
          bundle = (BundleImpl) bundles[i];
          if (bundle != null) {
            rec = (BundleRec) FwImplAccess.getStorageInfo(bundle);
            rec.clearVersionRecs();
          }
        }
      }
    }

    // For a factory restart, the boot class path from mbs.storage.factory.bootcp replaces
    // bootcp.set; a failed write removes the partial file.
    if (restartFacotryStorage()) {
      if (BOOTCP_SET.exists()) {
        BOOTCP_SET.delete();
      }
      String bootcp = Framework.sysprops.getProperty("mbs.storage.factory.bootcp");
      if (bootcp != null) {
        try {
          FileOutputStream out = new FileOutputStream(BOOTCP_SET);
          out.write(bootcp.getBytes());
          out.flush();
          out.close();
        } catch (Throwable t) {
          if (FWLog.LVL >= 1) {
          	FWLog.instance.error(0L, "Error occurred while copying bootcp info!", t);

          }
          if (BOOTCP_SET.exists()) {
            BOOTCP_SET.delete();
          }
        }
      }
    }
  }


  /**
   * The presence of restart.set marks a restart; bit 0 of the int at byte offset 4 selects a
   * factory-storage restart. Read errors are logged and count as an ordinary restart.
   */
  private boolean restartFacotryStorage() {
    if (RESTART_SET.exists()) {
      Framework.restart = true;
      RandomAccessFile raf = null;
      try {
        raf = new RandomAccessFile(RESTART_SET, "r");
        raf.seek(4);
        return (raf.readInt() & 0x00000001) != 0;
      } catch (Throwable t) {
        if (FWLog.LVL >= 2) {
        	FWLog.instance.warning(0L, "Error occurred while reading restart info!", t);

        }
      } finally {
        try {
          if (raf != null) {
            raf.close();
          }
        } catch (IOException ignore) {
        }
      }
    } else {
      Framework.restart = false;
    }
    return false;
  }


  /*
   * This method represents a callback method that is notified when a
   * bundle changed event occurs.
   *
   * @param be This is the event that is occurred.
   */
  public void bundleChanged(BundleEvent be) {
    // The first event from the system bundle starts the flash manager thread. Other events update
    // props and schedule saves through the framework events, where 1 stands for f.st, 2 for sl.st
    // and 16 for certificates, as time() dispatches them.
    Bundle b = be.getBundle();
    if (b == sysBundle) {
      if (ramDir != null && !flashManager.started) {
        flashManager.start();
        flashManager.started = true;
      }
      return;
    }
    BundleRec rec = (BundleRec) FwImplAccess.getStorageInfo((BundleImpl) b);
    switch (be.getType())  {
      case BundleEvent.INSTALLED:
        synchronized (rec) {
          // A record without versions has nothing to write.
          if (rec.elements.size() <= 0) {
            return;
          }
          // writeInt returns a new array when the length of the tail changes, so the result is
          // stored back before it goes into props.
          rec.locationb = StorageImpl.writeInt(rec);
        }
        props.put(FwImplAccess.getBidKey(rec.b), rec.locationb);
        String nextBidS;
        synchronized (Framework.bundles)  {
          nextBidS = String.valueOf(Framework.bundles.nextBid);
        }
        // nextBid is read under the bundles lock so the stored value matches the id counter at
        // that moment.
        props.put(Framework.bundles.nextBidK, nextBidS);
        Framework.events.addEventStorageProps(1);

        // Bundles whose certificates must be saved are remembered without duplicates; time(16)
        // saves them and clears the list.
        if (Framework.certManager != null) {
          if (!changedBundles.contains(b)) {
            changedBundles.add(b);
          }

          Framework.events.addEventStorageProps(16);
        }
        break;

      case BundleEvent.STARTED:
      case BundleEvent.STOPPED:
        return;

      case BundleEvent.UPDATED:
        synchronized (rec) {
          if (rec.elements.size() <= 0) {
            return;
          }
          rec.locationb = StorageImpl.writeInt(rec);
          props.put(FwImplAccess.getBidKey(rec.b), rec.locationb);
        }
        Framework.events.addEventStorageProps(1);

        if (Framework.certManager != null) {
          if (!changedBundles.contains(b)) {
            changedBundles.add(b);
          }

          Framework.events.addEventStorageProps(16);
        }
        break;

      case BundleEvent.UNINSTALLED:
        Key bidKey = FwImplAccess.getBidKey(rec.b);
        props.remove(bidKey);
        Framework.events.addEventStorageProps(1);

        // The start-level entry uses the same bid key; sl.st is scheduled only if such an entry
        // existed.
        if (startLevelsProps.remove(bidKey) != null) {
          Framework.events.addEventStorageProps(2);

        }
        if (Framework.certManager != null) {
          if (!changedBundles.contains(b)) {
            changedBundles.add(b);
          }

          Framework.events.addEventStorageProps(16);
        }
        break;
    }
  }

  /**
   * Bundles with pending certificate saves, filled by bundleChanged and drained by time(16).
   */
  private ArrayList changedBundles = new ArrayList();


  /**
   * Saves storage props.
   */
  private void saveState(File[] file, XProperties props) {
    // Rotates before writing: the old .st1 is deleted, the current file becomes .st1 (by rename,
    // or copy and delete when mbs.storage.norename is set), then a fresh file is written. If
    // writing stops midway, loadProperties falls back to the .st1 copy. Errors are only logged.
    try {
      long startup = 0;
      if (FWLog.storage) {
        startup = Time.getTick();
        FWLog.instance.measure(NLS.fmt("[Storage] [BEGIN] Saving properties file: {0} in {1}", file[0], Thread.currentThread().getName()), false);

      }
      if (file[1].exists()) {
        file[1].delete();
        if (FWLog.storage) {
          FWLog.instance.measure(NLS.fmt("[Storage] Deleting file: {0}", file[1].getPath(), String.valueOf(Time.getTick() - startup)), false);

        }
      }
      if (file[0].exists()) {
        if (!useRename) {
          renameTo(file[0], file[1]);
        } else {
          file[0].renameTo(file[1]);


        }
      }
      long time = FWLog.storage ? Time.getTick() : 0;
      save(props, new FileOutputStream(file[0]));
      if (FWLog.storage) {
        FWLog.instance.measure(NLS.fmt("[Storage] Saving file: {0} -> {1}", file[0].getPath(), String.valueOf(Time.getTick() - time)), false);

      }
      if (FWLog.storage) {
        startup = (Time.getTick() - startup);
        FWLog.instance.measure(NLS.fmt("[Storage] [END] Saving properties file: {0} for {1}", file[0], String.valueOf(startup)), false);

      }
    } catch (Throwable exc) {
      if (FWLog.LVL >= 1) {
      	FWLog.instance.error(0L, "Error in saving state", exc);

      }
    }
  }


  /**
   * Locks props so the set does not change while it is written, then closes the stream it was
   * given.
   */
  private final static void save(XProperties props, OutputStream os)
          throws IOException {
    synchronized (props) {
      props.save(os);
      os.close();
    }
  }


  /**
   * Copy-based rename: deletes any existing target, copies f1 into f2, then deletes f1. Returns
   * true only when the source was removed and the target exists; an exception is logged and gives
   * false.
   */
  private static boolean renameTo(File f1, File f2) {
    try {
      long before = FWLog.storage ? Time.getTick() : 0;
      if (f2.exists()) {
        f2.delete();
        if (FWLog.storage) {
          long after = Time.getTick();
          FWLog.instance.measure(NLS.fmt("[Storage] Deleting file: {0} -> {1}", f2.getPath(), String.valueOf(after - before)), false);

          before = after;
        }
      }
      Util.saveFile(new FileInputStream(f1), new FileOutputStream(f2));
      if (FWLog.storage) {
        long after = Time.getTick();
        FWLog.instance.measure(NLS.fmt("[Storage] Coping file: {0} -> {1} -> {2}", f1.getPath(), f2.getPath(), String.valueOf(after - before)), false);

        before = after;
      }
      try {
        return f1.delete() && f2.exists();
      } finally {
        if (FWLog.storage) {
          long after = Time.getTick();
          FWLog.instance.measure(NLS.fmt("[Storage] Deleting file: {0} -> {1}", f1.getPath(), String.valueOf(after - before)), false);

        }
      }
    } catch (Exception e) {
      if (FWLog.LVL >= 1) {
      	FWLog.instance.error(0L, "Error while renaming files", e);

      }
    }
    return false;
  }


  /**
   * Removes the data directory of one version and, with a RAM root, its RAM copy. In flat RAM mode
   * the copy is matched by the name prefix "data^<bid>^<ver>^", e.g. "data^5^2^".
   */
  public void delDataFiles(Object rec, short ver) {
    BundleRec brec = (BundleRec) rec;
    long time = FWLog.storage ? Time.getTick() : 0;
    if (FWLog.storage) {
      FWLog.instance.measure(NLS.fmt("[Storage] [BEGIN - delete bundle data files] bundle: {0}", FwImplAccess.getLocation(brec.b)), false);
    }
    BundleVersionRec bvr = brec.getBundleVersionRec(ver);
    if (bvr != null && bvr.dataDir != null && bvr.dataDir.exists()) {
      if (ramDir != null) {
        if (flatRAM) {
          StringBuffer prefix = new StringBuffer();
          prefix.append(DATA_DIR).append(DELIMITER).append(brec.b.getBundleId()).append(DELIMITER).append(ver).append(DELIMITER);
          delFiles(ramDir, prefix.toString());
        } else if (bvr.dataDirRam.exists()) {
          delFiles(bvr.dataDirRam);
        }
      }
      delFiles(bvr.dataDir, FwImplAccess.getLocation(brec.b));
    }
    if (FWLog.storage) {
      FWLog.instance.measure(NLS.fmt("[Storage] [END - delete bundle data files] bundle: {0}", FwImplAccess.getLocation(brec.b), String.valueOf(Time.getTick() - time)), false);
    }
  }


  /**
   * Removes a bundle version (or only its embedded jars) from the storage.
   */
  public void delJars(Object rec, short ver, boolean toDelOnlySubJars) {
    // Runs under the record lock. With a version record it deletes that version's embedded jars
    // and, unless only those were requested, its jar, manifest, RAM copies and native libraries,
    // and drops the record; with no version and no records left it deletes every file of the
    // bundle by its "<bid>^" prefix.
    BundleRec brec = (BundleRec) rec;
    try {
      synchronized (rec) {
        // Fake bundles have no files in the storage to delete.
        if (FwImplAccess.isFakeBundle(brec.b)) {
          return;
        }
        long time = FWLog.storage ? Time.getTick() : 0;
        if (FWLog.storage) {
          if (toDelOnlySubJars) {
            FWLog.instance.measure(NLS.fmt("[Storage][BEGIN - delete only subjars] bundle: {0}", FwImplAccess.getLocation(brec.b)), false);
          } else {
            FWLog.instance.measure(NLS.fmt("[Storage] [BEGIN - remove bundle from storage] bundle: {0}", FwImplAccess.getLocation(brec.b)), false);
          }
        }
        BundleVersionRec bvr = brec.getBundleVersionRec(ver);
        String bundlesDir = StorageImpl.bundlesDir;
        String dataDir = StorageImpl.dataDir;
        // Bundles kept under an external root use that root's bundles and data directories instead
        // of the main ones.
        if (brec.storageRoot != null) {
          bundlesDir = brec.storageRoot + BUNDLES_DIR;
          dataDir = brec.storageRoot + DATA_DIR;
        }
        if (bvr != null) {
          // When only the embedded jars go, the main archive stays open because the version is
          // still in use.
          if (!toDelOnlySubJars && bvr.jar != null) {
            bvr.jar.close();
          }
          StringBuffer buff = new StringBuffer(32);
          if (bvr.subjars != null) {
            String prefix = null;
            // Flat RAM copies of embedded jars are named "<ramroot>datab^<bid>^<ver>^sjar<N>.jar",
            // the same form getSubJar builds.
            if (ramDir != null && flatRAM) {
              buff.append(ramDir).append("datab").append(DELIMITER).append(brec.b.getBundleId())
                      .append(DELIMITER).append(bvr.ver).append(DELIMITER);
              prefix = buff.toString();
              buff.setLength(0);
            }
            Object[] values = bvr.subjars.values;
            int[] keys = bvr.subjars.keys;
            // subjars maps an embedded jar index to its open zip; empty slots are null and
            // skipped. Each zip is closed before its file is deleted.
            for (int t = keys.length; t-- > 0; ) {
              if (values[t] == null) {
                continue;
              }
              ((PZipFile) values[t]).close();
              String fileName = "sjar" + keys[t] + ".jar";
              delFile(new File(bvr.archivesPart + fileName));
              if (ramDir != null) {
                if (flatRAM) {
                  delFile(new File(prefix + fileName));
                } else {
                  delFile(new File(bvr.archivesPartRam + fileName));
                }
              }
            }
          }
          if (toDelOnlySubJars) {
            bvr.subjars = null;
            if (FWLog.storage) {
              FWLog.instance.measure(NLS.fmt("[Storage] [END - delete only subjars] bundle: {0} -> {1}",
                      FwImplAccess.getLocation(brec.b), String.valueOf(Time.getTick() - time)), false);
            }
            return;
          }
          // size marks where the file name starts, so getJarName receives the length of
          // "<bid>^<ver>^" and can cap the whole name at max_symbols.
          int size = buff.length();
          buff.append(brec.b.getBundleId()).append(DELIMITER).append(bvr.ver).append(DELIMITER);
          if (brec.fileName != null) {
            buff.append(getJarName(brec.fileName, buff.length() - size));
          } else {
            buff.append(getJarName(FwImplAccess.getLocation(brec.b), buff.length() - size));
          }
          String bundleFile = buff.toString();
          if (ramDir != null) {
            if (flatRAM) {
              delFile(new File(ramDir, BUNDLES_DIR + DELIMITER + bundleFile));
              buff.setLength(0);
              buff.append(ramDir).append("datab").append(DELIMITER);
              buff.append(brec.b.getBundleId()).append(DELIMITER).append(bvr.ver).append(DELIMITER);
              buff.append("manifest.mf");
              delFile(new File(buff.toString()));
            } else {
              delFile(new File(ramBundlesDir, bundleFile));
              delFile(new File(bvr.archivesPartRam + "manifest.mf"));
            }
          }
          // From-file bundles are read in place, so their source archive is never deleted.
          if (!brec.fromFile) {
            delFile(new File(bundlesDir, bundleFile));
            // An external bundles directory is also removed when this was the bundle's only
            // version; delFile queues it as garbage if it is not empty.
            if (brec.storageRoot != null && brec.elements.size() == 1 && !brec.storageRoot.equals(dir)) {
              delFile(new File(bundlesDir));
            }
          }
          delFile(new File(bvr.archivesPart + "manifest.mf"));
          brec.elements.removeElement(bvr);
          // After the last version goes, the bid-named data directory (holding all version
          // directories, or the shared keepDF one) is removed, and an external data directory is
          // attempted as well.
          if (brec.elements.size() == 0) {
            String bidString = String.valueOf(brec.b.getBundleId());
            if (ramDir != null && !flatRAM) {
              File bdata = new File(ramDataDir, bidString);
              if (bdata.exists()) {
                delFiles(bdata);
              }
            }
            File bdata = new File(dataDir, bidString);
            if (bdata.exists()) {
              delFiles(bdata);
            }
            if (brec.storageRoot != null && !brec.storageRoot.equals(dir)) {
              delFile(new File(dataDir));
            }
          }
          delNatives(bvr);
        } else if (brec.elements.size() == 0) {
          String bidString = String.valueOf(brec.b.getBundleId());
          // The delimiter after the bid keeps prefix "1^" from matching files of bid 12.
          String prefix = bidString + DELIMITER;
          if (ramDir != null) {
            if (flatRAM) {
              delFiles(ramDir, BUNDLES_DIR + DELIMITER + prefix);
              delFiles(ramDir, DATA_DIR + DELIMITER + prefix);
              delFiles(ramDir, "datab" + DELIMITER + prefix);
            } else {
              delFiles(ramBundlesDir, prefix);
              delFiles(ramDataDir, prefix);
              File bdata = new File(ramDataDir, bidString);
              if (bdata.exists()) {
                delFiles(bdata);
              }
            }
          }
          if (!brec.fromFile) {
            delFiles(bundlesDir, prefix);
            if (brec.storageRoot != null && !brec.storageRoot.equals(dir)) {
              new File(bundlesDir).delete();
            }
          }
          delFiles(dataDir, prefix);
          File bdata = new File(dataDir, bidString);
          if (bdata.exists()) {
            delFiles(bdata);
          }
          if (brec.storageRoot != null) {
            new File(dataDir).delete();
          }
        }
        if (FWLog.storage) {
          FWLog.instance.measure(NLS.fmt("[Storage] [END - remove bundle from storage] bundle: {0} -> {1}",
                  FwImplAccess.getLocation(brec.b), String.valueOf(Time.getTick() - time)), false);
        }
      }
    } finally {
      // Runs even after the early returns, such as for fake bundles or after deleting only
      // embedded jars.
      if (brec.storageRoot != null) {
        deleteStorageRoot(brec.storageRoot);
      }
    }
  }

  /*------------------ Methods from TimeListener Interface -------------- */


  /**
   * This method saves pending properties.
   */
  public void time(int type) {
    // Event codes: 1 saves f.st together with the mount times, 2 saves sl.st, 4 saves perms.st, 8
    // saves the security data and 16 saves the certificates of changed bundles.
    switch (type) {
      case 1:
        storeMountTime();
        saveState(fst, props);
				ArchiveParser.removeArchives();

        break;
      case 2:
        saveState(slst, startLevelsProps);
        break;
      case 4:
        saveState(perms, pprops);
        break;
      case 8:
        try {
          Framework.security.save();
        } catch (Exception e) {
          if (FWLog.LVL >= 1) {
          	FWLog.instance.error(0L, "Error with saving", e);

          }
        }
        break;
      case 16: {
        int size = changedBundles.size();
        for (int i = 0; i < size; i++) {
          Framework.certManager.saveCerts((Bundle) changedBundles.get(i));
        }
        changedBundles.clear();
      }
    }
  }

  /*----------------------- Methods from Storage Interface */


  /**
   * Converts bytes to int in the format bytes are:
   * [min ver][:lastModDate] etc..
   */
  private final int toInt(byte[] array, int offset) {
    // Reads decimal digits from offset until ';', ':' or the end; a carriage return (0xD) in the
    // last byte also ends it. Example: "12:1000" read from offset 0 gives 12.
    int sum = 0;
    for (int i = offset; i < array.length && array[i] != ';' && array[i] != ':' &&
            !((array.length - 1 == i) && (array[array.length - 1] == 0xD)); i++) {
      sum = sum * 10 + (byte) (array[i] - '0');
    }
    return sum;
  }


  /**
   * This method writes symbolic info (latest bundle version, last modified,
   * jar date and checksum) for this bundle after the state byte in the form:
   * [location][state]#version[:lastModified][;jarDate][|crc]
   *
   * @return the symbolic info as array of bytes
   */
  private final static byte[] writeInt(BundleRec rec) {
    // Builds the tail after the location: the state byte, '#', the version, then optional
    // ":lastModified", ";jarDate" and "|crc" fields, each left out when its value is -1.
    byte[] arr = rec.locationb;
    int stateIndex = rec.stateIndex;


    int number = rec.getLastBundleVersionRec().ver;
    long lastMod = rec.b.getLastModified();
    long date = FwImplAccess.getJarDate(rec.b);
    long crc = rec.crc;

    // length covers everything from the state byte on: the version digits plus two for the state
    // byte and '#', plus digits and one separator per optional field. Example: version 3 and
    // lastModified 1000 give 3 + 5 = 8, i.e. "S#3:1000".
    int length = 0;
    length += Util.countDigits(number) + 2;
    if (lastMod != -1) {
      length += Util.countDigits(lastMod) + 1;
    }
    if (date != -1) {
      length += Util.countDigits(date) + 1;
    }
    if (crc != -1) {
      length += Util.countDigits(crc) + 1;
    }

    byte[] result;

    // When the tail length changes, a new array keeps the location and state byte; otherwise the
    // existing array is overwritten in place, so the same object stays referenced from props.
    if (length != arr.length - stateIndex) {
      result = new byte[stateIndex + length];
      System.arraycopy(arr, 0, result, 0, stateIndex + 1);
      result[stateIndex + 1] = '#';
    } else {
      result = arr;
    }

    // fields are written backwards from the end
    int index = result.length - 1;


    // Util.writeLong is given the last free index and its return value is used as the next free
    // one to the left, so fields are written in reverse: crc first, version last.
    if (crc != -1) {
      index = Util.writeLong(crc, result, index);
      result[index--] = '|';
    }
    if (date != -1) {
      index = Util.writeLong(date, result, index);
      result[index--] = ';';
    }
    if (lastMod != -1) {
      index = Util.writeLong(lastMod, result, index);
      result[index--] = ':';
    }


    // The version ends right after '#', since length reserved exactly its digits.
    index = Util.writeLong(number, result, index);

    return result;
  }


  /**
   * Calculates new value for the persistently running flag.
   */
  public boolean setPersistentState(Object rec, int started) {
    // The state byte holds flag bits stored as an offset from '0': 0x01 running, 0x80 enabled,
    // 0x40 unresolvable, 0x20 unsigned, plus the 0x02, 0x04, 0x08 and 0x10 bits set by addJar.
    // Mode 0 clears running and enabled, mode 1 sets running and clears enabled, mode 2 sets both.
    // Example: '1' in mode 0 becomes '0'.
    boolean didChange;
    synchronized (rec) {
      byte stateb;
      byte[] arr = ((BundleRec) rec).locationb;
      int stateIndex = ((BundleRec) rec).stateIndex;
      int oldState = arr[stateIndex];
      switch (started) {
        // stop called (in stop)
        case 0:
          stateb = (byte) (arr[stateIndex] - '0');
          //Skip running bit
          stateb &= 0xFE;
          //Skip enabled bit
          stateb &= 0x7F;
          arr[stateIndex] = (byte) (stateb + '0');
          break;
        // start
        case 1:
          stateb = (byte) (arr[stateIndex] - '0');
          //Set running bit
          stateb = (byte) (stateb | 0x01);
          //Skip enabled bit
          stateb = (byte) (stateb & 0x7F);
          // stateb already carries the running bit, so the second OR changes nothing.
          arr[stateIndex] = (byte) ((byte) (stateb | 0x01) + '0');
          break;
        // in start(Bundle b, boolean fireEvent)
        case 2:
          stateb = (byte) (arr[stateIndex] - '0');
          //Set running bit
          stateb |= 0x01;
          //Set enabled bit
          stateb |= 0x80;
          arr[stateIndex] = (byte) (stateb + '0');
      }
      didChange = (oldState != arr[stateIndex]);
    }
    return didChange;
  }


  public boolean setUnresolvableState(Object rec, boolean unresolvable) {
    boolean didChange;
    synchronized (rec) {
      byte[] arr = ((BundleRec) rec).locationb;
      int stateIndex = ((BundleRec) rec).stateIndex;
      int oldState = arr[stateIndex];
      if (unresolvable) {
        // 0xBF has every bit but 0x40, so this branch clears only the unresolvable flag.
        arr[stateIndex] = (byte) ((((byte) (arr[stateIndex] - '0')) | 0x40) + '0');
      } else {
        arr[stateIndex] = (byte) ((((byte) (arr[stateIndex] - '0')) & 0xBF) + '0');
      }
      didChange = (oldState != arr[stateIndex]);
    }
    return didChange;
  }


  /**
   * Checks the persistent running flag.
   * Is optimized for last version so wont work if versionInd not == last.
   */
  public int persistentlyStarted(Object rec) {
    // Returns 0 when the running bit is clear, 2 when running and enabled are both set (mode 2 of
    // setPersistentState), else 1. Example: state '1' gives 1.
    synchronized (rec) {



      int state = ((BundleRec) rec).locationb[((BundleRec) rec).stateIndex] - '0';
      if ((state & 0x01) != 0) {
        return (state & 0x80) != 0 ? 2 : 1;
      }
      return 0;
    }
  }

  /**
   * Sets the impl-specific unssigned flag.
   * Implementation doesn't need to be synchronized by caller.
   * Is optimized for last version so wont work if versionInd not == last.
   */
  public void setUnsigned(Object rec) {
    // Sets bit 0x20, which isUnsigned reads; no method here clears it.
    synchronized (rec) {
      byte[] arr = ((BundleRec) rec).locationb;
      int stateIndex = ((BundleRec) rec).stateIndex;
      arr[stateIndex] = (byte) ((((byte) (arr[stateIndex] - '0')) | 0x20) + '0');
    }
  }


  /**
   * Reads : impl-specific unssigned flag.
   * Is optimized for last version so wont work if versionInd not == last.
   * Implementation doesn't need to be synchronized by caller.
   */
  public boolean isUnsigned(Object rec) {
    synchronized (rec) {
      byte[] arr = ((BundleRec) rec).locationb;
      int stateIndex = ((BundleRec) rec).stateIndex;
      return (((byte) (arr[stateIndex] - '0')) & 0x20) != 0;
    }
  }




  /**
   * Maps a file path inside a bundle's data area to that bundle's location. Under the main root
   * the bid is taken from the path, e.g. with dir "/s/" the name "/s/data/5/1/x" yields bundle 5;
   * under an external root the first bundle whose root is a prefix is taken. Other paths give
   * null.
   */
  public String getBundleLocation(String name) {


    int index = name.startsWith(dir) ? dir.length() : -1;
    Bundle bundle = null;
    if (index == -1) {
      // The loop starts at index 1, skipping the first bundle returned.
      Bundle[] bundles = bc.getBundles();
      for (int b = 1; b < bundles.length; b++) {
        BundleRec brec = (BundleRec) FwImplAccess.getStorageInfo((BundleImpl) bundles[b]);
        if (brec.storageRoot != null && name.startsWith(brec.storageRoot)) {
          index = brec.storageRoot.length();
          bundle = bundles[b];
          break;
        }
      }
    }

    if (index > -1 && index < name.length() && name.startsWith(DATA_DIR, index)) {

      // The text between the separator after "data" and the next separator is parsed as the bid,
      // so a path ending right after it, such as "/s/data/5", returns null.
      int startIndex = name.indexOf(File.separatorChar, index);
      if (startIndex != -1) {
        startIndex++;
        if (startIndex < name.length()) {
          int endIndex = name.indexOf(File.separatorChar, startIndex);
          if (endIndex != -1) {
            try {
              bundle = bundle != null ? bundle : bc.getBundle(Long.parseLong(name.substring(startIndex, endIndex)));
              if (bundle == null) {
                return null;
              }
              return bundle.getLocation();
            } catch (Exception e) {
              if (FWLog.LVL >= 2) {
              	FWLog.instance.warning(0L, "Problems with finding bundle", e);

              }
            }
            return null;
          }
        }
      }
    }
    return null;
  }


  /**
   * For directory bundles the file system is asked; for zips entry names are matched
   * case-insensitively by prefix: "lib" matches "LIB/a.class" or an entry "lib", but not
   * "library/x". A name ending in '/' matches any entry starting with it.
   */
  public boolean hasDir(Object subJar, String dirName, Object rec, short ver)
          throws IOException {
    synchronized (rec) {
      BundleRec brec = (BundleRec) rec;
      BundleVersionRec bvr = brec.getBundleVersionRec(ver);
      if (bvr == null) {
        return false;
      }
      int len = dirName.length();
      boolean dirEnd = dirName.charAt(len - 1) == '/';
      PZipFile zip = (subJar == null ? bvr.jar : (PZipFile) subJar);
      if (zip.isDir()) {
        return new File(zip.file, dirName).isDirectory();
      }
      Enumeration enumEntries = zip.entries();
      while (enumEntries.hasMoreElements()) {
        String entry = new PZipEntry(enumEntries.nextElement()).getName();
        if (entry.regionMatches(true, 0, dirName, 0, len)
                && (entry.length() == len || dirEnd || entry.charAt(len) == '/')) {
          return true;
        }
      }
      return false;
    }
  }


  /**
   * For directory bundles all files and sub-directories are listed relative to the bundle root
   * with '/' separators; for zips all entry names. An empty result, like an unknown version, is
   * returned as null.
   */
  public String[] getEntries(Object subJar, Object rec, short ver)
          throws IOException {
    synchronized (rec) {
      BundleRec brec = (BundleRec) rec;
      BundleVersionRec bvr = brec.getBundleVersionRec(ver);
      if (bvr == null) {
        return null;
      }
      Vector entries = new Vector(10);
      PZipFile zip = (subJar == null ? bvr.jar : (PZipFile) subJar);
      if (zip.isDir()) {
        listDir(zip.file, new StringBuffer(), entries, false);
      } else {
        Enumeration enumEntries = zip.entries();
        while (enumEntries.hasMoreElements()) {
          entries.addElement(new PZipEntry(enumEntries.nextElement()).getName());
        }
      }
      if (entries.size() == 0) {
        return null;
      }
      String[] result = new String[entries.size()];
      entries.copyInto(result);
      return result;
    }
  }


  /**
   * Collects recursively the relative names ('/' separated) of all files in dir.
   */
  void listDir(File dir, StringBuffer buff, Vector files, boolean appendSeparator) {
    // size is the prefix length for this level, so each sibling name replaces the previous one in
    // buff. Directories are both listed and descended into, with a separator appended before their
    // children.
    if (appendSeparator) {
      buff.append(File.separatorChar);
    }
    int size = buff.length();
    String[] list = dir.list();
    File file = null;
    for (int i = 0; i < list.length; i++) {
      buff.append(list[i]);
      if (!Util.fileSeparatorIsSlash) {
        files.addElement(buff.toString().replace(File.separatorChar, '/'));
      } else {
        files.addElement(buff.toString());
      }
      file = new File(dir, list[i]);
      if (file.isDirectory()) {
        listDir(file, buff, files, true);
      }
      buff.setLength(size);
    }
  }


  /**
   * v2. Gets the Jars entry (without archive fulfilling) as an InputStream.
   * Not necessarily synchronized by caller (but it can be).
   */
  public InputStream getJarEntry(Object subJar, String fileName, Object rec, short ver) {

    // The stream is opened under the record lock so the version record does not change meanwhile;
    // reading it happens outside the lock.
    synchronized (rec) {
      return StorageImpl.this.getStream(subJar, fileName, (BundleRec) rec, ver);
    }

  }


	/**
	 * The stream is opened under the record lock but read outside it; null is returned when no
	 * stream was found.
	 */
	public byte[] getJarEntryBytes(Object subJar, String fileName, Object rec, short ver)
          throws IOException {
  	InputStream is = null;
    synchronized (rec) {
	  	is = StorageImpl.this.getStream(subJar, fileName, (BundleRec) rec, ver);
    }
	byte[] bytes = null;
  	if (is != null) {
  		try {
			// Example: available() of 100 with reads of 60 and 40 fills offsets 0 to 59, then 60
			// to 99; a -1 before that raises "Unexpected EOF".
			if (READ_AVAILABLE) {
				int len = is.available();
				bytes = new byte[len];
	            do {
	               int read = is.read(bytes, bytes.length - len, len);
	               if (read == -1) {
				throw new IOException("Unexpected EOF");
			}
	               len -= read;
	            } while (len > 0);
				ArchiveParser.closeIS(is);
				return bytes;
			}
			return ArchiveParser.readBytes(is, true);
	  	} catch (IOException ex) {
			// On failure the stream is closed before the exception is rethrown.
			ArchiveParser.closeIS(is);
	  		throw ex;
			}
		}
        	return bytes;
        }



  /**
   * An empty name yields a connection to the archive file itself. For directory bundles the file
   * is searched in the bundle root, then in the bundle's and the common extra class path dirs. A
   * missing zip entry is accepted only when dirConns is set, the name ends in '/' and some entry
   * starts with it case-insensitively, or the name is "/".
   */
  public URLConnection getJarEntryURLConnection(Object subJar, String fileName, Object rec, short ver,  URL url, boolean dirConns)
          throws IOException {
    PZipFile zip = null;
    PZipEntry entry = null;
    File f = null;
    BundleRec brec = (BundleRec) rec;
    synchronized (rec) {
      BundleVersionRec bvr = brec.getBundleVersionRec(ver);
      if (bvr == null) {
        return null;
      }
      int flen = fileName.length();
      if (flen == 0) {
        if (bvr.jar.isDir()) {
          f = bvr.jar.file;
        } else {
          f = (subJar == null ? bvr.jar : (PZipFile) subJar).file;
        }
      } else {
        zip = (subJar == null ? bvr.jar : (PZipFile) subJar);
        if (zip.isDir()) {
          if (!Util.fileSeparatorIsSlash) {
            fileName = fileName.replace('/', File.separatorChar);
          }
          f = new File(zip.file, fileName);
          if (!f.exists()) {
            if (brec.compileDirs == null && brec.tryToInitCompileDirs) {
              initBrecCompileDirs(brec);
            }
            if (brec.compileDirs != null) {
              f = lookForFileInAdditionalCP(fileName, brec.compileDirs, zip.file);
            }
            if (!f.exists() && commonCompileDirs != null) {
              f = lookForFileInAdditionalCP(fileName, commonCompileDirs, zip.file);
            }
            if (!f.exists()) {
              return null;
            }
          }
        } else {
          entry = zip.getEntry(fileName);
          if (entry == null) {
            if (dirConns && fileName.charAt(flen - 1) == '/') {
              if (flen != 1) {
                boolean found = false;
                Enumeration enumEntries = zip.entries();
                while (enumEntries.hasMoreElements()) {
                  String entry_name = new PZipEntry(enumEntries.nextElement()).getName();
                  if (entry_name.regionMatches(true, 0, fileName, 0, flen)) {
                    found = true;
                    break;
                  }
                }
                if (!found) {
                  return null;
                }
              }
            } else {
              return null;
            }
          }
        }
      }
    }
    // With a file a file-based connection is built; otherwise one over the zip and entry, where
    // entry is null for an accepted directory name.
    return f == null ? new PURLConnection(url, zip, entry, brec.b) : new PURLConnection(url, f);
  }


  /**
   * Gets the Jars entry time.
   */
  public long getTime(Object entry) {
    return ((PZipEntry) entry).getTime();
  }


  /**
   * Gets the entry length.
   */
  public int getSize(Object entry) {
    return (int) ((PZipEntry) entry).getSize();
  }


  /**
   * Opens the entry as InputStream.
   */
  public InputStream openStream(Object pzip, Object entry, Bundle b) throws IOException {

    // With a RAM root, usage counting applies to zips held in RAM and, when PZipFile.limit is
    // positive, to the others as well.
    PZipFile zip = (PZipFile) pzip;
    PZipEntry zentry = (PZipEntry) entry;

    if (ramDir != null) {
      synchronized (pzip) {
        if (zip.inRam) {
          zip.usage++;
        } else {
          if (PZipFile.limit > 0) {
            zip.usage++;
          }
        }
      }
    }

    // With delayed digest checking, the stream is wrapped so its bytes are checked against the
    // certificate manager's digests and expected results for this entry as they are read; without
    // both arrays it is returned plain.
    if (Framework.checkCertificates && Framework.delayedCheckJarEntriesDigests) {

      MessageDigest[] digests = (MessageDigest[]) Framework.certManager.getMessageDigest(b, zentry.getName());
      byte[][] results = Framework.certManager.getResults(b, zentry.getName());

      if (digests != null && results != null) {
        return new DigestedInputStream(zip.getInputStream(zentry), digests, results, (int) zentry.getSize());
      }
    }
    return zip.getInputStream(zentry);
  }


  /**
   * Loads the extra class path dirs listed under the bundle's symbolic name in the osgi.dev
   * properties. The flag is cleared at the end so the lookup runs once per record even when
   * nothing is listed; with no properties loaded at all it stays set.
   */
  private void initBrecCompileDirs(BundleRec brec) {
    if (bundlesAdditionalCp == null) {
      return;
    }
    String bundleSymName = brec.b.getSymbolicName();
    if (bundlesAdditionalCp.containsKey(bundleSymName)) {
      brec.compileDirs = new Hashtable();
      initCommonCompileDir((String) bundlesAdditionalCp.get(bundleSymName), brec.compileDirs);
    }
    brec.tryToInitCompileDirs = false;
  }


  /**
   * Tries each listed dir in hashtable order; absolute dirs are used as given and relative ones
   * are resolved against the bundle root. Returns the first existing candidate, otherwise the last
   * one tried, which may not exist, or null for an empty table.
   */
  private File lookForFileInAdditionalCP(String fileName, Hashtable dirs, File parent) {
    Enumeration e = dirs.keys();
    File f = null;
    String path;
    Object pathType;
    while (e.hasMoreElements()) {
      path = (String) e.nextElement();
      pathType = dirs.get(path);
      if (pathType == ABSOLUTE_PATH) {
        f = new File(path + File.separatorChar + fileName);
      } else {
        f = new File(parent, path + File.separatorChar + fileName);
      }
      if (f.exists()) {
        break;
      }
    }
    return f;
  }


  /**
   * An empty name means the whole archive as a raw file stream, or null for directory bundles.
   * Otherwise the entry is read from the zip, possibly through a digest check, or for directory
   * bundles from the bundle root and then the extra class path dirs. Any failure is logged and
   * yields null.
   */
  private InputStream getStream(Object subJar, String fileName, BundleRec brec, short ver) {
    BundleVersionRec bvr = brec.getBundleVersionRec(ver);
    if (bvr == null) {
      return null;
    }
    if (fileName.length() == 0) {
      if (bvr.jar.isDir()) {
        return null;
      }
      // zeis decides usage tracking: 2 counts a use and wraps the stream in ZipEntryInputStream; 1
      // (RAM root set, archive not in RAM) returns the plain stream. Example: no RAM root and
      // PZipFile.limit 0 leave 0, so nothing is counted.
      int zeis = 0;
      if (ramDir != null) {
        zeis = 1;
      } else if (PZipFile.limit > 0) {
        zeis = 2;
      }
      if (zeis > 0) {
        synchronized (bvr.jar) {

          if (zeis == 2 || bvr.jar.inRam) {
            bvr.jar.usage++;
            zeis = 2;
          }

        }
      }

      try {
        File file = (subJar == null ? bvr.jar : (PZipFile) subJar).file;
        InputStream is = new FileInputStream(file);
        return (zeis == 2) ? new ZipEntryInputStream(bvr.jar, is) : is;
      } catch (Throwable exc) {
        if (FWLog.LVL >= 2) {
        	FWLog.instance.warning(0L, "Problems with opening/creating file", exc);

        }
        return null;
      }
    } else {
      try {
        PZipFile zfile = (subJar == null ? bvr.jar : (PZipFile) subJar);
        if (!zfile.isDir()) {
          PZipEntry entry = zfile.getEntry(fileName);
          if (entry == null) {
            return null;
          }
          if (Framework.checkCertificates && Framework.delayedCheckJarEntriesDigests) {
            MessageDigest[] digests = (MessageDigest[]) Framework.certManager.getMessageDigest(brec.b, fileName);
            byte[][] results = Framework.certManager.getResults(brec.b, fileName);
            if (digests != null && results != null) {
              return new DigestedInputStream(zfile.getInputStream(entry), digests, results, (int) entry.getSize());
            }
          }
          return zfile.getInputStream(entry);
        }
        try {
          if (!Util.fileSeparatorIsSlash) {
            fileName = fileName.replace('/', File.separatorChar);
          }
          File entry = new File(zfile.file, fileName);
          if (entry.exists() && entry.isFile()) {
            return new FileInputStream(entry);
          }
          // The extra class path lookup is set up lazily, the first time a name misses in the
          // bundle root.
          if (brec.compileDirs == null && brec.tryToInitCompileDirs) {
            initBrecCompileDirs(brec);
          }
          if (brec.compileDirs != null) {
            entry = lookForFileInAdditionalCP(fileName, brec.compileDirs, zfile.file);
          }
          if (commonCompileDirs != null && (entry == null || !entry.exists() || !entry.isFile())) {
            entry = lookForFileInAdditionalCP(fileName, commonCompileDirs, zfile.file);
          }
          if (entry == null || !entry.exists() || !entry.isFile()) {
            return null;

          }
          return new FileInputStream(entry);
        } catch (FileNotFoundException fnf) {
        	if (FWLog.LVL >= 2) {
          FWLog.instance.warning(0L, "Problems with opening/creating file", fnf);
        	}
          return null;
        }
      } catch (Throwable exc) {
        if (FWLog.LVL >= 2) {
        	FWLog.instance.warning(0L, "Problems with getting InputStream", exc);

        }
      }
    }
    return null;
  }


  /**
   * V2. Call when an embedded jar archive must be fulfilled,
   * the embedded archive name is of the form "sjar" + Number.
   * Implementation doesn't need to be synchronized by caller.
   */
  public Object getSubJar(int subJarIndex, String jarName, Object rec, short ver)
          throws IOException {
    // Returns the embedded jar with index N, cached in the version record. Its extracted copy
    // sjarN.jar is taken from the archives part on disk, else from its RAM location, else
    // extracted from the bundle archive by openSubJar.
    BundleRec brec = (BundleRec) rec;
    BundleVersionRec bvr = brec.getBundleVersionRec(ver);
    if (bvr == null) {
      return null;
    }
    Object subjar = bvr.getSubJar(subJarIndex);
    if (subjar != null) {
      return subjar;
    }
    String fileName = "sjar" + subJarIndex + ".jar";
    File jar = new File(bvr.archivesPart + fileName);
    boolean inRam = false;
    if (!jar.exists()) {

      if (ramDir != null) {
        if (flatRAM) {
          StringBuffer relativeName = new StringBuffer(20);
          relativeName.append("datab").append(DELIMITER);
          relativeName.append(brec.b.getBundleId()).append(DELIMITER).append(bvr.ver).append(DELIMITER).append(fileName);
          jar = new File(ramDir, relativeName.toString());
        } else {
          jar = new File(bvr.archivesPartRam + fileName);
        }
        if (jar.exists()) {
          inRam = true;
        }
      }
      if (!inRam) {
        return openSubJar(subJarIndex, jarName, brec, bvr, jar);
      }
    }
    // If opening an existing copy fails, the file is deleted or queued as garbage, so the next
    // call extracts it again.
    PZipFile zip = null;
    try {
      zip = new PZipFile(jar, inRam, false);
      zip.bundleLoc = FwImplAccess.getLocation0(brec.b);
    } finally {
      // delete sjar on error to avoid storage inconsistency
      if (zip == null && jar.exists() && !jar.delete()) {
        addGarbage(jar);
      }
    }
    bvr.addSubJar(subJarIndex, zip);
    return zip;
  }


  /**
   * Extracts an embedded jar from the bundle archive and opens it.
   */
  private Object openSubJar(int subJarIndex, String jarName, BundleRec brec, BundleVersionRec bvr, File jar)
          throws IOException {
    // The source stream is opened under the record lock and the copy is written after the lock is
    // released. A missing file or entry returns null, while a found entry without a stream throws.
    boolean notfound = false;
    InputStream is = null;
    PZipEntry entry = null;
    synchronized (brec) {
      if (bvr.jar.isDir()) {
        try {
          if (!Util.fileSeparatorIsSlash) {
            jarName = jarName.replace('/', File.separatorChar);
          }
          is = new FileInputStream(new StringBuffer().append(bvr.jar.file).append(
                  File.separator).append(jarName).toString());
        } catch (FileNotFoundException fnf) {
          notfound = true;
          if (FWLog.LVL >= 2) {
            FWLog.instance.warning(0L, "Cannot find jar", fnf);
          }
        }
      } else {
      entry = bvr.jar.getEntry(jarName);
      notfound = (entry == null);
      }
      if (notfound) {
        return null;
      }
      if (entry != null) {
        is = bvr.jar.getInputStream(entry);
      }
      if (is == null) {
        throw new IOException(NLS.fmt("Can't Open Subjar {0}", jarName));

      }
    }
    // saveJar writes only when the target does not exist; otherwise it closes the stream and the
    // existing file is used.
    jar = saveJar(jar, is, null);

    PZipFile zip = null;
    try {
      zip = new PZipFile(jar, ramDir != null, false);
      zip.bundleLoc = FwImplAccess.getLocation0(brec.b);
    } finally {
      // delete sjar on error to avoid storage inconsistency
      if (zip == null && jar.exists() && !jar.delete()) {
        addGarbage(jar);
      }
    }
    bvr.addSubJar(subJarIndex, zip);
    // With a RAM root the new copy lives in RAM and is queued for flushing; fileMap tells the
    // flash manager the external root of bundles stored outside the main root.
    if (ramDir != null) {
      if (brec.storageRoot != null) {
        flashManager.fileMap.put(jar, brec.storageRoot);
      }
      flashManager.flushFile(jar, bvr, false, bvr, subJarIndex);
    }
    return zip;
  }


  /**
   * Gets manifest as Dictionary.
   */
  public Dictionary getJarManifest(Object rec)
          throws IOException {
    // Returns the last version's manifest. A stored manifest.mf copy is used unless the bundle
    // asks for re-extraction; otherwise the manifest is read from the archive and also written
    // through the Manifest constructor into the copy, in RAM when configured and then flushed. For
    // a fake bundle the constructor gets a null stream.
    synchronized (rec) {
      boolean updateDate = false;
      BundleRec brec = (BundleRec) rec;
      BundleVersionRec bvr = ((BundleRec) rec).getLastBundleVersionRec();
      InputStream mis = null;
      int size = -1;
      File file = new File(bvr.archivesPart + "manifest.mf");

      // use the stored manifest unless it has to be extracted again
      if (!(updateDate = FwImplAccess.getExtractManifest(brec.b)) && file.exists()) {
        try {
          mis = new FileInputStream(file);
        } catch (IOException ex) {
        }
      }
      // If the stored copy fails to parse, the code falls through and reads the archive again.
      if (mis != null) {
        size = (int) file.length();
        try {


          return new Manifest(mis, size, false, null, file, brec.b);
        } catch (IOException ex) {
          if (FWLog.LVL >= 2) {
          	FWLog.instance.warning(0L, NLS.fmt("[Storage] Loading properties file: {0}", file), ex);

          }
        } finally {
          try {
            mis.close();
          } catch (IOException ex) {
          }
        }

        // clear stream and size

        mis = null;
        size = -1;
      }

      if (!FwImplAccess.isFakeBundle(brec.b)) {
        if (bvr.jar.isDir()) {
          try {
            mis = new FileInputStream(bvr.jar.file + com.zalnoren.util.jar.Manifest.FMAN);
            size = mis.available();
          } catch (FileNotFoundException fnf) {
            if (FWLog.LVL >= 2) {
            FWLog.instance.warning(0L, "Problems while reading manifest", fnf);

          }
        }
        } else {
        PZipEntry entry = bvr.jar.getEntry("META-INF/MANIFEST.MF");
        if (entry == null) {
          // Fallback for archives whose manifest entry name differs in case; contains compares
          // case-insensitively.
          entry = contains(bvr.jar.entries(), "META-INF/MANIFEST.MF");
        }
        if (entry != null) {
          mis = bvr.jar.getInputStream(entry);
          size = (int) entry.getSize();
        }
        }
      }

      if (ramDir != null) {
        file = getFileManifest(bvr);
      }
      // If the copy cannot be opened for writing, os stays null and the manifest is parsed without
      // saving a copy.
      OutputStream os = null;
      try {
        os = new FileOutputStream(file);
      } catch (IOException ex) {
        if (FWLog.LVL >= 2) {
        	FWLog.instance.warning(0L, NLS.fmt("[Storage] Saving manifest file: {0}", file), ex);

        }
      }
      if (updateDate) {
        StorageImpl.writeInt(brec);
      }
      try {
        return new Manifest(mis, size, true, os, file, brec.b);
      } finally {
        if (os != null) {
          try {
            os.close();
          } catch (IOException ex) {
            if (mis != null) {
              try {
                mis.close();
              } catch (IOException ex2) {
              }
            }
            throw ex;
          }
          // The RAM copy is handed to the flash manager only after its stream has been closed.
          if (ramDir != null) {
            if (brec.storageRoot != null) {
              flashManager.fileMap.put(file, brec.storageRoot);
            }

            flashManager.flushFile(file, this, false, null, -1);
          }
        }
        if (mis != null) {
          try {
            mis.close();
          } catch (IOException exc) {
          }
        }
      }
    }
  }


  /**
   * Deletes the RAM copy of a file after it has been flushed.
   */
  public void flushed(File file) {

    // Called once a file has reached persistent storage: the RAM name is rebuilt from its path
    // relative to the root and the RAM copy is deleted, or queued as garbage when that fails.
    char[] relativeNameArray = FlashManagerImpl.getRelativeNameArray(file, dir, true);

    // In flat mode, embedded jars and manifests sit in RAM under "datab" instead of "data". A path
    // "data/<x>" whose first component after "data" contains the delimiter, e.g.
    // "data/5^2^sjar1.jar", becomes "datab/5^2^sjar1.jar".
    if (flatRAM && relativeNameArray.length > 4 && relativeNameArray[0] == 'd') {
      if (relativeNameArray[4] == File.separatorChar) {


        boolean toModifyArray = false;
        // Starting at 6 skips the separator at index 4 and the first character of the component.
        for (int i = 6; i < relativeNameArray.length; i++) {
          if (relativeNameArray[i] == DELIMITER) {
            toModifyArray = true;
            break;
          } else if (relativeNameArray[i] == File.separatorChar) {
            break;
          }
        }

        if (toModifyArray) {
          char[] array = new char[relativeNameArray.length + 1];
          System.arraycopy(relativeNameArray, 0, array, 0, 4);
          array[4] = 'b';
          System.arraycopy(relativeNameArray, 4, array, 5, relativeNameArray.length - 4);
          relativeNameArray = array; // the new array to reconstract the file name from ram storage.

        }
      }
    }

    // Each separator then becomes the delimiter, e.g. "datab/5^2^sjar1.jar" turns into
    // "datab^5^2^sjar1.jar" and "bundles/5^2^a.jar" into "bundles^5^2^a.jar".
    if (flatRAM) {
      for (int i = relativeNameArray.length; i-- > 0; ) {
        if (relativeNameArray[i] == File.separatorChar) {
          relativeNameArray[i] = DELIMITER;
        }
      }
    }

    long time = FWLog.storage ? Time.getTick() : 0;
    File old = new File(ramDir, new String(relativeNameArray));
    if (old.delete()) {
      if (FWLog.storage) {
        FWLog.instance.measure(NLS.fmt("[Storage] Deleting file: {0} -> {1}", old.getPath(), String.valueOf(Time.getTick() - time)), false);

      }
    } else {
      addGarbage(old);
      if (FWLog.storage) {
        FWLog.instance.measure(NLS.fmt("[Storage] The file can not be deleted: {0} -> {1}", old.getPath(), String.valueOf(Time.getTick() - time)), false);

      }
    }
  }


  /**
   * Gets ram manifest file.
   * Caller must lock rec.
   */
  private File getFileManifest(BundleVersionRec bvr) {
    // In flat mode the name is "<ramroot>datab^<bid>^<ver>^manifest.mf", e.g.
    // "datab^5^2^manifest.mf"; otherwise the version's RAM archives part is used.
    File file0;
    if (flatRAM) {

      StringBuffer relativeName = new StringBuffer(26);
      relativeName.append("datab").append(DELIMITER);
      relativeName.append(bvr.rec.b.getBundleId()).append(DELIMITER).append(bvr.ver).append(DELIMITER).append("manifest.mf");
      file0 = new File(ramDir, relativeName.toString());
    } else {


      file0 = new File(bvr.archivesPartRam + "manifest.mf");
    }
    return file0;
  }


  /**
   * Blocks while the last version's archive is still in RAM, until another thread notifies the
   * record; it waits at most once and ends silently if interrupted.
   */
  public void waitForFlush(Object rec) {
    synchronized (rec) {
      BundleRec brec = (BundleRec) rec;
      BundleVersionRec bvr = brec.getLastBundleVersionRec();
      if (bvr.jar.inRam) {
        try {
          rec.wait();
        } catch (Exception e) {
        }
      }
    }
  }


  public String getArchiveName(Object rec) {
    synchronized (rec) {
      BundleRec brec = (BundleRec) rec;
      BundleVersionRec bvr = brec.getLastBundleVersionRec();
      if (bvr.jar == null) {
        if (FWLog.LVL >= 2) {
          FWLog.instance.warning(0L, NLS.fmt("Archive for {0} Not Found!", brec.b), null);
        }
        return null;
      }
      return bvr.jar.getAbsolutePath();
    }
  }


  public int getArchiveLength(Object rec) {
    synchronized (rec) {
      BundleRec brec = (BundleRec) rec;
      BundleVersionRec bvr = brec.getLastBundleVersionRec();
      return (int) new File(bvr.jar.getName()).length();
    }
  }


  /**
   * Each call raises the archive's usage counter and must be paired with ungetArchiveFile on the
   * same record (and version) to lower it again.
   */
  public File getArchiveFile(Object rec) {
    synchronized (rec) {
      BundleRec brec = (BundleRec) rec;
      BundleVersionRec bvr = brec.getLastBundleVersionRec();
      bvr.jar.usage++;
      return new File(bvr.jar.getName());
    }
  }


  public void ungetArchiveFile(Object rec) {
    synchronized (rec) {
      BundleRec brec = (BundleRec) rec;
      BundleVersionRec bvr = brec.getLastBundleVersionRec();
      bvr.jar.usage--;
    }
  }


  public File getArchiveFile(Object rec, short ver) {
    synchronized (rec) {
      BundleRec brec = (BundleRec) rec;
      BundleVersionRec bvr = brec.getBundleVersionRec(ver);
      bvr.jar.usage++;
      return new File(bvr.jar.getName());
    }
  }


  public void ungetArchiveFile(Object rec, short ver) {
    synchronized (rec) {
      BundleRec brec = (BundleRec) rec;
      BundleVersionRec bvr = brec.getBundleVersionRec(ver);
      bvr.jar.usage--;
    }
  }


  /**
   * For directory bundles the name is mapped to the platform separator and checked on disk; zip
   * lookups are exact.
   */
  public boolean hasJarEntry(Object subJar, String fileName, Object rec, short ver)
          throws IOException {
    synchronized (rec) {
      BundleRec brec = (BundleRec) rec;
      BundleVersionRec bvr = brec.getBundleVersionRec(ver);
      if (bvr == null) {
        return false;
      }
      PZipFile zip = (subJar == null ? bvr.jar : (PZipFile) subJar);
      if (zip.isDir()) {
        if (!Util.fileSeparatorIsSlash) {
          fileName = fileName.replace('/', File.separatorChar);
        }
        return new File(zip.file + File.separator + fileName).exists();
      }
      return zip.getEntry(fileName) != null;
    }
  }


  /**
   * Linear, case-insensitive scan that returns the first match.
   */
  private final static PZipEntry contains(Enumeration enumZip, String entryName) {
    while (enumZip.hasMoreElements()) {
      PZipEntry e = new PZipEntry(enumZip.nextElement());
      if (entryName.equalsIgnoreCase(e.getName())) {
        return e;
      }
    }
    return null;
  }


  /**
   * Adds bundle jar.
   */
  public short addJar(String url, InputStream is, Object rec, boolean keepData, String absFileName,
          boolean fromFile, boolean inMainStorage, String storageRoot, boolean isSymbolicNameSet)
          throws IOException {
    // Stores a new version of a bundle and returns its number. On first install it builds the
    // location bytes and state flags; on update it reuses the recorded source kind. From-file
    // bundles stay in place, others are copied into a bundles directory by createNewVersionRec.
    // The input stream is closed in every case.
    long startup = FWLog.storage ? Time.getTick() : 0;
    if (FWLog.storage) {
      FWLog.instance.measure(NLS.fmt("[Storage] [BEGIN - add bundle to storage] bundle: {0}", url), false);

    }
    BundleRec brec = (BundleRec) rec;
    // Paths of bundles outside the main storage are canonicalized so they compare with storage
    // roots; with mbs.storage.onWinMobile set, in-place main-storage files are canonicalized too.
    if (!inMainStorage) {
      if (fromFile && absFileName != null) {
        absFileName = new File(Util.fixFileSeparators(absFileName)).getCanonicalPath();
      } else {
        if (storageRoot != null) {
          storageRoot = Util.fixFileSeparators(storageRoot);
        }
      }
    } else if (onWinMobile && fromFile && absFileName != null) {



      absFileName = new File(Util.fixFileSeparators(absFileName)).getCanonicalPath();
    }

    File jar = null;
    boolean isDir = false;
	// A file: URL without a stream is opened here; a directory turns the bundle into an in-place
	// directory bundle instead.
	if (is == null && !fromFile && url.startsWith("file:")) {
		jar = new File(getFileName(url, true));
      if (jar.isDirectory()) {
        fromFile = true;
        isDir = true;
      } else {
        is = new FileInputStream(jar);
      }
    }

    if (brec.locationb == null) {
      brec.fromFile = fromFile;
      brec.absFileName = absFileName;

      brec.fileName = (isSymbolicNameSet ? url.substring(url.lastIndexOf('/') + 1) : null);
      // The location bytes (with the absolute file name or storage root) end in the state byte,
      // whose index is kept in stateIndex.
      brec.locationb = Util.getLocationBytes(url, absFileName == null ? (isSymbolicNameSet ? absFileName : storageRoot) : absFileName);
      brec.stateIndex = brec.locationb.length - 1;

      // Flags added to the state byte: 8 symbolic name used as file name, 4 outside the main
      // storage, 2 from file, 16 absolute file name given. Example: a from-file bundle outside the
      // main storage adds 6.
      brec.locationb[brec.stateIndex] += (isSymbolicNameSet ? 8 : 0) | (inMainStorage ? 0 : 4) | (fromFile ? 2 : 0) | (absFileName == null ? 0 : 16);

      FwImplAccess.setBidKey(brec.b, Util.getKey(brec.b.getBundleId()));
    } else {
      inMainStorage = brec.storageRoot == null;
      // An update from another location or with its own stream ends in-place mode: 0xF9 clears the
      // from-file (0x02) and outside-main-storage (0x04) bits.
      if (brec.fromFile && (url != FwImplAccess.getLocation(brec.b) || is != null)) {
        brec.fromFile = false;
        brec.locationb[brec.stateIndex] = (byte) (((byte) (((byte) (brec.locationb[brec.stateIndex] - '0')) & 0xF9)) + '0');
      }
      fromFile = brec.fromFile;
      absFileName = brec.absFileName;
    }

    int size = brec.elements.size();
    String dataDir = StorageImpl.dataDir;
    if (is == null) {
      // Main-storage bundles that are not kept in place are read from the URL. All others need a
      // file, whose root is either given or derived by getDataDirParent.
      if (!fromFile && inMainStorage) {
        is = Util.openURL(url);
      } else {
        if (jar == null) {
          String fname = absFileName == null ? url : absFileName;
          jar = Util.findFile(fname, true);
          if (jar == null) {
            throw new IOException(NLS.fmt("No Such File: {0}", fname));

          }
          isDir = jar.isDirectory();
        }
        if (!inMainStorage) {
          brec.storageRoot = storageRoot == null ? getDataDirParent(jar.getCanonicalPath(), url) : createDir(new File(storageRoot));
          dataDir = createDir(new File(brec.storageRoot, DATA_DIR));
        }
      }
    } else {
      if (storageRoot != null) {
        brec.storageRoot = createDir(new File(storageRoot));
        dataDir = createDir(new File(brec.storageRoot, DATA_DIR));
      } else if (brec.storageRoot != null) {
        dataDir = new StringBuffer().append(brec.storageRoot).append(DATA_DIR).append(File.separatorChar).toString();
      }
    }

    // Counts this bundle against its root and records the mount time; a null root is ignored.
    addStorageRoot(brec.storageRoot);

    if (Framework.customPD && Framework.useDoPrivileged) {
      FwImplAccess.extendSystemPermissions(brec.storageRoot);
    }

    try {

      StringBuffer buff = new StringBuffer(32);
      // The next version follows the last one, or is 1 for the first; createNewVersionRec may pick
      // a higher number if files for it exist. With keepData the last version is passed so its
      // data files are copied into the new one.
      short ver = size == 0 ? 1 : (short) (brec.getLastBundleVersionRec().ver + 1);
      BundleVersionRec prevRec = (keepData && size > 0 ? (BundleVersionRec) brec.elements.elementAt(size - 1) : null);

      BundleVersionRec newRec;
      if (brec.fileName != null) {
        newRec = createNewVersionRec(jar, brec.fileName, null, is, dataDir, ver, buff, brec, prevRec, fromFile, isDir);
      } else {
        if (url != null) {
          url = FwImplAccess.getLocation(brec.b);
        }
        newRec = createNewVersionRec(jar, null, url, is, dataDir, ver, buff, brec, prevRec, fromFile, isDir);
      }
      return newRec.ver;
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (Exception ignore) {
        }
      }
      if (FWLog.storage) {
        startup = (Time.getTick() - startup);
        FWLog.instance.measure(NLS.fmt("[Storage] [END - add bundle to storage] bundle: {0} -> {1}", url, String.valueOf(startup)), false);

      }
    }
  }


  /**
   * Converts a file: URL to a platform path: each %XX becomes one character and '/' becomes the
   * platform separator where that differs. Example: "file:/a%20b/c.jar" gives "/a b/c.jar". With
   * checkhost, hosts other than empty, "~" or "localhost" are rejected with FileNotFoundException.
   */
  String getFileName(String fileUrl, boolean checkhost) throws IOException {
    URL url = new URL(fileUrl);
    if (checkhost) {
      String host = url.getHost();
      if (host != null && !host.equals("") && !host.equals("~") && !host.equals("localhost")) {
        throw new FileNotFoundException(fileUrl);
      }
    }
    String path = url.getPath();
    StringBuffer sb = null;
    boolean append = false;
    for (int i = 0; i < path.length(); i++) {
      char c = path.charAt(i);
      switch (c) {
        case '%':
          try {
            if (!append) {
              sb = new StringBuffer(path.substring(0, i));
              append = true;
            }
            // A malformed escape such as "%zz" throws IllegalArgumentException; the buffer is
            // created only at the first change, so unchanged paths are returned as they are.
            sb.append((char) (Integer.parseInt(path.substring(i + 1, i + 3), 16)));
            i += 2;
          } catch (NumberFormatException e) {
            throw new IllegalArgumentException();
          }
          break;
        case '/':
          if (!Util.fileSeparatorIsSlash) {
            if (!append) {
              sb = new StringBuffer(path.substring(0, i));
              append = true;
            }
            sb.append(File.separatorChar);
          }
          break;
        default:
          if (append) {
            sb.append(c);
          }
          break;
      }
    }
    return append ? sb.toString() : path;
  }


  /**
   * Returns the directory two levels above the file, with a trailing separator, which serves as
   * the bundle's storage root. Example: "/mnt/card/bundles/a.jar" gives "/mnt/card/". A trailing
   * separator on the input is skipped first; with only one level, as in "/a.jar", the result is
   * "/".
   */
  private String getDataDirParent(String absoluteFile, String url)
          throws IOException {
    int index = absoluteFile.lastIndexOf(File.separatorChar);
    if (index == absoluteFile.length() - 1) {
      index = absoluteFile.lastIndexOf(File.separatorChar, index - 1);
    }
    if (index == -1) {
      throw new IOException(NLS.fmt("The file {0} has no parent", url));

    }
    int indexCheck = absoluteFile.lastIndexOf(File.separatorChar, index - 1);
    index = indexCheck == -1 ? index : indexCheck;
    return absoluteFile.substring(0, index + 1);
  }


  /*
   * Loads a bundle archive
   */
  public short loadBundle(Object brec, String url, Key key, byte[] locationb, int verIndex,
          String absFileName, boolean fromFile, boolean inMainStorage, String storageRoot,
          boolean isSymbolicNameSet, long checksum)
          throws IOException {
    // Rebuilds a bundle record at startup from its f.st entry, or revives a fake bundle whose
    // archive is back. It locates the archive (in place, under an external root, or as
    // bundlesDir/<bid>^<ver>^<name>), computes its CRC when a checksum is given and adds the
    // version record; a missing archive or a checksum mismatch marks the bundle fake instead of
    // failing.
    BundleRec rec = (BundleRec) brec;
    BundleVersionRec newRec = null;
    String name1 = null;
    short ver = 1;
    File jar = null;

    // A fake bundle reuses its kept version record and becomes real only when its archive exists
    // and, if a checksum was given, the CRC matches.
    if (FwImplAccess.isFakeBundle(rec.b)) {
      newRec = rec.getLastBundleVersionRec();
      ver = newRec.ver;
      jar = rec.jar;
      if (!jar.exists()) {
        if (FWLog.LVL >= 2) {
        	FWLog.instance.warning(0L, NLS.fmt("Archive for {0} Not Found: {1}", rec.b, rec.jar), null);
        }
        return ver;
      }
      if (checksum != -1) {
        FileInputStream fis = new FileInputStream(jar);
        try {
          rec.crc = Util.getCRC(fis);
        } finally {
          fis.close();
        }
        if ((rec.crc != -1) && (checksum != rec.crc)) {
          if (FWLog.LVL >= 2) {
          	FWLog.instance.warning(0L, NLS.fmt("The checksum of the {0} differs, possible security breakage, the bundle will not be resolved!",
				rec.b), null);
        }
          return ver;
        }
      }
      FwImplAccess.setFakeBundle(rec.b, false);

    } else {
      FwImplAccess.setBidKey(rec.b, key);
      rec.locationb = locationb;
      rec.fromFile = fromFile;
      rec.absFileName = absFileName;


      rec.fileName = (isSymbolicNameSet ? url.substring(url.lastIndexOf('/') + 1) : null);
      // Without a version index, stateIndex is found from the end: before the last ';', then
      // before a ':' left of that position, otherwise the last byte.
      if (verIndex == -1) {


        rec.stateIndex = locationb.length - 1;


        for (int i = locationb.length - 1; i > 1; i--) {
          if (locationb[i] == ';') {
            rec.stateIndex = i - 1;
            break;
          }
        }
        for (int i = rec.stateIndex - 1; i > 1; i--) {
          if (locationb[i] == ':') {
            rec.stateIndex = i - 1;
            break;
          }
        }
      } else {
        // verIndex points at '#': the state byte sits just before it and the version digits follow
        // it, e.g. "...1#2:1000" gives version 2.
        rec.stateIndex = verIndex - 1;
        if (verIndex + 1 < rec.locationb.length) {
          ver = (short) toInt(rec.locationb, verIndex + 1);
        } else {
          throw new IOException(NLS.fmt("No version specified for {0}", String.valueOf(rec.b.getBundleId())));

        }
      }

      StringBuffer buff = null;
      String dataDir = StorageImpl.dataDir;

      String jarName = null;

      if (!inMainStorage) {
        // Without a stored root, the root is derived from the jar's location, as addJar does.
        if (storageRoot == null) {
          name1 = url;
          jarName = (name1.startsWith("file:") ? getFileName(name1, false) : name1);
          jar = Util.findFile(jarName, true);
          if (jar != null) {
            rec.storageRoot = getDataDirParent(jar.getCanonicalPath(), url);
          }



        } else {
          rec.storageRoot = new File(storageRoot).getCanonicalPath();
          if (rec.storageRoot.charAt(rec.storageRoot.length() - 1) != File.separatorChar) {
            rec.storageRoot += File.separatorChar;
          }

          if (fromFile) {
            name1 = absFileName == null ? url : absFileName;
            jarName = (name1.startsWith("file:") ? getFileName(name1, false) : name1);
            jar = Util.findFile(jarName, true);
          } else {



            buff = new StringBuffer(rec.storageRoot);
            buff.append(BUNDLES_DIR).append(File.separatorChar);

            int size = buff.length();
            buff.append(rec.b.getBundleId())
                    .append(DELIMITER).append(ver)
                    .append(DELIMITER);


            if (rec.fileName != null) {
              buff.append(StorageImpl.getJarName(rec.fileName, buff.length() - size));
            } else {
              buff.append(StorageImpl.getJarName(url, buff.length() - size));
            }

            name1 = buff.toString();
            jar = new File(name1);
          }
        }
        // Data files of an external root live under <root>data/.
        if (jar != null && jar.exists()) {
          dataDir = createDir(new File(rec.storageRoot, DATA_DIR));
          if (checksum != -1) {
            FileInputStream fis = new FileInputStream(jar);
            try {
              rec.crc = Util.getCRC(fis);
            } finally {
              fis.close();
            }
          }
        } else {
          if (FWLog.LVL >= 2) {
          	FWLog.instance.warning(0L, NLS.fmt("Archive for {0} Not Found: {1}",
				rec.b, jar == null ? (Object) jarName : jar), null);
          }
          FwImplAccess.setFakeBundle(rec.b, true);
        }
      } else if (fromFile) {
        name1 = absFileName == null ? url : absFileName;
        jarName = (name1.startsWith("file:") ? getFileName(name1, false) : name1);
        jar = Util.findFile(jarName, true);
        if (jar != null && jar.exists()) {
          if (checksum != -1) {
            FileInputStream fis = new FileInputStream(jar);
            try {
              rec.crc = Util.getCRC(fis);
            } finally {
              fis.close();
            }
          }
        } else {
          if (FWLog.LVL >= 2) {
          	FWLog.instance.warning(0L, NLS.fmt("Archive for {0} Not Found: {1}",
				rec.b, jar == null ? (Object) jarName : jar), null);
          }
          FwImplAccess.setFakeBundle(rec.b, true);
        }
      } else {
        if (bundlesDir == null) {
          initBundlesDir(false);
        }
        buff = new StringBuffer(bundlesDir);
        int size = buff.length();
        buff.append(rec.b.getBundleId())
                .append(DELIMITER).append(ver)
                .append(DELIMITER);
        buff.append(StorageImpl.getJarName(url, buff.length() - size));
        name1 = buff.toString();
        jar = new File(name1);

        if (!jar.isFile()) {
          if (FWLog.LVL >= 2) {
          	FWLog.instance.warning(0L, NLS.fmt("Archive for {0} Not Found: {1}", rec.b, jar), null);

          }
          FwImplAccess.setFakeBundle(rec.b, true);
        } else if (checksum != -1) {
          FileInputStream fis = new FileInputStream(jar);
          try {
            rec.crc = Util.getCRC(fis);
          } finally {
            fis.close();
          }
        }
      }

      // The canonical jar path decides whether the bundle lies under the trusted root.
      rec.inTrustedStorage = (jar != null ? isTrustedPath(jar.getCanonicalPath()) : false);


      String archivesPartRam = null;
      if (ramDir != null && !flatRAM) {
        if (buff == null) {
          buff = new StringBuffer(ramDataDir);
        } else {
          buff.setLength(0);
          buff.append(ramDataDir);
        }
        archivesPartRam = buff.append(rec.b.getBundleId())
                .append(DELIMITER).append(ver)
                .append(DELIMITER).toString();
      }

      // A CRC differing from the given checksum marks the bundle fake so it is not resolved.
      if ((checksum != -1) && (rec.crc != -1)) {
        if (checksum != rec.crc) {
          if (FWLog.LVL >= 2) {
          	FWLog.instance.warning(0L, NLS.fmt("The checksum of the {0} differs, possible security breakage, the bundle will not be resolved!",
				rec.b), null);
          }
          FwImplAccess.setFakeBundle(rec.b, true);
        }
      }

      if (buff == null) {
        buff = new StringBuffer(dataDir);
      } else {
        buff.setLength(0);
        buff.append(dataDir);
      }
      // The archives part has the form <dataDir><bid>^<ver>^, e.g. "/s/data/5^2^", where the
      // manifest.mf and sjarN.jar copies live.
      buff.append(rec.b.getBundleId())
              .append(DELIMITER).append(ver)
              .append(DELIMITER);

      newRec = new BundleVersionRec(buff.toString(), FwImplAccess.getArchive(rec.b), ver, archivesPartRam, rec);
      if (!FwImplAccess.isFakeBundle(rec.b)) {
        if (nativeFlag) {
          newRec.nativePart = nativePart;
        }

        // With keepDF one data directory <bid> serves every version; otherwise each version gets
        // <bid>/<ver>.
        if (Framework.keepDF && rec.dataDir != null) {
          newRec.dataDir = rec.dataDir;
        } else {
          buff.setLength(0);
          buff.append(rec.b.getBundleId());
          if (!Framework.keepDF) {
            buff.append(File.separatorChar).append(ver);
          }
          newRec.dataDir = new File(dataDir, buff.toString());
          if (Framework.keepDF) {
            rec.dataDir = newRec.dataDir;
          }
        }

        if (ramDir != null && !flatRAM) {
          newRec.dataDirRam = new File(ramDataDir, buff.toString());
        }
      }
      rec.elements.addElement(newRec);
    }
    // Only a non-fake bundle gets its archive opened.
    if (!FwImplAccess.isFakeBundle(rec.b)) {
      newRec.jar = new PZipFile(jar);
      newRec.jar.bundleLoc = FwImplAccess.getLocation0(rec.b);
    }
    return ver;
  }


  /*--------------------- The following private methods are needed to reload the storage */
  /**
   * Saves a jar to the storage.
   *
   * @param jar where jar should be added.
   * @param is InputStream to the source of the jar.
   * @param crc32 checksum to update while saving, may be null
   * @return the saved jar file.
   */
  private File saveJar(File jar, InputStream is, CRC32 crc32)
          throws IOException {
    // Copies the stream to the target, updating crc32 when given; a partly written file is deleted
    // or queued as garbage. An existing file is kept and the stream closed, so a crc32 passed in
    // stays unchanged.
    long startup = FWLog.storage ? Time.getTick() : 0L;
    if (!jar.exists()) {



      boolean done = false;
      try {

        done = Util.saveFile(is, new FileOutputStream(jar), true, crc32);
      } finally {
        if (!done) {
          if (jar.exists() && !jar.delete()) {
            addGarbage(jar);
          }
        }
      }
    } else {
      try {
        is.close();
      } catch (IOException ex) {
      }
    }
    if (FWLog.storage) {
      startup = (Time.getTick() - startup);
      FWLog.instance.measure(NLS.fmt("[Storage] Saving jar archive: {0} -> {1}", jar.getAbsolutePath(), String.valueOf(startup)), false);

    }
    return jar;
  }


  //------------------------- FileListener

  public void dirStateChanged(String dirName, boolean isPlugged) {
    // Normalized like storage roots (canonical, trailing separator) so the prefix tests below
    // match. Plugging a directory revives the fake bundles stored under it; unplugging turns its
    // bundles fake.
    dirName = getCanonicalPath(new File(Util.fixFileSeparators(dirName)));
    if (dirName.charAt(dirName.length() - 1) != File.separatorChar) {
      dirName += File.separatorChar;
    }
    if (isPlugged) {
      activateFakeBundles(dirName);
    } else {
      doFakeBundles(dirName);
    }

  }


  /*
   * this will transform appropriate bundles to fake
   */
  private void doFakeBundles(String dir) {
    // Matching bundles are collected under the bundles lock and uninstalled outside it; the array
    // grows by five when full.
    int n = 0;
    BundleImpl[] bundle = new BundleImpl[3];
    synchronized (Framework.bundles) {
      for (int i = Framework.bundles.bundles.keys.length; i-- > 0; ) {
        BundleImpl tempBundle = (BundleImpl) Framework.bundles.bundles.values[i];
        if (tempBundle != null && !FwImplAccess.isFakeBundle(tempBundle)) {
          BundleRec rec = (BundleRec) FwImplAccess.getStorageInfo(tempBundle);
          if (rec.storageRoot != null && rec.storageRoot.startsWith(dir)) {
            if (n == bundle.length) {
              BundleImpl[] temp = bundle;
              bundle = new BundleImpl[n + 5];
              System.arraycopy(temp, 0, bundle, 0, n);
            }
            bundle[n++] = tempBundle;
          }
        }
      }
    }
    if (n == 0) {
      return;
    }
    BundleVersionRec bvr = null;
    // After the uninstall call, all archives are closed and only the last version record is kept,
    // with its archive file remembered in rec.jar for loadBundle to reopen later.
    while (n-- > 0) {
      try {
        FwImplAccess.uninstall(bundle[n], true);
      } catch (Throwable ex) {
        if (FWLog.storage || (FWLog.LVL >= 4)) {

        	FWLog.instance.debug(0L, NLS.fmt("Problems while uninstalling bundle: {0}",
			bundle[n]), ex);
        }
        Framework.events.frameworkEvent(new FrameworkEvent(FrameworkEvent.ERROR, bundle[n], ex));
      }
      BundleRec rec = (BundleRec) FwImplAccess.getStorageInfo(bundle[n]);
      synchronized (rec) {
        if (rec.elements.size() > 0) {
          for (int v = 0; v < rec.elements.size(); v++) {
            bvr = (BundleVersionRec) rec.elements.elementAt(v);
            bvr.jar.close();
            if (bvr.subjars != null) {
              Object[] values = bvr.subjars.values;
              for (int i = values.length; i-- > 0; ) {
                if (values[i] != null)
                  ((PZipFile) values[i]).close();
              }
            }
          }
          rec.elements.removeAllElements();
          rec.elements.addElement(bvr);
          rec.jar = bvr.jar.file;
        }
      }
    }
  }


  /*
   * this will activate all appropriate bundles from the active dir
   */
  private void activateFakeBundles(String dir) {
    // Every matching root gets the same time stamp as its new mount time.
    int n = 0;
    BundleImpl bundle[] = new BundleImpl[3];
    long tstamp = System.currentTimeMillis();
    synchronized (Framework.bundles) {
      for (int i = Framework.bundles.bundles.keys.length; i-- > 0; ) {
        BundleImpl tempBundle = (BundleImpl) Framework.bundles.bundles.values[i];
        if (tempBundle != null && FwImplAccess.isFakeBundle(tempBundle)) {
          BundleRec brec = (BundleRec) FwImplAccess.getStorageInfo(tempBundle);
          if (brec.storageRoot != null && brec.storageRoot.startsWith(dir)) {
            storageRootMounts.put(brec.storageRoot, tstamp);

            if (n == bundle.length) {
              BundleImpl[] temp = bundle;
              bundle = new BundleImpl[n + 5];
              System.arraycopy(temp, 0, bundle, 0, n);
            }
            bundle[n++] = tempBundle;
          }
        }
      }
    }

    if (n == 0) {
      return;
    }

    Vector toStart = new Vector(n);
    int[] startpos = new int[]{0};
    for (int i = 0; i < n; i++) {
      BundleRec brec = (BundleRec) FwImplAccess.getStorageInfo(bundle[i]);
      try {
        // The state byte minus '0' is passed along; bundles to start are collected in toStart and
        // started afterwards, with errors reported as framework events.
        FwImplAccess.activateFakeBundles(bundle[i], brec.absFileName, brec.fromFile,
                brec.storageRoot == null, brec.storageRoot, brec.locationb, toStart, startpos, brec.locationb[brec.stateIndex] - '0', brec.crc);
      } catch (Throwable ex) {
        Framework.events.frameworkEvent(new FrameworkEvent(FrameworkEvent.ERROR, (Bundle) bundle[i], ex));
      }
    }

    for (int i = 0; i < toStart.size(); i++) {
      try {
        FwImplAccess.start(((BundleImpl) toStart.elementAt(i)), false, true, 2);
      } catch (Throwable ex) {
        if (FWLog.storage && (FWLog.LVL >= 4)) {
        FWLog.instance.debug(0L, NLS.fmt("Problems while starting bundle:{0}", toStart.elementAt(i)), ex);

        }
        Framework.events.frameworkEvent(new FrameworkEvent(FrameworkEvent.ERROR, (Bundle) toStart.elementAt(i), ex));
      }
    }
  }


  public short copy(Object rec, short oldVer)
          throws IOException {
    // Creates version oldVer+1, or the next free one, from an existing version: from-file bundles
    // reuse their location, others re-read the stored jar. The manifest copy is then duplicated
    // from disk, or else from its RAM copy, which is then flushed.
    synchronized (rec) {
      BundleRec brec = (BundleRec) rec;
      BundleVersionRec bvr = brec.getBundleVersionRec(oldVer);
      if (bvr == null) {
        throw new IOException("The old bundle version doesn't exist");
      }

      String url = bvr.jar.getName();
      InputStream is = null;
      StringBuffer buff = new StringBuffer(32);
      BundleVersionRec newRec;
      try {
        File jar = null;
        if (brec.fromFile) {
          jar = new File(FwImplAccess.getLocation(brec.b));
        } else {
          is = new FileInputStream(new File(url));
        }
        String dataDir = (brec.storageRoot == null ? StorageImpl.dataDir : new StringBuffer().append(brec.storageRoot).append(DATA_DIR).append(File.separatorChar).toString());

        short ver1 = (short) (oldVer + 1);
        boolean isDir = false;


        isDir = bvr.jar.isDir();
        newRec = (brec.fileName != null ? createNewVersionRec(jar, brec.fileName, null, is, dataDir, ver1, buff, brec, null, brec.fromFile, isDir) :
          createNewVersionRec(jar, null, FwImplAccess.getLocation(brec.b), is, dataDir, ver1, buff, brec, null, brec.fromFile, isDir));
      } finally {
        if (is != null) {
          try {
            is.close();
          } catch (Exception e) {
          }
        }
      }


      buff.setLength(0);
      buff.append(bvr.archivesPart).append("manifest.mf");
      File file = new File(buff.toString());
      if (file.exists()) {
        buff.setLength(0);
        buff.append(newRec.archivesPart).append("manifest.mf");
        long time = FWLog.storage ? Time.getTick() : 0L;
        try {
          is = new FileInputStream(file);
          FileOutputStream os = new FileOutputStream(buff.toString());

          Util.saveFile(is, os, true);
        } catch (IOException ex) {
          if (FWLog.LVL >= 2) {
          	FWLog.instance.warning(0L, "Problems with the transfer of the file", ex);

          }
        }
        if (FWLog.storage) {
          FWLog.instance.measure(NLS.fmt("[Storage] Saving file: {0} -> {1}", buff.toString(), String.valueOf(Time.getTick() - time)), false);

        }
      } else {
        file = getFileManifest(bvr);
        if (file.exists()) {
          long time = FWLog.storage ? Time.getTick() : 0L;
          try {
            is = new FileInputStream(file);
            file = getFileManifest(newRec);
            FileOutputStream os = new FileOutputStream(file);

            Util.saveFile(is, os, true);
            if (ramDir != null) {
              if (brec.storageRoot != null) {
                flashManager.fileMap.put(file, brec.storageRoot);
              }

              flashManager.flushFile(file, this, false, null, -1);
            }
          } catch (IOException ex) {
            if (FWLog.LVL >= 2) {
            	FWLog.instance.warning(0L, "Problem with saving file", ex);

            }
          }
          if (FWLog.storage) {
            FWLog.instance.measure(NLS.fmt("[Storage] Saving file: {0} -> {1}", file.getPath(), String.valueOf(Time.getTick() - time)), false);

          }
        }
      }
      return newRec.ver;
    }
  }

  /**
   * Plain prefix test on canonical paths; false when no trusted root is configured.
   */
  private final boolean isTrustedPath(String path) {
    return TRUSTED_ROOT != null && path != null && path.startsWith(TRUSTED_ROOT);
  }

  /*
   * Creates the record of a new bundle version, using the first free version number.
   */
  private BundleVersionRec createNewVersionRec(File jar, String fileNameS, String fileNameA,
          InputStream is, String dataDir, short ver, StringBuffer buff,
          BundleRec brec, BundleVersionRec prevRec, boolean fromFile, boolean isDir)
          throws IOException {
    // buff holds "<dataDir><bid>^" and len marks its end, so each candidate version is appended
    // and cut back. Example: dataDir "/s/data/", bid 5 and ver 1 test "/s/data/5^1^manifest.mf";
    // if that exists, version 2 is tried.
    buff.append(dataDir).append(brec.b.getBundleId());
    buff.append(DELIMITER);



    int len = buff.length();

    StringBuffer buff2 = null;
    int len2 = 0;

    int size_tmp = 0;
    // For copied bundles the jar name <bundlesDir><bid>^<ver>^<name> is checked too, so a new
    // version never overwrites an existing jar; an external root without a bundles directory skips
    // that check.
    if (!fromFile) {


      if (brec.storageRoot != null) {


        buff2 = new StringBuffer(brec.storageRoot);
        buff2.append(BUNDLES_DIR);

        if (new File(buff2.toString()).exists()) {
          buff2.append(File.separatorChar);
          size_tmp = buff2.length();
          buff2.append(brec.b.getBundleId()).append(DELIMITER);
          len2 = buff2.length();
        } else {
          buff2 = null;
        }
      } else if (bundlesDir != null) {
        buff2 = new StringBuffer(bundlesDir);
        size_tmp = buff2.length();
        buff2.append(brec.b.getBundleId()).append(DELIMITER);
        len2 = buff2.length();
      }
    }

    while (true) {

      buff.append(ver)
              .append(DELIMITER).append("manifest.mf");
      if (!new File(buff.toString()).exists()) {
        if (buff2 != null) {

          buff2.append(ver).append(DELIMITER);
          buff2.append(getJarName((fileNameS != null ? fileNameS : fileNameA), buff2.length() - size_tmp));
          if (new File(buff2.toString()).exists()) {
            buff2.setLength(len2);
            ver++;
            buff.setLength(len);
            continue;
          }
        }
        buff.setLength(buff.length() - "manifest.mf".length());
        String archivesPart = buff.toString();
        String archivesPartRam = null;

        // In non-flat RAM mode the RAM data directory is checked as well; if it forces a higher
        // version, the archives part is rebuilt for that version so both locations agree.
        if (ramDir != null && !flatRAM) {
          buff.setLength(0);
          buff.append(ramDataDir).append(brec.b.getBundleId())
                  .append(DELIMITER);
          len = buff.length();

          boolean notFlushed = false;
          while (true) {

            buff.append(ver).append(DELIMITER).append("manifest.mf");

            if (!new File(buff.toString()).exists()) {
              buff.setLength(buff.length() - "manifest.mf".length());
              archivesPartRam = buff.toString();
              if (notFlushed) { // go back to the dataDir

                buff.setLength(0);
                buff.append(dataDir).append(brec.b.getBundleId())
                        .append(DELIMITER).append(ver).append(DELIMITER);
                archivesPart = buff.toString();
              }
              break;
            }
            ver++;
            notFlushed = true;
            buff.setLength(len);
          }
        }

        BundleVersionRec newRec = new BundleVersionRec(archivesPart, FwImplAccess.getArchive(brec.b), ver, archivesPartRam, brec);
        if (Framework.keepDF && brec.dataDir != null) {
          newRec.dataDir = brec.dataDir;
        } else {
          buff.setLength(0);
          buff.append(brec.b.getBundleId());
          if (!Framework.keepDF) {
            buff.append(File.separatorChar).append(ver);
          }
          newRec.dataDir = new File(dataDir, buff.toString());
          if (Framework.keepDF) {
            brec.dataDir = newRec.dataDir;
          }
        }
        if (ramDir != null && !flatRAM) {
          newRec.dataDirRam = new File(ramDataDir, buff.toString());
        }
        try {

          // With keepData the previous version's data files are copied into the new directory, but
          // only when that directory did not exist yet.
          if (prevRec != null && prevRec.dataDir.exists()) {
            long time = FWLog.storage ? Time.getTick() : 0;
            if (FWLog.storage) {
              FWLog.instance.measure(NLS.fmt("[Storage] [BEGIN - move bundle data files from the old bundle version to the new version]: {0} -> {1}",
					prevRec.dataDir.getPath(), newRec.dataDir.getPath()), false);
			}
            if (newRec.dataDir.mkdir()) {
              move(prevRec.dataDir, newRec.dataDir);
				}
            if (ramDir != null && !flatRAM && prevRec.dataDirRam.exists()) {
              if (newRec.dataDirRam.mkdirs() || (skelmir && mkdirs(newRec.dataDirRam))) {
              move(prevRec.dataDirRam, newRec.dataDirRam);
            }
            }
            if (FWLog.storage) {
              FWLog.instance.measure(NLS.fmt("[Storage] [END - move bundle data files from the old bundle version to the new version]: {0} -> {1} -> {2}",
					prevRec.dataDir.getPath(), newRec.dataDir.getPath(), String.valueOf(Time.getTick() - time)), false);
			}
          }

          if (nativeFlag) {
            newRec.nativePart = nativePart;
          }
          // In-place bundles are checksummed only when they are plain archives outside the trusted
          // root; the CRC is read from the given stream if there is one.
          if (fromFile) {



            brec.inTrustedStorage = isTrustedPath(jar.getCanonicalPath());
            if (!isDir && !brec.inTrustedStorage) {

              InputStream fs = is;
              if (fs == null) {
                if (jar != null) {
              fs = new FileInputStream(jar);
                }
              }
              if (fs != null) {
                try {
                brec.crc = Util.getCRC(fs);
                } finally {
                  fs.close();
                }
              }
            }
          } else {
            if (bundlesDir == null) {
              initBundlesDir(false);
            }

            buff.setLength(0);

            // Copied archives go to the RAM bundles location when a RAM root exists and are
            // flushed later; otherwise to the external or main bundles directory.
            if (ramDir == null) {
              if (brec.storageRoot != null) {
                String bundlesDir = createDir(new File(brec.storageRoot, BUNDLES_DIR));
                buff.append(bundlesDir);
              } else {
                buff.append(StorageImpl.bundlesDir);
              }
            } else if (flatRAM) {
              buff.append(ramDir).append(BUNDLES_DIR).append(DELIMITER);
            } else {
              buff.append(ramBundlesDir);
            }
            int size = buff.length();

            buff.append(brec.b.getBundleId())
                    .append(DELIMITER).append(ver)
                    .append(DELIMITER);
            buff.append(StorageImpl.getJarName((fileNameS != null ? fileNameS : fileNameA), buff.length() - size));
            jar = new File(buff.toString());
            CRC32 crc32 = null;
            // Archives under the trusted root skip the CRC; others record it while copying, and -1
            // marks none.
            brec.inTrustedStorage = isTrustedPath(new File(brec.storageRoot != null ? brec.storageRoot : bundlesDir).getCanonicalPath());


            if (!brec.inTrustedStorage) {
              crc32 = new CRC32();
            }
            jar = saveJar(jar, is, crc32);
            brec.crc = (crc32 != null ? crc32.getValue() : -1);
          }
          if (is != null) {
            try {
              is.close();
            } catch (Exception e) {
            }
          }
          // A failed open deletes the freshly copied jar; from-file jars are never deleted.
          PZipFile zip = null;
          try {
            zip = new PZipFile(jar, ramDir != null && !fromFile, isDir);
            zip.bundleLoc = FwImplAccess.getLocation0(brec.b);
          } finally {
            // delete jar on error to avoid storage inconsistency
            if (zip == null && !fromFile && jar.exists() && !jar.delete()) {
              addGarbage(jar);
            }
          }
          newRec.jar = zip;

          brec.elements.addElement(newRec);
          // flash
          if (ramDir != null && !fromFile) {
            // Records the external root so the flushed file goes back there.
            if (brec.storageRoot != null) {
              flashManager.fileMap.put(jar, brec.storageRoot);
            }

            flashManager.flushFile(jar, newRec, false, newRec, -1);
          }
        } finally {
          // delete directories on error to avoid storage inconsistency
          if (newRec != null && newRec.jar == null) {
            // newRec.jar is still null only when a step above threw; the data directories and the
            // copied jar of this attempt are then removed so no half-created version remains.
            if (newRec.dataDir != null && newRec.dataDir.exists()) {
              delFiles(newRec.dataDir);
            }
            if (ramDir != null && !flatRAM && newRec.dataDirRam != null && newRec.dataDirRam.exists()) {
              delFiles(newRec.dataDirRam);
            }
            // delete the bundles repository for not from file bundles
            if (!fromFile) {
              if (jar != null && jar.exists() && !jar.delete()) {
                addGarbage(jar);
              }
            }
          }
        }
        return newRec;
      }
      ver++;
      buff.setLength(len);
    }
  }


  /**
   * Attempts to delete garbage.
   *
   * @return true if there is unremoved garbage
   */
  private boolean clearGarbage0() {
    // Deletes what it can, counting files already gone as removed. Only when the list shrank is
    // the stored string rebuilt, or removed when empty, and a save scheduled. Returns true while
    // garbage remains.
    if (garbage == null) {
      return false;
    }
    int size = garbage.size();
    // i advances only when the element stays, because a removal shifts the next one into slot i.
    for (int i = 0; i < garbage.size(); ) {
      File file = (File) garbage.elementAt(i);
      if (!file.exists() || file.delete()) {
        garbage.removeElementAt(i);
      } else {
        i++;
      }
    }
    if (size > garbage.size()) {
      garbageS = new StringBuffer();
      if (garbage.size() > 0) {
        for (int i = 0; i < garbage.size(); i++) {
          File f = (File) garbage.elementAt(i);
          garbageS.append(f.getAbsolutePath()).append('$');
        }
        props.put(GARBAGE, garbageS);
      } else {
        garbage = null;
        garbageS = null;
				props.remove(GARBAGE);
      }
      if (!grbnotsave) {
        Framework.events.addEventStorageProps(1);
      }
    }
    return garbage != null;
  }


  /**
   * Attemps to clear garbage.
   * @return strings representing files that could not be removed.
   */
  public String[] clearGarbage() {
    // Under the props lock, loads deferred garbage first, then retries deletion and returns the
    // paths still pending, or null when none remain or an error occurred.
    try {
      String[] grb = null;
      synchronized (props) {
        if (toInitGarbage) {
          initGarbage();
        }
        if (garbage != null && clearGarbage0()) {
          grb = new String[garbage.size()];
          for (int i = 0; i < garbage.size(); i++) {
            grb[i] = ((File) garbage.elementAt(i)).getAbsolutePath();
          }
        }
        return grb;
      }
    } catch (Throwable t) {
      if (FWLog.LVL >= 2) {
      	FWLog.instance.warning(0L, "Problems with clearing the garbage", t);

      }
      return null;
    }
  }


  /*
   * Gets file set aside for bundle.
   */
  public File getDataFile(String name, Object rec, short ver, boolean root) {
    // With root set the name is resolved against the bundle's storage root, or the main root for a
    // null record. Otherwise it is resolved inside the version's data directory, which is created
    // on demand; an empty name returns the directory itself.
    name = Util.fixFileSeparators(name);


    BundleRec brec = (BundleRec) rec;
    String dir0 = (brec != null ? (brec.storageRoot != null ?


      brec.storageRoot : StorageImpl.dir) : StorageImpl.dir);

    if (root) {
      return new File(dir0, name);
    }
    // A record without a bundle stands for the framework; on first use it gets version 1 with the
    // data directory <root>data/0.
    if (brec.b == null && brec.elements.size() == 0) {
      //Framework to System storage
      BundleVersionRec bvr = new BundleVersionRec(null, null, (short) 1, null, brec);
      File file;
      if (brec.dataDir == null) {
        brec.dataDir = file = new File(dir0,
                DATA_DIR + File.separator + 0);
      } else {
        file = brec.dataDir;
      }
      bvr.dataDir = file;
      if (!bvr.dataDir.mkdirs()) {
        if (skelmir) {
        mkdirs(bvr.dataDir);
      }
      }
      if (ramDir != null && !flatRAM) {
        bvr.dataDirRam = new File(ramDir,
                DATA_DIR + File.separator + 0);
      }
      brec.elements.addElement(bvr);
    }
    BundleVersionRec bvr = brec.getBundleVersionRec(ver);
    synchronized (rec) {
      if (!bvr.dataDir.exists() && !bvr.dataDir.mkdirs() && skelmir) {
        mkdirs(bvr.dataDir);
      }
    }
    if (name.length() == 0) {
      return bvr.dataDir;
    }
    return new File(bvr.dataDir, name);
  }


  /**
   * Gets the native library as file.
   */
  public String getNativeLibrary(String path, Object rec, boolean doInstall)
          throws IOException {

    // Returns the absolute path of a native library copied from the last version's archive into
    // its native directory, extracting it only when missing. Example: "/lib/x86/a.so" is looked up
    // as "lib/x86/a.so" and stored as "a.so". Returns null when the archive lacks it; a failed
    // copy removes the partial file.
    long time = FWLog.storage ? Time.getTick() : 0;
    if (FWLog.storage) {
      FWLog.instance.measure(NLS.fmt("[Storage] [BEGIN - get native library]: {0}", path), false);

    }

    try {
      BundleRec brec = (BundleRec) rec;
      BundleVersionRec bvr = brec.getLastBundleVersionRec();
      if (path.indexOf('/') == 0) {
        path = path.substring(1, path.length());
      }
      String fileName = path;
      if (!Util.fileSeparatorIsSlash) {
        fileName = path.replace('/', File.separatorChar);
      }
      int pos = fileName.lastIndexOf(File.separatorChar);
      if (pos != -1) {
        fileName = fileName.substring(pos + 1);
      }

      // Without a shared native directory each version gets data/native/<bid>/<ver>/.
      if (bvr.nativePart == null) {
        File nativepath = new File(
                nativeDir + File.separatorChar +
                brec.b.getBundleId() + File.separatorChar +
                bvr.ver + File.separatorChar);
        bvr.nativePart = createDir(nativepath);
      }
      File lib = new File(bvr.nativePart + fileName);
      if (!lib.exists()) {
        InputStream is = null;
        OutputStream fos = null;
        boolean ok = true;
        try {
          synchronized (brec) {
            // Looking for native library in current bundle classpath
            if (bvr.jar.isDir()) {
              try {
                if (!Util.fileSeparatorIsSlash) {
                  path = path.replace('/', File.separatorChar);
                }

                is = new FileInputStream(new StringBuffer().append(bvr.jar.file).append(
                        File.separator).append(path).toString());
              } catch (FileNotFoundException fnf) {
                if (FWLog.LVL >= 2) {
                FWLog.instance.warning(0L, "Problems with finding the jar", fnf);
              }
            }
            } else {
            PZipEntry entry = bvr.jar.getEntry(path);
            if (entry == null) {
              return null;
            }
            is = bvr.jar.getInputStream(entry);
            }
          }
          if (is == null) {
            return null;
          }
          long timeSave = FWLog.storage ? Time.getTick() : 0;
          try {
            fos = new FileOutputStream(lib);
            Util.saveFile(is, fos, false);

          } catch (IOException exc) {
            ok = false;
            throw exc;
          }
          if (FWLog.storage) {
            FWLog.instance.measure(NLS.fmt("[Storage] Saving file: {0} -> {1}", lib.getPath(), String.valueOf(Time.getTick() - timeSave)), false);

          }
        } finally {
          if (is != null) {
            try {
              is.close();
            } catch (Exception ignore) {
            }
          }
          if (fos != null) {
            try {
              fos.close();
            } catch (Exception ignore) {
            }
          }
          if (!ok) {
            if (!lib.delete()) {
              addGarbage(lib);
            }
          }
        }
      } else if (lib.isDirectory()) {
        // A directory already holding the library's name is an error.
        throw new IOException("File name in use");
      }
      return lib.getAbsolutePath();
    } finally {
      if (FWLog.storage) {
        FWLog.instance.measure(NLS.fmt("[Storage] [END - get native library]: {0} -> {1}", path, String.valueOf(Time.getTick() - time)), false);

      }
    }
  }


  /**
   * Deletes all files in a directory (recursively) and the directory itself.
   *
   * @param dir a directory to be deleted
   * @return true if files deleted succesfully.
   */
  private boolean delFiles(File dir) {


    return delFiles(dir, null);
  }


  public Object getRec(Bundle b) {
    return new BundleRec((BundleImpl) b);
  }


  private void delFiles(String dir, String prefix) {
    // Deletes only top-level entries of dir whose names start with prefix, without recursion; a
    // matching non-empty directory fails and is queued as garbage. A missing dir is ignored.
    String[] list = new File(dir).list();
    if (list != null) {
      for (int t = 0; t < list.length; t++) {
        if (!list[t].startsWith(prefix)) {
          continue;
        }
        File next = new File(dir, list[t]);
        if (!next.delete()) {
          addGarbage(next);
        }
      }
    }
  }


  /**
   * Deletes all files in a directory (recursively) and the directory itself.
   *
   * If any file cannot be deleted it is assumed that this means that it is accessed at the moment
   * and it is added to the garbage.
   *
   * @param dir a directory to be deleted
   * @return true if files deleted succesfully.
   */
  private boolean delFiles(File dir, String location) {
    long time;
    // Once one deletion fails, ok stays false and later files are not tried but queued as garbage,
    // followed by the directory itself. Example: with files a and b where a cannot be deleted, a,
    // b and the directory all end up in garbage.
    String[] files = dir.list();
    boolean ok = true;
    if (files != null) {
      for (int i = 0; i < files.length; i++) {
        File tmp = new File(dir, files[i]);
        if (tmp.isDirectory()) {
          ok = ok && delFiles(tmp, location);
        } else {
          time = FWLog.storage ? Time.getTick() : 0;


          ok = ok && tmp.delete();
          if (ok) {
            if (FWLog.storage) {
              FWLog.instance.measure(NLS.fmt("[Storage] Deleting file: {0} -> {1}", tmp.getPath(), String.valueOf(Time.getTick() - time)), false);

            }
          } else {
            addGarbage(tmp);
            if (FWLog.storage) {
              FWLog.instance.measure(NLS.fmt("[Storage] The file can not be deleted: {0} -> {1}", tmp.getPath(), String.valueOf(Time.getTick() - time)), false);

            }
          }
        }
      }
    }
    time = FWLog.storage ? Time.getTick() : 0;


    ok = ok && dir.delete();
    if (ok) {
      if (FWLog.storage) {
        FWLog.instance.measure(NLS.fmt("[Storage] Deleting file: {0} -> {1}", dir.getPath(), String.valueOf(Time.getTick() - time)), false);

      }
    } else {
      addGarbage(dir);
      if (FWLog.storage) {
        FWLog.instance.measure(NLS.fmt("[Storage] The file can not be deleted: {0} -> {1}", dir.getPath(), String.valueOf(Time.getTick() - time)), false);

      }
    }
    return ok;
  }


  private void delFile(File file) {
    // A failed delete queues the file only if it still exists, so a missing file is not recorded.
    long time = FWLog.storage ? Time.getTick() : 0;
    if (file.delete()) {
      if (FWLog.storage) {
        FWLog.instance.measure(NLS.fmt("[Storage] Deleting file: {0} -> {1}", file.getPath(), String.valueOf(Time.getTick() - time)), false);

      }
    } else {
      if (file.exists()) {
        addGarbage(file);
      }
      if (FWLog.storage) {
        FWLog.instance.measure(NLS.fmt("[Storage] The file can not be deleted: {0} -> {1}", file.getPath(), String.valueOf(Time.getTick() - time)), false);

      }
    }
  }


  private void delNatives(BundleVersionRec bvr) {
    // Deletes each extracted native library of the version, then removes its native directory and
    // each parent left empty, stopping at the first level that is not an empty directory. The
    // climb only runs when the version had native libraries.
    if (bvr.ap.nativeLibs != null) {
      Enumeration enumNativeLibs = bvr.ap.nativeLibs.elements();
      while (enumNativeLibs.hasMoreElements()) {
        String next = (String) enumNativeLibs.nextElement();
        deleteNativeFile(new File(next));
      }

      if (bvr.nativePart != null) {
        File f = new File(bvr.nativePart);
        String[] list = null;
        while (f.isDirectory() && ((list = f.list()) == null || list.length == 0)) {
          deleteNativeFile(f);
          f = f.getParentFile();

        }
      }
    }
  }


  private final void deleteNativeFile(File f) {
    long time = FWLog.storage ? Time.getTick() : 0;
    if (f.delete()) {
      if (FWLog.storage) {
        FWLog.instance.measure(NLS.fmt("[Storage] Deleting file: {0} -> {1}", f.getPath(), String.valueOf(Time.getTick() - time)), false);

      }
    } else {
      addGarbage(f);
      if (FWLog.storage) {
        FWLog.instance.measure(NLS.fmt("[Storage] The file can not be deleted: {0} -> {1}", f.getPath(), String.valueOf(Time.getTick() - time)), false);

      }
    }
  }


  public boolean getNativeFlag() {
    return nativeFlag;
  }


  /**
   * Adds a file to the storage garbage.
   */
  public void addGarbage(File file) {
    // Under the props lock: loads deferred garbage, skips duplicates and appends the path to the
    // stored '$'-separated list. Once more than 20 files are pending and clearStorageGarbage is
    // set, it tries to delete them all instead of only recording the new one.
    synchronized (props) {
      try {
        if (toInitGarbage) {
          initGarbage();
        }
        if (garbage == null) {
          garbage = new Vector(5, 5);
          garbageS = new StringBuffer();
          props.put(GARBAGE, garbageS);
        } else if (garbage.contains(file)) {
          return;
        }
        garbage.addElement(file);
        if (garbage.size() > 20 && Framework.clearStorageGarbage) {
          clearGarbage0();
        } else {
          garbageS.append(file.getAbsolutePath()).append('$');
          props.put(GARBAGE, garbageS.toString());
          if (!grbnotsave) {
            Framework.events.addEventStorageProps(1);
          }
        }
      } catch (Throwable t) {
        if (FWLog.LVL >= 1) {
        	FWLog.instance.error(0L, "Error while adding garbage", t);

        }
        }
      }
    }


  /*-------------------- Private Methods */
  /**
   * Copies the contents of the source folder into the destination folder.
   *
   * @param source source folder
   * @param dest destination folder
   */
  private static void move(File source, File dest)
          throws IOException {
    // Recurses into sub-directories and leaves the source in place; source must be an existing
    // directory, which callers check first.
    String[] sourceList = source.list();
    for (int i = 0; i < sourceList.length; i++) {
      File tmp = new File(source,
              sourceList[i]);
      if (tmp.isFile()) {
        InputStream is = new FileInputStream(tmp);
        OutputStream os = new FileOutputStream(dest.getPath() + File.separator + sourceList[i]);
        Util.saveFile(is, os);
      } else if (tmp.isDirectory()) {
        File tmpDir = new File(dest, sourceList[i]);
        tmpDir.mkdir();
        move(tmp, tmpDir);
      }
    }
  }




  private void addStorageRoot(String storageRoot) {
    // The first bundle of a root sets its count to 1 and later ones raise it; permanent roots stay
    // at -1. The mount time is refreshed on every call.
    if (storageRoot == null) {
      return;
    }
    storageRootMounts.put(storageRoot, System.currentTimeMillis());
    boolean rootLogged = false;
    for (int i = 0; i < storageRoots.keys.length; i++) {
      if (storageRoot.equals(storageRoots.keys[i])) {
        rootLogged = true;
        break;
      }
    }
    if (rootLogged) {
      int bundlesInStorage = storageRoots.get(storageRoot);
      if (bundlesInStorage != -1) {
        storageRoots.put(storageRoot, bundlesInStorage + 1);
      }
    } else {
      storageRoots.put(storageRoot, 1);
    }
  }

  private void deleteStorageRoot(String storageRoot) {
    // When the count reaches 0, the root, its mount time and its exclusive permission are dropped.
    // Example: a count of 2 becomes 1 and is kept; a count of 1 removes the root.
    if (storageRoot == null) {
      return;
    }


    boolean rootLogged = false;
    for (int i = 0; i < storageRoots.keys.length; i++) {
      if (storageRoot.equals(storageRoots.keys[i])) {
        rootLogged = true;
        break;
      }
    }
    if (rootLogged) {
      int bundlesInStorage = storageRoots.get(storageRoot);
      if (bundlesInStorage != -1) {
        if (--bundlesInStorage <= 0) {
          storageRoots.remove(storageRoot);
          storageRootMounts.remove(storageRoot);

          PPermissions.deleteExclusivePermission(storageRoot);
        } else {
          storageRoots.put(storageRoot, bundlesInStorage);
        }
      }
    }


  }



  /**
   * Extracts a zip file to the storage root and deletes the file. (used only for complete restore).
   *
   * @param url the url to the zip file
   */
  private void extract(String url)
          throws IOException {
    // Restores the storage from a zip: top-level entries of the root are deleted (non-empty
    // directories are queued as garbage), the archive is downloaded to temp.zip, each entry is
    // written under dir, and temp.zip is deleted. Entries whose canonical path falls outside the
    // root are skipped.
    if (url != null) {
      String[] list;
      if ((list = new File(dir).list()) != null) {
        for (int t = 0; t < list.length; t++) {
          File f = new File(dir, list[t]);
          if (!f.delete()) {
            addGarbage(f);
          }
        }
      }



      InputStream i = Util.openURL(url);
      long time = FWLog.storage ? Time.getTick() : 0;
      File temp = new File(dir, "temp.zip");
      OutputStream tempOS = new FileOutputStream(temp);
      Util.saveFile(i, tempOS);
      if (FWLog.storage) {
        FWLog.instance.measure(NLS.fmt("[Storage] Saving file: {0} -> {1}", temp.getPath(), String.valueOf(Time.getTick() - time)), false);

      }
      ZipFile all = new ZipFile(temp);
      Enumeration enumZip = all.entries();
      while (enumZip.hasMoreElements()) {
        ZipEntry next = (ZipEntry) enumZip.nextElement();
        if (next == null) {
          continue;
        }
        String fullPath = next.getName();
        if (!Util.fileSeparatorIsSlash) {
          fullPath = fullPath.replace('/', File.separatorChar);
        }
        if (!next.isDirectory()) {
          if (!isUnderStorageDir(new File(dir + fullPath))) {
            continue;
          }
          InputStream is = all.getInputStream(next);
          if (is == null) {
            continue;
          }
          // Parent directories of a file entry are created first, since the zip need not contain
          // directory entries for them.
          int index = fullPath.lastIndexOf(File.separatorChar);
          if (index != -1) {
            File rootDir = new File(dir, fullPath.substring(0, index));
            if (!rootDir.exists() && !rootDir.mkdirs() && skelmir) {
              mkdirs(rootDir);
            }
          }
          time = FWLog.storage ? Time.getTick() : 0;
          OutputStream os = new FileOutputStream(dir + fullPath);
          Util.saveFile(is, os);
          if (FWLog.storage) {
            FWLog.instance.measure(NLS.fmt("[Storage] Saving file: {0} {1} -> {2}",
					dir, fullPath, String.valueOf(Time.getTick() - time)), false);
          }
          continue;
        }
        File f = new File(dir, fullPath);
        if (!isUnderStorageDir(f)) {
          continue;
        }
        if (!f.exists() && !f.mkdirs() && skelmir) {
          mkdirs(f);
        }

      }
      all.close();

      temp.delete();
    }
  }


  /**
   * Checks whether the file resolves to a location inside the storage root.
   */
  private static boolean isUnderStorageDir(File f)
          throws IOException {
    // The separator is appended so the root itself also passes, since dir ends with one.
    String path = f.getCanonicalPath();
    if (path.charAt(path.length() - 1) != File.separatorChar) {
      path += File.separatorChar;
    }
    return path.startsWith(dir);
  }



  /**
   * @param type one of the props types
   * @return The properties connected with this propsType
   */
  public XProperties getProperties(int type) {
    // Same codes as time(): 1 bundle records, 2 start levels, 4 permissions, which are null when
    // security is off.
    switch (type) {
      case 1:
        return props;

      case 2:
        return startLevelsProps;

      case 4:
        return pprops;

      default:
        return null;
    }
  }


  /**
   * @return the storage timeout
   */
  public long getTimeout() {
    return storeTime;
  }

  //a storage dir
  private static final String DATA_DIR = "data";
  //a storage dir
  private static final String BUNDLES_DIR = "bundles";
  //a storage dir
  private static final String NATIVE_DIR = "native";
  /**
   * Delay in milliseconds returned by getTimeout, default 3000, overridable by
   * mbs.storage.storeTime; an unparsable value keeps the default.
   */
  static long storeTime = 3000;

  static {
    String stime = Framework.sysprops.getProperty("mbs.storage.storeTime");
    if (stime != null) {
      try {
        storeTime = Long.parseLong(stime);
      } catch (NumberFormatException nfe) {
        if (FWLog.LVL >= 2) {
        FWLog.instance.warning(0L, "Problems with parsing", nfe);

      }
      }
    }
  }

  /**
   * Records persisted in f.st: "bid<id>" location entries, the next bid, "native", "troot", the
   * mount times and the garbage list.
   */
  private XProperties props = new XProperties();
  /**
   * Start levels persisted in sl.st, keyed by the same bid keys as props.
   */
  private XProperties startLevelsProps = new XProperties();

    //******************* Location Block

  private static char[] getJarName(String a, int prevLen) {
    int index = a.lastIndexOf('/');
    int index2 = a.lastIndexOf('\\');
    index = index2 > index ? index2 : index;
    int len = a.length() - ++index;
    if (max_symbols != -1 && len > max_symbols - prevLen) {
      len = max_symbols - prevLen;
    }
    char[] s = new char[len];
    a.getChars(index, index + len, s, 0);
    for (int i = 0; i < len; i++) {
      for (int j = 0; j < forbidden.length; j++) {
        if (s[i] == forbidden[j]) {
          s[i] = DELIMITER;
          break;
        }
      }
    }
    return s;
  }


  /**
   * Open handle on data/.lock from the constructor until close.
   */
  private RandomAccessFile raf = null; // lock

    //Condition permission admin and resource manager
  static File deleteZip(PZipFile f) {

    // Closes the zip and deletes its file; returns null on success, or the file when it could not
    // be removed.
    File toDelete = new File(f.getName());

    f.close();

    boolean deleted = toDelete.delete();
    if (deleted) {
      return null;
    }
    return toDelete;
  }


  private final static String getStateFilename(int type) {
    // Type 8 maps to condperms and 64 to resman; the files are data/<name>.st with a .st1 backup.
    switch (type) {
      case 8:
        return "condperms";

      case 64:
        return "resman";

      default:
        return null;
    }
  }


  public boolean deleteStateFiles(int type) {
    // Both deletions are always attempted; true only when both files were deleted.
    String filename = getStateFilename(type);
    String tmpS = dir.concat(DATA_DIR).concat(File.separator);
    boolean res = new File(tmpS.concat(filename + ".st")).delete();
    boolean res1 = new File(tmpS.concat(filename + ".st1")).delete();
    return res && res1;
  }


  public InputStream getStateFileInputStream(int type, boolean backup)
          throws Exception {

    String filename = getStateFilename(type);
    String tmpS = dir.concat(DATA_DIR).concat(File.separator);
    File tmp = new File(tmpS.concat(filename + (backup ? ".st1" : ".st")));
    return tmp.exists() ? new FileInputStream(tmp) : null;
  }


  public OutputStream getStateFileOutputStream(int type)
          throws Exception {

    // Rotates like saveState before returning a fresh stream on the main file; the caller must
    // close it.
    String filename = getStateFilename(type);
    String tmp = dir.concat(DATA_DIR).concat(File.separator);
    File file = new File(tmp.concat(filename + ".st"));
    File file_bak = new File(tmp.concat(filename + ".st1"));
    if (file_bak.exists()) {
      file_bak.delete();
    }
    if (file.exists()) {
      if (!useRename) {
        renameTo(file, file_bak);
      } else {
        file.renameTo(file_bak);

      }
    }
    return new FileOutputStream(file);
  }


  public File getDataDir() {
    return f_dataDir;
  }
  //----------------- Additional block



  public String[] getStorageRoots() {
    // The array size relies on size() matching the number of non-null keys in the hash's key
    // array.
    String res[] = new String[storageRoots.size()];
    for (int i = 0, j = 0; i < storageRoots.keys.length; i++) {
      if (storageRoots.keys[i] != null) {
        res[j++] = (String) storageRoots.keys[i];
      }
    }
    return res;
  }


  static final String getCanonicalPath(File file) {
    // Falls back to the absolute path when canonicalization fails.
    try {
      return file.getCanonicalPath();
    } catch (IOException e) {
      return file.getAbsolutePath();
    }
  }


  public long getLastMountTime(String storageRoot) {
    // Normalized as in dirStateChanged so the key matches the root strings stored by
    // addStorageRoot, which end in a separator.
    storageRoot = getCanonicalPath(new File(Util.fixFileSeparators(storageRoot)));
    if (!skelmir || storageRoot.charAt(storageRoot.length() - 1) != File.separatorChar) {
      storageRoot += File.separator;
    }
    return storageRootMounts.get(storageRoot);
  }


  public boolean isBundleInStorageRoot(Object bundleRec, String storageRoot) {
    // A bundle in the main storage reports dir; the comparison is exact, so the argument needs the
    // same canonical form with a trailing separator.
    String root = ((BundleRec) bundleRec).storageRoot;
    if (root == null) {
      root = dir;
    }
    return root.equals(storageRoot);
  }


  public void initFilePerms(Object rec, Vector v1) {
    // With security on, stores the bundle's data directory paths for file permissions: index 0 is
    // the directory and index 1 the same path followed by a separator and "-". With a non-flat RAM
    // root, indexes 2 and 3 hold the RAM counterparts. Without keepDF the last version is part of
    // the path, e.g. "/s/data/5/2".
    BundleRec brec = (BundleRec) rec;
    if (rec != null) {
      try {
        if (Framework.useSecurity) {
          BundleVersionRec curr = brec.getLastBundleVersionRec();
          int j = 2;
          if (ramDir != null && !flatRAM) {
            j += 2;
          }
          FwImplAccess.setFperms((brec.b), new String[j]);
          StringBuffer location = new StringBuffer(100);
          if (brec.storageRoot == null) {
            location.append(dataDir);
          } else {
            location.append(brec.storageRoot).append(DATA_DIR).append(File.separator);
          }
          location.append(brec.b.getBundleId());
          if (!Framework.keepDF) {
            location.append(File.separator).append(curr.ver);
          }
          FwImplAccess.setFperms(brec.b, 0, location.toString());
          FwImplAccess.setFperms(brec.b, 1, new StringBuffer().append(
                  FwImplAccess.getFperms(brec.b)[0]).append(File.separator).append("-").toString());

          if (ramDir != null && !flatRAM) {
            location.setLength(0);
            location.append(ramDataDir).append(brec.b.getBundleId());
            if (!Framework.keepDF) {
              location.append(File.separator).append(curr.ver);
            }
            FwImplAccess.setFperms(brec.b, 2, location.toString());
            FwImplAccess.setFperms(brec.b, 3, new StringBuffer().append(
                    FwImplAccess.getFperms(brec.b)[2]).append(File.separator).append("-").toString());
          }
        }
      } catch (Throwable tt) {
        if (FWLog.LVL >= 1) {
        	FWLog.instance.error(0L, "Error in initFilePerms method", tt);

        }
      }
    }
  }


  /**
   * Collects the stored bundles that don't match the boot ini bundles by order.
   */
  private boolean isStorageCleanRequired(Vector bundles) throws Exception {
    // Compares f.st's boot bundles, ordered by id, with the boot ini list position by position and
    // collects every stored location that differs. Returns true if any differed or the boot ini
    // lists more bundles. Example: boot ini [A,B,C] and stored [A,C] give true with [C].
    Vector bootIni = bundlesFromBootini();
    String[] orderedUrls = getFstUrls(false);
    if (orderedUrls == null) {
      return false;
    }
    for (int i = 0; i < orderedUrls.length; i++) {
      if (i >= bundlesFromBootini().size() || !orderedUrls[i].equals(bundlesFromBootini().get(i))) {
        bundles.add(orderedUrls[i]);
      }
    }
    return bundles.size() > 0 || bootIni.size() > orderedUrls.length;
  }


  private boolean isStorageCleanRequiredOld(Vector bundles) throws Exception {
    // Walks both lists in order, skipping stored locations until the current boot ini location is
    // found; skipped and trailing stored ones go into bundles. Returns true for a full clean when
    // the boot ini lists more bundles or the stored list runs out with boot ini entries left.
    // Example: boot ini [A,B] and stored [A,X,B,Y] give false with [X,Y].
    Vector bootIni = bundlesFromBootini();
    String[] orderedUrls = getFstUrls(true);
    if (orderedUrls == null) {
      return false;
    }
    if (bootIni.size() > orderedUrls.length) {
      return true;
    }
    int fstIndex = 0;
    for (int i = 0; i < bootIni.size(); i++) {
      if (fstIndex >= orderedUrls.length) {
        return true;
      }
      String fromBIni = (String) bootIni.elementAt(i);
      if (!fromBIni.equals(orderedUrls[fstIndex])) {
        bundles.addElement(orderedUrls[fstIndex]);
        fstIndex++;
        if (fstIndex >= orderedUrls.length) {
          return true;
        }
        for (int j = fstIndex; j < orderedUrls.length; j++) {
          fstIndex = j + 1;
          if (fromBIni.equals(orderedUrls[j])) {
            break;
          }
          bundles.addElement(orderedUrls[j]);
        }
      } else {
        fstIndex++;
      }
    }
    for (; fstIndex < orderedUrls.length; fstIndex++) {
      bundles.add(orderedUrls[fstIndex]);
    }
    return false;
  }


  /**
   * Reads the locations of the bundles listed in the boot ini files.
   */
  private Vector bundlesFromBootini() {
    // mbs.boot.bootfile may list several files separated by ';', default boot.ini; each is parsed
    // for main, section and bundle elements and every bundle name is converted with
    // BootImpl.getBundleLocation. Empty names are skipped and a failing file is logged.
    Vector res = new Vector();
    String prsName = Framework.sysprops.getProperty("mbs.boot.bootfile", "boot.ini");
    int start = 0;
    int end = 0;
    int length = prsName.length();
    while (end < length) {
      end = prsName.indexOf(';', start);
      if (end < 0) {
        end = length;
      }
      if (end != start) {
        String name = prsName.substring(start, end).trim();
        if (name.length() > 0) {
          try {
            InputStream is = BootImpl.loadStream(name);
            if (is != null) {
              String xmlContents = BootImpl.extractString(BootImpl.readBootINI(is), "main");
              while (xmlContents.length() > 0) {
                String section = BootImpl.extractString(xmlContents, "section");
                if (section == null || section.length() == 0) {
                  break;
                }
                for (String bundle = BootImpl.extractString(section, "bundle"); bundle != null
                        && bundle.length() > 0; bundle = BootImpl.extractString(section, "bundle")) {
                  String url = BootImpl.extractString(bundle, "name");
                  if (url != null && url.length() > 0) {
                    res.addElement(BootImpl.getBundleLocation(url, null));
                  }
                  int sec = BootImpl.closeIndexOf(section, "bundle");
                  if (sec == -1 || sec + 8 == section.length()) {
                    break;
                  }
                  section = BootImpl.substring(section, sec + 8, section.length());
                }
                int index = BootImpl.closeIndexOf(xmlContents, "section");
                if (index == -1 || index + 9 == xmlContents.length()) {
                  break;
                }
                xmlContents = BootImpl.substring(xmlContents, index + 9, xmlContents.length());
              }
            }
          } catch (Exception e) {
            if (FWLog.LVL >= 1) {
              FWLog.instance.error(0L, NLS.fmt("Error processing boot ini file: {0}", name), e);
            }
          }
        }
        start = end + 1;
        continue;
      }
      if (++start >= length) {
        break;
      }
    }
    return res;
  }


  /**
   * Gets the locations of the boot bundles from f.st ordered by bundle id.
   */
  private String[] getFstUrls(boolean oldVersion) throws IOException {
    // The last boot bundle id comes from data/0/binicnt in the old mode, or from mbs.boot.nextbid
    // minus one, which must be positive.
    long lastBootBid = -1;
    if (oldVersion) {
      lastBootBid = readLastBoodBid();
      if (lastBootBid == -1) {
        return null;
      }
    } else {
      String bidS = Framework.sysprops.getProperty("mbs.boot.nextbid");
      lastBootBid = -1;
      if (bidS != null) {
        try {
          lastBootBid = Long.parseLong(bidS) - 1;
        } catch (NumberFormatException nfe) {
        }
      }
      if (lastBootBid <= 0) {
        throw new RuntimeException(NLS.fmt("Invalid value for property mbs.boot.nextbid: {0}", bidS));
      }
    }
    String tmp = dir.concat(DATA_DIR).concat(File.separator);
    File[] fst = new File[] {new File(tmp.concat("f.st")), new File(tmp.concat("f.st1"))};
    int min = 3;
    // Loads f.st into props, the same set the rest of the storage uses.
    if (!loadProperties(fst, props, min)) {
      surfaceLookup();
    }
    Enumeration enumStFile = props.keys();
    Hashtable bidToLoc = new Hashtable();
    // bids is sized for all entries; unused slots stay 0, come first after the ascending sort and
    // are skipped.
    long[] bids = new long[props.size()];
    min = 0;
    while (enumStFile.hasMoreElements()) {
      Object obj = enumStFile.nextElement();
      if (!(obj instanceof Key)) {
        continue;
      }
      Key element = (Key) obj;
      long bid = -1;
      if (!element.s.startsWith("bid")) {
        continue;
      }
      bid = Long.parseLong(element.s.substring(3));
      if (bid <= lastBootBid) {
        bids[min++] = bid;
      }
      byte[] locationBytes = (byte[]) props.get0(element);
      String url = null;
      int pos = 0;
      for (int i = locationBytes.length - 1; i > 1; i--) {
        if (locationBytes[i] == '#') {
          // Steps back over '#' and the state byte, per the layout writeInt keeps, before reading
          // the location.
          i -= 2;
          StringBuffer urlBuff = new StringBuffer(i);
          pos = BundlesManager.getLocation(urlBuff, locationBytes, 0, i);
          if (pos == -1) {
            FWLog.instance.error(0L, NLS.fmt("Bad location format: {0}", new String(locationBytes)), null);
            return null;
          }
          url = urlBuff.toString();
          bidToLoc.put(new Long(bid), url);
          break;
        }
      }
      if (url == null || url.length() == 0) {
        FWLog.instance.error(0L, NLS.fmt("Failed to read URL from f.st line {0}", new String(locationBytes)), null);
      }
    }
    sort(bids);
    String[] orderedUrls = new String[min];
    min = 0;
    for (int i = 0; i < bids.length; i++) {
      if (bids[i] != 0) {
        orderedUrls[min++] = (String) bidToLoc.get(new Long(bids[i]));
      }
    }
    return orderedUrls;
  }


  private int readLastBoodBid() {
    // A single byte is read, so the count is 0 to 255; an empty or missing file gives -1.
    int lastBootBid = -1;
    File f = new File(dir.concat(DATA_DIR).concat(File.separator).concat("0").concat(File.separator).concat("binicnt"));
    if (f.isFile()) {
      InputStream in = null;
      try {
        in = new FileInputStream(f);
        lastBootBid = in.read();
      } catch (IOException ioe) {
        FWLog.instance.error(0L, "Failed to read boot.ini bundles count", ioe);
        return -1;
      } finally {
        if (in != null) {
          try {
            in.close();
          } catch (IOException ioe) {
          }
        }
      }
    }
    return lastBootBid;
  }


  /**
   * Selection sort in ascending order, in place.
   */
  private void sort(long[] a) {
    for (int i = 0; i < a.length; i++) {
      int iMin = i;
      for (int j = i + 1; j < a.length; j++) {
        if (a[iMin] > a[j]) {
          iMin = j;
        }
      }
      long temp = a[i];
      a[i] = a[iMin];
      a[iMin] = temp;
    }
  }


  //------------------ Constants Block
  private static final Object RELATIVE_PATH = new Object();
  /**
   * Markers for lookForFileInAdditionalCP, compared by identity: absolute dirs are used as given,
   * relative ones are resolved under the bundle root.
   */
  private static final Object ABSOLUTE_PATH  = new Object();

  /**
   * Additional class path dirs read from the properties file given by osgi.dev:
   * the key "*" holds dirs common to all bundles, a bundle symbolic name holds
   * dirs for that bundle (comma or space separated).
   */
  private static Properties bundlesAdditionalCp = null;
  /**
   * Dirs from the "*" entry, searched for every bundle after its own dirs.
   */
  private static Hashtable commonCompileDirs = null;
  static {
    initCompileDirs();
  }

  private static void initCompileDirs() {
    // osgi.dev is first tried as the URL of a properties file; if it is not a valid URL, its value
    // itself is taken as the common dir list. Read errors leave the tables as they are.
    String prop = Framework.sysprops.getProperty("osgi.dev");
    if (prop != null) {
      try {
        URL aUrl = new URL(prop);
        InputStream is = aUrl.openStream();
        bundlesAdditionalCp = new Properties();
        bundlesAdditionalCp.load(is);
        prop = bundlesAdditionalCp.getProperty("*");
        if (prop != null) {
          commonCompileDirs = new Hashtable();
          initCommonCompileDir(prop, commonCompileDirs);
        }
      } catch (MalformedURLException mue) {
        if (prop != null) {
          commonCompileDirs = new Hashtable();
          initCommonCompileDir(prop, commonCompileDirs);
        }
      } catch (IOException ioe) {
      }
    }
  }


  private static void initCommonCompileDir(String list, Hashtable compileDirs) {
    if (compileDirs == null) {
      return;
    }
    // Splits on commas and spaces; each path is marked absolute or relative once, by
    // File.isAbsolute at load time.
    StringTokenizer st = new StringTokenizer(list, ", ");
    String path = null;
    File f = null;
    while (st.hasMoreTokens()) {
      path = st.nextToken();
      f = new File(path);
      compileDirs.put(path, f.isAbsolute() ? ABSOLUTE_PATH : RELATIVE_PATH);
    }
  }


  //----------------- Variables Block
  private boolean onWinMobile = false;

  /**
   * When set, directory creation also runs the manual mkdirs fallback, and createDir adds a
   * separator only when missing.
   */
  final static boolean skelmir = Framework.getBoolean("mbs.storage.skelmir");

  //---Native Code Names
  private static Key nativeK = new Key(NATIVE_DIR, NATIVE_DIR.getBytes());


  /**
   * Key in props for the '$'-separated root and time list written by storeMountTime.
   */
  public final static Key MOUNT_TIME = new Key("lastMount", "lastMount".getBytes());

  /**
   * Relative to the working directory, as both files are created without a parent.
   */
  private final static File RESTART_SET = new File("restart.set");
  private final static File BOOTCP_SET  = new File("bootcp.set");

  //------------- Constants Block

  public static final Key GARBAGE = new Key("garbage", new byte[] {'g', 'a', 'r', 'b', 'a', 'g', 'e'});

  static Object lock = new Object();

}
