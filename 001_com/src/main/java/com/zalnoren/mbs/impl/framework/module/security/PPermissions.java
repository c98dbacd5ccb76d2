/*
 * Decides whether one bundle, or the system bundle, holds a permission by combining several
 * sources checked in a fixed order: implied permissions, a shared exclusive file permission, local
 * permissions that act as a veto, then either Permission Admin permissions or the conditional
 * permission infos. The derived state is built lazily on the first check under the object's
 * monitor, through initialize and initializeCPA, and clear resets it so the next check rebuilds
 * it. The conditional maps are guarded by LOCK. When conditions are postponed, the check hands
 * them to the security manager or evaluates them directly. A per-thread map stops a condition from
 * being re-entered while it is being evaluated.
 */
package com.zalnoren.mbs.impl.framework.module.security;

import com.zalnoren.mbs.impl.framework.BundleImpl;
import com.zalnoren.mbs.impl.framework.FWLog;
import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.mbs.impl.framework.FwImplAccess;
import com.zalnoren.mbs.impl.framework.PrivThManagerImpl;
import com.zalnoren.mbs.impl.framework.module.storage.Util;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.File;
import java.io.FilePermission;
import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.service.condpermadmin.Condition;
import org.osgi.service.permissionadmin.PermissionInfo;

/**
 * Class used to represent an aggregated {@link PermissionCollection} of the
 * Permission Admin Service, Conditional Permission Admin Service and the local
 * security implementation.
 */
public final class PPermissions extends PermissionCollection {

  /**
   * Can be <code>null</code> when constructing a <code>PPermissions</code> object
   * for System Bundle.
   */
  BundleImpl bundle = null;

  /**
   * Whether represents the permissions of the System Bundle.
   */
  boolean system = false;

  /**
   * The PA permissions of this bundle.
   *
   * @see PermissionAdminImpl
   */
  private PPermissionCollection perms = null;

  /**
   * These permissions are tested first on every permission check.
   */
  private PermissionCollection impliedPermissions = null;


  /**
   * Read once, when the class loads; when true, initialize0 never loads local permissions, so the
   * local veto in implies is skipped unless extendLocalPermissions installs a collection later.
   */
  private static boolean disableLocalPermissions = Framework.getBoolean("mbs.disableLocalPermissions");

  /**
   * Thread -> PermissionCheckStateHandler of the permission check running on that thread, kept by
   * SecurityManagerImpl.checkPermission; readers lock the table itself.
   */
  public static final Hashtable threadsCheckState = new Hashtable(10);

  /**
   * Local permissions of the bundle; when present, every checked permission
   * must be implied by them.
   */
  private PPermissionCollection localPermissions = null;

  // Mutex guarding the CPA maps
  final Object LOCK = new Object();

  /**
   * CPI names mapped to the permissions of the CPIs whose conditions are all
   * satisfied. Such an item is never added to
   * {@link #satisfiableConditions} map.
   */
  private HashMap satisfiedPermissions = null;

  /**
   * This hold this bundle's conditional permission infos with unsatisfied
   * conditions. The values are Condition[] where each element holds a condition
   * that is not satisfied for the given CPI.
   */
  HashMap satisfiableConditions = null;

  /**
   * Once a satisfiable CPI is added in {@link #satisfiableConditions}, its
   * corresponding permissions are added here.
   */
  private HashMap satisfiablePermissions = null;

  /** If this bundle has an ExclusiveFilePermission instance. */
  private boolean hasExclusiveFilePermission = false;

  /**
   * The single instance of {@link ExclusiveFilePermission} shared by all
   * bundles.
   */
  private static ExclusiveFilePermission exclusiveFilePermissionInstance = null;

  /**
   * Whether {@link #initializeCPA()} of this collection still has to be called.
   */
  private boolean toInitCPA = true;

  /**
   * Whether {@link #initialize()} of this collection still has to be called.
   */
  private boolean toInit = true;

