package com.zalnoren.mbs.impl.framework;
import com.zalnoren.mbs.framework.classloader.IFrameworkLoader;
import com.zalnoren.mbs.framework.packages.PackageAdmin;
import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.hash.HashLongObjNS;
import com.zalnoren.util.propertiesfile.NLS;
import java.util.Vector;
import org.osgi.framework.Version;

/**
 * Provides class packages related tasks.
 */
public final class PackagesManager implements PackageAdmin {
	// loaders checked during the current resolve
	private Vector users = new Vector(5, 5);

	static int waiting = 0;

	/**
	 * A value above 0 means packages are locked; see the ignoreLock check in canBeResolved.
	 */
	static int lock = 0;

	static int lockNotified = 0;  

	/**
	 * True only while checkHostPerms runs the permission checks.
	 */
	static boolean permCheck = false;

	static final Object SYNCH = new Object();

	int resolvedEventsID = 0;
	/**
	 * Resolved events by resolve id, delivered later by sendResolvedEvents.
	 */
	HashIntObjNS resolvedEvents = new HashIntObjNS(4);
	
	//read a system property that determines whether blocked bundles
	//are left unresolved while the packages are locked
	static boolean ignoreLock = !"false".equals(Framework.sysprops.getProperty("mbs.packages.ignorelock"));
	static String LOCKED = "locked";
	static IFrameworkLoader fwloader;
	static int faildInd;

	/**
	 * Makes the given export of a required bundle visible to the requiring loader:
	 * re-exports it if allowed and wires a required import to it.
	 * @param exportPackage export of the required bundle
	 * @param loader requiring loader
	 * @param req the require bundle definition
	 */
	void processRequiredExport(ExportedPackageInfo exportPackage, BundleLoader loader,
			RequireBundleInfo req){
		ExportedPackageInfo newExp = null;
		boolean ownImport = false;
		// check if the bundle already imports this package
		scan: if(loader.importPackages != null) {
			for (int i = loader.importPackages.size(); i-- > 0; ) {
				UnresolvedImportInfo imp = (UnresolvedImportInfo) loader.importPackages.elementAt(i);
				// Names are compared by reference, so both sides must hold the same String
				// instance.
				if (imp.name == exportPackage.name && !imp.required) {
					if(imp.wired != null && imp.wired != ExportedPackageInfo.NULL_EXP) {
						//the import is already wired
						return;
					} 
					// The package is already imported by the bundle itself and not yet wired. No
					// required import is added, and a re-export is marked with state 2.
					ownImport = true;
					break scan;
				}
			}
		}
		ExportedPackageInfo realExp = exportPackage;
		if(!ownImport && exportPackage.state == 2) {
			//resolved through already added re-export --> find the real one to wire
			UnresolvedImportInfo imported = null;
			// A null exporter stands for the system bundle loader.
			BundleLoader required = exportPackage.exporter == null ? BundleLoader.SYS_BUNDLE_LOADER 
					: exportPackage.exporter; 
			if(required.importPackages != null) {
				for(int i = 0; i < required.importPackages.size(); i++) {
					imported = (UnresolvedImportInfo) required.importPackages.elementAt(i);
					if(exportPackage.name == imported.name) {
						break;
					}
				}
			}
			realExp = imported.wired;  
			if(realExp == null) {
				//when the required bundle was not resolved with a wire
				//then it will export its wired packages later and the current 
				//required bundle will import them
				imported.ownRequiredExp = exportPackage;
				return;
			}
		}  

		//export package
		if (req.exported) {
			// A package is re-exported when there are no lists, when it is absent from excludes,
			// when it is listed in includes, or when it is in includes and not in excludes. For
			// example, with includes ["a"] and no excludes, package "b" is not re-exported.
			if(req.includes == null && req.excludes == null || //all exports are allowed
					req.includes == null && req.excludes.indexOf(exportPackage.name)== -1 ||
					req.excludes == null && req.includes.indexOf(exportPackage.name) != -1 ||
					req.includes != null && req.includes.indexOf(exportPackage.name) != -1 &&
					req.excludes != null && req.excludes.indexOf(exportPackage.name) == -1) {
			//check if the re-exported package does not already exist
				if (exportPackage.reexported && loader.exportPackages != null) {
					for (int i = loader.exportPackages.size(); i-- > 0; ) {
						ExportedPackageInfo oldExp = (ExportedPackageInfo) loader.exportPackages.elementAt(i);
						// Only one re-export per name and provider is kept.
						if (oldExp.name == exportPackage.name && oldExp.reexportProvider == exportPackage.reexportProvider) {
							return;
						}
					}
				}

				newExp = new ExportedPackageInfo(exportPackage, loader);
				if(ownImport) {
					newExp.state = 2;
				}
				if (loader.exportPackages == null)
					loader.exportPackages = new Vector(3);
				loader.exportPackages.addElement(newExp);

				// add it to the exported packages table
				BundleImpl.putExportPackageInTable(newExp);
			}
		}
		if(!ownImport) {
			UnresolvedImportInfo importPackage = new UnresolvedImportInfo(loader);
			importPackage.required = true;
			importPackage.name = exportPackage.name;
			wire(realExp, importPackage, false);
			if (loader.importPackages == null) 
				loader.importPackages = new Vector(3);
			loader.importPackages.addElement(importPackage);

			// the re-exports of the new bundle must be propagated by all the bundles that imports the 
			// exports of the new bundle
			if (req.exported && newExp != null && loader.requiredBy != null) {
				// This recurses through exportAdded into every bundle that requires this loader,
				// so re-exports travel along chains of required bundles.
				exportAdded(newExp, loader);
			}
		}
	}	

