package com.zalnoren.mbs.framework.security;

import com.zalnoren.mbs.impl.framework.Framework;

import org.osgi.framework.Bundle;
import org.osgi.service.condpermadmin.Condition;
import org.osgi.service.condpermadmin.ConditionInfo;

/**
 * A condition that causes check of whether bundle is system bundle or application bundle.
 * 
 */
public class AppBundlesCondition {
	/**
	 * Constant field condition type
	 */
	private static final String CONDITION_TYPE = "com.zalnoren.mbs.framework.security.AppBundlesCondition";

	public static Condition getCondition(Bundle bundle, ConditionInfo ci) {
		if (!CONDITION_TYPE.equals(ci.getType())) {
			throw new IllegalArgumentException("ConditionInfo must be of type \"com.zalnoren.mbs.framework.security.AppBundlesCondition\"");
		}
		String[] args = ci.getArgs();

		if (args.length > 1) {
			throw new IllegalArgumentException("Illegal number of args: " + args.length);
		}

		// Any single argument other than "!" behaves as if no argument were given.
		boolean negate = args.length == 1 ? "!".equals(args[0]) : false;

		// satisfied for application bundles, or for system bundles when negated
		if (negate ? Framework.fwAccess.isSystem(bundle) : !Framework.fwAccess.isSystem(bundle)) {
			return Condition.TRUE;
		} else {
			return Condition.FALSE;
		}
	}
}
