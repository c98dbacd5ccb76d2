package com.zalnoren.mbs.impl.framework;

import com.zalnoren.mbs.framework.classloader.ClassProvider;
import com.zalnoren.mbs.framework.packages.PackageAdmin;
import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.hash.HashLongObjNS;
import com.zalnoren.util.hash.HashLongObjS;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

public final class PackagesManager implements PackageAdmin {
  /* -------------------- private vars -------------------- */
  static Hashtable packageTable   = new Hashtable( 50 );

  int               state                  = 0;
  static final Object             SYNCH      = new Object();
  ExportedPackageInfo             fwp;

  // bundle id -> BundleLoader
  static HashLongObjNS  loaders;
  static File                     resolveInfo;
  static File                     app_resolveInfo;
  static File                     mark;
  // string cache used while reading the resolve info
  static HashIntObjNS   stringCacheR;
  static int                      stringIndex;
  private static final int        bufSize;

  static final boolean autosave;

  static TL tl;

  static int                      resinfoMask;
  static int                      rstamp;

  byte[]                          buff;
  int                          pos;
  int                          size;
  
  
  /*
   * * @see PackageAdmin#getBundle(Class)
   */
  public Bundle getBundle(Class clazz) {
    if (clazz == null) {
      return null;
    }
    Bundle b;
    // The thread mark is always cleared in finally, including on the early return paths.
    Thread t = PrivThManagerImpl.markCurrent0();
    try {
      if (!Framework.useDoPrivileged) {
        return getBundle0(clazz);
      }
      try {
        b = (Bundle)Framework.security.doPrivileged(258, clazz, null, null, null);
      } catch (Exception e) {
        if (FWLog.LVL >= 2) {
          FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
        }
        return null;
      }
    } finally {
      if (t != null) {
          PrivThManagerImpl.unmark0(t);
      }
    }

    return b;
  }

  protected Bundle getBundle0(Class clazz) {
    ClassLoader loader = null;
    loader = clazz.getClassLoader();
    // Only classes whose loader is a ClassProvider map to a bundle; all others give null.
    return  loader != null && loader instanceof ClassProvider 
            ? ((ClassProvider)loader).getBundle() : null;
  } 


  /*
   * * @see PackageAdmin#getBundleType(Bundle)
   */
  public int getBundleType(Bundle bundle) {
  	Thread t = PrivThManagerImpl.markCurrent0();
  	try {
  		// The system bundle is checked first and is never cast. For other bundles the result is 1
  		// when they have a fragment host, otherwise 0.
  		return bundle == Framework.systemBundle || ((BundleImpl)bundle).loader.fragmentHost == null ? 0 : 1;
  	} finally {
  		if (t != null) {
  			PrivThManagerImpl.unmark0(t);
  		}
  	}
  }


  static void resolveInfoChanged(BundleImpl b, boolean statechange) {
    // Non-system bundles without system wires set only bit 1; all others set bits 1 and 2.
    resolveInfoChanged((!b.system && b.loader.syswire <= 0) ? 1 : 3, statechange);
  }

  static void resolveInfoSynch() {
    synchronized (SYNCH) {
      // A save is scheduled only when one is pending.
      if ((resinfoMask & 4) != 0) {
        Framework.events.addTimeEvent(tl, 0);  
      }
    }
  }

  static void resolveInfoChanged(int f, boolean s) {
    synchronized (SYNCH) {
      resinfoMask = resinfoMask | f;
      // Bit 4 marks a save as pending. Only the first change sets it and creates the mark, which
      // makes the next startup discard the file if it is never saved.
      if ((resinfoMask & 4) == 0) {
        mark.mkdirs();
        resinfoMask = resinfoMask | 4;
        // Autosave is not scheduled while the system bundle state is 8.
        if (autosave && Framework.systemBundle.state != 8) {
          Framework.events.addTimeEvent(tl, 0); 
        }
      }
      // The stamp advances only for changes flagged as state changes.
      if (s) {
        rstamp++;
      }
    }
  }

