/*
 * Builds a bundle's permissions from three sources. Implied permissions are an admin permission on
 * the bundle's own id, file permissions, and the property-defined permissions. Local permissions
 * are parsed line by line from the bundle's permissions.perm entry. Default permissions come from
 * the permission admin. Each permission is created reflectively through a public constructor
 * taking a String name and String actions, run through doPrivileged.
 */
package com.zalnoren.mbs.impl.framework.module.security;

import com.zalnoren.mbs.impl.framework.BundleImpl;
import com.zalnoren.mbs.impl.framework.FWLog;
import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.mbs.impl.framework.FwImplAccess;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilePermission;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;

import org.osgi.framework.AdminPermission;
import org.osgi.service.permissionadmin.PermissionInfo;

/**
 * A final class contains utility methods for permission handling.
 */
final class Utils {
	/**
	 * Actions of the AdminPermission that a bundle receives over itself.
	 */
	private static final String RES_CLASS_META_CTX = "class,metadata,resource,context";
	
	/**
	 * Permission actions given to the system roots.
	 */
	static final String ALL_ACTIONS = "read,write,execute,delete"; //$NON-NLS-1$
	
	private static Class[] constructorArgs;
	
	static Class stringClass;

	/**
	 * A null bundle gives the filter "(id=0)". For a system bundle, each root gets two file
	 * permissions: the root itself and root plus separator plus "-". For example, "/data" yields
	 * "/data" and "/data/-" on Unix. Other bundles get read, write and delete on each non-null
	 * path from their file permission list.
	 */
	static Permissions getImpliedPermissions(BundleImpl bundle, boolean system, String[] roots) {
		Permissions permissions = new Permissions();
		permissions.add(new AdminPermission("(id=" + (bundle == null ? 0 : bundle.getBundleId()) + ")", RES_CLASS_META_CTX));
		if (system) {
			if (roots != null) {
				for (int i = 0; i < roots.length; i++) {
					permissions.add(new FilePermission(roots[i], ALL_ACTIONS));
					permissions.add(new FilePermission(new StringBuffer().append(roots[i]).append(File.separatorChar).append("-").toString(), ALL_ACTIONS)); //$NON-NLS-1$
				}
			}
		} else {
			if (FwImplAccess.getFperms(bundle) != null) {
				for (int t = 0; t < FwImplAccess.getFperms(bundle).length; t++)
					if (FwImplAccess.getFperms(bundle)[t] != null)
						permissions.add(new FilePermission(FwImplAccess.getFperms(bundle)[t], "read,write,delete")); //$NON-NLS-1$
			}
		}
		for (int i = 0; i < PermissionAdminImpl.propPerms.length; i++) {
			permissions.add(PermissionAdminImpl.propPerms[i]);
		}
		return permissions;
	}
	
	static PPermissionCollection getLocalPermissions(BundleImpl bundle) {
		// Returns null when the bundle has no such entry or reading it fails with an IOException.
		InputStream is = FwImplAccess.getEntryFA(bundle, "OSGI-INF/permissions.perm"); //$NON-NLS-1$
		BufferedReader dis = null;
		if (is != null) {				
			try {
				try {
					PPermissionCollection permissions = new PPermissionCollection(FwImplAccess.getLocation(bundle));
					dis = new BufferedReader(new InputStreamReader(is));
					String line;
					while ((line = dis.readLine()) != null) {
						line = line.trim();
						// Lines are trimmed first. Empty lines and lines starting with "#" or "//"
						// are skipped, and each other line is parsed as an encoded PermissionInfo.
						if (!line.startsWith("#") && !line.startsWith("//") && line.length() != 0) { //$NON-NLS-1$ //$NON-NLS-2$ 
							try {
								PermissionInfo pi = new PermissionInfo(line);
								createPermission(permissions, pi, bundle);
							} catch (Exception e) {
								if (FWLog.LVL >= 1)
									FWLog.instance.error(0L, "Error occurred while creating permissions!", e); //$NON-NLS-1$
							}
						}
					}
					// A collection is returned even if no line produced a permission.
					return permissions;
				} catch (IOException e) {
					if (FWLog.LVL >= 1)
						FWLog.instance.error(0L, "Error occurred while reading local permissions!", e); //$NON-NLS-1$
				}
			} finally {
				// Both the reader and the stream are closed, and an IOException on closing is
				// ignored.
				try {
					dis.close();
					is.close();
				} catch (IOException ignore) {}
			}
		}
		return null;
	}

	static PermissionCollection getDefaultPermissions() {
		return ((PermissionAdminImpl) Framework.security.permsAdmin).getDefaultPermissionCollection();
	}
	
	/**
	 * Nothing is added when no permission could be built from the info.
	 */
	static void createPermission(PPermissionCollection permissions, PermissionInfo info, BundleImpl bundle) {
		Permission p = PermissionAdminImpl.getPermission(permissions, info, bundle);
		if (p != null) {
			permissions.add(p);
		}
	}
	
	/**
	 * Works only when clazz's name equals the info's type; otherwise it returns null. Any failure
	 * to find or call the constructor is logged and also gives null.
	 */
	static Permission resolve(PermissionInfo pInfo, Class clazz) {
		if (clazz.getName().equals(pInfo.getType())) {
			try {
				// The constructor parameter types are built once and shared by all later calls.
				if (constructorArgs == null) {
					Class string = stringClass == null ? (stringClass = class$("java.lang.String")) : stringClass; //$NON-NLS-1$
					constructorArgs = new Class[]{string, string};
				}
				Constructor constructor = clazz.getConstructor(constructorArgs);
				// A fresh argument array is built for each call.
				Object[] args = new Object[2];
				args[0] = pInfo.getName();
				args[1] = pInfo.getActions();
				Permission permission = (Permission) Framework.security.doPrivileged(32, constructor, args, null, null);
				return permission;
			} catch (Exception e) {
				if (FWLog.LVL >= 1)
					FWLog.instance.error(0L, "Error occurred while resolving permission!", e); //$NON-NLS-1$
			}
		}
		return null;
	}
	
	static Class class$(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
}
