package com.zalnoren.mbs.impl.framework;

import com.zalnoren.mbs.framework.classloader.ClassProvider;
import com.zalnoren.mbs.framework.classloader.IFrameworkLoader;
import com.zalnoren.mbs.framework.packages.PackageAdmin;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Framework PackageAdmin implementation.
 */
public final class PackagesManager implements PackageAdmin {

  /* used to manage the export of packages */
  static Hashtable packageTable = new Hashtable(50);

  /* loaders collected during a resolve pass */
  private Vector users = new Vector(5, 5);
  /**
   * Guards packageTable lookups and the out-fields of getProvider. pkg, reqImport and reqLoaders
   * are only valid between a getProvider call and their reset in loadImportedClass inside the same
   * synchronized block.
   */
  static final Object SYNCH = new Object();

  /* the fraemwork import-package */
  ExportedPackageInfo fwp;
  
  /* for load import class */
  ExportedPackageInfo pkg;
  /**
   * Extra wires from required bundles after the first one, in import order. Set by getProvider and
   * taken over (then cleared) by loadImportedClass.
   */
  Vector reqLoaders;
  boolean reqImport;
  
  static IFrameworkLoader fwloader;
  static ClassLoader sysloader;
  
  /**
   * Sentinel that loadFromProvider returns when a require-bundle cycle is detected; callers treat
   * it as not found.
   */
  static final Object CYCLED_RES;
  static int faildInd;

  /* =====================================================================================
   *		GETTERS
   * =====================================================================================
   */
  private byte getProvider(BundleLoader  loader, String packageName, boolean delegated){
    // classloader should be the valid one
    if (loader.removed) {
      return 2;
    }

    // The package name is compared by identity, as are the names in the import lists. The empty
    // name means the default package.
    if (packageName == "")
      return 1; // the default package is loaded by the bundle itself

    boolean weakImport = false; //will be set only with the framework import package
    ExportedPackageInfo required = null;
    
  	// The first resolved non-required wire wins and ends the scan. The first required-bundle wire
  	// is kept aside in required and any further ones go to reqLoaders. When delegated is true,
  	// only required-bundle wires count.
  	if(loader.importPackages != null){
      for (int i = 0; i < loader. importPackages.size(); i++) {
        UnresolvedImportInfo info = (UnresolvedImportInfo)loader. importPackages.elementAt(i);

        if (info.name == packageName && info.wired != ExportedPackageInfo.NULL_EXP && info.resolved){
          
          if (info.required) { // wires coming from required bundles are collected
            if(required == null){
              required = info.wired;
            } else {
              if (reqLoaders == null)
              	reqLoaders = new Vector(3);
              reqLoaders.addElement(info.wired);
            }
          } else {
            // when delegated only the wires from required bundles are used
            if (!delegated){
              pkg = info.wired;
              break;
            }
          }
        }
      }
    }
    if (pkg == null){
      // Non-R4 bundles get the framework package without declaring it. weakImport marks this so it
      // is recorded as an import below.
      if (packageName == fwp.name && !loader.bundle.isR4){
        // for non-R4 bundles the framework package is imported implicitly
        pkg = fwp;
        weakImport = true;
      } else {
        pkg = required;
        // reqImport marks that the provider came only from a required bundle, so a miss may still
        // be served by other required bundles or by the bundle itself.
        reqImport = (pkg != null);
      }
    }

    // pkg.exporter  must be not the same as loader
    if (pkg == null || pkg.exporter == loader ||
          (pkg.reexportProvider != null && pkg.reexportProvider.exporter == loader))
      return 1;

    // record the loader as a user of the provider package
    if (!reqImport){
      if(pkg.users == null){
        pkg.users = new Vector(3);
        pkg.users.addElement(loader);
      } else if (!pkg.users.contains(loader)) {
        pkg.users.addElement(loader);
      } else {
        // The loader is already a user of this package, so the implicit import has been recorded
        // before and is not added twice.
        weakImport = false;
      }

      // implicit imports are recorded as importers as well
      if (weakImport) {
        if (pkg.importers == null)
          pkg.importers = new Vector(3);
        pkg.importers.addElement(loader);
          
        // add this loader to linked list of imports
        if (loader.importPackages == null)
          loader.importPackages = new Vector(3);
        loader.importPackages.addElement(new UnresolvedImportInfo(loader, fwp));
      }
    }

    return 0;

  }

