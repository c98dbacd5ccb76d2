package com.zalnoren.mbs.impl.framework.module.resman;

import com.zalnoren.mbs.framework.resman.ResourceConstants;
import com.zalnoren.mbs.impl.framework.FWLog;
import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.io.ExternalizableDictionary;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.WeakHashMap;

import org.osgi.framework.Bundle;

/**
 * Resource policy for a bundle or a group of bundles
 * 
 */
public final class ResourcePolicy extends ExternalizableDictionary implements
		ResourceConstants {
	/**
	 * policy properties
	 */
	private static final ExternalizableDictionary policy = new ExternalizableDictionary(
			16);

	/**
	 * Resource policy for bundles per Bundle. Maps:<br>
	 * Bundle - > ResourcePolicy
	 */
	private static final WeakHashMap cache = new WeakHashMap();

	/**
	 * Resource policy for bundles per Group name. Maps:<br>
	 * String group_name - > ResourcePolicy
	 */
	private static final HashMap groupNameCache = new HashMap();
	/**
	 * Resource policy for bundles per Bundle Start Level. Maps:<br>
	 * Integer bundle_start_level - > ResourcePolicy
	 */
	private static final HashIntObjNS groupLevelCache = new HashIntObjNS(16);

	/**
	 * Initialization code
	 */
	static {
		// The static block runs before the later static field declarations in textual order.
		// DEFAULT_POLICY, DEFAULT_GROUP_POLICY, SYSTEM_POLICY and groupByStartLevel must therefore
		// keep no initializer, or an initializer would overwrite what initPolicy set here. When
		// resman is disabled they all stay null or false.
		if (Framework.resmanEnabled) {
			// The policy table must be filled before initPolicy reads any mbs.resman.* key from
			// it.
			loadPolicy();
			initPolicy();
		}
	}

	/**
	 * Default resource policy for bundles which are not covered by a group
	 * policy. Read from the <b>mbs.resman.default.*</b> properties.
	 */
	public static ResourcePolicy DEFAULT_POLICY;

	/**
	 * Default resource policy for a start level group if the policy for the
	 * particular group is not defined.<br>
	 * When grouping by start level is enabled it is read from the
	 * <b>mbs.resman.groupdef.*</b> properties, otherwise it has the values of
	 * the default policy.
	 */
	private static ResourcePolicy DEFAULT_GROUP_POLICY;

	/**
	 * Resource policy for the System bundle. It is read from the following
	 * properties:<br>
	 * <ul>
	 * <li><b>mbs.resman.maxCPU</b> (default -1)</li>
	 * <li><b>mbs.resman.maxThreads</b> (default -1)</li>
	 * <li><b>mbs.resman.maxSockets</b> (default -1)</li>
	 * <li><b>mbs.resman.maxDisk</b> (default -1)</li>
	 * <li><b>mbs.resman.maxOpenFiles</b> (default -1)</li>
	 * <li><b>mbs.resman.maxWrites</b> (default -1)</li>
	 * <li><b>mbs.resman.oldMemSize</b> (default 300000)</li>
	 * <li><b>mbs.resman.newMemSize</b> (default 30000)</li>
	 * </ul>
	 * Note. The following values are constants for the system bundle:
	 * <ul> <li><b>maxViolations</b>= -1 <li><b>intermediateViolations</b> = -1
	 * <li><b>action</b> = <b>stop</b> </ul>
	 * 
	 */
	public static ResourcePolicy SYSTEM_POLICY;

	/**
	 * Action codes
	 */
	public final static int STOP = 1;
	public final static int DISABLE = 2;
	public final static int UNINSTALL = 3;
	public final static int BLACKLIST = 4;

	// defaults are set through
	// the mbs.xxxxx properties here.
	private static final int THREADS_DEF = -1;
	private static final int SOCK_DEF = -1;
	private static final int DISK_DEF = -1;
	private static final int OPEN_DEF = -1;
	private static final int WRITES_DEF = -1;
	private static final int MEM_NEW_DEF = 30000; // 30k
	private static final int MEM_OLD_DEF = 300000; // 300k
	private static final int CPU_DEF = -1;
	private static final int VIOLATIONS_DEF = 1;
	private static final int INTERMEDIATE_VIOLATION_DEF = 1;
	private static final String PREFIX = "mbs.resman.";

	static void initPolicy() {
		// Read before the group default, which depends on it.
		groupByStartLevel = Framework
				.getBoolean("mbs.resman.groupByStartLevel");
		// global default policy
		long cpu = getNum("mbs.resman.default.maxCPU", -1, CPU_DEF), threads = getNum(
				"mbs.resman.default.maxThreads", -1, THREADS_DEF), sock = getNum(
				"mbs.resman.default.maxSockets", -1, SOCK_DEF), disk = getNum(
				"mbs.resman.default.maxDisk", -1, DISK_DEF), open = getNum(
				"mbs.resman.default.maxOpenFiles", -1, OPEN_DEF), writes = getNum(
				"mbs.resman.default.maxWrites", -1, WRITES_DEF), memOld = getNum(
				"mbs.resman.default.oldMemSize", 0, MEM_OLD_DEF), memNew = getNum(
				"mbs.resman.default.newMemSize", 0, MEM_NEW_DEF), violations = getNum(
				"mbs.resman.default.maxViolations", 0, VIOLATIONS_DEF), intermediateViolation = getNum(
				"mbs.resman.default.intermediateViolations", 0,
				INTERMEDIATE_VIOLATION_DEF);
		// An intermediate threshold above the maximum is disabled with -1.
		if (intermediateViolation > violations) {
			intermediateViolation = -1; // no intermediate for this group
		}
		// The action defaults to STOP when the key is missing or invalid.
		long action = (long) act("mbs.resman.default.action", STOP);
		DEFAULT_POLICY = new ResourcePolicy((int) threads, (int) sock, disk,
				(int) open, (int) writes, (int) cpu, (int) memOld,
				(int) memNew, (int) violations, (int) intermediateViolation,
				(int) action, false, -1, null);

		// default group policy
		if (groupByStartLevel) {
			cpu = getNum("mbs.resman.groupdef.maxCPU", -1, CPU_DEF);
			threads = getNum("mbs.resman.groupdef.maxThreads", -1,
					THREADS_DEF);
			sock = getNum("mbs.resman.groupdef.maxSockets", -1, SOCK_DEF);
			disk = getNum("mbs.resman.groupdef.maxDisk", -1, DISK_DEF);
			open = getNum("mbs.resman.groupdef.maxOpenFiles", -1, OPEN_DEF);
			writes = getNum("mbs.resman.groupdef.maxWrites", -1, WRITES_DEF);
			memOld = getNum("mbs.resman.groupdef.oldMemSize", 0, MEM_OLD_DEF);
			memNew = getNum("mbs.resman.groupdef.newMemSize", 0, MEM_NEW_DEF);
			violations = getNum("mbs.resman.groupdef.maxViolations", 0,
					VIOLATIONS_DEF);
			intermediateViolation = getNum(
					"mbs.resman.groupdef.intermediateViolations", 0,
					INTERMEDIATE_VIOLATION_DEF);
			if (intermediateViolation > violations) {
				intermediateViolation = -1; // no intermediate for this
				// group
			}
			action = (long) act("mbs.resman.groupdef.action", STOP);
		}
		// When grouping by start level is off, the group default carries the global default values
		// read above. It is marked as a group policy at level 0.
		DEFAULT_GROUP_POLICY = new ResourcePolicy((int) threads, (int) sock,
				disk, (int) open, (int) writes, (int) cpu, (int) memOld,
				(int) memNew, (int) violations, (int) intermediateViolation,
				(int) action, true, 0, null);
		// full global policy
		cpu = getNum("mbs.resman.maxCPU", -1, -1);
		threads = getNum("mbs.resman.maxThreads", -1, -1);
		sock = getNum("mbs.resman.maxSockets", -1, -1);
		disk = getNum("mbs.resman.maxDisk", -1, -1);
		open = getNum("mbs.resman.maxOpenFiles", -1, -1);
		writes = getNum("mbs.resman.maxWrites", -1, -1);
		memOld = getNum("mbs.resman.oldMemSize", 0, MEM_OLD_DEF);
		memNew = getNum("mbs.resman.newMemSize", 0, MEM_NEW_DEF);
        
        //Note. The following values are constants for the system bundle.
        violations = -1;
        intermediateViolation = -1;
        action = STOP;
        
		SYSTEM_POLICY = new ResourcePolicy((int) threads, (int) sock, disk,
				(int) open, (int) writes, (int) cpu, (int) memOld,
				(int) memNew, (int) violations, (int) intermediateViolation,
				(int) action, true, 0, "System Bundle");

		// Registering under the group name lets a bundle whose .group property names this group
		// share the system policy. initPolicy does not clear this map, so a rerun replaces the
		// entry.
		groupNameCache.put(SYSTEM_POLICY.groupName, SYSTEM_POLICY);
	}

	/**
	 * When specified to group      
	 * the bundles with the same Start Level in one groups        
	 */
	private static boolean groupByStartLevel;

	/**
	 * Max allowed CPU usage for a Bundle in percentage. <br>
	 * -1 means unlimited.
	 */
	public final int maxCPU;

	/**
	 * Maximal number of sockets for a Bundle. <br>
	 * -1 means unlimited.
	 */
	public final int maxSockets;

	/**
	 * Maximal disk quota for a Bundle in bytes. <br>
	 * -1 means unlimited.
	 */
	public final long maxDisk;

	/**
	 * Maximal open file count limit for a Bundle. <br>
	 * -1 means unlimited.
	 */
	public final int maxOpenFiles;

	/**
	 * Maximal write quota for a Bundle. <br>
	 * -1 means unlimited.
	 */
	public final int maxWrites;

	/**
	 * Maximal number of threads for a Bundle. <br>
	 * -1 means unlimited.
	 */
	public final int maxThreads;

	/**
	 * Thresholds for the old and the new memory areas. <br>
	 * Negative values are not allowed.
	 */
	public final int oldMemSize, newMemSize;

	/**
	 * Types of actions to be executed when a violation occurred. <br>
	 * 1 - stop <br>
	 * 2 - disable <br>
	 * 3 - uninstall <br>
	 * 4 - blacklist
	 */
	public final int action;

	/**
	 * The maximal number of allowed violations.
	 */
	public final int maxViolations;

	/**
	 * Intermediate action taken before maxViolations has been reached.
	 */
	public final int intermediateViolations;

	/**
	 * true if this is the policy of a group
	 */
	public final boolean groupPolicy;

	/**
	 * the start level of the group and the name of the group
	 */
	public final int groupLevel;
	public final String groupName;

	/**
	 * Resource policy for bundles. Private instantiator of ResourcePolicy
	 * 
	 * @param numThreads
	 *            int
	 * @param numSockets
	 *            int
	 * @param maxDisk
	 *            long
	 * @param maxOpenFiles
	 *            int
	 * @param maxWrites
	 *            int
	 * @param maxCPU
	 *            int
	 * @param oldSize
	 *            int
	 * @param newSize
	 *            int
	 * @param maxViolations
	 *            int
	 * @param intermediateViolation
	 *            int
	 * @param action
	 *            int 1 - stop <br>
	 *            2 - disable <br>
	 *            3 - uninstall <br>
	 *            4 - blacklist
	 * @param groupPolicy
	 *            boolean
	 * @param groupLevel
	 *            int
	 * @param groupName
	 *            String
	 */
	private ResourcePolicy(int numThreads, int numSockets, long maxDisk,
			int maxOpenFiles, int maxWrites, int maxCPU, int oldSize,
			int newSize, int maxViolations, int intermediateViolation,
			int action, boolean groupPolicy, int groupLevel, String groupName) {
		this.maxCPU = maxCPU;
		this.maxDisk = maxDisk;
		this.maxOpenFiles = maxOpenFiles;
		this.maxWrites = maxWrites;
		this.maxSockets = numSockets;
		this.maxThreads = numThreads;
		this.oldMemSize = oldSize;
		this.newMemSize = newSize;
		this.maxViolations = maxViolations;
		this.intermediateViolations = intermediateViolation;
		this.action = action;
		this.groupPolicy = groupPolicy;
		this.groupLevel = groupLevel;
		this.groupName = groupName;
	}

	/**
	 * Resource policy for bundles. Private instantiator of ResourcePolicy
	 * deriving it from another type of ResourcePolicy but for another bundle
	 * group
	 * 
	 * @param template
	 *            ResourcePolicy
	 * @param groupLevel
	 *            int
	 * @param groupName
	 *            String
	 */
	private ResourcePolicy(ResourcePolicy template, int groupLevel,
			String groupName) {
		// Copies every limit and the groupPolicy flag; only the level and name are taken from the
		// arguments.
		maxCPU = template.maxCPU;
		maxDisk = template.maxDisk;
		maxOpenFiles = template.maxOpenFiles;
		maxWrites = template.maxWrites;
		maxSockets = template.maxSockets;
		maxThreads = template.maxThreads;
		oldMemSize = template.oldMemSize;
		newMemSize = template.newMemSize;
		maxViolations = template.maxViolations;
		intermediateViolations = template.intermediateViolations;
		action = template.action;
		groupPolicy = template.groupPolicy;
		this.groupLevel = groupLevel;
		this.groupName = groupName;
	}

	/**
	 * @return String
	 */
	public final synchronized String toString() {
		final String TAB = " "; //$NON-NLS-1$

		return "ResourcePolicy ( " //$NON-NLS-1$
				+ "maxThreads = " + this.maxThreads + TAB //$NON-NLS-1$
				+ "maxSockets = " + this.maxSockets + TAB //$NON-NLS-1$
				+ "maxDisk = " + this.maxDisk + TAB //$NON-NLS-1$
				+ "maxCPU = " + this.maxCPU + TAB //$NON-NLS-1$
				+ "oldMemSize = " + this.oldMemSize + TAB //$NON-NLS-1$
				+ "newMemSize = " + this.newMemSize + TAB //$NON-NLS-1$
				+ "maxViolations = " + this.maxViolations + TAB //$NON-NLS-1$
				+ "intermediateViolations = " //$NON-NLS-1$
				+ this.intermediateViolations + TAB + "action = " //$NON-NLS-1$
				+ this.action + TAB + "groupPolicy = " + this.groupPolicy //$NON-NLS-1$
				+ TAB + "groupLevel = " + this.groupLevel + TAB //$NON-NLS-1$
				+ "groupName = " + this.groupName + TAB + " )"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * 
	 * @param policy
	 *            ResourcePolicy
	 * @param bundle
	 *            Bundle
	 */
	final static void uncache(ResourcePolicy policy, Bundle bundle) {
		// Either argument may be null. Named group policies carry level -1 and per-bundle ones
		// have no name, so only the maps that can hold the policy are touched.
		if (bundle != null) {
			synchronized (cache) {
				cache.remove(bundle);
			}
		}
		if (policy != null) {
			if (policy.groupName != null) {
				groupNameCache.remove(policy.groupName);
			}
			// Only start-level groups have a level of 0 or more.
			if (policy.groupLevel >= 0) {
				groupLevelCache.remove(policy.groupLevel);
			}
		}
	}

	/**
	 * 
	 * @param location
	 *            String
	 * @return ResourcePolicy
	 */
	final static ResourcePolicy getResourcePolicy(String location) {
		return getResourcePolicy(Framework.fwAccess.getBundle(location));
	}

	/**
	 * Retrieve a ResourcePolicy object containing the policies for the
	 * specified bundle. The policy is taken from the bundle's named group, its
	 * start level group or is built from the bundle's own properties.
	 * 
	 * @param bundle
	 *            the bundle for which policies are requested.
	 * @return a ResourcePolicy for the specified bundle.
	 */
	final static ResourcePolicy getResourcePolicy(Bundle bundle) {
		// The cache is weak on the bundle, so an entry disappears once the bundle object is no
		// longer referenced elsewhere.
		Object key = bundle;
		// The system bundle never consults the cache or group properties.
		if (bundle == Framework.systemBundle) {
			return SYSTEM_POLICY;
		}

		ResourcePolicy policy;
		synchronized (cache) {
			policy = (ResourcePolicy) cache.get(key);
		}
		if (policy == null) {
			int level = 0; 
			level = Framework.startLevelService.getBundleStartLevel(bundle); 
			String symb = bundle.getSymbolicName();
			String group = symb == null ? null : (String) ResourcePolicy.policy.get("mbs.resman." //$NON-NLS-1$
					+ symb + ".group"); //$NON-NLS-1$
			// A named group takes precedence over start-level grouping and per-bundle keys. Its
			// policy is shared through groupNameCache and is not stored in the per-bundle cache.
			if (group != null) {
				// belongs to a named group
				return getGroupPolicyName(group);
			}

			// A start-level group policy, when one exists, wins over the bundle's own
			// mbs.resman.<symbolicName>.* and mbs.resman.level.* keys.
			policy = getGroupPolicyLevel(level);
			if (policy == null) {
				// Per-bundle policy is the fallback when no level group is defined and grouping by
				// start level is off.
				policy = getBundlePolicy(level, symb);
			}

			synchronized (cache) {
				cache.put(key, policy);
			}
			if (FWLog.resman && FWLog.LVL >= 4) {
				FWLog.instance.debug(0, NLS.fmt(
						"[Resman] The policy for bundle \"{0}\" is {1}", //$NON-NLS-1$
						bundle, policy), null);
			}
		}
		return policy;
	}

	/**
	 * 
	 * @param prop
	 *            String
	 * @param min
	 *            long
	 * @param def
	 *            long
	 * @return long
	 */
	final static long getNum(String prop, long min, long def) {
		// Values come only from the loaded policy table, not from system properties.
		long ret = getNum(prop, def, policy);
		// A result equal to the default is accepted even when it is below min. That is how the -2
		// "not set" sentinel passes through callers that use min -1. For example, getNum(p, -1,
		// -2) returns -2 when p is absent, but returns -2 (the default) when p is set to -5.
		if (ret != def && ret < min) {
			if (FWLog.LVL >= 2) {
				FWLog.instance.warning(0, NLS.fmt(
						"[Resman] Invalid property {0} must be >= {1}", //$NON-NLS-1$
						prop, new Long(min)), null);
			}
			ret = def;
		}
		return ret;
	}

	/**
	 * 
	 * @param prop
	 *            String
	 * @param def
	 *            long
	 * @param props
	 *            Dictionary
	 * @return long
	 */
	final static long getNum(String prop, long def, Dictionary props) {
		Object value = props.get(prop);
		if (value != null) {
			// Numeric objects, for example from a deserialized state file, are taken as they are.
			// Anything else is parsed from its trimmed string form.
			if (value instanceof Number) {
				return ((Number) value).longValue();
			}
			try {
				return Long.parseLong(value.toString().trim());
			} catch (NumberFormatException nfe) {
				if (FWLog.LVL >= 2) {
					FWLog
							.instance
							.warning(
									0,
									NLS
											.fmt(
													"[Resman] The value \"{1}\" of property \"{0}\" is not a double number.", //$NON-NLS-1$
													prop, value),
									nfe);
				}
				// An unparsable value is logged and treated the same as a missing one.
				return def;
			}
		}
		return def;
	}

	/**
	 * Private interface <br>
	 * 
	 * @param level
	 *            int
	 * @return ResourcePolicy
	 */

	private final static ResourcePolicy getGroupPolicyLevel(int level) {
		ResourcePolicy policy;
		synchronized (groupLevelCache) {
			if ((policy = (ResourcePolicy) groupLevelCache.get(level)) == null) {
				policy = getGroupPolicy("mbs.resman.grouplevel." + level, level, //$NON-NLS-1$
						null, true); // group name is always a null!
				// With grouping by start level enabled, every level gets a policy copied from
				// DEFAULT_GROUP_POLICY. Otherwise null is returned and is not cached, so the
				// lookup repeats for later bundles.
				if (policy == null && groupByStartLevel) {
					// it is not explicitly defined so set to a default
					policy = new ResourcePolicy(DEFAULT_GROUP_POLICY, level,
							null); // group name is always a null!
					if (FWLog.LVL >= 2) {
						FWLog
								.instance
								.warning(
										0,
										NLS
												.fmt(
														"[Resman] Missing resource group definition for bundle start level {0}. Using default.", //$NON-NLS-1$
														new Integer(level)),
										null);
					}
				}
				if (policy != null) {
					groupLevelCache.put(level, policy);
				}
			}
		}
		return policy;
	}

	/**
	 * 
	 * @param name
	 *            String
	 * @return ResourcePolicy
	 */
	private final static ResourcePolicy getGroupPolicyName(String name) {
		ResourcePolicy policy;
		synchronized (groupNameCache) {
			if ((policy = (ResourcePolicy) groupNameCache.get(name)) == null) {
				policy = getGroupPolicy("mbs.resman.group." + name, -1, name, //$NON-NLS-1$
						false);
				// getGroupPolicy with checkSettings false never returns null, so a name is cached
				// with a real policy.
				groupNameCache.put(name, policy);
			}
		}
		return policy;
	}

	/**
	 * Creates a resource policy for a group by lookup all framework properties
	 * 
	 * @param prefix
	 *            String
	 * @param groupLevel
	 *            int
	 * @param groupName
	 *            String
	 * @param checkSettings
	 *            boolean
	 * @return ResourcePolicy
	 */
	private final static ResourcePolicy getGroupPolicy(String prefix,
			int groupLevel, String groupName, boolean checkSettings) {
		// -2 means "not configured" for the limits, where -1 already means unlimited. 0 means not
		// configured for memory and action, and -1 means not configured for the violation counts.
		long maxThreads = -2, maxSockets = -2, maxDisk = -2, maxOpenFiles = -2, maxWrites = -2, maxCPU = -2;
		long oldMemSize = 0, newMemSize = 0, maxViolations = -1, intermediateViolations = -1, action = 0;

		ResourcePolicy parentPolicy = null;
		// A parent group supplies the defaults for every key this group leaves unset. The parent
		// is resolved through the name cache, under the same re-entrant lock when called from
		// getGroupPolicyName.
		String parent = (String) policy.get(prefix + ".parent"); //$NON-NLS-1$
		if (parent != null) {
			parentPolicy = getGroupPolicyName(parent); // parent group name
		}

		maxCPU = getNum(prefix + ".maxCPU", -1, parentPolicy == null ? -2 : parentPolicy.maxCPU); //$NON-NLS-1$
		maxThreads = getNum(prefix + ".maxThreads", -1, parentPolicy == null ? -2 : parentPolicy.maxThreads); //$NON-NLS-1$
		maxSockets = getNum(prefix + ".maxSockets", -1, parentPolicy == null ? -2 : parentPolicy.maxSockets); //$NON-NLS-1$
		maxDisk = getNum(prefix + ".maxDisk", -1, parentPolicy == null ? -2 : parentPolicy.maxDisk); //$NON-NLS-1$
		maxOpenFiles = getNum(prefix + ".maxOpenFiles", -1, parentPolicy == null ? -2 : parentPolicy.maxOpenFiles); //$NON-NLS-1$
		maxWrites = getNum(prefix + ".maxWrites", -1, parentPolicy == null ? -2 : parentPolicy.maxWrites); //$NON-NLS-1$
		oldMemSize = getNum(prefix + ".oldMemSize", 0, parentPolicy == null ? 0 : parentPolicy.oldMemSize); //$NON-NLS-1$
		newMemSize = getNum(prefix + ".newMemSize", 0, parentPolicy == null ? 0 : parentPolicy.newMemSize); //$NON-NLS-1$

		maxViolations = getNum(prefix + ".maxViolations", 0, parentPolicy == null ? -1 : parentPolicy.maxViolations); //$NON-NLS-1$
		intermediateViolations = getNum(prefix
				+ ".intermediateViolations", 0, parentPolicy == null ? -1 //$NON-NLS-1$
				: parentPolicy.intermediateViolations); //$NON-NLS-1$

		// An intermediate count above the maximum can never be reached, so it is dropped. For
		// example, intermediate 5 with max 3 becomes -1. An unset maximum is the default policy's.
		if (intermediateViolations > (maxViolations >= 0 ? maxViolations : DEFAULT_POLICY.maxViolations)) {
			intermediateViolations = -1; // no intermediate for this group
		}

		action = act(prefix + ".action", parentPolicy == null ? 0 //$NON-NLS-1$
				: parentPolicy.action); //$NON-NLS-1$

		ResourcePolicy ret = null;
		// For start-level groups (checkSettings true) with no parent and none of these keys set,
		// the result is null, so the caller can fall back to the default group or per-bundle
		// policy. Named groups always get a policy.
		if (checkSettings == false || parentPolicy != null
				|| (maxThreads != -2) || (maxCPU != -2) || (maxSockets != -2)
				|| (maxDisk != -2) || (oldMemSize != 0) || (newMemSize != 0)
				|| (maxOpenFiles != -2) || (maxWrites != -2)
				|| (intermediateViolations != -1)
				|| (maxViolations != -1) || (action != 0)) {
			// Any value still at its sentinel (below -1, or not positive for memory and action, or
			// negative for violations) is replaced by the global default policy's value.
			ret = new ResourcePolicy(
					(int) (maxThreads >= -1 ? maxThreads
							: DEFAULT_POLICY.maxThreads), (int) (maxSockets >= -1 ? maxSockets
					: DEFAULT_POLICY.maxSockets), (long) (maxDisk >= -1 ? maxDisk
					: DEFAULT_POLICY.maxDisk), (int) (maxOpenFiles >= -1 ? maxOpenFiles
					: DEFAULT_POLICY.maxOpenFiles), (int) (maxWrites >= -1 ? maxWrites
					: DEFAULT_POLICY.maxWrites), (int) (maxCPU >= -1 ? maxCPU
					: DEFAULT_POLICY.maxCPU), (int) (oldMemSize > 0 ? oldMemSize
					: DEFAULT_POLICY.oldMemSize), (int) (newMemSize > 0 ? newMemSize
					: DEFAULT_POLICY.newMemSize), (int) (maxViolations >= 0 ? maxViolations
					: DEFAULT_POLICY.maxViolations), (int) (intermediateViolations >= 0 ? intermediateViolations
					: DEFAULT_POLICY.intermediateViolations), (int) (action > 0 ? action
					: DEFAULT_POLICY.action), true, groupLevel, groupName);
		}
		return ret;
	}

	/**
	 * Creates a resource policy for a bundle user or default
	 * values(undefined property).
	 * 
	 * @param level
	 *            int
	 * @param symb
	 *            String
	 * @return ResourcePolicy
	 */
	private final static ResourcePolicy getBundlePolicy(int level, String symb) {
		long maxThreads = DEFAULT_POLICY.maxThreads;
		long maxSockets = DEFAULT_POLICY.maxSockets;
		long maxDisk = DEFAULT_POLICY.maxDisk;
		long maxOpenFiles = DEFAULT_POLICY.maxOpenFiles;
		long maxWrites = DEFAULT_POLICY.maxWrites;
		long maxCPU = DEFAULT_POLICY.maxCPU;
		long oldMemSize = DEFAULT_POLICY.oldMemSize;
		long newMemSize = DEFAULT_POLICY.newMemSize;
		long maxViolations = DEFAULT_POLICY.maxViolations;
		long intermediateViolations = DEFAULT_POLICY.intermediateViolations;
		long action = DEFAULT_POLICY.action;

		maxCPU = val(".maxCPU", symb, level, DEFAULT_POLICY.maxCPU); //$NON-NLS-1$
		maxThreads = val(".maxThreads", symb, level, DEFAULT_POLICY.maxThreads); //$NON-NLS-1$
		maxSockets = val(".maxSockets", symb, level, DEFAULT_POLICY.maxSockets); //$NON-NLS-1$
		maxDisk = val(".maxDisk", symb, level, DEFAULT_POLICY.maxDisk); //$NON-NLS-1$
		maxOpenFiles = val(".maxOpenFiles", symb, level, //$NON-NLS-1$
				DEFAULT_POLICY.maxOpenFiles); //$NON-NLS-1$
		maxWrites = val(".maxWrites", symb, level, DEFAULT_POLICY.maxWrites); //$NON-NLS-1$
		oldMemSize = val(".oldMemSize", symb, level, DEFAULT_POLICY.oldMemSize); //$NON-NLS-1$
		newMemSize = val(".newMemSize", symb, level, DEFAULT_POLICY.newMemSize); //$NON-NLS-1$

		maxViolations = val(".maxViolations", symb, level, //$NON-NLS-1$
				DEFAULT_POLICY.maxViolations); //$NON-NLS-1$
		intermediateViolations = val(".intermediateViolations", symb, level, //$NON-NLS-1$
				DEFAULT_POLICY.intermediateViolations); //$NON-NLS-1$
		action = act(".action", symb, level, DEFAULT_POLICY.action); //$NON-NLS-1$

		ResourcePolicy policy = new ResourcePolicy((int) maxThreads,
				(int) maxSockets, maxDisk, (int) maxOpenFiles,
				(int) maxWrites, (int) maxCPU, (int) oldMemSize,
				(int) newMemSize, (int) maxViolations,
				(int) intermediateViolations, (int) action, false, -1, null);

		return policy;
	}

	/**
	 * 
	 * @param prop
	 *            String
	 * @param symb
	 *            String
	 * @param lvl
	 *            int
	 * @param def
	 *            long
	 * @return long
	 */
	private final static long val(String prop, String symb, int lvl, long def) {
		// -2 marks "no symbolic-name key". The symbolic key accepts values of -1 or more. The
		// level key (mbs.resman.level.<lvl>) accepts only values of 0 or more and falls back to
		// def.
		long ret = -2;
		if (null != symb) {
			ret = getNum("mbs.resman." + symb + prop, -1, -2); //$NON-NLS-1$
		}
		if (-2 == ret) {
			ret = getNum("mbs.resman.level." + lvl + prop, 0, def); //$NON-NLS-1$
		}
		return ret;
	}

	/**
	 * 
	 * @param prop
	 *            String
	 * @param def
	 *            int
	 * @return int
	 */
	private final static int act(String prop, int def) {
		// Matching is case-insensitive. Only stop, disable, uninstall and blacklist are
		// recognized.
		String value = (String) policy.get(prop);
		if (value != null && value.length() > 0) {
			value = value.toLowerCase();
			if ("stop".equals(value)) { //$NON-NLS-1$
				return ResourcePolicy.STOP;
			}
			if ("disable".equals(value)) { //$NON-NLS-1$
				return ResourcePolicy.DISABLE;
			}
			if ("uninstall".equals(value)) { //$NON-NLS-1$
				return ResourcePolicy.UNINSTALL;
			}
			if ("blacklist".equals(value)) { //$NON-NLS-1$
				return ResourcePolicy.BLACKLIST;
			}
		}
		// A present but empty or unrecognized value is logged and replaced by def. A missing key
		// is silent.
		if (value != null && FWLog.LVL >= 2) {
			FWLog.instance
					.warning(0, NLS
							.fmt("[Resman] Invalid action policy value \"{1}\" in property \"{0}\"", //$NON-NLS-1$
									prop, value), null);
		}
		return def;
	}

	/**
	 * 
	 * @param prop
	 *            String
	 * @param symb
	 *            String
	 * @param lvl
	 *            int
	 * @param def
	 *            int
	 * @return int
	 */

	private final static int act(String prop, String symb, int lvl, int def) {
		// -1 marks "not found", because act returns its default of -1 for a missing or
		// unrecognized value. The order is symbolic-name key, then level key, then def.
		int ret = -1;
		if (null != symb) {
			ret = act("mbs.resman." + symb + prop, -1); //$NON-NLS-1$
		}
		if (-1 == ret) {
			ret = act("mbs.resman.level." + lvl + prop, -1); //$NON-NLS-1$
		}
		if (-1 == ret) {
			ret = def;
		}
		return ret;
	}

	//////////////////////////////////////////////////////////////////////////////////////
	// end of internal policy creation
	//////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Fills the dictionary with the policy values, once, and with the context
	 * parameters, each time.
	 * 
	 * @param contextName
	 *            String
	 * @param threadGroup
	 *            String
	 * @param bundles
	 *            String
	 * @return ResourcePolicy
	 */

	final ResourcePolicy fillProps(String contextName, String threadGroup,
			String bundles) {
		// Policy limits are written only on the first call, since instances are immutable.
		// super.put is required because this class's put always throws.
		if (this.isEmpty()) {
			// policy parameters
			super.put("num_threads", String.valueOf(maxThreads)); //$NON-NLS-1$
			super.put("num_sockets", String.valueOf(maxSockets)); //$NON-NLS-1$
			super.put("cpu_usage", String.valueOf(maxCPU)); //$NON-NLS-1$
			super.put("disk_usage", String.valueOf(maxDisk)); //$NON-NLS-1$
			super.put("open_files", String.valueOf(maxOpenFiles)); //$NON-NLS-1$
			super.put("write_count", String.valueOf(maxWrites)); //$NON-NLS-1$
			super.put("new_mem_size", String.valueOf(newMemSize)); //$NON-NLS-1$
			super.put("old_mem_size", String.valueOf(oldMemSize)); //$NON-NLS-1$
			super.put("action_policy", String.valueOf(action)); //$NON-NLS-1$
			super.put("num_violations", String.valueOf(maxViolations)); //$NON-NLS-1$
			super.put("intermediate_violation", String //$NON-NLS-1$
					.valueOf(intermediateViolations));
		}

		// transient parameters such as the below
		// must be replaced each time
		super.put("context_name", contextName); //$NON-NLS-1$
		if (threadGroup != null) {
			super.put("context_thread_group", threadGroup); //$NON-NLS-1$
		}
		else {
			super.remove("context_thread_group"); //$NON-NLS-1$
		}
		if (bundles != null) {
			super.put("context_bundles", bundles); //$NON-NLS-1$
		}
		else {
			super.remove("context_bundles"); //$NON-NLS-1$
		}
		return this;
	}

	/**
	 * Identity comparison.
	 * 
	 * @param o
	 *            Object
	 * @return boolean
	 */
	public synchronized boolean equals(Object o) {
		// Identity equality: two policies with equal limits are still different groups.
		return this == o;
	}

	/**
	 * Always throws; the policy cannot be changed from outside.
	 * 
	 * @param key
	 *            Object
	 * @param value
	 *            Object
	 * @return Object
	 * @throws IllegalArgumentException
	 */
	public synchronized Object put(Object key, Object value)
			throws IllegalArgumentException {
		// The dictionary view is filled only via fillProps through super.put. External changes
		// must go through setPolicy or addPolicy instead.
		throw new RuntimeException();
	}

	/**
	 * Always throws; the policy cannot be changed from outside.
	 * 
	 * @param key
	 *            Object
	 * @return Object
	 * @throws IllegalArgumentException
	 */
	public synchronized Object remove(Object key)
			throws IllegalArgumentException {
		throw new RuntimeException();
	}

	/**
	 * Always throws; the policy cannot be changed from outside.
	 */
	public synchronized void clear() {
		throw new RuntimeException();
	}

	/**
	 * Loads the policy from the persistent state or, if there is none, from
	 * the policy properties file.
	 */
	public static void loadPolicy() {
		InputStream is = null;
		// Slot 64 is the persisted policy state. If it exists it replaces the properties file, so
		// later edits to resman.prs are ignored until the state is removed.
		try {
			is = Framework.storage.getStateFileInputStream(64, false);
		}
		catch (Throwable t) {
			if (FWLog.LVL >= 1) {
				FWLog.instance.error(0, "Error loading policy file 'resman.st'", //$NON-NLS-1$
						t);
			}
		}
		synchronized (policy) {
			if (is != null) {
				// if persistent policy exists load it already applied policies
				// is prevented to be done explicitly.
				// Changes in resman.prs file will have no effect.
				policy.clear();		
				// If the stored state cannot be read, the state files are deleted and loading
				// falls through to the properties file.
				try {
					policy.readObject(is);
					is.close();
					return;
				}
				catch (Throwable t) {
					if (FWLog.LVL >= 1) {
						FWLog.instance.error(0,
								"Error loading policy file 'resman.st'", t); //$NON-NLS-1$
					}
					Framework.storage.deleteStateFiles(64);
				}
				finally {
					try {
						is.close();
					}
					catch (Throwable t1) {
					}
				}
			}
			
			//	if no persistent policy -> load policy from properties

			File f = new File(System.getProperty("mbs.resman.policy", //$NON-NLS-1$
					"resman.prs")); //$NON-NLS-1$
			if (!f.exists()) {
				f = new File("../resman.prs"); //$NON-NLS-1$
			}
			if (!f.exists()) {
				// missing resource policy definition file
				if (FWLog.LVL >= 2) {
					FWLog.instance.warning(0,
							"Missing policy file 'resman.prs'", null); //$NON-NLS-1$
				}
				// With no file at all, the policy table stays empty and every lookup uses built-in
				// defaults.
				return;
			}
			try {
				if (FWLog.resman && FWLog.LVL >= 4) {
					FWLog.instance.debug(0, NLS.fmt(
							"[Resman] Loading ResMan policy from {0}", //$NON-NLS-1$
							f.getAbsolutePath()), null); 
				}
				is = new FileInputStream(f);
				Properties props = new Properties();
				props.load(is);
				// Loaded properties are merged over whatever the table already holds.
				copy(props, policy);
				// persist it, so the state file is used on the next start
				savePolicy();
			}
			catch (Throwable t) {
				if (FWLog.LVL >= 1) {
					FWLog.instance
							.error(
									0,
									NLS
											.fmt(
													"Error loading policy file {0}", //$NON-NLS-1$
													f.getAbsolutePath()),
									t);
				}
			}
			finally {
				try {
					is.close();
				}
				catch (Exception t) {
				}
			}
		}
	}

	/**
	 * 
	 */
	private final static void savePolicy() {
		// An empty table is never written, so clearing all keys leaves the previous state file in
		// place.
		if (policy.isEmpty()) {
			return;
		}
		OutputStream os = null;
		try {
			policy.writeObject(os = Framework.storage.getStateFileOutputStream(64));
		}
		catch (Throwable t) {
			if (FWLog.LVL >= 1) {
				FWLog.instance.error(0, "Error saving 'resman.st'", t); //$NON-NLS-1$
			}
		}
		finally {
			try {
				if (os != null) {
					os.close();
				}
			}
			catch (Throwable t1) {
			}
		}
	}

	/**
	 * Returns a copy of the policy properties.
	 * 
	 * @return ExternalizableDictionary
	 */
	final static ExternalizableDictionary getPolicy() {
		// Callers receive a clone, so changes to it do not affect the live table.
		return (ExternalizableDictionary) policy.clone();
	}

	
	final static void setPolicy(ExternalizableDictionary props) {
		synchronized (policy) {
			policy.clear();
			if (props != null) {
				copy(props, policy);
			}
			// Unlike addPolicy and removePolicy, this rebuilds the default, group default and
			// system policies. Existing cached bundle and group policies are not cleared here.
			savePolicy();
			initPolicy();
		}
	}

	/**
	 * 
	 * @param props
	 *            ExternalizableDictionary
	 * @return boolean
	 */
	final static boolean addPolicy(ExternalizableDictionary props) {
		if (props == null || props.isEmpty()) {
			return false;
		}
		boolean override;
		synchronized (policy) {
			// The result is true when at least one key already existed and was overwritten.
			override = copy(props, policy);
			savePolicy();
		}
		return override;
	}
	
	/**
	 * 
	 * @param keys
	 *            String[]
	 * @return boolean
	 */

	final static boolean removePolicy(String [] keys) {
		boolean removed = false;
		synchronized (policy) {
			// A null array or null entries are skipped. The state is saved only if something was
			// actually removed.
			for (int i = 0; keys != null && i < keys.length; i++){
				if(keys[i] != null){
					removed |= null != policy.remove(keys[i]);
				}
			}
			if (removed) {
				savePolicy();
			}
		}
		return removed;
	}

	/**
	 * 
	 * @param props
	 *            ExternalizableDictionary
	 * @return boolean
	 */
	final static boolean removePolicy(ExternalizableDictionary props) {
		if (props == null || props.isEmpty()) {
			return false;
		}
		boolean removed = false;
		synchronized (policy) {
			// Only the keys of props matter; their values are ignored.
			for (Enumeration e = props.keys(); e.hasMoreElements();) {
				removed |= null != policy.remove(e.nextElement());
			}
			if (removed) {
				savePolicy();
			}
		}
		return removed;
	}

	/**
	 * Internal operation
	 * 
	 * @param from
	 *            Dictionary
	 * @param to
	 *            Dictionary
	 * @return boolean
	 */
	private final static boolean copy(Dictionary from, Dictionary to) {
		boolean override = false;
		for (Enumeration e = from.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			// Dictionary.put returns the previous value, so a non-null result marks an override.
			override |= null != to.put(key, from.get(key));
		}
		return override;
	}
}
