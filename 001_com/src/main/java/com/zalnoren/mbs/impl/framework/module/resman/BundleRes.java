/*
 * Pairs a root ThreadGroup with a maxThreads count in package-visible, mutable fields.
 */
package com.zalnoren.mbs.impl.framework.module.resman;

final class BundleRes {
    ThreadGroup root;
    int maxThreads;

    public BundleRes(ThreadGroup root, int maxThreads) {
        this.root = root;
        this.maxThreads = maxThreads;
    }
}//BundleRes