	/**
	 * Removes the re-export and the required import that the requiring loader
	 * has for the given export of a required bundle.
	 * @param exportPackage export of the required bundle
	 * @param loader requiring loader
	 * @param req the require bundle definition
	 */
	void removeRequiredExport(ExportedPackageInfo exportPackage, BundleLoader loader,
			RequireBundleInfo req) {

		// remove all exports provided by the same bundle
		ExportedPackageInfo reexportProvider = exportPackage.reexported ? exportPackage.reexportProvider : exportPackage;
		if (req.exported) {
			if (loader.exportPackages != null) {
				for (int i = loader.exportPackages.size(); i-- > 0; ) {
					ExportedPackageInfo newExp = (ExportedPackageInfo) loader.exportPackages.elementAt(i);
					if (newExp.reexportProvider == reexportProvider) {
						// An emptied vector is set to null, so null means no exports. The same
						// rule holds for importPackages below.
						if (loader.exportPackages.size() == 1) {
							loader.exportPackages = null;
						} else {
							loader.exportPackages.removeElementAt(i);
						}
						removeExport(newExp, true);

						// all dependencies on this package should be removed
						if (loader.requiredBy != null) {
							exportRemoved(exportPackage, loader);
						}

						// Only the first re-export from this provider is removed.
						break;
					}
				}
			}
		}

		// remove dependency on this package
		if (loader.importPackages != null) {
			for (int i = loader.importPackages.size(); i-- > 0; ) {
				UnresolvedImportInfo imp = (UnresolvedImportInfo) loader.importPackages.elementAt(i);
				// Matches only the required import wired to this exact export instance.
				if (imp.required && imp.wired == exportPackage) {
					unwire(exportPackage, imp, true);
					if (loader.importPackages.size() == 1) {
						loader.importPackages = null;
					} else {
						loader.importPackages.removeElementAt(i);
					}
					return;
				}
			}
		}
	}
	
	private static void exportAdded(ExportedPackageInfo newExp, BundleLoader loader) {
		for (int i = 0; i < loader.requiredBy.size(); i++) {
			RequireBundleInfo req = (RequireBundleInfo) loader.requiredBy.elementAt(i);
				Framework.packages.processRequiredExport(newExp, req.requiringBundle, req);
		}
	}

	private static void exportRemoved(ExportedPackageInfo export, BundleLoader exporter) {
		for (int i = exporter.requiredBy.size(); i-- > 0; ) {
			RequireBundleInfo req = (RequireBundleInfo) exporter.requiredBy.elementAt(i);
			Framework.packages.removeRequiredExport(export, req.requiringBundle, req);
		}
	}
	
