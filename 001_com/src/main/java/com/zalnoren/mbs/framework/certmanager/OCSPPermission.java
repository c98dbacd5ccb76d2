/*
 * Permission named by a single string, with shared instances for the names start and cancel; name
 * matching follows BasicPermission.
 */
package com.zalnoren.mbs.framework.certmanager;

import java.security.BasicPermission;

public class OCSPPermission extends BasicPermission {
	public static OCSPPermission PERMISSION_START = new OCSPPermission("start");
	public static OCSPPermission PERMISSION_CANCEL = new OCSPPermission("cancel");
	
	public OCSPPermission(String name) {
		super(name);
	}

	public OCSPPermission(String name, String actions) {
		super(name, actions);
	}
}
