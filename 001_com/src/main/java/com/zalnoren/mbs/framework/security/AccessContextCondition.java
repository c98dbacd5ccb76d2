/*
 * Permission condition that matches one token from its condition info against the id the access
 * admin reports as current, with optional negation. getCondition checks the type and arguments and
 * builds the instance. Because the condition is mutable, it is evaluated again on each check
 * rather than cached.
 */
package com.zalnoren.mbs.framework.security;

import com.zalnoren.mbs.impl.framework.Framework;

import java.util.Dictionary;

import org.osgi.framework.Bundle;
import org.osgi.service.condpermadmin.Condition;
import org.osgi.service.condpermadmin.ConditionInfo;

/**
 * A condition that causes check of whether current AccessControlContext contains specific identification.
 * 
 * Type: com.zalnoren.mbs.framework.security.AccessContextCondition arg0
 *
 */
public class AccessContextCondition implements Condition {
	// negation flag, set if the second argument is '!'
	private boolean negated = false;
	// identification of user/token.
	private String userToken = null;

	/**
	 * Constant field condition type
	 */
	private static final String CONDITION_TYPE = "com.zalnoren.mbs.framework.security.AccessContextCondition";

	public static Condition getCondition(Bundle fwRtProxy, ConditionInfo ci) {
		if (!CONDITION_TYPE.equals(ci.getType())) {
			throw new IllegalArgumentException("ConditionInfo must be of type \"com.zalnoren.mbs.framework.security.AccessContextCondition\"");
		}
		String[] args = ci.getArgs();

		if (args.length > 2) {
			throw new IllegalArgumentException("Illegal number of args: " + args.length);
		}
		// Only a literal "!" as the second argument negates; for args {"t", "x"} the condition is
		// not negated.
		boolean isNegated = args.length > 1 ? "!".equals(args[1]) : false;
		return new AccessContextCondition(args[0], isNegated);
	}
	
	private AccessContextCondition(String userToken, boolean isNegated) {
		this.userToken = userToken;
		this.negated = isNegated;
	}

	public boolean isPostponed() {
		return true;
	}

	public boolean isSatisfied() {
		// The local userToken shadows the field. When no admin is set, or the admin reports no id,
		// the match fails, so a negated condition is then satisfied.
		String userToken = Framework.accAdmin == null ? null : Framework.accAdmin.getCurrentId();
		boolean isSatisfied = userToken != null ? userToken.equals(this.userToken) : false;
		return negated ? !isSatisfied : isSatisfied;
	}

	public boolean isMutable() {
		return true;
	}

	/**
	 * Null entries are skipped, an empty array yields true, and the context is not read.
	 */
	public boolean isSatisfied(Condition[] conditions, Dictionary context) {
		for (int i = 0; i < conditions.length; i++) {
			if ((conditions[i] != null && !conditions[i].isSatisfied())) {
				return false;
			}
		}
		return true;
	}
}
