package com.zalnoren.mbs.impl.framework;
import com.zalnoren.mbs.framework.packages.PackageAdmin;
import com.zalnoren.util.hash.HashLongObjNS;
import com.zalnoren.util.propertiesfile.NLS;
import java.util.Vector;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

public final class PackagesManager implements PackageAdmin {
    /**
     * Threads waiting on SYNCH; getFrags notifies only when this is positive.
     */
    static int waiting = 0;
    /**
     * Incremented at each notifyAll in getFrags.
     */
    static int lockNotified = 0;
    /**
     * True while getFrags runs fragment permission checks; guarded by SYNCH.
     */
    static boolean permCheck = false;
    static final Object SYNCH = new Object();

  
    /*
     * Collects the fragments that may be attached to the given host into
     * loader.toAttach. Returns false when nothing changed since the last scan.
     */
    private boolean getFrags(BundleLoader loader) {
        // Only R4 hosts take fragments, unless no_strctR4 is set and the host has a symbolic name.
        if (!loader.bundle.isR4 && (!BundleImpl.no_strctR4 || loader.bundle.symbolicName == null)) {
        	return false;
        }
        BundleImpl fBundle = null;
        BundleLoader fragment = null;
        loader.toAttach = null;
        synchronized (Framework.bundles) {
            // An unchanged nextBid means the bundle table was already scanned for this host, so
            // false is returned. toAttach has just been cleared, so it is null on this path.
            if (Framework.bundles.nextBid == loader.nextBid) {
            	return false;
            }
            loader.nextBid = Framework.bundles.nextBid;
            final HashLongObjNS bundles = Framework.bundles.getAllBundles();
            for (int i = 0; i < bundles.keys.length; i++) {
                if (bundles.values[i] != null && bundles.values[i] != loader) {
                    fragment = (fBundle = (BundleImpl)bundles.values[i]).loader;
                    // Names are compared by reference, so a fragment matches only when both fields
                    // hold the same String instance. The name checks in the methods below work the
                    // same way.
                    if (fragment.fragmentHost == loader.bundle.symbolicName &&
                            fBundle.state != Bundle.UNINSTALLED &&
                            canBeResolved(fragment) == null &&
                            (fBundle.fragmentHostVersion == null ||
                            fBundle.fragmentHostVersion.isIncluded
                                                         (loader.bundle.bundleVersion == null?Version.emptyVersion:loader.bundle.bundleVersion))) {
                        // Later fragments go through insertFragment0, which groups them by
                        // symbolic name.
                        if (loader.toAttach == null) {
                        	loader.toAttach = new Vector(3);
                        	loader.toAttach.addElement(fragment);
                        }
                        else {
                        	insertFragment0(fragment, loader.toAttach);
                        }
                    }
                }
            }
        }
        if (loader.toAttach != null && Framework.useSecurity) {
            int i;
            // permCheck stays true while the checks below run. The finally block clears it and
            // wakes the threads counted in waiting, even when a check throws.
            synchronized (SYNCH) {
            	permCheck = true;
            	i = 0;
            }
            try {
                // i advances only for a kept fragment, because removeElementAt shifts the next one
                // into slot i.
                while (i < loader.toAttach.size()) {
                    fBundle = ((BundleLoader)loader.toAttach.elementAt(i)).bundle;
                    if (Framework.security.checkBundlePermission
                                               (loader.bundle, fBundle.symbolicName, "host") &&
                             Framework.security.checkBundlePermission
                                                (fBundle, loader.bundle.symbolicName, "fragment"))
                        i++;
                    else
                        loader.toAttach.removeElementAt(i);
                }
            }
            finally {
                synchronized (SYNCH) {
                	permCheck = false;
                    if (waiting > 0) {
                        lockNotified++;
                        SYNCH.notifyAll();
                    }
                }
            }
            // An emptied list becomes null, so callers test only for null.
            if (loader.toAttach.size() == 0)
            	loader.toAttach = null;
        }
        return true;
    }

