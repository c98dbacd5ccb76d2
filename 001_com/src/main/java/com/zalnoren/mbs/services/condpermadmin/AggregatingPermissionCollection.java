package com.zalnoren.mbs.services.condpermadmin;

import com.zalnoren.mbs.impl.framework.module.security.PPermissions;
import com.zalnoren.mbs.impl.framework.module.security.PermissionCheckStateHandler;

import java.security.PermissionCollection;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * <a name="description"></a> This class represents a collection of
 * {@link java.security.Permission} objects to be checked if the conditional
 * permissions should be applied.
 * 
 * 
 */
@ConsumerType
public abstract class AggregatingPermissionCollection extends
		PermissionCollection {

	/**
	 * These three values are the only results permissionCheckState() returns.
	 */
	public static final int NO_CHECK = 0;
	public static final int POSITIVE_CHECK = 1;
	public static final int NEGATIVE_CHECK = 2;

	/**
	 * 
	 * Indicates to the caller that a permission check is completed, along with
	 * the result of the check. This method must be called after each check.
	 * 
	 * @param checkResult
	 *            the result of the deterministic part of the check.
	 */
	public abstract void permissionCheckEnd(boolean checkResult);

	/**
	 * @return One of {NO_CHECK, POSITIVE_CHECK, NEGATIVE_CHECK}. NO_CHECK means
	 *         that no check is in progress, so this permission is being checked
	 *         for the first time implies() by a ResourceManager. POSITIVE_CHECK
	 *         means that a check is in progress and all checks so far in this
	 *         check have given a positive result. NEGATIVE_CHECK means that a
	 *         check is in progress and at least one of the previous checks has
	 *         given a negative result, so the current implies() may not be
	 *         called by a ResourceManager.
	 */
	public int permissionCheckState() {
		// The lookup is synchronized on the shared map itself, because other threads may add or
		// remove their entries at the same time.
		PermissionCheckStateHandler permsCheckStateHandler;
		synchronized (PPermissions.threadsCheckState) {
			// State is keyed by the current thread, so each thread sees only its own check.
			permsCheckStateHandler = (PermissionCheckStateHandler) PPermissions.threadsCheckState
					.get(Thread.currentThread());
		}
		// Calling this method has a side effect: while a check is in progress it registers this
		// collection with the handler.
		if (permsCheckStateHandler != null)
			permsCheckStateHandler.addPermissionCollection(this);
		// If the permsCheckStateHandler is null then there is not started
		// permission's check
		if (permsCheckStateHandler == null) {
			// No handler for this thread means no check has been started.
			return NO_CHECK;
		} else if (permsCheckStateHandler.isPermissionCheckStatePositive()) {
			return POSITIVE_CHECK;
		}
		// A handler that does not report a positive state is treated as negative.
		return NEGATIVE_CHECK;
	}

}
