/*
 * Implements the OSGi start level service, holding the framework's current level, each bundle's
 * level and the initial level for new bundles. These levels are persisted as ASCII decimal byte
 * arrays in framework storage property set 2. On restart the constructor reads system properties
 * and restores the stored levels from that set. Public methods mark the calling thread, check
 * admin permission where needed, and either go through Framework.security.doPrivileged or call the
 * matching method ending in 0 directly. A bundle level set inside an active transaction is only
 * recorded per transaction, and TransactionResourceImpl applies it on commit. Framework level
 * changes are queued as events, and setStartLevel0 with three arguments starts or stops the
 * affected bundles in sorted order.
 */
package com.zalnoren.mbs.impl.framework;

import com.zalnoren.mbs.impl.framework.module.resman.ResManAccess;
import com.zalnoren.mbs.services.transaction.TransactionContext;
import com.zalnoren.mbs.services.transaction.TransactionResource;
import com.zalnoren.util.hash.HashLongObjNS;
import com.zalnoren.util.hash.HashObjIntNS;
import com.zalnoren.util.hash.Key;
import com.zalnoren.util.hash.XProperties;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.service.startlevel.StartLevel;

public final class StartLevelImpl implements StartLevel {
	/**
	 * The byte form of each key is what the constructor matches stored keys against by prefix.
	 */
	private final static Key initialBundleStartLevelKey = new Key("initialBundleStartLevel", "initialBundleStartLevel".getBytes());
	private final static Key appBundleStartLevelKey = new Key("appBundleStartLevel", "appBundleStartLevel".getBytes());
	final static Key frameworkStartLevelKey = new Key("frameworkStartLevel", "frameworkStartLevel".getBytes());
	/**
	 * Storage property set 2 holding every persisted level; saveStartLevels, removeBundle and
	 * removeKey lock on it while writing.
	 */
	XProperties props = null;
	/**
	 * Level used by bundles whose own level is -1; it starts at 1 and is replaced by the system
	 * property or the stored value.
	 */
	int bundleStartLevel = 1;
	/**
	 * Framework level last persisted, or -1 when none is; setStartLevel0 skips the write when the
	 * new level equals it.
	 */
	int storedStartLevel = -1;
	/**
	 * Created lazily by initTransactions; maps each transaction context to a table from bundle to
	 * pending level, and is guarded by synch.
	 */
	Hashtable transactions = null;
Object synch = new Object();
	
	TransactionResourceImpl trResImpl = new TransactionResourceImpl();
  /**
   * Filled only on restart, with bundles named by stored bid keys that the framework registry does
   * not hold yet.
   */
  HashLongObjNS bundles;
  // thread running a SetStartLevelThread; it clears this when its job queue is empty
  Thread setterThread;

