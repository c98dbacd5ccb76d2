package com.zalnoren.mbs.framework.security.spi;

import org.osgi.framework.Bundle;

/**
 * Decides the conditions of one type of the framework's proxy condition.
 */
public interface ProxyConditionProvider {

  /**
   * @param bundle the bundle whose permissions are checked
   * @param args the arguments of the condition
   */
  boolean isSatisfied(Bundle bundle, String[] args);
}