  /* ========================================================================

   The dynamic import class loading procedures

   ========================================================================*/

  ExportedPackageInfo getProviderDyn(BundleLoader  loader, String packageName){
    if (packageName.length() == 0)
      return null;

    if (loader.dynImportPackages != null) {

      // go through the dynamic import list and try to resolve only the needed package
      // following the normal resolving procedure in the framework
      loop: for (int i = 0; i < loader.dynImportPackages.size(); i++) {
        UnresolvedImportInfo info = 
            (UnresolvedImportInfo) loader.dynImportPackages.elementAt(i);

        // A wildcard entry matches when its name minus the last character is a case-insensitive
        // prefix and the package either ends there or continues with a '.'; a wildcard with an
        // empty name matches every package. For example, a wildcard "com.foo*" matches "com.foo"
        // and "com.foo.bar" but not "com.foobar". Non-wildcard entries must be the same String
        // instance.
        if (!((info.wildcard && (info.name.length() == 0 || packageName.regionMatches(true, 0, info.name, 0, info.name.length() - 1) && (packageName.length() == info.name.length() - 1 || packageName.charAt(info.name.length() - 1) == '.')) || packageName == info.name))) {
          continue;
        }
        if (loader. importPackages == null)
          loader. importPackages = new Vector(2);
            
        //  prepare the element used for resolving
        UnresolvedImportInfo toResolve = new UnresolvedImportInfo(info, packageName);
        // The candidate is appended last and resolveHost is pointed at that last index. On failure
        // the same last element is removed again, so nothing may be added to importPackages in
        // between.
        loader.importPackages.addElement(toResolve);
            
        String notResolved = null;
        try {
          users.addElement(loader);

          notResolved = resolveHost(loader, 4, loader.importPackages.size() - 1, 0, users, null, 
                                    0, 0, null ); 
                
          finishResolve(loader, notResolved, users, true);
        } finally {
          // users is a shared instance field, so it is emptied even when resolving throws.
          users.removeAllElements();
        }
            
        toResolve.resolved = true;
        // The failure markers are reset after every attempt, whether it succeeded or not.
        faildInd = -1;
        loader.badImport = -1;
        loader.badReq = -1;
              
        if(notResolved == null){
          if (toResolve.wired.users == null) {
            toResolve.wired.users = new Vector(3);
            toResolve.wired.users.addElement(loader);
          }else if (!toResolve.wired.users.contains(loader)) {
            toResolve.wired.users.addElement(loader);
          }
          // the package was successfully resolved and there is nothing else to do -> return
          loader.importExportDone = true;
          return toResolve.wired;
        } else {
          if (toResolve.wired != null) {
            if (toResolve.wired != ExportedPackageInfo.NULL_EXP) {
              // Assumes that a failed resolve left this loader as the last importer of the wired
              // package; removing it restores the importers list.
              toResolve.wired.importers.removeElementAt(toResolve.wired.importers.size() - 1);
            }
            toResolve.wired = null;
          }
          // Sets the list back to null when this entry was its only element, so a loader with no
          // static imports keeps a null importPackages.
          if (loader.importPackages.size() == 1) {
            loader.importPackages = null;
          } else {
            loader.importPackages.removeElementAt(loader.importPackages.size() - 1);
          }
              
          // A failed match does not end the search; a later dynamic import entry may still match
          // and resolve.
          continue loop;
        } // if(notResolved != null)  
      }
    } // if(dynImportPackages != null)

    return null;
  }

  /* ==========================================================================

        Loads imported stuff

   ==========================================================================*/

