package com.zalnoren.mbs.framework.condpermadmin;

import org.osgi.framework.Bundle;

/**
 * Needs to get access to the Bundle which should be initialized (provided) with
 * permissions based on the conditions.
 */
public interface MbsConditionalPermissionAdmin {

  /**
   * Initializes the {@link org.osgi.service.condpermadmin.ConditionalPermissionAdmin} 
   * implementation. Should be called when the bundle is started.
   * @param bundle takes the bundle which start method is called.
   * The method should be called before the bundle's <code>start</code> method is called.
   */
  public void initializeCPA(Bundle bundle);
}