	/**
	 * The restart flag decides whether stored levels are read back; without it only system
	 * properties count.
	 */
	StartLevelImpl(boolean restart) {
    props = Framework.storage.getProperties(2);
    // The system property fills PackagesManager.max only when nothing has set it yet. An
    // unparsable value leaves it at -1, so the stored appBundleStartLevel may still fill it below.
    if (PackagesManager.max == -1) {
      String appLevel = Framework.sysprops.getProperty("mbs.applicationBundleStartLevel");
      if (appLevel != null) {
        try {
          PackagesManager.max = Integer.parseInt(appLevel);
        } catch (Throwable t) {
        }
      }
    }
    bundleStartLevel = getSystemPropInitialBundleStartLevel0();
		boolean save = true;
    if (restart) {
      bundles = new HashLongObjNS(10);
      Enumeration stFile = props.keys();
      BundleImpl bundle = null;
      while (stFile.hasMoreElements()) {
        Key element = (Key)stFile.nextElement();
        // Keys of the form bid<N> hold the level of bundle N: bid42 with the bytes "3" gives
        // bundle 42 level 3. A malformed id is ignored.
        if (element.s.startsWith("bid")) {
          try {
            long bid = Long.parseLong(element.s.substring(3));
            bundle = (BundleImpl)Framework.bundles.bundles.get(bid);
            if (bundle == null) {
              bundles.put(bid, bundle = new BundleImpl(bid));
            }
            bundle.level = toInt((byte[])props.get0(element));
          } catch (Exception e) {
          }
        } else if (BundlesManager.startsWith(element.bytes, initialBundleStartLevelKey.bytes)) {
          bundleStartLevel = toInt((byte[])props.get0(element));
          // A stored initial level wins over the system property and is already persisted, so it
          // is not written again at the end.
          save = false;
        } else if (BundlesManager.startsWith(element.bytes, frameworkStartLevelKey.bytes)) {
          // The stored framework level is reused only when Framework.defaultLevel is set;
          // otherwise the entry is dropped from storage.
          if (Framework.defaultLevel) {
            Framework.bundles.destLevel = storedStartLevel = toInt((byte[])props.get0(element));
          } else {
            removeKey(frameworkStartLevelKey);
          }
        } else if (BundlesManager.startsWith(element.bytes, appBundleStartLevelKey.bytes)
          && PackagesManager.max == -1) {
          try {
            PackagesManager.max = Integer.parseInt((String)props.get(element));
          } catch (Throwable e1) {
          }
        }
      }
    }
		// Level 1 is the default and needs nothing done. Any other value is validated and copied
		// to the system property, and it is persisted unless it came from storage.
		if (bundleStartLevel != 1) {
		  setInitialBundleStartLevel0(bundleStartLevel, save);
		}
	}
	
	/**
	 * Stored as a String rather than the byte form the other levels use, which is why the
	 * constructor reads it with props.get and parses it. The initial level is then set without a
	 * permission check.
	 */
	void setInitialAppBundleStartLevel(int level) {
	  props.put(appBundleStartLevelKey, String.valueOf(level));
    setInitialBundleStartLevel(level, false);
	}
	
	public int getInitialBundleStartLevel() {
		return bundleStartLevel;
	}
	
	/**
	 * Returns -1 when the privileged call fails. markCurrent0 and unmark0 bracket this and every
	 * public entry of the class.
	 */
	protected int getSystemPropInitialBundleStartLevel() {
    final Thread current = PrivThManagerImpl.markCurrent0();	  
    try {
      if (!Framework.useDoPrivileged) {
        return getSystemPropInitialBundleStartLevel0();
      }
      try {
        return ((Integer)Framework.security.doPrivileged(266, null, null, null, null)).intValue();
      } catch (Exception e) {
        if (FWLog.LVL >= 2) {
          FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
        }
        return -1;
      } 
    } finally {
      if (current != null) PrivThManagerImpl.unmark0(current);
    }
	}
	
	/**
	 * Defaults to 1 when the property is missing or is not a number.
	 */
	protected int getSystemPropInitialBundleStartLevel0() {
    String levelS = Framework.sysprops.getProperty("mbs.initialBundleStartLevel");
    int tmp = 1;
    if (levelS != null) {
      try {
        tmp = Integer.parseInt(levelS);
      } catch (Throwable t) {
      }
    }
    return tmp;		
	}
	
  /**
   * Parses ASCII decimal digits: each byte minus 48, the code of '0', is appended to the running
   * sum, so the bytes "27" give 2*10+7 = 27. A trailing carriage return is skipped.
   */
  private int toInt(byte[] array) {
    int sum = 0;
    for (int i = 0; i < array.length; i++) {
      if ((array.length - 1 == i) && array[array.length - 1] == '\r') {
        break;          
      }
      sum = sum * 10 + (byte)((array[i] - 32) - 16);
    }
    return sum;
  }
	
