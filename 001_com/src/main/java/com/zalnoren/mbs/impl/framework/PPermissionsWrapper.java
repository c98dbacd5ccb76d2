/*
 * A PermissionCollection that forwards calls to a target set later through init. Until a target is
 * set, add is ignored, elements returns null and implies grants every permission.
 */
package com.zalnoren.mbs.impl.framework;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Enumeration;

final class PPermissionsWrapper extends PermissionCollection {

  public PermissionCollection ppermissions;

  public void init(PermissionCollection ppermissions) {
    this.ppermissions = ppermissions;
  }

  public void add(Permission permission) {
    if(ppermissions==null) 
    	return;
    ppermissions.add(permission);
  }

  public Enumeration elements() {
    if(ppermissions==null) 
    	return null;
    return ppermissions.elements();
  }

  public boolean implies(Permission permission) 
  {
    if(ppermissions==null) return true;
    return ppermissions.implies(permission);
  }
  
}
