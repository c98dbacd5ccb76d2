package com.zalnoren.mbs.impl.framework;
import com.zalnoren.mbs.framework.classloader.IFrameworkLoader;
import com.zalnoren.mbs.framework.packages.PackageAdmin;
import com.zalnoren.util.hash.HashLongObjNS;
import com.zalnoren.util.propertiesfile.NLS;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.Bundle;

public final class PackagesManager implements PackageAdmin {

  static Hashtable packageTable = new Hashtable(50);
  static final Object SYNCH = new Object();
  /**
   * Together with reqLoaders and reqImport, read right after getProvider inside the same SYNCH
   * block and reset there. Reading them outside SYNCH could pick up another thread's result.
   */
  ExportedPackageInfo pkg;
  Vector reqLoaders;
  boolean reqImport;
  static IFrameworkLoader fwloader;
  static ClassLoader sysloader;
  /**
   * Sentinel meaning a delegation path found nothing or looped back to a loader already in the
   * delegated chain. Top-level lookups turn it into null and never return it to outside callers.
   */
  static final Object CYCLED_RES = new Object();
  /**
   * Sentinel meaning the search must stop here without a result. Any further fallback is skipped,
   * and the *P methods turn it into null.
   */
  final static Object NULL_RES = new Object();

  //delegation

  Object doRegisteredResources(final BundleLoader loader, String packageName, String name, boolean isEnumeration, final boolean asStream) {
    if (FWLog.LVL >= 4 && FWLog.classProvider) {
      FWLog.instance.debug(0, NLS.fmt("[Class Provider] Invoking defined buddy policy [registered] for resource: {0}", name), null);
    }
    Object resources = null;
    Vector buddies = null;
    final String symbolicName = loader.bundle.symbolicName;
    // Buddies are registered by symbolic name, so a bundle without one has none.
    if (symbolicName == null) return null;
    // This code is used to ensure some security restrictions.
    // Each registered buddy is validated against its required bundles
    // and imported packages: a buddy that does not depend on loader
    // is not consulted for any resources.
    synchronized (BundleImpl.BUDDY_SYNCH) {
      if (BundleImpl.registeredBuddies == null) return null;
      if (BundleImpl.registeredBuddies.get(symbolicName) == null) return null;
      // A copy is taken under BUDDY_SYNCH so the buddies can be queried without the lock. Buddies
      // registered or removed meanwhile do not affect this pass.
      buddies = ((Vector) ((Vector) BundleImpl.registeredBuddies.get(symbolicName)).clone());
    }
    for (int i = 0; i < buddies.size(); i++) {
      final BundleImpl buddy = (BundleImpl) buddies.elementAt(i);
      if (buddy != null && buddy.loader != null && !buddy.loader.removed) {
        if (validateRegisteredBuddy(buddy.loader, loader)) {
          if (FWLog.LVL >= 4 && FWLog.classProvider) {
            FWLog.instance.debug(0, NLS.fmt("[Class Provider] Loading resource through buddy: {0}", buddy.location), null);
          }
          try {
            if (asStream) {
              resources = getImportedResourceAsStream(buddy.loader, packageName, name, null, true);
            } else {
              resources = getImportedResource(buddy.loader, packageName, name, isEnumeration, null, true);
            }
            // A NULL_RES from one buddy only ends that buddy's search, and the next buddy is still
            // consulted.
            if (resources != null && resources != NULL_RES) return resources;
          } catch (Exception ioe) {/*ok*/
          }
          if (FWLog.LVL >= 4 && FWLog.classProvider) {
            FWLog.instance.debug(0, NLS.fmt("[Class Provider] The resource was not found anywhere through buddy: {0}", buddy.location), null);
          }
        }
      }
    }
    return null;
  }

