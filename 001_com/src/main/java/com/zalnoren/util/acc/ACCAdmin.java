/*
 * Declares how AccessControlContext objects are registered, removed and looked up by a security id
 * string, and how a current id is set and read.
 */
package com.zalnoren.util.acc;

import java.security.AccessControlContext;

public interface ACCAdmin {
  public AccessControlContext addSecurityId(String securityId);

  public AccessControlContext addSecurityId(String securityId, AccessControlContext acc);

  public AccessControlContext removeSecurityId(String acc);

  public AccessControlContext getACC(String securityId);

  public String setCurrentId(String id);

  public String getCurrentId();
}