  /**
   * Uses the given Permission Admin collection; derived state is still built lazily on the first
   * check.
   */
  PPermissions(BundleImpl bundle, PPermissionCollection perms) {
    this.perms = perms;
    this.bundle = bundle;
  }

  /**
   * Takes the bundle's collection from the permission admin. That collection may be null, in which
   * case implies falls through to the conditional permission infos.
   */
  PPermissions(BundleImpl bundle) {
    this.bundle = bundle;
    this.perms = ((PermissionAdminImpl)Framework.security.permsAdmin).getPermissionCollection(bundle);
  }

  /**
   * Default constructor for the system bundle
   */
  PPermissions() {
    // The bundle and perms stay null here, so checks go through the implied permissions and then
    // the conditional or default permissions.
    system = true;
  }

  private void initialize() throws Exception {
    // Runs through the security implementation's doPrivileged dispatch only when privileged calls
    // are enabled and security has been initialized; otherwise it builds the state directly on
    // this thread.
    if (Framework.useDoPrivileged && Framework.security_init) {
      Framework.security.doPrivileged(59, this, null, null, null);
    } else {
      initialize0();
    }
  }
  void initialize0() {
    // The property, when set, is split on ';' into roots for the exclusive file permission: "a;b"
    // gives {"a","b"}. Without it, the storage roots are used.
    String allRoots = Framework.sysprops.getProperty("mbs.security.fileaccess.roots");
    String[] storageRoots = Framework.storage != null ? Framework.storage.getStorageRoots() : Util.getStorageRoots0();
    String[] roots;
    if (allRoots != null) {
      StringTokenizer st = new StringTokenizer(allRoots, ";");
      roots = new String[st.countTokens()];
      for (int i = 0; st.hasMoreElements();) {
        roots[i++] = st.nextToken();
      }
    } else {
      roots = storageRoots;
    }
    // The storage roots, not the property roots, are always the ones passed here.
    impliedPermissions = Utils.getImpliedPermissions(bundle, system, storageRoots);
    if (!system) {
      if (Boolean.getBoolean("mbs.security.fileaccess") ) {
        // The exclusive instance is static and shared. Only the first bundle that initializes with
        // file access on creates it; later bundles update it with the storage roots.
        if (exclusiveFilePermissionInstance == null) {
          exclusiveFilePermissionInstance = new ExclusiveFilePermission(roots);
        } else {
          exclusiveFilePermissionInstance.update(storageRoots);
        }
        hasExclusiveFilePermission = true;
      } else {
        hasExclusiveFilePermission = false;
      }

      if(!disableLocalPermissions) {
        localPermissions = Utils.getLocalPermissions(bundle);
      }
    }
    // Cleared only after a successful build; an exception leaves toInit set, so the next check
    // retries.
    toInit = false;
  }

  void initializeCPA() {
    // Failures on the privileged path are logged at level 2 or above and swallowed, so toInitCPA
    // may stay set and a later check retries.
    if (Framework.useDoPrivileged && Framework.security_init) {
      try {
        //use doPrivileged here
        Framework.security.doPrivileged(60, this, null, null, null);
      } catch (Exception e) {
        if (FWLog.LVL >= 2) {
          FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
        }
      }
    } else {
      initializeCPA0();
    }
  }

  void initializeCPA0() {
    // The maps are dropped first, so a re-run rebuilds them from the current conditional
    // permission infos.
    synchronized(LOCK) {
      satisfiedPermissions = null;
      satisfiableConditions = null;
      satisfiablePermissions = null;
    }

    if(!system) {
      FwImplAccess.initSignersCache(bundle);
    }
    // The finally block resets the signers cache even when a check throws. The cache is filled
    // only for a real bundle, never for the system bundle.
    try {
      for (Enumeration en = ((ConditionalPermissionAdminImpl)Framework.security.condPermsAdmin).getConditionalPermissionInfos(); en.hasMoreElements();) {
        ConditionalPermissionInfoImpl condPermInfo = (ConditionalPermissionInfoImpl) en.nextElement();
        this.checkConditionalPermissionInfo(condPermInfo);
      }
    } finally {
      if(!system) {
        FwImplAccess.resetSignersCache(bundle);
      }
    }

    // Left set if the loop throws, so initialization is repeated on the next check.
    toInitCPA = false;
  }