  Object doAppResources(String name, boolean isEnumeration, boolean asStream) {
    if (FWLog.LVL >= 4 && FWLog.classProvider) {
      FWLog.instance.debug(0, NLS.fmt("[Class Provider] Invoking defined buddy policy [app] for resource: {0}", name), null);
    }
    if (Framework.apploader != null) {
      if (FWLog.LVL >= 4 && FWLog.classProvider) {
        FWLog.instance.debug(0, NLS.fmt("[Class Provider] Loading resource through the application classloader : {0}", Framework.apploader), null);
      }
      try {
        if (asStream) {
          return Framework.apploader.getResourceAsStream(name);
        } else if (isEnumeration) {
          return Framework.apploader.getResources(name);
        } else {
          return Framework.apploader.getResource(name);
        }
      } catch (IOException ioe) {/*ok*/
      }
      if (FWLog.LVL >= 4 && FWLog.classProvider) {
        FWLog.instance.debug(0, NLS.fmt("[Class Provider] The resource was not found anywhere through the application classloader : {0}", Framework.apploader), null);
      }
    } else {
      if (FWLog.classProvider) {
        FWLog.instance.debug(0, "[Class Provider] The application classloader is null!", null);
      }
    }
    return null;
  }

  Object doExtResources(String name, boolean isEnumeration, boolean asStream) {
    if (FWLog.LVL >= 4 && FWLog.classProvider) {
      FWLog.instance.debug(0, NLS.fmt("[Class Provider] Invoking defined buddy policy [ext] for resource: {0}", name), null);
    }
    if (Framework.extloader != null) {
      if (FWLog.LVL >= 4 && FWLog.classProvider) {
        FWLog.instance.debug(0, NLS.fmt("[Class Provider] Loading resource through the extension classloader : {0}", Framework.extloader), null);
      }
      try {
        if (asStream) {
          return Framework.extloader.getResourceAsStream(name);
        } else if (isEnumeration) {
          return Framework.extloader.getResources(name);
        } else {
          return Framework.extloader.getResource(name);
        }
      } catch (IOException e) {/*ok*/
      }
      if (FWLog.LVL >= 4 && FWLog.classProvider) {
        FWLog.instance.debug(0, NLS.fmt("[Class Provider] The resource was not found anywhere through the extension classloader : {0}", Framework.extloader), null);
      }
    } else {
      if (FWLog.LVL >= 4 && FWLog.classProvider) {
        FWLog.instance.debug(0, "[Class Provider] The extension classloader is null!", null);
      }
    }
    return null;
  }

  Object doBootResources(String name, boolean isEnumeration, boolean asStream) {
    if (FWLog.LVL >= 4 && FWLog.classProvider) {
      FWLog.instance.debug(0, NLS.fmt("[Class Provider] Invoking defined buddy policy [boot] for resource: {0}", name), null);
    }
    if (Framework.bootloader != null) {
      if (FWLog.LVL >= 4 && FWLog.classProvider) {
        FWLog.instance.debug(0, NLS.fmt("[Class Provider] Loading resource through the boot classloader : {0}", Framework.bootloader), null);
      }
      try {
        if (asStream) {
          return Framework.bootloader.getResourceAsStream(name);
        } else if (isEnumeration) {
          return Framework.bootloader.getResources(name);
        } else {
          return Framework.bootloader.getResource(name);
        }
      } catch (IOException e) {/*ok*/
      }
      if (FWLog.LVL >= 4 && FWLog.classProvider) {
        FWLog.instance.debug(0, NLS.fmt("[Class Provider] The resource was not found anywhere through the boot classloader : {0}", Framework.bootloader), null);
      }
    } else {
      if (FWLog.LVL >= 4 && FWLog.classProvider) {
        FWLog.instance.debug(0, "[Class Provider] The boot classloader is null!", null);
      }
    }
    return null;
  }