  Class loadImportedClass(BundleLoader loader, String packageName,
            String name, boolean resolve, Vector delegated, boolean delegate) 
              throws ClassNotFoundException {
    // delegated holds the class providers already visited through required bundles;
    // delegate makes the lookup use only the wires from required bundles
      Vector reqLoaders = null;
      boolean reqImport = false;
      byte tmp;
      ExportedPackageInfo export;
      // getProvider hands its results back through the shared fields pkg, reqImport and
      // reqLoaders. They are copied and then reset under SYNCH, because getProvider relies on pkg
      // being null on entry and the next caller must not see this caller's values.
      synchronized (SYNCH) {
          tmp = getProvider(loader, packageName, delegate);
          export = pkg;
          reqImport = this.reqImport;
          reqLoaders = this.reqLoaders;
          this.reqLoaders = null;
          this.reqImport = false;
          pkg = null;
      }
      
      Class c = null;
      switch (tmp) {
            case 1 : // from the bundle's class-loader
                break;
                
            case 2 : // removed
                throw new ClassNotFoundException(NLS.fmt("Can't Load {0} . ClassLoader was removed for bundle {1}", name, loader.bundle));
            case 0 : // from imported-provider
                ClassProvider cprovider = loader.provider;
            	if(cprovider != null){
            		Object clazz = loadImportedClass0(cprovider, export, packageName, name, 
            		                                resolve, delegated, reqLoaders, reqImport);
            		// A detected require cycle is treated as not found.
            		c = clazz == CYCLED_RES ? null : (Class)clazz; 
                    if(c != null){
                      return c;
                    }
                    
                    // A failed import from a required bundle falls through to the bundle's own
                    // classes. A failed ordinary import is final and throws.
                    if(!reqImport){
                      throw new ClassNotFoundException(NLS.fmt("{0} , from bundle {1}", name, loader.bundle));
                    }
            	} else {
                    throw new ClassNotFoundException(NLS.fmt("Can't Load {0}. ClassLoader was removed for bundle {1}", name, loader.bundle));
                }
                break;
            default :
              return c;
       }
      //  if all fails -> from the bundle itself
      c = loader.provider.loadClass0(name, resolve);

      // A class not found locally is an error if the package was imported or is exported by this
      // bundle. Otherwise null is returned so other lookups can still be tried.
      if (c == null) {
          synchronized (SYNCH) {
              if (export != null) {
                  throw new ClassNotFoundException(NLS.fmt("{0}, for bundle {1}", name, loader.bundle));
              } else if (loader.exportPackages != null) {
                  // the package is exported by this bundle itself
                  for (ExportedPackageInfo exp = (ExportedPackageInfo)packageTable.get(packageName); exp != null; exp = exp.next) {
                      if (exp.exporter == loader ) {
                          throw new ClassNotFoundException(NLS.fmt("{0}, for bundle {1}", name, loader.bundle));
                      }
                  }
              }
          }
      }

    return c;
  }

  private Object loadFromProvider(ClassProvider caller, ExportedPackageInfo export, String packageName, String name, 
    boolean resolve, Vector delegated, boolean required){
    BundleLoader provider = export.exporter;
    Class c = null;
	try {
      // A package with no exporting bundle is loaded by the system. If sysloader is null the
      // caller's system lookup is used; otherwise fwloader is preferred over sysloader.
      if(provider == null){ // packages without an exporting bundle are loaded through the system loaders
        long time =  (FWLog.measurements || FWLog.classProvider)? Time.getTick() : 0;
        c = sysloader == null ? 
              caller.findSystemClassP(name) :
                (fwloader != null ? 
                    fwloader.loadDelegationClass(name, false) : 
                    sysloader.loadClass(name));
        // The timing counters are shared across providers, so they are updated under systemLock.
        if(FWLog.measurements || FWLog.classProvider){
          synchronized (DefaultClassProvider.systemLock){
            DefaultClassProvider.frameworkTime += (Time.getTick() - time);
            if(c != null)
              DefaultClassProvider.frameworkCount++;
          }
        }
      } else {
        ClassProvider cprovider = provider.provider;
        // A class excluded by the export's include/exclude filter leaves c null without any
        // exception.
        if (!checkFilter(export, name)){ 
        	if(FWLog.LVL >= 4 && FWLog.classProvider)
                FWLog.instance.debug(0L, NLS.fmt("[class Provider] The class name doesn't satisfy include/exclude directives of the export package: {0} : {1}", 
                                                name, caller.getBundle().getLocation()), null);
        } else {
          if(cprovider != null){
            if(!required){
              // Loading from the caller's own provider goes straight to its own classes; otherwise
              // the exporter's imports are followed with delegate set.
              c = cprovider == caller ? 
                      cprovider.loadClass0(name, resolve) : 
                      loadImportedClass(provider, packageName, name, resolve, delegated, true);
            } else {
              // delegated lists the callers already on the require-bundle chain. Reaching a
              // provider that is already listed means the chain loops back, so CYCLED_RES is
              // returned instead of recursing again.
              if(delegated == null || !delegated.contains(provider)){
              	if(delegated == null)
              		delegated = new Vector(3);
                delegated.addElement(caller);
                c = loadImportedClass(provider, packageName, name, resolve, delegated, true);
              } else {
            	/* cycle a call to itself.*/
                return CYCLED_RES;
              }
            }
          }
        }
      } 
    } catch (ClassNotFoundException cnfe){};  
    
    return c;
  }