  /**
   * Permissions are added only to the Permission Admin collection; without one they are dropped.
   */
  public void add(Permission p) {
    if (perms != null) {
      perms.add(p);
    }
  }

  public Enumeration elements() {
    return perms == null ? Framework.EMPTY_ENUM : perms.elements();
  }

  /**
   * The checks run in order. Implied permissions and the exclusive file permission can only grant.
   * Local permissions can only deny. The Permission Admin permissions, when present, decide alone;
   * otherwise the conditional permission infos decide, falling back to the default permissions
   * when none exist.
   */
  public boolean implies(Permission permission) {
    Thread current = Thread.currentThread();
    // The value returned here decides, in the finally block, whether the thread's mark is removed
    // or restored on exit.
    Thread markedThread = PrivThManagerImpl.markCurrent0(current);
    boolean marked = true;
    try {
      synchronized(this) {
        // A bundle-backed collection whose bundle was dropped by clear(true) grants nothing.
        if(bundle == null && !system) {
          return false;
        }
        if(toInit) {
          try {
            initialize();
          } catch (Exception exc) {
            if (FWLog.LVL >= 2) {
              FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", exc.getMessage()), exc);
            }
            // If initialization fails, the permission is denied rather than checked against
            // partial state.
            return false;
          }
        }
        if(toInitCPA) {
          initializeCPA();
        }
      }
      String permissionString = null;

      // The thread is unmarked for the evaluation below. Each logging branch marks it again before
      // logging and sets marked, so the finally block knows the state.
      PrivThManagerImpl.unmark0(current);
      marked = false;

    if (FWLog.LVL >= 4 && FWLog.securityFull) {
      permissionString = permission.toString();
    }

    printPerms("Implied Permissions", impliedPermissions, permissionString, current);
    if ((impliedPermissions != null) && impliedPermissions.implies(permission)) {
      return true;
    }

    printPerms("ExclusiveFilePermission", hasExclusiveFilePermission ? (Object)exclusiveFilePermissionInstance : null, permissionString, current);
    if (hasExclusiveFilePermission && (exclusiveFilePermissionInstance != null)) {
      // Only FilePermission requests are tested against the shared exclusive instance.
      if ((permission instanceof FilePermission) && exclusiveFilePermissionInstance.implies(permission)) {
        return true;
      }
    }

    printPerms("Local permissions", localPermissions, permissionString, current);
    // Local permissions act as a veto: a permission they don't imply is denied here, even if the
    // Permission Admin or conditional permissions would grant it.
    if ((localPermissions != null) && !localPermissions.implies(permission)) {
      if (FWLog.LVL >= 4 && (FWLog.securitySimple || FWLog.securityIntermediate || FWLog.securityFull)) {
        if(permissionString == null) {
          permissionString = permission.toString();
        }
        String localPermissions_str = localPermissions.toString();
        PrivThManagerImpl.markCurrent0(current);
        marked = true;
        FWLog.instance.debug(0L, NLS.fmt("[Storage] Insuffucient local permissions: bundle: {0}; permission: {1}; local perms: {2}", bundle, permissionString, localPermissions_str), null);
      }
      if(FWLog.securityFull) {
          Thread.dumpStack();
      }
      return false;
    }

    printPerms("PA permissions", perms, permissionString, current);
    // When Permission Admin permissions exist, their answer is final and the conditional
    // permission infos are never consulted.
    if (perms != null) {
      boolean result = perms.implies(permission);
      if (FWLog.LVL >= 4 && (FWLog.securitySimple || FWLog.securityIntermediate || FWLog.securityFull)) {
        if (!result) {
          if(permissionString == null) {
            permissionString = permission.toString();
          }
          String perms_str = perms.toString();
          PrivThManagerImpl.markCurrent0(current);
          marked = true;
          FWLog.instance.debug(0L,
            NLS.fmt("[SecuritySimple] Insuffucient permission admin permissions: bundle: {0}; permission: {1}; perms: {2}", bundle, permissionString, perms_str), null);
          if(FWLog.securityFull) {
            if(!result) {
              Thread.dumpStack();
            }
          }
        }
      }
      return result;
    } else {

      printPerms("CPA permissions, satisfied", satisfiedPermissions, permissionString, current);
      printPerms("CPA permissions, satisfiable", satisfiableConditions, permissionString, current);

      int size = 0;
      List cpiList = null;
      // The list and its size are read together under MONITOR. cpiListShared counts checks that
      // are iterating this list, and the finally block below always decrements it. With no infos,
      // the default permissions decide.
      synchronized (ConditionalPermissionAdminImpl.MONITOR) {
        size = ConditionalPermissionAdminImpl.cpiSize;
        if (size == 0) {
          return Utils.getDefaultPermissions().implies(permission);
        } else {
          cpiList = ConditionalPermissionAdminImpl.cpiList;
          ++ConditionalPermissionAdminImpl.cpiListShared;
        }
      }


      HashMap localRecursCondsMap = null;
      HashMap recursiveCondsMap = SecurityManagerImpl.recursiveCondsMap;
      Thread currentX = current;
      ConditionalPermissionInfoImpl cpi;
      Vector unevalCondsSets;
      int canProgress, lastAllow, lastDeny;
      boolean isSatisfiedCpi;
      Condition mappedCond;
      int i;
      // The first check on a thread creates the thread's recursion map and keeps currentX so its
      // finally removes the map. A nested check on the same thread reuses the map and sets
      // currentX to null, so it leaves the outer check's map in place.
      synchronized(recursiveCondsMap) {
        localRecursCondsMap = (HashMap) recursiveCondsMap.get(currentX);
        if (localRecursCondsMap == null) {
          localRecursCondsMap = new HashMap(3);
          recursiveCondsMap.put(currentX, localRecursCondsMap);
        } else {
          // already present
          currentX = null;
        }
        i = 0;
        cpi = null;
        unevalCondsSets = null;
        canProgress = 0;
        lastAllow = lastDeny = 0;
        isSatisfiedCpi = false;
        mappedCond = null;
      }
      try {
        cpiLoop:
        for (; i < size; ++i) {
          cpi = (ConditionalPermissionInfoImpl) cpiList.get(i);
          // Both maps are read into locals on each pass, because the fields can be replaced under
          // LOCK while the loop runs.
          HashMap satisfiedPermissions = this.satisfiedPermissions;
          PermissionCollection permsCol;
          if (satisfiedPermissions != null) {
            permsCol = (PermissionCollection) satisfiedPermissions.get(cpi.name);
            // A satisfied info whose permissions imply the request decides at once, unless earlier
            // infos left postponed conditions of the opposite kind. In that case the list is cut
            // back to them and the loop ends.
            if (isSatisfiedCpi = permsCol != null) {
              // check permissions
              if (permsCol.implies(permission)) {

                if (cpi.allow) {
                  // check for postponed
                  if (unevalCondsSets != null && lastDeny > 0) {
                    unevalCondsSets.setSize(lastDeny);
                    canProgress = 2;
                    break;
                  }
                  return true;
                } else {
                  if (unevalCondsSets != null && lastAllow > 0) {
                    unevalCondsSets.setSize(lastAllow);
                    canProgress = 1;
                    break;
                  }
                  return false;
                }
              }
            }
          }

          HashMap satisfiableConditions = this.satisfiableConditions;
          HashMap satisfiablePermissions = this.satisfiablePermissions;
          // A satisfied info that did not imply the request is not checked again as a satisfiable
          // one.
          if (isSatisfiedCpi || satisfiableConditions == null || satisfiablePermissions == null) {
            // check next CPI
            continue;
          }
          // could be a candidate CPI
          Condition[] conds = (Condition[]) satisfiableConditions.get(cpi.name);
          permsCol = (PermissionCollection) satisfiablePermissions.get(cpi.name);
          if (conds == null) {
            continue;
          }
          Vector unevalConds = null;
          boolean areAllEmpty = true;
          for (int j = 0; j < conds.length; ++j) {
            if (conds[j] != null) {
              // check recursion
              if (localRecursCondsMap.get(conds[j]) != null) {
                // recursion performed - next CPI
                continue cpiLoop;
              }
              localRecursCondsMap.put(conds[j], conds[j]);
              mappedCond = conds[j];
              try {
                // A postponed condition is kept for later only when the info's permissions would
                // grant the request; otherwise the info cannot help, and the loop moves on.
                if (conds[j].isPostponed()) {
                  if (permsCol.implies(permission)) {
                    if (unevalConds == null) {
                      unevalConds = new Vector();
                    }
                    unevalConds.addElement(conds[j]);
                    areAllEmpty = false;
                    continue;
                  }
                  // not permitted - next CPI
                  continue cpiLoop;
                } else {
                  boolean mutable = conds[j].isMutable();
                  // A mutable condition must hold now and is kept, so the info is never promoted
                  // to satisfied. This is because areAllEmpty stays false.
                  if (mutable) {
                    if (conds[j].isSatisfied()) {
                      // stays in the condition list
                      areAllEmpty = false;
                      continue;
                    }
                    // not satisfied = permission does not hold!
                    continue cpiLoop;
                  } else {
                    if (conds[j].isSatisfied()) {
                      // A satisfied immutable condition is nulled in the stored array itself, so
                      // later checks skip it.
                      conds[j] = null;
                      continue;
                    }
                    // not satisfied = permission does not hold!
                    synchronized (LOCK) {
                      // not satisfied = not available for check
                      deleteSatisfiableCPI(cpi.name, true);
                    }
                    continue cpiLoop;
                  }
                }
              } finally {
                localRecursCondsMap.remove(mappedCond);
              }
            }
          }
          // True when every condition was null or an immutable one now satisfied, including an
          // info with no conditions. Such an info is moved to the satisfied map and then decides
          // like one found there.
          if (areAllEmpty) {
            synchronized (LOCK) {
              // no conditions left to check
              if (satisfiedPermissions == null) {
                satisfiedPermissions = this.satisfiedPermissions = new HashMap(5);
              }
              satisfiedPermissions.put(cpi.name, permsCol);
              // no longer satisfiable, now satisfied
              deleteSatisfiableCPI(cpi.name, true);
            }
            if (permsCol.implies(permission)) {

              if (cpi.allow) {
                // check for postponed
                if (unevalCondsSets != null && lastDeny > 0) {
                  unevalCondsSets.setSize(lastDeny);
                  canProgress = 2;
                  break;
                }
                return true;
              } else {
                // check for postponed
                if (unevalCondsSets != null && lastAllow > 0) {
                  unevalCondsSets.setSize(lastAllow);
                  canProgress = 1;
                  break;
                }
                return false;
              }
            }
            // else check next CPI
          } else if (unevalConds != null) {
            // The list holds pairs of an info and its postponed conditions. lastAllow and lastDeny
            // hold the list size just after the latest allow or deny pair. An allow pair sets
            // canProgress to 1.
            if (unevalCondsSets == null) {
              unevalCondsSets = new Vector();
            }
            unevalCondsSets.addElement(cpi);
            unevalCondsSets.addElement(unevalConds);
            if (cpi.allow) {
              canProgress = 1;
              lastAllow = unevalCondsSets.size();
            } else {
              lastDeny = unevalCondsSets.size();
            }
          } else if (permsCol.implies(permission) && unevalConds == null) {
            if (cpi.allow) {
              // check for postponed
              if (unevalCondsSets != null && lastDeny > 0) {
                unevalCondsSets.setSize(lastDeny);
                canProgress = 2;
                break;
              }
              return true;
            } else {
              // check for postponed
              if (unevalCondsSets != null && lastAllow > 0) {
                unevalCondsSets.setSize(lastAllow);
                canProgress = 1;
                break;
              }
              return false;
            }
          }
        } // end CPI loop
        // Example: allow A and deny B are postponed (lastAllow 2, lastDeny 4), then satisfied
        // allow C implies the request. The list is cut to 4 and canProgress is 2. If neither A's
        // nor B's conditions all hold, the result is true. With canProgress 1, trailing deny pairs
        // are dropped. A postponed deny alone leaves canProgress at 0, so the check falls to
        // false.
        if (unevalCondsSets != null && canProgress > 0 ) {
          unevalCondsSets.setSize(canProgress == 1 ? lastAllow : lastDeny);
          // The conditions are first handed to the security manager; a true answer grants at once.
          if(BasicSecurityImpl.sm.addConditions(this, unevalCondsSets)) {
            return true;
          }
          // evaluate the postponed conditions directly; the first CPI with all of them satisfied decides
          {
            setLoop:
            for(int t = 0; t < unevalCondsSets.size();) {
              cpi = (ConditionalPermissionInfoImpl) unevalCondsSets.elementAt(t++);
              Vector tmp = (Vector) unevalCondsSets.elementAt(t++);
              for(int j = 0; j < tmp.size(); ++j) {
                Condition tmpCond = (Condition) tmp.elementAt(j);
                localRecursCondsMap.put(tmpCond, tmpCond);
                try {
                  if(!tmpCond.isSatisfied()) {
                    continue setLoop;
                  }
                } finally {
                  localRecursCondsMap.remove(tmpCond);
                }
              }
              if(cpi.allow) {
                return true;
              } else {
                return false;
              }
            }
          }
          if (canProgress == 2) {
            return true;
          }
        }
      } finally {
        // Only the outermost check on the thread removes the recursion map.
        if (currentX != null) {
          synchronized (recursiveCondsMap) {
            recursiveCondsMap.remove(currentX);
          }
        }
        synchronized (ConditionalPermissionAdminImpl.MONITOR) {
          --ConditionalPermissionAdminImpl.cpiListShared;
        }
      }

      // Reached when no info decided the request, which is then denied. The default permissions
      // are printed but not consulted.
      printPerms("Using PA default permissions", Utils.getDefaultPermissions(), permissionString, current);
      if (FWLog.LVL >= 4 && (FWLog.securitySimple || FWLog.securityIntermediate || FWLog.securityFull)) {
        if(permissionString == null) {
          permissionString = permission.toString();
        }
        PrivThManagerImpl.markCurrent0(current);
        marked = true;
        FWLog.instance.debug(0L,
            NLS.fmt("[SecuritySimple] Insuffucient combined permissions: bundle: {0}; permission: {1}", bundle, permissionString), null);
      }
      return false; // not granted
    }
    } finally {
      // If the thread is still marked on exit, it is unmarked when the entry call returned a
      // thread. If it is unmarked, it is marked again when the entry call returned null.
      if(marked) {
        if(markedThread != null) {
          PrivThManagerImpl.unmark0(markedThread);
        }
      } else if(markedThread == null) {
        PrivThManagerImpl.markCurrent0(current);
      }
    }
  }

