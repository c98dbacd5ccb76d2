package com.zalnoren.mbs.impl.framework;

import com.zalnoren.mbs.framework.packages.PackageAdmin;
import com.zalnoren.mbs.impl.framework.module.resman.ResManAccess;
import com.zalnoren.util.common.ThreadUtils;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.FrameworkEvent;
import org.osgi.service.packageadmin.ExportedPackage;

public final class PackagesManager implements PackageAdmin {

  /**
   * Returns the packages exported by the specified bundle. If the specified bundle is null, all packages exported
   * by all bundles are returned. This method returns null when there are no exported packages for the specified bundle.
   *
   * @param bundle the bundle whose exported packages are to be returned or null to return all exported packages.
   * @return the array of exported packages or null.
   * @see org.osgi.service.packageadmin.PackageAdmin#getExportedPackages(org.osgi.framework.Bundle)
   */
  public ExportedPackage[] getExportedPackages(final Bundle bundle) {
    // Marks the current thread, and restores the previous marker in finally only if one was
    // returned.
    Thread oldId = PrivThManagerImpl.markCurrent0();
    try {
      ExportedPackage[] _packages = null;
      Vector tmpPackages = null;
      synchronized (SYNCH) {
        lockResolve(false, true);
        try {
          ExportedPackageInfo el = null;
          Enumeration e = packageTable.elements();
          if (bundle == null) {
            tmpPackages = new Vector(packageTable.size());
            while (e.hasMoreElements()) {
              el = (ExportedPackageInfo) e.nextElement();
              do {
                // && binds tighter than ||, so entries without an exporter are always listed.
                // Others are listed only if resolved (2) and not discarded (state 2); for a
                // fragment host, the entry also needs a fragmentExporter.
                if (el.exporter == null ||
                    ((el.exporter.hostBundles == null ||
                    el.fragmentExporter != null)&& el.exporter.resolved == 2) && el.state != 2) {
                  tmpPackages.addElement(el);
                }
                el = el.next;
              } while (el != null);
            }
          } else {
            // Only entries without an exporter are reported for bundle id 0.
            if (bundle.getBundleId() == 0) {
              tmpPackages = new Vector(30);
              while (e.hasMoreElements()) {
                el = (ExportedPackageInfo) e.nextElement();
                do {
                  if (el.exporter == null) {
                    tmpPackages.addElement(el);
                  }
                  el = el.next;
                } while (el != null);
              }
            } else {
              tmpPackages = new Vector(5);
              while (e.hasMoreElements()) {
                el = (ExportedPackageInfo) e.nextElement();
                do {
                  if (el.exporter != null && (
                      el.exporter.hostBundles == null || el.fragmentExporter != null) &&
                      el.exporter.bundle == bundle &&
                      el.exporter.resolved == 2 &&
                      el.state != 2) {
                    tmpPackages.addElement(el);
                  }
                  el = el.next;
                } while (el != null);
              }
            }
          }
        } finally {
          unlockReoslve();
        }
      }
      // Every branch assigns tmpPackages, so it is never null here. An empty result is returned as
      // null, not as an empty array.
      int tmp = tmpPackages.size();
      if (tmp > 0) {
        _packages = new ExportedPackage[tmp];
        tmpPackages.copyInto(_packages);
      }
      return _packages;
    } finally {
      if (oldId != null) {
        PrivThManagerImpl.unmark0(oldId);
      }
    }
  }

  /**
   * Returns the exported package for the specified package name or null if there is no exported package for the
   * package name.
   * If there are several exporters of the package, the exporter with the highest version is returned.
   *
   * @param pkgName the name of the package to be returned.
   * @return the exported package, or null if no exported package exists
   * @see org.osgi.service.packageadmin.PackageAdmin#getExportedPackage(java.lang.String)
   */
  public ExportedPackage getExportedPackage(String pkgName) {
    Thread oldId = PrivThManagerImpl.markCurrent0();
    try {
      if (pkgName == null) {
        return null;
      }
      ExportedPackageInfo info = null;
      synchronized (SYNCH) {
        info = (ExportedPackageInfo) packageTable.get(pkgName);
        if (info == null) {
          return null;
        }
        ExportedPackageInfo el = info;
        // The chain head is kept even without a version. A later entry replaces it only if it has
        // a version greater than the current pick, or the current pick is missing or unversioned.
        info = info.exporter == null ||
                ((info.exporter.hostBundles == null || info.fragmentExporter != null)
                && info.exporter.resolved == 2) &&
                info.state != 2
              ? info
              : null;
        while ((el = el.next) != null) {
          if (el.version != null) {
            if ((info == null ||
                info.version == null ||
                el.version.compareTo(info.version) > 0)
                &&
                (el.exporter == null ||
             ((el.exporter.hostBundles == null || el.fragmentExporter != null)
                    && el.exporter.resolved == 2) &&
                 el.state != 2)) {
              info = el;
            }
          }
        }
      }
      return info;
    } finally {
      if (oldId != null) {
        PrivThManagerImpl.unmark0(oldId);
      }
    }
  }

