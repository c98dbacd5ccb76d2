/*
 * Permission collection whose implies answer comes from an ordered list of allow-flag and
 * collection pairs.
 */
package com.zalnoren.mbs.impl.framework.module.security;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.Enumeration;

class ACCPerms extends PermissionCollection {
	/**
	 * Alternating entries: a Boolean allow flag followed by its PermissionCollection.
	 */
	ArrayList	permsList	= null;

	public void add(Permission p) {
		// not used
	}

	public Enumeration elements() {
		// not used
		return null;
	}

	public boolean implies(Permission p) {
		if (permsList != null)
			for (int i = 0; i < permsList.size(); i++) {
				// The index advances twice per pass, so each pair is read once. The first
				// collection that implies p decides the result, and no match or a null list
				// denies.
				Boolean allow = (Boolean) permsList.get(i++);
				PermissionCollection pc = (PermissionCollection) permsList.get(i);
				if (pc.implies(p))
					return allow.booleanValue();
			}
		return false;
	}
}
