package com.zalnoren.mbs.impl.framework;

import com.zalnoren.mbs.framework.wiring.FrameworkWiringExt;
import com.zalnoren.util.common.ThreadUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.resource.Requirement;
import org.osgi.service.packageadmin.ExportedPackage;

/**
 * The system bundle's framework wiring, worked out by the packages manager as PackageAdmin is: a
 * refresh is queued for a PackageRefresherThread, which tells the given listeners when it is done.
 */
public class FrameworkWiringImpl implements FrameworkWiringExt {
    /**
     * The refresh jobs waiting for the refresher thread, shared by every instance; added to while
     * holding the refresher's lock.
     */
    private static final List<PackageRefreshJob> toRefresh = new ArrayList<PackageRefreshJob>();
    /**
     * One refresher serves every instance. Its lock guards adding to toRefresh and starting
     * refreshThread.
     */
    private static final PackageRefresherThread refresher = new PackageRefresherThread(toRefresh);

    public Bundle getBundle() {
        return Framework.systemBundle;
    }

    /**
     * Null bundles refresh the removal pending ones. The trigger revisions are not read by the
     * refresh, so none are given.
     */
    public void refreshBundles(Collection<Bundle> bundles, FrameworkListener... listeners) {
        if (Framework.useSecurity) {
            Framework.security.checkAdminPermission(Framework.systemBundle, "resolve");
        }
        // Counted as refreshPackages1 does; refreshPackages0 decrements it when the refresh ends.
        if (Framework.osgi_tc_hacks) {
            synchronized (Framework.packages.rp_synch) {
                Framework.packages.rp++;
            }
        }
        synchronized (refresher) {
            // The bundles are copied to an array now, so later changes to the collection do not
            // affect the refresh.
            toRefresh.add(new PackageRefreshJob(toArray(bundles), listeners, null));
            // A refresher thread is started only when none is recorded; the check and the start
            // share the refresher's lock.
            if (Framework.packages.refreshThread == null) {
                Framework.packages.refreshThread = ThreadUtils.createThread(null, refresher, "PackageRefresherThread");
                Framework.packages.refreshThread.start();
            }
        }
    }

    public boolean resolveBundles(Collection<Bundle> bundles) {
        // Null bundles are passed on as null.
        return Framework.packages.resolveBundles(toArray(bundles));
    }

    /**
     * The bundles of the zombie loaders, which a refresh of no given bundles refreshes.
     */
    public Collection<Bundle> getRemovalPendingBundles() {
        // A set, so a bundle with several zombie loaders is listed once.
        Collection<Bundle> pending = new HashSet<Bundle>();
        synchronized (PackagesManager.SYNCH) {
            // The zombie list is read under SYNCH, so it does not change during the loop.
            for (int i = 0; i < Framework.packages.zombies.size(); i++) {
                pending.add(((BundleLoader) Framework.packages.zombies.elementAt(i)).bundle);
            }
        }
        return pending;
    }

    /**
     * The bundles that a refresh of the given ones would stop, the given ones among them.
     */
    public Collection<Bundle> getDependencyClosure(Collection<Bundle> bundles) {
        Collection<Bundle> closure = new HashSet<Bundle>();
        synchronized (PackagesManager.SYNCH) {
            Framework.packages.lockResolve(true, true);
            // getDependents marks a framework restart when a fragment of the system bundle is met;
            // only a refresh may keep that mark.
            boolean restart = Framework.packages.restartfw;
            try {
                // v[0] holds bundles and v[1] holds loaders, whose bundles are added.
                Vector[] v = Framework.packages.getDependents(toArray(bundles), true);
                closure.addAll(v[0]);
                for (int i = 0; i < v[1].size(); i++) {
                    closure.add(((BundleLoader) v[1].elementAt(i)).bundle);
                }
            } finally {
                // Restored in finally, so even a failing getDependents leaves the restart mark as
                // it was.
                Framework.packages.restartfw = restart;
                Framework.packages.unlockReoslve();
            }
        }
        return closure;
    }

    /**
     * The capabilities that the installed bundles, the system bundle among them, declare in the
     * requirement's namespace and that match its filter directive; all of them when it has none.
     */
    public Collection<BundleCapability> findProviders(Requirement requirement) {
        String filter = requirement.getDirectives().get("filter");
        Filter f;
        try {
            f = filter == null ? null : FrameworkUtil.createFilter(filter);
        } catch (InvalidSyntaxException e) {
            // A filter with bad syntax becomes an IllegalArgumentException; only the message is
            // kept.
            throw new IllegalArgumentException(e.getMessage());
        }
        Collection<BundleCapability> found = new ArrayList<BundleCapability>();
        Bundle[] bundles = Framework.bundles.getBundles(true);
        for (int i = 0; i < bundles.length; i++) {
            BundleRevision rev = bundles[i].adapt(BundleRevision.class);
            // Bundles that give no revision are skipped.
            if (rev == null) {
                continue;
            }
            for (BundleCapability cap : rev.getDeclaredCapabilities(requirement.getNamespace())) {
                // Filter.matches(Map) matches the attribute keys case-sensitively.
                if (f == null || f.matches(cap.getAttributes())) {
                    found.add(cap);
                }
            }
        }
        return found;
    }

    /** The exports of the package, as PackageAdmin gives them, as capabilities; null for none. */
    public BundleCapability[] getExportedPackages(String pkg) {
        return capabilities(Framework.packages.getExportedPackages(pkg));
    }

    public BundleCapability getExportedPackage(String pkg) {
        ExportedPackage exp = Framework.packages.getExportedPackage(pkg);
        // The cast assumes the packages manager only gives ExportedPackageInfo; any other type
        // throws ClassCastException.
        return exp == null ? null : BundleLoader.capabilityOf((ExportedPackageInfo) exp);
    }

    public BundleCapability[] getExportedPackages(Bundle exporter) {
        return capabilities(Framework.packages.getExportedPackages(exporter));
    }

    private static BundleCapability[] capabilities(ExportedPackage[] exports) {
        // No exports stay null rather than an empty array.
        if (exports == null) {
            return null;
        }
        BundleCapability[] caps = new BundleCapability[exports.length];
        for (int i = 0; i < exports.length; i++) {
            caps[i] = BundleLoader.capabilityOf((ExportedPackageInfo) exports[i]);
        }
        return caps;
    }

    private static Bundle[] toArray(Collection<Bundle> bundles) {
        return bundles == null ? null : bundles.toArray(new Bundle[bundles.size()]);
    }
}