  /**
   * Maps a package name to the head of a chain of exports linked through next; shared by all
   * instances.
   */
  static Hashtable packageTable = new Hashtable(50);
  Vector zombies = new Vector(2, 3);

  private Vector users = new Vector(5, 5);
  static int waiting = 0;
  static int lock = 0;
  static int lockNotified = 0;
  /**
   * Upper bound on an import's error count; read from mbs.resolve.maxErrors, default 100.
   */
  static int ERR_MAX = Framework.getInt("mbs.resolve.maxErrors", 100);

  // Lock guarding the package table and the resolving.
  static final Object SYNCH = new Object();

  // Counters of running refreshes, used when Framework.osgi_tc_hacks is set.
  int rp = 0;
  int rp_wait = 0;
  Object rp_synch = new Object();
  boolean restartfw = false;
  static int faildInd;
  static boolean noFwRestart;
  static boolean restartNeeded;
  int size;

  /**
   * Returns null for a null array. Null slots are skipped, and every location is followed by ';'.
   */
  private static String toString(Bundle[] bundles) {
    if (bundles == null) {
      return null;
    }
    StringBuffer buff = new StringBuffer(50);
    for (int t=0; t<bundles.length; t++) {
      if (bundles[t] != null) {
        buff.append(bundles[t].getLocation()).append(";");
      }
    }
    return buff.toString();
  }

  protected void refreshPackages0(final Bundle[] b, boolean sendFWEvent) {
    long current0 = 0;
    if (FWLog.measurements) {
      current0 = com.zalnoren.util.time.Time.getTick();
    }
    Bundle[] bundles = b;
    try {
      if (bundles == null) {
        if (zombies.size()==0) {
          // The early return still runs the finally block, so rp is decremented and
          // PACKAGES_REFRESHED is sent even when there is nothing to refresh.
          return; // nothing to do
        }
        bundles = new Bundle[zombies.size()];
        for (int i=0; i<bundles.length; i++) {
          bundles[i] = ((BundleLoader)zombies.elementAt(i)).bundle;
        }
      }
      boolean _restartfw = false;
      for (int i=0; i<bundles.length; i++) {
        // The system bundle's slot is nulled so the later unlock loops skip it. Every other bundle
        // keeps its state locked until the refresh ends.
        if (bundles[i].getBundleId()!=0) {
          ((BundleImpl)bundles[i]).lockState();
        } else {
          bundles[i]=null;

          //We'll restart if required
          if (restartNeeded &&
              ! (noFwRestart = Framework.getBoolean("mbs.noFwRestart"))) {
            for (int j=0; j<i; j++) {
              if (bundles[i] != null) {
                ((BundleImpl)bundles[i]).unlockState(true);
              }
            }
            if (sendFWEvent) {
              Framework.events.frameworkEvent(new FrameworkEvent(FrameworkEvent.PACKAGES_REFRESHED, Framework.systemBundle, null));
            }

            if (Framework.restartManager != null) {
              Framework.restartManager.restart(1, 0, "Refreshing system bundle packages!");
            } else {
              Framework.systemBundle.stop0(23, false, false);
            }
          }
        }
      }
        Vector[] v = null;
        synchronized (SYNCH) {
          lockResolve(true, true);
          try {
            v = eagerUpdateSynchPhase(bundles, true);
            // On a framework restart, one hold on the resolve lock is dropped here, and waiters
            // are woken once the count reaches zero.
            if ((_restartfw = restartfw)) {
              lock--;
              if (lock==0 && waiting>0) {
                lockNotified++;
                SYNCH.notifyAll();
              }
            }
            // Reset so that the next refresh does not restart the framework again.
            restartfw = false;
          } finally {
            unlockReoslve();
          }
        }
        if (_restartfw) {
          for (int i=0; i<bundles.length; i++) {
            if (bundles[i] != null) {
              ((BundleImpl)bundles[i]).unlockState(true);
            }
          }
          if (sendFWEvent) {
            Framework.events.frameworkEvent(new FrameworkEvent(FrameworkEvent.PACKAGES_REFRESHED, Framework.systemBundle, null));
          }

          if (Framework.restartManager != null) {
            Framework.restartManager.restart(1, 0, "Refreshing system bundle packages!");
          } else {
            Framework.systemBundle.stop0(23, false, false);
          }
          return;
        }
        // Stop the affected bundles
        Vector toStart = new Vector(3);
        Vector toStartLazy = new Vector(3);
        eagerUpdateStopPhase(v, toStart, toStartLazy);
        for (int i=0; i<bundles.length; i++) {
          if (bundles[i] != null) {
            ((BundleImpl)bundles[i]).unlockState(true);
          }
        }
        // Bundles are started again only if the framework is not shutting down; lazily activated
        // bundles go in a second pass with mode 1.
        if (Framework.systemBundle.state != Bundle.STOPPING) {
          BundleImpl.processBundles(toStart, null, null, 0);
          BundleImpl.processBundles(toStartLazy, null, null, 1);
        }
    } finally {
      // Balances the rp++ in refreshPackages1 and wakes threads waiting for running refreshes to
      // finish.
      if (Framework.osgi_tc_hacks) {
        synchronized (rp_synch) {
          rp--;
          if (rp_wait>0) {
            rp_synch.notifyAll();
          }
        }
      }
      if (sendFWEvent) {
        Framework.events.frameworkEvent(new FrameworkEvent(FrameworkEvent.PACKAGES_REFRESHED, Framework.systemBundle, null));
        EventsManager.saveStorage(EventsManager.storageEventMask);
      }
      if (FWLog.measurements) {
        long tFW = com.zalnoren.util.time.Time.getTick();
        FWLog.instance.measure(com.zalnoren.util.propertiesfile.NLS.fmt(
                  "[Framework] Refreshing packages for: {0} took: {1}",
                  toString(bundles), String.valueOf(tFW-current0)), false);
      }
    }
  }