  Object loadImportedClass0(ClassProvider caller, ExportedPackageInfo export, String packageName, String name, 
    boolean resolve, Vector delegated, Vector reqLoaders, boolean reqImport) throws ClassNotFoundException{
    // first check the import-requirements
    int dSize = delegated == null ? 0 : delegated.size();
    Object c = loadFromProvider(caller, export, packageName, name, resolve, delegated, reqImport);
    if(c == null || c == CYCLED_RES){
      if (!reqImport) {
          if(FWLog.LVL >= 4 && FWLog.classProvider)
            FWLog.instance.debug(0L, NLS.fmt("[Class Provider] The class is not found in import: {0} : {1}", 
                                                        name, caller.getBundle().getLocation()), null);
          throw new ClassNotFoundException(NLS.fmt("{0}: not in imports of bundle {1}", name, caller.getBundle()));
      } else {
          //try to load from requiring bundles if any
          if(reqLoaders != null){
            for (int i = 0; i < reqLoaders.size(); i++) {
              if(delegated != null)
              	delegated.setSize(dSize);
              c = loadFromProvider(caller, (ExportedPackageInfo) reqLoaders.elementAt(i), packageName, name, resolve, delegated, true);
              
              if(c != null && c != CYCLED_RES){
                  return c;
              }
            }
        }
      }
      
      if(delegated != null)
	      delegated.setSize(dSize);
      c = caller.loadOwnClass(name, resolve); 
    }
    
    return c;
  }
  
  /* ==========================================================================

        Buddy class loading

   ==========================================================================*/
  
  Class invokeBuddyClassLoading(BundleLoader loader, String packageName, String name, boolean resolve){
    Class c = null;
    Vector policies;
    if (loader != null && !loader.removed && loader.bundle != null && 
        (policies = loader.bundle.buddyPolicies) != null){
      // Policies are tried in their declared order until one returns a class; only the first
      // character of each policy name is used.
      for (int i = 0; i < policies.size() && 
        (c = doBuddyClassLoading(((String)policies.elementAt(i)).charAt(0), loader, packageName, name, resolve)) == null; i++);
    }
    return c;
  }
  
  Class doBuddyClassLoading(char policy, BundleLoader loader, String packageName, String name, boolean resolve){
    // An unknown policy letter yields null, so the next policy is tried.
    switch(policy){
      case 'r':
        return doRegistered(loader, packageName, name, resolve);
      case 'a':
        return doApp(name);
      case 'b':
        return doBoot(name);
      case 'e':
        return doExt(name);
      case 'd':
        return doDependant(loader, packageName, name, resolve);
      case 'g':
        return doGlobal(loader, packageName, name, resolve);
    }
    return null;
  }
  
  Class doRegistered(BundleLoader loader, String packageName, String name, boolean resolve){
    if(FWLog.LVL >= 4 && FWLog.classProvider)
      FWLog.instance.debug(0L, NLS.fmt("[Class Provider] Invoking defined buddy policy [registered] for class: {0}", name), null);
    
    Class c = null;
    Vector buddies = null;
    String symbolicName = loader.bundle.symbolicName;
    
    if(symbolicName == null) {
        return null;
    }
    
    synchronized (BundleImpl.BUDDY_SYNCH) {
        if (BundleImpl.registeredBuddies == null) {
            return null;
        }  else if (BundleImpl.registeredBuddies.get(symbolicName) == null) {
            return null;  
        } else {
            // The buddy list is copied under BUDDY_SYNCH so it can be walked without holding the
            // lock.
            buddies = (Vector)((Vector)BundleImpl.registeredBuddies.get(symbolicName)).clone();
        }
    }
    
    for(int i = 0; i < buddies.size(); i++){
      BundleImpl buddy = (BundleImpl)buddies.elementAt(i);
      
      if(buddy == null || buddy.loader == null || buddy.loader.removed || !validateRegisteredBuddy(buddy.loader, loader)) {
        continue;
      }
      
      if(FWLog.LVL >= 4 && FWLog.classProvider)
        FWLog.instance.debug(0L, NLS.fmt("[Class Provider] Loading class through buddy: {0}", buddy.location), null);
      
      try {
        c = loadImportedClass(buddy.loader, packageName, name, resolve, null, true);
        if(c != null){
          return c;
        } 
      } catch (ClassNotFoundException cnfe) {};
      
      if(FWLog.LVL >= 4 && FWLog.classProvider)
        FWLog.instance.debug(0L, NLS.fmt("[Class Provider] The class was not found anywhere through buddy: {0}", buddy.location), null);
    }
    return null;
  }
  