    /**
     * Returns false if another fragment of this host has a higher bundle version and a host
     * version range that includes the host's version. That fragment must also have resolved equal
     * to 1 or 2, or 0 with canBeResolved giving null. Fragments without a host version range are
     * ignored.
     */
    private boolean noFragmentWithHigherVersion(BundleLoader fragment, BundleLoader host) {
        final HashLongObjNS bundles = Framework.bundles.bundles;
        BundleImpl tmpFragment = null;
        Version hostVersion = host.bundle.bundleVersion;
        if (hostVersion == null)
            hostVersion = Version.emptyVersion;
        for (int i = 0; i < bundles.keys.length; i++) {
            if (bundles.values[i] != null && bundles.values[i] != host) {
                tmpFragment = (BundleImpl)bundles.values[i];
                if (tmpFragment.loader.fragmentHost != null &&
                        tmpFragment != fragment.bundle &&
                        host.bundle.symbolicName == tmpFragment.loader.fragmentHost &&
                        tmpFragment.loader.fragmentHost != null &&
                        (tmpFragment.loader.resolved == 0 &&
                        canBeResolved(tmpFragment.loader) == null ||
                        tmpFragment.loader.resolved == 1 ||
                        tmpFragment.loader.resolved == 2) &&
                        tmpFragment.fragmentHostVersion != null &&
                        tmpFragment.fragmentHostVersion.isIncluded(hostVersion) && 
                                tmpFragment.bundleVersion.compareTo(fragment.bundle.bundleVersion) > 0) {
                    return false;
                }
            }
        }
        return true;
    }

    // Keeps the fragments ordered by bundle id.
    private void insertFragment(BundleLoader fragment, Vector frags) {
        BundleLoader tmpFrag = null;
        // Inserts after the last fragment with a smaller id, so ids [3, 7, 9] plus 8 give [3, 7,
        // 8, 9]. An equal id goes before the existing one.
        for (int i = frags.size() - 1; i >= 0; i--) {
            tmpFrag = (BundleLoader)frags.elementAt(i);
            if (tmpFrag.bundle.bid < fragment.bundle.bid) {
                frags.insertElementAt(fragment, i + 1);
                return;
            }
        }
        frags.insertElementAt(fragment, 0);
    }

    /**
     * Fragments sharing a symbolic name sit together, highest version first. A null version goes
     * last in its group, and an equal version goes before the existing one. For example, the group
     * [2.0, 1.0] plus 1.5 walks back from 1.0, stops at 2.0 and gives [2.0, 1.5, 1.0].
     */
    private void insertFragment0(BundleLoader fragment, Vector frags) {
        BundleLoader current = null;
        String symbolicName = fragment.bundle.symbolicName;
        int index = -1;
        // A name not yet present is placed by bundle id.
        if ((index = findFragment(symbolicName, frags)) == -1) {
            insertFragment(fragment, frags);
            return;
        }
        for (; index >= 0; index--) {
            current = (BundleLoader)frags.elementAt(index);
            if (!symbolicName.equals(current.bundle.symbolicName))
                break;
            if (fragment.bundle.bundleVersion == null ||
                    fragment.bundle.bundleVersion.compareTo(current.bundle.bundleVersion) < 0) {
                frags.insertElementAt(fragment, index + 1);
                return;
            }
        }
        // Reached when the new fragment is higher than every member of its group, so it takes the
        // group's first slot.
        frags.insertElementAt(fragment, index + 1);
    }

    /**
     * Returns the highest index with that name, or -1 for a null name or list. Here names are
     * compared with equals.
     */
    private int findFragment(String symbolicName, Vector fragments) {
        if (symbolicName != null && fragments != null) {
            BundleImpl fragment = null;
            for (int i = fragments.size() - 1; i >= 0; i--) {
                fragment = ((BundleLoader)fragments.elementAt(i)).bundle;
                if (fragment != null && symbolicName.equals(fragment.symbolicName))
                    return i;
            }
            return -1;
        }
        return -1;
    }

