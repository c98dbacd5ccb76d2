/*
 * Pairs a name with an array of PermissionInfo entries and a counter, used, starting at zero;
 * fields are package-visible.
 */
package com.zalnoren.mbs.impl.framework.module.security;

import org.osgi.service.permissionadmin.PermissionInfo;

/**
 * Named group of permissions.
 *
 */

public final class FunctionalPermissionGroup {
  PermissionInfo[] perms;
  String name;
  int used = 0;

  FunctionalPermissionGroup(final String name, final PermissionInfo[] perms) {
    this.name = name;
    this.perms = perms;
  }
}
