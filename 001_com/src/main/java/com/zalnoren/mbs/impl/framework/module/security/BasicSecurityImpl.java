/*
 * Implements the framework's security hooks on top of its own security manager, a per-bundle
 * permission model and a table of privileged-action handlers. The constructor registers the
 * instance as Framework.security and builds the handler table that doPrivileged dispatches into;
 * init then creates the permission admins and installs SecurityManagerImpl, which fills the static
 * fields all and sm that the check methods use. A check either asks that security manager, when no
 * PermissionCollection is given, or tests a collection through checkPerm. checkPerm unmarks the
 * calling thread while implies runs and resolves any checks postponed into a per-thread vector.
 * Bundles get either their own PPermissions domain or a shared domain holding only AllPermission,
 * and AdminPermission objects are cached per bundle id and action string.
 */
package com.zalnoren.mbs.impl.framework.module.security;

import com.zalnoren.mbs.framework.security.AbstractPEA;
import com.zalnoren.mbs.framework.security.Security;
import com.zalnoren.mbs.impl.framework.BundleImpl;
import com.zalnoren.mbs.impl.framework.FWLog;
import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.mbs.impl.framework.FwImplAccess;
import com.zalnoren.mbs.impl.framework.PrivThManagerImpl;
import com.zalnoren.util.hash.HashLongObjNS;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;

import java.security.AllPermission;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Vector;

import org.osgi.framework.AdminPermission;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.BundlePermission;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.PackagePermission;
import org.osgi.framework.ServicePermission;
import org.osgi.framework.ServiceReference;

/**
 * Security Simple implementation, see {@link com.zalnoren.mbs.framework.security.Security Security}
 */
public final class BasicSecurityImpl extends Security {

  /**
   * @zalnoren.qc.description NON_OSGI
   */
  public BasicSecurityImpl() {
      // Timing is only taken when a measurement or security log flag is on; the logged figure is
      // the time from Framework.securityStarted to now.
      long t0 = 0L, t1 = 0L;
      if (FWLog.measurements || FWLog.framework || FWLog.securityFull || FWLog.securityIntermediate)  {
          t0 = Framework.securityStarted;
          t1 = Time.getTick();
          FWLog.instance.measure("[Framework] [BEGIN - Creating Security] Loading BasicSecurityImpl referent classes took: " +  String.valueOf(t1 - t0), false);
      }
      
      // The instance is published before initPEAs builds the handler table; every doPrivileged
      // overload reads that table.
      Framework.security = this;
      initPEAs();
  }

  /**
   * @see com.zalnoren.mbs.framework.security.Security#init()
   * @zalnoren.qc.description NON_OSGI
   */
  public void init() throws Exception {
      long t0 = 0L, t1 = 0L;
      // t1 starts at Framework.securityStarted, and each timed step moves t1 into t0, takes a new
      // tick and stores it back. Each logged figure is therefore that step alone, and the field
      // ends at the last tick.
      t1 = Framework.securityStarted;
      
    try {
      // Within this class the static all is assigned only here, so checkAllPermission and
      // initAllPD need init to have run first.
      all = new AllPermission(); // Prepare for later use
      
      permsAdmin = new PermissionAdminImpl();
      
      if (FWLog.measurements || FWLog.framework || FWLog.securityFull || FWLog.securityIntermediate)  {
          t0 = t1;
          t1 = Time.getTick();
          Framework.securityStarted = t1;
          FWLog.instance.measure("[SecuritySimple] Creating Permission Admin took: " +  String.valueOf(t1 - t0), false);
      }
      
      condPermsAdmin = new ConditionalPermissionAdminImpl();
      if (FWLog.measurements || FWLog.framework || FWLog.securityFull || FWLog.securityIntermediate)  {
          t0 = t1;
          t1 = Time.getTick();
          Framework.securityStarted = t1;
          FWLog.instance.measure("[SecuritySimple] Creating Conditional Permission Admin took: " +  String.valueOf(t1 - t0), false);
      }
     
      // sm is assigned and handed to FwImplAccess in one expression. Every sm-based check in this
      // class dereferences it, so before init it would raise NullPointerException.
      FwImplAccess.setSM(sm = new SecurityManagerImpl());
      if (FWLog.measurements || FWLog.framework || FWLog.securityFull || FWLog.securityIntermediate)  {
          t0 = t1;
          t1 = Time.getTick();
          Framework.securityStarted = t1;
          FWLog.instance.measure("[SecuritySimple] Creating SecurityManagerImpl took: " +  String.valueOf(t1 - t0), false);
      }
    } catch (Exception e) {
        // A failure is logged, reported to the fault manager when one exists, and passed to
        // Framework.exit; if exit returns, the cause reaches the caller wrapped in a
        // BundleException.
        if (FWLog.LVL >= 1) FWLog.instance.error(0, "Error instantiating PermissionAdmin or loading permissions", e);
        if (Framework.fm != null)
          Framework.fm.fault(2, "Error reading conditional permission admin policy: " + e);
        Framework.exit(0, "Error instantiating PermissionAdmin or loading permissions", e, true);
        throw new BundleException("Error instantiating PermissionAdmin or loading permissions", e);
    }
  }

