package com.zalnoren.mbs.impl.framework;

/**
 * Various informatino keeper during resolution.
 * 
 * 
 */
public class ResolveObj {
    /**
     * package import index.
     */
    int prevInd;
    /**
     * previous bundle resolve type.
     */
    int prevResType;
    /**
     * loaders relation info.
     */
    ResolveObj prevResolve;
    /**
     * previous tester loader.
     */
    BundleLoader prevLoader;

    /**
     * Initializes information.
     * 
     * @param prev
     * @param prevResType
     * @param prevInd
     * @param prevResolve
     */
    void init(BundleLoader prev, int prevResType, int prevInd, ResolveObj prevResolve) {
        // One link in a chain of resolve steps, through prevResolve, so a search can return to the
        // previous loader and import index.
        this.prevLoader = prev;
        this.prevResType = prevResType;
        this.prevInd = prevInd;
        this.prevResolve = prevResolve;
    }

    /**
     * removes unneded references to keep memory clean
     */
    void clear() {
        // Only the object references are dropped; the int fields keep their values until the next
        // init.
        this.prevLoader = null;
        this.prevResolve = null;
    }
}