	/**
	 * Add the exports of the argument fragment to the exports of the argument host. 
	 * @param host host bundle
	 * @param exporter exporter of the fragment exports
	 * @param fragment Fragment bundle from which the exports will be added. 
	 * @param multipleHosts Whether the fragment has multiple hosts.
	 */
	static void attachExports(BundleLoader host, BundleLoader exporter, BundleLoader fragment, boolean multipleHosts) {
		ExportedPackageInfo exportPkg = null;
		if (host.exportPackages == null) {
		  host.exportPackages = multipleHosts ? Util.copy(fragment.exportPackages) : 
		    (Vector) fragment.exportPackages.clone();
			for(int f = host.exportPackages.size(); f-- > 0; ) {
			  exportPkg = (ExportedPackageInfo) host.exportPackages.elementAt(f);
			  attachExport(host, exporter, exportPkg, multipleHosts);
			}
		} else {
			
			// check whether the export packages already are attached, avoid duplications
			int hostPkgSize = host.exportPackages.size();
			int fragmentPkgSize = fragment.exportPackages.size();
			nextFragExport: for(int f = 0; f < fragmentPkgSize; f++) {
			  // With several hosts, each host gets its own ExportedPackageInfo, because
			  // attachExport overwrites its exporter fields.
			  exportPkg = multipleHosts ? new ExportedPackageInfo((ExportedPackageInfo) 
			      fragment.exportPackages.elementAt(f)) : (ExportedPackageInfo) 
			      fragment.exportPackages.elementAt(f);
				// exports pending removal are always added, the others only if the host
				// has no export with the same definition
				if ((exportPkg.state & 1) == 0) {
					for(int h = 0; h < hostPkgSize; h++) {
						if(exportPkg.equalsInDefinition((ExportedPackageInfo) 
								host.exportPackages.elementAt(h))) {
							continue nextFragExport;
						}
					}
				}
				// add it to the host export packages table
				host.exportPackages.addElement(exportPkg);
				attachExport(host, exporter, exportPkg, multipleHosts);
			}
		}
	}

  static void attachExport(BundleLoader host, BundleLoader exporter, 
      ExportedPackageInfo exportPkg, boolean multipleHosts) {

    // fragmentExporter keeps the previous exporter before the host-side exporter replaces it.
    exportPkg.fragmentExporter = exportPkg.exporter;
    exportPkg.exporter = exporter;

    // add it to the exported packages table
    if (multipleHosts) {
      BundleImpl.putExportPackageInTable(exportPkg);
    }

    // make sure that the importers see the change
    if (exportPkg.state != 2 && host.requiredBy != null) {
      exportAdded(exportPkg, host);
    }
  }


	/**
	 * Check if the bundle can be resolved and do resolve.
	 * If bundle can be resolved wire all its imports to exporters,
	 * resolve the thus created exporters, etc.
	 * @return null if the bundle is resolved, otherwise the description
	 * of the failed import or requirement
	 */
	protected String checkIfResolved(BundleLoader loader) {
		try {
		  // resolved is 0 when unresolved, 1 while pending in a resolve, and 2 when resolved.
		  if(loader.resolved == 2) {
		    return null;
		  } else if(loader.bundle == null){
		            new Exception("************************").printStackTrace();
		    return LOCKED;
		  }
		  String pckName = canBeResolved(loader);
			if(pckName == null) {
			  pckName = checkIfResolved0(false, loader, users, null, 0, null, null);
			}
			if(pckName != null) {
				// The reason is replaced by the name of the failing import or required bundle when
				// one was recorded.
				if(loader.badImport != -1) {
					pckName = ((UnresolvedImportInfo) loader.importPackages.elementAt(loader.badImport)).name;
				} else if(loader.badReq != -1) {
					pckName = ((RequireBundleInfo) loader.requireBundles.elementAt(loader.badReq)).bundle_symbolic_name;
				}
			}
		  finishResolve(loader, pckName, users, false);
			faildInd = -1;
			return pckName;
		} catch (RuntimeException re) {
			System.out.println(" **************************************** ");
			re.printStackTrace();
			users.removeAllElements();
			throw re;
		}  catch (Error re) {
			System.out.println(" **************************************** ");
			re.printStackTrace();
			users.removeAllElements();
			throw re;
		}
	}
	