  /**
   * Saves the conditional permission table.
   * @see com.zalnoren.mbs.framework.security.Security#save()
   * @zalnoren.qc.description NON_OSGI
   */
  public void save() {
    ((ConditionalPermissionAdminImpl) condPermsAdmin).save();
  }

  /**
   * Unlike the service checks, a null collection is not routed to the security manager here; the
   * permission goes straight to checkPerm.
   */
  public boolean checkPackagePermission(
    PermissionCollection perms, String pkg, String action) {
    return checkPerm(new PackagePermission(pkg, action), perms);
  }

  public boolean checkPackagePermission(PermissionCollection perms,
                                        Bundle exporter, String pkg,
                                        String action) {
    return checkPerm(new PackagePermission(pkg, exporter, action), perms);
  }

  /**
   * The four service overloads build a ServicePermission from an interface name or a reference and
   * funnel into checkServicePermissions0; the overloads without a context pass null.
   */
  public boolean checkServicePermissions(PermissionCollection perms,
                                         String iface, String action) {
    return checkServicePermissions0(perms, new ServicePermission(iface, action), null);
  }

  public boolean checkServicePermissions(PermissionCollection perms,
                                         String iface, String action,
                                         Object context) {
    return checkServicePermissions0(perms, new ServicePermission(iface, action), context);
  }

  public boolean checkServicePermissions(PermissionCollection perms,
                                         ServiceReference sr, String action) {
    return checkServicePermissions0(perms, new ServicePermission(sr, action), null);
  }

  public boolean checkServicePermissions(PermissionCollection perms,
                                         ServiceReference sr, String action,
                                         Object context) {
    return checkServicePermissions0(perms, new ServicePermission(sr, action), context);
  }

  /**
   * With a null collection the security manager decides: it returns true when no SecurityException
   * is thrown and false, with a warning, when one is. Otherwise the collection is tested through
   * checkPerm.
   */
  private boolean checkServicePermissions0(PermissionCollection perms, Permission p,
                                           Object context) {
    if (perms == null) {
      //no permission collection given: ask the security manager
      try {
        if (context == null) {
          sm.checkPermission(p);
        } else {
          sm.checkPermission(p, context);
        }
        return true;
      } catch (SecurityException se) {
        // Since && binds tighter than ||, the warning is written at level 2 or higher with
        // securitySimple, or at any level when securityIntermediate or securityFull is set.
        if (FWLog.LVL >= 2 && FWLog.securitySimple ||
            FWLog.securityIntermediate || FWLog.securityFull) {
          FWLog.instance.warning(0, NLS.fmt("The requested access {0} is not permitted.", p.getActions()), se);
        }
        return false;
      }
    }
    return checkPerm(p, perms);
  }

  public boolean checkPermission(Permission perm, PermissionCollection perms) {
    // A null collection counts as granted here, whereas the service and all-permission checks ask
    // the security manager in that case.
    return (perms == null) ? true : checkPerm(perm, perms);
  }

