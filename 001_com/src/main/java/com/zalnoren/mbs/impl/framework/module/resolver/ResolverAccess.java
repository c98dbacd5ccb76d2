package com.zalnoren.mbs.impl.framework.module.resolver;

import com.zalnoren.mbs.services.resolver.Resolver;

/**
 * This class is responsible for accessing the resolver.
 *
 */

public class ResolverAccess {
  /**
   * Lazily created, shared singleton, guarded by the class lock.
   */
  private static ResolverImpl resolverInstance;
    
  /**
   * @return Resolver instance.
   */
  public static synchronized Resolver getResolverInstance() {
    if (resolverInstance == null) {
      resolverInstance = new ResolverImpl();
    }
    return resolverInstance;
  }
  
  /**
   * Disposes the resolver instance.
   */
  public static synchronized void cleanup() {
    // After cleanup the next getResolverInstance call creates a fresh resolver.
    if (resolverInstance != null) {
      resolverInstance.dispose();
      resolverInstance = null;
    }
  }
}