    private String attachFragments(BundleLoader loader, Vector checked, BundleLoader prev, int prevResType, int prevInd, 
            ResolveObj prevResolve) {

        if (loader.toAttach != null && loader.pos != loader.toAttach.size()) {
            BundleLoader fragment = (BundleLoader)loader.toAttach.elementAt(loader.pos);
            loader.pos++;
            String name = null;
            boolean success = false;
            int resolvedReqs = 0;
            // These sizes, taken before attaching, mark where the fragment's entries start.
            // detachFragment truncates the host lists back to them.
            resolvedReqs = loader.requireBundles == null ?
                                                    0 : loader.requireBundles.size();
            int resolvedImps = loader.importPackages == null ? 0 : loader.importPackages.size();
            if (attachFragment(loader, fragment, resolvedImps, resolvedReqs)) {
                // The fragment counts as resolved while resolveHost runs. The removal on failure
                // uses checkedInd, so the fragment must still sit at that index in checked at that
                // point.
                fragment.checkedInd = checked.size();
                fragment.resolved = 1;
                checked.addElement(fragment);
                name = resolveHost(loader, 3, resolvedReqs, resolvedImps, checked, prev, prevResType, prevInd, prevResolve);
                if (success = name == null)
                    finishWires(loader, fragment);
                else {
                    detachFragment(loader, fragment, resolvedImps, resolvedReqs);
                    checked.removeElementAt(fragment.checkedInd);
                    fragment.resolved = 0;
                }
            }
            // A failed attempt has already been undone, so the recursion retries with the next
            // fragment in toAttach. pos is advanced before each try, so there are at most
            // toAttach.size() nested calls.
            return success ? null :
                   attachFragments(loader, checked, prev, prevResType, prevInd, prevResolve);
        }
        else {
            // Without a saved frame there is nothing to backtrack into, and the attempt ends with
            // null.
            if (prevResolve == null)
                return null;
            BundleLoader _prevLoader = prevResolve.prevLoader;
            int _prevResType = prevResolve.prevResType;
            int _prevInd = prevResolve.prevInd;
            ResolveObj _prevResolve = prevResolve.prevResolve;
            // With no fragment left to try, resolution resumes in the previous frame at the entry
            // after prevInd, using that frame's saved predecessor. A failure here therefore
            // backtracks into choices made earlier.
            return resolveHost(prev, prevResType, prevInd + 1, 0, checked, _prevLoader,
                    _prevResType, _prevInd, _prevResolve);
        }
    }