  Object doDependantResources(BundleLoader loader, String packageName, String name, boolean isEnumeration, boolean asStream) {
    if (FWLog.LVL >= 4 && FWLog.classProvider) {
      FWLog.instance.debug(0, NLS.fmt("[Class Provider] Invoking defined buddy policy [dependant] for resource: {0}", name), null);
    }
    Object resources = null;
    BundleLoader next = null;
    // The starting loader is marked visited so the walk never comes back to it through a
    // dependency cycle.
    Vector visited = new Vector(5, 5);
    visited.add(loader);
    Vector dependents = new Vector(5, 5);
    addDependents(loader, dependents);
    if (dependents.size() == 0) {
      return null;
    }
    for (int i = 0; i < dependents.size(); i++) {
      next = (BundleLoader) dependents.elementAt(i);
      if (next != null && next.bundle != null && !next.removed && !visited.contains(next)) {
        visited.add(next);
        if (FWLog.LVL >= 4 && FWLog.classProvider) {
          FWLog.instance.debug(0, NLS.fmt("[Class Provider] Loading resource through buddy : {0}", next.bundle.location), null);
        }
        try {
          if (asStream) {
            resources = getImportedResourceAsStream(next, packageName, name, null, true);
          } else {
            resources = getImportedResource(next, packageName, name, isEnumeration, null, true);
          }
          if (resources != null && resources != NULL_RES) return resources;
        } catch (IOException ioe) {/*ok*/
        }
        if (FWLog.LVL >= 4 && FWLog.classProvider) {
          FWLog.instance.debug(0, NLS.fmt("[Class Provider] The resource was not found anywhere through buddy : {0}", next), null);
        }
        // Appends to the vector being iterated. The loop therefore also covers dependents of
        // dependents, in breadth-first order, and visited keeps each loader to one attempt.
        addDependents(next, dependents);
      }
    }
    return null;
  }

  Object doGlobalResources(BundleLoader loader, String packageName, String name, boolean isEnumeration, boolean asStream) {
    if (FWLog.LVL >= 4 && FWLog.classProvider) {
      FWLog.instance.debug(0, NLS.fmt("[Class Provider] Invoking defined buddy policy [global] for resource: {0}", name), null);
    }
    Vector tried = new Vector(3, 2);
    Object resources = null;
    ExportedPackageInfo exported = null;
    // Each pass re-reads the package table under SYNCH and takes the first exporter not yet tried.
    // The lookup itself runs after the lock is released. The loop ends once no untried exporter
    // qualifies.
    do {
      synchronized (SYNCH) {
        if (loader.removed) return null;
        if (lockResolve(false, false)) {
          try {
            exported = ((ExportedPackageInfo) packageTable.get(packageName));
            while (exported != null) {
              if (!tried.contains(exported) && exported.exporter != null && (exported.exporter.hostBundles == null || exported.fragmentExporter != null) && exported.exporter.resolved == 2 && exported.state != 2) {
                tried.add(exported);
                break;
              }
              exported = exported.next;
            }
          } finally {
            unlockReoslve();
          }
        }
      }
      if (exported != null) {
        if (FWLog.LVL >= 4 && FWLog.classProvider) {
          FWLog.instance.debug(0, NLS.fmt("[Class Provider] Loading resource through buddy: {0}", exported.exporter.bundle.location), null);
        }
        try {
          if (asStream) {
            resources = getImportedResourceAsStream0(loader, exported, packageName, name, null, false, null);
          } else {
            resources = getImportedResource0(loader, exported, name, packageName, isEnumeration, null, false, null);
          }
          // With reqImport false, a miss arrives as CYCLED_RES rather than null, so both mean try
          // the next exporter.
          if (resources != null && resources != CYCLED_RES) return resources;
        } catch (IOException ioe) {/*ok*/
        }
        if (FWLog.LVL >= 4 && FWLog.classProvider) {
          FWLog.instance.debug(0, NLS.fmt("[Class Provider] The resource was not found anywhere through buddy: {0}", exported.exporter), null);
        }
      }
    } while (exported != null);
    return null;
  }

  /**
   * Adds to dependents the loaders reported by getDependents for loader's bundle, then every
   * resolved loader whose require-bundle wiring points at loader. Duplicates may be added, and
   * callers skip them through their visited list.
   */
  private void addDependents(BundleLoader loader, Vector dependents) {
    synchronized (SYNCH) {
      lockResolve(true, true);
      try {
        if (loader != null && loader.bundle != null && !loader.removed && loader.resolved == 2) {
          // One bundle is passed in, so its dependents are at index 0.
          Vector nonzombies = getDependents(new Bundle[]{loader.bundle}, false)[0];
          if (nonzombies.size() > 0) {
            dependents.addAll(nonzombies);
          }
        }
      } finally {
        unlockReoslve();
      }
    }
    BundleLoader bloader = null;
    RequireBundleInfo required = null;
    BundleImpl bundles[] = null;
    int size = 0;
    // The bundle table is copied under its own lock, and each bundle is then checked under SYNCH.
    // This way the two locks are never held at the same time here.
    synchronized (Framework.bundles) {
      HashLongObjNS hashbundles = Framework.bundles.getAllBundles();
      if ((size = hashbundles.keys.length) > 0) {
        bundles = new BundleImpl[size];
        System.arraycopy(hashbundles.values, 0, bundles, 0, size);
      }
    }
    if (bundles != null) {
      for (int i = 0; i < bundles.length; i++) {
        if (bundles[i] == null) continue;
        bloader = bundles[i].loader;
        synchronized (SYNCH) {
          lockResolve(false, true);
          try {
            if (bloader != null && !bloader.removed && bloader.resolved == 2 && bloader.requireBundles != null) {
              for (int j = 0; j < bloader.requireBundles.size(); j++) {
                required = (RequireBundleInfo) bloader.requireBundles.elementAt(j);
                if (required.wired != null && required.wired == loader) {
                  dependents.addElement(bloader);
                  break;
                }
              }
            }
          } finally {
            unlockReoslve();
          }
        }
      }
    }
  }