	/**
	 * Writes number as ASCII decimal digits under key, or under the bundle's own key when b is
	 * given. Nothing is written for an uninstalled bundle.
	 */
	protected void saveStartLevels(BundleImpl b, Key key, int number) {
    synchronized (props) {
      if (b != null) {
        if (b.rstate == Bundle.UNINSTALLED)
          return;
        key = b.bkey;
      }
      int temp = number;
      int i = 0;
      // Counts the digits of number, with a minimum of one, so 0 gives 1 and 305 gives 3.
      while (true) {
        i++;
        
        temp = temp / 10;
        if (temp == 0) {
          break;
        }
      }
      temp = number;
      byte[] bytes = (byte[])props.get0(key);
      // An existing array of the same length is overwritten in place and need not be put again;
      // changing 305 to 412, for example, reuses the same three bytes.
      boolean toPut = (i != (bytes != null ? bytes.length : 0));
      byte[] result = (toPut ? new byte[i] : bytes);
      
      // write the decimal digits from the last position backwards
      i--;
      do {
        result[i--] = (byte)(temp % 10 + 0x30);
        temp = temp / 10;
      } while (temp != 0);
      if (toPut) {
        props.put(key, result);
      }
      // Tells the event system that property set 2 changed, even when the bytes stayed the same.
      Framework.events.addEventStorageProps(2);
    }
	}
	
	void removeBundle(BundleImpl bundle) {
	  synchronized (props) {
	    if (props.remove(bundle.bkey) != null)
	      Framework.events.addEventStorageProps(2);
	  }
	}
	
	void removeKey(Key key) {
	  synchronized (props) {
	    if (props.remove(key) != null)
	      Framework.events.addEventStorageProps(2);
	  }
	}
	
	/**
	 * IllegalArgumentException and NullPointerException from the privileged path are rethrown as
	 * they are; any other failure is logged and turned into an IllegalArgumentException.
	 */
	public int getBundleStartLevel(final Bundle b) {
		final Thread current = PrivThManagerImpl.markCurrent0();
    try {
        if (!Framework.useDoPrivileged) {
          return getBundleStartLevel0(b);
        } else {
          try {
            return ((Integer)Framework.security.doPrivileged(265, b, null, null, null)).intValue();
          } catch (Exception e) {
            if (e instanceof IllegalArgumentException) 
              throw (IllegalArgumentException)e;
            if (e instanceof NullPointerException)
              throw (NullPointerException)e;
            if (FWLog.LVL >= 2) {
              FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
            }
            throw new IllegalArgumentException(e.getMessage());
          }
        }
    } finally {
      if (current != null) PrivThManagerImpl.unmark0(current);
    }		
	}
	
	/**
	 * The system bundle always reports level 0.
	 */
	protected int getBundleStartLevel0(final Bundle b) {
    if (b == Framework.systemBundle) {
      return 0;
    }
    BundleImpl bImpl = (BundleImpl)b;
    if (bImpl.state == Bundle.UNINSTALLED) {
      throw new IllegalArgumentException(NLS.fmt("{0} has already been uninstalled", bImpl.location)); //$NON-NLS-1$
	  }
	  // Inside the transaction that owns this bundle, a level recorded but not yet committed is
	  // returned instead of the applied one.
	  TransactionContext tCtx = Framework.itm != null ? Framework.itm.getTransaction() : null;
	  if (tCtx != null) {
	    if (tCtx == bImpl.trCtx) {
	      synchronized (synch) {
	        HashObjIntNS table = transactions != null ? (HashObjIntNS)transactions.get(tCtx) : null;
	        if (table != null && table.containsKey(bImpl)) {
	          return table.get(bImpl);
	        }
	      }
	    }
	  }
	  return bImpl.level;	  
	}
	
	public void setBundleStartLevel(Bundle b, int level) {
	  setBundleStartLevel(b, level, false);
	}
	