  /**
   * This variant reports a denial as a SecurityException from the security manager instead of
   * returning false.
   */
  public void checkPermission(Permission perm, Object context) {
    if(context == null){
      sm.checkPermission(perm);
    } else{
      sm.checkPermission(perm, context);
    }
  }

  /**
   * A null bundle prepares the system permissions: with useMark it uses the shared allperms,
   * otherwise a fresh PPermissions. A non-system bundle, or a system one when customPD is set and
   * useMark is not, gets its own PPermissions and domain; the rest share allPD.
   */
  public void initProtectionDomain(Bundle bundle, boolean system) {
    if (bundle == null) {//prepare ProtectionDomain for system
      if (Framework.useMark) {
        if (allPD == null) {
          initAllPD();
        }
        FwImplAccess.initSystemPermissions(allperms);
      } else {
        FwImplAccess.initSystemPermissions(new PPermissions());
      }
    } else {
      BundleImpl b = (BundleImpl) bundle;
      if (!system || (Framework.customPD && !Framework.useMark)) {
        FwImplAccess.setPerms(b, new PPermissions(b));//custom ProtectionDomain
        CodeSource cs = null;
        // The code source is built from the archive file URL and the bundle signers. On any
        // exception an ERROR framework event is fired and cs stays null, which gives a domain for
        // any location and signer.
        if (Framework.securitySetCodeSource) {
          try {
            cs = new CodeSource(FwImplAccess.getArchive(b).getArchiveFile().toURL(),
              (Certificate[])FwImplAccess.getSigners(b));
            FwImplAccess.getArchive(b).ungetArchiveFile();
          } catch (Exception e) {
            Framework.events.frameworkEvent(new FrameworkEvent(FrameworkEvent.ERROR, b, e));
          }
        }//null is default CodeSource: any signers, any location
        // The domain wraps the collection just stored with setPerms, so the bundle and its domain
        // share one PPermissions.
        FwImplAccess.setProtectionDomain(b, new ProtectionDomain(cs, FwImplAccess.getPerms(b)));
      } else {//for all bundles on the system
        if (allPD == null) {
          initAllPD();
        }
        FwImplAccess.setPerms(b, allperms);
        FwImplAccess.setProtectionDomain(b, allPD);
      }
    }
  }

  /**
   * The shared collection holds only AllPermission, so it implies every permission.
   * updatePermissions and clear recognise it by identity and leave it alone.
   */
  private void initAllPD() {
    allperms = new Permissions();
    allperms.add(all);
    allPD = new ProtectionDomain(null, allperms);
  }

  /**
   * The handler is chosen by operation / 100: for example 205 selects index 2, the ExtPEA. The
   * table has a single slot unless useDoPrivileged was set at construction, so codes of 100 and
   * above then raise ArrayIndexOutOfBoundsException.
   */
  public Object doPrivileged(int operation,
                             Object arg1,
                             Object arg2,
                             Object arg3,
                             Object arg4) throws Exception {
    return getPEA(operation).doPrivileged(operation, arg1, arg2, arg3, arg4);
  }

  public Object doPrivileged(int operation,
                             Object arg1,
                             Object arg2,
                             Object arg3,
                             Object arg4,
                             Object arg5,
                             Object arg6) throws Exception {
    return getPEA(operation).doPrivileged(operation, arg1, arg2, arg3, arg4, arg5, arg6);
  }

  public Object doPrivileged(int operation,
                             Object arg1,
                             Object arg2,
                             Object arg3,
                             Object arg4,
                             Object arg5,
                             Object arg6,
                             Object arg7,
                             Object arg8,
                             Object arg9) throws Exception {
    return getPEA(operation).doPrivileged(operation, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9);
  }

  /**
   * The shared allperms is skipped by identity. Any other collection is cast to PPermissions, so a
   * domain holding another collection type raises ClassCastException.
   */
  public void updatePermissions(ClassLoader cl, ProtectionDomain pd, boolean uninstall) {
    if (pd != null) {
      Object p = pd.getPermissions();
      if (p != allperms) {
        PPermissions perms = (PPermissions) p;
        perms.unresolvePermissions(cl, uninstall);
      }
    }
  }

