/*
 * Tracks resource use and limit violations for one bundle or a group of bundles, and also serves
 * as the dictionary snapshot of that use. initResourceContext puts each installed bundle into a
 * context chosen from its ResourcePolicy: the shared system context, a context shared by bundles
 * whose group policy is the same cache key, or a new per-bundle context. Two static maps, one
 * keyed by policy and one by name, are both guarded by the lock on cache and let later callers
 * find a context by name or by thread group. Most check methods update counters and go through
 * checkViolations, returning true once violations exceed maxViolations; doAction then applies the
 * policy's action to the bundles. getResourceAllocations rebuilds the dictionary contents, through
 * ContextPEA when privileged execution is on, and remove detaches a bundle, stopping threads and
 * unregistering the context when the last one leaves.
 */
package com.zalnoren.mbs.impl.framework.module.resman;

import com.zalnoren.mbs.framework.resman.ResourceConstants;
import com.zalnoren.mbs.framework.resman.ResourceContextCallback;
import com.zalnoren.mbs.framework.resman.ResourceEvent;
import com.zalnoren.mbs.framework.security.AbstractPEA;
import com.zalnoren.mbs.impl.framework.BundleImpl;
import com.zalnoren.mbs.impl.framework.FWLog;
import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.mbs.impl.framework.FwImplAccess;
import com.zalnoren.mbs.impl.framework.PrivThManagerImpl;
import com.zalnoren.util.io.ExternalizableDictionary;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The class <code>ResourceContext</code> contains the list with all resource
 * dependencies of current bundle. Each context contains information about the
 * used CPU and memory of all its bundles, generated number of violations and
 * some additional information's.
 *
 */