  public void refreshPackages(final Bundle[] b) {
    long current1 = 0;
    if (FWLog.measurements) {
      current1 = com.zalnoren.util.time.Time.getTick();
    }
    Thread oldId = PrivThManagerImpl.markCurrent0();
    Object context = null;
    try {
      if (Framework.resmanEnabled) {
        // The resource-manager context is switched to the system context and restored in finally.
        context = Framework.resManAccess.switchToContext(ResManAccess.SYS_CONTEXT);
      }
      if (Framework.useSecurity) {
        Framework.security.checkAdminPermission(Framework.systemBundle, "resolve");
      }
      if (Framework.useDoPrivileged) {
        try {
          Framework.security.doPrivileged(257, b, null, null, null);
        } catch (Exception e) {
          if (FWLog.LVL >= 2) {
            FWLog.instance.warning(0L, com.zalnoren.util.propertiesfile.NLS.fmt("Error occurred: {0}", e.getMessage()), e);
          }
        }
      } else {
        refreshPackages1(b);
      }
      if (FWLog.measurements) {
        long tFW = com.zalnoren.util.time.Time.getTick();
        FWLog.instance.measure(com.zalnoren.util.propertiesfile.NLS.fmt(
                  "[Framework] Request to refresh packages for: {0} took: {1}",
                  toString(b), String.valueOf(tFW-current1)), false);
      }
    } finally {
      if (context != null) {
        Framework.resManAccess.switchToContext(context);
      }
      if (oldId != null) {
        PrivThManagerImpl.unmark0(oldId);
      }
    }
  }

  protected void refreshPackages1(final Bundle[] b) {
    // Counted before dispatch; refreshPackages0 decrements it when the refresh ends.
    if (Framework.osgi_tc_hacks) {
      synchronized (rp_synch) {
        rp++;
      }
    }

    if (Framework.systemBundle.state == Bundle.STOPPING) {
      // run() is called instead of start(), so while the framework stops, the refresh runs in the
      // calling thread.
      ThreadUtils.createThread(null, // group
          new ExtraEventThread(b),
          "PackageRefresherThread (type is ExtraEventThread)"
          ).run();
    } else {
      // Otherwise the refresh is queued as event type 3, with the bundle array in the listener
      // field, and runs later on the event thread.
      EventEntry ee = (EventEntry) EventEntry.pool.getObject();
      ee.type = 3;
      ee.listener = b;
      Framework.events.addEvent(ee);
    }
  }

