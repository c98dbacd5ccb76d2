/*
 * Implements the OSGi Permission Admin service. It keeps per-location and default PermissionInfo
 * arrays in PermissionAdminData objects and persists them in storage properties table 4, as
 * "$"-joined strings under byte keys. The constructor loads stored entries into the base data.
 * Each public method marks the calling thread, then either hands the work to
 * Framework.security.doPrivileged with an operation code or calls the matching method whose name
 * ends in 0. During a transaction, setters only record changes, and TransactionResourceImpl later
 * replays them on commit or drops them on rollback. getPermission turns each PermissionInfo into a
 * live Permission by reflection, resolving relative FilePermission paths against the bundle's data
 * area.
 */
package com.zalnoren.mbs.impl.framework.module.security;

import com.zalnoren.mbs.impl.framework.BundleImpl;
import com.zalnoren.mbs.impl.framework.BundlesManager;
import com.zalnoren.mbs.impl.framework.FWLog;
import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.mbs.impl.framework.FwImplAccess;
import com.zalnoren.mbs.impl.framework.PrivThManagerImpl;
import com.zalnoren.mbs.services.transaction.TransactionContext;
import com.zalnoren.mbs.services.transaction.TransactionResource;
import com.zalnoren.util.hash.Key;
import com.zalnoren.util.hash.XProperties;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.PropertyPermission;
import java.util.StringTokenizer;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkEvent;
import org.osgi.service.packageadmin.ExportedPackage;
import org.osgi.service.permissionadmin.PermissionAdmin;
import org.osgi.service.permissionadmin.PermissionInfo;

/**
 * <code>PermissionAdminImpl</code> is a manager's class that provides
 * implementation of the PermissionAdmin interface. The Permission Admin
 * Service offers methods to set and get assigned permissions to a bundle
 * identified by the bundle's location.
 */
public final class PermissionAdminImpl implements PermissionAdmin {
	/**
	 * A single AllPermission entry. setDefaultPermissions0 installs it as defaultPerms when it is
	 * given null, but leaves setDefaultPermissions false, so the getter still reports null and
	 * nothing is persisted.
	 */
	static final PermissionInfo[] allPerms = new PermissionInfo[]{new PermissionInfo(
			"java.security.AllPermission", "", "")};
	/**
	 * Set to false only while transformPermissions loads stored entries. setPermissions0 writes to
	 * storage only while this is true.
	 */
	protected boolean save = true;
	/**
	 * The base data that holds committed state. getPermissions0 falls back to it when the
	 * transaction data has no entry for a location.
	 */
	PermissionAdminData data = PermissionAdminData.base;
	/**
	 * Storage table 4, assigned in transformPermissions. savePerms synchronizes on it, so the
	 * constructor must load it before any save can happen.
	 */
	XProperties props = null;
	/**
	 * Prefix of every per-location storage key. getKey prepends it to the location bytes, and
	 * transformPermissions strips it off again; both use the platform default charset.
	 */
	private final byte[] permbytes = "PERMISSIONS$".getBytes();
    /**
     * Storage key for the default permissions. It starts with "D", not with the per-location
     * prefix, so transformPermissions never mistakes it for a location key.
     */
    static final Key DEFAULT_PERMISSIONS = new Key("DEFAULT_PERMISSIONS$",
            "DEFAULT_PERMISSIONS$".getBytes());
    
    /**
     * Transaction resource whose commit and rollback either apply or discard the changes recorded
     * in the transaction's PermissionAdminData.
     */
    TransactionResource trResImpl = new TransactionResourceImpl();

	/**
	 * Construct a PermissionAdminImpl object.
	 */
	PermissionAdminImpl() {
		// Loading must run here, because it also assigns props, which every later savePerms call
		// locks and writes.
		transformPermissions();
	}

	/**
	 * A resource implementation for Permission admin.
	 */
	class TransactionResourceImpl implements TransactionResource {
		/**
		 * Nothing is checked ahead of time; all the work happens in commit.
		 */
		public void prepare(TransactionContext ctx) {
		}

