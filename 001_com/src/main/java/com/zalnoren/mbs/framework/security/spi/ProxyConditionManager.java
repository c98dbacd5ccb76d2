package com.zalnoren.mbs.framework.security.spi;

/**
 * Service through which {@link ProxyConditionProvider}s are made known by condition type.
 */
public interface ProxyConditionManager {

  /**
   * A provider added for a type replaces the previous one.
   */
  void addConditionProvider(String type, ProxyConditionProvider provider);

  /**
   * Drops the provider added for the type.
   */
  void removeConditionProvider(String type);
}
