/*
 * Declares backup and restore entry points that write all data to an output stream or read it back
 * from an input stream, optionally limited to named providers, and report each provider's outcome
 * in one MultiBackupStatus.
 */
package com.zalnoren.mbs.services.backup;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public interface BackupAdmin {

	                  
	public MultiBackupStatus backup(OutputStream out, boolean closeStream) throws BackupAdminException;

                      
	public MultiBackupStatus backup(List providerNames, OutputStream out, boolean closeStream) throws BackupAdminException;

                      
	public MultiBackupStatus restore(InputStream in, boolean closeStream) throws BackupAdminException;

                      
	public MultiBackupStatus restore(List providerNames, InputStream in, boolean closeStream) throws BackupAdminException;

}
