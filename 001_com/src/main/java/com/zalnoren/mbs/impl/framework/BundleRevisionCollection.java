/*
 * Keeps the revisions of one bundle in a stack, with the newest at index 0. The constructor seeds
 * it with the bundle's current revision when the bundle is a BundleImpl. addRevision first marks
 * each held revision's wiring as not current, or disables it, and then puts the new revision at
 * the front. getRevisions returns a copy of the stack. If the stack is empty, it falls back to the
 * revision adapted from the bundle. The BundleRevision Class object is looked up lazily and cached
 * in a static field shared by all instances.
 */
package com.zalnoren.mbs.impl.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.BundleRevisions;

public final class BundleRevisionCollection implements BundleRevisions {
    private Bundle bundle;
    Stack<BundleRevision> allRevs;

    /**
     * Filled on first use by either lookup below and then reused; classForName turns a missing
     * class into a NoClassDefFoundError.
     */
    static Class bundleRevisionClass;

    BundleRevisionCollection(Bundle bundle) {
        this.bundle = bundle;

        allRevs = new Stack<BundleRevision>();

        BundleRevision rev = null;
        if (bundle instanceof BundleImpl) {
            rev = (BundleRevision) ((BundleImpl)bundle).adapt((bundleRevisionClass == null
                                              ? bundleRevisionClass = classForName("org.osgi.framework.wiring.BundleRevision")
                                              : bundleRevisionClass), false);
        }
        if (rev != null) {
            allRevs.push(rev);
        }
    }

    public Bundle getBundle() {
        return bundle;
    }

    /**
     * Defaults to disabling superseded wirings that have no attached fragments.
     */
    public void addRevision(BundleRevision bRev) {
        addRevision(bRev, true);
    }

    public void addRevision(BundleRevision bRev, boolean disable) {
        Vector<BundleLoader> fragments;
        boolean hasFragments;
        for (BundleRevision rev : allRevs) {
            fragments = ((BundleLoader)rev).attachedFragments;
            hasFragments = fragments != null && !fragments.isEmpty();
            if (rev != null) {
                BundleWiringImpl bw = (BundleWiringImpl)rev.getWiring();
                if (bw != null) {
                    // A revision with fragments attached keeps its wiring enabled and is only
                    // flagged not current. For example, with disable=true and no fragments, the
                    // wiring is disabled.
                    if (!hasFragments && disable) {
                        bw.disable();
                    } else {
                        bw.setCurrent(false);
                    }
                }
            }
        }

        // Inserted at index 0 rather than pushed, so the newest revision comes first in
        // getRevisions.
        allRevs.insertElementAt(bRev, 0);

    }

    void removeLoader(BundleLoader loader) {
        allRevs.remove(loader);
    }

    public List<BundleRevision> getRevisions() {
        // A copy, so callers cannot change the stack held here.
        List<BundleRevision> revs = new ArrayList<BundleRevision>(allRevs);
        if (revs.isEmpty()) {
            revs.add((BundleRevision) bundle.adapt(bundleRevisionClass == null
                                              ? bundleRevisionClass = classForName("org.osgi.framework.wiring.BundleRevision")
                                              : bundleRevisionClass));
        }
        return revs;
    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Rethrown as an Error that keeps the original exception as its cause, so callers need
            // no checked-exception handling.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