  /**
   * Returns true only if buddy requires loader's bundle or has an import wired to a package that
   * loader exports. Otherwise it logs a warning and returns false.
   */
  private boolean validateRegisteredBuddy(BundleLoader buddy, BundleLoader loader) {
    synchronized (SYNCH) {
      lockResolve(false, true);
      try {
        if (buddy.requireBundles != null) {
          for (int i = 0; i < buddy.requireBundles.size(); i++) {
            RequireBundleInfo required = (RequireBundleInfo) buddy.requireBundles.get(i);
            if (required.wired != null && loader == required.wired) return true;
          }
        }
        if (buddy.importPackages != null) {
          for (int i = 0; i < buddy.importPackages.size(); i++) {
            UnresolvedImportInfo imported = (UnresolvedImportInfo) buddy.importPackages.get(i);
            if (imported.wired != null && loader == imported.wired.exporter) return true;
          }
        }
      } finally {
        unlockReoslve();
      }
    }
    if (FWLog.LVL >= 2) {
      FWLog.instance.warning(0, (NLS.fmt("[Class Provider] Invalid registered buddy: {0} is not dependent on a package exported by bundle {1} will not be consulted during class loading.", buddy.bundle.location, loader.bundle.symbolicName)), null);
    }
    return false;
  }

  /**
   * Decides whether name, a full name that begins with the package name and one separator, passes
   * the export's include and exclude lists. A null include list allows everything. Excludes are
   * checked only when the name is allowed. Matching ignores case. For example, with package "a.b"
   * (packageSize 4) and name "a.b.Foo" (nameSize 3), "F*" compares 1 char at offset 4 and matches,
   * "Foo" compares all 3 chars, and "*" compares 0 chars, so it always matches.
   */
  static boolean checkFilter(ExportedPackageInfo export, String name) {
    boolean allowed = false;
    String iname = null;
    int packageSize = export.name.length() + 1;
    int nameSize = name.length() - packageSize;
    int tmpSize = 0;
    if (!(allowed = (export.includes == null))) {
      for (int i = 0; i < export.includes.size(); i++) {
        iname = (String) export.includes.elementAt(i);
        if (iname.charAt(iname.length() - 1) == '*') {
          tmpSize = iname.length() - 1;
        } else if (iname.length() == nameSize) {
          tmpSize = nameSize;
        } else {
          continue;
        }
        if (name.regionMatches(true, packageSize, iname, 0, tmpSize)) {
          allowed = true;
          break;
        }
      }
    }
    if (allowed && export.excludes != null) {
      for (int i = 0; i < export.excludes.size(); i++) {
        iname = (String) export.excludes.elementAt(i);
        if (iname.charAt(iname.length() - 1) == '*') {
          tmpSize = iname.length() - 1;
        } else if (iname.length() == nameSize) {
          tmpSize = nameSize;
        } else {
          continue;
        }
        if (name.regionMatches(true, packageSize, iname, 0, tmpSize)) {
          allowed = false;
          break;
        }
      }
    }
    return allowed;
  }

