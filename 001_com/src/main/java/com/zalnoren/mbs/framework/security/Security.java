package com.zalnoren.mbs.framework.security;

import com.zalnoren.mbs.framework.storage.Storable;

import java.security.Permission;
import java.security.PermissionCollection;
import java.security.ProtectionDomain;

import org.osgi.framework.AdminPermission;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;

/**
 * Security checks and persistence for the framework; the permission admin objects are untyped here
 * and are cast by the subclass that sets them.
 */
public abstract class Security implements Storable {

  /** The PermissionAdmin service implementation.*/
  public Object permsAdmin = null;
  
  /** The ConditionalPermissionAdmin service implementation.*/
  public Object condPermsAdmin = null;
  
  /** The name of the file for ConditionalPermissionAdmin service persistence.*/
  public static final String PERMS_FILENAME = "perms.st";
  
  /** The type of the condition in ConditionalPermissionInfo.ALL case (see ConditionalPermissionInfoImpl).*/
  public static final int COND_TYPE = 0;
  
  /** The condition's arguments in ConditionalPermissionInfo.ALL case (see ConditionalPermissionInfoImpl).*/
  public static final int COND_PARAM = 1;

  /** The permission's type in ConditionalPermissionInfo.ALL case (see ConditionalPermissionInfoImpl).*/
  public static final int PERM_TYPE = 2;
  
  /** The permission's arguments in ConditionalPermissionInfo.ALL case (see ConditionalPermissionInfoImpl).*/
  public static final int PERM_PARAM = 3;

  /** Initializes this Security instance.*/
  public abstract void init() throws Exception;
  
  /**
   * Checks whether the designated package permission has been granted the requested action.
   */
  public abstract boolean checkPackagePermission(PermissionCollection perms, String action, String fwurl);
    
  /**
   * Checks whether the package permission for the given exporter has been granted the
   * requested action.
   */
  public abstract boolean checkPackagePermission(PermissionCollection perms, Bundle exporter, String action, String pkg);
  
  
  /** The following methods check whether the designated service permissions have been granted.*/
  public abstract boolean checkServicePermissions(PermissionCollection perms, String cls, String action);
  /**
   * The extra object is passed through to the subclass, which decides how it takes part in the
   * check.
   */
  public abstract boolean checkServicePermissions(PermissionCollection perms, String cls, String action, Object man);
  /**
   * These variants take the class names to check from a service reference rather than from a
   * single class name.
   */
  public abstract boolean checkServicePermissions(PermissionCollection perms, ServiceReference ref, String action);
  public abstract boolean checkServicePermissions(PermissionCollection perms, ServiceReference ref, String action, Object man);
  
  /** The following methods check whether the AdminPermission has been granted with the specified arguments.*/
  public abstract void checkAdminPermission(Bundle bundle, String action);
  /**
   * The util object is passed through unchanged to the implementing subclass.
   */
  public abstract void checkAdminPermission(Bundle bundle, String action, Object util);
  /**
   * Unlike checkAdminPermission, this reports the result as a boolean instead of throwing.
   */
  public abstract boolean checkBundlePermission(Bundle bundle, String name, String action);
  
  /** The following methods check whether the designated permissions have been granted.*/
  public abstract boolean checkPermission(Permission perm, PermissionCollection permcol);
  /**
   * The void variant reports a denial by throwing rather than by a return value.
   */
  public abstract void checkPermission(Permission perm, Object man);
  
  /**
   * Returns whether the collection implies all permissions and may throw SecurityException instead
   * of returning false.
   */
  public abstract boolean checkAllPermission(PermissionCollection perms, boolean stackBuiltAllPermissionHolder) throws SecurityException;
  
  /**
   * Same as the two-argument form, with an extra object handed to the subclass.
   */
  public abstract boolean checkAllPermission(PermissionCollection perms, boolean stackBuiltAllPermissionHolder, Object secureObject) throws SecurityException;
  
  /** 
   * Executes the action of the given type with the given parameters inside a privileged block.
   */
  public abstract Object doPrivileged(int type, Object param, Object param1, Object param2, Object param3)throws Exception;  
  /**
   * The overloads differ only in how many arguments the action of the given type receives; callers
   * choose the one matching that type.
   */
  public abstract Object doPrivileged(int type, Object param, Object param1, Object param2, Object param3, Object param4, Object param5)throws Exception;
  /**
   * Any exception thrown by the action reaches the caller, as createURL in BundleLoader relies on.
   */
  public abstract Object doPrivileged(int type, Object param, Object param1, Object param2, Object param3, Object param4, Object param5, Object param6, Object param7, Object param8)throws Exception;
  
  /**
   * Initializes the protection domain of the specified bundle.
   */
  public abstract void initProtectionDomain(Bundle bundle, boolean enforce);
 
  /** 
   * Updates the permissions of a bundle class loader.
   */
  public abstract void updatePermissions(ClassLoader loader, ProtectionDomain pd, boolean startorder);
  
  /** 
   * Clears the given protection domain.
   */
  public abstract void clear(ProtectionDomain pd);

  /**
   * Returns an AdminPermission for the specified bundle and action.
   */
  public abstract AdminPermission getAdminPermission(Bundle bundle, String action);

  /** Removes cached permissions of requested bundle.*/
  public abstract void removeCachedAdminPermissions(long bid);
  
  /**
   * The result is an int derived from the permission string and the array size; the subclass
   * defines the mapping.
   */
  public abstract int mapCPIString(String perm, int arraysize);

  /** Adds the local permissions of the bundle to a granted permissions container.*/
  public abstract void extendLocalPermissions(Bundle b, PermissionCollection perms);

  /** Grants PackagePermission(pkg, action) as implied to the bundle holding the given permissions. */
  public abstract void addImpliedPackagePermission(PermissionCollection perms, String pkg, String action);

  /**
   * Writes the security state; failures surface as exceptions to the caller.
   */
  public abstract void save() throws Exception;
}