  /**
   * Tries to read sys packages from the resolve info file. If the file exists
   * the method reads the file to populate the packageTable, the system bundle
   * exports vector and set fwp field
   * 
   * @return true is file exists and is read, false otherwise
   * @throws BundleException
   */
  private boolean readSysPackages() throws BundleException {
    String name = Framework.sysprops.getProperty("mbs.resolveinfo.file");
    // The value "none" turns off the resolve info file completely.
    if ("none".equals(name)) {
      return false;
    }
    if (name == null) {
      name = "resolve.inf";
    }
    File dataDir = Framework.storage.getDataDir();
    resolveInfo = new File(dataDir, name);
    
    name = Framework.sysprops.getProperty("mbs.appresolveinfo.file");
    if (name == null) {
      name = "appresolve.inf";
    }
    app_resolveInfo = new File(dataDir, name);
    mark = new File(dataDir, "0/mark");
    if (!resolveInfo.exists()) {
      if (FWLog.LVL >= 4 && 
          (FWLog.packages ||  FWLog.debugExceptions)) {
        FWLog.instance.debug(0L, NLS.fmt("Resolve info file missing: {0}", resolveInfo), null);
      }
      return false;
    }

    // if the mark file exists (or bundles are pending uninstall), the
    // resolve info is given up and deleted so that bundles are re-resolved
    if (mark.exists() || BundlesManager.bundlesToUninstall != null) {
      // delete res.inf file and app_res.inf file
      if (FWLog.LVL >= 2) {
        FWLog.instance.warning(0L, "Mark file exists, deleting resolve info files!", null);
      }
      app_resolveInfo.delete();
      resolveInfo.delete();
      mark.delete();
      return false;
    }

    boolean res = readPackages(resolveInfo, true);
    if (res) {
      // The framework package export is cached only after a successful read.
      fwp = (ExportedPackageInfo) packageTable.get("org.osgi.framework");
      processBootDelegation();
    }
    
    return res;
  }

