/*
 * Keeps the registry of installed bundles, keyed by bundle id, and rebuilds it at startup from
 * persisted state entries whose keys begin with "bid". It also installs new bundles and drives
 * start and stop through the start level service. While a transaction is active, lookups and
 * installs use a per-transaction copy of the registry. Commit moves installed bundles into the
 * main registry, sends their events and starts them; rollback removes their archives. loadBundles
 * must run before startBundles, because it fills toStart, compatibleMode and destLevel and
 * registers the start level service. The manager's own monitor guards the registry, the
 * transactions map and inInstall, and installers of the same location wait on it.
 */
package com.zalnoren.mbs.impl.framework;

import com.zalnoren.mbs.impl.framework.module.resman.ResManAccess;
import com.zalnoren.mbs.services.transaction.TransactionContext;
import com.zalnoren.mbs.services.transaction.TransactionResource;
import com.zalnoren.util.hash.HashLongObjNS;
import com.zalnoren.util.hash.Key;
import com.zalnoren.util.hash.XProperties;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;

import java.io.InputStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkEvent;

/**
 * This class is responsible for loading/starting and stopping/unloading bundles.
 * 
 */
public final class BundlesManager implements TransactionResource {
	
  /*
   * Internals
   */
	
  static boolean useWatchdog = true;
  
  /**
   * Set by the constructor: "main" when the watchdog is disabled, otherwise the start/stop thread
   * name.
   */
  static String threadName = "FW Start/Stop";
  
  /**
   * When true, load and start errors are also reported as faults through Framework.fm; the
   * constructor only sets it when Framework.fm is non-null.
   */
  static boolean faultsInLoad;
  
  /*
   * End of Internals
   */
  
  // locations of bundles that are uninstalled while loading
  public static Vector/*<String>*/ bundlesToUninstall;
  
  /**
   * The registry of installed bundles
   */
  public HashLongObjNS       bundles = new HashLongObjNS(30);
  
  /**
   * Map for each FW transaction
   */
  
  Hashtable/*<TransactionContext,HashLongObjNS>*/ transactions; // instantiation on demand
  
  /**
   * The BID assigned to the next installed bundle
   */
  public long                nextBid    = 1;

  /**
   * Must be set before loadBundles, which sizes toStart from it and reads the encoded location
   * records and the nextBid entry from it; inside that loop a local int named state shadows this
   * field.
   */
  protected XProperties state  = null;
  /**
   * Holds the next bundle id as a decimal string; if this entry is absent, loadBundles treats the
   * storage as fresh and restores nothing.
   */
  public Key           nextBidK = new Key("nextBid", new byte[]{110, 101, 120, 116, 66, 105, 100});
  
  /**
   * Indicates if to reload bid and files from system properties
   */
  public boolean             reloadBootIni = false;
    
  /**
   * Created by the first addFilter and set back to null when removeFilters drops the whole list.
   */
  Vector/*<LDAPSearch>*/                    lazyFilters;
  
  /**
   * Set true at the end of both the fresh-state and the normal path of loadBundles.
   */
  static boolean clearZombiesFlag = false;

  /**
   * This and bundleTotalStartTime accumulate tick differences only while measurement logging is
   * on.
   */
  static long bundleRelatedOffset = 0;
  static long bundleTotalStartTime = 0;

  /**
   * True only when destLevel is 1, the initial bundle start level is 1 and no per-bundle start
   * levels are stored; startBundles then starts toStart directly instead of going through the
   * start level service.
   */
  private boolean compatibleMode;
  /**
   * Target start level after loading: 5 unless the "mbs.startlevel" property parses as an int.
   */
  protected int destLevel;
  
  /**
   * Bundles whose persisted state has the 0x01 bit, kept in ascending bid order by insertBundle.
   */
  private Vector/*<BundleImpl>*/ toStart;
  
  /**
   * When Framework.osgi_tc_hacks is on and this is false, loadBundles reads no persisted bundle
   * records at all.
   */
  public static boolean loadBundles = true;
  
  /*
   * Tracks the bundles installed by this manager and not added to bundles till after resolve
   */
  private Vector/*<String>*/ inInstall = new Vector(2, 3);
  
  /**
   * Number of threads blocked in installBundle's wait(); notifyAll is only issued when it is above
   * zero.
   */
  int install_waiting;

  // mask applied to the transaction actions of a bundle on commit
  int trMask = -4;
  
  /**
   * The watchdog is disabled only when "mbs.watchdog" is exactly "false"; any other value or
   * absence keeps it on.
   */
  BundlesManager() {
    useWatchdog = !"false".equals(Framework.sysprops.getProperty("mbs.watchdog"));
    threadName = useWatchdog ? "FW Start/Stop" : "main"; 
    faultsInLoad = Framework.fm != null && Framework.getBoolean("mbs.fm.faultsInStartup");
  }
    
  /**
   * Synchronized on the manager so it does not race with removeFilters and matchLazy over the
   * shared list.
   */
  synchronized void addFilter(LDAPSearch f) {
    if (lazyFilters == null) {
      lazyFilters = new Vector/*<LDAPSearch>*/(5);
    }
    lazyFilters.addElement(f);
  }

  /**
   * If the given list has the same size as lazyFilters, the whole list is dropped to null without
   * comparing elements; otherwise each given filter is removed one by one. Example: 3 registered
   * and 1 passed removes that one; 2 registered and 2 passed clears everything. lazyFilters must
   * be non-null here, since size() is called on it.
   */
  synchronized void removeFilters(Vector/*<LDAPSearch>*/ filters) {
    LDAPSearch f = null;
    boolean remove = filters.size() != lazyFilters.size();
    for (int i = 0 ; i < filters.size(); i++) {
      f = (LDAPSearch)filters.elementAt(i);
      if (remove) {
        lazyFilters.removeElement(f);
      }
    }
    if (!remove) {
      lazyFilters = null;
    }
  }

