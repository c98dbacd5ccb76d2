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
		// A '*' at any index, including 0, is counted.
		this.hasStar = objectClass.indexOf('*') >= 0;
	}

	boolean matches(String objc) {
		// With hasStar the symbolic-name pattern matcher decides; otherwise the match is by plain
		// equality.
		return hasStar ? Util.matchesSymbolicNamePattern(objectClass, 0, objc, 0) : objectClass.equals(objc);
	}
}
