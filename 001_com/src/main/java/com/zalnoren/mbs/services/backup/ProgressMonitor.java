package com.zalnoren.mbs.services.backup;

import java.util.Map;

import org.osgi.annotation.versioning.ConsumerType;
import org.osgi.framework.ServiceReference;

/**
 * DataSynchronizer operation progress monitor.
 * 
 * 
 */

@ConsumerType
public interface ProgressMonitor {

	/**
	 * When the ProgressMonitor's method is called no other can be called.
	 * When this method is called all providers in specified array must be started.
	 * Should be called when this operation starts.
	 * @param providers
	 * @param operation
	 */
	void operationStarted(ServiceReference[] providers, int operation);
	
	/**
	 * Should be called when this operation finishes.
	 */
	void operationFinished();

	/**
	 * Specified providers have finished successfully their operation.
	 * @param providers
	 */
	void setFinishedProviders(Map providers);
	
	/**
	 * When this method is called the specified provider must be started.
	 * @param provider
	 */
	void providerStarted(ServiceReference provider);
	
	/**
	 * When this method is called the specified provider must be finished. Note that the BackupStatus param shows the providers finishing status. 
	 * If BackupStatus is not null that means the synchronization with this provider has not been successful.
	 * @param provider
	 * @param result
	 */
	void providerFinished(ServiceReference provider, BackupStatus result);

}
