/*
 * Registry of proxy condition providers keyed by condition type. The map is static, so every
 * instance and the static lookup used by ProxyCondition share it.
 */
package com.zalnoren.mbs.framework.security;

import com.zalnoren.mbs.framework.security.spi.ProxyConditionManager;
import com.zalnoren.mbs.framework.security.spi.ProxyConditionProvider;

import java.util.HashMap;
import java.util.Map;

class PCMImpl implements ProxyConditionManager {
  static Map<String, ProxyConditionProvider> providers = new HashMap<String, ProxyConditionProvider>();

  public void addConditionProvider(String type, ProxyConditionProvider pcp) {
    synchronized (providers) {
      // A second provider for the same type replaces the first.
      providers.put(type, pcp);
    }
  }

  public void removeConditionProvider(String type) {
    synchronized (providers) {
      providers.remove(type);
    }
  }
  
  void close() {
    synchronized (providers) {
      // Empties the shared map for all instances.
      providers.clear();
    }
  }
  
  static ProxyConditionProvider getCP(String type) {
    synchronized (providers) {
      return providers.get(type);
    }
  }
}