  /**
   * Increments the parent count of every registered filter whose match0 accepts the given manifest
   * headers; does nothing when no filters are registered.
   */
  synchronized void matchLazy(Dictionary/*<String,String>*/ manifest) {
    if (lazyFilters != null) {
      for (int j = 0; j < lazyFilters.size(); j++) {
        LDAPSearch f = (LDAPSearch)lazyFilters.elementAt(j);
        if (f.match0(manifest, false)) {
          f.incParentCount();
        }
      }
    }
  }
  
  /**
   * For each of the bundle's own lazy filters, counts the registered bundles other than the
   * filter's owner whose header named by originAttr is present and either op is 16 or
   * compareString accepts it. blockstart is set on the root before counting. Returns the root's
   * checkMatched result, or false when the bundle has no lazy filters.
   */
  synchronized boolean matchLazy(BundleImpl bundle) {  
    Vector/*<LDAPSearch>*/ lazyFilters = bundle.lazyMfFilters;
    if (lazyFilters != null) {
      bundle.lazyMfRoot.blockstart = true;
      HashLongObjNS bundles = getAllBundles();
      bundles = getAllBundles();
           
      for (int j = 0; j < lazyFilters.size(); j++) {
        LDAPSearch f = (LDAPSearch)lazyFilters.elementAt(j);
        // Walks the raw hash slots, so empty slots appear as null values and are skipped.
        for (int i = 0; i < bundles.keys.length; i++) {
          BundleImpl b = (BundleImpl) bundles.values[i];
          if (b != null && f.bi != b) {
            String header = b.getHeader(f.originAttr);
            if (header != null && (f.op == 16 || f.compareString(f.op, header))) {
              f.incParentCount();
            }
          }
        }
      }
     
      return bundle.lazyMfRoot.checkMatched();
    }
   return false;
  }

  /**
   * Enforces the bundle count limit, where -1 means unlimited; the check comes before the
   * increment, so with limit 10 and count 10 the install fails and the count stays 10.
   */
  private void inc() throws BundleException   {
    if (Framework.bundleCountL != -1) {
      if (Framework.bundleCount >= Framework.bundleCountL) {
        throw new BundleException("The size of bundle objects has been reached!", BundleException.UNSPECIFIED);
      }
      Framework.bundleCount++;
    }
  }
  
  /**
   * Undoes inc, and only when a limit is set, so it stays symmetric with inc.
   */
  void dec() {
    if (Framework.bundleCountL != -1) {
      Framework.bundleCount--;
    }
  }
  
  
  /**
   * Returns the copy that belongs to the calling thread's current transaction once that
   * transaction has joined, otherwise the main registry; callers therefore see their own
   * uncommitted installs.
   */
  HashLongObjNS getAllBundles() {
    HashLongObjNS bundles = this.bundles;
    if (Framework.itm != null && transactions != null) {
      TransactionContext currentTrCtx = Framework.itm.getTransaction();
      if (currentTrCtx != null) {
         bundles = (HashLongObjNS)transactions.get(currentTrCtx);
         if (bundles == null) {
           bundles = this.bundles;
         } 
      }
    }
    return bundles;
  }
  
  /**
   * Returns null when there is no transaction manager or no current transaction, so the caller
   * proceeds non-transactionally.
   */
  TransactionContext getTransaction(BundleImpl bundle) {
    if (Framework.itm != null) {
      TransactionContext currentTr = Framework.itm.getTransaction();
      return currentTr == null ? null : join(bundle, currentTr);
    }
    return null;
  }
  
  /**
   * @return transaction context if joined or null to continue in non transactional mode
   */
  TransactionContext join(BundleImpl bundle, TransactionContext currentTr) {
    // Only a transaction with status 0 is joined; any other status returns null and the install
    // proceeds outside it.
    if (currentTr.getStatus() != 0) {
      return null;
    }

    synchronized (this) {
      if (transactions == null) {
        transactions = new java.util.Hashtable(5);
      }
      // On the first bundle for this context the manager registers itself as a resource, snapshots
      // the main registry and fires transactionStarted; later bundles in the same context reuse
      // that copy.
      HashLongObjNS bundles = (HashLongObjNS)transactions.get(currentTr);
      if (bundles == null) {
        currentTr.join(this);
        bundles = new HashLongObjNS(this.bundles);
        transactions.put(currentTr, bundles);
        Framework.events.transactionStarted(1);
      }

      // The bundle goes into the transaction's copy only; the main registry stays unchanged until
      // commit.
      bundles.put(bundle.bid, bundle);
    
    }
    return currentTr;
  }
  
  /**
   * @return 
   *    array of all installed bundles
   */
  public synchronized Bundle[] getBundles(boolean all) {
    // With all set, the array is one longer and slot 0 holds the system bundle; for example 3
    // installed bundles give a length-4 array.
    HashLongObjNS bundles = getAllBundles();
    int j = all ? 1 : 0;
    Bundle[] toReturn = new Bundle[bundles.size() + j];
    if (all) {
      toReturn[0] = Framework.systemBundle;
    }
    for (int i = 0 ; i < bundles.keys.length; i++) {
      BundleImpl bundle = (BundleImpl) bundles.values[i];
      if (bundle != null) {
        toReturn[j++] = bundle;
      }
    }
    return toReturn;
  }

  public Bundle[] getBundles() {
    return getBundles(true);
  }
  
  // ask events layer to do perform the entire cleanup
  void clearZombies() {
    // Queues a pooled event of type 8 so the events layer performs the cleanup on its own thread.
    EventEntry ee = (EventEntry)EventEntry.pool.getObject();
    ee.type = 8;
    Framework.events.addEvent(ee);
  }
  