    private void detachFragment(BundleLoader host, BundleLoader fragment, int impSize, int reqSize) {
        // Read before hostBundles shrinks below, so it counts this host. With more than one host
        // the host lists hold copies; otherwise they hold the fragment's own entries.
        boolean multipleHosts = fragment.hostBundles != null && fragment.hostBundles.size() > 1;       
        boolean removedImps = host.importPackages != null && detachImports(host, fragment, impSize, multipleHosts);
        int i, size = -1;
        ExportedPackageInfo exp = null;
        UnresolvedImportInfo imported = null;
        if (host.dynImportPackages != null) {
            // The fragment's entries are at the tail. The scan stops at the first entry from
            // another source, and the list is cut right after it.
            for (i = host.dynImportPackages.size() - 1; i >= 0; i--) {
                imported = (UnresolvedImportInfo)host.dynImportPackages.elementAt(i);
                if (imported.fragmentImporter != fragment) {
                	size = i + 1;
                    break;
                }
                if (multipleHosts) {
                	imported.importer = fragment;
                	imported.fragmentImporter = null;
                }
            }
        }
        // size stays -1 when the list was null or held only this fragment's entries; both cases
        // end as null.
        if (size != -1) 
        	host.dynImportPackages.setSize(size);
        else 
        	host.dynImportPackages = null;
        if (host.requireBundles != null) {
            detachRequires(host, fragment, reqSize, multipleHosts);
        }
        size = -1;
        if (host.exportPackages != null) {
            // Exports get the same tail cut. Requirers of the host are told before each export is
            // handed back to the fragment.
            for (i = host.exportPackages.size() - 1; i >= 0; i--) {
                exp = (ExportedPackageInfo)host.exportPackages.elementAt(i);
                if (exp.fragmentExporter != fragment) {
                	size = i + 1;
                    break;
                }
                if (host.requiredBy != null) {
                	exportRemoved(exp, host);
                }
                exp.exporter = fragment;
                exp.fragmentExporter = null;
                // A wired export gets back its previous state when the host import wired to it is found;
                // otherwise it drops to state 2 and then to 0 unless the fragment still imports it.
                states:
                switch (exp.state) {
                    // State 3 falls through to 2 when no host import is wired to the export.
                    case 3:
                        {
                            if (host.importPackages != null) {
                                for (int j = host.importPackages.size(); j-- > 0;) {
                                    imported = (UnresolvedImportInfo)host.importPackages.elementAt(j);
                                    if (imported.wired == exp) {
                                    	exp.state = imported.wirePState;
                                    	imported.wired = null;
                                        break states;
                                    }
                                }
                            }
                            exp.state = 2;
                        }
                    case 2:
                        out: {
                            if (fragment.importPackages != null) {
                                for (int j = fragment.importPackages.size(); j-- > 0;) {
                                    imported = (UnresolvedImportInfo)fragment.importPackages.elementAt(j);
                                    if (imported.name == exp.name) {
                                    	break out;
                                    }
                                }
                            }
                        	exp.state = 0;
                        }
                        break;
                }
            }
        }
        if (size != -1) 
            host.exportPackages.setSize(size);
        else 
            host.exportPackages = null;
        
        // Removing imports can leave an export in state 2 with no host import of its name, and
        // those go to 0.
        if (host.exportPackages != null && removedImps) {
            for (i = host.exportPackages.size(); i-- > 0;) {
                exp = (ExportedPackageInfo)host.exportPackages.elementAt(i);
                if (exp.state == 2) {
                    out: {
                        if (host.importPackages != null) {
                            for (int j = host.importPackages.size(); j-- > 0;) {
                                if (exp.name == ((UnresolvedImportInfo)
                                                host.importPackages.elementAt(j)).name)
                                    break out;
                            }
                        }
                        exp.state = 0;
                    }                        
                }
            }
        }
        // host must be in hostBundles; removing the last host leaves the list null.
        if (fragment.hostBundles.size() == 1)
            fragment.hostBundles = null;
        else
            fragment.hostBundles.removeElement(host);
        // syswire counts the system hosts of a non-system fragment and mirrors the increment in
        // attachFragment.
        if (!fragment.bundle.system && host.bundle.system)
            fragment.syswire--;
        if (host.attachedFragments.size() == 1)
            host.attachedFragments = null;
        else
            host.attachedFragments.removeElement(fragment);
        host.badImport = -1;
    }

