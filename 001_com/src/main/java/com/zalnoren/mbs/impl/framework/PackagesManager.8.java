package com.zalnoren.mbs.impl.framework;

import com.zalnoren.mbs.framework.packages.PackageAdmin;
import com.zalnoren.util.hash.HashLongObjNS;
import com.zalnoren.util.propertiesfile.NLS;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.Version;
import org.osgi.service.packageadmin.ExportedPackage;
import org.osgi.service.packageadmin.RequiredBundle;

public final class PackagesManager implements PackageAdmin {

	// STATIC DECLARATION PART

	// contains all exported packages, chained by name
	static Hashtable packageTable = new Hashtable(50); // name->ExportInfo

	Vector zombies = new Vector(2, 3);

	static int lock; // > 0 if loked

	static final Object SYNCH = new Object();

	/**
	 * Defaults to true. Only the exact value "false" makes resolveBundles wait on the lock.
	 */
	static boolean ignoreLock = !"false".equals(Framework.sysprops.getProperty("mbs.packages.ignorelock"));
	
	// used by OSGiHacks
	int rp =0, rp_wait =0;
	Object rp_synch = new Object();
	
	private boolean detachImports(BundleLoader host, BundleLoader frag, int impSize, boolean detachExports) {
		// first detach all imports done by fragment
		if (!detachExports) {
			// Walks from the end down to impSize. Entries at index impSize and above are the
			// fragment's imports, so each is given back to frag and its host links are cleared.
			// The method returns true if at least one entry was detached.
			for (int i = host.importPackages.size(); i-- > impSize;) {
				UnresolvedImportInfo info = (UnresolvedImportInfo)host.importPackages.elementAt(i);
				info.importer = frag;
				info.fragmentImporter = null;
				info.hostImport = null;
				info.hostImportWireChecked = false;
				detachExports = true;
			}
		}
		// drop the fragment's imports from the host
		if (impSize == 0) host.importPackages = null;
		else host.importPackages.setSize(impSize);

		return detachExports;
	}
	
	/**
	 * This routine is used to keep single flags consistent. Placing a new export in packageTable may cause change of single flag that was set to an
	 * export located in the table previously. @param exp
	 */
	private void resetSingleFlags(ExportedPackageInfo exp) {
		// Reads the chain head after exp has been entered in the table. Flags are only recomputed
		// when exp itself is not single.
		ExportedPackageInfo head = (ExportedPackageInfo)packageTable.get(exp.name);
		if (!exp.single && head != null) { // after enterring exp in the table if true then we have to set single flag to true to all
											// exports on the table and exp
			if (head.next == null) head.single = true;
			else if (isSingle(head, head.next)) setSingle(head, true);
		}
	}

	/**
	 * Two exports are compared only when the head's exporter is absent or has resolved == 2 and
	 * neither export is in state 2. Re-exports are compared by their provider's exporter. The loop
	 * ends when head runs off the chain, and it skips exp so that exp is never compared with
	 * itself.
	 */
	boolean isSingle(ExportedPackageInfo head, ExportedPackageInfo exp) {
		for (;;) {
			if ((head.exporter == null || head.exporter.resolved == 2) && head.state != 2
					&& exp.state != 2) {
				BundleLoader head_exporter = head.reexported ? head.reexportProvider.exporter : head.exporter;
				BundleLoader exp_exporter = exp.reexported ? exp.reexportProvider.exporter : exp.exporter;
				// false if two exports of the same package arise from different exporters - bundles
				if (head_exporter != exp_exporter) return false;
			}
			// shift to next two for comparison
			head = head.next == exp ? exp.next : head.next; // we have to avoid getting to exp because then isSingle loops
			// all chain has been checked - no need to reset single flags
			if (head == null) return true;
		}
	}

	// set the same single flag to all exports in the chain
	void setSingle(ExportedPackageInfo head, boolean single) {
		for (;;) {
			head.single = single;
			head = head.next;
			if (head == null) return;
		}
	}

	/** ****************************wiring management ********************************** */