  /**
   * Loads all registered framework bundles
   * 
   * @return true if bundles are loaded successfully
   * @throws BundleException
   */
  protected boolean loadBundles() throws BundleException {
    // Sets the context class loader of the calling thread, unless BundleImpl disables context
    // class loaders.
    if (!BundleImpl.disableContextClassLoader) {
      Thread.currentThread().setContextClassLoader(new ContextFinder());
    }
    
    long before = FWLog.measurements ? Time.getTick() : 0, after = 0;
    
    // The old toStart contents are discarded, and compatibleMode, destLevel and defaultLevel are
    // reset before each load.
    toStart = new Vector(state.size());
    compatibleMode = false;
    destLevel = 5;
    Framework.defaultLevel = true;
    try {
      String startLevelS = Framework.sysprops.getProperty("mbs.startlevel");
      if (startLevelS != null) {
       try {
        destLevel = Integer.parseInt(startLevelS);
        Framework.defaultLevel = false;
       } catch (Exception e) {
         if (FWLog.LVL >= 4 && (FWLog.bundles || FWLog.debugExceptions)) {
           FWLog.instance.debug(0, "Error parsing system property 'mbs.startlevel', using default start level 5", e);
         }
       }
      }

      // No nextBid entry means fresh storage: everything except the "native" and "troot" entries
      // is cleared, the start level service is registered at destLevel, and false is returned so
      // no bundles are restored.
      String nextBidS = (String) state.get(nextBidK);
      if (nextBidS == null) {
        Key nativeKey = new Key("native", new byte[]{110, 97, 116, 105, 118, 101});
        byte[] oldNativeB = (byte[]) state.get0(nativeKey);
        Key tRootKey = new Key("troot", new byte[]{116, 114, 111, 111, 116});
        byte[] oldTRoot = (byte[]) state.get0(tRootKey);
        state.clear();
        if (oldNativeB != null) {
          state.put(nativeKey, oldNativeB);
        }

        if (oldTRoot != null) {
          state.put(tRootKey, oldTRoot);
        }

        clearZombiesFlag = true;

        // register start level service
        registerStartLevel(destLevel);
        return false;
      }
      nextBid = Long.parseLong(nextBidS);
    } catch (Throwable t) {
			FWLog.instance.error(0, "Error loading bundles, restarting framework...", t);
			if (Framework.fm != null) {
				Framework.fm.fault(2,t.toString());
			}
			Framework.exit(0,"Error loading bundles, restarting framework...", t, true);
			throw new BundleException("Error loading bundles, restarting framework...", t);
		}
  		
    if (FWLog.measurements) {
    	after = Time.getTick();
    	FWLog.instance.measure(NLS.fmt("[Bundles] Init of Start Level took: {0}", String.valueOf(after - before)), false);
    }
    // Passing -1 leaves Framework.currentLevel untouched and builds the start level service with a
    // true flag.
    registerStartLevel(-1);
    compatibleMode = destLevel == 1 && Framework.startLevelService.bundleStartLevel == 1 &&
        Framework.startLevelService.props.size() == 0;
    // Highest bid restored so far, used after the loop to move nextBid past every restored bundle.
    long maxBid = -1;

    try {
      long fromWhile = after;
      Enumeration enumStFile = state.keys();
      // startpos[0] counts the bundles queued in toStart; it is an array so loadBundles_2 can
      // increment it.
      int[] startpos = {0};
      // Keys of records that failed to parse are collected here and removed from state only after
      // the enumeration ends.
      Vector/*<Key>*/ toRemove = null;
      if (FWLog.measurements) {
    	after = Time.getTick();
        FWLog.instance.measure(NLS.fmt("[Bundles] Preparation for loading bundles took: {0}", String.valueOf(after - fromWhile)), false);
      }
      if (FWLog.LVL >= 4 && FWLog.bundles) {
        FWLog.instance.debug(0, "[Bundles] [BEGIN - init all bundles]", null);
      }

      BundleImpl bundle = null;
      
      if (!Framework.osgi_tc_hacks || loadBundles) {
      while (enumStFile.hasMoreElements()) {
        if (FWLog.measurements || FWLog.intermediate_measurements) {
          before = Time.getTick();
        }
        Object obj = enumStFile.nextElement();
        if (!(obj instanceof Key)) {
          continue;
        }
        Key element = (Key) obj;
        long bid = -1;
        try {
          // Only "bid"-prefixed keys are bundle records, and the rest of the key is the decimal
          // id, so "bid12" gives bid 12.
          if (!element.s.startsWith("bid")) {
            continue;
          }

          bid = Long.parseLong(element.s.substring(3));
          // The record is parsed from its end: an optional '|' crc, then an optional ';' date,
          // then an optional ':' lastModified are cut off in that order. What remains is the
          // location, an optional tab and second location, a state digit and '#'. No separator
          // scan looks at indexes 0 or 1.
          byte[] locationBytes = (byte[]) state.get0(element);
          String url = null, fileName = null;
          int verIndex = -1;
          int arr_length = locationBytes.length;
          long date = -1;
          int state = 0;
          long crc = -1;
          for (int i = arr_length - 1; i > 1; i--) {
            if (locationBytes[i] == '|') {
              crc = longFromArray(locationBytes, i + 1, arr_length);
              arr_length = i;
              break;
            }
          }
          long lastModified = -1;
          for (int i = arr_length - 1; i > 1; i--) {
            if (locationBytes[i] == ';') {
              date = longFromArray(locationBytes, i + 1, arr_length);
              arr_length = i;
              break;
            }
          }

          int tmpIndex = arr_length;
          for (int i = arr_length - 1; i > 1; i--) {
            if (locationBytes[i] == ':') {
              lastModified = longFromArray(locationBytes, i + 1, arr_length);
              arr_length = i;
              break;
            }
          }
          // Without a ':' field the length found after the ';' cut is restored.
          if (lastModified == -1) {
            arr_length = tmpIndex;
          }
          
          int pos = 0;
          String url2 = null;
          // Example "u1#v:5;7|9": crc 9, date 7, lastModified 5, then '#' at index 2 gives state 1
          // and getLocation decodes index 0, so url is "u" and there is no url2.
          for (int i = arr_length - 1; i > 1; i--) {
            if (locationBytes[i] == '#') {
              verIndex = i;
              state = locationBytes[i - 1] - '0';
              i -= 2;
              StringBuffer urlBuff = new StringBuffer(i);
              pos = getLocation(urlBuff, locationBytes, 0, i);
              if (pos == -1) {
                throw new BundleException(NLS.fmt("Bad location format: {0}", new String(locationBytes)), BundleException.UNSPECIFIED);
              }
              url = urlBuff.toString();
              if (pos < i) {
                // pos points at the tab, so ++pos starts the second location after it; that part
                // must run exactly to i and be non-empty.
                StringBuffer urlBuff2 = new StringBuffer(i - (++pos)); // pos is pointing to \t
                pos = getLocation(urlBuff2, locationBytes, pos, i);
                if (pos != i || urlBuff2.length() == 0) {
                  throw new BundleException(NLS.fmt("Bad location format: {0}", new String(locationBytes)), BundleException.UNSPECIFIED);
                }
                url2 = urlBuff2.toString();
              }
              break;
            }
          }
          if (url == null || url.length() == 0) {
            throw new BundleException(NLS.fmt("Bad location format: {0}", new String(locationBytes)), BundleException.UNSPECIFIED);
          }
          if (FWLog.measurements || FWLog.intermediate_measurements) {
            FWLog.instance.measure(NLS.fmt("[Bundles] [BEGIN - creating BundleImpl]: {0}", url), false);
          }
          // State digit bits: 0x01 start (used in loadBundles_2), 0x02 from file, 0x04 outside
          // main storage, 0x08 symbolic name set, 0x10 second location is the file name, 0x40 not
          // resolvable.
          boolean fromFile = (state & 0x02) != 0;
          boolean inMainStorage = (state & 0x04) == 0;
          boolean isSymbolicNameSet = (state & 0x08) != 0;
          boolean resolvable = (state & 0x40) == 0;
          String storageRoot = null;
          
          // For symbolic-name records the storage root is the location up to its last '/'; a
          // location without '/' is rejected, and a '/' at index 0 leaves the root null.
          if (isSymbolicNameSet) {
            tmpIndex = url.lastIndexOf('/');
            if (tmpIndex == -1) {
              throw new BundleException(NLS.fmt("Bad location format: {0}", url), BundleException.UNSPECIFIED);
            }
            if (tmpIndex > 0) {
              storageRoot = url.substring(0, tmpIndex);
            }
          } else if (!fromFile && !inMainStorage) {
            storageRoot = url2;
          }
          
          if ((state & 0x10) != 0) {
            fileName = url2;
          }

          try {
            // An object already held by the start level service or by the framework registry is
            // re-initialised in place; otherwise a new BundleImpl is created.
            bundle = ((BundleImpl) Framework.startLevelService.bundles.get(bid));
            if (bundle == null) {
              bundle = (BundleImpl) Framework.bundles.bundles.get(bid);
            }
            
            if (bundle != null) {
              bundle.init(null, url, fileName, fromFile, inMainStorage, storageRoot, isSymbolicNameSet, element, locationBytes, verIndex, date, lastModified, crc, resolvable, null);
            } else {
              bundle = new BundleImpl(bid, null, url, fileName, fromFile, inMainStorage, storageRoot, isSymbolicNameSet, element, locationBytes, verIndex, date, lastModified, crc, resolvable, null);
            }
            // Locations listed in bundlesToUninstall are uninstalled here and never enter the
            // registry.
            if (bundlesToUninstall != null && bundlesToUninstall.contains(url)) {
              bundle.uninstall();
              continue;
            }
            
            if (bundle.level == -1) { // no start level info, use the initial start level
              bundle.level = Framework.startLevelService.bundleStartLevel;
            }
            
            // Certificates are rechecked only when the stored date differs from the bundle's date,
            // which is also the case that marks resolve info as changed.
            bundle.createPD(Framework.checkCertificates && bundle.date != date);

            if (date != bundle.date) {
              PackagesManager.resolveInfoChanged(bundle, true);
            }
            
            // Counted directly, without inc's limit check.
            Framework.bundleCount++; 
          } catch (Throwable t) {
            if (Framework.useSecurity) {
              Framework.security.removeCachedAdminPermissions(bid);
            }
            if (bundle != null && Framework.checkCertificates) {
              Framework.certManager.release(bundle);
            }
            if (FWLog.LVL >= 1) {
              FWLog.instance.error(0, NLS.fmt("[Bundles] Error loading bundle: {0}", url), t);
            }
            if (bundle != null) {
              PackagesManager.clearResolveInfo(bundle, true, true, false);
            }
            if (faultsInLoad) {
              Framework.fm.fault(2, NLS.fmt("Error loading bundle {0} : {1}", element.s, t));
            }
            continue;
          }
          
          bundles.put(bid, bundle);
                   
          // Fake bundles are registered but are neither resolved nor queued for start.
          if (!bundle.isFakeBundle) {
            before = loadBundles_2(bundle, toStart, startpos, state, before);
          }
          
          if (bid <= maxBid && maxBid != -1) {
            continue;
          }
          maxBid = bid;

        } catch (Throwable e) {
          if (Framework.useSecurity) {
            Framework.security.removeCachedAdminPermissions(bid);
          }
          if (bundle != null && Framework.checkCertificates) {
            Framework.certManager.release(bundle);
          }
          if (FWLog.LVL >= 1) {
            FWLog.instance.error(0, NLS.fmt("[Bundles] Error loading bundle: {0}", bundle), e);
          }
          if (toRemove == null) {
            toRemove = new Vector/*<Key>*/(5);
          }
          toRemove.addElement(element);
          if (faultsInLoad) {
            Framework.fm.fault(2, NLS.fmt("Error loading bundle {0} : {1}", element.s, e));
          }
        }
      }
      }

      if (FWLog.measurements) {
    	after = Time.getTick();
        FWLog.instance.measure(NLS.fmt("[Bundles] [END - init all bundles] took: {0}", String.valueOf(after - fromWhile)), false);
      }
      // Moves nextBid past the highest restored id, persists it and queues a type 6 event; for
      // example maxBid 9 with nextBid 5 gives nextBid 10.
      if (maxBid >= nextBid) {
        nextBid = maxBid + 1;
        state.put(nextBidK, String.valueOf(nextBid));
        EventEntry ee = (EventEntry)EventEntry.pool.getObject();
        ee.type = 6;
        Framework.events.addEvent(ee);
      }
      if (toRemove != null) {
        for (int t = 0; t < toRemove.size(); t++) {
          state.remove(toRemove.elementAt(t));
        }
      }
      
      clearZombiesFlag = true;

      // The start level service's lookup table is only needed during restore and is dropped here.
      Framework.startLevelService.bundles = null;
      if (FWLog.measurements) {
	before = after;
	after = Time.getTick();
        FWLog.instance.measure(NLS.fmt("[Bundles] Time to register Start Level Service took: {0}", String.valueOf(after - before)), false);
      }
      return true;
    } catch (RuntimeException rExc) {
      if (FWLog.LVL >= 4 && (FWLog.bundles || FWLog.debugExceptions)) {
        FWLog.instance.debug(0, "Internal error, while loading bundles", rExc);
      }
      throw new BundleException("Internal error, while loading bundles", BundleException.UNSPECIFIED, rExc);
    }
  }