    /**
     * Merges the fragment's imports, requires, exports and dynamic imports into the host and
     * returns true. On rejection it rolls back to hostImpPkgSize and hostReqSize and returns
     * false. A host with resolved == 2 accepts only constraints it already has, with matching
     * wires.
     */
    private boolean attachFragment(BundleLoader host, BundleLoader fragment, int hostImpPkgSize, int hostReqSize) {

        // Only one fragment per symbolic name per host; a duplicate is rejected before anything
        // changes.
        int index = findFragment(fragment.bundle.symbolicName, host.attachedFragments);
        if (index != -1)
            return false;
        // A fragment already attached elsewhere gives each further host copies of its entries. The
        // first host shares the fragment's own objects, and their importer fields are repointed to
        // it.
        boolean multipleHosts = fragment.hostBundles != null;
        int i, f, h, hostExpSize = 0;
        UnresolvedImportInfo fragmentImportPkg = null;
        UnresolvedImportInfo hostImportPkg = null;
        RequireBundleInfo requireInfo = null;
        RequireBundleInfo hostRequireInfo = null;
        out: {
            if (fragment.importPackages != null) {
                // A host without imports takes the fragment's list whole and skips the merge.
                if (host.importPackages == null) {
                	host.importPackages = multipleHosts ? Util.copy(fragment.importPackages)
                                                       : (Vector)fragment.importPackages.clone();
                	for (f = host.importPackages.size(); f-- > 0;) {
                        fragmentImportPkg = (UnresolvedImportInfo)host.importPackages.elementAt(f);
                        fragmentImportPkg.importer = host;
                        fragmentImportPkg.fragmentImporter = fragment;
                    }
                    break out;
                }
                int fragImpPkgSize = fragment.importPackages.size();
                for (f = 0; f < fragImpPkgSize; f++) {
                    fragmentImportPkg = multipleHosts ? new UnresolvedImportInfo
                            ((UnresolvedImportInfo)fragment.importPackages.elementAt(f)) :
                                (UnresolvedImportInfo)fragment.importPackages.elementAt(f);
                    boolean newImport = true;
                    // Only entries before hostImpPkgSize are compared. The scan stops at the first
                    // entry added by a fragment, so only the host's own leading imports are
                    // matched.
                    for (h = 0; h < hostImpPkgSize; h++) {
                        hostImportPkg = (UnresolvedImportInfo)host.importPackages.elementAt(h);
                        if (!hostImportPkg.required && hostImportPkg.name == fragmentImportPkg.name) {
                            // On a resolved host, a matching import must not be wired to NULL_EXP
                            // or to an export the fragment import does not match.
                            if (host.resolved == 2) {
                                if (hostImportPkg.wired == ExportedPackageInfo.NULL_EXP ||
                                        hostImportPkg.wired != null &&
                                        !hostImportPkg.wired.match(fragmentImportPkg)) {
                                    if (FWLog.LVL >= 4 && FWLog.packages) {
                                        FWLog.instance.debug(0, NLS.fmt("Host import {0} is wired, but the wire does not match the fragment import {1}",
                                                                                 hostImportPkg.name, fragmentImportPkg.name), null);
                                    }
                                    detachImports(host, fragment, hostImpPkgSize, multipleHosts);
                                    return false;
                                }
                                else {
                                	fragmentImportPkg.hostImport = hostImportPkg;
                                	fragmentImportPkg.hostImportWireChecked = true;
                                    newImport = false;
                                }
                            }
                            else
                                fragmentImportPkg.hostImport = hostImportPkg;
                            break;
                        }
                        else if (hostImportPkg.fragmentImporter != null)
                            break;
                    }
                    // A resolved host cannot take an import it does not already have.
                    if (host.resolved == 2 && newImport) {
                        if (FWLog.LVL >= 4 && FWLog.packages) {
                            FWLog.instance.debug(0L, "The fragment must not be attached. Can't add constraints to a resolved host!", null);
                        }
                        detachImports(host, fragment, hostImpPkgSize, multipleHosts);
                        return false;
                    }
                    host.importPackages.addElement(fragmentImportPkg);
                    fragmentImportPkg.importer = host;
                    fragmentImportPkg.fragmentImporter = fragment;
                }                          
            }
        }
        out: {
            if (fragment.requireBundles != null) {
                if (host.requireBundles == null) {
                	host.requireBundles = multipleHosts ? Util.copy(fragment.requireBundles)
                                                        : (Vector)fragment.requireBundles.clone();
                	for (f = host.requireBundles.size(); f-- > 0;) {
                        requireInfo = (RequireBundleInfo)host.requireBundles.elementAt(f);
                        requireInfo.requiringBundle = host;
                        requireInfo.fragmentRequiringBundle = fragment;
                    }
                    break out;
                }
                int fragmentReqSize = fragment.requireBundles.size();
                for (f = 0; f < fragmentReqSize; f++) {
                    requireInfo = multipleHosts ? new RequireBundleInfo
                            ((RequireBundleInfo)fragment.requireBundles.elementAt(f)) :
                                (RequireBundleInfo)fragment.requireBundles.elementAt(f);
                    boolean newReq = true;
                    for (h = 0; h < hostReqSize; h++) {
                        hostRequireInfo = (RequireBundleInfo)host.requireBundles.elementAt(h);
                        if (requireInfo.bundle_symbolic_name == hostRequireInfo.bundle_symbolic_name) {
                           if (host.resolved == 2) {
                              // Rejected when the host's require is unwired, or wired to a bundle
                              // outside the fragment's version range. A null bundle version counts
                              // as emptyVersion.
                              if (hostRequireInfo.wired == null || hostRequireInfo.wired != null &&
                                          (requireInfo.bundle_version != null &&
                                          !requireInfo.bundle_version.isIncluded
                                                                           (hostRequireInfo.wired.bundle.bundleVersion == null ?
                                                                         Version.emptyVersion : hostRequireInfo.wired.bundle.bundleVersion))) {
		                            if (fragment.importPackages != null)
                                        detachImports(host, fragment, hostImpPkgSize, multipleHosts);
                            	    detachRequires(host, fragment, hostReqSize, multipleHosts);
                                    return false;
                                }                                                              
                                else {
                                	requireInfo.hostReq = hostRequireInfo;
                                	requireInfo.hostReqWireChecked = true;
                                    newReq = false;
                                }
                           }
                           else
                                requireInfo.hostReq = hostRequireInfo;
                           break;
                        }
                        else if (hostRequireInfo.fragmentRequiringBundle != null)
                            break;
                    }
                    if (host.resolved == 2 && newReq) {
                        if (fragment.importPackages != null)
                            detachImports(host, fragment, hostImpPkgSize, multipleHosts);
                        detachRequires(host, fragment, hostReqSize, multipleHosts);
                        return false;
                    }
                    host.requireBundles.addElement(requireInfo);
                    requireInfo.requiringBundle = host;
                    requireInfo.fragmentRequiringBundle = fragment;                    
                }                           
            }
        }
                        
        ExportedPackageInfo fExp = null;
        if (host.importPackages != null && fragment.exportPackages != null) {
            for (i = fragment.exportPackages.size(); i-- > 0;) {
                fExp = multipleHosts ? new ExportedPackageInfo((ExportedPackageInfo)fragment.exportPackages.elementAt(i)) :
                                      (ExportedPackageInfo)fragment.exportPackages.elementAt(i);
                // Exports already in state 2 are skipped.
                if (fExp.state == 2) 
                    continue;
                for (int j = 0; j < host.importPackages.size(); j++) {
                    hostImportPkg = (UnresolvedImportInfo)host.importPackages.elementAt(j);
                    if (hostImportPkg.name == fExp.name && hostImportPkg.required == false) {
                        // Bit 1 allows wiring. The host import's previous state is kept in
                        // wirePState so detachFragment can restore it, and bit 2 marks the export
                        // as imported by the host. A host import already wired to a different
                        // export fails the attach.
                        if ((fExp.state & 1) != 0) {
                            if (hostImportPkg.wired == null ||
                                    hostImportPkg.wired == ExportedPackageInfo.NULL_EXP) {
                            	hostImportPkg.wired = fExp;
                            	hostImportPkg.wirePState = fExp.state;
                                fExp.state |= 2;
                                break;
                            }
                            else if (hostImportPkg.wired != fExp) {
                                if (fragment.importPackages != null)
                                    detachImports(host, fragment, hostImpPkgSize, multipleHosts);
                                if (fragment.requireBundles != null)
                                    detachRequires(host, fragment, hostReqSize, multipleHosts);
                                return false;
                            }
                        }
                        else {
                            fExp.state = 2;
                        }
                    }
                }
            }
        }
        if (fragment.hostBundles == null)
            fragment.hostBundles = new Vector(2, 2);
        fragment.hostBundles.addElement(host);
        if (host.attachedFragments == null) {
        	host.attachedFragments = new Vector(3);
        	host.attachedFragments.addElement(fragment);
        }
        else
            insertFragment(fragment, host.attachedFragments);
        if (!fragment.bundle.system && host.bundle.system)
            fragment.syswire++;
        // Taken before attachExports, so the loop below sees only the exports the host had before.
        hostExpSize = host.exportPackages == null ? 0 : host.exportPackages.size();
        if (fragment.exportPackages != null) {
        	attachExports(host, host, fragment, multipleHosts);
        }

        out: {
            if (fragment.dynImportPackages != null) {
                if (host.dynImportPackages == null) {
                	host.dynImportPackages = (Vector)fragment.dynImportPackages.clone();
                    for (f = host.dynImportPackages.size(); f-- > 0;) {
                        fragmentImportPkg = (UnresolvedImportInfo)host.dynImportPackages.elementAt(f);
                        fragmentImportPkg.importer = host;
                        fragmentImportPkg.fragmentImporter = fragment;
                    }
                    break out;
                }
                int fragImpPkgSize = fragment.dynImportPackages.size();
                for (f = 0; f < fragImpPkgSize; f++) {
                    fragmentImportPkg = (UnresolvedImportInfo)fragment.dynImportPackages.elementAt(f);
                    host.dynImportPackages.addElement(fragmentImportPkg);
                    fragmentImportPkg.importer = host;
                    fragmentImportPkg.fragmentImporter = fragment;
                }                          
            }
        }
        // Wire the newly added fragment imports to matching exports of the host.
        if (fragment.importPackages != null && hostImpPkgSize < host.importPackages.size() &&
                hostExpSize > 0) {
            ExportedPackageInfo exp = null;
            // Walks only the imports appended from the fragment. For example, an export in state 1
            // is wired and becomes 3, with wirePState 1. Bit 2 is set even when bit 1 is clear.
            for (i = host.importPackages.size(); i-- > hostImpPkgSize;) {
                hostImportPkg = (UnresolvedImportInfo)host.importPackages.elementAt(i);
                for (int j = 0; j < hostExpSize; j++) {
                    exp = (ExportedPackageInfo)host.exportPackages.elementAt(j);
                    if (exp.name == hostImportPkg.name) {
                        if ((exp.state & 1) != 0) {
                        	hostImportPkg.wired = exp;
                        	hostImportPkg.wirePState = exp.state;
                        }
                        exp.state |= 2; 
                    }
                } 
            }          
        }
        return true;
    }