  private void printPerms(String type, Object perms, String permissionString, Thread current) {
    // Logs only at level 4 or above with securityFull. It marks the thread for the logging and
    // unmarks it in the finally block.
    if (FWLog.LVL >= 4 && FWLog.securityFull) {
      String prms_str = perms == null ? "" : perms.toString();
      PrivThManagerImpl.markCurrent0(current);
      try {
        FWLog.instance.debug(0L, NLS.fmt("Checking for {0} in {1} from {2}",
          permissionString, bundle == null ? "System Bundle" : FwImplAccess.getLocation(bundle), current), null);
        FWLog.instance.debug(0L, NLS.fmt("{0} : {1}", type, prms_str), null);
      } finally {
        PrivThManagerImpl.unmark0(current);
      }
    }
  }

  void setPerms(PPermissionCollection perms) {
    this.perms = perms;
  }

  public String toString() {
    return perms == null ? "no perms" : "" + perms;
  }

  /**
   * The class loader is not used; only the uninstall flag is passed on.
   */
  void unresolvePermissions(ClassLoader loader, boolean uninstall) {
    this.clear(uninstall);
  }

  /**
   * All derived state is dropped and both init flags are set, so the next check rebuilds
   * everything. With uninstall, the bundle is dropped too, and implies then returns false.
   */
  void clear(boolean uninstall) {
    synchronized(this) {
      this.perms = null;
      this.impliedPermissions = null;
      this.localPermissions = null;
      synchronized(LOCK) {
        this.satisfiedPermissions = null;
        this.satisfiableConditions = null;
        this.satisfiablePermissions = null;
      }
      this.hasExclusiveFilePermission = false;
      if(uninstall) {
        this.bundle = null;
      }
      this.toInit = true;
      this.toInitCPA = true;
    }
  }