		public void commit(TransactionContext ctx) {
			// Without recorded data for this context there is nothing to apply.
			if (!PermissionAdminData.hasTransaction(ctx)) {
				return;
			}
			PermissionAdminData pData = PermissionAdminData.getData();
			synchronized (pData) {
				// Runs before the replay below. setPermissions0 persists and applies a change only
				// when the data object's inCommit flag is set.
				pData.commit();
				// setDefaultPermissions0 sets this flag instead of saving when it runs inside a
				// transaction. The save happens here, and a null value removes the stored key.
				if (pData.defaultPermissionsChanged) {
					savePerms(DEFAULT_PERMISSIONS,
							pData.setDefaultPermissions ? pData.defaultPerms
									: null);
					if (FWLog.LVL >= 4
							&& (FWLog.securityFull || FWLog.securityIntermediate)) {
						FWLog.instance
								.debug(
										0L,
										NLS
												.fmt(
														"[Permission Admin Service] Changing default permissions: {0} from transaction ",
														PermissionAdminImpl
																.toString(pData.defaultPerms)),
										null);
					}
				}

				// Each recorded location is replayed through the public setPermissions, so the
				// permission check, the System Bundle rule and the privileged dispatch all apply
				// again.
				if (pData.permissions.size() > 0) {
					for (Enumeration e = pData.permissions.keys(); e
							.hasMoreElements();) {
						BundleImpl b;
						String location = (String) e.nextElement();
						PermissionInfo[] perms = (PermissionInfo[]) pData.permissions
								.get(location);
						setPermissions(location, perms);

						// Bit 8 marks a pending permission change on the bundle. The bundle's
						// transaction context is released only once no other pending action bits
						// remain.
						b = (BundleImpl) Framework.bundles.getBundle(location);
						if (b != null) {
							FwImplAccess.lowerTransactionFlag(b, 8);
							if (FwImplAccess.getTransactionActions(b) == 0) {
								FwImplAccess.setTrCtx(b, null);
							}
						}
					}
				}
				// Discards the transaction data once every recorded entry has been applied.
				PermissionAdminData.removeData(ctx);
			}
		}

		/**
		 * Each pending location's bundle gets flag 8 cleared and its transaction context
		 * released. The transaction data is then discarded without applying anything.
		 */
		public void rollback(TransactionContext ctx) {
			PermissionAdminData pData = PermissionAdminData.getData();
			synchronized (pData) {
				if (pData.permissions.size() > 0) {
					for (Enumeration e = pData.permissions.keys(); e
							.hasMoreElements();) {
						BundleImpl b;
						String location = (String) e.nextElement();
						b = (BundleImpl) Framework.bundles.getBundle(location);
						if (b != null) {
							FwImplAccess.lowerTransactionFlag(b, 8);
							if (FwImplAccess.getTransactionActions(b) == 0) {
								FwImplAccess.setTrCtx(b, null);
							}
						}
					}
				}
			}
			// Unlike commit, the data is removed outside the synchronized block, and no
			// hasTransaction check is made first.
			PermissionAdminData.removeData(ctx);
		}
	}

	/**
	 * Gets the default permissions.
	 * 
	 * @return array of PermissionInfo objects.
	 */
	public PermissionInfo[] getDefaultPermissions() {
		// markCurrent0 and unmark0 form a pair; the finally block unmarks only when marking
		// actually returned a thread.
		Thread current = PrivThManagerImpl.markCurrent0();
		try {
			// On the privileged path, operation code 53 is used. Any exception is logged at level
			// 2 or higher and turned into null, which callers cannot tell apart from "no defaults
			// set".
			if (Framework.useDoPrivileged) {
				try {
					return (PermissionInfo[]) Framework.security
							.doPrivileged(53, null, null, null, null);
				} catch (Exception e) {
					if (FWLog.LVL >= 2) {
						FWLog.instance.warning(0L, NLS.fmt(
								"Error occurred: {0}", e.getMessage()), e);
					}
					return null;
				}
			}
			return getDefaultPermissions0();
		} finally {
			if (current != null) {
				PrivThManagerImpl.unmark0(current);
			}
		}
	}
	
	/**
	 * Returns a clone, so callers cannot change the stored array. Returns null when defaults were
	 * never set, or were set to null, even though defaultPerms then holds allPerms.
	 */
	protected PermissionInfo[] getDefaultPermissions0() {
	    PermissionAdminData dt;    
	    dt = data;
        dt = PermissionAdminData.getData();
        return (dt.setDefaultPermissions ? dt.defaultPerms
                .clone() : null);
	}

