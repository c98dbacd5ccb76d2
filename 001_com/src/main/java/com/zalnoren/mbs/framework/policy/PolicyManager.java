package com.zalnoren.mbs.framework.policy;

import org.osgi.framework.Bundle;
import org.osgi.service.permissionadmin.PermissionInfo;

/**
 * Groups are fetched and deleted by the name given at creation, not by alias. In
 * createFunctionalGroup the permissions argument comes before the persistent flag, unlike the
 * order of its parameter docs.
 */
public interface PolicyManager {

	
	/**
	 * Creates a functional group with the specified parameters.
	 * 
	 * @param fgName the functional group name
	 * @param fgAlias an alias useful for getting this functional group easier
	 * @param source the owner bundle
	 * @param localeFile the locale file path
	 * @param persistent whether this functional group will be persistent
	 * @param permInfo the permissions of the functional group 
	 */
	public FunctionalGroup createFunctionalGroup(String fgName, String fgAlias, 
			Bundle source, String localeFile, 
			PermissionInfo[] permInfo, boolean persistent);


	/**
     * Get the list of all current defined functional groups
     * 
     * @return the functional groups
     */
    public FunctionalGroup[] listFunctionalGroups();

	/**
	 * Get the functional group by specified name
	 * 
	 * @param name the functional group name
	 * @return functional group
	 */
	public FunctionalGroup getFunctionalGroup(String name);

    /**
     * Delete the functional group specified by name
     * 
     * @param fgName the functional group name
     * @return <code>true</code> if deleted successfully
     */
    public boolean deleteFunctionalGroup(String fgName);
}