  void unloadUnusedLoaders() {
    Vector unresolved = null;
    try {
      // If removal throws, unresolved stays null, and no UNRESOLVED events are sent.
      unresolved = removeUnusedLoaders(unresolved);
    } catch (Throwable t) {
      if (FWLog.LVL >= 2 && FWLog.classProvider) {
        FWLog.instance.warning(0L, "[Class Provider] Error while unloading unused class loaders", t);
      }
    }
    if (unresolved != null) {
      for (int i=0; i<unresolved.size(); i++) {
        BundleImpl bundle = (BundleImpl) unresolved.elementAt(i);
        // Resolve info and UNRESOLVED events are handled after SYNCH has been released.
        resolveInfoChanged(bundle, true);
        Framework.events.bundleChanged(new BundleEvent(BundleEvent.UNRESOLVED, bundle), null);
      }
    }
  }

  /**
   * Three phases: unused exporters are collected under SYNCH, their bundles are stopped without
   * holding it, then their loaders are removed under SYNCH again.
   */
  private Vector removeUnusedLoaders(Vector unresolved) {
    BundleLoader loader = null;
    Vector unusedLoaders = null;
    BundleLoader exporter;
    ExportedPackageInfo el;
    synchronized (SYNCH) {
      lockResolve(false, true);
      try {
        Enumeration e = packageTable.elements();
        while (e.hasMoreElements()) {
          el = (ExportedPackageInfo) e.nextElement();
          do {
            exporter = el.exporter;
            if (exporter != null && !exporter.removed) {
              // checked stops an exporter that appears in several package chains from being
              // examined twice.
              if (exporter.checked) {
                el = el.next;
                continue;
              }
              synchronized (exporter.bundle.synch) {
                if ((exporter.bundle.rstate & 0x78) != 0) { // don't touch this one
                  el = el.next;
                  continue;
                }
              }
              exporter.checked = true;
              if (!isUsed(exporter, users, false, checkUpdate())) {
                if (unusedLoaders == null) {
                  unusedLoaders = new Vector(2, 3);
                }
                exporter.bundle.lockState();
                unusedLoaders.addElement(exporter);
                // isUsed fills users with the loaders tied to this exporter, and they are unloaded
                // together with it. When the exporter is still used, their checked flags are
                // cleared again.
                if (users.size() > 0) {
                  unusedLoaders.addAll(users);
                }
              } else {
                uncheck(users, users.size() - 1);
              }
            }
              // Cleared after every chain entry so that users never carries loaders into the next
              // check.
              users.clear();
            el = el.next;
          } while (el != null);
        }
      } finally {
        unlockReoslve();
      }
    }
    BundleImpl bundle;
    if (unusedLoaders != null) {
      for (int i=0; i<unusedLoaders.size(); i++) {
        loader = (BundleLoader) unusedLoaders.elementAt(i);
        bundle = loader.bundle;
        // Stop the unused bundles before their loaders are removed
        try {
          if (!Framework.services.unusedBundles.contains(bundle) && bundle.rstate != 1) {
            bundle.stop(true, false, false);
          }
        } catch (Throwable t) {
          if (FWLog.LVL >= 2 && FWLog.bundles) {
            FWLog.instance.warning(0L, com.zalnoren.util.propertiesfile.NLS.fmt("[Bundles] Error while trying to stop bundle {0}", bundle.getLocation0()), t);
          }
          bundle.unlockState(false);
          unusedLoaders.removeElement(loader);
          // The failed loader is removed from the list and will not be unloaded. The index steps
          // back so the element that shifts into this slot is not skipped.
          i--;
        }
      }
    }
    synchronized (SYNCH) {
      lockResolve(false, true);
      try {
        if (unusedLoaders != null) {
          for (int i=0; i<unusedLoaders.size(); i++) {
            unresolved = removeLoader((BundleLoader) unusedLoaders.elementAt(i),
                                      unresolved, false, true);
          }
        }
      } finally {
        unlockReoslve();
      }
    }
    return unresolved;
  }

  public String toString() {
    return new StringBuffer().append("PM ").append(
      getClass().getClassLoader()).append(
      ' ').append(hashCode()).toString();
  }