  /**
   * Finds name for loader according to getProvider's code. 0 delegates to the export it chose, 1
   * uses the loader's own content, and 2 ends the search. NULL_RES tells callers to stop, and null
   * means not found.
   */
  Object getImportedResource(BundleLoader loader, String packageName, String name, boolean isEnumeration, Vector delegated, boolean delegate) throws IOException {
    Object url = null;
    byte tmp = 0;
    boolean reqImport = false;
    Vector reqLoaders = null;
    ExportedPackageInfo export = null;
    synchronized (SYNCH) {
      tmp = getProvider(loader, packageName, delegate);
      export = pkg;
      reqImport = this.reqImport;
      reqLoaders = this.reqLoaders;
      this.reqLoaders = null;
      this.reqImport = false;
      pkg = null;
    }
    switch (tmp) {
      case 0:
        url = getImportedResource0(loader, export, name, packageName, isEnumeration, reqLoaders, reqImport, delegated);
        if (url == CYCLED_RES) url = null;
        if (url != null) {
          break;
        } else if (!reqImport) {
          return NULL_RES;
        }
      // Reached by falling through from case 0 when the import gave nothing and reqImport is set,
      // so the loader's own content is tried next. Adding a break to case 0 would drop that
      // fallback.
      case 1:
        url = loader.getOwnResource(name, true, isEnumeration);
        if (url == null) {
          synchronized (SYNCH) {
            // If this loader itself exports the package, a miss is final and no other source is
            // consulted.
            if (loader.exportPackages != null) {
              ExportedPackageInfo exp = (ExportedPackageInfo) packageTable.get(packageName);
              while (exp != null) {
                if (exp.exporter == loader) {
                  return NULL_RES;
                }
                exp = exp.next;
              }
            }
          }
        }
        break;
      case 2:
        return NULL_RES;
    }
    return url;
  }

  /**
   * Looks up name through one export. A null exporter means the package comes from outside any
   * bundle. Then the system classloader is used when sysloader is null, otherwise fwloader when
   * set, otherwise sysloader. The caller is appended to delegated before recursing, so a provider
   * already in the chain gives CYCLED_RES instead of endless recursion.
   */
  Object getImportedResourceP(BundleLoader caller, ExportedPackageInfo export, String packageName, String name, boolean isEnumeration, Vector delegated, boolean required) throws IOException {
    Object url = null;
    BundleLoader provider = export.exporter;
    if (provider == null) {
      url = sysloader == null ? ClassLoader.getSystemResource(name) : fwloader != null ? fwloader.getDelegationResource(name, false) : sysloader.getResource(name);
      // The outside loaders are asked for a single URL, so an enumeration request gets a
      // one-element Enumeration.
      if (isEnumeration && url != null) {
        Vector resources = new Vector(1);
        resources.addElement(url);
        url = resources.elements();
      }
    } else if (required) {
      if (delegated != null && delegated.contains(provider)) {
        return CYCLED_RES;
      }
      if (delegated == null) {
        delegated = new Vector(3);
      }
      delegated.addElement(caller);
      url = getImportedResource(provider, packageName, name, isEnumeration, delegated, true);
    } else {
      // Without require-bundle semantics a loader that exports to itself reads its own content
      // directly. This avoids delegating back into getImportedResource for the same loader.
      url = provider == caller ? provider.getOwnResource(name, true, isEnumeration) : getImportedResource(provider, packageName, name, isEnumeration, delegated, true);
    }
    return url == NULL_RES ? null : url;
  }

  Object getImportedResource0(BundleLoader caller, ExportedPackageInfo export, String name, String packageName, boolean isEnumeration, Vector reqLoaders, boolean reqImport, Vector delegated) throws IOException {
    // Length of the delegation chain on entry. Before each alternative is tried, the chain is cut
    // back to this length, so loaders added by a failed attempt do not count as cycles in the next
    // attempt.
    int dSize = delegated == null ? 0 : delegated.size();
    Object url = getImportedResourceP(caller, export, packageName, name, isEnumeration, delegated, reqImport);
    if (url == null || url == CYCLED_RES) {
      // Without require-bundle semantics a miss is reported as CYCLED_RES. getImportedResource
      // then turns it into NULL_RES, which ends the search.
      if (!reqImport) {
        return CYCLED_RES;
      }
      if (reqLoaders != null) {
        for (int i = 0; i < reqLoaders.size(); i++) {
          if (delegated != null) delegated.setSize(dSize);
          url = getImportedResourceP(caller, (ExportedPackageInfo) reqLoaders.elementAt(i), packageName, name, isEnumeration, delegated, true);
          if (url == null || url == CYCLED_RES) continue;
          return url;
        }
      }
      if (delegated != null) delegated.setSize(dSize);
      url = caller.getOwnResource(name, true, isEnumeration);
      if (url == null)
        return CYCLED_RES;
    }
    return url;
  }