  /**
   * Starts the system bundles first. With storage in compatible mode it sets level 1 and starts
   * toStart in bid order, either on this thread or through a StartupWatchdog. Otherwise it raises
   * the start level to destLevel. A failure of one bundle becomes a framework ERROR event;
   * anything else is wrapped in a BundleException.
   */
  protected void startBundles(boolean storage) throws BundleException {
    try {
      Framework.systemBundle.startSystemBundles();
      if (storage) {
        if (compatibleMode) {
          Framework.currentLevel = 1;
          if (!useWatchdog) {
            for (int i = 0; i < toStart.size(); i++) {
              BundleImpl bundle = (BundleImpl) toStart.elementAt(i);

              try {
                bundle.start(true, false, true, 2);
              } catch (Exception be) {
                if (FWLog.LVL >= 4 && (FWLog.bundles || FWLog.debugExceptions)) {
                  FWLog.instance.debug(0, NLS.fmt("Error starting bundle {0}", bundle), be);
                }
                Framework.events.frameworkEvent(new FrameworkEvent(FrameworkEvent.ERROR, bundle, be));
                if (faultsInLoad) {
                  Framework.fm.fault(2, NLS.fmt("Error starting {0}", bundle));
                }
              }
            }
          } else {
            new StartupWatchdog(toStart, 1);
          }
        } else {
          Framework.startLevelService.setStartLevel0(destLevel, false, true);
        }
      }
     
    } catch (Throwable t) {
      if (FWLog.LVL >= 4 && (FWLog.bundles || FWLog.debugExceptions)) {
        FWLog.instance.debug(0, "Internal error, while starting bundles", t);
      }
      throw new BundleException("Internal error, while starting bundles", BundleException.UNSPECIFIED, t);
    }
  }
    