  /**
   * Puts the conditions and permissions of the given <code>ConditionalPermissionInfo</code>
   * in the satisfiable maps, if it has conditions for this bundle.
   *
   * @param cpi  the <code>ConditionalPermissionInfo</code> to be added to the hash map if appropriate.
   * @see org.osgi.service.condpermadmin.ConditionalPermissionInfo
   */
  protected void checkConditionalPermissionInfo(ConditionalPermissionInfoImpl cpi) {
    // A null condition array means the info does not apply to this bundle. Any exception is logged
    // at level 1 or above and the info is skipped.
    try {
      Condition[] conds = cpi.getConditions(bundle);
      if (conds == null) {
        return;
      }
      PermissionInfo[] permInfos = cpi.getPermissionInfosInternal();
      PPermissionCollection perms = new PPermissionCollection(bundle == null ? "System Bundle" : FwImplAccess.getLocation(bundle));
      for (int i = 0; i < permInfos.length; i++) {
        Utils.createPermission(perms, permInfos[i], bundle);
      }

      // Both maps are created together, so they are null or non-null together; implies relies on
      // this to skip the satisfiable path.
      synchronized (LOCK) {
        if (satisfiableConditions == null) {
          // lazily instantiate
          satisfiableConditions = new HashMap(3);
          satisfiablePermissions = new HashMap(3);
        }
        satisfiableConditions.put(cpi.name, conds);
        satisfiablePermissions.put(cpi.name, perms);
      }
    } catch (Exception e) {
      if (FWLog.LVL >= 1) {
        FWLog.instance.error(0L, "Error occurred while checking or adding the appropriate collection of permissions!", e);
      }
    }
  }