	/**
	 * Returns whether the bundle to which this loader is set is resolvable.
	 * @param loader BundleLoader
	 * @return the reason why the bundle is not resolvable
	 */
	protected String canBeResolved(BundleLoader loader) {
		if(loader.bundle == null || !loader.bundle.resolvable) {
			String msg = NLS.fmt("Can't resolve {0} : Unresolvable flag raised!", this);
            if (FWLog.LVL >= 4 && FWLog.packages) {
                FWLog.instance.debug(0L, 
                		msg, null);
            }
			return msg;
		} else {
			if(loader.bundle.isFakeBundle) {
                if(FWLog.LVL >= 4 && FWLog.packages) {
                    FWLog.instance.debug(0L, loader.bundle + "Not available in the persistent storage!", null);
                  }
                return "Not available in the persistent storage!";
            } else if (loader.bundle.exExt) {
                if (FWLog.LVL >= 4 && FWLog.packages) {
                    FWLog.instance.debug(0L, "Updated extension bundle! " + loader.bundle, null);
                }
                return "Updated extension bundle!";
            } else if(loader.bundle.isSingleton && checkSingleton(loader.bundle)) {
                if (FWLog.LVL >= 4 && FWLog.packages) {
                    FWLog.instance.debug(0L, "Singleton check failed! " + loader.bundle, null);
                }
                return "Singleton check failed!";
			} else if(loader.bundle.trCtx != null)  {
                if (FWLog.LVL >= 4 && FWLog.packages) {
                    FWLog.instance.debug(0L, "Processed by a transaction!", null);
                }
                return "Processed by a transaction!";
			} else if(ignoreLock && lock > 0 && loader.bundle.blocked > 0)  { 
            //the packages are locked and the bundle is blocked, do not wait
                if (FWLog.LVL >= 4 && FWLog.packages) {
                    FWLog.instance.debug(0L, "Refreshing bundle packages!", null);
                }
                return "Refreshing bundle packages!";
            }
            String msg = null;
            if((msg = loader.bundle.checkEE()) != null) {
            	return msg;
            } else if (loader.bundle.nativepathError) {
            	//no proper native library was found for the bundle
            	return NLS.fmt("Can't find proper native library for bundle {0}", loader.bundle);
            }
		}
		return null;
	}