  /**
   * Same identity test as updatePermissions; only a bundle's own PPermissions is cleared.
   */
  public void clear(ProtectionDomain pd) {
    if (pd != null) {
      Object p = pd.getPermissions();
      if (p != allperms) {
        PPermissions perms = (PPermissions) p;
        perms.clear(true);
      }
    }
  }

  /**
   * Created lazily on first use. It maps a bundle id to a HashMap from action string to
   * AdminPermission.
   */
  private HashLongObjNS cachedAdminPermissions; //bundle id -> (actions -> AdminPermission)
  /**
   * Synchronized because it creates and fills the shared cache. The uninstalled test applies only
   * to BundleImpl targets, so other Bundle types are always cached. Two calls for bundle 7 with
   * "execute" return the same instance.
   */
  public synchronized AdminPermission getAdminPermission(Bundle target, String actions) {
    if (target instanceof BundleImpl &&
        (FwImplAccess.getState((BundleImpl) target) & Bundle.UNINSTALLED) != 0) {
      return new AdminPermission(target, actions); //uninstalled bundles are not cached
    }

    if (cachedAdminPermissions == null) {
      cachedAdminPermissions = new HashLongObjNS();
    }

    long bundleID = target.getBundleId();
    HashMap bundlePermissions = (HashMap) cachedAdminPermissions.get(bundleID);

    if (bundlePermissions == null) {
      bundlePermissions = new HashMap(5);
      cachedAdminPermissions.put(bundleID, bundlePermissions);
    }

    AdminPermission result = (AdminPermission) bundlePermissions.get(actions);

    if (result == null) {
      result = new AdminPermission(target, actions);
      bundlePermissions.put(actions, result);
    }
    return result;
  }

  /**
   * Denial surfaces as a SecurityException from the security manager.
   */
  public void checkAdminPermission(Bundle target, String actions) {
    AdminPermission p = getAdminPermission(target, actions);
    sm.checkPermission(p);
  }

  public void checkAdminPermission(Bundle target, String actions, Object context) {
    AdminPermission p = getAdminPermission(target, actions);

    if(context == null){
      sm.checkPermission(p);
    } else {
      sm.checkPermission(p, context);
    }
  }

  /**
   * Drops every cached action for that bundle id, so later calls build new AdminPermission
   * objects.
   */
  public synchronized void removeCachedAdminPermissions(long id) {
    if (cachedAdminPermissions != null) {
      cachedAdminPermissions.remove(id);
    }
  }

  /**
   * The bundle must be a BundleImpl, and the symbolic name is tested against that bundle's own
   * collection.
   */
  public boolean checkBundlePermission(Bundle bundle, String symbolicName, String action) {
    return checkPerm(new BundlePermission(symbolicName, action),
                     FwImplAccess.getPerms((BundleImpl) bundle));
  }

  /**
   * With a null collection the security manager decides. When fMRGood is true, a SecurityException
   * propagates to the caller; when false, it is turned into a false result.
   */
  public boolean checkAllPermission(PermissionCollection perms, boolean fMRGood) throws SecurityException {
    if (perms == null) {
      if (fMRGood) {//will throw security exception if there is security manager
      sm.checkPermission(all);
      } else {
        try {
          sm.checkPermission(all);
        } catch (SecurityException se) {
          return false;
        }
      }
      return true;
    }
    return checkPerm(all, perms);
  }

  /**
   * Same as the two-argument form, but passes context to the security manager when it is not null.
   */
  public boolean checkAllPermission(PermissionCollection perms, boolean fMRGood, Object context) throws SecurityException {
    if (perms == null) {
      if (fMRGood) {//will throw security exception if there is security manager and it denies access
        if(context == null){
          sm.checkPermission(all);
        } else {
          sm.checkPermission(all, context);
        }
      } else {
        try {
          if(context == null){
            sm.checkPermission(all);
          } else {
            sm.checkPermission(all, context);
          }
        } catch (SecurityException se) {
          return false;
        }
      }
      return true;
    }
    return checkPerm(all, perms);
  }

