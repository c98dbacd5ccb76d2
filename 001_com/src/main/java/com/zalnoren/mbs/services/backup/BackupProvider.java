/*
 * Contract for one data source: writes its data to a stream, restores it given a data version, and
 * reports its current version.
 */
package com.zalnoren.mbs.services.backup;

import java.io.InputStream;
import java.io.OutputStream;

public interface BackupProvider {

                
	public void backup(OutputStream out) throws Exception;

                
	public boolean restore(InputStream in, String dataVersion) throws Exception;

                
	public String getDataVersion();

}