  Class doApp(String name){
    if(FWLog.LVL >= 4 && FWLog.classProvider)
      FWLog.instance.debug(0L, NLS.fmt("[Class Provider] Invoking defined buddy policy [app] for class: {0}", name), null);
    
    if(Framework.apploader != null){
      if(FWLog.LVL >= 4 && FWLog.classProvider)
        FWLog.instance.debug(0L, NLS.fmt("[Class Provider] Loading class through the application classloader : {0}", Framework.apploader), null);
      try {
        return Framework.apploader.loadClass(name);
      } catch (ClassNotFoundException e) {
        if(FWLog.LVL >= 4 && FWLog.classProvider)
          FWLog.instance.debug(0L, NLS.fmt("[Class Provider] The class was not found anywhere through the application classloader : {0}", Framework.apploader), null);
      }
    } else 
      if(FWLog.LVL >= 4 && FWLog.classProvider)
          FWLog.instance.debug(0L, "[Class Provider] The application classloader is null!", null);
          
    return null;
  }
  
  Class doExt(String name){
    if(FWLog.LVL >= 4 && FWLog.classProvider)
      FWLog.instance.debug(0L, NLS.fmt("[Class Provider] Invoking defined buddy policy [ext] for class: {0}", name), null);
    
    if(Framework.extloader != null){
      if(FWLog.LVL >= 4 && FWLog.classProvider)
        FWLog.instance.debug(0L, NLS.fmt("[Class Provider] Loading class through the extension classloader : {0}", Framework.extloader), null);
      try {
        return Framework.extloader.loadClass(name);
      } catch (ClassNotFoundException e) {
        if(FWLog.LVL >= 4 && FWLog.classProvider)
          FWLog.instance.debug(0L, NLS.fmt("[Class Provider] The class was not found anywhere through the extension classloader : {0}", Framework.extloader), null);
      }
    } else 
      if(FWLog.LVL >= 4 && FWLog.classProvider)
          FWLog.instance.debug(0L, "[Class Provider] The extension classloader is null!", null);
    return null;
  }
  
  Class doBoot(String name){
    if(FWLog.LVL >= 4 && FWLog.classProvider)
      FWLog.instance.debug(0L, NLS.fmt("[Class Provider] Invoking defined buddy policy [boot] for class: {0}", name), null);
    
    if(Framework.bootloader != null){
      if(FWLog.LVL >= 4 && FWLog.classProvider)
        FWLog.instance.debug(0L, NLS.fmt("[Class Provider] Loading class through the boot classloader : {0}", Framework.bootloader), null);
      try {
        return Framework.bootloader.loadClass(name);
      } catch (ClassNotFoundException e) {
        if(FWLog.LVL >= 4 && FWLog.classProvider)
          FWLog.instance.debug(0L, NLS.fmt("[Class Provider] The class was not found anywhere through the boot classloader : {0}", Framework.bootloader), null);
      }
    } else 
      if(FWLog.LVL >= 4 && FWLog.classProvider)
          FWLog.instance.debug(0L, "[Class Provider] The boot classloader is null!", null);

    return null;
  }
  
