package com.zalnoren.mbs.impl.framework;

/**
 * Helper class bearing objectClass filter string.
 * Supports matching in symbolic name pattern matching principal for security check.
 */
class ServicePermissionExtCheckCriteria {
	private String objectClass;
	private boolean hasStar;
	
	ServicePermissionExtCheckCriteria(String objectClass) {
		this.objectClass = objectClass;
		// A '*' at index 0 is not counted, because the check is > 0 rather than >= 0.
		this.hasStar = objectClass.indexOf('*') > 0;
	}

	boolean matches(String objc) {
		// With hasStar the match is by plain equality; otherwise the symbolic-name pattern matcher
		// decides.
		return hasStar ? objectClass.equals(objc) : Util.matchesSymbolicNamePattern(objectClass, 0, objc, 0);
	}
}
