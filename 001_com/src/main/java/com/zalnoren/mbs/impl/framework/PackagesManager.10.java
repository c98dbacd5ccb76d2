package com.zalnoren.mbs.impl.framework;
import com.zalnoren.mbs.framework.classloader.IFrameworkLoader;
import com.zalnoren.mbs.framework.packages.PackageAdmin;
import com.zalnoren.util.hash.HashLongObjNS;
import com.zalnoren.util.hash.HashObjIntNS;
import com.zalnoren.util.io.PDataStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import org.osgi.framework.Version;

public final class PackagesManager implements PackageAdmin
{
	final static Object SYNCH = new Object();
	
	/**
	 * table of globally exported packages...
	 */
	static Hashtable packageTable = new Hashtable(50);
	
	/**
	 * zombie loaders
	 */
	Vector zombies = new Vector(2, 3);

	/**
     * The FrameworkLoader instance.
     */
    static IFrameworkLoader fwloader;
    
    /**
     * table of all loaders...
     */
    static HashLongObjNS loaders;
    
	/**
	 * file containing resolve information for system bundles
	 */
	static File resolveInfo;
    
	/**
	 * file containing resolve information for non system bundles
	 */
	static File app_resolveInfo;
    
	/**
	 * cleanup flag file
	 */
	static File mark;

	/**
	 * Buffer for storing strings during resolve info write...
	 */
    static HashObjIntNS stringCacheW;
    static int stringIndex;

    /**
     * size of the buffer used when writing the resolve information
     */
    private static final int bufSize;

    final static boolean appbundles;

	/**
	 * Stored resolve flags
	 */
	static int resinfoMask;

	static int rstamp;

	/*
	 * creates/updates resolve information file...
	 */
	void storePackageInfo(int resinfoMask, boolean exit, String exitErr, Throwable t)
	{
		// Locks are taken as SYNCH, then the resolve lock, then Framework.bundles on exit.
		synchronized (SYNCH)
		{
			lockResolve(false, true);
			try {
				// On exit the loader is closed and zombies are dropped before writing, so the
				// stored state has no zombie loaders.
				if (exit) { 
					synchronized (Framework.bundles) {
						if (fwloader != null) {
							fwloader.close(exitErr, t);
						}
						Vector unresolved = removeFreeZombies(null, true, true);
						ArchiveParser.removeArchives();
						if (unresolved != null) {
							for (int i = 0; i < unresolved.size(); i++) {
								BundleImpl b = (BundleImpl)unresolved.elementAt(i); 
								resolveInfoChanged(b, true);
							}
						}
					}
				}
				else if (zombies.size() > 0) { // call refreshPackages or resolve bundles
					if (FWLog.LVL >= 2) { // log warning
						FWLog.instance.warning(0, "Can't store resolve info: call refreshPackages first!", null);
					}
					// The flags are left set and nothing is written, so a later call can still
					// store the info. The finally block still unlocks.
					return;
				}
				// -1 means "use the flags collected so far".
				if (resinfoMask == -1) {
					resinfoMask = PackagesManager.resinfoMask;
				}
				if (appbundles)
				{
					// Bit 2 selects the system file and bit 1 the application file. Without
					// separate application bundles, either bit rewrites only the system file.
					if ((resinfoMask & 2) != 0) {
						storePackages(true, resolveInfo);
					}
					if ((resinfoMask & 1) != 0) {
						storePackages(false, app_resolveInfo);
					}
				}
				else if ((resinfoMask & 3) != 0) {
						storePackages(true, resolveInfo);
				}
				// This tests the stored flags, not the parameter. The mark file is deleted even if
				// storePackages failed, since it reports errors only through the log.
				if ((PackagesManager.resinfoMask & 4) != 0) {
					mark.delete();
				}
				PackagesManager.resinfoMask = 0;
			} finally {
				stringCacheW = null;
				unlockReoslve();
			}
		}
	}

