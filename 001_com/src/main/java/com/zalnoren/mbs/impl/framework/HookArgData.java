/*
 * Holds one hook call's type, hook object, parameters, return value and finished flag.
 */
package com.zalnoren.mbs.impl.framework;

class HookArgData {

	int type;
	Object hook;
	Object returnValue;

	Object[] params;
	boolean isFinished = false;

	HookArgData(int type, Object hook, Object[] params) {
		this.type = type;
		this.hook = hook;
		this.params = params;
	}

}//class HookArgData
