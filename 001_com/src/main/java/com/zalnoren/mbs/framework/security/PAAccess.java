package com.zalnoren.mbs.framework.security;

import org.osgi.service.permissionadmin.PermissionInfo;

/**
 * Access to permission info with parameter indexes.
 *
 */
public interface PAAccess {

    /**
     * Create Info for Permission with parameter names
     *
     * @param type
     *            the permission type
     * @param typeParam
     *            the type param
     * @param name
     *            the name
     * @param nameParam
     *            the name param
     * @param actions
     *            the permission actions
     * @param actionParam
     *            the actions param
     * @return created permission info by parameters
     */
    public PermissionInfo createPermissionInfo(String type, int typeParam, String name, int nameParam, String actions,
                                               int actionParam);

    /**
     * Returns i Type for PermissionInfo info parameter.
     *
     * @param info
     *            permission info
     * @return i Type for PermissionInfo info parameter
     */
    public int getIType(PermissionInfo info);

    /**
     * Returns i Name for PermissionInfo info parameter.
     *
     * @param info
     *            permission info
     * @return i Name for PermissionInfo info parameter
     */
    public int getIName(PermissionInfo info);

    /**
     * Returns actions with variables for PermissionInfo info parameter.
     *
     * @param info
     *            permission info
     * @return actions with variables for PermissionInfo info parameter
     */
    public int getIActions(PermissionInfo info);
}