	/**
	 * skipTransactions is true when a commit applies a recorded level, so that the change is not
	 * recorded again. On the privileged path, exceptions other than IllegalArgumentException are
	 * logged and dropped.
	 */
	void setBundleStartLevel(final Bundle b, final int level, final boolean skipTransactions) {
    final Thread current = PrivThManagerImpl.markCurrent0();
    try {
      final long before = FWLog.measurements ? Time.getTick() : 0;
      // Switches to the system resource context for the call and restores the previous context in
      // finally.
      Object oldSpace = Framework.resmanEnabled ? Framework.resManAccess.switchToContext(ResManAccess.SYS_CONTEXT) : null;
      try {
      	
        if (b == Framework.systemBundle) {
          throw new IllegalArgumentException("Can't set start level for System Bundle !");
        }
	      if (Framework.useSecurity) {
	        Framework.security.checkAdminPermission(b, "execute"); //$NON-NLS-1$
		    }
	      if (!Framework.useDoPrivileged) {
	        setBundleStartLevel0(b, level, skipTransactions, before);
	      } else {
	        try {
	          Framework.security.doPrivileged(267, b, new Integer(level), new Boolean(skipTransactions), new Long(before));
	        } catch (Exception e) {
	          if (e instanceof IllegalArgumentException) 
	            throw (IllegalArgumentException)e;
	          if (FWLog.LVL >= 2) {
	            FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
	          }
	        }
	      }
      } finally {
        if (oldSpace != null) Framework.resManAccess.switchToContext(oldSpace);
      }
    } finally {
      if (current != null) PrivThManagerImpl.unmark0(current);
    }		
	}
	
	protected void setBundleStartLevel0(Bundle b, int level, boolean skipTransactions, long before) {
    BundleImpl bImpl = (BundleImpl)b;
    // A usable transaction is active and the bundle is free or already bound to it: the level is
    // only recorded, to be applied on commit. A bundle bound to another transaction fails. With no
    // transaction, or a status other than 0, the labelled break falls through to the immediate
    // change.
    cond:
    if (!skipTransactions) {
      TransactionContext tCtx;
      synchronized (bImpl.synch) {
        tCtx = Framework.itm != null ? Framework.itm.getTransaction() : null;
        if (bImpl.trCtx == null || bImpl.trCtx == tCtx) {
          if (tCtx == null || tCtx.getStatus() != 0) {
            break cond;
          }
          bImpl.trCtx = tCtx;
          // Bit 4 of trActions marks a pending start level change; commit and rollback clear it.
          bImpl.trActions |= 4;
          HashObjIntNS table = initTransactions(tCtx);
          table.put(bImpl, level);
          return;
        } else {
          throw new RuntimeException(NLS.fmt("Resource {0} used in transaction {1}", bImpl, bImpl.trCtx)); //$NON-NLS-1$
        }
      }
    }
    // These checks run only on the immediate path, so a level recorded in a transaction is
    // validated when commit applies it.
    checkLevel(level); 
	  if (bImpl.state == Bundle.UNINSTALLED) {
	      throw new IllegalArgumentException(NLS.fmt("{0} has already been uninstalled", bImpl.location)); //$NON-NLS-1$
		}
	  int action = 0;
	  // The level is persisted before the unchanged check, so an equal level is still rewritten.
	  saveStartLevels(bImpl, null, level);
	  // Locks the bundle registry first and the bundle second; setStartLevel0 holds the same
	  // registry lock while it selects bundles.
	  synchronized (Framework.bundles.bundles) {
	    synchronized (bImpl.synch) {
	      if (bImpl.level == level) return;
        bImpl.level = level;
	      // Action 0 stops the bundle because its new level is above the framework level. Action 1
	      // starts it when it is persistently started. Otherwise nothing more happens. With
	      // framework level 3, a new level of 5 gives 0, and a new level of 2 with autostart set
	      // gives 1.
	      if (Framework.currentLevel < level) {
	        action = 0;
	      } else if (bImpl.autostart != 0) {
	        action = 1;
	      } else {
	        return;
	      }
	    }
	  }
	  boolean oldSys = bImpl.system;
	  // A bundle counts as system when its level is below PackagesManager.max; a change in either
	  // direction makes PackagesManager re-evaluate resolve info.
	  bImpl.system = level < PackagesManager.max;
	  if (oldSys ^ bImpl.system) PackagesManager.resolveInfoChanged(3, false);	  
	  // A pooled event of type 5 carries the bundle and the action, so the stop or start is queued
	  // rather than run here. The action values match those of setBundleStartLevel0(BundleImpl,
	  // int).
	  EventEntry ee = (EventEntry)EventEntry.pool.getObject();
	  ee.type = 5;
	  ee.listener = bImpl;
	  ee.aiteration = action;
	  Framework.events.addEvent(ee);
	  if (FWLog.measurements) {
	  	long after = Time.getTick();
	  	FWLog.instance.measure(NLS.fmt("[Start Level Service] Request to change start level of bundle: {0} to {1} took {2}", 
	  			String.valueOf(b.getBundleId()), String.valueOf(level), String.valueOf(after - before)), false);
	  }
	}