  Object getImportedResourceAsStream(BundleLoader loader, String packageName, String name, Vector delegated, boolean delegate) {
    Object is = null;
    byte tmp = 0;
    boolean reqImport = false;
    Vector reqLoaders = null;
    ExportedPackageInfo export = null;
    synchronized (SYNCH) {
      tmp = getProvider(loader, packageName, delegate);
      export = pkg;
      reqImport = this.reqImport;
      reqLoaders = this.reqLoaders;
      this.reqLoaders = null;
      this.reqImport = false;
      pkg = null;
    }
    switch (tmp) {
      case 0:
        is = getImportedResourceAsStream0(loader, export, packageName, name, reqLoaders, reqImport, delegated);
        if (is == CYCLED_RES) is = null;
        // With reqImport set, the caller's own content was already tried inside
        // getImportedResourceAsStream0, so a null here is returned as is.
        if (is == null && !reqImport) is = NULL_RES;
        break;
      case 1:
        is = loader.getOwnResourceAsStream(name, true);
        if (is == null) {
          synchronized (SYNCH) {
            if (loader.exportPackages != null) {
              ExportedPackageInfo exp = (ExportedPackageInfo) packageTable.get(packageName);
              while (exp != null) {
                if (exp.exporter == loader) {
                  return NULL_RES;
                }
                exp = exp.next;
              }
            }
          }
        }
        break;
      case 2:
        return NULL_RES;
    }
    return is;
  }

  Object getImportedResourceAsStreamP(BundleLoader caller, ExportedPackageInfo export, String packageName, String name, Vector delegated, boolean required) {
    Object is = null;
    BundleLoader provider = export.exporter;
    if (provider == null) {
      is = sysloader == null ? ClassLoader.getSystemResourceAsStream(name) : fwloader != null ? fwloader.getDelegationResourceAsStream(name, false) : sysloader.getResourceAsStream(name);
    } else if (required) {
      if (delegated != null && delegated.contains(provider)) {
        return CYCLED_RES;
      }
      if (delegated == null) {
        delegated = new Vector(3);
      }
      delegated.addElement(caller);
      is = getImportedResourceAsStream(provider, packageName, name, delegated, true);
    } else {
      is = provider == caller ? provider.getOwnResourceAsStream(name, true) : getImportedResourceAsStream(provider, packageName, name, delegated, true);
    }
    return is == NULL_RES ? null : is;
  }

  Object getImportedResourceAsStream0(BundleLoader caller, ExportedPackageInfo export, String pkgName, String name, Vector reqLoaders, boolean reqImport, Vector delegated) {
    int dSize = delegated == null ? 0 : delegated.size();
    Object is = getImportedResourceAsStreamP(caller, export, pkgName, name, delegated, reqImport);
    if (is == null || is == CYCLED_RES) {
      if (!reqImport) {
        return CYCLED_RES;
      }
      if (reqLoaders != null) {
        for (int i = 0; i < reqLoaders.size(); i++) {
          if (delegated != null) delegated.setSize(dSize);
          is = getImportedResourceAsStreamP(caller, (ExportedPackageInfo) reqLoaders.elementAt(i), pkgName, name, delegated, true);
          if (is == null || is == CYCLED_RES) continue;
          return is;
        }
      }
      if (delegated != null) delegated.setSize(dSize);
      // Unlike the URL variant, a cycle on the last attempt skips the caller's own content.
      if (is != CYCLED_RES) {
        is = caller.getOwnResourceAsStream(name, true);
      }
      if (is == null)
        return CYCLED_RES;
    }
    return is;
  }

//end delegation

  private static boolean checkUpdate() {
    // Returns true unless the mbs.update system property is exactly "lazy". An unset property also
    // gives true.
    boolean flag = !"lazy".equals(System.getProperty("mbs.update"));
    return flag;
  }

}