	/**
	 * Gets the permissions for the locations passed.
	 * 
	 * @param location
	 *            String the name of the bundle location.
	 * @return array of PermissionInfo objects.
	 */
	public PermissionInfo[] getPermissions(String location) {
		Thread current = PrivThManagerImpl.markCurrent0();
		try {
			if (Framework.useDoPrivileged) {
				try {
					return (PermissionInfo[]) Framework.security
							.doPrivileged(56, location, null, null, null);
				} catch (Exception e) {
					if (FWLog.LVL >= 2) {
						FWLog.instance.warning(0L, NLS.fmt(
								"Error occurred: {0}", e.getMessage()), e);
					}
					return null;
				}
			}
			return getPermissions0(location);
		} finally {
			if (current != null) {
				PrivThManagerImpl.unmark0(current);
			}
		}
	}
	
	/**
	 * Looks in the transaction data first and then in the base data. Example: a location set
	 * inside an open transaction returns its pending value, not the committed one.
	 */
	protected PermissionInfo[] getPermissions0(String location) {
	    PermissionInfo[] result = null;
	    PermissionAdminData tData = PermissionAdminData
                .getData();
	    synchronized (tData) {
            result = (PermissionInfo[]) tData.permissions
                    .get(location);
        }
	    if (result == null) {
	        result = (PermissionInfo[]) data.permissions
                    .get(location);
	    }
	    return result;
	}

	/**
	 * Gets all locations that have permissions assigned.
	 * 
	 * @return array of bundle locations, or null if there are none.
	 */
	public String[] getLocations() {
		Thread current = PrivThManagerImpl.markCurrent0();
		try {
			if (Framework.useDoPrivileged) {
				try {
					return (String[]) Framework.security
							.doPrivileged(54, null, null, null, null);
				} catch (Exception e) {
					if (FWLog.LVL >= 2) {
						FWLog.instance.warning(0L, NLS.fmt(
								"Error occurred: {0}", e.getMessage()), e);
					}
					return null;
				}
			}
			return getLocations0();
		} finally {
			if (current != null) {
				PrivThManagerImpl.unmark0(current);
			}
		}
	}
	
	/**
	 * Takes a snapshot of the transaction data's permission table under that object's lock, then
	 * enumerates the snapshot under its own lock.
	 */
	protected String[] getLocations0() {
        Hashtable perms = data.permissions;

        PermissionAdminData tData = PermissionAdminData
                .getData();
        synchronized (tData) {
            perms = tData.getPermsSnapshot();
        }

        synchronized (perms) {
            // An empty table yields null, not an empty array.
            if (perms.size() == 0) {
                return null;
            }

            int i = 0;
            // The size is read under the same lock as the enumeration, so the array length matches
            // the number of keys.
            String[] locations = new String[perms.size()];
            Enumeration e = perms.keys();
            while (e.hasMoreElements()) {
                locations[i++] = (String) e.nextElement();
            }
            return locations;
        }
	}

	/**
	 * Sets the default permissions.
	 * 
	 * @param perms
	 *            array of PermissionInfo objects.
	 */
	public void setDefaultPermissions(PermissionInfo[] perms) {
		// A tick is taken only when security logging is on; the measure call below uses it to
		// report elapsed time.
		long before = (!FWLog.securityFull && !FWLog.securityIntermediate) ? 0L
				: Time.getTick();

		// The caller must pass this check before the thread is marked or any change is dispatched.
		BasicSecurityImpl.sm.checkPermission(BasicSecurityImpl.all);

		Thread current = PrivThManagerImpl.markCurrent0();
		try {
			if (Framework.useDoPrivileged) {
				try {
					// Operation code 57. Exceptions are logged but not rethrown, so the caller
					// gets no sign that a set failed.
					Framework.security.doPrivileged(
							57, perms, null,
							null, null);
				} catch (Exception e) {
					if (FWLog.LVL >= 2) {
						FWLog.instance.warning(0L, NLS.fmt(
								"Error occurred: {0}", e.getMessage()), e);
					}
				}
			} else {
				setDefaultPermissions0(perms);
			}
		} finally {
			if (current != null) {
				PrivThManagerImpl.unmark0(current);
			}
		}
		if (FWLog.securityFull || FWLog.securityIntermediate) {
			FWLog.instance.measure(NLS
					.fmt(
							"[Permission Admin Service] Changing default permissions: {0} took: ",
							toString(perms))
					+ (Time.getTick() - before), false);
		}
	}
	