	// performes wirring of importer and exporter connecting import object
	// with export object. In addition wirePState of the import is set to the
	// export state in order to memorize this value; unwire restores it.
	private static boolean wire(ExportedPackageInfo exp_info, UnresolvedImportInfo imp_info, boolean canImport_checked) {

		// wirePState must be captured before the state is marked with bit 1 below, because unwire
		// restores the export's state from it. Reversing these lines would make unwire leave the
		// export marked as wired.
		imp_info.wired = exp_info;
		imp_info.wirePState = exp_info.state;

		// mark the export as wired
		exp_info.state |= 1;

		if (imp_info.ownRequiredExp != null && imp_info.ownRequiredExp != exp_info) {
			// send notification of added exports by bundle required exporter
			exportAdded(imp_info.ownRequiredExp, imp_info.ownRequiredExp.exporter);
		}
		// when fragments are checked, an export of a fragment gets no importer here
		if (!canImport_checked || exp_info.exporter == null || exp_info.exporter.fragmentHost == null) {
			addImporter(exp_info, imp_info);
			return true;
		}
		return false;
	}

	// register importer from importer bundle to exported package
	private static void addImporter(ExportedPackageInfo exp_info, UnresolvedImportInfo imp_info) {
		// The importers list is created lazily. Duplicate importers are kept, and unwire removes
		// one occurrence per call.
		if (exp_info.importers == null) exp_info.importers = new Vector(3);
		exp_info.importers.addElement(imp_info.importer);
		BundleLoader exporter = exp_info.exporter;
		// increment count for sys bundles import from non System bundle
		if (exporter != null && !exporter.bundle.system && imp_info.importer.bundle.system) {
			exporter.syswire++;
			if (exporter.attachedFragments != null) {
				for (int i = exporter.attachedFragments.size(); i-- > 0;) {
					((BundleLoader)exporter.attachedFragments.elementAt(i)).syswire++;
				}
			}
		}
	}

	private static void unwire(ExportedPackageInfo exp_info, UnresolvedImportInfo imp_info, boolean canImport_checked) {
		exp_info.state = imp_info.wirePState;
		imp_info.wired = null;

		if (imp_info.ownRequiredExp != null && imp_info.ownRequiredExp != exp_info) {
			exportRemoved(imp_info.ownRequiredExp, imp_info.ownRequiredExp.exporter);
		}
		// remove the importer from the export
		if (canImport_checked) {
			// decrement count for sys bundles import from non System bundle
			BundleLoader exporter = exp_info.exporter;
			if (exporter != null && !exporter.bundle.system && imp_info.importer.bundle.system) {
				exporter.syswire--;
				if (exporter.attachedFragments != null) {
					for (int i = exporter.attachedFragments.size(); i-- > 0;) {
						((BundleLoader)exporter.attachedFragments.elementAt(i)).syswire--;
					}
				}
			}

			// With a single entry, the whole list is dropped and set to null.
			if (exp_info.importers.size() == 1) {
				exp_info.importers = null; // gc
				return;
			}
			// Removes only the last occurrence of this importer.
			for (int i = exp_info.importers.size(); --i >= 0;) {
				if (exp_info.importers.elementAt(i) != imp_info.importer) continue;
				exp_info.importers.removeElementAt(i);
				return;
			}
		}
	}

	// the test function checks if package 'name' is used by 'start_point'
	// by traversing its uses in depth. umark marks the objects
	// that have been already checked during the current test
	static int umark = 0; // used (re-export chain, not wirechain)

