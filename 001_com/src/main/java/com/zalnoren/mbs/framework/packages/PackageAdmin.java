package com.zalnoren.mbs.framework.packages;

import java.io.IOException;
import java.io.OutputStream;

import org.osgi.framework.Bundle;
import org.osgi.service.packageadmin.ExportedPackage;

/**
 * Extended {@link org.osgi.service.packageadmin.PackageAdmin} interface 
 * to provide methods for retrieving packages data and to provide means for
 * non-strict package resolution.
 */
public interface PackageAdmin extends org.osgi.service.packageadmin.PackageAdmin {

    /**
     * List all packages residing in specified bundle.
     * 
     * @param bundleName the bundle location for which packages are listed
     * @param out the output stream for the printed packages data
     */
    public void getPackage(String bundleName, OutputStream out) throws IOException;
    
    /**
	 * Returns boolean value, whether the passed <code>exportedPackage</code> was  
	 * imported as an optional one from the <code>bundle</code>. 
	 * 
	 * @param exportedPackage the exported package of some bundle
	 * @param bundle the bundle that maybe imports the package as optional
	 * @return <code>true</code> if the <code>exportedPackage</code> was imported 
	 * as optional from the <code>bundle</code>. Otherwise returns 
	 * <code>false</code>.
	 */
    public boolean isOptionalImported(ExportedPackage exportedPackage, Bundle bundle);
	
}