  /**
   * Performs an action: 0 stops the bundle and any other value starts it. Failures are logged and
   * reported as a framework ERROR event, and never thrown.
   */
  void setBundleStartLevel0(BundleImpl bImpl, int action) {
    long before = FWLog.measurements ? Time.getTick() : 0;
    try {
      if (action == 0) {
        bImpl.stop(false, false, false);
      } else {
        bImpl.start(true, false, true, 2);      
      }
      if (FWLog.LVL >= 4 && FWLog.startLevel) {
        FWLog.instance.debug(0L, NLS.fmt("[Start Level Service] Change of start level of bundle: {0} : {1}", 
            String.valueOf(bImpl.bid), String.valueOf(bImpl.level)), null);
      }
    } catch (Throwable be) {
      if (FWLog.LVL >= 4 && (FWLog.startLevel || FWLog.debugExceptions)) {
        FWLog.instance.debug(0L, NLS.fmt("Error setting start level for bundle {0}", bImpl), be);
      }
      Framework.events.frameworkEvent(
      new FrameworkEvent(FrameworkEvent.ERROR, bImpl, be));
    }
    if (FWLog.measurements) {
      long after = Time.getTick();
      FWLog.instance.measure(NLS.fmt("[Start Level Service] Change of start level of bundle: {0} to {1} took: {2}",
          String.valueOf(bImpl.bid), String.valueOf(bImpl.level), String.valueOf(after - before)), false);
    }
  }
	
	public int getStartLevel() {
		return Framework.currentLevel;
	}
	
	/**
	 * Validation and persistence happen in setStartLevel0(int). On the privileged path, failures
	 * other than IllegalArgumentException are logged and dropped.
	 */
	public void setStartLevel(final int level) {
    final Thread current = PrivThManagerImpl.markCurrent0();
    try {
      final long before = FWLog.measurements ? Time.getTick() : 0;
      Object oldSpace = Framework.resmanEnabled ? Framework.resManAccess.switchToContext(ResManAccess.SYS_CONTEXT) : null;
      try {
	      if (Framework.useSecurity) {
	        Framework.security.checkAdminPermission(Framework.systemBundle, "startlevel");  //$NON-NLS-1$
	      }
	      if (Framework.useDoPrivileged) {
	        try {
	          Framework.security.doPrivileged(269, new Integer(level), null, null, null);
	        } catch (Exception e) {
	          if (e instanceof IllegalArgumentException) 
	            throw (IllegalArgumentException)e;
	          if (FWLog.LVL >= 2) {
	            FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
	          }
	        }
	      } else {
	        setStartLevel0(level);
	      }      
	      if (FWLog.measurements) {
	      	long after = Time.getTick();
	      	FWLog.instance.measure(NLS.fmt("[Start Level Service] Change framework start level to: {0} took: {1}",
	      			String.valueOf(level), String.valueOf(after - before)), false);
	      }
      } finally { 
        if (oldSpace != null) Framework.resManAccess.switchToContext(oldSpace);
      }       
    } finally {
      if (current != null) PrivThManagerImpl.unmark0(current);
    }
	}

	/**
	 * Persists the target level at once and queues a type 4 event carrying it; no bundle is
	 * started or stopped here.
	 */
	protected void setStartLevel0(int level) {
		checkLevel(level);
		saveStartLevels(null, frameworkStartLevelKey, level);
	  EventEntry ee = (EventEntry)EventEntry.pool.getObject();
	  ee.type = 4;
	  ee.aiteration = level;
	  Framework.events.addEvent(ee);
	}	