    /**
     * After a successful resolve, registers each host import wired to a host export when the
     * fragment supplied either the export or the import.
     */
    private void finishWires(BundleLoader host, BundleLoader fragment) {
        if (host.importPackages != null) {
            UnresolvedImportInfo imp;
            for (int i = host.importPackages.size(); i-- > 0;) {
                imp = (UnresolvedImportInfo)host.importPackages.elementAt(i);
                if (imp.wired != null && imp.wired.exporter == host &&
                        (imp.wired.fragmentExporter == fragment ||
                        imp.fragmentImporter == fragment))
                   addImporter(imp.wired, imp);
            }
        }    
    }

    /**
     * With a single host the entries are the fragment's own, so they are handed back with the host
     * links cleared; copies made for other hosts are just dropped. The list is then cut to
     * hostReqSize, so 2 host requires plus 3 from the fragment go back to 2, and 0 leaves it null.
     */
    private void detachRequires(BundleLoader host, BundleLoader fragment, int hostReqSize, boolean multipleHosts) {
        if (!multipleHosts) {
            RequireBundleInfo requireInfo = null;
        	for (int f = host.requireBundles.size(); f-- > hostReqSize;) {
                requireInfo = (RequireBundleInfo)host.requireBundles.elementAt(f);
                requireInfo.requiringBundle = fragment;
                requireInfo.fragmentRequiringBundle = null;
                requireInfo.hostReq = null;
                requireInfo.hostReqWireChecked = false;
            }
        }
        if (hostReqSize == 0)
            host.requireBundles = null;
        else
            host.requireBundles.setSize(hostReqSize);
    }
}
