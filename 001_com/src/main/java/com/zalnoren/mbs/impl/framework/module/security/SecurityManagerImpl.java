/*
 * Checks permissions against a caller's AccessControlContext and collects, per thread, the
 * conditions that permission collections postpone during the check. The outermost check on a
 * thread creates that thread's vector and a PermissionCheckStateHandler; nested checks on the same
 * thread reuse them. While the context is checked, addConditions appends pairs of a PPermissions
 * and its vector of unevaluated condition sets. If any pairs were appended, checkPostponed
 * evaluates them and cuts the vector back. Member access checks skip the full check for public
 * members and for callers from the same class loader.
 */
package com.zalnoren.mbs.impl.framework.module.security;

import com.zalnoren.mbs.impl.framework.FWLog;
import com.zalnoren.mbs.impl.framework.Framework;

import java.lang.reflect.Member;
import java.security.AccessControlContext;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.Permission;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.service.condpermadmin.Condition;

/**
 * A security manager for the framework implementation.
 */
public final class SecurityManagerImpl extends SecurityManager {	
	
	/**
	 * The accessDeclaredMembers permission is created on first need and reused afterwards.
	 */
	private static RuntimePermission checkMemberAccessPermission0;
	/**
	 * Keyed by thread. Each value holds, from the position a check started at, alternating
	 * PPermissions objects and vectors of remaining condition sets.
	 */
	protected Hashtable localCheckContext = new Hashtable(10);
	
	/**
	 * Per-thread conditions currently being evaluated, used to detect recursive condition checks.
	 */
	static HashMap recursiveCondsMap;
	
	static Class accessControlContextClass;
	
	private static boolean perc = false;
	static {
		try {
			Class.forName(accessControlContextClass == null ? 
					(accessControlContextClass = class$("java.security.AccessControlContext")).getName() : accessControlContextClass.getName()); //$NON-NLS-1$
		} catch (ClassNotFoundException e) {
		}
		String handlerClassName = "COM.newmonics.www.protocols.file.Handler"; //$NON-NLS-1$
		// perc is true only when the property names exactly this handler class; checkMemberAccess
		// uses it to shift the caller frame.
		String sysProperty = Framework.sysprops.getProperty("mbs.handler.file"); //$NON-NLS-1$
		if (handlerClassName.equals(sysProperty))
			perc = true;		
		recursiveCondsMap = new HashMap(10);
	}
	
	public void checkPermission(Permission perm) {
    	checkPermission(perm, AccessController.getContext());
    }
	
	 /**
	  * The context must be an AccessControlContext. Any other object causes a ClassCastException,
	  * which the Throwable branch turns into "Conditions not satisfied".
	  */
	 public void checkPermission(Permission perm, Object context) {
		Thread current;
		Thread currentX = current = Thread.currentThread();
		Vector cc = (Vector) localCheckContext.get(current);
		PermissionCheckStateHandler checkState = null;
		if (cc == null) {
			cc = new Vector();
			localCheckContext.put(current, cc);
			checkState = new PermissionCheckStateHandler();
			synchronized (PPermissions.threadsCheckState) {
				PPermissions.threadsCheckState.put(current, checkState);
			}
		} else
			current = null;
		boolean granted = false;
		try {
			// Entries at or beyond ccSize were added by this check alone, so only they are
			// evaluated and then removed.
			int ccSize = cc.size();
			AccessControlContext acc = (AccessControlContext) context;
			acc.checkPermission(perm);
			if ((cc.size() - ccSize) > 0) {
				if (!checkPostponed(cc, ccSize, currentX))
					throw new SecurityException("Conditions not satisfied"); //$NON-NLS-1$
			} else
				currentX = null;
			granted = true;
		} catch (SecurityException e) {
			SecurityException se = e;
			// With the test-compatibility switches on, an AccessControlException is rethrown as a
			// plain SecurityException carrying the same message.
			if (Framework.osgi_tc_hacks && se instanceof AccessControlException
					&& Framework.getBooleanRev("mbs.osgitc.hacks.wrapAccExc")) //$NON-NLS-1$
				se = new SecurityException(se.getMessage());
			throw se;
		} catch (Throwable t) {
			if (FWLog.LVL >= 1)
				FWLog.instance.error(0L, "Error occurred while checking permissions!", t); //$NON-NLS-1$
			throw new SecurityException("Conditions not satisfied"); //$NON-NLS-1$
		} finally {
			// Only the outermost check removes the thread's state and tells the handler whether
			// the permission was granted.
			if (current != null) {
				localCheckContext.remove(current);
				// the aggregating collections met during the check learn its result
				synchronized (PPermissions.threadsCheckState) {
					PPermissions.threadsCheckState.remove(current);
				}
				checkState.permissionCheckEnd(granted);
			}
		}
	}
	