	/**
	 * Affected bundles are processed ordered by start level, then bundle id:
	 * ascending when starting, descending when stopping.
	 */
	protected void setStartLevel0(int level, boolean fire, boolean save) {
		// For level 0, the current level is written first under the framework key.
		if (level == 0) {
			saveStartLevels(null, frameworkStartLevelKey, Framework.currentLevel);
		}
		long before = FWLog.measurements ? Time.getTick() : 0;
		if (Framework.currentLevel != level) {
		  Vector bundles = new Vector(20);
		  if (! fire) { 
        getInitialBundleStartLevel();
		  }
		  // True when rising; it chooses both the selection rule below and the sort order.
		  boolean start = Framework.currentLevel < level;
		  synchronized (Framework.bundles.bundles) {
        for (int i = 0; i < Framework.bundles.bundles.values.length; i++) {
          BundleImpl bundle = (BundleImpl)Framework.bundles.bundles.values[i];
          if (bundle != null) {
            int lev = bundle.level;
            // A level of -1 means the bundle uses the initial bundle start level.
            if (lev == -1) lev = bundleStartLevel;
            // Rising from 3 to 5 selects installed, persistently started bundles with levels 4 and
            // 5. Falling from 5 to 2 selects starting or active bundles with levels 3 to 5.
            if ((Framework.currentLevel < lev && lev <= level
                && bundle.state != Bundle.UNINSTALLED
                && bundle.autostart != 0)
                || (level < lev && lev <= Framework.currentLevel
                    && (bundle.state == Bundle.STARTING 
                        || bundle.state == Bundle.ACTIVE))
                ) {
              // The list is kept sorted on insert by level, then id: ascending for a start,
              // descending for a stop.
              insertBundle(bundles, bundle, 0, bundles.size(), start);
            }
          }
        }
        // Persists only when the caller asks and the level differs from the last stored one.
        // currentLevel is updated under the registry lock before any bundle is touched.
        save &= storedStartLevel != level;
        Framework.currentLevel = level;
        if (save) {
        	saveStartLevels(null, frameworkStartLevelKey, level);
        	storedStartLevel = level;
        }
		  }
		  // With the watchdog enabled, the sorted list goes to StartupWatchdog with 1 for start or
		  // 2 for stop. Otherwise the bundles are handled one by one in this thread.
		  if (bundles.size() > 0 && BundlesManager.useWatchdog) {
		    new StartupWatchdog(bundles, start ? 1 : 2);
		  } else {
	      for (int i = 0; i < bundles.size(); i++) {
	        BundleImpl bundle = (BundleImpl)bundles.elementAt(i);
	        try {
	          if (start) {
	            bundle.start(true, false, true, 2);
	          } else {
	            bundle.stop(false, false, false);
	          }
	        } catch (Throwable be) {
	          if (FWLog.LVL >= 4 && FWLog.startLevel) {
	            FWLog.instance.debug(0L, NLS.fmt("Error setting start level for bundle {0}", bundle), be);
	          }
	          Framework.events.frameworkEvent(
	          new FrameworkEvent(FrameworkEvent.ERROR, bundle, be));
	          // When fire is false, start failures are also reported to the fault manager if
	          // faultsInLoad is set.
	          if (!fire && BundlesManager.faultsInLoad && Framework.fm != null) {
	            Framework.fm.fault(2, NLS.fmt("Error starting {0}", bundle)); //$NON-NLS-1$
	          }
	        }
	      }
		  }
		}
		// STARTLEVEL_CHANGED is sent whenever fire is true, even if the level did not change.
		if (fire) {
      Framework.events.frameworkEvent(
        new FrameworkEvent(FrameworkEvent.STARTLEVEL_CHANGED, Framework.systemBundle, null));
		}
	  if (FWLog.measurements) {
		  long after = Time.getTick();
		  FWLog.instance.measure(
		  		NLS.fmt("[Start Level Service] Change of framework start level to: {0} took: {1}",
		  				String.valueOf(level), String.valueOf(after - before)), false);
		}
	}
	
