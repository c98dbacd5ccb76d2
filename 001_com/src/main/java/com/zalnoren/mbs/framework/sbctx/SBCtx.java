package com.zalnoren.mbs.framework.sbctx;

import com.zalnoren.mbs.impl.framework.FwImplAccess;

import org.osgi.framework.BundleContext;

/**
 * SBCtx allows access to the system bundle context.
 */
public final class SBCtx {

    /**
     * Return a BundleContext object for the system bundle.
     *
     * @return BundleContext object for the system bundle
     */
    public static BundleContext getSystemBundleContext() {
        // Delegates on every call and keeps no cached context here, so the result is whatever the
        // framework returns at that moment.
        return FwImplAccess.getNullCtx();
    }
}