public final class ResourceContext extends ExternalizableDictionary
    implements ResourceConstants {
  /**
   * Supplies thread, CPU, OOM and socket figures. The boolean constructor sets it to null while
   * the built-in constants are created, so it must be assigned before any check or allocation
   * method dereferences it.
   */
  static DefaultResourceManager resourceManager;

  public final ResourcePolicy resourcePolicy;
  public final ArrayList bundles;
  public final String name;
  /**
   * Code of the most recent violation, which generatePropertyMap turns into a property name: 0
   * CPU, 1 OOM, 2 disk, open files or writes, 3 threads.
   */
  public int lastViolation;
  /**
   * Value that caused the last violation; for thread violations it holds numThreads, not the
   * compared value.
   */
  public long valueOfLastViolation;
  public ThreadGroup threadGroup;
  public ArrayList threads;
  /**
   * Running violation count, compared with maxViolations for the return value and with
   * intermediateViolations for callback notification.
   */
  int violations;
  int violations_lastCheck;
  /**
   * Thread-limit hits recorded by checkThreads(true) and not yet folded into violations by
   * checkThreads(false).
   */
  int th_violations = 0;
  /**
   * Flag that checkSockets turns into one violation and then clears.
   */
  public boolean socks_violations = false;

  /**
   * Maps each ResourcePolicy to its context; its monitor also guards nameCache. It must be
   * initialized before EMPTY_CONTEXT and SYSTEM_CONTEXT, because static fields initialize in text
   * order and their constructor writes here. Weak keys let an entry disappear once its policy is
   * no longer strongly referenced.
   */
  private final static WeakHashMap cache = new WeakHashMap();
  /**
   * Strong map from context name to context, used by getResourceContext(String) and listNames.
   */
  private final static HashMap nameCache = new HashMap();

  // instance state
  private WeakHashMap sockets;
  public int numSockets = 0;
  public int numOpenFiles = 0;
  public int numWrites = 0;
  private float cpuUsage;

  /**
   * -1 means not yet computed; checkDisk and getResourceAllocations0 treat it as a request for a
   * full scan.
   */
  public long diskUsage = -1;
  private int numThreads;

  /**
   * Both constants are stored in cache under SYSTEM_POLICY, so SYSTEM_CONTEXT, built next,
   * replaces this one there; EMPTY_CONTEXT stays reachable only by name. Its bundle list is null.
   */
  public static final ResourceContext EMPTY_CONTEXT = new ResourceContext(false);
  public static final ResourceContext SYSTEM_CONTEXT = new ResourceContext(true);

  public int numChecks = 0;

  static {
    sysBundlesInBase = false;
    // sysBundlesInBase is declared without an initializer, so the value read here is not
    // overwritten later in class initialization.
    sysBundlesInBase = Framework.getBoolean("mbs.resman.sysBundlesInBase");
    // The executor is created only when privileged execution is on; each use below is behind the
    // same flag.
    pea = Framework.useDoPrivileged ? new ResourceContext.ContextPEA() : null;
  }

  /**
   * <p>Returns the names of all contexts known to the framework</p>
   *
   * @return array with the names of the contexts
   */
  static final String[] listNames() {
    // Locks on cache because that monitor also guards nameCache. Copying to an array keeps callers
    // off the live key set.
    synchronized (ResourceContext.cache) {
      Set keys = ResourceContext.nameCache.keySet();
      return (String[]) keys.toArray(new String[keys.size()]);
    }
  }

  /**
   * Outside callers may not change the snapshot; this class fills and clears it through super.put
   * and super.clear instead.
   */
  public synchronized Object put(Object key, Object value) throws IllegalArgumentException {
    throw new RuntimeException();
  }

  public synchronized Object remove(Object key) throws IllegalArgumentException {
    throw new RuntimeException();
  }

  public synchronized void clear() {
    throw new RuntimeException();
  }

  /***********************************************************************************
   *
   * Construction / life cycle
   *
   ***********************************************************************************/

  /**
   * <p>Creates corresponding context for each new installed bundle</p>
   *
   * @param bundle the installed bundle
   */
  public static void initResourceContext(final BundleImpl bundle) {
    if (bundle == null) throw new NullPointerException();
    ResourceContext ctx = null;

    // The choice of context and setResourceContext run under the cache lock, so two bundles with
    // the same group policy cannot each create a context.
    synchronized (ResourceContext.cache) {
      // System bundles share SYSTEM_CONTEXT only when the mbs.resman.sysBundlesInBase property is
      // set; otherwise they get a context like any other bundle.
      if (sysBundlesInBase && FwImplAccess.isSystem(bundle)) {
        ResourceContext.SYSTEM_CONTEXT.add(bundle);
        ctx = ResourceContext.SYSTEM_CONTEXT;
      }

      if (null == ctx) {
        final ResourcePolicy rp = ResourcePolicy.getResourcePolicy(bundle);
        // Under a group policy the first bundle creates the context, which registers itself in
        // cache; later bundles with the same policy key are appended, ignoring duplicates.
        if (rp.groupPolicy) {
          ctx = (ResourceContext) ResourceContext.cache.get(rp);
          if (null == ctx) {
            ctx = new ResourceContext(rp, bundle);
          } else {
            ctx.add(bundle);
          }
        } else {
          // Without a group policy each bundle gets a fresh context, which replaces any cache or
          // name entry under the same key.
          ctx = new ResourceContext(rp, bundle);
        }
      }
      FwImplAccess.setResourceContext(bundle, ctx);
    }
    if (FWLog.resman && FWLog.LVL >= 4) {
      FWLog.instance.debug(0L,
              NLS.fmt("[Resman] Running bundle \"{0}\" in {1}", bundle, ctx), null);
    } else if (FWLog.LVL >= 3) {
      FWLog.instance.info(0L,
              NLS.fmt("[Resman] Running bundle \"{0}\" in {1}", bundle, ctx.name));
    }
  }

  /**
   * null resolves to EMPTY_CONTEXT, and the two built-in names are matched before the map lookup.
   * An unknown name raises IllegalArgumentException rather than returning null.
   */
  public static final ResourceContext getResourceContext(String name) {
    if (name == null) return ResourceContext.EMPTY_CONTEXT;
    if (ResourceContext.EMPTY_CONTEXT.name.equals(name)) return ResourceContext.EMPTY_CONTEXT;
    if (ResourceContext.SYSTEM_CONTEXT.name.equals(name)) return ResourceContext.SYSTEM_CONTEXT;
    ResourceContext ctx;
    synchronized (cache) {
      ctx = (ResourceContext) nameCache.get(name);
    }
    if (null == ctx)
      throw new IllegalArgumentException(NLS.fmt("[Resman] Unable to find context with name \"{0}\"", name));
    return ctx;
  }

  /**
   * Finds the context of a thread group through the bundle-level group from
   * ThreadUtils.getBundleGroup; a null root yields the system context. The scan compares the root
   * with each cached context's threadGroup by identity. When nothing matches, an error is logged
   * and SYSTEM_CONTEXT is returned, so this method never returns null.
   */
  public static final ResourceContext getResourceContext(ThreadGroup caller, ThreadGroup sys) {
    ThreadGroup root = ThreadUtils.getBundleGroup(caller, sys);
    if (null == root) return ResourceContext.SYSTEM_CONTEXT;
    synchronized (ResourceContext.cache) {
      for (Iterator i = ResourceContext.cache.values().iterator(); i.hasNext(); ) {
        ResourceContext ctx = (ResourceContext) i.next();
        if (ctx.threadGroup == root) {
          if (FWLog.resman && FWLog.LVL >= 4) {
            FWLog.instance.debug(0L,
                    NLS.fmt("[Resman] The context of thread group {0} is {1}", caller.getName(), ctx.name),
                    null);
          }
          return ctx;
        }
      }
    }
    if (FWLog.LVL >= 1) {
      FWLog.instance.error(0L,
              NLS.fmt("[Resman] Unable to find the context of thread group {0}", caller.getName()), null);
    }
    return ResourceContext.SYSTEM_CONTEXT;
  }

  private ResourceContext(final ResourcePolicy pol, final Bundle b) {
    if (pol == null) throw new NullPointerException();
    this.resourcePolicy = pol;
    this.bundles = new ArrayList(5);
    this.bundles.add(b);
    final String name;
    if (b == Framework.systemBundle) {
      name = "System Bundle";
    } else if (pol.groupPolicy) {
      name = pol.groupName != null ? pol.groupName : "startlevel://" + pol.groupLevel;
    } else {
      name = FwImplAccess.getLocation((BundleImpl) b);
    }
    this.name = name;
    synchronized (ResourceContext.cache) {
      ResourceContext.cache.put(pol, this);
      ResourceContext.nameCache.put(this.name, this);
    }
  }

  /**
   * Builds the two built-in contexts under SYSTEM_POLICY; only the system one gets a bundle list.
   */
  private ResourceContext(final boolean system) {
    ResourceContext.resourceManager = null;
    this.resourcePolicy = ResourcePolicy.SYSTEM_POLICY;
    this.bundles = system ? new ArrayList(5) : null;
    this.name = system ? "System Bundle" : "EmptyContext";
    synchronized (ResourceContext.cache) {
      ResourceContext.cache.put(this.resourcePolicy, this);
      ResourceContext.nameCache.put(this.name, this);
    }
  }

  /**
   * Association happens once. It throws only when a group is already set and the new one is
   * non-null; passing null clears it and allows a new association.
   */
  public final void setThreadGroup(final ThreadGroup g) {
    if (this.threadGroup != null && g != null) {
      throw new IllegalStateException("Thread group is already associated");
    }
    if (FWLog.resman && FWLog.LVL >= 4) {
      FWLog.instance.debug(0L,
              NLS.fmt("[Resman] Associating thread group \"{0}\" with context \"{1}\"", g != null ? g.getName() : null, this.name), null);
    }
    this.threadGroup = g;
  }

  /**
   * Keeps the list free of duplicates under the list's own monitor, which the other methods also
   * use.
   */
  private final void add(final Bundle b) {
    synchronized (this.bundles) {
      if (!this.bundles.contains(b)) {
        this.bundles.add(b);
      }
    }
  }

  final void remove(final BundleImpl b) {
    if (FWLog.resman && FWLog.LVL >= 4) {
      FWLog.instance.debug(0L,
              NLS.fmt("[Resman] Removing bundle \"{0}\" from context \"{1}\"", b, this.name), null);
    }
    ResourcePolicy pol = null;
    boolean destroy = false;
    synchronized (this.bundles) {
      // When only one bundle is left, the context's threads are stopped with destroy=true, which
      // hands the thread group to stopThreads, before the bundle leaves the list. The built-in
      // contexts are never marked for destruction.
      if (this.bundles.size() == 1) {
        this.stop(true);
        destroy = !isSystem() && !isEmpty();
      }
      this.bundles.remove(b);
    }
    // Map cleanup takes the cache lock only after the bundles lock has been released.
    synchronized (ResourceContext.cache) {
      if (destroy) {
        if (FWLog.resman && FWLog.LVL >= 4) {
          FWLog.instance.debug(0L,
                  NLS.fmt("[Resman] Destroyed context \"{0}\"", this.name), null);
        }
        ResourceContext.cache.remove(this.resourcePolicy);
        ResourceContext.nameCache.remove(this.name);
        pol = this.resourcePolicy;
      }
      // pol stays null when the context survives with other bundles, so uncache then receives
      // null.
      ResourcePolicy.uncache(pol, b);
      // The bundle is detached from this context in every case, even when the context lives on.
      FwImplAccess.setResourceContext(b, null);
    }
  }

  /***********************************************************************************
   *
   * Service Interface
   *
   ***********************************************************************************/

  int getSocketCount() {
    // Weak keys drop sockets once they are garbage collected, so this counts sockets still
    // reachable: three added and one collected gives 2.
    return this.sockets == null ? 0 : this.sockets.size();
  }

  /**
   * Created on first use; values are null, so the map acts as a weak set.
   */
  void addSocket(final Socket s) {
    if (this.sockets == null) {
      this.sockets = new WeakHashMap(3);
    }
    this.sockets.put(s, null);
  }

  /**
   * Identity test against the singleton, not a comparison by name.
   */
  public final boolean isSystem() {
    return this == ResourceContext.SYSTEM_CONTEXT;
  }

  public final boolean isEmpty() {
    return this == ResourceContext.EMPTY_CONTEXT;
  }

  /***********************************************************************************
   *
   * == Object interface ==
   *
   ***********************************************************************************/

  public final synchronized String toString() {
    // Synchronized so the fields are read under the same monitor that getResourceAllocations uses.
    return "ResourceContext [" +
            "name=" + this.name +
            ", threadGroup=" + ((this.threadGroup == null) ? null : this.threadGroup.getName()) +
            ", bundles=" + this.bundles +
            ", isEmpty()=" + isEmpty() +
            ", isSystem()=" + isSystem() +
            ", cpuUsage=" + this.cpuUsage +
            ", diskUsage=" + this.diskUsage +
            ", numThreads=" + this.numThreads +
            ", sockets=" + this.sockets +
            ", violations=" + this.violations +
            ", resourcePolicy=" + this.resourcePolicy +
            "]";
  }

  /**
   * Identity equality: two contexts with equal name and policy are still different.
   */
  public boolean equals(final Object o) {
    return this == o;
  }

  /***********************************************************************************
   *
   * Resource management
   *
   ***********************************************************************************/

  /**
   * <p>Gets the current resource usage of bundle in its context</p>
   *
   * @return ExternalizableDictionary which contains resource values used
   * from bundle
   */
  public final synchronized ExternalizableDictionary getResourceAllocations() {
    // it is synchronized because addResourceXX() is not thread-safe
    Thread curThread = PrivThManagerImpl.markCurrent0();
    try {
      if (!Framework.useDoPrivileged) {
        return getResourceAllocations0();
      }

      try {
        // Calls getResourceAllocations0 through ContextPEA with this context as arg1. Any
        // exception is logged as a warning and null is returned, so callers must handle null.
        return (ExternalizableDictionary) pea.doPrivileged(ContextPEA.GET_RES_ALLOC, this, null);
      } catch (Exception exc) {
        if (FWLog.LVL >= 2) {
          FWLog.instance.warning(
                  0L, NLS.fmt("Error occurred: {0}", exc.getMessage()), exc);
        }
        return null;
      }
    } finally {
      // The thread is unmarked only when markCurrent0 returned one; finally makes this happen on
      // every exit path.
      if (curThread != null) PrivThManagerImpl.unmark0(curThread);
    }
  }

  ExternalizableDictionary getResourceAllocations0() {
    // Clearing first means keys not rewritten on this call, such as num_sockets or the process_*
    // values, do not survive from an earlier call.
    super.clear();
    // The system context also reports process-wide figures under process_* keys; its own CPU sum
    // is capped at 100.
    if (isSystem()) {
      // compute process values
      if (DefaultResourceManager.checkCPU) {
        calculateCPU(100);
      }

      this.numThreads = ResourceContext.resourceManager.getThreadsCount(this);
      int th = ResourceContext.resourceManager.countThreads(ResourceContext.resourceManager.main);
      super.put("process_num_threads", String.valueOf(th));
      super.put("process_cpu_usage", String.valueOf(ThreadUtils.getCpuUsage()));
      super.put("process_num_sockets", String.valueOf(ResourceContext.resourceManager.getSystemSocketCount()));
      if (DefaultResourceManager.checkDisk) {
        super.put("process_disk_usage", String.valueOf(getTotalDiskUsage()));
      }
    }

    // For ResManAccess.vm values 2 and 3 the thread count is refreshed for every context, not only
    // the system one.
    if (ResManAccess.vm == 2 || ResManAccess.vm == 3) {
      this.numThreads = ResourceContext.resourceManager.getThreadsCount(this);
    }

    // recalculate disk usage if it is unknown or not limited
    final long max = this.resourcePolicy.maxDisk;
    if (DefaultResourceManager.checkDisk) {
      // Rescans only when usage is unknown (-1) or disk use is unlimited (max < 0); a limited
      // context keeps the running figure that checkDisk maintains.
      if (this.diskUsage < 0 || max < 0) {
        calculateDiskUsage(Long.MAX_VALUE);
      }
    }

    // compute this context values
    if (DefaultResourceManager.checkCPU && !isSystem() && this.resourcePolicy.maxCPU == -1) {
      calculateCPU(100);
    }

    super.put("cpu_usage", String.valueOf(this.cpuUsage));
    super.put("num_threads", String.valueOf(this.numThreads));
    super.put("num_violations", String.valueOf(this.violations));

    // disk_usage is left out while usage is unknown, and num_sockets is left out until a socket
    // has been added.
    if (this.diskUsage >= 0) {
      super.put("disk_usage", String.valueOf(this.diskUsage));
    }

    if (this.sockets != null) {
      super.put("num_sockets", String.valueOf(this.sockets.size()));
    }
    // The returned dictionary is this object itself, not a copy, so the next rebuild overwrites
    // what callers hold.
    return addResourceXX();
  }

  /**
   * <p>Gets the requirements for bundle resources</p>
   *
   * @return ExternalizableDictionary which contains resource dependencies
   * of bundle
   */
  public final ExternalizableDictionary getResourceRequirements() {
    // Absent values are passed as null: no thread group name, or no bundle list as for
    // EMPTY_CONTEXT.
    return this.resourcePolicy.fillProps(this.name,
            this.threadGroup == null ? null : this.threadGroup.getName(),
            this.bundles == null ? null : this.bundles.toString());
  }

  /**
   * <p>Executes action defined in the resource constraints</p>
   */
  public final void doAction() {
    // Built-in contexts never have an action applied.
    if (isSystem() || isEmpty()) {
      return;
    }
    Object bundles_tmp[] = null;
    synchronized (this.bundles) {
      // Works on a copy, because stop or uninstall can lead to remove() changing the list during
      // the loop.
      bundles_tmp = this.bundles.toArray();
    }

    // executing the action
    final int action = this.resourcePolicy.action;
    String saction = null;
    // Action names are resolved only when the log level is 3 or more; otherwise saction stays null
    // and the event message below carries that null.
    if (FWLog.LVL >= 3) {
      switch (action) {
        case 1:
          saction = "stop";
          break;
        case 2:
          saction = "disable";
          break;
        case 3:
          saction = "uninstall";
          break;
        case 4:
          saction = "blacklist";
          break;
      }
      FWLog.instance.info(
              0L,
              NLS.fmt("[Resman] Executing action on Resource Context {0} : {1}", this.name, saction));
    }

    // Announce that action has been executed.
    Framework.events.frameworkEvent(new ResourceEvent(
            8388608,
            Framework.systemBundle,
            new Exception(NLS.fmt("[Resman] Executing action on Resource Context {0} : {1}", this.name, saction)),
            generatePropertyMap()));

    // Each bundle is handled on its own: a throw from one is logged and the loop goes on to the
    // next.
    for (int i = 0; i < bundles_tmp.length; i++) {
      try {
        Bundle b = (Bundle) bundles_tmp[i];

        // stopping the bundle
        switch (action) {
          // Code 1 stops, 2 stops and makes the bundle unresolvable, 3 and 4 both uninstall here;
          // other codes only produce the log and event.
          case 1:
            b.stop(IGNORE_STATE);
            break;

          case 2:
            b.stop(IGNORE_STATE);
            Framework.fwAccess.setResolvable(false, b);
            break;

          case 3:
            b.uninstall();
            break;

          case 4:
            b.uninstall();
            break;
          default:
            break;
        }
      } catch (Throwable th) {
        if (FWLog.LVL >= 1) {
          FWLog.instance.error(
                  0L,
                  NLS.fmt("[Resman] Error executing action policy {0} for bundle {1}", Integer.toString(action), bundles_tmp[i]),
                  th);
        }
      }
    }
  }

  /**
   * Checks all bundle resource spendings and compare them with
   * the allowed
   *
   */

  public final boolean checkOOM() {
    // The system context is exempt, while a call on the empty context means the caller's group was
    // torn down, so it throws.
    if (isSystem()) {
      return false;
    }
    if (isEmpty()) {
      throw new RuntimeException(
              "Invalid caller context. The current group is destroyed and/or switched to empty context.");
    }

    // calculate the oom occurrences for this context
    final int num = ResourceContext.resourceManager.getOOM(this);
    ResourceContext.resourceManager.afterMemCheck();

    // OOM occurred we need to notify!
    if (num <= 0) {
      return false;
    }
    // The OOM count is measured against maxViolations with >=, so maxViolations 2 and two OOMs
    // already record a violation.
    return checkViolations(
            1,
            "[Resman] The bundle/group {0} violates OOM count restriction (number of generated OOMs = {2})",
            num, this.resourcePolicy.maxViolations);
  }

  public final boolean checkDisk(final long factor) {
    if (isSystem()) {
      return false;
    }
    if (isEmpty()) {
      throw new RuntimeException(
              "Invalid caller context. The current group is destroyed and/or switched to empty context.");
    }
    // With Framework.mmfs set, disk, open-file and write checks always report no violation.
    if (Framework.mmfs) {
      return false;
    }

    final long max = this.resourcePolicy.maxDisk;
    synchronized (this.bundles) {
      // check max disk is set
      if (max >= 0) {

        // if forced to check or the usage is not known yet
        if (this.diskUsage == -1 || factor == 0)
          calculateDiskUsage(Long.MAX_VALUE);
        else {
          // A non-zero factor is added as an estimate, and a rescan capped at max runs only if the
          // estimate passes the limit: with max 1000, usage 900 and factor 200, 1100 > 1000
          // triggers the scan. factor 0 forces a full scan.
          this.diskUsage += factor;
          if (this.diskUsage > max)
            calculateDiskUsage(max);
        }
      }
    }

    // With max < 0 checkViolations returns false whatever the usage.
    return checkViolations(2,
            "[Resman] The bundle/group {0} violates DISK usage restriction (max = {1}, current = {2})", this.diskUsage, max);
  }

  public final boolean checkOpenFiles() {
    if (isSystem()) {
      return false;
    }
    if (isEmpty()) {
      throw new RuntimeException("Invalid caller context. The current group is destroyed and/or switched to empty context.");
    }
    if (Framework.mmfs) {
      return false;
    }

    // Compares the public counter numOpenFiles, which this class only reads, with maxOpenFiles; it
    // is recorded under violation code 2, the same as disk.
    final long max = this.resourcePolicy.maxOpenFiles;
    return checkViolations(2,
            "[Resman] The bundle/group {0} violates number of opened files restriction(max = {1}, current = {2})",
            this.numOpenFiles, max);
  }

  public final boolean checkWriteCount() {
    if (isSystem()) {
      return false;
    }
    if (isEmpty()) {
      throw new RuntimeException("Invalid caller context. The current group is destroyed and/or switched to empty context.");
    }
    if (Framework.mmfs) {
      return false;
    }

    // Same pattern as checkOpenFiles, using numWrites against maxWrites.
    final long max = this.resourcePolicy.maxWrites;
    return checkViolations(2,
            "[Resman] The bundle/group {0} violates number of file write count restriction(max = {1}, current = {2})",
            this.numWrites, max);
  }

  public final boolean checkCPU() {
    if (isSystem()) {
      return false;
    }
    if (isEmpty()) {
      throw new RuntimeException("Invalid caller context. The current group is destroyed and/or switched to empty context.");
    }

    final int max = this.resourcePolicy.maxCPU;
    // Summing stops once the limit is reached: max 50 with threads at 30, 30 and 10 stops at 60,
    // and 60 >= 50 records a violation.
    calculateCPU(max);
    return checkViolations(0,
            "[Resman] The bundle/group {0} violates CPU usage restriction (max = {1}, current = {2})", this.cpuUsage, max);
  }

  public final boolean checkThreads(boolean newThread) {
    if (newThread) {
      // check the number of active threads for a process
      int th = ResourcePolicy.SYSTEM_POLICY.maxThreads;
      // The process-wide cap from SYSTEM_POLICY is checked before the context is considered, so it
      // also applies to the system context, and exceeding it throws instead of returning:
      // maxThreads 20 with 20 running gives 21 > 20.
      if (th >= 0 && ResourceContext.resourceManager.countThreads(ResourceContext.resourceManager.main) + 1 > th) {
        throw new RuntimeException("Active threads limit reached.");
      }

      if (isSystem()) {
        return false;
      }
      if (isEmpty()) {
        throw new RuntimeException("Invalid caller context. The current group is destroyed and/or switched to empty context.");
      }

      // Counts the thread about to be created: maxThreads 5 with 5 running gives 6 > 5, a
      // violation.
      this.numThreads = ResourceContext.resourceManager.getThreadsCount(this);
      boolean res = checkLimit(
              "[Resman] The bundle/group {0} violates THREAD usage restriction (max = {1}, current = {2})",
              this.numThreads + 1, this.resourcePolicy.maxThreads);

      if (res) {
        // Recorded so that a later checkThreads(false) call can fold it into violations.
        this.th_violations++;
      }
      return res;

    } else {
      // Adds pending thread violations to the total, resets them and returns whether the total
      // exceeds maxViolations; a negative limit means no limit.
      this.violations += this.th_violations;
      this.th_violations = 0;
      final int max = this.resourcePolicy.maxViolations;
      return (max >= 0 && this.violations > max);
    }
  }

  public final boolean checkSockets() {
    // Turns a pending socket flag into one violation, then applies the same maxViolations test.
    if (this.socks_violations) {
      this.violations++;
    }
    this.socks_violations = false;
    final int max = this.resourcePolicy.maxViolations;
    return max >= 0 && this.violations > max;
  }

  /***********************************************************************************
   *
   * Private resource management
   *
   ***********************************************************************************/

  /**
   * <p>Stops the current thread execution in this context</p>
   */
  private final void stop(boolean destroy) {
    // Zeroes the cached CPU and thread figures before stopping threads, so snapshots taken
    // afterwards show no use.
    if (isSystem() || isEmpty()) {
      return;
    }
    this.cpuUsage = 0f;
    this.numThreads = 0;

    synchronized (this.bundles) {
      // Held under the bundles lock so membership cannot change while threads are collected; the
      // thread group is passed only when the context is being destroyed.
      List threads = ResourceContext.resourceManager.getThreads(this);
      ResourceContext.resourceManager.stopThreads(threads, destroy ? this.threadGroup : null);
    }
  }

  private final boolean checkLimit(final String msg,
                                   final double val, final double max) {
    // Uses strict > where checkViolations uses >=, and returns true on any excess rather than only
    // beyond maxViolations.
    final boolean ret = max >= 0 && val > max;
    if (ret) {
      this.violations++;
      this.lastViolation = 3;
      this.valueOfLastViolation = this.numThreads;
      // if the number of generated violations is equals to the intermediate violations occurrence, sending the property map
      if (this.resourcePolicy.intermediateViolations >= 0 && this.violations == this.resourcePolicy.intermediateViolations)
        sendPropertyMap();
      if (FWLog.LVL >= 1) {
        FWLog.instance.error(
                0L, NLS.fmt(msg,
                        this.bundles, Double.toString(max), Double.toString(val)),
                null);
      }
    }
    return ret;
  }

  /**
   * Records a violation when val reaches a non-negative max, and notifies callbacks when the count
   * equals intermediateViolations exactly. It returns true only once the count exceeds
   * maxViolations: with maxViolations 2, the first two violations log warnings and return false,
   * and the third logs an error and returns true.
   */
  private final boolean checkViolations(final int violationType, final String msg, final double val, final double max) {
    // calculate current value and reported violations
    if (max >= 0 && val >= max) {
      this.violations++;
      this.lastViolation = violationType;
      this.valueOfLastViolation = (long) val;
      // if the number of generated violations is equals to the intermediate violations occurrence, sending the property map
      if (this.resourcePolicy.intermediateViolations >= 0 && this.violations == this.resourcePolicy.intermediateViolations)
        sendPropertyMap();

      // report time for some actions.
      final int i = this.resourcePolicy.maxViolations;
      if (i >= 0 && this.violations > i) {
        if (FWLog.LVL >= 1) {
          FWLog.instance.error(0L, NLS.fmt(msg,
                  this.bundles, Double.toString(max), Double.toString(val)), null);
        }
        return true;
      } else if (FWLog.LVL >= 2) {
        FWLog.instance.warning(0L, NLS.fmt(msg,
                this.bundles, Double.toString(max), Double.toString(val)), null);
      }
    }
    return false;
  }


  /**
   * Sums the CPU share of the context's threads into cpuUsage, stopping once the running total
   * reaches max.
   */
  private final void calculateCPU(final int max) {
    List threads = ResourceContext.resourceManager.getThreads(this);
    this.cpuUsage = 0;
    final int size;
    // With a negative max, a null list or no threads the result stays 0.
    if (threads != null && max >= 0 && (size = threads.size()) > 0) {
      for (int i = 0; i < size && this.cpuUsage < max; i++) {
        final float f;
        Thread th = (Thread) threads.get(i);
        // Null or dead threads add 0, and non-positive readings are skipped.
        f = (null != th) && th.isAlive() ? ResourceContext.resourceManager.getCpuUsage(th) : 0;
        if (f > 0)
          this.cpuUsage += f;
      }
    }
  }

  /**
   * Same privileged pattern as getResourceAllocations; exceptions are only logged, so diskUsage
   * keeps whatever value it had when the exception was thrown.
   */
  private final void calculateDiskUsage(long max) {
    Thread curThread = PrivThManagerImpl.markCurrent0();
    try {
      if (Framework.useDoPrivileged) {
        try {
          pea.doPrivileged(ContextPEA.CALC_DISK_USAGE, this, new Long(max));
        } catch (Exception exc) {
          if (FWLog.LVL >= 2) {
            FWLog.instance.warning(
                    0L, NLS.fmt("Error occurred: {0}", exc.getMessage()), exc);
          }
        }
      } else {
        calculateDiskUsage0(max);
      }
    } finally {
      // unmark
      if (curThread != null) PrivThManagerImpl.unmark0(curThread);
    }
  }

  /**
   * Restarts from 0 and adds each bundle's storage until max is reached, so the result may
   * overshoot max by the last files counted.
   */
  void calculateDiskUsage0(final long max) {
    this.diskUsage = 0;

    final int size = this.bundles.size();
    for (int x = 0; x < size && this.diskUsage < max; x++) {
      BundleImpl bundle = (BundleImpl) this.bundles.get(x);
      File file = FwImplAccess.getDataFile0(bundle, "");
      if (file != null) {
        // With keepDF off, the parent of the returned file is scanned instead, one directory level
        // higher.
        if (!Framework.keepDF) {
          // we need a file in this bundle directory
          file = new File(file.getParent());
        }
        this.diskUsage = flen(file, this.diskUsage, max);
      }
    }
  }

  /**
   * Adds up every storage root with no cap; a null root list gives 0.
   */
  private final static long getTotalDiskUsage() {
    long usage = 0;

    // sum the usage of all storage roots
    final String[] store_roots = Framework.storage.getStorageRoots();
    for (int i = 0; store_roots != null && i < store_roots.length; i++) {
      usage = flen(new File(store_roots[i]), usage, Long.MAX_VALUE);
    }
    return usage;
  }

  /**
   * Recursive size sum. File.list returns null for non-directories or on I/O error, which ends the
   * loop; scanning stops once usedSpace reaches max, so a scan capped at 1000 that returns 1200
   * was pushed over by its last file.
   */
  private final static long flen(final File dir, long usedSpace, final long max) {
    String file_names[] = dir.list();
    for (int i = 0; file_names != null && i < file_names.length && usedSpace < max; i++) {
      final File f = new File(dir, file_names[i]);
      if (f.isFile()) {
        usedSpace += f.length();
      } else if (f.isDirectory()) {
        usedSpace = flen(f, usedSpace, max);
      }
    }
    return usedSpace;
  }

  private final ExternalizableDictionary addResourceXX() {
    // Adds the context's identity keys to the snapshot and returns this same object.
    super.put("context_name", this.name);
    if (this.threadGroup != null) {
      super.put("context_thread_group", this.threadGroup.getName());
    }
    if (this.bundles != null) {
      super.put("context_bundles", this.bundles.toString());
    }
    return this;
  }

  /**
   * Synchronized like getResourceAllocations, so memory keys are not written during a rebuild; the
   * next rebuild clears them again.
   */
  public synchronized ExternalizableDictionary addMemoryUsage(final int free, final int used, final int all) {
    super.put("mem_free", Integer.toString(free));
    super.put("mem_used", Integer.toString(used));
    super.put("mem_total", Integer.toString(all));
    return this;
  }

  /**
   * Sends propertyMap to the implementation of ResourceContextCallback interface.
   *
   */
  private void sendPropertyMap() {
    // Callbacks are searched only among services registered by this context's own bundles.
    Object[] currentBundles = this.bundles.toArray();
    ArrayList received = new ArrayList();
    Map map = generatePropertyMap();

    for (int i = 0; i < currentBundles.length; i++) {
      try {
        Bundle bundle = (Bundle) currentBundles[i];
        ServiceReference[] servRefs = bundle.getRegisteredServices();
        if (servRefs != null) {
          BundleContext bundleContext = bundle.getBundleContext();
          for (int j = 0; j < servRefs.length; j++) {
            Object callback = bundleContext.getService(servRefs[j]);
            if (callback instanceof ResourceContextCallback) {
              // Each implementation class is called once per notification, so two bundles
              // registering the same class cause one call.
              if (!received.contains(callback.getClass())) {
                ResourceContextCallback rcb = (ResourceContextCallback) callback;
                rcb.resourceViolationOccurred(map);
                received.add(callback.getClass());
              }
            }
            // Every service that was obtained is released, whether or not it was a callback.
            bundleContext.ungetService(servRefs[j]);
          }
        }
      } catch (Exception exc) {
        // in case of invalid bundle!
      }
    }
  }

  /**
   * Generates the map describing the last violation.
   *
   * @return HashMap which contains the context name, violation policy, property name, property current and property max values
   */
  private Map generatePropertyMap() {
    // Fills context_name, violation_policy, property_name, property_value and property_max_value.
    // An unmatched code leaves the name and max null; OOM reports maxViolations as its max because
    // checkOOM tests against that limit.
    Map result = new HashMap(5);

    String propertyName = null;
    Long maxValue = null;
    switch (this.lastViolation) {
      case 0:
        propertyName = "cpu_usage";
        maxValue = new Long(this.resourcePolicy.maxCPU);
        break;
      case 1:
        propertyName = "mem_used";
        maxValue = new Long(this.resourcePolicy.maxViolations);
        break;
      case 2:
        propertyName = "disk_usage";
        maxValue = new Long(this.resourcePolicy.maxDisk);
        break;
      case 3:
        propertyName = "num_threads";
        maxValue = new Long(this.resourcePolicy.maxThreads);
        break;
      case 4:
        propertyName = "num_sockets";
        maxValue = new Long(this.resourcePolicy.maxSockets);
        break;
    }

    result.put("context_name", this.name);
    result.put("violation_policy", new Integer(this.resourcePolicy.action));
    result.put("property_name", propertyName);
    result.put("property_value", new Long(this.valueOfLastViolation));
    result.put("property_max_value", maxValue);
    return result;
  }

  // used PEA
  private final static AbstractPEA pea;

  /**
   * Runs disk scans and snapshot rebuilds in privileged mode: arg1 is the context and arg2 the
   * Long cap for disk scans. Unknown types return null.
   */
  static class ContextPEA extends AbstractPEA {
    static final int CALC_DISK_USAGE = 1;
    static final int GET_RES_ALLOC = 2;

    protected Object dispatch(int type, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, Object arg9) throws Exception {
      switch (type) {
        case CALC_DISK_USAGE:
          ((ResourceContext) arg1).calculateDiskUsage0(((Long) arg2).longValue());
          return null;
        case GET_RES_ALLOC:
          return ((ResourceContext) arg1).getResourceAllocations0();
      }
      return null;
    }
  }

  // stop option used when executing the resource action on a bundle
  static final int IGNORE_STATE = 1073741824;
  /**
   * Set only by the static block, from the mbs.resman.sysBundlesInBase property.
   */
  private static boolean sysBundlesInBase;
}