	/**
	 * As setStartLevel0(level, fire, save); the given listeners are then told that the change is
	 * done.
	 */
	protected void setStartLevel0(int level, boolean fire, boolean save, FrameworkListener[] listeners) {
		setStartLevel0(level, fire, save);
		for (int i = 0; listeners != null && i < listeners.length; i++) {
			try {
				listeners[i].frameworkEvent(new FrameworkEvent(FrameworkEvent.STARTLEVEL_CHANGED, Framework.systemBundle, null));
			} catch (Throwable t) {
				Framework.events.frameworkEvent(new FrameworkEvent(FrameworkEvent.ERROR, Framework.systemBundle, t));
			}
		}
	}

	/**
	 * Binary insertion into bundles[start, end): compares with the middle element and recurses
	 * into one half until the range is empty. Take an ascending insert of level 2, id 5 into
	 * [(1,3),(2,4),(2,7)]. It compares with (2,4) and goes right, then compares with (2,7) and
	 * goes left, landing at index 2.
	 */
	private void insertBundle(Vector bundles, BundleImpl b, int start, int end, boolean flag) {
	  if (end - start < 1) {
	    bundles.insertElementAt(b, start);
	  } else {
	    BundleImpl o = (BundleImpl)bundles.elementAt((end + start) / 2);
	    int bl = b.level == -1 ? bundleStartLevel : b.level;
	    int ol = o.level == -1 ? bundleStartLevel : o.level;
	    if (flag) {
        if (bl > ol 
            || (bl == ol && b.bid > o.bid)) {
          insertBundle(bundles, b, (end + start) / 2 + 1, end, flag);
        } else {
          insertBundle(bundles, b, start, (end + start) / 2, flag);
        }	      
	    } else {
        if (bl < ol 
            || (bl == ol && b.bid < o.bid)) {
          insertBundle(bundles, b, (end + start) / 2 + 1, end, flag);
        } else {
          insertBundle(bundles, b, start, (end + start) / 2, flag);
        }	      
	    }
	  }
	}
	
  /**
   * The public entry always checks permission when security is on.
   */
  public void setInitialBundleStartLevel(int level) {
    setInitialBundleStartLevel(level, true);
  }
  
  /**
   * check is false only when called from setInitialAppBundleStartLevel, which skips the admin
   * permission check.
   */
  private void setInitialBundleStartLevel(final int level, boolean check) {
    long before = FWLog.measurements ? Time.getTick() : 0;
    final Thread current = PrivThManagerImpl.markCurrent0();
  	try {
  		if (check && Framework.useSecurity) {
        Framework.security.checkAdminPermission(Framework.systemBundle, "startlevel");  //$NON-NLS-1$
      }
      if (Framework.useDoPrivileged) {
        try {
          Framework.security.doPrivileged(268, new Integer(level), null, null, null);
        } catch (Exception e) {
          if (e instanceof IllegalArgumentException) 
            throw (IllegalArgumentException)e;
          if (FWLog.LVL >= 2) {
            FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
          }
        }
      } else {
        setInitialBundleStartLevel0(level, true);
      } 
      if (FWLog.measurements) {
      	long after = Time.getTick();
      	FWLog.instance.measure(NLS.fmt("[Start Level Service] Initial bundle start level changed to: {0} took: {1}", 
      			String.valueOf(level), String.valueOf(after - before)), false);
      }
  	} finally {
  	  if (current != null) PrivThManagerImpl.unmark0(current);
  	}
  }
  
  /**
   * Also updates the mbs.initialBundleStartLevel system property, so
   * getSystemPropInitialBundleStartLevel0 returns the new value afterwards.
   */
  protected void setInitialBundleStartLevel0(int level, boolean save) {
    checkLevel(level);
    bundleStartLevel = level;
    Framework.sysprops.setProperty("mbs.initialBundleStartLevel", String.valueOf(level));
    if (save) {
    	saveStartLevels(null, initialBundleStartLevelKey, level);
    }	  
  }
  
