/*
 * Tracks which bundle context each thread runs in and limits how many threads may be created, both
 * overall and per bundle group. A per-thread map from Thread to context name takes priority over
 * the context derived from the thread's group. The switch methods set or clear that map entry and
 * return the previous context name, so a caller can switch back. The group-derived context is the
 * ancestor group directly below the root group. Thread-creation checks build a per-location limit
 * record on first use.
 */
package com.zalnoren.mbs.impl.framework.module.resman;

import com.zalnoren.mbs.framework.classloader.ClassProvider;
import com.zalnoren.mbs.impl.framework.BundleImpl;
import com.zalnoren.mbs.impl.framework.Debug;
import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.mbs.impl.framework.FwImplAccess;
import com.zalnoren.mbs.impl.framework.PrivThManagerImpl;
import com.zalnoren.util.io.ExternalizableDictionary;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.Bundle;

public final class ResourceManagerImpl extends AbstractResourceManager {
  /**
   * Thread to context name: a bundle location, "System Bundle" or EMPTY_CONTEXT.
   * getCurrentContextName consults it before the thread-group walk.
   */
  private Hashtable contextMap = new Hashtable(5);
  /**
   * Bundle location (the group name) to its BundleRes. An entry is created by checkThreadCreation
   * and dropped by removeContext.
   */
  private Hashtable data = new Hashtable(5);
  private int maxThreads;
  private int maxBundleThreads;
  private ThreadGroup main;
  /**
   * Class loader of String. switchToObjectContext stops its loader walk at it and switches to the
   * system context.
   */
  static ClassLoader sysLoader = "".getClass().getClassLoader();


  /**
   * A maxThreads value below 2 or unparsable becomes 1000, so "1" gives 1000. A negative or
   * unparsable MaxBundleThreads becomes 100, but 0 is kept.
   */
  public ResourceManagerImpl() {
    String tcount = Framework.sysprops.getProperty("mbs.resman.maxThreads");
    if (tcount != null) {
      try {
        maxThreads = Integer.parseInt(tcount);
        if (maxThreads < 2) {
          maxThreads = 1000;
        }
      }
      catch( Exception exc ) {
        maxThreads = 1000;
      }
    }
    else {
      maxThreads = 1000;
    }
    tcount = Framework.sysprops.getProperty("mbs.resman.MaxBundleThreads");
    if (tcount != null) {
      try {
        maxBundleThreads = Integer.parseInt(tcount);
        if (maxBundleThreads < 0) {
          maxBundleThreads = 100;
        }
      }
      catch( Exception exc ) {
        maxBundleThreads = 100;
      }
    }
    else {
      maxBundleThreads = 100;
    }

    // The root group must be set before any getGroup0 walk, because every walk compares against
    // it.
    main = FwImplAccess.getRootThGroup();
    initTimeOut();
  }


  /**
   * Exceptions from the superclass are swallowed, so the result may be null. An ActiveThreads
   * entry, the live count as a decimal string, is added only when the bundle's group has running
   * threads.
   */
  public ExternalizableDictionary getResourceAllocations(String bundleLocation) throws java.lang.IllegalArgumentException {
    Thread current = PrivThManagerImpl.markCurrent0();
    try {
      ExternalizableDictionary exDict = null;
      try {
        exDict = super.getResourceAllocations(bundleLocation);
      }
      catch (Exception exc) {
        // ignore - returns null
      }

      BundleRes bRes = (BundleRes) data.get(bundleLocation);
      if (bRes != null && bRes.root.activeCount() > 0) {
        if (exDict == null) {
          exDict = new ExternalizableDictionary(2);
        }
        exDict.put("ActiveThreads", bRes.root.activeCount() + "");
      }

      return exDict;
    }
    finally {
      if (current != null) {
        PrivThManagerImpl.unmark0(current);
      }
    }
  }


  /**
   * Overwrites any mapping for the current thread and, unlike the switch methods, returns no
   * previous context.
   */
  public void switchToNewContext(BundleImpl bundle) throws java.lang.Exception {
    Thread th = Thread.currentThread();
    contextMap.put(th, FwImplAccess.getLocation(bundle));
  }


  /**
   * Dropping the record means the next checkThreadCreation for this location reads its limit
   * afresh.
   */
  public void removeContext(Bundle b) throws Exception {
    data.remove(FwImplAccess.getLocation((BundleImpl)b));
    cleanAll();
  }


