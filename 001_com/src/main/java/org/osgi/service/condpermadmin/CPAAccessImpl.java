package org.osgi.service.condpermadmin;

import com.zalnoren.mbs.framework.security.CPAAccess;
import com.zalnoren.mbs.impl.framework.module.security.CPAImplAccess;

/**
 * Package-private, so only code in ConditionInfo's package can create this CPAAccess
 * implementation.
 */
class CPAAccessImpl implements CPAAccess
{

	/**
	 * action is not used either; only type and uNames reach the ConditionInfo.
	 */
	public ConditionInfo createConditionInfo(String type, int action, String[] uNames, int[] indexes) 
	{
		// The indexes are not kept: the get methods map the strings back to them.
		return new ConditionInfo(type, uNames);
	}

	public int getIType(ConditionInfo conditionInfo) 
	{
		return CPAImplAccess.mapCPIString(conditionInfo.getType(), CPAImplAccess.COND_TYPE);
	}

	public int[] getIparams(ConditionInfo conditionInfo) 
	{
		String[] args = conditionInfo.getArgs();
		// One int per argument, in the order of getArgs.
		int[] iparams = new int[args.length];
		for (int i = 0; i < args.length; i++)
			iparams[i] = CPAImplAccess.mapCPIString(args[i], CPAImplAccess.COND_PARAM);
		return iparams;
	}

}
