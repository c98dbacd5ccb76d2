package com.zalnoren.mbs.framework.security;

import org.osgi.service.condpermadmin.ConditionInfo;

/**
 * Builds and reads ConditionInfo entries whose arguments refer to variables by index; indexes line
 * up with uNames position by position.
 */
public interface CPAAccess {

    /**
     * Create Info for Condition with parameter names.
     *
     * @param type
     *            the condition type
     * @param action
     *            the action type
     * @param uNames
     *            the variable names
     * @param indexes
     *            the variable indexes
     * @return created condition info by parameters
     */
    public ConditionInfo createConditionInfo(String type, int action, String[] uNames, int[] indexes);

    /**
     * Returns i Type for ConditionInfo info parameter.
     *
     * @param info
     *            condition info
     * @return i Type for ConditionInfo info parameter
     */
    public int getIType(ConditionInfo info);

    /**
     * Returns variable indexes for ConditionInfo info parameter.
     *
     * @param info
     *            condition info
     * @return variable indexes for ConditionInfo info parameter
     */
    public int[] getIparams(ConditionInfo info);

}