  /**
   * Remove an existing cpi object from the internal storage maps.
   *
   * @param cpi the <code>ConditionalPermissionInfo</code> to be removed
   */
  protected void deleteConditionalPermissionInfo(ConditionalPermissionInfoImpl cpi) {
    // remove this CPI on delete - check the collections for it
    synchronized (LOCK) {
      // An emptied satisfied map is set back to null so it can be allocated again later.
      if (satisfiedPermissions != null) {
        satisfiedPermissions.remove(cpi.name);
        if (satisfiedPermissions.size() == 0) {
          satisfiedPermissions = null;
        }
      }
      if (satisfiableConditions != null) {
        // The conditions are already removed here, so the helper is asked to remove only the
        // permissions. If this removal emptied the conditions map, both maps are dropped.
        if (satisfiableConditions.remove(cpi.name) != null) {
          deleteSatisfiableCPI(cpi.name, false);
        }
      }
    }
  }

  /**
   * Every caller shown holds LOCK. With delConds, when one entry is left, both maps are set to
   * null instead of removing that entry.
   */
  void deleteSatisfiableCPI(String name, boolean delConds) {
    if (satisfiableConditions != null) {
      if (delConds) {
        if (satisfiableConditions.size() ==  1) {
          // allocate when needed
          satisfiablePermissions = null;
          satisfiableConditions = null;
        } else {
          satisfiableConditions.remove(name);
          satisfiablePermissions.remove(name);
        }
      } else {
        if (satisfiableConditions.size() ==  0) {
          // allocate when needed
          satisfiablePermissions = null;
          satisfiableConditions = null;
        } else {
          satisfiablePermissions.remove(name);
        }
      }
    }
  }