	/**
	 * Package names are compared with == here and in the other matchers, so names in the used
	 * lists, import infos and exports must be the same String instances. Equal but distinct
	 * strings never match.
	 */
	static boolean used(ExportedPackageInfo start_point, String name, int umark) {
		// mark test point to prevent loops
		start_point.umark = umark;

		// With no uses list, the result cached on this export by an earlier call is returned.
		if (start_point.used == null) return start_point.umark_result;
		int len = start_point.used.size();

		// shallow test - plain check
		String p_name = null;
		for (int i = 0; i < len; i++) {
			if ((p_name = (String)start_point.used.elementAt(i)) == name) {
				return start_point.umark_result = true;
			}
		}

		// deepest test
		l1: for (int i = 0; i < len; i++) {
			p_name = (String)start_point.used.elementAt(i);
			int len2 = start_point.exporter.exportPackages.size();
			// seek
			for (int j = 0; j < len2; j++) {
				ExportedPackageInfo exp = ((ExportedPackageInfo)start_point.exporter.exportPackages.elementAt(j));
				if (exp.state == 2 || exp.name != p_name) continue;

				// cheque recursivly
				// check for loops
				if (exp.umark != umark && used(exp, name, umark)) {
					// cache the result
					start_point.umark_result = true;
					return true;
				}
				// Only the first non-state-2 export with a matching name is examined for each used
				// name.
				continue l1;
			}

			// start_point exporter does not export the used package so
			// this dependency leads to import chain
			// seek for match in imports
			if (start_point.exporter.importPackages == null) continue;
			len2 = start_point.exporter.importPackages.size();
			// seek
			for (int j = 0; j < len2; j++) {
				UnresolvedImportInfo imp = (UnresolvedImportInfo)start_point.exporter.importPackages.elementAt(j);
				if (imp.name != p_name) continue;
				// An unwired or NULL_EXP import ends the search for that name without a match.
				if (imp.wired == null || imp.wired == ExportedPackageInfo.NULL_EXP) continue l1;

				// cheque recursivly
				// check for loops
				if (imp.wired.umark != umark && used(imp.wired, name, umark)) {
					// cache the result
					start_point.umark_result = true;
					return true;
				}
				continue l1;
			}
		}
		// cache the result
		start_point.umark_result = false;
		return false;
	}

	// flag used to mark objects already visited by the
	// current constraint matching
	static int cmark = 0; // matchConstarint

	// checks the constraint against start_from and, if it matches, the
	// packages used by the constraint, whether imported or exported by its exporter
	static boolean matchConstarint(ExportedPackageInfo constraint, BundleLoader start_from) {
		// Every call takes a new mark, so marks left by earlier calls never block a visit.
		int c_mark = ++cmark;

		constraint.cmark = c_mark;

		boolean match = matchConstarint0(constraint, start_from, cmark);

		// exports used by the constraint
		if (match && constraint.used != null) {
			int len = constraint.used.size();
			l1: for (int i = 0; i < len; i++) {
				int len2;
				String p_name = (String)constraint.used.elementAt(i);

				// seek for match in imports
				if (constraint.exporter.importPackages != null) {
					len2 = constraint.exporter.importPackages.size();
					for (int j = 0; j < len2; j++) {
						UnresolvedImportInfo imp_info = ((UnresolvedImportInfo)constraint.exporter.importPackages.elementAt(j));
						if (imp_info.name != p_name) continue;
						if (imp_info.wired != null && imp_info.wired != ExportedPackageInfo.NULL_EXP) {
							// chack the wired export only if it has not been accessed
							// during the current matchConstarint0 procedure
							if (imp_info.wired.cmark != c_mark) {
								imp_info.wired.cmark = c_mark;
								match = matchConstarint0(imp_info.wired, start_from, ++cmark);
							}
						}
						continue l1;
					}
				}

				// quic seek in exports
				len2 = constraint.exporter.exportPackages.size();
				for (int j = 0; j < len2; j++) {
					ExportedPackageInfo exp = ((ExportedPackageInfo)constraint.exporter.exportPackages.elementAt(j));
					if (exp.name != p_name) continue;

					// cheque recursivly if it has not been accessed
					// during the current matchConstarint0 procedure
					if (exp.cmark != c_mark) {
						exp.cmark = c_mark;
						match = matchConstarint0(exp, start_from, ++cmark);
					}
					break;
				}

				continue l1;
			}
		}

		return match;
	}

	/**
	 * A NULL_EXP wire matches any constraint. Otherwise both sides must lead to the same real
	 * export.
	 */
	static boolean matchExports(ExportedPackageInfo constraint, ExportedPackageInfo wired) {
		if (wired == ExportedPackageInfo.NULL_EXP) return true;
		// two exports of the same package match if they eventually reside the same exporter
		return findRealExport(wired, null) == findRealExport(constraint, null);
	}

	// recursivly follows the wires of the exporter's imports of the same package to the real export
	static ExportedPackageInfo findRealExport(ExportedPackageInfo constraint, Vector searched) {
		// Follows the exporter's own import of the same package name to the export it is wired to.
		// For example, if A exports p and imports p wired to B's export, and B has no import of p,
		// the result is B's export. The searched vector stops the walk when a wire comes back to
		// an export already seen.
		if (constraint.exporter != null && constraint.exporter.importPackages != null) {
			UnresolvedImportInfo imp = null;
			ExportedPackageInfo wired = null;
			for (int i = 0; i < constraint.exporter.importPackages.size(); i++) {
				imp = (UnresolvedImportInfo)constraint.exporter.importPackages.elementAt(i);
				if (imp.name == constraint.name && ((wired = imp.wired) != null && wired != ExportedPackageInfo.NULL_EXP)) {
					if (searched == null)
						searched = new Vector(3);
					else if (searched.contains(wired)) return constraint;
					searched.addElement(constraint);
					return findRealExport(wired, searched);
				}
			}
		}
		return constraint;
	}