  /**
   * Only the outermost call on a thread creates the entry in sm.localCheckContext and removes it
   * in finally; nested calls set current to null to keep it. The thread is unmarked while implies
   * runs and is marked again once on every path. If implies appended postponed checks past index
   * i, checkPostponed decides from i onward; any Throwable yields false.
   */
  boolean checkPerm(Permission perm, PermissionCollection perms) {
    Thread current = Thread.currentThread(), current_ = current, currentX = current;
    Vector cc = (Vector)sm.localCheckContext.get(current);
    if (cc == null) {
      cc = new Vector();
      sm.localCheckContext.put(current, cc);
    } else {
      current = null;//do not try to remove from contexts, remove only outermost
    }
    // Cleared wherever the thread is re-marked early, so finally does not mark it a second time.
    boolean fMarkSet = true;//if true, the current thread still has to be marked again
    try {
      int i = cc.size();
      PrivThManagerImpl.unmark0(current_);
      if (perms.implies(perm)) {
        // Re-marked before checkPostponed, so the postponed checks run with the thread marked
        // again.
        PrivThManagerImpl.markCurrent0(current_); fMarkSet = false;
        return cc.size() - i > 0 ? SecurityManagerImpl.checkPostponed(cc, i, currentX) : true;
      } else {
        if (FWLog.LVL >= 4 && (FWLog.securitySimple | FWLog.securityIntermediate | FWLog.securityFull)) {
          //optimize creation of parameters of log methods only on appropriate levels
          String perm_str = perm.toString(); String perms_str = perms.toString();
          // The strings are built while still unmarked, and the thread is re-marked before the
          // logger runs.
          PrivThManagerImpl.markCurrent0(current_); fMarkSet = false;
          FWLog.instance.debug(0, NLS.fmt("Security check failed: {0} : {1}", perm_str, perms_str), null);
        }
        return false;
      }
    } catch (Throwable t) {
      if (FWLog.LVL >= 1) {
        String perm_str = perm.toString(); String perms_str = perms.toString();
        PrivThManagerImpl.markCurrent0(current_); fMarkSet = false;
        FWLog.instance.error(0, NLS.fmt("Security check failed: {0} : {1}", perm_str, perms_str), t);
      }
      return false;
    }
    finally {
      if (fMarkSet) {
        PrivThManagerImpl.markCurrent0(current_);
      }
      if (current != null) {
        sm.localCheckContext.remove(current);
      }
    }
  }

  /**
   * Static, so every instance shares them; all and sm are set in init, while allPD and allperms
   * are set lazily by initAllPD.
   */
  static AllPermission all;
  static SecurityManagerImpl sm;
  static ProtectionDomain allPD;
  static PermissionCollection allperms;

