/*
 * Checks that wrappers call before passing on a change or addition.
 */
package com.zalnoren.mbs.impl.framework.protectedtypes;

interface ModifyCondition {

    void checkModifiable();

    void checkAddAllowed(Object o);
}