  public String getCurrentContextName() {
    Thread current = PrivThManagerImpl.markCurrent0();
    try {
      Thread th = Thread.currentThread();
      String cxName = (String) contextMap.get(th);
      return cxName == null ? getThreadContext(th) : cxName;
    }
    finally {
      if (current != null) {
        PrivThManagerImpl.unmark0(current);
      }
    }
  }


  /**
   * Returns "System Bundle" when the walk yields null or the root group itself; otherwise it
   * returns the top-level group's name.
   */
  private String getThreadContext(Thread th) {
    // While the group walk runs, Framework.sm.marked holds the current thread under the lock on
    // sm. It is cleared in finally, even when the walk throws.
    synchronized (Framework.sm) {
      Framework.sm.marked = Thread.currentThread();
      try {
        ThreadGroup temp = getGroup0(th.getThreadGroup());
        return temp == null || temp == main ? "System Bundle" : (String) temp.getName();
      }
      finally {
        Framework.sm.marked = null;
      }
    }
  }


  public ThreadGroup getGroup(ThreadGroup group) {
    synchronized (Framework.sm) {
      Framework.sm.marked = Thread.currentThread();
      try {
        return getGroup0(group);
      }
      finally {
        Framework.sm.marked = null;
      }
    }
  }


  /**
   * Example: with main → A → B → C, starting at C returns A. A group whose chain reaches a null
   * parent without meeting main returns null, and main itself returns main.
   */
  ThreadGroup getGroup0(ThreadGroup group) {
    ThreadGroup temp = group, parent;
    while(temp != null && (parent = temp.getParent()) != main && temp != main) {
      if (parent == null) {
        return null;
      }
      temp = parent;
    }
    return temp;
  }


  public String switchToObjectContext(Object o, boolean allowSysSwitch) {
    Thread current = PrivThManagerImpl.markCurrent0();
    try {
      if (Debug.resman)
        Debug.printDebug(3072, 801, o);

      if (o == null) {
        return null;
      }
      // Walks from the class's loader to the loader of that loader's class. The first
      // ClassProvider found decides the bundle; a null loader ends the walk in sysSwitch.
      ClassLoader loader = o.getClass().getClassLoader();
      while (loader != null) {
        if (loader.equals(sysLoader)) {
          return sysSwitch(allowSysSwitch);
        }
        if (loader instanceof ClassProvider) {
          return switchToBundleContext(((ClassProvider)loader).getBundle(), allowSysSwitch);
        }
        loader = loader.getClass().getClassLoader();
      }
      return sysSwitch(allowSysSwitch);
    }
    finally {
      if (current != null) {
        PrivThManagerImpl.unmark0(current);
      }
    }
  }  


  public String switchToContext(String string, boolean allowSysSwitch) {
    Thread current = PrivThManagerImpl.markCurrent0();
    try {
      if (Debug.resman) {
        Debug.printDebug(3072, 802, string);
      }

      if (string == null) {
        return null;
      }

      // EMPTY_CONTEXT is accepted only with allowSysSwitch; otherwise null is returned and the map
      // is unchanged.
      if (EMPTY_CONTEXT.equals(string)) {
        if (allowSysSwitch) {
          Thread th = Thread.currentThread();
          String old = (String) contextMap.put(th, EMPTY_CONTEXT);
          return old == null ? getThreadContext(th) : old;
        }
        return null;
      }

      if ("System Bundle".equals(string)) {
        return sysSwitch(allowSysSwitch);  
      }
      
      // If getBundle yields null for the location, switchToBundleContext returns null.
      Bundle b = Framework.bundles.getBundle(string);
      return switchToBundleContext(b, allowSysSwitch);
    }
    finally {
      if (current != null) {
        PrivThManagerImpl.unmark0(current);
      }
    }
  }