  /**
   * Locks the registry object itself rather than the manager.
   */
  void clearBundles() {
    synchronized(bundles) {
      bundles.removeAll();
    }
  }
  
  /**
   * Resolves a restored bundle if it is still unresolved (resolved 0) and resolvable, and marks
   * resolve info changed when it ends at 2. Resolve errors are only logged. With bit 0x01 set, the
   * bundle is queued in toStart among the first startpos[0] entries by bid. Returns the updated
   * tick so measurements chain across calls.
   */
  public static long loadBundles_2(BundleImpl bundle, Vector/*<Bundle>*/ toStart, int[] startpos, int state, long before) {
    long after = 0, tmp = 0, offset = 0;
    
    Framework.storage.initFilePerms(bundle.storageInfo, null);
      
    if (FWLog.measurements || FWLog.intermediate_measurements) {
      after = Time.getTick();
      tmp = (after - before);
      offset = tmp - bundle.initTime;
      if (FWLog.measurements) {
        FWLog.instance.measure(NLS.fmt("[Bundles] Init Framework (bundle related part 1): {0} took {1}", bundle.getLocation0(), Long.toString(offset)), false);
      }
      FWLog.instance.measure(NLS.fmt("[Bundles] (!) [END - creating BundleImpl]: {0} took {1}", bundle.getLocation0(), Long.toString(tmp)), false);
      before = after;
      bundleTotalStartTime += tmp;
    }
    try {
     
      if (bundle.loader.resolved == 0 && bundle.resolvable) {
        bundle.tryToResolve(bundle.getHeaders0(true), true);
        if (bundle.loader.resolved == 2) {
          PackagesManager.resolveInfoChanged(bundle, true);
        }
      }
    } catch (Throwable t) {
      if (FWLog.LVL >= 1) {
        FWLog.instance.error(0, NLS.fmt("Error loading bundle {0} : {1}", Long.toString(bundle.bid)), t);
      }
      if (faultsInLoad) {
        Framework.fm.fault(2, NLS.fmt("Error loading bundle {0} : {1}", Long.toString(bundle.bid), t));
      }
    }
        
    if (FWLog.measurements || FWLog.intermediate_measurements) {
      after = Time.getTick();
      tmp = (after - before);
      bundleTotalStartTime += tmp;
      FWLog.instance.measure(NLS.fmt("[Bundles] (!) Initial bundle resolve: {0}  took  {1}", bundle.getLocation0(), Long.toString(tmp)), false);
    }
   
    if ((state & 0x01) != 0) {
      insertBundle(toStart, 0, startpos[0]++, bundle);
        
      if (FWLog.measurements || FWLog.intermediate_measurements) {
        before = after;
        after = Time.getTick();
        tmp = after - before;
        FWLog.instance.measure(NLS.fmt("[Bundles] ($) Init Framework (bundle related part 2): {0} took {1}", bundle.getLocation0(), Long.toString(tmp)), false);
        bundleRelatedOffset += tmp;
      }   
    }
    
    return before;
  }
  