	/**
	 * Rejects relative FilePermission entries and stores the result as the new defaults. It then
	 * gives a permission object to each bundle that has neither its own entry nor one already.
	 */
	protected void setDefaultPermissions0(PermissionInfo[] perms) {
            PermissionAdminData pData = data;
            pData = PermissionAdminData.getData();
            pData.requestDefaultPermsSet();

            if (perms != null) {
                pData.setDefaultPermissions = true;
                // Walks backwards so that removing element i never moves an element not yet
                // visited. Example: [A, File "rel", B] hits i=1, and temp becomes [A, B]; the loop
                // then continues at i=0, which is unchanged.
                for (int i = perms.length; i-- > 0;) {
                    if (!perms[i].getType()
                            .equals("java.io.FilePermission")) {
                        continue;
                    }
                    String name = perms[i].getName();
                    // "<<ALL FILES>>" and absolute paths are kept; any other path counts as
                    // relative and is dropped.
                    if (!name.equals("<<ALL FILES>>")
                            && !new File(name).isAbsolute()) {
                        if (FWLog.LVL >= 4 && FWLog.securityFull) {
                            FWLog
                                    .instance
                                    .debug(
                                            0L,
                                            NLS
                                                    .fmt(
                                                            "[Permission Admin Service] The following default FilePermission is for a relative path name and will be ignored: {0}",
                                                            perms[i]
                                                                    .toString()),
                                            null);
                        }
                        PermissionInfo[] temp = new PermissionInfo[perms.length - 1];
                        System.arraycopy(perms, 0, temp, 0, i);
                        if (i < perms.length - 1) {
                            System.arraycopy(perms, i + 1, temp, i, perms.length
                                    - 1 - i);
                        }
                        perms = temp;
                    }
                }
            } else {
                // Null means falling back to AllPermission. The flag stays false, so the stored
                // key is removed and the getter returns null.
                perms = allPerms;
                pData.setDefaultPermissions = false;
            }
            
            pData.defaultPerms = perms;
            // Clears the cache so getDefaultPermissionCollection rebuilds the collection from the
            // new defaults.
            pData.defaultPermCollection = null;

            /*
             * Bundles that have no own permissions and no permission object
             * yet get a new one.
             */
            Bundle[] all = Framework.bundles.getBundles(false);
            for (int i = 0; i < all.length; i++) {
                BundleImpl b = (BundleImpl) all[i];
                if (pData.permissions.get(FwImplAccess.getLocation(b)) == null
                        && FwImplAccess.getPerms(b) == null) {
                    FwImplAccess.setPerms(b, new PPermissions(b));
                }
            }
            // Inside a transaction the save is deferred to commit; otherwise it is written to
            // storage right away.
            if (pData.trCtx != null) {
                pData.defaultPermissionsChanged = true;
            } else {
                savePerms(DEFAULT_PERMISSIONS, (pData.setDefaultPermissions ? perms
                        : null));
            }
	}

	/**
	 * Sets the permissions for the locations passed.
	 * 
	 * @param location
	 *            the bundle location.
	 * @param perms
	 *            array of PermissionInfo objects.
	 */
	public void setPermissions(String location, PermissionInfo[] perms) {
		long before = (!FWLog.securityFull && !FWLog.securityIntermediate) ? 0L
				: Time.getTick();

		// Changes to the System Bundle are ignored unless custom protection domains are used
		// without marking. The method returns before the permission check, and the warning is
		// logged only at level 2 or higher with security logging on.
		if ((!Framework.customPD || Framework.useMark)
				&& "System Bundle".equals(location)) {
			if (FWLog.LVL >= 2) {
				if (FWLog.securityFull || FWLog.securityIntermediate) {
					FWLog
							.instance
							.warning(0L,
									"Setting permissions to the System Bundle will take no effect",
									null);
				}
			}
			
			return;
		}

		// Same check as in setDefaultPermissions; it is skipped only by the System Bundle early
		// return above.
		BasicSecurityImpl.sm.checkPermission(BasicSecurityImpl.all);

		Thread current = PrivThManagerImpl.markCurrent0();
		try {
			if (Framework.useDoPrivileged) {
				try {
					// Operation code 58. As in setDefaultPermissions, failures are logged and
					// swallowed.
					Framework.security.doPrivileged(
							58, location,
							perms, null, null);
				} catch (Exception e) {
					if (FWLog.LVL >= 2) {
						FWLog.instance.warning(0L, NLS.fmt(
								"Error occurred: {0}", e.getMessage()), e);
					}
				}
			} else {
				setPermissions0(location, perms);
			}
		} finally {
			if (current != null) {
				PrivThManagerImpl.unmark0(current);
			}
		}
		if (FWLog.securityFull || FWLog.securityIntermediate) {
			FWLog
					.instance
					.measure(
							NLS
									.fmt(
											"[Permission Admin Service] Changing permissions of a bundle: {0} took: ",
											toString(perms))
									+ (Time.getTick() - before), false);
		}

	}
	