	// the test can be in the worst case exponential
	static boolean matchConstarint0(ExportedPackageInfo constraint, BundleLoader start_from, int _cmark) {
		// A single export has no rival export of the same package, so nothing can conflict with
		// it.
		if (constraint.single) return true;

		// if start_from imports this package, test its import or wire;
		// otherwise follow the wires of imports and importers of exports
		// that use the package

		start_from.cmark = _cmark;

		// change to pass to recurse
		umark++;

		if (start_from.importPackages != null) {
			int imp_len = start_from.importPackages.size();
			for (int i = 0; i < imp_len; i++) {
				UnresolvedImportInfo res = ((UnresolvedImportInfo)start_from.importPackages.elementAt(i));
				if (constraint.name == res.name) {
					// wired import - test against the wire

					if (res.wired != null) {
						if (!matchExports(constraint, res.wired)) {

							return false;
						}
					} else if (!constraint.match(res) && !res.optional && !(constraint.reexported && constraint.reexportProvider.match(res)))
						return false;
				} else if (res.wired != null && res.wired != ExportedPackageInfo.NULL_EXP) {

					// the wired export uses the constraint package
					if (used(res.wired, constraint.name, umark)) {
						// The cmark of a loader stops a loader from being entered twice in one
						// pass. The recursion still fans out over importers and imports, so the
						// cost can grow exponentially.
						if (res.wired.exporter.cmark != _cmark) {
							if (!matchConstarint0(constraint, res.wired.exporter, _cmark)) return false;
						}
					}

				}
			}
		}

		// by exports
		if (start_from.exportPackages == null) return true;
		int len = start_from.exportPackages.size();

		for (int i = 0; i < len; i++) {
			ExportedPackageInfo exp_info = (ExportedPackageInfo)start_from.exportPackages.elementAt(i);
			if (exp_info.importers == null) continue;

			// perform recursion for all importers of these bundles
			// by this export package
			if (used(exp_info, constraint.name, umark)) {

				int import_len = exp_info.importers.size();
				for (int j = 0; j < import_len; j++) {

					BundleLoader importer = (BundleLoader)exp_info.importers.elementAt(j);
					if (importer.cmark != _cmark) {

						if (!matchConstarint0(constraint, importer, _cmark)) return false;
					}
				}
			}

		}

		return true;
	}

	public boolean isOptionalImported(ExportedPackage exported_package, Bundle bundle) {
		Thread __markedByFW = PrivThManagerImpl.markCurrent0();
		try {
			BundleImpl bi = (BundleImpl)bundle;
			ExportedPackageInfo epi = (ExportedPackageInfo)exported_package;

			BundleLoader bl = bi.loader;
			// With no loader or no imports, the package is never optional-imported.
			if (bl == null) return false;

			Vector import_packages = bl.importPackages;
			if (import_packages == null) return false;

			try {
				for (int c = 0; c < import_packages.size(); c++) {
					UnresolvedImportInfo uii = (UnresolvedImportInfo)import_packages.elementAt(c);

					if (uii == null) continue;

					// The first import wired to this exact export decides the result.
					if (uii.wired == epi) return uii.optional;
				}
			} catch (Throwable e) {
			}

			return false;
		} finally {
			if (__markedByFW != null) PrivThManagerImpl.unmark0(__markedByFW);
		}
	}

	// service method - delivers to applications
	public void getPackage(String name, OutputStream out) throws IOException {
		Thread __markedByFW = PrivThManagerImpl.markCurrent0();
		try {
			if (Framework.useDoPrivileged) {
				try {
					// An IOException reaches the caller. Other failures are only logged, at level
					// 2 or above, and the call returns normally.
					Framework.security.doPrivileged(256, name, out, null, null);
				} catch (Exception ex) {
					if (ex instanceof IOException) throw (IOException)ex;
					else if (FWLog.LVL >= 2) {
						FWLog.instance.warning(0, NLS.fmt("Error occurred: {0}", ex.getMessage()), ex);
					}
				}
			} else getPackage0(name, out);
		} finally {
			if (__markedByFW != null) PrivThManagerImpl.unmark0(__markedByFW);
		}
	}

