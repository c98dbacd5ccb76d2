/*
 * Hands out a new Ceej resource manager on every call.
 */
package com.zalnoren.mbs.impl.framework.module.resman.ceej;

public class CeejResmanAccess {

    public static CeejResourceManager getResMan() {
        return new CeejResourceManager();
    }
}