  /**
   * The factory values 0 to 3 choose condition types, condition parameters, permission types or
   * permission parameters. A base entry returns its index, an added entry returns its index plus
   * the matching ADD offset, and an unknown string returns the OTHER value. A null string returns
   * 1000 and an unknown factory returns 0.
   */
  public int mapCPIString(String s, int factory) {
    if (s == null) {
      return 1000;
    }
    // Interning is needed because the tables are compared with ==, which matches only the same
    // String instance.
    s = s.intern();

    switch (factory) {
      //COND_TYPES
      case 0:
        for (int i = 0; i < ConditionalPermissionAdminImpl.COND_TYPE_OTHER; i++)
          if (s == ConditionalPermissionAdminImpl.COND_TYPES[i])
            return i;

        // For example, a string that is the same instance as COND_TYPES_ADD[2] yields
        // COND_TYPE_ADD + 2.
        if (ConditionalPermissionAdminImpl.COND_TYPES_ADD != null) {
          for (int i = 0; i < ConditionalPermissionAdminImpl.COND_TYPES_ADD.length; i++)
            if (s == ConditionalPermissionAdminImpl.COND_TYPES_ADD[i])
              return i + ConditionalPermissionAdminImpl.COND_TYPE_ADD;
        }
        return ConditionalPermissionAdminImpl.COND_TYPE_OTHER;
      //COND_PARAMS
      case 1:
        for (int i = 0; i < ConditionalPermissionAdminImpl.COND_PARAMS_OTHER; i++)
          if (s == ConditionalPermissionAdminImpl.COND_PARAMS[i])
            return i;

        if (ConditionalPermissionAdminImpl.COND_PARAMS_ADD != null) {
          for (int i = 0; i < ConditionalPermissionAdminImpl.COND_PARAMS_ADD.length; i++)
            if (s == ConditionalPermissionAdminImpl.COND_PARAMS_ADD[i])
              return i + ConditionalPermissionAdminImpl.COND_PARAM_ADD;
        }
        return ConditionalPermissionAdminImpl.COND_PARAMS_OTHER;
      //PERM_TYPES
      case 2:
        for (int i = 0; i < ConditionalPermissionAdminImpl.PERM_TYPE_OTHER; i++)
          if (s == ConditionalPermissionAdminImpl.PERM_TYPES[i])
            return i;

        if (ConditionalPermissionAdminImpl.PERM_TYPES_ADD != null) {
          for (int i = 0; i < ConditionalPermissionAdminImpl.PERM_TYPES_ADD.length; i++)
            if (s == ConditionalPermissionAdminImpl.PERM_TYPES_ADD[i] )
              return i + ConditionalPermissionAdminImpl.PERM_TYPE_ADD;
        }
        return ConditionalPermissionAdminImpl.PERM_TYPE_OTHER;
      //PERM_PARAMS
      case 3:
        for (int i = 0; i < ConditionalPermissionAdminImpl.PERM_PARAM_OTHER; i++)
          if (s == ConditionalPermissionAdminImpl.PERM_PARAMS[i] )
            return i;

        if (ConditionalPermissionAdminImpl.PERM_PARAMS_ADD != null) {
          for (int i = 0; i < ConditionalPermissionAdminImpl.PERM_PARAMS_ADD.length; i++) {
            if (s == ConditionalPermissionAdminImpl.PERM_PARAMS_ADD[i])
              return i + ConditionalPermissionAdminImpl.PERM_PARAM_ADD;
          }
        }
        return ConditionalPermissionAdminImpl.PERM_PARAM_OTHER;
    }
    return 0;
  }

  /*
   * Adds the given local permissions to the permissions of the bundle.
   */
  public void extendLocalPermissions(Bundle bundle, PermissionCollection localPerms) {
    // Both arguments are required and the bundle must be this framework's BundleImpl. The caller
    // must then hold AllPermission, and a denial propagates as SecurityException.
    if (bundle == null || localPerms == null) {
      throw new IllegalArgumentException();
    }
    if (!(bundle instanceof BundleImpl)) {
      throw new IllegalArgumentException("Illegal bundle object!");
    }

    checkAllPermission(null, true);

    BundleImpl bundleImpl = (BundleImpl)bundle;

    Object perms = FwImplAccess.getPerms(bundleImpl);
    // Only a bundle's own PPermissions is extended; the shared allperms already implies
    // everything.
    if (perms instanceof PPermissions) {
      PPermissions pPerms = (PPermissions)perms;
      pPerms.extendLocalPermissions(localPerms);

    }
  }

  public void addImpliedPackagePermission(PermissionCollection perms, String pkg, String action) {
    // other collections, such as the shared allperms, imply the permission already
    if (perms instanceof PPermissions) {
      ((PPermissions)perms).addImpliedPermission(new PackagePermission(pkg, action));
    }
  }

  /**
   * Indexed by operation / 100 and rebuilt by each constructor call.
   */
  private static AbstractPEA[] PEAs = null;

  private static AbstractPEA getPEA(int operation) {
    return PEAs[operation / 100];
  }

  private static void initPEAs() {
    // Index 0 always holds a BasicPEA; the other two slots exist only when useDoPrivileged is set.
    PEAs = Framework.useDoPrivileged ? new AbstractPEA[3] : new AbstractPEA[1];
    PEAs[0] = new BasicPEA();
    if (Framework.useDoPrivileged) {
      PEAs[1] = new CorePEA();
      PEAs[2] = new ExtPEA();
    }
  }
}