	byte[] _404_ = new byte[] { 'N', 'o', ' ', 'i', 'n', 'f', 'o', ' ', 'f', 'o', 'u', 'n', 'd', ' ', 'f', 'o', 'r', ':', ' ' };

	protected void getPackage0(String name, OutputStream out) throws IOException {
		synchronized (SYNCH) {
			if (name == null) {
				// sort table before output
				String[] sKeys = new String[packageTable.size()];

				Enumeration keys = packageTable.keys();

				for (int i = 0; keys.hasMoreElements(); i++) {
					sKeys[i] = (String)keys.nextElement();
				}
				sort(sKeys);

				for (int i = 0; i < sKeys.length; i++) {
					((ExportedPackageInfo)packageTable.get(sKeys[i])).write(out);
				}
			} else {
				// write the first export of the package that is not detached
				ExportedPackageInfo exp_info = (ExportedPackageInfo)packageTable.get(name);
				while (exp_info != null) {
					if (exp_info.state != 2) {
						exp_info.write(out);
						break;
					}
					exp_info = exp_info.next;
				}
				// if all occurrencies of the requested export
				// are detached - then exitting here means
				// 404
				if (exp_info == null) {
					// The output is the fixed prefix, then the requested name, then CR LF.
					out.write(_404_);
					ExportedPackageInfo.writeString(name, out);
					out.write('\r');
					out.write('\n');
				}
			}
		}

		// Flushing happens after SYNCH is released.
		out.flush();
	}

	/**
	 * A selection sort by String.compareTo, quadratic in the number of packages. It fails on a
	 * null entry.
	 */
	private void sort(String[] data) {
		for (int i = 0; i < data.length; i++) {
			int iMin = i;
			for (int j = i + 1; j < data.length; j++) {
				if (data[iMin].compareTo(data[j]) > 0) iMin = j;
			}

			String temp = data[i];
			data[i] = data[iMin];
			data[iMin] = temp;
		}
	}

	/* package -- for bundle manager */
	BundleLoader getZombieLoader(long bundle_id, short bundleVer) {
		synchronized (SYNCH) {
			BundleLoader bl;
			for (int i = 0; i < zombies.size(); i++) {
				bl = (BundleLoader)zombies.elementAt(i);
				// A bundleVer of -1 matches any archive version.
				if (bl.bundle.bid == bundle_id && (bundleVer == -1 || bl.archive.bundleVer == bundleVer)) {
					return bl;
				}
			}
		}
		return null;
	}

	// PackageAdmin implementation methods
	public ExportedPackage[] getExportedPackages(String packageName) {
		ExportedPackage[] exportedPkgs = null;
		// A null name and an empty result both give null.
		if (packageName == null) return exportedPkgs;
		Vector tmpPkgs = new Vector();
		synchronized (SYNCH) {
			// lock the manager, so that a consistent state can be achived
			lockResolve(false, true);
			try {
				ExportedPackageInfo exportedPkg = (ExportedPackageInfo)packageTable.get(packageName);
				while (exportedPkg != null) {
					BundleLoader exporter = exportedPkg.exporter;
					// a package without exporter is always included; otherwise it is included
					// if it is not exported only through a host, its exporter is resolved
					// and the export is not detached
					if (exporter == null || (exporter.hostBundles == null || exportedPkg.fragmentExporter != null) && exporter.resolved == 2 && exportedPkg.state != 2) {
						tmpPkgs.addElement(exportedPkg);
					}
					exportedPkg = exportedPkg.next;
				}
			} finally {
				unlockReoslve();
			}
		}
		if (tmpPkgs.size() > 0) {
			exportedPkgs = new ExportedPackage[tmpPkgs.size()];
			tmpPkgs.copyInto(exportedPkgs);
		}
		return exportedPkgs;
	}

