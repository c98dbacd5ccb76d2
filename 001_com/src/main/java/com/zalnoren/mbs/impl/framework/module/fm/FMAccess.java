/*
 * Keeps one static reference per fault manager kind, set by runtime type in setFM; a manager of
 * any other type is ignored.
 */
package com.zalnoren.mbs.impl.framework.module.fm;

import com.zalnoren.mbs.framework.fm.FaultManager;

public class FMAccess {

    static FaultManagerImpl def_fm;
    static MBSAFaultManagerImpl mbsa_fm;
    
    public static void setFM( FaultManager fm ){
        if( fm instanceof FaultManagerImpl ) def_fm = (FaultManagerImpl) fm;
        else
        if( fm instanceof MBSAFaultManagerImpl ) mbsa_fm = (MBSAFaultManagerImpl) fm;
    }
    
    /**
     * Closes only the default manager, then clears both references.
     */
    static public void close() {
		if (def_fm != null) def_fm.close();
		def_fm = null;
		mbsa_fm = null;
    }
}