	/**
	 * Entries from begin come in pairs, and each condition-set vector holds pairs of a
	 * ConditionalPermissionInfoImpl and its conditions. For each PPermissions, the first set whose
	 * conditions are all satisfied decides the outcome: deny returns false, allow moves to the
	 * next pair. When no set matches, the result depends on the last set examined: allow returns
	 * false, deny moves on. For example, one allow set with an unsatisfied condition returns
	 * false.
	 */
	static boolean checkPostponed(Vector cc, int begin, Thread currentX) {
		try {
			HashMap localRecursCondsMap = null;
			synchronized (recursiveCondsMap) {
				// Only the call that creates the thread's recursion map keeps currentX, so only
				// that call removes the map at the end.
				localRecursCondsMap = (HashMap) recursiveCondsMap.get(currentX);
				if (localRecursCondsMap == null) {
					localRecursCondsMap = new HashMap(3);
					recursiveCondsMap.put(currentX, localRecursCondsMap);
				} else
					currentX = null;
			}
			// One dictionary per Condition class is shared by all conditions of that class within
			// this evaluation.
			HashMap condDictMap = new HashMap(3);
			Vector remainingSets = null;
			ConditionalPermissionInfoImpl cpi = null;
			Vector conds = null;
			Condition cond = null;
			Condition[] condArr = new Condition[1];
			boolean lastCpiAllowed = false;
			PPermissions perms = null;
			for (int i = begin; i < cc.size();) {
				perms = (PPermissions) cc.elementAt(i++);				
				remainingSets = (Vector) cc.elementAt(i);	
				conditionSets:
				for (int j = 0;;) {
					if (j < remainingSets.size()) {
						cpi = (ConditionalPermissionInfoImpl) remainingSets.elementAt(j++);
						lastCpiAllowed = cpi.allow;
						conds = (Vector) remainingSets.elementAt(j++);
						boolean satisfied = false;
						boolean mutable = false;
						for (int k = 0; k < conds.size(); k++) {
							cond = (Condition) conds.elementAt(k);
							condArr[0] = cond;
							// A condition already being evaluated on this thread counts as
							// unsatisfied, so a permission check made from inside isSatisfied
							// cannot loop.
							if (localRecursCondsMap.get(cond) == null) {
								localRecursCondsMap.put(cond, cond);
								try {
									mutable = cond.isMutable();
									satisfied = cond.isSatisfied(condArr, getCondDict(condDictMap, cond.getClass()));												
									// An immutable result is recorded in perms. If satisfied, the
									// condition's slot under the info's name is set to null; if
									// not, that info is removed from the satisfiable set.
									if (!mutable) {
										if (satisfied) {
											HashMap satisfiableConditions = perms.satisfiableConditions;
											if (satisfiableConditions != null) {
												Condition[] cpiConds = (Condition[]) satisfiableConditions.get(cpi.name);
												for (int l = 0; l < cpiConds.length; l++) {
													if (cpiConds[l] == cond) {
														cpiConds[l] = null;
														break;
													}
												}
											}
										} else {
											perms.deleteSatisfiableCPI(cpi.name, true);
										}
									}
								} finally {
									// The mark is removed in a finally block, so an exception from
									// the condition does not leave it blocked for later checks.
									localRecursCondsMap.remove(cond);
								}
							} else
								satisfied = false;						
							// A failed condition skips the rest of this set; j already points at
							// the next info.
							if (!satisfied)
								continue conditionSets;						
						}
						if (!cpi.allow) 
							return false;
					} else {
						if (lastCpiAllowed)
							return false;
					}
					break;
				}
				i++;
			}			
			return true;
		} finally {
			// Truncating to begin drops this check's entries, leaving an enclosing check's entries
			// untouched.
			cc.setSize(begin);
			if (currentX != null)
				synchronized (recursiveCondsMap) {
					recursiveCondsMap.remove(currentX);
				}
		}
	}
	
	/**
	 * Creates an empty dictionary the first time a condition class is seen, and returns the same
	 * dictionary afterwards.
	 */
	static Dictionary getCondDict(HashMap map, Class c) {
		Dictionary d = (Dictionary) map.get(c);
		if (d == null) {
			d = new Hashtable(2);
			map.put(c, d);
		}
		return d;
	}
	
	/**
	 * The caller is read from frame 4 of the class context, or from frame 3 when perc is set and
	 * there are exactly four frames. A full accessDeclaredMembers check runs when the stack has
	 * fewer than five frames or when the caller's loader differs from clazz's loader.
	 */
	public void checkMemberAccess(Class clazz, int which) {
		if (clazz == null)
			throw new NullPointerException("class can't be null"); //$NON-NLS-1$
		if (which == Member.PUBLIC)
			return;

		Class stack[] = getClassContext();

		int index = 4;
		int expectedCallStackLength = 5;

		// the call stack is one frame shorter when the newmonics file handler is in use
		if ((stack.length == 4) && perc){
			index--;
		}
		
		boolean different = false;
		if (index < stack.length) {
			ClassLoader caller = stack[index].getClassLoader();
			different = (caller != clazz.getClassLoader());
		}
		// if the call stack is too short or the caller's class loader differs
		// from the class loader of the class parameter, do a full check below
		if (stack.length < expectedCallStackLength || different) {
			if (checkMemberAccessPermission0 == null)
				checkMemberAccessPermission0 = new RuntimePermission("accessDeclaredMembers"); //$NON-NLS-1$
			checkPermission(checkMemberAccessPermission0, AccessController.getContext());
		}
	}
	
	/**
	 * Returns false when no permission check is in progress on this thread. Otherwise it appends
	 * the pair that checkPostponed later reads as (perms, sets).
	 */
	protected boolean addConditions(PPermissions perms, Vector unevalCondsSets) {
		Vector cc = (Vector) localCheckContext.get(Thread.currentThread());
		if (cc == null)
			return false;
		else {
			cc.addElement(perms);
			cc.addElement(unevalCondsSets);
			return true;
		}
	}
	
	/**
	 * Turns a missing class into a NoClassDefFoundError.
	 */
	static Class class$(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