	/**
	 * Marks the loader as pending and tries to resolve it: a host with the given
	 * fragment attached, a fragment by finding its host, or a plain bundle by
	 * resolving its imports and requirements.
	 * @param attachFrags true if attachFrag is to be attached to loader
	 * @param loader loader to resolve
	 * @param checked Vector of checked loaders
	 * @param attachFrag fragment to attach when attachFrags is true
	 * @return null if the loader can be resolved, otherwise the reason why not
	 */
	protected String checkIfResolved0(boolean attachFrags, BundleLoader loader, Vector checked, 
			BundleLoader prev, int prevInd, ResolveObj prevResolve, BundleLoader attachFrag) {
	  String name = null;
	  boolean clearChecked = true;
	  if (attachFrags) {
	    int impSize = loader.importPackages == null ? 0 : loader.importPackages.size();
	    int reqSize = 0;
      reqSize = loader.requireBundles == null ? 0 : loader.requireBundles.size();
	    // check attaching because the fragment may not have host any more
	    if (!attachFragment(loader, attachFrag, impSize, reqSize)) {
	      if(FWLog.LVL >= 4 && FWLog.packages) {
	        FWLog.instance.debug(0L, NLS.fmt("Can't attach to host {0}", attachFrag.fragmentHost), null);
	      }
	      return NLS.fmt("Can't attach to host {0}", attachFrag.fragmentHost);
	    }
	    // This is an assignment. The host is recorded as pending only if it was unresolved, so
	    // that only entries this call added are rolled back when it fails.
	    if(clearChecked = (loader.resolved == 0)) {
	      loader.badImport = -1;
	      loader.badReq = -1;
	      // checkedInd is the position used for the rollback removal below, so entries before it
	      // must not be removed in between.
	      loader.checkedInd = checked.size();
	      loader.resolved = 1;
	      checked.addElement(loader);
	    }
	    name = resolveHost(loader, 3, 0, 
	        0, checked, prev, 
	        4, prevInd, prevResolve);
	    if (name == null) {
	    	finishWires(loader, attachFrag);
	    } else {
	    	detachFragment(loader, attachFrag, impSize, reqSize);
	    }
	  } else if (loader.fragmentHost != null) {
      if(FWLog.LVL >= 4 && FWLog.packages) {
        FWLog.instance.debug(0L, "The loader is an unresolved fragment bundle!", null);
      }
      // These fragment types attach to the system bundle and return without setting checkedInd, so
      // the rollback at the end never touches them.
      if (loader.fragmentType == 4) {
        if (fwloader != null) {
          loader.resolved = 1;
          checked.addElement(loader);
          //attach to system bundle
          loader.bundle.attachToSystem();
          return null;
        } else { 
          if (FWLog.LVL >= 4) {
            FWLog.instance.debug(0L, "No framework loader support!" + loader.bundle, null);
          }
          return "No framework loader support!" + loader.bundle;
        }
      } else if(loader.fragmentType == 12) {
        if(loader.existsInBCP) {
          loader.resolved = 1;
          checked.addElement(loader);
          //attach to system bundle
          loader.bundle.attachToSystem();
          return null;
        } else { 
          if (FWLog.LVL >= 4) {
            FWLog.instance.debug(0L, "Can't attach boot cp extension " + loader.bundle, null);
          }
          return "Can't attach boot cp extension " + loader.bundle;
        }
      }
      loader.checkedInd = checked.size();
      loader.resolved = 1;
      checked.addElement(loader);
      name = findHost(loader, 0, checked, prev, prevInd, prevResolve);
    } else {
      loader.checkedInd = checked.size();
      loader.resolved = 1;
      checked.addElement(loader);
      name = resolveHost(loader, 3, 0, 
          0, checked, prev, 
          4, prevInd, prevResolve);
    }
    if(name != null && clearChecked) {
      loader.resolved = 0;
      checked.removeElementAt(loader.checkedInd);
    }
    return name;
	}