  public String switchToBundleContext(Bundle bundle, boolean allowSysSwitch) {
    Thread current = PrivThManagerImpl.markCurrent0();
    try {
      // remove context of not live bundles
      sendCleanAll();

      // Stale mappings are purged before the null check, so even a null bundle triggers the purge.
      if (bundle == null) {
        return null;
      }

      if (Debug.resman) {
        Debug.printDebug(3072, 803, 
          FwImplAccess.getLocation((BundleImpl)bundle));
      }

      if (bundle == Framework.systemBundle) {
        return sysSwitch(allowSysSwitch);
      }

      // Only ACTIVE, STARTING or STOPPING bundles can be entered; any other state returns null
      // without touching the map.
      if ((bundle.getState() & (Bundle.ACTIVE | Bundle.STARTING | Bundle.STOPPING)) == 0) {
        return null;
      }

      Thread th = Thread.currentThread();
      // If the thread's own group already names this bundle, the override is removed rather than
      // stored, so the group-derived context applies again.
      String name = getThreadContext(th);
        // we need to forget initial context
      String mapName = FwImplAccess.getLocation((BundleImpl)bundle).equals(name) ? 
        (String) contextMap.remove(th) : 
        (String) contextMap.put(th, FwImplAccess.getLocation((BundleImpl)bundle));
      // Returns the previous override, or the group-derived name when there was none.
      return mapName == null ? name : mapName;
    }
    finally {
      if (current != null) {
        PrivThManagerImpl.unmark0(current);
      }
    }
  }  


  /**
   * With allowSysSwitch false, returns null and leaves the map unchanged.
   */
  private String sysSwitch(boolean allowSysSwitch) {
    if (allowSysSwitch) {
      Thread th = Thread.currentThread();
      String mapName = (String) contextMap.put(th, "System Bundle");
      return mapName == null ? getThreadContext(th) : mapName;
    }

    return null;
  }

  
  /**
   * Iterates a clone so entries can be removed from contextMap during the loop.
   */
  public void cleanAll() {
    Hashtable old = (Hashtable) contextMap.clone();

    Enumeration enumTmp = old.keys();
    while (enumTmp.hasMoreElements()) {
      Thread next = (Thread) enumTmp.nextElement();
      // Thread.getThreadGroup returns null once a thread has terminated, so dead threads are
      // dropped first.
      if (next.getThreadGroup() == null) {
        contextMap.remove(next);
        continue;
      }    
      Bundle b = Framework.bundles.getBundle((String) contextMap.get(next));
      // Mappings are also dropped unless their bundle is ACTIVE or STARTING; STOPPING counts here,
      // though switchToBundleContext accepts it.
      if (b == null || (b.getState() & (Bundle.ACTIVE | Bundle.STARTING)) == 0) {
        contextMap.remove(next);
      }
    }
  }


  /**
   * Throws RuntimeException when a limit is reached. A bundle's limit is fixed when its record is
   * first built. Example: BundleThreads "50" gives 50; "500" is capped to maxBundleThreads, 100 by
   * default; with no requirement and no DefBundleThreads property, the limit is 10.
   */
  public void checkThreadCreation(ThreadGroup bundleGroup) {
    sendCleanAll();

    // The limit counts threads across the whole tree under the root group, not only the caller's
    // bundle.
    if (main.activeCount() >= maxThreads) {
      throw new RuntimeException("Active threads limit reached.");
    }

    String name = bundleGroup.getName();

    BundleRes bRes = (BundleRes) data.get(name);
    if (bRes == null) {
      Dictionary dict = super.getResourceRequirements(name);
      int maxTh = -1;
      if (dict != null) {
        String lim = (String) dict.get("BundleThreads");
        if (lim != null) { 
          maxTh = Integer.parseInt(lim);
        }
      }
      if (maxTh < 0) {
        // This default is read from System properties, not from Framework.sysprops like the
        // constructor's limits.
        String threads = System.getProperty("mbs.resman.DefBundleThreads");
        if (threads != null) {
          try {
            maxTh = Integer.parseInt(threads);
            if (maxTh < 0) {
              maxTh = 10;
            }
          }
          catch( Exception exc ) {
            maxTh = 10;
          }
        }
        else {
          maxTh = 10;
        }
      }
      if (maxTh > maxBundleThreads) {
        maxTh = maxBundleThreads;
      }

      bRes = new BundleRes(bundleGroup, maxTh);
      data.put(name, bRes);
    }

    // Counts threads in the group stored in the record, which is the group passed when the record
    // was created.
    if (bRes.root.activeCount() >= bRes.maxThreads) {
      throw new RuntimeException("Threads limit reached");
    }
  }
}
