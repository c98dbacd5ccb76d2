/*
 * Exposes SecurityManager's protected call-stack class lookup through a public method.
 */
package com.zalnoren.mbs.impl.framework.module.socket;

class SM extends SecurityManager{
  
  public Class[] getClassContext0(){
    // Element zero is SM itself, since this method is the innermost frame.
    return getClassContext();
  }  
}
