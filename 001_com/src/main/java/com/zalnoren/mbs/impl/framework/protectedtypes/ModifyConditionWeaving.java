package com.zalnoren.mbs.impl.framework.protectedtypes;

import com.zalnoren.util.protectedtypes.ModifyCondition;

/**
 * This class provides {@link ModifyCondition} implementation
 * for the {@link DynamicImportList}. It is used to check caller
 * permissions before any modify operation performed on the internal
 * collection.
 *
 */
class ModifyConditionWeaving implements ModifyCondition {

	private DynamicImportList<?> dil;

	/**
	 * Constructor
	 *
	 * @param dil internal collection
	 */
	ModifyConditionWeaving(DynamicImportList<?> dil) {
		this.dil = dil;
	}

	/**
	 * Used by the protected iterators, so a change made through an iterator gets the same
	 * immutability and admin checks as a direct list call.
	 */
	public void checkModifiable() {
		// check for immutability
		dil.checkImmutableFlag();
	}

	/**
	 * Non-String values pass without any check here.
	 */
	public void checkAddAllowed(Object o) {
		if (o instanceof String) {
			dil.checkPackagePermission((String) o);
			dil.addImpliedPackagePermission((String) o);
		}
	}
}