	protected void setPermissions0(String location, PermissionInfo[] perms) {
        // The System Bundle never registers a bundle request in the transaction data, and it is
        // applied through the framework's system permissions, not through a bundle.
        boolean system = "System Bundle".equals(location);

		PermissionAdminData pData = data;
		PermissionAdminData tData = PermissionAdminData
				.getData();
		// Outside the commit phase, the change goes into the transaction data. Because pData is
		// then tData, the method returns at the inCommit check below, so the change is only
		// recorded. During commit the entry goes into the base data instead.
		if (!tData.inCommit) {
			if (!system) {
				tData.requestBundlePermSet(location);
			}
			pData = tData;
		}
		// Hashtable rejects null values, so null is handled as removing the location's entry.
		if (perms == null) {
			pData.permissions.remove(location);
		} else {
			pData.permissions.put(location, perms);
		}

		// Bundle permissions are changed in transaction
		if (!pData.inCommit) {
			return;
		}

		// Skipped while transformPermissions is loading, so stored entries are not written back
		// during startup.
		if (save) {
			savePerms(getKey(location), perms);
		}

		Bundle bundle = Framework.bundles.getBundle(location);
		if (!system) {
			// A location with no installed bundle is only stored; there is nothing live to update.
			if (bundle == null) {
				return;
			}
			setBundlePermissions((BundleImpl) bundle, perms);
		} else {
			setSystemPermissions(perms);
		}
	}

	/**
	 * Sets the permissions for an installed bundle.
	 * 
	 * @param b
	 *            the bundle.
	 * @param perms
	 *            array of PermissionInfo objects.
	 */
	private void setBundlePermissions(BundleImpl b, PermissionInfo[] perms) {
		// A bundle with no permission object, or one that shares BasicSecurityImpl.allperms, gets
		// a fresh PPermissions built from the bundle alone, so the shared object is replaced and
		// not changed through setPerms. Only the third branch uses perms directly.
		if (FwImplAccess.getPerms(b) == null) {
			FwImplAccess.setPerms(b, new PPermissions(b));
		} else if (FwImplAccess.getPerms(b) == BasicSecurityImpl.allperms) {
			FwImplAccess.setPerms(b, new PPermissions(b));
		} else {
			PPermissionCollection pc = getPermissionCollection(perms, b);
			((PPermissions) FwImplAccess.getPerms(b)).setPerms(pc);
		}
	}

	/**
	 * Sets the permissions of the system bundle.
	 * 
	 * @param perms
	 *            array of PermissionInfo objects.
	 */
	private void setSystemPermissions(PermissionInfo[] perms) {
		// A null perms array gives a null collection, which is passed to the system permissions as
		// is.
		PPermissionCollection pc = getPermissionCollection(perms, null);
		((PPermissions) FwImplAccess.getSystemPermissions()).setPerms(pc);
	}

	/**
	 * Create and return permission collection based on the PermissionInfo
	 * objects.
	 * 
	 * @param b
	 *            the bundle.
	 * @return PPermissionCollection object.
	 */
	protected PPermissionCollection getPermissionCollection(BundleImpl b) {
		// Goes through the public getPermissions, so the thread marking, privileged dispatch and
		// transaction-first lookup all apply.
		PermissionInfo[] pInfos = getPermissions(FwImplAccess.getLocation(b));
		return getPermissionCollection(pInfos, b);
	}