  /**
   * Reads decimal digits in [i, len) with no sign or validation: "42" gives 0*10+4 = 4, then
   * 4*10+2 = 42; an empty range gives 0, and non-digits or overflow give arbitrary values.
   */
  public static long longFromArray(byte[] locationBytes, int i, int len) {
    long tmp = 0;
    for (int j = i; j < len; j++) {
      tmp = tmp * 10 + (locationBytes[j] - '0');
    }
    return tmp;
  }
  
  /**
   * Decodes 1- to 3-byte UTF-8 style sequences from off up to max inclusive. It stops at a tab and
   * returns the tab's index, returns max when the range is fully decoded, and returns -1 on a
   * malformed sequence. Example: bytes 0xC3 0xA9 give (3 << 6) | 0x29 = 0xE9.
   */
  public static int getLocation(StringBuffer buffer, byte[] bytes, int off, int max) {
    for (int i = off; i <= max; i++ ) {
      int b;
      if ((b = (bytes[i] & 0xff)) == '\t') {
       return i;
      }
      
      // The high nibble selects the length: 0 to 7 is one byte, 12 and 13 two, 14 three; 8 to 11
      // and 15 are rejected.
      switch (b >> 4) {
       case 0: case 1: case 2: case 3:
       case 4: case 5: case 6: case 7:
           buffer.append((char)b);
           break;
       case 12:
       case 13:
           if (++i > max || (bytes[i] & 0xc0) != 0x80)
               return -1;
           buffer.append((char)(((bytes[i - 1] & 0x1F) << 6) | 
                                 (bytes[i] & 0x3F)));
           break;
       case 14:
           i += 2;
           if (i <= max && (bytes[i - 1] & 0xc0) == 0x80 && 
            (bytes[i] & 0xc0) == 0x80)
               buffer.append((char)((bytes[i - 2] & 0x0f) << 12 |
                                     (bytes[i - 1] & 0x3F) << 6 |
                                     (bytes[i - 0] & 0x3F) << 0));
           else
               return -1;
           break;
      default:
           return -1;
      }   
    }
   return max;
  }
  
   // registers StartLevel service 
  private void registerStartLevel(int destLevel) {
        if (destLevel != -1) {
          Framework.currentLevel = destLevel;
        }
        Framework.startLevelService = new StartLevelImpl(destLevel == -1);
        BundleContextImpl.nullCtx.registerService(new String[] { (startLevelClass == null ? (startLevelClass = classForName("org.osgi.service.startlevel.StartLevel")) : startLevelClass).getName() },
                                                  Framework.startLevelService, null, true);
  }
  static Class startLevelClass;

  /**
   * Stopping means driving the start level down to 0 through the start level service.
   */
  protected void stopBundles() {   
    Framework.startLevelService.setStartLevel0(0, true, false);
  }
  
  /**
   * Inserts b before the first element in [begin, end) with a larger bid, otherwise at end; for
   * example [3, 7] with begin 0, end 2 and bid 5 gives [3, 5, 7]. end must not exceed the vector's
   * size.
   */
  protected static void insertBundle(Vector/*<BundleImpl>*/ bundles, int begin, int end, BundleImpl b) {
    for (int i = begin; i < end; i++) {
      if (b.bid < ((Bundle)bundles.elementAt(i)).getBundleId()) {
        bundles.insertElementAt(b, i);
        return;
      }
    }
    if (bundles.size() == end) {
      bundles.addElement(b);
    } else {
      bundles.insertElementAt(b, end);
    }
  }
  
  /**
   * @return the bundle with matching location or null if no match is found 
   */
  public synchronized Bundle getBundle(String url) {
    return getBundle0(url);
  }
  
  public synchronized BundleContextImpl getBundleCtx(String url) {
    Bundle b = getBundle0(url);
    // The system bundle maps to the shared null context; other bundles map to their own context.
    return b == null ? null : (b == Framework.systemBundle ? BundleContextImpl.nullCtx : ((BundleImpl)b).bundleCtx);
  }
  
  /**
   * The literal "System Bundle" maps to the system bundle. Other locations are matched
   * case-insensitively by a linear scan of the caller's transaction view.
   */
  private Bundle getBundle0(String url) { 
    if (url.equals("System Bundle")) {
      return Framework.systemBundle;
    }
    BundleImpl bundle = null;
    HashLongObjNS bundles = getAllBundles();
    for (int i = 0; i < bundles.keys.length; i++) {
      bundle = (BundleImpl) bundles.values[i];
      if (bundle != null && bundle.location.equalsIgnoreCase(url)) {
        return bundle;
      }
    }
    return null;
  }

  /**
   * Waits while the same location is being installed, and returns the already installed bundle for
   * that location unless a symbolic name is set. The count and the bid are reserved under the
   * lock, and the slow install0 runs outside it.
   */
  protected Bundle installBundle(String url, InputStream is,
      String fileName, boolean fromFile, boolean inMainStorage, String storageRoot,
      boolean isSymbolicNameSet, Object context)
      throws BundleException {    
    long before = 0;
   
    if (FWLog.measurements) {
      before = Time.getTick();
      FWLog.instance.measure(NLS.fmt("[Bundles] [BEGIN] Installing bundle: {0} fromFile: {1}", url, String.valueOf(fromFile)), false);
    }
   
    long bid;
    try {
      synchronized (this) {
        // The condition is rechecked after each wake-up; exceptions from wait() are swallowed and
        // the loop continues.
        while (isInstalling(url)) {
          try {
            install_waiting++;
            wait();
          } catch (Exception e) {}
          install_waiting--;
        }
        
        Bundle b = isSymbolicNameSet ? null : getBundle0(url);
        if (b != null) {
          return b;
        }
        
        inc(); 
        inInstall.addElement(url);
        // The bid is reserved in memory only; nextBid is not written to state here.
        bid = nextBid++;
      }
      BundleImpl bundle = install0(bid, is, url, fileName,
            fromFile, inMainStorage, storageRoot, isSymbolicNameSet, context);
      PackagesManager.resolveInfoChanged(bundle, true);
      return bundle;
    } finally {
      if (FWLog.measurements) {
        FWLog.instance.measure(NLS.fmt("[Bundles] [END] Installing bundle {0} fromFile: {1} took {2}", url, String.valueOf(fromFile), Long.toString(Time.getTick() - before)), false);
      }
    }
  }
  