	public boolean resolveBundles(Bundle[] bundles) {
		
		if (Framework.osgi_tc_hacks) {
			synchronized(rp_synch) {
				int i = 0;
				// Waits at most three timeouts while rp > 0, then proceeds regardless.
				while (rp> 0 && i++ < 3) {
					rp_wait++;
					try {
						rp_synch.wait(BundleImpl.general_timeout);
					} catch(Throwable t) {
					}
					rp_wait--;
				}
			}
		}
		
		// if resolving is in progress, the current request waits
		// until it finishes or the timeout elapses
		synchronized (SYNCH) {
			// A single timed wait with no loop. After the timeout the call continues even if lock
			// is still above 0.
			if (lock > 0 && !ignoreLock) {
				try {
					SYNCH.wait(BundleImpl.general_timeout);
				} catch (InterruptedException e) {
					if (FWLog.LVL >= 1) FWLog.instance.error(0, "Error while waiting!", e);
				}
			}
		}
		Thread __markedByFW = PrivThManagerImpl.markCurrent0();
		try {
			if (Framework.useSecurity) Framework.security.checkAdminPermission(Framework.systemBundle, org.osgi.framework.AdminPermission.RESOLVE);

			boolean ret_val = true;
			// A null array means all bundles. The result is false if any bundle with an id above 0
			// is INSTALLED, but every bundle is still checked.
			if (bundles == null) bundles = Framework.bundles.getBundles();
			for (int c = 0; c < bundles.length; c++) {
				// a non-system bundle still in INSTALLED state is not resolved
				if (bundles[c].getBundleId() > 0 && ((BundleImpl)bundles[c]).getState(false)==Bundle.INSTALLED) ret_val = false;
			}
			return ret_val;
		} finally {
			if (__markedByFW != null) PrivThManagerImpl.unmark0(__markedByFW);
		}

	}

	public RequiredBundle[] getRequiredBundles(String symbolicName) {
		Thread __markedByFW = PrivThManagerImpl.markCurrent0();
		try {
			Vector reqBundles = new Vector();
			boolean all = (symbolicName == null);
			// the target of the synchronization here is to lock the bundles collection so that no
			// bundle is added, updated, removed or something else.
			synchronized (Framework.bundles) {
				HashLongObjNS hashTable = Framework.bundles.getAllBundles();
				// Slots of the hash arrays may be empty, hence the null check.
				for (int c = 0; c < hashTable.keys.length; c++) {
					BundleImpl bb = (BundleImpl)hashTable.values[c];
					if (bb != null) {
						BundleLoader loader = bb.loader;
						if (loader != null && loader.resolved == 2 && (all || symbolicName.equals(bb.symbolicName))) {
							reqBundles.addElement(new RequiredBundleImpl(bb, loader));
						}
					}
				}
			}
			// The system bundle is reported under either name, and also when all bundles are
			// requested.
			if (all || symbolicName.equals("system.bundle") || symbolicName.equals("com.zalnoren.mbs.system_bundle")) {
				reqBundles.addElement(new RequiredBundleImpl());
			}
			int len = reqBundles.size();
			RequiredBundle[] result = null;
			if (len > 0) {
				result = new RequiredBundle[len];
				reqBundles.copyInto(result);
			}
			// No matches gives null, not an empty array.
			return result;
		} finally {
			if (__markedByFW != null) PrivThManagerImpl.unmark0(__markedByFW);
		}
	}

	public Bundle[] getBundles(final String symbolicName, final String versionRange) {
		Thread __markedByFW = PrivThManagerImpl.markCurrent0();
		try {

			if (Framework.useDoPrivileged) {
				Bundle[] result = null;
				try {
					result = (Bundle[])Framework.security.doPrivileged(248, this, symbolicName, versionRange, null);
				} catch (Exception ex) {
					if (FWLog.LVL >= 2) {
						FWLog.instance.warning(0, NLS.fmt("Error occurred: {0}", ex.getMessage()), ex);
					}
					// Any failure is logged and turned into a null result.
					return null;
				}
				return result;
			} else return getBundles0(symbolicName, versionRange);
		} finally {
			if (__markedByFW != null) PrivThManagerImpl.unmark0(__markedByFW);
		}
	}

