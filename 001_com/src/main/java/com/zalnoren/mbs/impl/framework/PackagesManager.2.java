package com.zalnoren.mbs.impl.framework;
import com.zalnoren.mbs.framework.packages.PackageAdmin;
import com.zalnoren.util.propertiesfile.NLS;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

/**
 * The <code>PackageAdmin</code> implementation.
 *
 */
public final class PackagesManager implements PackageAdmin {
    /**
     * Hashtable that contains all exported packages from all bundles and the system bundle, keyed by package name.
     * Exported packages with the same name are chained through their <code>next</code> field.
     */
    static Hashtable packageTable = new Hashtable(50);

    //old loaders of updated or uninstalled bundles
    Vector zombies = new Vector(2, 3);

    //temporary list of the loaders collected while checking the zombies
    private Vector users = new Vector(5, 5);

    static int waiting = 0;
    static int lockNotified = 0;

    //needed for permission checking
    static boolean permCheck = false;
    static final Object SYNCH = new Object();

    //indicates if fw restart is needed, i.e. a fragment attached to the system bundle is used
    boolean restartfw = false;

    static boolean noFwRestart;

    int size;

    /**
     * Tries to stop the bundle.
     *
     * @param bundle
     * @param toStart
     * @param toStartLazy
     */
    static void stopBundle(BundleImpl bundle, Vector toStart, Vector toStartLazy) {

        BundleLoader loader = bundle.loader;

        //special handling of fragments
        if (loader.fragmentHost != null) {
            //fragments cannot be stopped, but still their state has to be changed ...
            synchronized (bundle.synch) {
                // An uninstalled fragment keeps its state and its host links.
                if (bundle.state == Bundle.UNINSTALLED) {
                    return;
                }
                bundle.state = 2;
                bundle.rstate = 2;
            }

            //detach this fragment from the system bundle ...
            if (loader.hostBundles != null && loader.hostBundles.contains(BundleLoader.SYS_BUNDLE_LOADER)) {
                //system bundle loader is unique!
                if (BundleLoader.SYS_BUNDLE_LOADER.attachedFragments.size() == 1) {
                    // The system bundle keeps a null list, not an empty one, once its last
                    // fragment is detached.
                    BundleLoader.SYS_BUNDLE_LOADER.attachedFragments = null;
                } else {
                    BundleLoader.SYS_BUNDLE_LOADER.attachedFragments.removeElement(loader);
                }
                loader.hostBundles = null;
            }

            return;
        }

        try {
            // Return value 1 queues the bundle for a lazy restart and 2 for a normal one; any
            // other value queues nothing.
            int active = bundle.stop(true, false, false);

            if (active == 1) {
                toStartLazy.addElement(bundle);
            } else if (active == 2) {
                toStart.addElement(bundle);
            }
        } catch (BundleException be) {
            //ignore
        }
    }