  String resolveHost(BundleLoader loader, int resolveType, int ind, int resolvedImps, Vector checked, BundleLoader prev, int prevResType, int prevInd, ResolveObj prevResolve) {
    // Cases fall through on purpose. Type 3 wires required bundles, then restarts the import scan
    // at resolvedImps; type 4 wires imports only. Fragments are attached in every case. Each wire
    // step continues the resolve recursively, so a non-null return is the name that could not be
    // satisfied.
    switch (resolveType) {
      case 3:
        if (loader.requireBundles != null) {
          for (; ind<loader.requireBundles.size(); ind++) {
            RequireBundleInfo req = (RequireBundleInfo) loader.requireBundles.elementAt(ind);
            if (req.wired == null) {
              return req.wire(ind, checked, prev, prevResType, prevInd, prevResolve);
            }
          }
        }
        ind = resolvedImps;
      case 4:
        if (loader.importPackages != null) {
          for (; ind<loader.importPackages.size(); ind++) {
            UnresolvedImportInfo imp = (UnresolvedImportInfo) loader.importPackages.elementAt(ind);
            if (imp.wired == null) {
              return resolveImport(loader, ind, imp, null, false, checked, prev, prevResType, prevInd, prevResolve, false);
            }
          }
        }
      default:
    }
    String name = null;

    boolean start = false;
    if (loader.toAttach == null) {
      start = getFrags(loader);
    }

    do {
      name = attachFragments(loader, checked, prev, prevResType, prevInd, prevResolve);
    } while (name != null && loader.toAttach != null && getFrags(loader));

    // Only the call that collected the fragments resets the fragment cursor, so nested calls keep
    // walking the same list.
    if (start) {
      loader.toAttach = null;
      loader.pos = 0;
      loader.nextBid = 0;
    }

    return name;
  }