  /**
   * Zero and negative levels are rejected.
   */
  void checkLevel(int level) throws IllegalArgumentException {
    if (level <= 0) {
      throw new IllegalArgumentException("Level must be positive integer");
    }    
  }
  
  /**
   * Persistently started means autostart is greater than 0; the system bundle always counts as
   * started.
   */
  public boolean isBundlePersistentlyStarted(Bundle b) {
    final Thread current = PrivThManagerImpl.markCurrent0();
    try {
      if (b == Framework.systemBundle) {
        return true;
      } else {
        BundleImpl bImpl = (BundleImpl)b;
        if (bImpl.state == Bundle.UNINSTALLED) {
          throw new IllegalArgumentException(NLS.fmt("{0} has already been uninstalled", bImpl));
        }
        return bImpl.autostart > 0;
      }
    } finally {
      if (current != null) PrivThManagerImpl.unmark0(current);
    }    
  }
  
  /**
   * The activation policy is in use when autostart equals 2.
   */
  public boolean isBundleActivationPolicyUsed(Bundle bundle) {
    final Thread current = PrivThManagerImpl.markCurrent0();
    try {
      if (bundle == Framework.systemBundle) {
        return false;
      } else {
        BundleImpl bImpl = (BundleImpl)bundle;
        if (bImpl.state == Bundle.UNINSTALLED) {
          throw new IllegalArgumentException(NLS.fmt("{0} has already been uninstalled", bundle));
        }
        return bImpl.autostart == 2;
      }
    } finally {
      if (current != null) PrivThManagerImpl.unmark0(current);
    }    
  }
  
  
	/**
	 * Joined to each transaction that records a level: commit applies the recorded levels,
	 * rollback discards them, and prepare has nothing to do.
	 */
	class TransactionResourceImpl implements TransactionResource {

		public void prepare(TransactionContext ctx) {
		}

		public void commit(TransactionContext ctx) {
      HashObjIntNS bundles = null;
		  synchronized (synch) {
		    if (transactions == null) return;
		    // The table is removed under synch, so a second commit or a rollback for the same
		    // context finds nothing.
		    bundles = (HashObjIntNS)transactions.remove(ctx);
      }
      if (bundles != null) {
        // keys and values are parallel arrays of the hash table; null slots are skipped.
        for (int i = 0; i < bundles.values.length; i++) {
          BundleImpl bundle = (BundleImpl)bundles.keys[i];
          if (bundle != null) {
            synchronized (bundle.synch) {
              // 0xffffffff - 4 equals ~4, so only the pending-level bit is cleared. The bundle is
              // released from the transaction once no other pending action remains.
              if ((bundle.trActions &= 0xffffffff - 4) == 0) {
                bundle.trCtx = null;
              }
            }
            // Applies the level with skipTransactions true, so it takes effect now instead of
            // being recorded again.
            setBundleStartLevel(bundle, bundles.values[i], true);
          }
        }
      }
		}

		public void rollback(TransactionContext ctx) {
      HashObjIntNS bundles = null;
		  synchronized (synch) {
		    if (transactions == null) return;
		    bundles = (HashObjIntNS)transactions.remove(ctx);
      }
      if (bundles != null) {
        for (int i = 0; i < bundles.values.length; i++) {
          BundleImpl bundle = (BundleImpl)bundles.keys[i];
          if (bundle != null) {
            synchronized (bundle.synch) {
              if ((bundle.trActions &= 0xffffffff - 4) == 0) {
                bundle.trCtx = null;
              }
            }
          }
        }
      }
		}
	}
	
	/**
	 * Returns the pending table for tCtx. trResImpl joins the transaction only when that table is
	 * first created, so it joins once per context.
	 */
	HashObjIntNS initTransactions(TransactionContext tCtx) {
    synchronized (synch) {
      if (transactions == null) {
        transactions = new Hashtable();
      }
      HashObjIntNS table = (HashObjIntNS)transactions.get(tCtx);
      if (table == null) {
        table = new HashObjIntNS();
        transactions.put(tCtx, table);
        tCtx.join(trResImpl);
      }
      return table;
    }
	}
}
