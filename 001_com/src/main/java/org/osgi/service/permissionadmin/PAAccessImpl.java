package org.osgi.service.permissionadmin;

import com.zalnoren.mbs.framework.security.PAAccess;

/**
 * Package-private, so only code in PermissionInfo's package can create this PAAccess
 * implementation.
 */
class PAAccessImpl implements PAAccess
{

	public PermissionInfo createPermissionInfo(String type, int itype, String name, int iname, String actions, int iactions) 
	{
		return new PermissionInfo(type, itype, name, iname, actions, iactions);
	}

	/**
	 * Reads the field directly, so a null permissionInfo throws NullPointerException.
	 */
	public int getIActions(PermissionInfo permissionInfo) 
	{
		return permissionInfo.iactions;
	}

	public int getIName(PermissionInfo permissionInfo) 
	{
		return permissionInfo.iname;
	}

	public int getIType(PermissionInfo permissionInfo) 
	{
		return permissionInfo.itype;
	}

}