    /**
     * Checks if the bundle (zombie loader) is used by other bundles. The loaders that depend on it
     * are added to the users list.
     *
     * @param loader
     * @param users
     * @param allImporters if true, all bundles that depend on this loader are added to the users list
     * @param eagerUpdate
     * @return true if the loader is used
     */
    private boolean isUsed(BundleLoader loader, Vector users, boolean allImporters, boolean eagerUpdate) {
        if (loader.fragmentHost != null) {
            //detached fragment; nothing to refresh
            if (loader.hostBundles == null) {
                return false;
            }

            // A fragment hosted by the system bundle can only be dropped by restarting the
            // framework, unless noFwRestart is set.
            if (loader.hostBundles.contains(BundleLoader.SYS_BUNDLE_LOADER)) {
                //system bundle serves as a host
                restartfw = !noFwRestart;
                return true;
            }

            if (allImporters) {
                // In allImporters mode every host is collected without checking its state or
                // blocking it.
                isUsed(users, loader.hostBundles);
            } else {
                for (int i = 0; i < loader.hostBundles.size(); i++) {
                    BundleLoader host = (BundleLoader) loader.hostBundles.elementAt(i);
                    // Hosts already marked in this pass are part of the current list or were
                    // rejected, so they are not processed twice.
                    if (host.checked) {
                        continue;
                    }

                    if (processUser(host, users, eagerUpdate)) {
                        return true;
                    }
                }
            }

            return false;
        }

        // Marked before the dependents are walked, so cycles between loaders end here instead of
        // recursing forever.
        loader.checked = true;

        //fragments attached to this bundle
        if (loader.attachedFragments != null) {
            for (int i = 0; i < loader.attachedFragments.size(); i++) {
                BundleLoader fragment = (BundleLoader) loader.attachedFragments.elementAt(i);

                if (allImporters) {
                    if (!fragment.checked) {
                        fragment.checked = true;
                        try {
                            users.addElement(fragment);
                        } catch (Throwable t) {
                            if (FWLog.LVL >= 1) {
                                FWLog.instance.error(0L, "[Packages] Error adding fragment to the list of users", t);
                            }

                            // The fragment is not in the list, so it is unmarked. Returning true
                            // keeps the zombie, because its dependents were not fully collected.
                            fragment.checked = false;

                            return true;
                        }
                    }
                } else {
                    if (!fragment.checked) {
                        processUser(fragment, users, eagerUpdate);
                    }
                }
            }
        }

        if (loader.exportPackages != null) {
            //bundles that import packages from the bundle
            for (int i = 0; i < loader.exportPackages.size(); i++) {
                ExportedPackageInfo pkgInfo = (ExportedPackageInfo) loader.exportPackages.elementAt(i);

                if (pkgInfo.importers == null) {
                    continue;
                }

                if (allImporters) {
                    isUsed(users, pkgInfo.importers);
                } else {
                    for (int j = 0; j < pkgInfo.importers.size(); j++) {
                        BundleLoader user = (BundleLoader) pkgInfo.importers.elementAt(j);

                        if (user.checked) {
                            continue;
                        }

                        if (processUser(user, users, eagerUpdate)) {
                            return true;
                        }
                    }
                }
            }
        }

        if (loader.requiredBy != null) {
            //bundles that require the bundle
            for (int i = 0; i < loader.requiredBy.size(); i++) {
                RequireBundleInfo req = (RequireBundleInfo) loader.requiredBy.elementAt(i);

                if (allImporters) {
                    isUsed(users, req.requiringBundle);
                } else if (!req.requiringBundle.checked) {
                    if (processUser(req.requiringBundle, users, eagerUpdate)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * @param users
     * @param loaders
     */
    private void isUsed(Vector users, Vector loaders) {
        for (int j = 0; j < loaders.size(); j++) {
            BundleLoader user = (BundleLoader) loaders.elementAt(j);
            isUsed(users, user);
        }
    }

    /**
     * @param users
     * @param user
     */
    private void isUsed(Vector users, BundleLoader user) {
        if (user.checked) {
            return;
        }

        user.checked = true;

        try {
            // If adding fails, the loader stays marked and its dependents are not walked.
            users.addElement(user);
        } catch (Throwable t) {
            if (FWLog.LVL >= 1) {
                FWLog.instance.error(0L, NLS.fmt("[Packages] Error adding bundle loader {0} the list of users {1}",
                                                                user, users), t);
            }

            return;
        }

        if (FWLog.LVL >= 4 && FWLog.packages) {
            FWLog.instance.debug(0L, NLS.fmt("users {0}", users), null);
        }

        isUsed(user, users, true, true);
    }

    /**
     * @param user
     * @param users
     * @param eagerUpdate
     * @return true if the user blocks the removal
     */
    private boolean processUser(BundleLoader user, Vector users, boolean eagerUpdate) {
        if (!user.zombie) {
            synchronized (user.bundle.synch) {
                // With eagerUpdate, the bundle may be processed only if none of the 0x78 bits of
                // rstate are set; without it, only if bit 1 is set. Otherwise it blocks removal of
                // the zombie.
                if ((!eagerUpdate || (user.bundle.rstate & 0x78) == 0)
                        && (eagerUpdate || (user.bundle.rstate & 1) != 0)) {
                    //the bundle may be processed; block it meanwhile
                    user.bundle.blocked++;
                } else {
                    if (FWLog.LVL >= 4 && FWLog.packages) {
                        FWLog.instance.debug(0L, NLS.fmt("bundle {0} is {1} {2}", user, String.valueOf(user.bundle.rstate),
                                                                        String.valueOf(user.bundle.state)), null);
                    }

                    return true;
                }
            }
        }

        //a fragment is used while one of its hosts is neither a zombie nor removed
        if (user.hostBundles != null) {
            for (int i = user.hostBundles.size(); i-- > 0; ) {
                BundleLoader host = (BundleLoader) user.hostBundles.elementAt(i);
                if (host.zombie || host.removed) {
                    continue;
                }

                if (!user.zombie) {
                    synchronized (user.bundle.synch) {
                        // Undoes the blocked++ above, because returning true means this user is
                        // not added to the list and will not be unblocked later.
                        user.bundle.blocked--;
                    }
                }

                // The fragment still has a live host, so it is in use and the zombie must be kept.
                return true;
            }
        }

        user.checked = true;

        try {
            users.addElement(user);
        } catch (Throwable t) {
            if (FWLog.LVL >= 1) {
                FWLog.instance.error(0L, NLS.fmt("[Packages] Error adding bundle loader {0} the list of users {1}",
                                                                user, users), t);
            }

            return true;
        }

        if (FWLog.LVL >= 4 && FWLog.packages) {
            FWLog.instance.debug(0L, NLS.fmt("users {0}", users), null);
        }

        // Recurse in the same mode, so a blocking dependent anywhere below makes the whole zombie
        // count as used.
        return isUsed(user, users, false, eagerUpdate);
    }

    /**
     * @param unresolved
     * @param exit
     * @param eagerUpdate
     * @return
     */
    private Vector removeFreeZombies(Vector unresolved, boolean exit, boolean eagerUpdate) {
        if (FWLog.LVL >= 4 && FWLog.packages) {
            FWLog.instance.debug(0L, NLS.fmt("checking zombies: {0}", zombies), null);
        }

        //traverse the zombie list and remove the unused ones with their users
        int k = 0;
        // k moves on only when the zombie stays in the list. A removed zombie is taken out of
        // zombies by removeLoader, so the same index then holds the next one.
        while (k < zombies.size()) {
            BundleLoader zombie = (BundleLoader) zombies.elementAt(k);

            if (FWLog.LVL >= 4 && FWLog.packages) {
                FWLog.instance.debug(0L, NLS.fmt("processing {0} checked: {1}",
                                                                zombie,
                                                                String.valueOf(zombie.checked)), null);
            }

            if (zombie.checked) {
                k++;
                continue;
            }

            // For zombies whose fragmentType has bit 4 set: unless resolved is 2 or more they are
            // removed at once. Otherwise, outside exit, they are skipped unmarked and looked at
            // again on the next call.
            if ((zombie.fragmentType & 4) != 0) {
                if (zombie.resolved < 2) {
                    unresolved = removeLoader(zombie, unresolved, exit, false);
                } else {
                    if (!exit) {
                        k++;
                        continue;
                    }
                    //the fragment is detached and its exported packages are removed
                    zombie.fragmentHost = null;
                    ExportedPackageInfo export = null;
                    if (zombie.exportPackages != null) {
                        for (int j = 0; j < zombie.exportPackages.size(); j++) {
                            export = (ExportedPackageInfo) zombie.exportPackages.elementAt(j);
                            // On exit the fragment's packages are taken off the system bundle
                            // loader and no longer point back to the fragment.
                            BundleLoader.SYS_BUNDLE_LOADER.exportPackages.removeElement(export);
                            export.fragmentExporter = null;
                        }
                    }
                }
            }

            zombie.checked = true;

            try {
                users.addElement(zombie);
            } catch (Throwable t) {
                if (FWLog.LVL >= 1) {
                    FWLog.instance.error(0L, NLS.fmt("[Packages] Error adding zombie bundle loader {0} the list of " +
                                                                    "users {1}", zombie, users), t);
                }

                // Resets zombies 0..k, including the current one just marked, and empties users so
                // the next pass starts from an unmarked state.
                uncheck(zombies, k);
                users.removeAllElements();

                break;
            }

            if (!isUsed(zombie, users, exit, eagerUpdate)) {

                if (FWLog.LVL >= 4 && FWLog.packages) {
                    FWLog.instance.debug(0L, "not used, removing", null);
                }

                int i;

                // Not used. Remove
                for (i = 0; i < users.size(); i++) {
                    // Only loaders that are not zombies get restartloader = true; zombies are
                    // being dropped for good.
                    unresolved = removeLoader((BundleLoader) users.elementAt(i), unresolved, exit,
                                              !((BundleLoader) users.elementAt(i)).zombie);
                }
            } else {
                //zombie is used; uncheck the users and keep the zombie
                uncheck(users, users.size() - 1);

                //processed ...
                k++;

                unresolved = addToUnresolved(zombie, unresolved);

                if (FWLog.packages) {
                    FWLog.instance.debug(0L, "used ...", null);
                }
            }

            users.removeAllElements();
        }

        // Zombies that were kept still carry checked = true from this pass. They are reset so the
        // next call examines them again.
        uncheck(zombies, zombies.size() - 1);

        return unresolved;
    }

    protected static Vector addToUnresolved(BundleLoader loader, Vector unresolved) {
        if (loader.resolved == 2 && loader.unresolvedEvent) {
            // The flag is reset so the same bundle is reported only once.
            loader.unresolvedEvent = false;

            if (unresolved == null) {
                unresolved = new Vector(2);
            }

            unresolved.addElement(loader.bundle);
        }

        return unresolved;
    }

    /**
     * @param loaders
     * @param k
     */
    private static void uncheck(Vector loaders, int k) {
        for (int i = 0; i <= k; i++) {
            BundleLoader user = (BundleLoader) loaders.elementAt(i);
            user.checked = false;

            //a loader that is not a zombie is blocked -> unlock the bundle state
            if (!user.zombie) {
                // Zombies are skipped because processUser never blocks a zombie's bundle, and a
                // zombie's bundle field is cleared when it is unloaded.
                user.bundle.unlockState(false);
            }
        }
    }

    /**
     * @param loader
     * @param unresolved
     * @param exit
     * @return
     */
    private Vector removeLoader(BundleLoader loader, Vector unresolved, boolean exit, boolean restartloader) {
        if (FWLog.LVL >= 4 && FWLog.packages) {
            FWLog.instance.debug(0L, NLS.fmt("removing loader {0}", loader), null);
        }

        if (loader.zombie) {
            if (FWLog.LVL >= 4 && FWLog.packages) {
                FWLog.instance.debug(0L, NLS.fmt("removing archive of {0}", loader), null);
            }

            // Marked removed so that processUser and unImportExport stop treating it as a live
            // host of a fragment.
            loader.removed = true;

            // Archives of unresolvable loaders are not queued for deletion and are kept at 747.
            if (!loader.unresolvable) {
                if (ArchiveParser.toRemove == null) {
                    ArchiveParser.toRemove = new Vector(5);
                }

                ArchiveParser.toRemove.addElement(loader.archive);
            }

            //remove loader from zombies list
            zombies.removeElement(loader);
        } else {
            loader.bundle.unlockState(true);
        }

        return unload(loader, unresolved, exit, restartloader);
    }

    /**
     * Removes the exported package from the package table, keeping the other packages with the same name.
     *
     * @param exported
     * @param resetSingleFlags
     */
    void removeExport(ExportedPackageInfo exported, boolean resetSingleFlags) {
        ExportedPackageInfo first = (ExportedPackageInfo) packageTable.remove(exported.name);

        if (first == null) {
            return;
        }

        ExportedPackageInfo tmp = first,  prev = null;

        // The whole chain was taken out of the table at 480, so it is put back only where needed.
        // Example: for chain A->B->C, removing B links A to C and stores A again; removing A
        // stores B as the new head; removing A when it has no successor leaves the name out of the
        // table.
        do {
            if (tmp == exported) {
                if (prev == null) {
                    if (first.next != null) {
                        packageTable.put(exported.name, first.next);
                    }
                } else {
                    prev.next = tmp.next;
                    packageTable.put(exported.name, first);
                }

                //_after_ removing the export, otherwise it will not be removed ...
                exported.next = null;

                break;
            }

            prev = tmp;
            tmp = tmp.next;
        }
        while (tmp != null);

        if (resetSingleFlags) {
            resetSingleFlags(exported);
        }
    }

    /**
     * Remove all exports and imports of this loader.
     *
     * @param loader
     * @param host
     */
    protected void unImportExport(BundleLoader loader, boolean host) {

        // Nothing was wired through this loader, so there are no exports, imports or fragment
        // links to undo.
        if (!loader.importExportDone && loader.attachedFragments == null && loader.requiredBy == null) {
            //no references to any resources exported by/imported from this bundle
            return;
        }

        int expSize = -1;

        if (host && loader.importPackages != null) {
            for (int j = 0; j < loader.importPackages.size(); j++) {
                UnresolvedImportInfo imported = (UnresolvedImportInfo) loader.importPackages.elementAt(j);

                if (imported.wired != null && imported.wired != ExportedPackageInfo.NULL_EXP) {
                    // Empty dependency lists are stored as null rather than as empty vectors,
                    // matching the null checks made before iterating them.
                    if (imported.wired.importers.size() == 1) {
                        imported.wired.importers = null;
                    } else {
                        imported.wired.importers.removeElement(loader);
                    }

                    if (imported.wired.users != null) {
                        imported.wired.users.removeElement(loader);

                        if (imported.wired.users.size() == 0) {
                            imported.wired.users = null;
                        }
                    }
                }

                imported.wired = null;

                if (!loader.zombie && (imported.dyn || imported.required)) {
                    // The index is stepped back after removeElementAt, so the element that moved
                    // into slot j is not skipped.
                    loader.importPackages.removeElementAt(j);

                    j--;

                    continue;
                }

                //the import comes from an attached fragment
                if (imported.fragmentImporter != null) {
                    imported.importer = imported.fragmentImporter;
                    imported.fragmentImporter = imported.importer;
                    imported.wired = null;

                    if (!loader.zombie) {
                        loader.importPackages.removeElementAt(j);

                        j--;

                        continue;
                    }
                }
            }
        }

        //exports have to be removed
        if (loader.exportPackages != null) {

            for (int j = 0; j < loader.exportPackages.size(); j++) {
                ExportedPackageInfo exported = (ExportedPackageInfo) loader.exportPackages.elementAt(j);

                //fragment export processing
                if (exported.fragmentExporter != null && host) {
                    //the export is kept while the fragment is attached to another valid host
                    boolean remove = true;

                    if (!loader.inUninstall && exported.fragmentExporter.hostBundles != null) {
                        for (int i = 0; i < exported.fragmentExporter.hostBundles.size(); i++) {
                            BundleLoader frhost = (BundleLoader) exported.fragmentExporter.hostBundles.elementAt(i);

                            if (frhost.zombie || frhost.removed) {
                                continue;
                            }

                            remove = false;

                            break;
                        }
                    }

                    exported.exporter = exported.fragmentExporter;
                    exported.fragmentExporter = null;

                    // Records the first index to cut from the list; later matches keep the smaller
                    // index.
                    if (expSize == -1) {
                        expSize = j;
                    }

                    // The export leaves this loader's list either way, because expSize is set
                    // above. It stays in the package table while another host that is neither a
                    // zombie nor removed still carries the fragment.
                    if (remove) {
                        removeExport(exported, false);
                    }
                } //export is removed if the bundle is a zombie or the package is re-exported
                else if (loader.zombie || exported.reexported) {
                    removeExport(exported, false);

                    if (exported.reexported && !loader.zombie && expSize == -1) {
                        expSize = j;
                    }
                } //export of a bundle that is not a zombie
                else if (exported.state > 1) {
                    exported.state = 0;

                    //the package is also imported by the bundle itself
                    if (loader.importPackages != null) {
                        for (int i = 0; i < loader.importPackages.size(); i++) {
                            UnresolvedImportInfo imported = (UnresolvedImportInfo) loader.importPackages.elementAt(i);

                            // The bundle imports its own export name, so the export keeps state 2.
                            if (imported.name == exported.name) {
                                exported.state = 2;

                                break;
                            }
                        }
                    }
                }
                else {
                    exported.state = 0;
                }

                resetSingleFlags(exported);
            }

            // The list is cut at the first fragment-provided or re-exported entry, so every entry
            // from that index on is dropped. Example: exports [a, b, fragC, fragD] give expSize 2
            // and keep [a, b]; if the first entry qualifies, the list becomes null.
            if (expSize != -1) {
                if (expSize == 0) {
                    loader.exportPackages = null;
                } else {
                    loader.exportPackages.setSize(expSize);
                }
            }
        }

        if (host && loader.dynImportPackages != null) {
            //dynamic imports; scan downward while the imports come from attached fragments
            int i = loader.dynImportPackages.size();
            for (; i-- > 0; ) {
                UnresolvedImportInfo imported = (UnresolvedImportInfo) loader.dynImportPackages.elementAt(i);

                if (imported.fragmentImporter == null) {
                    break;
                }

                imported.importer = imported.fragmentImporter;
                imported.fragmentImporter = null;
            }

            // The loop stops at the highest index whose import is not fragment-provided, or runs
            // to -1, so ++i is the number of entries to keep. Example: size 5 with the top two
            // from fragments stops at 2 and keeps 3; if all five come from fragments, i becomes 0
            // and the list is nulled.
            if (++i == 0) {
                loader.dynImportPackages = null;
            } else if (i < loader.dynImportPackages.size()) {
                loader.dynImportPackages.setSize(i);
            }
        }

        if (host && loader.requireBundles != null) {
            for (int j = 0; j < loader.requireBundles.size(); j++) {
                RequireBundleInfo requireInfo = (RequireBundleInfo) loader.requireBundles.elementAt(j);

                if (requireInfo.wired != null) {
                    if (requireInfo.wired.requiredBy.size() == 1) {
                        requireInfo.wired.requiredBy = null;
                    } else {
                        requireInfo.wired.requiredBy.removeElement(requireInfo);
                    }

                    requireInfo.wired = null;
                }

                //the requirement comes from an attached fragment
                if (requireInfo.fragmentRequiringBundle != null) {
                    requireInfo.requiringBundle = requireInfo.fragmentRequiringBundle;

                    requireInfo.fragmentRequiringBundle = null;

                    if (!loader.zombie) {
                        loader.requireBundles.removeElementAt(j);

                        j--;
                    }
                }
            }
        }
    }

    static void unload0(BundleLoader loader, boolean restartloader) {
        loader.unload(restartloader);
    }

    /**
     * @param loader
     * @param unresolved
     * @param exit
     * @return
     */
    private Vector unload(BundleLoader loader, Vector unresolved, boolean exit, boolean restartloader) {

        // During exit no unresolved events are collected.
        if (!exit) {
            if (loader.resolved == 2 && (!loader.zombie ||
                    loader.unresolvedEvent)) {
                // Non-zombies are flagged so a later addToUnresolved can report them again.
                // Zombies are cleared so their event is reported at most once.
                loader.unresolvedEvent = !loader.zombie;

                if (unresolved == null) {
                    unresolved = new Vector(3);
                }

                unresolved.addElement(loader.bundle);
            }
        }

        loader.resolved = 0;
        loader.syswire = 0;

        // Fragments are not unloaded themselves; only a zombie fragment has its imports and
        // exports undone, without host-side wiring.
        if (loader.fragmentHost != null) {
            if (loader.zombie) {
                unImportExport(loader, false);
            }

            loader.checked = false;
        } else {
            unImportExport(loader, true);

            if (!exit) {
                unload0(loader, restartloader);
            }
        }

        // A zombie loader will not be resolved again, so its wiring lists and bundle reference are
        // dropped.
        if (loader.zombie) {
            if (!loader.unresolvable) {
                loader.archive = null;
            }

            loader.dynImportPackages = null;
            loader.exportPackages = null;
            loader.importPackages = null;
            loader.requireBundles = null;
            loader.bundle = null;
        }

        if (loader.attachedFragments != null) {//fragment and host are not connected anymore
            for (int i = loader.attachedFragments.size(); i-- > 0; ) {
                BundleLoader temp = (BundleLoader) loader.attachedFragments.elementAt(i);

                // The fragment drops only this host and keeps its other ones; with a single host
                // left, its list becomes null.
                if (temp.hostBundles.size() > 1) {
                    temp.hostBundles.removeElement(loader);
                } else {
                    temp.hostBundles = null;
                }
            }

            loader.attachedFragments = null;
        }

        if (loader.hostBundles != null) {
            for (int i = loader.hostBundles.size(); i-- > 0; ) {
                BundleLoader temp = (BundleLoader) loader.hostBundles.elementAt(i);

                // The host drops only this fragment; its list becomes null when this was the last
                // attached fragment.
                if (temp.attachedFragments.size() > 1) {
                    temp.attachedFragments.removeElement(loader);
                } else {
                    temp.attachedFragments = null;
                }
            }

            loader.hostBundles = null;
        }

        return unresolved;
    }

    /**
     * Collects the dependents of the given bundles: the first vector holds the bundles that are
     * not zombies, the second one the zombie loaders that are not fragments.
     *
     * @param bundles
     * @param addAll
     * @return
     */
    private Vector[] getDependents(Bundle[] bundles, boolean addAll) {
        Vector[] v = new Vector[2];
        v[0] = new Vector(2, 3);
        v[1] = new Vector(2, 3);

        for (int i = 0; i < zombies.size(); i++) {
            BundleLoader zombie = (BundleLoader) zombies.elementAt(i);

            if ((zombie.fragmentType & 4) == 0) {
                for (int j = 0; j < bundles.length; j++) {
                    // Zombies are matched to the requested bundles by bundle id, because an
                    // updated bundle keeps its id while its old loader lingers as a zombie.
                    if (zombie.bundle.bid == bundles[j].getBundleId()) {
                        zombie.checked = true;
                        v[0].addElement(zombie);
                        isUsed(zombie, v[0], true, true);

                        break;
                    }
                }
            }
        }

        if (addAll) {
            for (int i = 0; i < bundles.length; i++) {
                if (bundles[i] != null) {
                    BundleImpl b = (BundleImpl) bundles[i];

                    // Loaders already reached through a zombie's dependents are not added twice.
                    if (!b.loader.checked) {
                        b.loader.checked = true;
                        v[0].addElement(b.loader);
                        isUsed(b.loader, v[0], true, true);
                    }
                }
            }
        }

        //replace the loaders with their bundles; zombies go to the second vector
        int i = 0;
        // Each loader is taken out of slot i. A non-zombie is put back as its bundle within the
        // first i slots, so the front of v[0] holds only bundles; zombies move to v[1] and zombie
        // fragments are dropped.
        while (i < v[0].size()) {
            BundleLoader user = (BundleLoader) v[0].elementAt(i);
            v[0].removeElementAt(i);
            user.checked = false;

            if (user.zombie) {
                if (user.fragmentHost != null) {
                    continue;
                }

                v[1].addElement(user);

                continue;
            }

            BundlesManager.insertBundle(v[0], 0, i, user.bundle);
            i++;
        }

        return v;
    }

    void wireRequired(RequireBundleInfo req, BundleLoader wLoader) {
        BundleLoader loader = req.requiringBundle;
        // Wires the requirement both ways, then lets each export of the required bundle be
        // processed for the requiring bundle.
        req.wired = wLoader;

        if (wLoader.requiredBy == null) {
            wLoader.requiredBy = new Vector(3);
        }

        wLoader.requiredBy.addElement(req);

        if (wLoader.exportPackages != null) {
            for (int i = 0; i < wLoader.exportPackages.size(); i++) {
                ExportedPackageInfo exportPackage = (ExportedPackageInfo) wLoader.exportPackages.elementAt(i);
                processRequiredExport(exportPackage, loader, req);
            }
        }
    }

    /**
     * Removes the wiring of the required bundle, together with the exports from index expInd and the imports
     * from index impInd of the requiring bundle.
     *
     * @param req
     * @param expInd
     * @param impInd
     */
    void unwireRequired(RequireBundleInfo req, int expInd, int impInd) {
        BundleLoader loader = req.requiringBundle;
        BundleLoader wired = req.wired;
        // Read before the exports are truncated below, since it decides whether each removed
        // export is reported through exportRemoved.
        boolean required = loader.requiredBy != null;

        if (loader.exportPackages != null && loader.exportPackages.size() > expInd) {
            int size = loader.exportPackages.size();

            for (int i = expInd; i < size; i++) {
                ExportedPackageInfo exp = (ExportedPackageInfo) loader.exportPackages.elementAt(i);

                if (required) {
                    exportRemoved(exp, exp.exporter);
                }

                removeExport(exp, true);
            }

            // Exports from expInd on were removed from the package table above; the list keeps
            // only the entries before expInd.
            if (expInd == 0) {
                loader.exportPackages = null;
            } else {
                loader.exportPackages.setSize(expInd);
            }
        }

        if (loader.importPackages != null && loader.importPackages.size() > impInd) {
            for (int i = impInd; i < loader.importPackages.size(); i++) {
                UnresolvedImportInfo importPackage = (UnresolvedImportInfo) loader.importPackages.elementAt(i);
                unwire(importPackage.wired, importPackage, true);
            }

            if (impInd == 0) {
                loader.importPackages = null;
            } else {
                loader.importPackages.setSize(impInd);
            }
        }

        // Requires req.wired to be set; it is cleared afterwards so the requirement counts as
        // unwired.
        if (wired.requiredBy.size() == 1) {
            wired.requiredBy = null;
        } else {
            wired.requiredBy.removeElement(req);
        }

        req.wired = null;
    }

    /**
     * @param loader the loader whose permissions are checked
     * @param name package name
     * @param action
     * @param exporter the exporting loader, or null
     * @return
     */
    boolean checkPackagePerm(BundleLoader loader, String name, String action, BundleLoader exporter) {
        boolean res = true;

        // The system bundle loader is never checked. A system bundle passes without a check when
        // all_perms_for_sys is set.
        if (Framework.useSecurity && loader != BundleLoader.SYS_BUNDLE_LOADER) {
            if (loader.bundle.system && Framework.all_perms_for_sys) {
                return true;
            }

            // permCheck is set under SYNCH while the security check runs. On the way out, threads
            // counted in waiting are woken and lockNotified counts each wake-up.
            synchronized (SYNCH) {
                permCheck = true;
            }

            try {
                res = (exporter == null) ? Framework.security.checkPackagePermission(loader.bundle.perms, name, action)
                      :
                      Framework.security.checkPackagePermission(loader.bundle.perms, exporter.bundle, name, action);
            } finally {
                synchronized (SYNCH) {
                    permCheck = false;

                    if (waiting > 0) {
                        lockNotified++;
                        SYNCH.notifyAll();
                    }
                }
            }
        }

        return res;
    }
}