	protected Bundle[] getBundles0(String symbolicName, String versionRange) {
		Vector reqBundles = new Vector();
		VersionRange vr = versionRange == null ? null : new VersionRange(versionRange);
		int len = symbolicName.length();

		// the target of the synchronization here is to lock the bundles collection so that no
		// bundle is added, updated, removed or something else whill interfer this method.
		synchronized (Framework.bundles) {
			HashLongObjNS hashTable = Framework.bundles.getAllBundles();
			for (int c = 0; c < hashTable.keys.length; c++) {
				BundleImpl bb = (BundleImpl)hashTable.values[c];
				if (bb != null && symbolicName.equals(bb.symbolicName) && (vr == null || vr.isIncluded(bb.bundleVersion))) {
					insertReqBundle(bb, bb.bundleVersion, reqBundles);
				}
			}
		}
		if (symbolicName.equals("system.bundle") || symbolicName.equals("com.zalnoren.mbs.system_bundle")) {
			// The system bundle is filtered by mbsver against the range.
			if (vr == null || vr.isIncluded(BasicBundleImpl.mbsver)) insertReqBundle(Framework.systemBundle, BasicBundleImpl.mbsver, reqBundles);
		}

		len = reqBundles.size();
		if (len > 0) {
			Bundle[] result = new Bundle[len];
			reqBundles.copyInto(result);
			return result;
		}
		return null;
	}

	/*
	 * puts a bundle in vector of bundles which are sorted according to their versions, the bundle with highest version which will be equal to the
	 * first element of this Vector
	 */
	void insertReqBundle(Bundle bb, Version requestedVer, Vector reqBundles) {
		// Keeps the list in descending version order. The bundle goes before the first entry whose
		// version is lower, equal or null. For example, inserting 2.0 into [3.0, 1.0] gives [3.0,
		// 2.0, 1.0]. A null requestedVer is appended at the end.
		if (requestedVer != null) {
			int s = reqBundles.size();
			for (int c = 0; c < s; c++) {
				Version ver = ((BundleImpl)reqBundles.elementAt(c)).bundleVersion;
				if (ver == null || requestedVer.compareTo(ver) >= 0) {
					s = c;
					break;
				}
			}
			reqBundles.insertElementAt(bb, s);
		} else reqBundles.addElement(bb);
	}

	public Bundle[] getFragments(Bundle host) {
		Thread __markedByFW = PrivThManagerImpl.markCurrent0();
		try {
			final BundleLoader loader = (host == Framework.systemBundle ? BundleLoader.SYS_BUNDLE_LOADER : ((BundleImpl)host).loader);
			synchronized (SYNCH) {
				// lock the manager, so that a consistent state can be achived
				lockResolve(false, true);
				try {
					// A zombie loader reports no fragments.
					if (!loader.zombie && loader.attachedFragments != null) {
						Vector frags = new Vector(loader.attachedFragments.size());
						BundleLoader frag = null;
						for (int i = 0; i < loader.attachedFragments.size(); i++) {
							frag = (BundleLoader)loader.attachedFragments.elementAt(i);
							frags.addElement(frag.bundle);
						}
						if (frags.size() > 0) {
							Bundle[] array = new Bundle[frags.size()];
							frags.copyInto(array);
							return array;
						}
					}
				} finally {
					unlockReoslve();
				}
			}
			return null;
		} finally {
			if (__markedByFW != null) PrivThManagerImpl.unmark0(__markedByFW);
		}
	}

	public Bundle[] getHosts(Bundle bundle) {
		Bundle[] hosts = null;
		Thread __markedByFW = PrivThManagerImpl.markCurrent0();
		try {
			// The system bundle has no hosts, so the result stays null.
			if (bundle != Framework.systemBundle) {
				synchronized (SYNCH) {
					// lock the manager, so that a consistent state can be achived
					lockResolve(false, true);
					try {
						BundleLoader loader = ((BundleImpl)bundle).loader;
						if (loader.hostBundles != null && !loader.zombie) {
							// the system bundle can act only as host for fragments
							if (loader.hostBundles.contains(BundleLoader.SYS_BUNDLE_LOADER)) {
								hosts = new Bundle[] { Framework.systemBundle };
							} else {
								hosts = new Bundle[loader.hostBundles.size()];
								for (int i = 0; i < hosts.length; i++) {
									hosts[i] = ((BundleLoader)loader.hostBundles.elementAt(i)).bundle;
								}
							}
						}
					} finally {
						unlockReoslve();
					}
				}
			}
		} finally {
			if (__markedByFW != null) PrivThManagerImpl.unmark0(__markedByFW);
		}
		return hosts;
	}

}