	String findHost(BundleLoader fragment, long maxBid, Vector checked, BundleLoader prev, int prevInd, ResolveObj prevResolve) {
	  Vector hosts = null;
	  BundleImpl fHost = null; 
	  boolean found = false;
	  
	  synchronized (Framework.bundles) {
	    // The rescan stops once no bundle has been installed since the previous pass. For example,
	    // a first call with maxBid 0 scans when nextBid is 17; the recursive call with 17 fails
	    // here unless nextBid has moved on.
	    if (Framework.bundles.nextBid == maxBid) {
	      return NLS.fmt("Can't attach to host {0}", fragment.fragmentHost);
	    }
	    maxBid = Framework.bundles.nextBid;
	    HashLongObjNS bundles = Framework.bundles.bundles;
	    BundleImpl tmpHost = null;
	    // Walks the hash table slots directly; empty slots hold null.
	    for (int i = 0; i < bundles.keys.length; i++) {
	      if (bundles.values[i] == null || bundles.values[i] == fragment) {
	        continue;
	      }
	      tmpHost = (BundleImpl) bundles.values[i];
	      if (tmpHost.loader.removed) {
	        continue;
	      }
	      // Symbolic names are compared by reference.
	      if (! (tmpHost.isR4 || BundleImpl.no_strctR4) || tmpHost.symbolicName != fragment.fragmentHost || 
	            tmpHost.loader.fragmentHost != null ||
	            (tmpHost.loader.fragmentType & 1) != 1) { // only hosts
	        continue;
	      }
	      // the host must be resolvable, or already taken with fragment type 3
	      if (!(tmpHost.loader.resolved == 0 && canBeResolved(tmpHost.loader) == null || 
	            tmpHost.loader.resolved > 0 && tmpHost.loader.fragmentType == 3)) {
	        continue;
	      }
	      // check versions
	      if (fragment.bundle.fragmentHostVersion != null && 
	            !fragment.bundle.fragmentHostVersion.isIncluded(tmpHost.bundleVersion == null ? Version.emptyVersion : tmpHost.bundleVersion)) {
	        continue;
	      }
	      if (!noFragmentWithHigherVersion(fragment, tmpHost.loader)) {
	        continue;
	      }
    
	      // the first matching host
	      if (fHost == null) {
	        fHost = tmpHost;
	        continue;
	      }
	      // if the current fHost is with lower version then use the new one
	      BundleImpl tmp = null;
	      // A host with a null version never displaces the current best and goes to the end of the
	      // list.
	      if (tmpHost.bundleVersion != null && 
	            tmpHost.bundleVersion.compareTo(fHost.bundleVersion == null ? Version.emptyVersion : fHost.bundleVersion) > 0) {
	        tmp = tmpHost;
	        tmpHost = fHost;
	        fHost = tmp;
	      }
	      // add all other possible hosts in a vector
	      if (hosts != null) {
	        boolean add = true;
	        // hosts is kept in descending version order. A host whose version equals an existing
	        // one is placed after it.
	        for (int j = 0; j < hosts.size(); j++) { // sort by version
	          tmp = (BundleImpl) hosts.elementAt(j);
	          if (tmpHost.bundleVersion != null && 
	                tmpHost.bundleVersion.compareTo(tmp.bundleVersion == null ? Version.emptyVersion : tmp.bundleVersion) > 0) {
	            hosts.insertElementAt(tmpHost, j);
	            add = false;
	            break;
	          } 
	        }
	        if (add) {
	          hosts.addElement(tmpHost);
	        }
	      } else {
	        hosts = new Vector(3);
	        hosts.addElement(tmpHost);
	      }
	    }
	  }
	  // The highest version host is tried first, then every other candidate, and each accepting
	  // host gets the fragment attached.
	  if(fHost != null && checkHostPerms(fHost, fragment.bundle) && 
	        checkIfResolved0(true, fHost.loader, checked, prev, prevInd, prevResolve, fragment) == null) {
      found = true;
	  }
	  if (hosts != null) {
	    for (int i = 0; i < hosts.size(); i++) {
	      fHost = (BundleImpl) hosts.elementAt(i);
	      if(checkHostPerms(fHost, fragment.bundle) && 
	            checkIfResolved0(true, fHost.loader, checked, prev, prevInd, prevResolve, fragment) == null) {
          found = true;
	      }
	    }
	  }
	  // The non-short-circuit "|" always runs the recursive rescan, even when a host was already
	  // found, so hosts installed meanwhile are also tried. The result is null if any host
	  // accepted the fragment.
	  return found | (findHost(fragment, maxBid, checked, prev, prevInd, prevResolve) == null) ? null :
	    NLS.fmt("Can't attach to host {0}", fragment.fragmentHost);
  }

	
	boolean checkHostPerms(BundleImpl host, BundleImpl fragment) {
	  boolean res = true;
	  if (Framework.useSecurity) {
	    // permCheck is true only while the permission checks run. Threads counted in waiting are
	    // woken in the finally block, and lockNotified counts the wakeups.
	    synchronized (SYNCH) {
	      permCheck = true;
	    }
	    try {
	      res = Framework.security.checkBundlePermission(host, fragment.symbolicName, "host") && 
	             Framework.security.checkBundlePermission(fragment, host.symbolicName, "fragment");
	    } finally {
	      synchronized (SYNCH) {
	        permCheck = false;
	        //wake up the threads waiting for the permission check to end
	        if (waiting > 0) {
	          lockNotified++;
	          SYNCH.notifyAll();	          
	        }
	      }
	    }
	  }
	  return res;
	}