  /**
   * @param resolveInfo
   * @param sys
   *          - true if system packages are read, false if persistent
   *          classloading and resolving info is read
   * @return true if package information is successfully read, false otherwise
   */
  private boolean readPackages(File resolveInfo, boolean sys) {
    // The string cache is reset for each file so that cached indexes from an earlier read are not
    // reused.
    stringIndex = 0;
    stringCacheR = new HashIntObjNS(50);
    long start = (FWLog.measurements || FWLog.packages) ? Time.getTick() : 0;
    InputStream fis = null;
    boolean ok = false;
    boolean useBuffer = true;
    try {
      fis = new FileInputStream(resolveInfo);
      buff = new byte[useBuffer ? bufSize : 4 * 1024];
      size = 0;
      pos = 0;
      ExportedPackageInfo prev = null; ;
      ExportedPackageInfo export = null;
      ExportedPackageInfo first = null;
      boolean allreexported = true;
      RequireBundleInfo req = null;
      String packageName = null;
      int v;
      long bid;
      int ind;
      BundleLoader loader;
      BundleImpl bundle;
      if (sys) {
        // A true result from ensureCapacity with false as its second argument means the input is
        // exhausted; an empty file counts as success here, and at the loop head it ends reading
        // normally.
        if (ensureCapacity(8, false, fis))
					return ok = true;
        // Checking VERSION
        if ((v = buff[pos++]) != 27) {
          if (FWLog.LVL >= 1) {
            FWLog.instance.error(0L, NLS.fmt("Wrong RackageInfo Version: {0} != {1}",
                    String.valueOf(27),
                    String.valueOf(v)), null);
          }
          return ok;
        }
        // Each of these seven bytes must be nonzero; a zero means a feature setting changed since
        // the file was written, and returning false forces re-resolving.
        if (buff[pos++] == 0) {
          FWLog.instance
              .warning(0L,
                      "Fragment Support has changed, re-resolving bundles ... ",
                      null);
          return ok;
        }

        if (buff[pos++] == 0) {
          FWLog.instance
              .warning(0L,
                      "Require-Bundle Support has changed, re-resolving bundles ... ",
                      null);
          return ok;
        }
        if (buff[pos++] == 0) {
          FWLog.instance.warning(0L,
              "Lazy Support has changed, re-resolving bundles ... ", null);
          return ok;
        }
        if (buff[pos++] == 0) {
          FWLog.instance
              .warning(0L,
                      "Native Libs Support has changed, re-resolving bundles ...",
                      null);
          return ok;
        }
        if (buff[pos++] == 0) {
          FWLog.instance.warning(0L,
              "SubJars Support has changed, re-resolving bundles ...", null);
          return ok;
        }
        if (buff[pos++] == 0) {
          FWLog.instance
              .warning(0L,
                      "Buddy Policies Support has changed, re-resolving bundles ...",
                      null);
          return ok;
        }
        // The stored keepDatafiles setting wins over the configured one for existing storage.
        boolean keepDF = buff[pos++] == 1;
        if (keepDF != Framework.keepDF) {
					Framework.keepDF = keepDF;
					FWLog.instance.warning(0, NLS.fmt("The value if mbs.storage.update.keepDatafiles can't be changed with existing storage; keeping the old value '{0}'",
							keepDF ? "true" : "false"), null);
				}
        if (checkSysExports("mbs.syspackages", fis)
            || checkSysExports("org.osgi.framework.system.packages", fis)) {
          if (FWLog.LVL >= 1) {
            FWLog.instance.error(0L,
                "System Exports Changed, re-resolving bundles ...", null);
          }
          return ok;
        }

      }
      // The stamp only moves upward, so a value read from the file never lowers the one already
      // held.
      int rstamp = readInt(true, fis);
      if (rstamp > PackagesManager.rstamp) {
				PackagesManager.rstamp = rstamp;
			}
      int reqInd, freqInd, len, i, impInd;
      Vector temp;
      UnresolvedImportInfo imp;
      UnresolvedImportInfo dynImp;
      for (;;) {
        if (ensureCapacity(1, false, fis))
          break;
        
        switch (buff[pos++]) {
          case 1:
            // package record start
            if (first != null) {
              packageTable.put(first.name, first);
              prev = export = first = null;
            }
            packageName = readUTF(fis).intern();
            break;
          case 2:
            // bundle record
            if (first != null) {
              packageTable.put(first.name, first);
              prev = export = first = null;
            }
            loader = getLoader(bid = readLong(fis));
            bundle = loader.bundle;
            ensureCapacity(1, true, fis);
            bundle.activator = buff[pos++] == 1 ? readUTF(fis) : null;
            ensureCapacity(1, true, fis);
            bundle.updateUrl = buff[pos++] == 1 ? readUTF(fis) : null;
            ensureCapacity(2, true, fis);
            bundle.system = buff[pos++] == 1;
            if (!bundle.system) {
              loader.syswire = readShort(true, fis);
            }
            bundle.nativepath = readStrings(fis, false);
            ensureCapacity(1, true, fis);
            bundle.nativepathError = buff[pos++] == 1;
            ensureCapacity(1, true, fis);
            if (buff[pos++] == 1)
              bundle.timeout = readLong(fis);
            ensureCapacity(1, true, fis);

            // The lazy strings are read even when lazy activation is off, so the stream stays
            // aligned; they are then dropped.
            if ((bundle.lazyState = buff[pos++]) == 1) {
              ensureCapacity(1, true, fis);
              bundle.lazyFilter = buff[pos++] == 1 ? readUTF(fis) : null;
              ensureCapacity(1, true, fis);
              bundle.lazyString = buff[pos++] == 1 ? readUTF(fis) : null;
              ensureCapacity(1, true, fis);
              bundle.lazyMfFilter = buff[pos++] == 1 ? readUTF(fis) : null;
              
              // lazy activation disabled: drop the stored lazy settings
              if (!BundleImpl.uselazy) {
                bundle.lazyState = 0;
                bundle.lazyMfFilter = null;
                bundle.lazyString = null;
                bundle.lazyFilter = null;
              }
            }
            
            ensureCapacity(1, true, fis);
            bundle.activationPolicyHeader = buff[pos++] == 1;
            if (bundle.activationPolicyHeader) {
                ensureCapacity(1, true, fis);
                // Each of the include and exclude counts is a single byte.
                len = buff[pos++];                    
                for(i = 0; i < len; i++){
                    bundle.lazyIncludePackage.addElement(readUTF(fis));
                }
                
                ensureCapacity(1, true, fis);
                len = buff[pos++];
                for(i = 0; i < len; i++){
                    bundle.lazyExcludePackage.addElement(readUTF(fis));
                }
            } 
            
            temp = readStrings(fis, false);
            if (temp != null) {
							bundle.archive = new ArchiveParser();
							bundle.archive.path = temp;
							int c = len = temp.size();
							bundle.archive.pathState = new int[len];
              // The whole block is reserved up front because readInt with false does no capacity
              // check of its own.
              ensureCapacity(len * 4, true, fis);
              // Slots are filled from the last to the first, so the file holds the path states in
              // reverse order of the path entries.
              while (c-- > 0) {
								bundle.archive.pathState[c] = readInt(false,
										fis);
							}
						}
            // These four bytes are the R4, singleton and single flags and the symbolic name
            // presence flag.
            ensureCapacity(4, true, fis);
            bundle.isR4 = buff[pos++] == 1;
            bundle.isSingleton = buff[pos++] == 1;
            bundle.single = buff[pos++] == 1;
            bundle.symbolicName = buff[pos++] == 1 ? readUTF(fis).intern() : null;
            bundle.bundleVersion = readVersion(fis);
            ensureCapacity(1, true, fis);
            // With bit 1 set, a list of attached fragments follows, each prefixed by a 1 byte.
            // Type 2 carries nothing, and any other type carries a fragment host name and version
            // range.
            if (((loader.fragmentType = buff[pos++]) & 1) != 0) {
              ensureCapacity(1, true, fis);
              while (buff[pos++] == 1) {
              	BundleLoader f;
                if (loader.attachedFragments == null) {
                  loader.attachedFragments = new Vector(5);
                }
                loader.attachedFragments.addElement(f = getLoader(readLong(fis)));
                if (f.hostBundles == null) {
                  f.hostBundles = new Vector(2, 2);
                }
                // The host is recorded on each fragment as well, so the link exists in both
                // directions.
                f.hostBundles.addElement(loader);
                ensureCapacity(1, true, fis);
              }
            } else if (loader.fragmentType != 2) {
              loader.fragmentHost = readUTF(fis).intern();
              bundle.fragmentHostVersion = readVersionRange(fis);
            }
            ensureCapacity(1, true, fis);
            while (buff[pos++] == 1) {
              reqInd = readShort(true, fis);
              if (loader.requireBundles == null) {
                // Missing slots up to reqInd are filled with fresh entries, so after the loop req
                // is the entry at reqInd. For example, with size 1 and reqInd 3, entries 1, 2 and
                // 3 are added and req is entry 3.
                loader.requireBundles = new Vector(reqInd + 1);
              }
              if (loader.requireBundles.size() <= reqInd) {
                for (i = loader.requireBundles.size(); i <= reqInd; i++) {
                  loader.requireBundles.addElement(req = new RequireBundleInfo(loader));
                }
              } else if ((req = (RequireBundleInfo) loader.requireBundles.elementAt(reqInd)) == null) {
                loader.requireBundles.setElementAt(req = new RequireBundleInfo(loader), reqInd);
              }
              req.bundle_symbolic_name = readUTF(fis).intern();
              req.bundle_version = readVersionRange(fis);
              ensureCapacity(3, true, fis);
              req.optional = buff[pos++] == 1;
              req.exported = buff[pos++] == 1;
              if (buff[pos++] == 1) {
                req.fragmentRequiringBundle = getLoader(readLong(fis));
                freqInd = readShort(true, fis);
                if (req.fragmentRequiringBundle.requireBundles == null) {
                  req.fragmentRequiringBundle.requireBundles = new Vector(freqInd + 1);
                }
                if (req.fragmentRequiringBundle.requireBundles.size() <= freqInd) {
                  // setSize pads with nulls; later entries at those indexes are created by the
                  // null check in the branch above.
                  req.fragmentRequiringBundle.requireBundles.setSize(freqInd + 1);
                }
                req.fragmentRequiringBundle.requireBundles.setElementAt(req, freqInd);
              }
              ensureCapacity(1, true, fis);
              if (buff[pos++] == 1) {
                bid = readLong(fis);
                // Bundle id 0 is mapped to the system bundle loader instead of a looked-up loader.
                req.wired = bid == 0 ? BundleLoader.SYS_BUNDLE_LOADER : getLoader(bid); 
                if (req.wired.requiredBy == null) {
                  req.wired.requiredBy = new Vector(3);
                }
                req.wired.requiredBy.addElement(req);
              }
              req.attributes = readAttributes(fis);
              ensureCapacity(1, true, fis);
            }
            ensureCapacity(7, true, fis);
            bundle.cachedHeaders = readInt(false, fis);
            loader.resolved = (buff[pos++] == 1 ? 2 : 0);
            while (buff[pos++] == 1) {
              dynImp = null;
              impInd = readShort(true, fis);
              if (loader.dynImportPackages == null) {
                loader.dynImportPackages = new Vector(impInd + 1);
              }
              if (loader.dynImportPackages.size() <= impInd) {
                for (i = loader.dynImportPackages.size(); i <= impInd; i++) {
                  loader.dynImportPackages.addElement(dynImp = new UnresolvedImportInfo(loader));
                }
              } else if ((dynImp = (UnresolvedImportInfo) loader.dynImportPackages.elementAt(impInd)) == null) {
                loader.dynImportPackages.setElementAt(dynImp = new UnresolvedImportInfo(loader), impInd);
              }
              readImport(dynImp, true, fis);
              ensureCapacity(2, true, fis);
              dynImp.wildcard = buff[pos++] == 1;
            }
            ensureCapacity(1, true, fis);
            while (buff[pos++] == 1) {
              imp = null;
              impInd = readShort(true, fis);
              if (loader.importPackages == null) {
                loader.importPackages = new Vector(impInd + 1);
              }

              if (loader.importPackages.size() <= impInd) {
                for (i = loader.importPackages.size(); i <= impInd; i++) {
                  loader.importPackages.addElement(imp = new UnresolvedImportInfo(loader));
                }
              } else if ((imp = (UnresolvedImportInfo) loader.importPackages.elementAt(impInd)) == null) {
                loader.importPackages.setElementAt(imp = new UnresolvedImportInfo(loader), impInd);
              }

              readImport(imp, false, fis);
              ensureCapacity(4, true, fis);
              imp.optional = buff[pos++] == 1;
              imp.required = buff[pos++] == 1;
              imp.dyn = buff[pos++] == 1;
              
              // The wire byte is 1 for the null export, 2 for a real wire to a bundle's export by
              // index, and anything else for no wire.
              if ((v = buff[pos++]) == 1) { // null
                imp.wired = ExportedPackageInfo.NULL_EXP;
                ensureCapacity(1, true, fis);
                // Each branch has already reserved the next loop flag byte, so the trailing
                // reserve must be skipped.
                continue;
              }

              if (v == 2) { // real wire
                bid = readLong(fis);
                ensureCapacity(3, true, fis);
                imp.wired = getExport(bid, ind = readShort(false, fis));
                if (imp.wired.importers == null) {
                  imp.wired.importers = new Vector(3);
                }
                imp.wired.importers.addElement(loader);
                continue;
              } 

              ensureCapacity(1, true, fis);
            }
            // read buddy policies
            ensureCapacity(1, true, fis);
            if (buff[pos++] == 1) {
              short len1 = readShort(true, fis);
              bundle.buddyPolicies = new Vector(len1);
              for (short j = 0; j < len1; j++) {
                ensureCapacity(1, true, fis);
                int ind1 = buff[pos++];
                // Index 100 means a literal policy name follows; any other value indexes
                // BUDDY_POLICIES.
                if (ind1 == 100) {
                  bundle.buddyPolicies.addElement(readUTF(fis));
                } else {
                  bundle.buddyPolicies.addElement(BundleImpl.BUDDY_POLICIES[ind1]);
                }
              }
            }
            break;

          // Export records take their name from the most recent package record.
          case 0:
            // exported package record
            export = getExport(bid = readLong(fis), ind = readShort(true, fis));
            ensureCapacity(1, true, fis);
            if (buff[pos++] == 1) {
              export.fragmentExporter = getLoader(bid = readLong(fis));
              ind = readShort(true, fis);
              if (export.fragmentExporter.exportPackages == null) {
                export.fragmentExporter.exportPackages = new Vector(ind + 1);
              }
              if (export.fragmentExporter.exportPackages.size() <= ind) {
                export.fragmentExporter.exportPackages.setSize(ind + 1);
              }
              export.fragmentExporter.exportPackages.setElementAt(export, ind);

            }
            export.name = packageName;
            export.version = readVersion(fis);
            export.mandatory = readStrings(fis, true);
            export.attributes = readAttributes(fis);
            export.includes = readStrings(fis, false);
            export.excludes = readStrings(fis, false);
            ensureCapacity(1, true, fis);
            export.state = buff[pos++];
            ensureCapacity(1, true, fis);
            if (export.reexported = buff[pos++] == 1) {
              export.reexportProvider = getExport(bid = readLong(fis), readShort(true, fis));
            }
            // For system reads the exports of one package are chained from first onward. A second
            // export that is not reexported clears single on the whole chain. For example, with A
            // and C not reexported and B reexported, reading C clears single on A, B and C.
            if (sys) {
              if (first == null) { // first record
                prev = export;
                first = export;
                allreexported = export.reexported;
              } else {
                prev.next = export;
                prev = export; // append to the chain
                if (!export.reexported) {
                  if (allreexported) {
                    allreexported = false;
                  } else {
                    for (export = first; export != null; export = export.next) {
                      export.single = false;
                    }
                  }
                }
              }
            } else {
              // merge packages
              BundleImpl.putExportPackageInTable(export);
            }
            break;

          case 3:
            // fragment attached to the system bundle
            if (BundleLoader.SYS_BUNDLE_LOADER.attachedFragments == null) {
              BundleLoader.SYS_BUNDLE_LOADER.attachedFragments = new Vector(5);
            }
            BundleLoader.SYS_BUNDLE_LOADER.attachedFragments.addElement(loader = getLoader(readLong(fis)));
            loader.hostBundles = new Vector(1);
            loader.hostBundles.addElement(BundleLoader.SYS_BUNDLE_LOADER);
            break;

          case 4:
            // registered buddies
            ensureCapacity(1, true, fis);
            if (buff[pos++] > 0) {
              String name = null;
              int size = readInt(true, fis);
              Vector buddies = null;
              Hashtable regBuddies = BundleImpl.registeredBuddies = new Hashtable(size * 2);
              for (i = 0; i < size; i++) {
                name = readUTF(fis);
                buddies = new Vector(len = readShort(true, fis));
                for (int j = 0; j < len; j++) {
                  buddies.addElement(getLoader(readLong(fis)).bundle);
                }
                regBuddies.put(name, buddies);
              }
            }
            break;
          // An unknown record tag fails the read and deletes the files.
          default:
            return ok;
        } // switch
      }
      if (first != null) {
        packageTable.put(first.name, first);
      }
      ok = true;

    } catch (Throwable ioExc) {
      if (FWLog.LVL >= 1) {
        FWLog.instance.error(0L,
                            NLS.fmt("Error loading resolve info: {0}", resolveInfo),
                            ioExc);
      }
      return false;
    } finally {
      if (fis != null) {
        try {
          fis.close();
        } catch (Exception ignore) {
        }
      }
      // The buffer is released after every read, whether it succeeded or failed.
      buff = null;
      
      // Any failed read drops both files and resets the package table, the system exports, the
      // loaders and the bundle table, so every bundle is resolved again from scratch.
      if (!ok) {
        // This deletes the static resolveInfo field, not the parameter of the same name, so a
        // failed read of any file always removes the main resolve info together with the app file.
        PackagesManager.resolveInfo.delete();
        app_resolveInfo.delete();
        if (FWLog.LVL >= 4 && 
            (FWLog.packages || FWLog.debugExceptions)) {
          FWLog.instance.error(0L, "ResolveInfo Deleted!", null);
        }
        packageTable = new Hashtable(50);
        BundleLoader.SYS_BUNDLE_LOADER.exportPackages = new Vector(20);
        loaders = null;
        Framework.bundles.bundles = new HashLongObjS(30);
        // The stamp is reseeded from the clock after a reset, not from the discarded file.
        rstamp = (int)Time.getTick();
      }
      if (FWLog.measurements) {
        FWLog.instance.measure(NLS.fmt("[Packages] (Included in Creating and initializing PackagesManager) Loading resolve info took: {0}",
                String.valueOf(Time.getTick() - start)), true);
      }
    }
    
    return ok;
  }

  private boolean checkSysExports(String propName, InputStream is) throws Exception {
    String prop = Framework.sysprops.getProperty(propName);
    int hash = 0;
    int len = 0;
    int hash_ = 0;
    int len_ = 0;
    if (prop != null) {
      hash = prop.hashCode();
      len = prop.length();
    }
    ensureCapacity(1, true, is);
    
    int tag = buff[pos++];
    if (tag == 1) {
      // Six bytes cover the unchecked int hash and short length that follow.
      ensureCapacity(6, true, is);
      hash_ = readInt(false, is);
      len_ = readShort(false, is);
    }
    
    // This returns true when the stored state no longer matches the property. That happens if the
    // property is gone but a nonempty one was stored, or if it is set but nothing was stored, or
    // its hash or length differs. For example, an unchanged property gives the same hash and
    // length and returns false.
    return (prop == null && tag == 1 && len_ > 0) || (prop != null && (tag == 0 || hash != hash_ || len != len_));
  }  
  
}
