/*
 * Builds a permission that implies any FilePermission except those reaching a registered path or
 * anything beneath it. Each path maps, in a table keyed by the path exactly as given, to two
 * all-action FilePermissions: one for the path itself and one for everything below it. implies
 * scans every stored pair and returns false as soon as either member implies the request. The
 * constructor and update add paths, and removeExclusivePermissionFor drops one.
 */
package com.zalnoren.mbs.impl.framework.module.security;

import java.io.File;
import java.io.FilePermission;
import java.security.Permission;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Permission implying every FilePermission not covered by the exclusive paths.
 *
 */

public final class ExclusiveFilePermission extends java.security.Permission {
  private static final String ALL_ACTIONS = "read,write,execute,delete";
  private Hashtable permissions = new Hashtable();

  public ExclusiveFilePermission(final String[] allPaths) {
    // The first path becomes the permission name, so an empty array fails here with
    // ArrayIndexOutOfBoundsException.
    super(allPaths[0]);
    int i = 0;
    for (int len = allPaths.length; i < len; i++) {
      addPath(allPaths[i]);
    }
  }

  public final int hashCode() {
    // The hash uses the first path's entry while it is still in the table; once it has been
    // removed with removeExclusivePermissionFor, the name's hash is used instead.
    FilePermission[] filePerms = (FilePermission[])permissions.get(getName());
    if (filePerms == null) {
      return getName().hashCode();
    }
    return filePerms[0].hashCode();
  }

  public void update(final String[] allPaths) {
    int i = 0;
    for (int len = allPaths.length; i < len; i++) {
      addPath(allPaths[i]);
    }
  }

  public void removeExclusivePermissionFor(final String path) {
    permissions.remove(path);
  }

  public final boolean equals(final Object object) {
    boolean res = true;
    if (!(object instanceof ExclusiveFilePermission)) {
      res = false;
    } else {
      // Only the path tables are compared, so two instances with different names but the same
      // paths are equal.
      res = permissions.equals(((ExclusiveFilePermission)object).permissions);
    }
    return res;
  }

  public String getActions() {
    return ALL_ACTIONS;
  }

  public final boolean implies(final Permission permission) {
    if (!(permission instanceof FilePermission)) {
      return false;
    }
    // With no stored paths, every FilePermission is implied.
    boolean res = true;
    Enumeration permissionArrays = permissions.elements();
    int i;
    int len;
    FilePermission[] perms;
    while (permissionArrays.hasMoreElements()) {
      perms = (FilePermission[])permissionArrays.nextElement();
      i = 0;
      for (len = perms.length; i < len; i++) {
        if (perms[i].implies(permission)) {
          res = false;
          return res;
        }
      }
    }
    return res;
  }

  private void addPath(final String path) {
    // With '/' as separator, "/data/" becomes "/data", giving "/data" and "/data/-", the latter
    // covering all files recursively below.
    String fixedPath = (path.endsWith(File.separator)) ? path.substring(0, path.length() - 1) : path;
    // The key is the unmodified path, so "/data/" and "/data" are stored as separate entries with
    // identical permissions, while a repeat of either is skipped.
    if (!permissions.containsKey(path)) {
      FilePermission perm = new FilePermission(fixedPath, ALL_ACTIONS);
      FilePermission perm1 = new FilePermission(fixedPath + File.separatorChar + '-', ALL_ACTIONS);
      permissions.put(path, new FilePermission[] {
              perm, perm1 });
    }
  }
}