  Class doDependant(BundleLoader loader, String packageName, String name, boolean resolve){
    if(FWLog.LVL >= 4 && FWLog.classProvider)
      FWLog.instance.debug(0L, NLS.fmt("[Class Provider] Invoking defined buddy policy [dependant] for class: {0}", name), null);
    
    Class c = null;
    BundleLoader next = null;
    // The starting loader is marked as visited so it is never tried as its own dependent.
    Vector visited = new Vector(5,5);
    visited.add(loader);
    Vector dependents = new Vector(5,5);
    addDependents(loader, dependents);
    if(dependents.size() == 0)
      return null;
    
    for(int i =0; i < dependents.size(); i++){
      next = (BundleLoader)dependents.elementAt(i);
      if(next == null || next.bundle == null || next.removed || next.resolved != 2 || visited.contains(next)){
        continue;
      }
      
   	  visited.add(next);
      if(FWLog.LVL >= 4 && FWLog.classProvider)
        FWLog.instance.debug(0L, NLS.fmt("[Class Provider] Loading class through buddy : {0}", next.bundle.location), null);
      
      try {
        c = loadImportedClass(next, packageName, name, resolve, null, true);
        if(c != null){
        	return c;
        }
      } catch (ClassNotFoundException cnfe) {};
      
      if(FWLog.LVL >= 4 && FWLog.classProvider)
        FWLog.instance.debug(0L, NLS.fmt("[Class Provider] The class was not found anywhere through buddy: {0}", next), null);
      // Appending to the list that is being iterated makes the search walk transitive dependents
      // breadth-first; visited stops repeats.
      addDependents(next, dependents);
    }
    return null;
  }
  
  Class doGlobal(BundleLoader loader, String packageName, String name, boolean resolve){
	if(FWLog.LVL >= 4 && FWLog.classProvider)
	  FWLog.instance.debug(0L, NLS.fmt("[Class Provider] Invoking defined buddy policy [global] for class: {0}", name), null);
    
    // Each pass picks, under SYNCH, the first exporter of the package that has not been tried yet
    // and is eligible. The load itself then runs outside the lock. The loop ends when no untried
    // exporter is left.
    Vector tried = new Vector(3,2);
    Class c = null;
    ExportedPackageInfo exported = null;
    do{
      synchronized (SYNCH) {
        if (loader.removed) {
          return null;
        }
        if (lockResolve(false, false)) {
          try {
            exported = (ExportedPackageInfo)packageTable.get(packageName);
            while (exported != null) {
              if(!tried.contains(exported)){
                if (exported.exporter != null 
                     && (exported.exporter.hostBundles == null || exported.fragmentExporter != null) //fragments exporters are not allowed
                     && exported.exporter.resolved == 2 
                     && exported.state != 2) {
                  tried.add(exported);
                  break;
                }
              }
              exported = exported.next;
            }
          }
          finally {
            unlockReoslve();
          }
        }
      }
      if (exported != null) {
        if(FWLog.LVL >= 4 && FWLog.classProvider)
          FWLog.instance.debug(0L, NLS.fmt("[Class Provider] Loading class through buddy: {0}", exported.exporter.bundle.location), null);
        try{
        	// With reqImport false a miss throws instead of falling back to the bundle's own
        	// classes, so only the exporter is consulted.
        	c = (Class)loadImportedClass0(loader.provider, exported, packageName, name, resolve, null, null, false);
            if(c != null){
              return c;
            }
        }catch(ClassNotFoundException e){}
        if(FWLog.LVL >= 4 && FWLog.classProvider)
          FWLog.instance.debug(0L, NLS.fmt("[Class Provider] The class was not found anywhere through buddy: {0}", exported.exporter), null);
      }
    }while(exported != null);
    
    return null;
  }
  
  /* ==========================================================================

        Buddy resource loading

   ==========================================================================*/
  
  Object invokeBuddyResourceLoading(BundleLoader loader, String packageName, String name, boolean isEnumeration, boolean asStream){
    Object resources = null;
    Vector policies;
    if (loader != null && !loader.removed && loader.bundle != null && 
        (policies = loader.bundle.buddyPolicies) != null){
      // Same order and stop rule as for classes: the first policy that returns non-null wins.
      for (int i = 0; i < policies.size() && 
        (resources = doBuddyResourceLoading(((String)policies.elementAt(i)).charAt(0), 
        		loader, packageName, name, isEnumeration, asStream)) == null; i++);
    }
    return resources;
  }
  
  Object doBuddyResourceLoading(char policy, BundleLoader loader, String packageName, String name, boolean isEnumeration, boolean asStream){
    switch(policy){
      case 'r':
        return doRegisteredResources(loader, packageName, name, isEnumeration, asStream);
      case 'a':
        return doAppResources(name, isEnumeration, asStream);
      case 'b':
        return doBootResources(name, isEnumeration, asStream);
      case 'e':
        return doExtResources(name, isEnumeration, asStream);
      case 'd':
        return doDependantResources(loader, packageName, name, isEnumeration, asStream);
      case 'g':
        return doGlobalResources(loader, packageName, name, isEnumeration, asStream);
    }
    return null;
  }
  
}