  String resolveImport(BundleLoader loader, int ind, UnresolvedImportInfo imp, ExportedPackageInfo theExp, boolean ownExp, Vector checked, BundleLoader prev, int prevResType, int prevInd, ResolveObj prevResolve, boolean ignoreExportPermCheck) {
    // check host imports first
    String name = null;

    if (imp.hostImport != null &&
        imp.hostImport.wired != ExportedPackageInfo.NULL_EXP) {
      if (!imp.hostImportWireChecked &&
          !imp.hostImport.wired.match(imp)) {
        faildInd = loader.checkedInd;
        return imp.name;
      }
      boolean fragm = wire(imp.hostImport.wired, imp, true);
      name = resolveHost(loader, 4, ind+1, 0, checked, prev, prevResType, prevInd, prevResolve);
      if (name != null) {
        unwire(imp.hostImport.wired, imp, fragm);
        faildInd = loader.checkedInd;
      }
      return name;
    }


    // theExp is the candidate that just failed, so a retry continues from its successor instead of
    // the chain head.
    ExportedPackageInfo exp = theExp==null ? (ExportedPackageInfo) packageTable.get(imp.name) : theExp.next;
    if (!ownExp) {
      while (exp != null) {
        if (exp.exporter != null && exp.exporter.bundle.isFakeBundle) {
          exp = exp.next;
          continue;
        }
        if (exp.exporter == loader) {
          exp = exp.next;
          continue;
        }
        if ((exp.exporter == null || checkPackagePerm(exp.fragmentExporter != null ? exp.fragmentExporter : exp.exporter, imp.name, "exportonly", null)) &&
            checkPackagePerm(imp.fragmentImporter != null ? imp.fragmentImporter : imp.importer, imp.name, "import", exp.exporter)) {
          break;
        }
        exp = exp.next;
      }
      // When no other exporter passes, fall back to the loader's own export of the package; ownExp
      // is set even if the search finds nothing.
      if (exp == null && !ownExp) {
        exp = (ExportedPackageInfo) packageTable.get(imp.name);
        for (ownExp=true; exp != null && (exp.exporter != loader || exp.exporter != null &&
                                          !checkPackagePerm(exp.fragmentExporter != null ? exp.fragmentExporter : exp.exporter, imp.name, "exportonly", null)); exp = exp.next);
      }
    } else {
      while (exp != null && (exp.exporter != loader || exp.reexported ||
        (exp.exporter != null && !(checkPackagePerm(exp.fragmentExporter != null ? exp.fragmentExporter : exp.exporter, imp.name, "exportonly", null) || ignoreExportPermCheck)))) {
        exp = exp.next;
      }
    }
    if (exp != null) {
      if (imp.hostImport != null && !exp.match(imp.hostImport)) {
        name = imp.name;
      } else if (ownExp) { // the loader's own export
        if (exp.match(imp) && matchConstarint(exp, loader)) {
          if (ignoreExportPermCheck) {
            name = resolveHost(loader, 4, ind+1, 0, checked, prev, prevResType, prevInd, prevResolve);
          } else {
            boolean discarded = exp.state == 2;
            wire(exp, imp, false);
            if (discarded && exp.exporter.requiredBy != null) {
              exportAdded(exp, exp.exporter);
            }
            name = resolveHost(loader, 4, ind+1, 0, checked, prev, prevResType, prevInd, prevResolve);
            if (name != null) {
              unwire(exp, imp, true);
              if (discarded && exp.exporter.requiredBy != null) {
                exportRemoved(exp, exp.exporter);
              }
            }
          }
        } else {
          name = imp.name;
        }
      } else if ((exp.exporter == null || (exp.exporter.hostBundles == null && (exp.exporter.resolved > 0 || canBeResolved(exp.exporter) == null)) || exp.fragmentExporter != null) &&
                 exp.match(imp) && matchConstarint(exp, loader)) {
        BundleLoader exporter = exp.exporter;
        boolean hostExport = false;
        UnresolvedImportInfo ownImp = null;
        // A discarded export (state 2) can be used only while its exporter is not fully resolved;
        // the exporter's own import of the same name is then wired to it as well.
        if (exp.state == 2) {
          if (exporter.resolved != 2) {
            //We have to know exporter imports to resolve them again.
            for (int i=0, size=exporter.importPackages.size(); i<size; i++) {
              ownImp = (UnresolvedImportInfo) exporter.importPackages.elementAt(i);
              if (ownImp.name == exp.name) {
                if (ownImp.wired != null && ownImp.wired != ExportedPackageInfo.NULL_EXP) {
                  name = imp.name;
                } else if (wire(exp, ownImp, true) && exp.exporter.requiredBy != null) {
                  exportAdded(exp, exp.exporter);
                }
                break;
              }
            }
          }
          else {
            name = imp.name;
          }
        }
        if (name == null) {
          hostExport = wire(exp, imp, true);
          // An unresolved exporter is resolved first. exp carries the caller's continuation state
          // for that nested resolve and is cleared afterwards.
          if (exporter != null && exporter.resolved == 0) {
            exp.init(prev, prevResType, prevInd, prevResolve);
            name = checkIfResolved0(false, exp.exporter, checked, loader, ind, exp, null);
            exp.clear();
          } else {
            name = resolveHost(loader, 4, ind+1, 0, checked, prev, prevResType, prevInd, prevResolve);
          }

          if (name == null) {
            if (!hostExport && exp.exporter != loader) {
              addImporter(exp, imp);
            if (ownImp != null && ownImp.fragmentImporter != null) {
              addImporter(exp, ownImp);
            }
          }
          } else {
            // Resolution failed further on, so every wiring made at this step is undone before
            // returning or retrying.
            unwire(exp, imp, hostExport);
            if (ownImp != null) {
              unwire(exp, ownImp, hostExport);
              if (hostExport && exp.exporter.requiredBy != null) {
                exportRemoved(exp, exp.exporter);
              }
            }
          }
        }
      } else {
        name = imp.name;
      }
      // After a failure, retry the same import against the next exporter in the chain, unless
      // faildInd marks a failure at an earlier resolve level (a lower checkedInd), in which case
      // the whole branch is abandoned.
      if (name != null && (faildInd == -1 || faildInd > loader.checkedInd)) { // try wire again
        return resolveImport(loader, ind, imp, exp, ownExp, checked, prev, prevResType, prevInd, prevResolve, ignoreExportPermCheck);
      }
      return name;
    } else if (ownExp && !ignoreExportPermCheck) {
      return resolveImport(loader, ind, imp, null, true, checked, prev, prevResType, prevInd, prevResolve, true);
    }
    // An optional import with no exporter is bound to NULL_EXP, and the binding is undone if the
    // rest of the host fails to resolve.
    if (imp.optional) {
      imp.wired = ExportedPackageInfo.NULL_EXP;
      name = resolveHost(loader, 4, ind+1, 0, checked, prev, prevResType, prevInd, prevResolve);
      if (name != null) {
        imp.wired = null;
      }
      return name;
    }
    if (ind > loader.badImport) {
      loader.badImport = ind;
    }
    imp.errCounter++;
    // faildInd is set to cut retries at earlier levels only for a non-required, non-fragment
    // import that has no exporter at all, or has failed more than ERR_MAX times.
    if ((faildInd == -1 || faildInd > loader.checkedInd) && !imp.required && imp.fragmentImporter == null && (packageTable.get(imp.name) == null || imp.errCounter > ERR_MAX)) {
      faildInd = loader.checkedInd;
    }
    return imp.name;
  }

}