	/**
	 * Notifies all the bundles that are resolved, removes the pending and bad flags,
	 * and resets some flags.
	 * @param loader BundleLoader
	 * @param pckName name of the package that was not resolved. may be null
	 * @param users loaders checked during the resolve
	 */
	void finishResolve(BundleLoader loader, String pckName, Vector users, boolean dynImportResolving) {
		synchronized(SYNCH) {
			// An id is consumed even when no event is stored. sendResolvedEvents skips ids with
			// nothing stored.
			int id = resolvedEventsID++;
			PBundleEvent event = null;
			if(pckName == null) {
				for(int i = 0; i < users.size(); i++) {
					BundleLoader resolved = (BundleLoader) users.elementAt(i);
					resolved.resolved = 2;
				    resolveInfoChanged(resolved.bundle, true);
					resolved.badImport = -1; // clear bad flag
					resolved.badReq = -1; // clear bad flag
					//no resolved event here for the dynamic importer
					if(!dynImportResolving || resolved != loader) {
						//check if new library was attached 
						if (resolved.attachedFragments != null) {
							//update bundle classpath with the attached fragments
							resolved.archive.updateBundleClasspath(resolved);
								// clear localizations cache for this bundle
								if (resolved.bundle.bundleLocalization != null &&
										resolved.bundle.bundleLocalization.cache != null) {
									resolved.bundle.bundleLocalization.cache.clear();
								}
						} else if (resolved.hostBundles != null && resolved.bundle.bundleLocalization != null &&
										resolved.bundle.bundleLocalization.cache != null) {
							// clear localizations cache for this bundle
							resolved.bundle.bundleLocalization.cache.clear();
						}
						// All events of one resolve are chained through next under a single id.
						if(event == null) {
							event = new PBundleEvent(32, resolved.bundle);
							resolvedEvents.put(id, event);
						} else {
							event = event.next = new PBundleEvent(32, resolved.bundle);
						}
					}
					UnresolvedImportInfo imp = null;
					if(resolved.importPackages != null) {
						for (int j = 0; j < resolved.importPackages.size(); j++) {
							imp = (UnresolvedImportInfo) resolved.importPackages.elementAt(j);
							imp.errCounter = 0; // clear bad flag
							imp.ownRequiredExp = null;
						}
					}
				}
			} else {
				// In a dynamic import resolve the first entry is skipped and keeps its state.
				for(int i = dynImportResolving ? 1 : 0; i < users.size(); i++) {
					BundleLoader resolved = (BundleLoader) users.elementAt(i);
					resolved.badImport = -1; // clear bad flag
					resolved.badReq = -1; // clear bad flag
					// Even on failure, loaders with bit 4 of fragmentType end up resolved and get
					// an event; all others return to unresolved.
					if((resolved.fragmentType & 4) != 0) {
						resolved.resolved = 2;
				        resolveInfoChanged(3, true);
						if(event == null) {
							event = new PBundleEvent(32, resolved.bundle);
							resolvedEvents.put(id, event);
						} else {
							event = event.next = new PBundleEvent(32, resolved.bundle);
						}
					} else {
						resolved.resolved = 0;
					}
					UnresolvedImportInfo imp = null;
					if(resolved.importPackages != null) {
						for (int j = 0; j < resolved.importPackages.size(); j++) {
							imp = (UnresolvedImportInfo) resolved.importPackages.elementAt(j);
							imp.errCounter = 0; // clear bad flag
							imp.ownRequiredExp = null;
						}
					}
				}
			}
			// The list is emptied under the lock so the next resolve starts from nothing.
			users.removeAllElements();
		}
	}

  void sendResolvedEvents(int fid, int lid) {
    for (int id = fid; id < lid; id++) {
      PBundleEvent event = null;
      // Only the table access is locked; listeners are called outside SYNCH.
      synchronized(SYNCH) {
        event = (PBundleEvent) resolvedEvents.remove(id);
      }
      while(event != null) {
        Framework.events.bundleChanged(event, null);
        event = event.next;
      }
    }
  }

	/**
	 * Checks if there is an already resolved or pending singleton with the same symbolic name.
	 * @param b checked bundle
	 * @return true if such a singleton exists
	 */
	boolean checkSingleton(BundleImpl b) {
		synchronized(Framework.bundles) {
			HashLongObjNS bundles = Framework.bundles.bundles;
			BundleImpl bundle = null;
			for(int i = 0; i < bundles.keys.length; i++) {
				bundle = (BundleImpl) bundles.values[i];
				// Symbolic names are compared by reference.
				if(bundle == null || bundle == b || !bundle.isSingleton || b.symbolicName != bundle.symbolicName) {
					continue;
				}
				// A matching singleton that is pending (1) or resolved (2) blocks this bundle.
				if(bundle.loader.resolved > 0) {
					return true;
				}
			}
			return false;
		}
	}
}
