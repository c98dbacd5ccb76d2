package org.osgi.service.permissionadmin;

import com.zalnoren.mbs.framework.security.PAAccess;
import com.zalnoren.mbs.impl.framework.module.security.CPAImplAccess;

/**
 * Package-private, so only code in PermissionInfo's package can create this PAAccess
 * implementation.
 */
class PAAccessImpl implements PAAccess
{

	public PermissionInfo createPermissionInfo(String type, int itype, String name, int iname, String actions, int iactions) 
	{
		// The indexes are not kept: the get methods map the strings back to them.
		return new PermissionInfo(type, name, actions);
	}

	/**
	 * A null permissionInfo throws NullPointerException.
	 */
	public int getIActions(PermissionInfo permissionInfo) 
	{
		return CPAImplAccess.mapCPIString(permissionInfo.getActions(), CPAImplAccess.PERM_PARAM);
	}

	public int getIName(PermissionInfo permissionInfo) 
	{
		return CPAImplAccess.mapCPIString(permissionInfo.getName(), CPAImplAccess.PERM_PARAM);
	}

	public int getIType(PermissionInfo permissionInfo) 
	{
		return CPAImplAccess.mapCPIString(permissionInfo.getType(), CPAImplAccess.PERM_TYPE);
	}

}