	/*
	 * creates/updates resolve information file...
	 */
	private void storePackages(boolean sys, File resolveInfo)
	{
		// Each file gets its own string table, so back-reference indexes in writeUTF start at 0
		// again and only point to strings earlier in the same file.
		stringCacheW = new HashObjIntNS(50, false);
		stringIndex = 0;
		OutputStream os = null;
		boolean ok = true;
		try {
			os = new FileOutputStream(resolveInfo);
			os = new BufferedOutputStream(os, bufSize);
			if (sys) {
	            //sanity check header
	            os.write(27);
	
	            os.write(1);
	            os.write(1);
	            os.write(1);
	            os.write(1);
	            os.write(1);
	            os.write(1);
	            // Header bytes are a fixed marker, then the keepDF flag, then hash and length of
	            // two system properties, so a change in either property changes the header.
	            os.write(Framework.keepDF ? 1 : 0);
	
				String prop = Framework.sysprops.getProperty("mbs.syspackages");
				if (prop == null) {
					 os.write(0);
				} else {
				 	 os.write(1);
				 	 PDataStream.writeInt(prop.hashCode(), os);
				 	 PDataStream.writeShort((short)prop.length(), os);
				}
				prop = Framework.sysprops.getProperty("org.osgi.framework.system.packages");
				if (prop == null) {
					 os.write(0);
				} else {
				 	 os.write(1);
				 	 PDataStream.writeInt(prop.hashCode(), os);
				 	 PDataStream.writeShort((short)prop.length(), os);
				}
			}
			// The stamp is written to both files, system header or not.
			PDataStream.writeInt(rstamp, os);

			//save exported packages...
			ExportedPackageInfo export = null;
			Enumeration packages = packageTable.keys();
			while (packages.hasMoreElements())
			{
	            String packageName = (String)packages.nextElement();
				boolean begin = true;
				export = (ExportedPackageInfo)packageTable.get(packageName);
				// A continue inside do/while jumps to the while test, so the skipped export's next
				// is still checked for null.
				do
				{
					// The two branches are complements: an export with a null exporter is a system
					// bundle export and goes only to the system file.
					if (sys) {
						if (export.exporter != null && !export.exporter.bundle.system &&  export.exporter.syswire == 0) {
							export = export.next;
							continue;
						}
					} else {
						if (export.exporter == null || export.exporter.bundle.system || export.exporter.syswire > 0) {
							export = export.next;
							continue;
						}
					}
					// The package-name record (tag 1) comes only before the first export that
					// passes the filter. A package whose exports are all filtered out leaves
					// nothing in this file.
					if (begin) {
						os.write(1);
						writeUTF(packageName, os);
					}
					os.write(0);
					writeExportInfoId(export, true, os);
					storeVersion(export.version, os);
					storeStrings(export.mandatory, os);
					storeAttributes(export.attributes, os);
					storeStrings(export.includes, os);
					storeStrings(export.excludes, os);
					os.write(export.state);
					if (export.reexported) {
						os.write(1);
						writeExportInfoId(export.reexportProvider, false, os);
					} else {
						os.write(0);
					}
					begin = false;
					export = export.next;
				} while (export != null);
			}


			HashLongObjNS bundleTable = Framework.bundles.bundles;
			// This walks the hash table's slot arrays directly. Empty slots are null and get
			// skipped.
			for (int i = 0; i < bundleTable.keys.length; i++)
			{
				BundleImpl bundle = (BundleImpl)bundleTable.values[i];
	            if (bundle != null && bundle.loader != null && !bundle.loader.zombie && !bundle.isFakeBundle)
				{
					if (!bundle.resolvable) {
						continue;
					}
					// This splits bundles by the same system-or-syswire rule the exports use, so
					// each bundle lands in exactly one of the two files.
					if (sys != (bundle.system || bundle.loader.syswire > 0)) {
						continue;
					}
	                os.write(2);
	
	                //bundle id...
	                writeLong(bundleTable.keys[i], os);
	
					//now data...
					storeString(bundle.activator, os);
					storeString(bundle.updateUrl, os);
	
					//store extra info
					if (bundle.system)
					{
						os.write(1);
						//syswire not saved for system bundle 
					}
					else
					{
						//syswire saved only for non-system bundle 
						os.write(0);
						PDataStream.writeShort((short)bundle.loader.syswire, os);
					}
					//native 
	                storeStrings(bundle.nativepath, os);
					//nativepathError
		            os.write(bundle.nativepathError ? 1 : 0);

					//start timeout
					if (bundle.timeout == BundleImpl.general_timeout) {
						// Tag 0 means the bundle uses the general timeout, so no value is stored.
						os.write(0);
					} else {
						os.write(1);
						writeLong(bundle.timeout, os);
					}
					
					// lazy activation specific headers
					if (bundle.lazyFilter != null || bundle.lazyString != null || bundle.lazyMfFilter != null)
					{
						os.write(1);
						storeString(bundle.lazyFilter, os);
						storeString(bundle.lazyString, os);
						storeString(bundle.lazyMfFilter, os);
					} else {
						os.write(BundleImpl.uselazy ? 0 : 4);
					}

					// store lazy activation policy
					os.write(bundle.activationPolicyHeader ? 1 : 0);
					if (bundle.activationPolicyHeader) {
						// store include packages
						int size = bundle.lazyIncludePackage.size();
						// The counts here are single bytes, unlike the short counts used by
						// storeStrings.
						os.write(size);
						for (int x=0; x<size; x++)
						{
							writeUTF((String)bundle.lazyIncludePackage.elementAt(x), os);
						}
						// store exclude packages
						size = bundle.lazyExcludePackage.size();
						os.write(size);
						for (int x=0; x<size; x++)
						{
							writeUTF((String)bundle.lazyExcludePackage.elementAt(x), os);
						}
					}

					//archive info, path states are written from the last to the first
					storeStrings(bundle.loader.archive.path, os);
					if(bundle.loader.archive.path!=null){
						// Path states go last to first, one int each, and only when a path vector
						// exists.
						for (int c = bundle.loader.archive.pathState.length; c-->0; ) {
							PDataStream.writeInt(bundle.loader.archive.pathState[c], os);
						}
					}
	
					os.write(bundle.isR4 ? 1 : 0);
					os.write(bundle.isSingleton ? 1 : 0);
					os.write(bundle.single ? 1 : 0);
	
					//now data...
					storeString(bundle.symbolicName, os);
					storeVersion(bundle.bundleVersion, os);
	
					//save fragment info...
					os.write(bundle.loader.fragmentType);
					// Bit 1 marks a host, and its attached non-zombie fragments follow as 1+id,
					// ended by 0. Type 2 writes nothing more. Any other type writes the host name
					// and its version range.
					if ((bundle.loader.fragmentType & 1) != 0)
					{
						// this is a host
						Vector fragments = bundle.loader.attachedFragments;
						for (int n = fragments == null ? 0 : fragments.size(), f = 0; f < n; f++)
						{
							BundleLoader frag = (BundleLoader)fragments.elementAt(f);
							if (!frag.zombie) {
								os.write(1);//attached...
								writeLong(frag.bundle.bid, os);
							}
						}
						os.write(0);//end of fragments...
					} else if (bundle.loader.fragmentType != 2) {
						writeUTF(bundle.loader.fragmentHost, os);
						storeVersionRange(bundle.fragmentHostVersion, os);
					}
					if (bundle.loader.requireBundles != null) {
						for (int r = 0; r < bundle.loader.requireBundles.size(); r++) {
							RequireBundleInfo req = (RequireBundleInfo)bundle.loader.requireBundles.elementAt(r);
							// An entry whose fragmentRequiringBundle is this very loader is a
							// fragment's own copy. It is written once, under the host's entry, as
							// fragment id plus its index in the fragment's list.
							if (req.fragmentRequiringBundle != bundle.loader) { // optimize - host require bundle is store for fragments only
								os.write(1);
								// The original index is kept because skipped entries leave gaps,
								// so the reader can put each entry back at its position.
								PDataStream.writeShort((short)r, os);//index in require bundles
								writeUTF(req.bundle_symbolic_name, os);
								storeVersionRange(req.bundle_version, os);
								os.write(req.optional ? 1 : 0);
								os.write(req.exported ? 1 : 0);
								if (req.fragmentRequiringBundle == null) {
									os.write(0);
								} else {
									os.write(1);
									writeLong(req.fragmentRequiringBundle.bundle.bid, os);
									PDataStream.writeShort((short)req.fragmentRequiringBundle.requireBundles.indexOf(req), os);
								}
								if (req.wired == null) {
									os.write(0);
								} else {
									os.write(1);
									writeLong(req.wired == BundleLoader.SYS_BUNDLE_LOADER ? 0 : req.wired.bundle.bid, os);
								}
								storeAttributes(req.attributes, os);
							}
						}
					}
					os.write(0);
	
					//store fw headers - cached
					PDataStream.writeInt(bundle.cachedHeaders, os);
	
	                //store resolved state
					os.write(bundle.loader.resolved == 2 ? 1 : 0);
	
					//store dyn imports...
					if (bundle.loader.dynImportPackages != null) {
						for (int j = 0; j < bundle.loader.dynImportPackages.size(); j++) {
							UnresolvedImportInfo dynImp = (UnresolvedImportInfo)bundle.loader.dynImportPackages.elementAt(j);
							if (dynImp.fragmentImporter != bundle.loader) { // optimize - host imports are store for fragments only
								os.write(1);
								PDataStream.writeShort((short)j, os); //index of dyn import...
								storeCommonImport(dynImp, true, os);
								os.write(dynImp.wildcard ? 1 : 0);
							}
						}
					}
					os.write(0);
		
					//store imports...
					if (bundle.loader.importPackages != null) {
						for (int j = 0; j < bundle.loader.importPackages.size(); j++) {
							UnresolvedImportInfo imp = (UnresolvedImportInfo)bundle.loader.importPackages.elementAt(j);
							if (imp.fragmentImporter != bundle.loader) { // optimize - host imports are store for fragments only
								os.write(1);
								PDataStream.writeShort((short)j, os); //index of import...
								storeCommonImport(imp, false, os);
								os.write(imp.optional ? 1 : 0);
								os.write(imp.required ? 1 : 0);
								os.write(imp.dyn ? 1 : 0);
								if (imp.wired == null) {
									os.write(0);
								} else if (imp.wired == ExportedPackageInfo.NULL_EXP) {
									os.write(1);
								} else {
									os.write(2);
									writeExportInfoId(imp.wired, false, os);
								}
							}
						}
					}
					os.write(0);
	
					// Save custom buddy policies
					if (bundle.buddyPolicies == null)
					{
						os.write(0);
					}
					else
					{
						os.write(1);
						short len = (short)bundle.buddyPolicies.size();
						PDataStream.writeShort(len, os);
						String policy = null;
						for (int j = 0; j<len; j++)
						{
							policy = (String)bundle.buddyPolicies.elementAt(j);
							int x = 0;
							for (; x < BundleImpl.BUDDY_POLICIES.length; x++)
							{
								// Identity compare: only the very String instances in
								// BUDDY_POLICIES get a one-byte index. An equal but distinct
								// string takes the escape path and still round-trips.
								if (policy == BundleImpl.BUDDY_POLICIES[x])
								{
									os.write(x);
									break;
								}
							}
							if (x == BundleImpl.BUDDY_POLICIES.length)
							{
								// Escape 100 writes the policy text directly, bypassing the string
								// cache, so it uses no back-reference index.
								os.write(100);
								PDataStream.writeUTF(policy, os);
							}
						}
						policy = null;
					}
	            }
	        }
			if (sys) {
				if (BundleLoader.SYS_BUNDLE_LOADER.attachedFragments != null) {
					BundleLoader extension = null;
					for (int i = 0; i < BundleLoader.SYS_BUNDLE_LOADER.attachedFragments.size(); i++) {
						extension = (BundleLoader)BundleLoader.SYS_BUNDLE_LOADER.attachedFragments.elementAt(i);
						if (!extension.zombie) {
			                os.write(3);//system bundle extension!
			                writeLong(extension.bundle.bid, os);
						}
					}
				}
			}
			//REGISTRED BUDDIES
			os.write(4); // Registered buddies
			// Tag 4 is always written exactly once, as the last record of each file.
			Hashtable regBuddies = BundleImpl.registeredBuddies;
			if (regBuddies == null)
			{
				os.write(0);
			}
			else
			{
				os.write(1);
				PDataStream.writeInt(regBuddies.size(), os);
				Enumeration names = regBuddies.keys();
				String name = null;
				Vector buddies = null;
				while (names.hasMoreElements())
				{
					writeUTF((name = (String)names.nextElement()), os);
					buddies = (Vector)regBuddies.get(name);
					int size = buddies.size();
					PDataStream.writeShort((short)size, os);
					for (int i=0; i<size; i++)
					{
						writeLong(((BundleImpl)buddies.elementAt(i)).bid, os);
					}
				}
				buddies = null;
				names = null;
				name = null;
			}
			regBuddies = null;
			os.flush();
		} catch (Throwable ioExc) {
			if (FWLog.LVL >= 1) {
				FWLog.instance.error(0, "Error storing resolve info:", ioExc);
			}
			ok = false;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception ignore) {
					
				}
			}
			// The stream is closed first, then a partially written file is removed so no truncated
			// resolve info stays on disk.
			if (!ok) {
				resolveInfo.delete();
			}
		}
	}

	//************************ Read/Store util functions ********************************/

	private void writeLong(long l, OutputStream os) throws IOException
	{
		// Ids 0-255 take 2 bytes instead of 9.
		if (l >=0 && l <= 255) {
			os.write(0);
			os.write((int)l);
		} else {
			os.write(1);
			PDataStream.writeLong(l, os);
		}
	}

	private void writeUTF(String str, OutputStream os) throws IOException
	{
		// A string seen before in this file is written as flag 1 plus its index as a short. The
		// reader has to assign indexes in the same first-seen order.
		int ind = stringCacheW.get(str);
		if (ind == -1) {
			os.write(0);
			PDataStream.writeUTF(str, os);
			stringCacheW.put(str, stringIndex++);
		} else {
			os.write(1);
			PDataStream.writeShort((short)ind, os);
		}
	}

	/**
	 * An export is identified by exporter bundle id (0 for the system bundle) and its index in
	 * that exporter's exportPackages. The fragment exporter is added only when storeFE is set.
	 */
	private void writeExportInfoId(ExportedPackageInfo export, boolean storeFE, OutputStream os) throws IOException
	{
		if (export.exporter == null) {
			writeLong(0, os); //system bundle export...
			PDataStream.writeShort((short)BundleLoader.SYS_BUNDLE_LOADER.exportPackages.indexOf(export), os);
		} else {
			writeLong(export.exporter.bundle.bid, os);
			PDataStream.writeShort((short)export.exporter.exportPackages.indexOf(export), os);
		}
		if (storeFE) {
			if (export.fragmentExporter == null) {
				os.write(0);
			} else {
				os.write(1);
				writeLong(export.fragmentExporter.bundle.bid, os);
				PDataStream.writeShort((short)export.fragmentExporter.exportPackages.indexOf(export), os);
			}
		}
	}

	private void storeCommonImport(UnresolvedImportInfo imp, boolean dyn, OutputStream os) throws IOException
	{
		writeUTF(imp.name, os);
		storeVersionRange(imp.version, os);
		storeVersionRange(imp.bundle_version, os);
		if (imp.bundle_symbolic_name == null) {
			os.write(0);
		} else {
			os.write(1);
			writeUTF(imp.bundle_symbolic_name, os);
		}
		storeAttributes(imp.attributes, os);
		if (imp.fragmentImporter == null) {
			os.write(0);
		} else {
			os.write(1);
			writeLong(imp.fragmentImporter.bundle.bid, os);
			PDataStream.writeShort((short)(dyn ? imp.fragmentImporter.dynImportPackages : imp.fragmentImporter.importPackages)
					.indexOf(imp), os);
		}
	}

	/**
	 * This resolves a stored (bundle id, index) pair to an export object, creating placeholder
	 * entries when loaders or exports are not there yet.
	 */
	private ExportedPackageInfo getExport(long bid, int expInd)
	{
		ExportedPackageInfo export = null;
		BundleLoader exporter, _exporter;
		if (bid == 0) {
			exporter = BundleLoader.SYS_BUNDLE_LOADER;
			// System bundle exports keep a null exporter, which matches the id 0 written by
			// writeExportInfoId.
			_exporter = null;
		} else {
			exporter = _exporter = getLoader(bid);
		}
		if (exporter.exportPackages == null) {
			exporter.exportPackages = new Vector(expInd+1);
		}
		if (exporter.exportPackages.size() <= expInd) {
			// Padding fills every missing slot up to expInd. The last entry created is the one at
			// expInd, and that is the one returned.
			for (int i = exporter.exportPackages.size(); i <= expInd; i++) {
				exporter.exportPackages.addElement(export = new ExportedPackageInfo(_exporter));
			}
		} else {
			 export = (ExportedPackageInfo)exporter.exportPackages.elementAt(expInd);
			 if (export == null) {
				 exporter.exportPackages.setElementAt(export = new ExportedPackageInfo(_exporter), expInd);
			 }
		}
		return export;
	}

	/**
	 * A missing loader, and its bundle, is created on first reference, so records can point at
	 * bundles that are stored later.
	 */
	private BundleLoader getLoader(long bid)
	{
		BundleLoader loader = (BundleLoader)loaders.get(bid); 
		if (loader == null) {
			loaders.put(bid, loader = new BundleLoader(getBundle(bid)));
		}
		return loader;
	}

	private BundleImpl getBundle(long bid) {
		BundleImpl bundle = (BundleImpl)Framework.bundles.bundles.get(bid);
		if (bundle == null) {
			Framework.bundles.bundles.put(bid, bundle = new BundleImpl(bid));
		}
		return bundle;
	}

	private void storeVersion(Version v, OutputStream os) throws IOException
	{
		// Null and the empty version share tag 0, and readVersion0 turns tag 0 back into null.
		if (v == null || v.equals(Version.emptyVersion)) {
			os.write(0);
		} else if (v == VersionRange.MAX_VALUE) {
			os.write(1);
		} else {
			int major = v.getMajor();
			int minor = v.getMinor();
			String q = v.getQualifier();
			// Anything the one-byte tag cannot hold falls back to tag 112 plus full int fields and
			// an optional qualifier.
			if ((v.getMicro() != 0) || (q.length()!=0) || major <= 0 || major >= 11 || minor < 0 || minor > 10) {
				os.write(112);
				PDataStream.writeInt(v.getMajor(), os);
				PDataStream.writeInt(v.getMinor(), os);
				PDataStream.writeInt(v.getMicro(), os);
				if (q.length() != 0) {
					os.write(1);
					writeUTF(v.getQualifier(), os);
				} else {
					os.write(0);
				}
			} else {
				// Compact tag for major 1-10 and minor 0-10 with no micro or qualifier. For
				// example, 2.3 gives (2-1)*11 + 3 + 2 = 16. Tags run from 2 (1.0) to 111 (10.10),
				// so they never clash with 0, 1 or the 112 escape.
				os.write((major - 1) * 11 + minor + 2);// make tag
			}
		}
	}

	private void storeVersionRange(VersionRange v, OutputStream os) throws IOException
	{
		if (v == null || v.equals(VersionRange.emptyRange)) {
			os.write(0);
		} else {
			os.write(1);
			// The maximum is written before the minimum. readVersionRange reads them in the same
			// order, even though the constructor takes the minimum first.
			storeVersion(v.maxVer, os);
			os.write(v.maxIncl ? 1 : 0);
			storeVersion(v.minVer, os);
			os.write(v.minIncl ? 1 : 0);
		}
	}

    byte[] buff;
    int pos, size;

    private Version readVersion(InputStream is) throws IOException
	{
		Version v = readVersion0(is);
		return v;
	}
	
	private Version readVersion0(InputStream is) throws IOException
	{
		ensureCapacity(1, true, is);
		// The byte is read signed, but every tag written is at most 112, so the sign never
		// matters.
		int tag = buff[pos++];
		switch (tag) {
		case 0:
			return null;
		case 1:
			return VersionRange.MAX_VALUE;
		// Tags 2-4, 13-15 and 24-26 read into consecutive slots 0-8 of Util.VERSIONS instead of
		// creating a new Version.
		case 2: case 3: case 4:
			return Util.VERSIONS[tag-2];
		case 13: case 14: case 15:
			return Util.VERSIONS[tag-10];
		case 24: case 25: case 26:
			return Util.VERSIONS[tag-18];
		default: 
			// This is the reverse of the compact tag in storeVersion. For tag 16: 16-2 = 14,
			// 14/11+1 = 2 and 14%11 = 3, which gives 2.3.0.
			if (tag < 112) {
				tag = tag - 2;
				return new Version(tag / 11 + 1, tag % 11, 0, "");
			} else {
				// 13 bytes cover the three ints (12) plus the qualifier flag byte.
				ensureCapacity(13, true, is);
				int major = readInt(false, is);
				int minor = readInt(false, is);
				int micro = readInt(false, is);
				String qualifier = buff[pos++] == 1 ? readUTF(is) : "";
				return new Version(major, minor, micro, qualifier);
			}
		}
	}

	private VersionRange readVersionRange(InputStream is) throws IOException
	{
		ensureCapacity(1, true, is);
		if (buff[pos++] == 0) {
			return null;
		}
		Version max = readVersion(is);
		ensureCapacity(1, true, is);
		boolean maxIncl = buff[pos++] == 1;
		Version min = readVersion(is);
		ensureCapacity(1, true, is);
		boolean minIncl = buff[pos++] == 1;
		return new VersionRange(min, minIncl, max, maxIncl);
	}


	private void readImport(UnresolvedImportInfo imp, boolean dyn, InputStream is) throws IOException
	{
		imp.name = readUTF(is).intern();
		imp.version = readVersionRange(is);
		imp.bundle_version = readVersionRange(is);
		ensureCapacity(1, true, is);
		if (buff[pos++] == 1) {
			imp.bundle_symbolic_name = readUTF(is).intern();
		}
		imp.attributes = readAttributes(is);
		ensureCapacity(1, true, is);
		if (buff[pos++] == 1) {
			imp.fragmentImporter = getLoader(readLong(is));
			int find = readShort(true, is);
			if (dyn) {
				if (imp.fragmentImporter.dynImportPackages == null) {
					imp.fragmentImporter.dynImportPackages = new Vector(find + 1);
				}
				if (imp.fragmentImporter.dynImportPackages.size() <= find) {
					// setSize pads with nulls so the entry lands at its original index even when
					// it arrives out of order.
					imp.fragmentImporter.dynImportPackages.setSize(find + 1);
				}
				imp.fragmentImporter.dynImportPackages.setElementAt(imp, find);
			} else {
				if (imp.fragmentImporter.importPackages == null) {
					imp.fragmentImporter.importPackages = new Vector(find + 1);
				}
				if (imp.fragmentImporter.importPackages.size() <= find) {
					imp.fragmentImporter.importPackages.setSize(find + 1);
				}
				imp.fragmentImporter.importPackages.setElementAt(imp, find);
			}
		}
	}
	
	private void storeStrings(Vector strings, OutputStream os) throws IOException
	{
		int size;
		// Null and empty both write count 0, and readStrings returns null for 0, so an empty
		// vector reads back as null.
		if (strings == null || ((size = strings.size()) == 0)) {
			PDataStream.writeShort((short)0, os);
		} else {
			PDataStream.writeShort((short) size, os);
			for (int i = 0; i < size; i++) {
				writeUTF((String)strings.elementAt(i), os);
			}
		}
	}

	private Vector readStrings(InputStream is, boolean intern) throws IOException
	{
		int size;
		if ((size = readShort(true, is)) == 0) {
			return null;
		}
		Vector strings = new Vector(size);
		for (int i = 0; i < size; i++) {
			strings.addElement(intern ? readUTF(is).intern() : readUTF(is));
		}
		return strings;
	}
	
	private void storeString(String string, OutputStream os) throws IOException
	{
		if (string == null) {
			os.write(0);
		} else {
			os.write(1);
			writeUTF(string, os);
		}
	}
}