	/**
	 * Get permission collection
	 * 
	 * @param perms
	 *            The perms from which the permission collection will be
	 *            created.
	 * @param b
	 *            the bundle.
	 * @return PPermissionCollection object.
	 */
	private static final PPermissionCollection getPermissionCollection(
			PermissionInfo[] perms, BundleImpl b) {
		// A null array (no entry) gives null, while an empty array gives an empty collection named
		// after the location, or "System Bundle" when b is null. Null elements are skipped.
		PPermissionCollection permsCol = null;
		if (perms != null) {
			permsCol = new PPermissionCollection(b == null ? "System Bundle"
					: FwImplAccess.getLocation(b));
			for (int i = 0; i < perms.length; i++) {
				if (perms[i] != null) {
					Utils.createPermission(permsCol, perms[i], b);
				}
			}
		}

		return permsCol;
	}

	/**
	 * Create default permissions collection.
	 * 
	 * @param pData
	 *            PermissionAdminData object.
	 * @return PermissionCollection object.
	 */
	private static final PermissionCollection createDefaultPermissionCollection(
			PermissionAdminData pData) {
		// Entries that getPermission cannot build are dropped. No collection is passed in, so
		// unresolved entries are not recorded anywhere.
		Permissions permissions = new Permissions();
		if (pData.defaultPerms != null) {
			for (int i = 0; i < pData.defaultPerms.length; i++) {
				Permission p = getPermission(null, pData.defaultPerms[i], null);
				if (p != null) {
					permissions.add(p);
				}
			}
		}
		return permissions;
	}

    /**
	 * Get default permission collection.
	 * 
	 * @return PermissionCollection object.
	 */
	protected PermissionCollection getDefaultPermissionCollection() {
		// The collection is cached on the data object and rebuilt lazily after the defaults change
		// or are reloaded, since both paths set the cache to null.
		PermissionAdminData pData = data;
		pData = PermissionAdminData.getData();
		if (pData.defaultPermCollection == null) {
			pData.defaultPermCollection = createDefaultPermissionCollection(pData);
		}

		return pData.defaultPermCollection;
	}

