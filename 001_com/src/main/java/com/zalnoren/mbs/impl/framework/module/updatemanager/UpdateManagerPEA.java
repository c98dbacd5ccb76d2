/*
 * Runs update-manager operations chosen by an integer type code, once AbstractPEA hands a call to
 * dispatch.
 */
package com.zalnoren.mbs.impl.framework.module.updatemanager;

import com.zalnoren.mbs.framework.security.AbstractPEA;

import java.util.Map;

/**
 * Runs UpdateManagerImpl operations inside AbstractPEA's privileged dispatch.
 */
final class UpdateManagerPEA extends AbstractPEA {

  protected Object dispatch(int type, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5,
                            Object arg6, Object arg7, Object arg8, Object arg9) throws Exception {
    switch (type) {
    // Type 2 calls updateImage0 on the UpdateManagerImpl in arg1 with the map in arg2 and the int
    // unboxed from arg3; the result is null.
    case 2:
      ((UpdateManagerImpl) arg1).updateImage0((Map) arg2, ((Integer) arg3).intValue());
      return null;
    default:
      return null;
    }
  }
}