  /**
   * Called with the manager's monitor held. It reports an install in progress on this manager, or
   * an uncommitted install (trActions bit 1) in any transaction. Locations are compared exactly
   * here, unlike the case-insensitive match in getBundle0.
   */
  boolean isInstalling(String url) {
    if (inInstall.contains(url)) {
      return true;
    }
    if (transactions != null) {
      for (Enumeration trs = transactions.elements(); trs.hasMoreElements();) {
        HashLongObjNS bundles = (HashLongObjNS) trs.nextElement();
        for (int i = 0; i < bundles.keys.length; i++) {
          BundleImpl bundle = (BundleImpl) bundles.values[i];
          if (bundle != null && (bundle.trActions & 1) != 0 && bundle.location.equals(url)) {
            return true;
          }
        }
      }
    }
    return false;
  }
  
  private BundleImpl install0(long bid, InputStream is,
      String url, String fileName, boolean fromFile, boolean inMainStorage,String storageRoot, 
      boolean isSymbolicNameSet, Object context) throws BundleException {
   
    long before;
    long after;
   
    Throwable t = null;
    BundleImpl bundle = null;
    Object oldContext = null;
    
    try {
      // Switches to the system resource context when resource management is enabled; the finally
      // block restores the previous context.
      oldContext = Framework.resmanEnabled ? Framework.resManAccess.switchToContext(ResManAccess.SYS_CONTEXT) : null;
      before = 0;
      after = 0;
      long tmp = 0;
      
      if (FWLog.measurements || FWLog.intermediate_measurements) {
        before = Time.getTick();
        FWLog.instance.measure(NLS.fmt("[Bundles] [BEGIN - creating BundleImpl]: {0}", url), false);
      }
   
      // A new bundle gets the current time as lastModified and is always resolvable.
      bundle = new BundleImpl(bid, is, url, fileName, fromFile, inMainStorage, storageRoot, isSymbolicNameSet, null, null, 0, -1, System.currentTimeMillis(), -1, true, context);
      
      Framework.storage.initFilePerms(bundle.storageInfo, bundle.archive.path);
      bundle.createPD(true);
      bundle.loader.initial();
         
      if (FWLog.measurements || FWLog.intermediate_measurements) {
        after = Time.getTick();
        tmp = (after - before); 
        long offset = tmp - bundle.initTime;
        if (FWLog.measurements) {
          FWLog.instance.measure(NLS.fmt("[Bundles] Init Framework (bundle related part 1): {0} took {1}", 
             bundle.getLocation0(), Long.toString(offset)), false);
        }
        FWLog.instance.measure(NLS.fmt("[Bundles] (!) [END - creating BundleImpl]: {0} took {1}", bundle.getLocation0(), Long.toString(tmp)), false);
        before = after;
        bundleTotalStartTime += tmp;
      }

      // support for transactional mode
      TransactionContext trCtx = getTransaction(bundle);
      // Without a transaction the bundle is resolved, published in the main registry and its
      // events sent at once. Inside a transaction it is only marked with action 1; join already
      // put it in the transaction's copy, and commit does the rest.
      if (trCtx == null) {
        int resEID = bundle.initialResolve(bundle.getHeaders0(false), 0);
        synchronized(this) {
          bundles.put(bid, bundle);
        }
        sendInitialEvents(bundle, before, resEID);
      } else {
        bundle.trCtx = trCtx;
        bundle.trActions = 1;
      }
    } catch (Throwable tt) {
      if (bundle != null) {
        try {
          bundle.archive.removeArchive();
        } catch (Throwable ex) {}
        Framework.startLevelService.removeBundle(bundle);
        if (Framework.checkCertificates) {
          Framework.certManager.release(bundle);
        }
      }
      if (Framework.useSecurity) {
        Framework.security.removeCachedAdminPermissions(bid);
      }
      if (FWLog.LVL >= 4 && (FWLog.bundles || FWLog.debugExceptions)) {
        FWLog.instance.debug(0, NLS.fmt("Can't Install: {0}", tt.toString()), tt);
      }
      t = tt;
      if (t instanceof SecurityException) {
        throw (SecurityException)t;
      }
      throw t instanceof BundleException ? (BundleException)t : new BundleException(NLS.fmt("Can't Install: {0}", t.toString()), BundleException.UNSPECIFIED, t);
    } finally {
      // A failed install is removed from the registry and uncounted. Every install, failed or not,
      // leaves inInstall and wakes installers waiting on this location.
      synchronized (this) {
        if (t != null) {
          bundles.remove(bid);
        }
     
        inInstall.removeElement(url);
        
        if (t != null) {
          dec();
        }
        if (this.install_waiting > 0) {
          notifyAll();
        }
      }
      
      if (oldContext != null) {
        Framework.resManAccess.switchToContext(oldContext);
      }
    }
    
    return bundle;
  }
  
 /**
  * Always sends INSTALLED. resEID -2 adds nothing more; -1 adds RESOLVED and, with an activation
  * policy header, STARTING; any other value has the packages layer send resolved events for the
  * range resEID to resEID + 1. The manifest is dropped afterwards unless keepmf is set.
  */
 void sendInitialEvents(BundleImpl bundle, long before, int resEID) {
    long after = 0, tmp = 0;
         if (FWLog.measurements || FWLog.intermediate_measurements) {
           after = Time.getTick();
           tmp = (after - before);
           bundleTotalStartTime += tmp;
           FWLog.instance.measure(NLS.fmt("[Bundles] (!) Initial bundle resolve: {0}  took  {1}", bundle.getLocation0(), Long.toString(tmp)), false);
         }
         
    Framework.events.bundleChanged(new BundleEvent(BundleEvent.INSTALLED, bundle), null);
     
    switch (resEID) {
    case -2:
       break;
     case -1:
       Framework.events.bundleChanged(new BundleEvent(BundleEvent.RESOLVED, bundle), null);
       if (bundle.activationPolicyHeader) {
         Framework.events.bundleChanged(new BundleEvent(BundleEvent.STARTING, bundle), null);
       }
       break;
     default:
       Framework.packages.sendResolvedEvents(resEID, resEID + 1);
     }
     if (!BundleImpl.keepmf) {
       bundle.manifest = null;
     }
     if (FWLog.measurements || FWLog.intermediate_measurements) {
       before = after;
       after = Time.getTick();
       tmp = after - before;
       bundleRelatedOffset += tmp;
       FWLog.instance.measure(NLS.fmt("[Bundles] ($) Init Framework (bundle related part 2): {0} took {1}", bundle.getLocation0(), Long.toString(tmp)), false);
     }
 }
  