  /**
   * Acts on the shared static instance, so the change affects every bundle that uses it.
   */
  public static void deleteExclusivePermission(String path) {
    if (exclusiveFilePermissionInstance != null) {
      exclusiveFilePermissionInstance.removeExclusivePermissionFor(path);
    }
  }

  /**
   * Adds a permission to the implied ones, initializing them first if needed; a later clear()
   * drops it.
   */
  void addImpliedPermission(Permission permission) {
    // Initializes first so impliedPermissions exists before the add. It returns without adding if
    // the bundle was dropped or initialization fails.
    synchronized (this) {
      if (bundle == null && !system) {
        return;
      }
      if (toInit) {
        try {
          initialize();
        } catch (Exception e) {
          if (FWLog.LVL >= 2) {
            FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
          }
          return;
        }
      }
      impliedPermissions.add(permission);
    }
  }

  /**
   * A null argument or a dropped bundle is a no-op. The given permissions are added to the
   * existing local collection, or to a new one named by the bundle's location, which is installed
   * only if none exists. Once installed, the local veto in implies applies.
   */
  public void extendLocalPermissions(PermissionCollection localPerms) {
    if(localPerms == null) {
      return;
    }

    synchronized (this) {
      if (bundle == null) {
        return;
      }
      if (toInit) {
        try {
          initialize();
        } catch (Exception e) {
          if (FWLog.LVL >= 2) {
            FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
          }
          return;
        }
      }
    }
    PPermissionCollection l_localPermissions = localPermissions;
    if (l_localPermissions == null) {
      l_localPermissions = new PPermissionCollection(FwImplAccess.getLocation(bundle));
    }
    for (Enumeration permissionElements = localPerms.elements();
                               permissionElements.hasMoreElements();) {
      Permission permission = (Permission) permissionElements.nextElement();
      l_localPermissions.add( permission );
    }

    if (localPermissions == null) {
      localPermissions = l_localPermissions;
    }
  }

  public void extendSystemImpliedPermissions(String path) {
  if (path == null) {
    return;
  }
  synchronized (this) {
    // Returns without change for any bundle-backed collection. It also does nothing before the
    // system collection's implied permissions have been built.
    if (!system) {
      // only the system bundle's implied permissions are extended
      return;
    }
    if (impliedPermissions != null) {
      // Grants full access to the path and, through the trailing "-", to everything below it:
      // "/data" adds "/data" and "/data/-".
      impliedPermissions.add(new FilePermission(path, "read,write,execute,delete"));
      impliedPermissions.add(new FilePermission(path + File.separatorChar + "-", "read,write,execute,delete"));
    }
  }
  }

}
