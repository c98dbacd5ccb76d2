package com.zalnoren.mbs.impl.framework.module.security;

import com.zalnoren.mbs.services.condpermadmin.AggregatingPermissionCollection;

import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.List;

/*
 	This handler must hold the PermissionCollections that are aggregators
 	and set the postponed permission check state to all these objects at the 
 	permission check end.
 */
public class PermissionCheckStateHandler {
	
	/**
	 * Starts positive; only setPermissionCheckState changes it.
	 */
	private boolean permissionCheckState = true;
	private List aggregatingPermissionCollections = new ArrayList();
	
	public boolean isPermissionCheckStatePositive() {
		return permissionCheckState;
	}
	
	public void setPermissionCheckState(boolean permissionCheckState) {
		this.permissionCheckState = permissionCheckState;
	}
	
	/**
	 * Adds the collection to the check state handler if it is AggregatingPermissionCollection.
	 * @param pc - the collection to be added
	 */
	public void addPermissionCollection(PermissionCollection pc) {
		// Other collection types are dropped, so the list only ever holds aggregating collections.
		if (!(pc instanceof AggregatingPermissionCollection)) {
			return;
		}
		// Duplicates are skipped so each collection gets one permissionCheckEnd call per pass.
		if (aggregatingPermissionCollections.contains(pc)) {
			return; // already added - do nothing
		}
		aggregatingPermissionCollections.add(pc);
	}
	
	/**
	 * Signals the end of a permission check to all aggregating collections.
	 */
	public void permissionCheckEnd(boolean returnFlag) {
		// The cast cannot fail because addPermissionCollection admits only
		// AggregatingPermissionCollection instances.
		for (int i=0; i<aggregatingPermissionCollections.size(); i++) {
			((AggregatingPermissionCollection)aggregatingPermissionCollections.get(i)).permissionCheckEnd(returnFlag);
		}
	}

	
}