  /**
   * Removes the bundle from the main registry only; transaction copies keep their entries until
   * commit or rollback.
   */
  protected synchronized void afterUninstall(BundleImpl b) {
    bundles.remove(b.bid);
  }
  
  /**
   * 
   * @return the bundle with matching id or null if no match is found
   */
  public synchronized Bundle getBundle(long bid) {
    // Id 0 is always the system bundle; other ids are looked up in the caller's transaction view.
    if (bid == 0) {
      return Framework.systemBundle;
    }
    HashLongObjNS bundles = getAllBundles();
    return (Bundle) bundles.get(bid);
  }

  /**
   * Byte-wise prefix test; an empty prefix always matches, and a shorter array never does.
   */
  public static boolean startsWith(byte[] arr, byte[] start) {
    if (arr.length < start.length) {
      return false;
    }
    for (int i = 0; i < start.length; i++) {
      if (arr[i] != start[i]) {
        return false;
      }
    }
    return true;
  }
  
  /*
   * TransactionResource
   */
  
  public void commit(TransactionContext context) {
    // The copy is detached under the lock, so later lookups in this context fall back to the main
    // registry.
    HashLongObjNS bundles = null;
    synchronized (this) {
      bundles = transactions == null ? null : 
        (HashLongObjNS)transactions.remove(context);
    }
    
    if (bundles != null) {
      for (int i = 0; i < bundles.values.length; i++) {
        BundleImpl bundle = (BundleImpl)bundles.values[i];
        
        // Only bundles owned by this context are processed; the copy also holds snapshot entries
        // from the main registry.
        if (bundle != null && bundle.trCtx == context) {
          int actions = bundle.trActions;
          synchronized (bundle.synch) {
            // trMask -4 clears bits 1 and 2 of the actions: 3 & -4 = 0 releases trCtx, while 7 &
            // -4 = 4 keeps it. The branches below use the actions captured before masking.
            if ((bundle.trActions &= trMask) == 0) {
              bundle.trCtx = null;
            }
          }
          // Stays -2 when the initial resolve throws, so such a bundle gets only its INSTALLED
          // event.
          int resEID = -2;
          if ((actions & 1) != 0) {
            try {
              resEID = bundle.initialResolve(bundle.getHeaders0(false), 0);
            } catch (BundleException be) {
              if (FWLog.LVL >= 2 && (FWLog.bundles || FWLog.debugExceptions)) {
                FWLog.instance.debug(0, NLS.fmt("Initial resolve for bundle {0} failed", bundle), be);
              }
            }
          
            synchronized(this) {
              this.bundles.put(bundle.bid, bundle);
            }
            long before = FWLog.measurements || FWLog.intermediate_measurements ? Time.getTick() : 0;
            sendInitialEvents(bundle, before, resEID);
          }
  
          // Bit 2 requests a start; a failure becomes a framework ERROR event and does not stop
          // the commit of the remaining bundles.
          if ((actions & 2) != 0) {
            try {
              bundle.start();
            } catch (Throwable be) {
              Framework.events.frameworkEvent(new FrameworkEvent(FrameworkEvent.ERROR, bundle, be));
              if (FWLog.LVL >= 4 && (FWLog.bundles || FWLog.transactions || FWLog.debugExceptions)) {
                FWLog.instance.debug(0, "Error committing current framework transaction", be);
              }
            }
          }
        }
      }
    }
    
    // wake up threads waiting for an install to finish
    if (install_waiting > 0) {
      // Installers that were blocked on a location installed in this transaction can now proceed.
      synchronized (this) {
        notifyAll();
      }
    }
    Framework.events.synchStorageProps(1);
  }

  /**
   * Bundles installed in the transaction (action bit 1) only have their archive removed, since
   * they never reached the main registry. Other owned bundles get their transaction context and
   * actions cleared.
   */
  public void rollback(TransactionContext context) {
    HashLongObjNS transactionBundles = null;
    synchronized (this) {
      transactionBundles = transactions == null ? null : 
        (HashLongObjNS)transactions.remove(context);
      
      // wake up threads waiting for an install to finish
      if (install_waiting > 0) {
        notifyAll();
      }
    }
        
    if (transactionBundles != null) {
      for (int i = 0; i < transactionBundles.values.length; i++) {
        BundleImpl bundle = (BundleImpl) transactionBundles.values[i];
  
        if (bundle != null) {
          if ((bundle.trActions & 1) != 0) {
            try {
              // cleanup storage area
              bundle.archive.removeArchive();
            } catch (Throwable e) {
              if (FWLog.LVL >= 1) {
                FWLog.instance.error(0, "Error rolling back current framework transaction", e);
              }
            }
          } else {
            synchronized (bundle.synch) {
              bundle.trCtx = null;
              bundle.trActions = 0;
            }
          }
        }
      }
    }
  }

  /**
   * Does nothing, so this resource never votes against a commit.
   */
  public void prepare(TransactionContext context) {
    // never fail
  }
  
  /*
   * End TransactionResource
   */

  static Class classForName(String className) {
    // ClassNotFoundException is rethrown as an unchecked NoClassDefFoundError, so callers need no
    // checked handling.
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
