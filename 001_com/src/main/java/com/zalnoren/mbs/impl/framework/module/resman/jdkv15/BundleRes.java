/*
 * Pairs a bundle's thread group with the thread limit enforced for it.
 */
package com.zalnoren.mbs.impl.framework.module.resman.jdkv15;

class BundleRes {
    
    ThreadGroup root;
    /**
     * Thread-creation checks compare this against threads counted under root.
     */
    int maxThreads;

    public BundleRes(ThreadGroup root, int maxThreads) {
        this.root = root;
        this.maxThreads = maxThreads;
    }
}