	/**
	 * Get permission, based on the PermissionInfo object.
	 * 
	 * @param permsCollection
	 *            The permission collection to add unresolved permission in case
	 *            of unresolved permission.
	 * @param permission
	 *            PermissionInfo object.
	 * @param b
	 *            the bundle.
	 * @return a new permission created from the PermissionInfo.
	 */
	static Permission getPermission(PPermissionCollection permsCollection,
			PermissionInfo permission, BundleImpl b) {
		// Error events are attributed to the system bundle when no bundle is given, as happens for
		// the default permissions.
		Bundle source = b != null ? b : Framework.systemBundle;
		try {
			String name = permission.getName();
			try {
				if (permission.getType()
						.equals("java.io.FilePermission")) {
					if (!name.equals("<<ALL FILES>>")) {
						File file = new File(name);
						if (!file.isAbsolute()) {
							/*
							 * Relative paths are resolved against the bundle's
							 * data area.
							 */
							Thread current = PrivThManagerImpl.markCurrent0();
							try {
								// Operation code 55 resolves the relative name against the
								// bundle's data file; a failure falls into the catch below.
								if (Framework.useDoPrivileged) {
									name = (String) Framework.security
											.doPrivileged(
													55,
													name, b, null, null);
								} else {
									name = Framework.storage
											.getDataFile(
													name,
													FwImplAccess
															.getStorageInfo(b),
													FwImplAccess.getArchive(b).bundleVer,
													false).getAbsolutePath();
								}
							} finally {
								if (current != null) {
									PrivThManagerImpl.unmark0(current);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// A path that cannot be resolved is reported as a framework ERROR event, and no
				// permission is built.
				Framework.events.frameworkEvent(new FrameworkEvent(
						FrameworkEvent.ERROR, source, e));
				return null;
			}

			Class cl = getClass0(permission.getType());

			// Both a missing actions value and the literal text "null" become a real null.
			// Example: actions "null" reaches the constructor as null.
			String actions = permission.getActions() == null ? null
					: permission.getActions().equals("null") ? null
							: permission.getActions();

			// An unknown class is reported, then kept in the collection as unresolved info when a
			// collection was given; the method still returns null.
			if (cl == null) {
				Framework.events.frameworkEvent(new FrameworkEvent(
						FrameworkEvent.ERROR, source, new Exception(NLS.fmt(
								"Cant find permission class {0}", permission
										.getType()))));
				if (permsCollection != null) {
					permsCollection.addUnresolvedPermissionInfo(permission);
				}
				return null;
			}

			// Only public permission classes are accepted, since the public constructor is looked
			// up by reflection next.
			if (!Modifier.isPublic(cl.getModifiers())) {
				Framework.events.frameworkEvent(new FrameworkEvent(
						FrameworkEvent.ERROR, source, new Exception(NLS.fmt(
								"Not a public permission class: {0}",
								permission.getType()))));
				return null;
			}
			// The (String, String) signature is required; a class without such a constructor
			// throws NoSuchMethodException, which the outer catch reports.
			Class[] args1 = new Class[]{
					(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass),
					(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass)};
			Constructor constructor = cl.getConstructor(args1);

			Object[] args2 = new Object[]{name, actions};
			// Operation code 32 invokes the constructor with the name and actions.
			Object result = Framework.security.doPrivileged(32,
					constructor, args2, null, null);
			if (!(result instanceof Permission)) {

				Framework.events.frameworkEvent(new FrameworkEvent(
						FrameworkEvent.ERROR, source, new Exception(NLS.fmt(
								"Not instance of java.security.Permission: {0}",
								permission.getType()))));
				return null;
			}
			return (Permission) result;
		} catch (Exception ignore) {
			Framework.events.frameworkEvent(new FrameworkEvent(
					FrameworkEvent.ERROR, source, ignore));

			return null;
		}
	}

	/**
	 * Get class, based on a name.
	 * 
	 * @param classname
	 *            the name of the class.
	 * @return class for a given name.
	 */
	static Class getClass0(String classname) {
		// Classes in system packages are loaded with operation code 31. Other packages go through
		// the bundle that exports them, with code 30. A class in the default package, whose
		// package string is empty, gives null.
		Class cl = null;
		String pkg = FwImplAccess.getPackageC(classname);
		if (FwImplAccess.isSystemPackage(pkg)) {
			try {
				cl = (Class) Framework.security.doPrivileged(
						31, classname, null, null,
						null);
			} catch (Throwable e) {
				if (FWLog.LVL >= 1) {
					FWLog.instance.error(0L, "Error occured while getting class!", e);
				}
			}
		} else if (pkg.length() != 0) { /* try package admin */
			ExportedPackage pi = Framework.packages.getExportedPackage(pkg);
			if (pi != null) {
				try {
					cl = (Class) Framework.security.doPrivileged(
							30, pi.getExportingBundle(),
							classname, null, null);
				} catch (Throwable t) {
					// A load failure through the exporting bundle is swallowed without logging,
					// unlike the system-package branch.
					cl = null;
				}
			}
		}
		return cl;
	}

	/**
	 * Saves a given value by a given key.
	 * 
	 * @param key
	 *            the key.
	 * @param value
	 *            array of PermissionInfo objects.
	 */
	void savePerms(Key key, PermissionInfo[] value) {
		synchronized (props) {
			// Null removes the key, so an absent key and a null value read back the same way.
			if (value == null) {
				props.remove(key);
			} else {
				props.put(key, toString(value));
			}
			// Signals that storage table 4, the same table loaded in transformPermissions, has
			// changed.
			Framework.events.addEventStorageProps(4);
		}
	}

	/**
	 * Gets the key by a given string.
	 * 
	 * @param str
	 *            String the name of the bundle location.
	 * @return key.
	 */
	private Key getKey(String str) {
		// Example: location "abc" gives the key bytes "PERMISSIONS$abc". The key's name is null,
		// and only the bytes identify it.
		byte[] bytes = str.getBytes();
		byte[] newbytes = new byte[permbytes.length + bytes.length];
		System.arraycopy(permbytes, 0, newbytes, 0, permbytes.length);
		System.arraycopy(bytes, 0, newbytes, permbytes.length, bytes.length);
		return new Key(null, newbytes);
	}

	/**
	 * This method reads the permission for all bundles as PermissionInfo
	 * instances and internal structures are created to assign them to the
	 * installed bundles.
	 */
	private void transformPermissions() {
		// Loads straight into the base data, not through a transaction. Keys matching neither
		// prefix are ignored.
		PermissionAdminData pData = data;
		props = Framework.storage.getProperties(4);
		save = false;
		Enumeration enumPermsFile = props.keys();

		while (enumPermsFile.hasMoreElements()) {
			Key element = (Key) enumPermsFile.nextElement();

			if (BundlesManager.startsWith(element.bytes, permbytes)) {
				String location = new String(element.bytes, permbytes.length,
						element.bytes.length - permbytes.length);
				String property = (String) props.get(element);

				// StringTokenizer skips empty tokens, so the trailing "$" that toString writes for
				// several entries yields no extra element. Example: "A$B$" gives 2 tokens.
				StringTokenizer tokenizer = new StringTokenizer(property, "$");

				PermissionInfo[] perms = new PermissionInfo[tokenizer
						.countTokens()];

				int index = 0;
				while (tokenizer.hasMoreElements()) {
					perms[index++] = new PermissionInfo(tokenizer
							.nextToken());
				}

				pData.permissions.put(location, perms);
			} else if (BundlesManager.startsWith(element.bytes,
					DEFAULT_PERMISSIONS.bytes)) {
				pData.setDefaultPermissions = true;
				String property = (String) props.get(element);

				StringTokenizer tokenizer = new StringTokenizer(property, "$");
				pData.defaultPerms = new PermissionInfo[tokenizer.countTokens()];
				int index = 0;
				while (tokenizer.hasMoreElements()) {
					pData.defaultPerms[index++] = new PermissionInfo(
							tokenizer.nextToken());
				}
				// Clears the cached default collection so it is rebuilt from the loaded defaults.
				pData.defaultPermCollection = null;
			}
		}
		save = true;
	}

	/**
	 * Create a string representation of the permissions.
	 * 
	 * @param array
	 *            array of PermissionInfo objects.
	 * @return a String object the permission as a string.
	 */
	final static String toString(PermissionInfo[] array) {

		// The encoding is what savePerms stores and transformPermissions splits. Null stays null,
		// and an empty array becomes "", which reads back as an empty array.
		if (array == null) {
			return null;
		} else if (array.length == 0) {
			return "";
		} else if (array.length == 1) {
			// A single entry gets no trailing "$", while the multi-entry branch appends one after
			// each non-null element; both forms split back the same way.
			return array[0].toString();
		} else {
			StringBuffer temp = new StringBuffer(50);
			for (int t = 0; t < array.length; t++) {
				if (array[t] != null) {
					temp.append(array[t]).append("$");
				}
			}
			return temp.toString();
		}
	}

	/**
	 * A fixed list of read-only property permissions for common JVM, OS and locale properties,
	 * plus everything under org.osgi.framework.
	 */
	protected static final PropertyPermission[] propPerms = new PropertyPermission[]{
			new PropertyPermission("java.vendor", "read"),
			new PropertyPermission("java.specification.version", "read"),
			new PropertyPermission("line.separator", "read"),
			new PropertyPermission("java.class.version", "read"),
			new PropertyPermission("java.specification.name", "read"),
			new PropertyPermission("java.vendor.url", "read"),
			new PropertyPermission("java.vm.version", "read"),
			new PropertyPermission("os.name", "read"),
			new PropertyPermission("os.arch", "read"),
			new PropertyPermission("os.version", "read"),
			new PropertyPermission("java.version", "read"),
			new PropertyPermission("java.vm.specification.version", "read"),
			new PropertyPermission("java.vm.specification.name", "read"),
			new PropertyPermission("java.specification.vendor", "read"),
			new PropertyPermission("java.vm.vendor", "read"),
			new PropertyPermission("file.separator", "read"),
			new PropertyPermission("path.separator", "read"),
			new PropertyPermission("java.vm.name", "read"),
			new PropertyPermission("java.vm.specification.vendor", "read"),
			new PropertyPermission("org.osgi.framework.*", "read"),
			new PropertyPermission("user.language", "read"),
			new PropertyPermission("user.dir", "read"),

	};

	/**
	 * Cached lazily by getPermission to build the (String, String) constructor signature.
	 */
	static Class stringClass;

    /**
     * Turns a checked ClassNotFoundException into an unchecked NoClassDefFoundError, so it can be
     * used inside field expressions.
     */
    static Class classForName(String className) {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException e) {
	    throw new java.lang.NoClassDefFoundError(e.getMessage());
	}
    }

}
