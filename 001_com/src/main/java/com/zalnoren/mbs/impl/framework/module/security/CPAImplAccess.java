/*
 * Holds static lookup tables that turn the strings of conditional permission entries (condition
 * types, condition parameters, permission types and permission parameters) into small integer
 * codes, along with two shared access objects. mapCPIString interns a string and searches the
 * built-in table for the chosen kind, then the optional *_ADD table, and returns the matching
 * index. Strings found in neither table get an "OTHER" code one past the end of the built-in
 * table. getAddDataSafe reads an entry of an *_ADD table by index and returns null while that
 * table is unset.
 */
package com.zalnoren.mbs.impl.framework.module.security;

import com.zalnoren.mbs.framework.security.CPAAccess;
import com.zalnoren.mbs.framework.security.PAAccess;

/**
 * This class contains static data accessed by the ConditionalPermissionAdmin implementation.
 */
public class CPAImplAccess
{

  /**
   * Shared static reference with no initialiser here, so it stays null until something assigns it.
   */
  public static CPAAccess cpaAccess;

  public static PAAccess paAccess;

  /**
   * Selector values for the data argument of mapCPIString, one per table.
   */
  public static final int COND_TYPE = 0;
  public static final int COND_PARAM = 1;
  public static final int PERM_TYPE = 2;
  public static final int PERM_PARAM = 3;

  /**
   * Returned by mapCPIString for a null string whatever the selector. It is above every built-in
   * code (the largest, PERM_PARAM_OTHER, is 29), so it cannot collide with them.
   */
  public static final int PERM_PARAM_NULL = 1000;

  public static final String[] COND_TYPES = {"org.osgi.service.condpermadmin.BundleSignerCondition",
                                             "org.osgi.service.condpermadmin.BundleLocationCondition",
                                             "org.osgi.util.mobile.UserPromptCondition",
                                             "com.zalnoren.mbs.services.midpsignercondition.MIDPSignerCondition"};
  /**
   * Code for an unknown condition type: 4, one past the last index of COND_TYPES.
   */
  public static final int COND_TYPE_OTHER = COND_TYPES.length;

  /**
   * Each element is matched as one whole string and is not split on commas. "BLANKET" maps to 1,
   * while "SESSION" alone maps to COND_PARAMS_OTHER, which is 2.
   */
  public static final String[] COND_PARAMS = {"ONESHOT,SESSION,BLANKET", "BLANKET"};
  public static final int COND_PARAMS_OTHER = COND_PARAMS.length;

  public static final String[] PERM_TYPES = {"org.osgi.framework.AdminPermission",
                                             "org.osgi.framework.ServicePermission",
                                             "org.osgi.framework.PackagePermission",
                                             "org.osgi.framework.BundlePermission",
                                             "org.osgi.service.cm.ConfigurationPermission",
                                             "org.osgi.service.event.TopicPermission",
                                             "org.osgi.service.deploymentadmin.spi.DeploymentCustomizerPermission",
                                             "org.osgi.service.monitor.MonitorPermission",
                                             "org.osgi.service.application.ApplicationAdminPermission",
                                             "org.osgi.service.deploymentadmin.DeploymentAdminPermission",
                                             "info.dmtree.security.DmtPermission",
                                             "info.dmtree.security.DmtPrincipalPermission",
                                             "info.dmtree.security.AlertPermission",
                                             "java.util.PropertyPermission",
                                             "java.lang.reflect.ReflectPermission",
                                             "java.net.SocketPermission",
                                             "java.security.AllPermission",
                                             "java.security.SecurityPermission",
                                             "java.lang.RuntimePermission",
                                             "java.io.FilePermission",
                                             "java.io.SerializablePermission"};
  /**
   * Code for an unknown permission type: 21, the size of PERM_TYPES.
   */
  public static final int PERM_TYPE_OTHER = PERM_TYPES.length;

  public static final String[] PERM_PARAMS = {"", "read", "*", "*/*", "import", "export", "get", "register",
                                              "provide", "require", "host", "fragment", "write", "execute",
                                              "delete", "accept", "connect", "listen", "<<SELF>>", "<<ALL FILES>>",
                                              "subscribe", "metadata", "publish", "lifecycle", "schedule",
                                              "privatearea", "class", "configure", "suppressAccessCheck"};
  /**
   * Code for an unknown permission parameter: 29, the size of PERM_PARAMS.
   */
  public static final int PERM_PARAM_OTHER = PERM_PARAMS.length;

  public static int additionalVer = 0;

  /**
   * Each *_ADD int is an offset that mapCPIString adds to the index of a match in the matching
   * *_ADD array. It is 0 unless reassigned.
   */
  public static int COND_TYPE_ADD = 0;
  public static String[] COND_TYPES_ADD = null;

  public static int COND_PARAM_ADD = 0;
  public static String[] COND_PARAMS_ADD = null;

  public static int PERM_TYPE_ADD = 0;
  public static String[] PERM_TYPES_ADD = null;

  public static int PERM_PARAM_ADD = 0;
  public static String[] PERM_PARAMS_ADD = null;


  /**
   * Selector values for getAddDataSafe. They equal COND_TYPE through PERM_PARAM.
   */
  static final int COND_TYPE_I    = 0;
  static final int COND_PARAM_I   = 1;
  static final int PERM_TYPE_I    = 2;
  static final int PERM_PARAM_I   = 3;

  /**
   * Returns null when the chosen *_ADD array is null or the selector is not one of the four. An
   * index outside the array throws ArrayIndexOutOfBoundsException.
   */
  public static String getAddDataSafe(int data, int i)
  {
    switch(data)
    {
    case(COND_TYPE_I):
      return COND_TYPES_ADD == null ? null : COND_TYPES_ADD[i];
    case(COND_PARAM_I):
      return COND_PARAMS_ADD == null ? null : COND_PARAMS_ADD[i];
    case(PERM_TYPE_I):
      return PERM_TYPES_ADD == null ? null : PERM_TYPES_ADD[i];
    case(PERM_PARAM_I):
      return PERM_PARAMS_ADD == null ? null : PERM_PARAMS_ADD[i];
    }
    return null;
  }

  /**
   * Returns the index of the first identical entry in the built-in table for the chosen kind, then
   * offset plus index in the *_ADD table, else the OTHER code. For example, "read" with PERM_PARAM
   * gives 1, and an unknown class name with PERM_TYPE gives 21.
   */
  public static int mapCPIString(String str, int data)
  {
    if(str == null)
      return PERM_PARAM_NULL;
    // interned so that the lookups below can compare by identity
    str = str.intern();
    switch(data)
    {
    case(COND_TYPE):
      // The == test matches built-in entries because string literals are interned. Entries of the
      // *_ADD arrays match only when they are the interned instances.
      for(int i = 0; i < COND_TYPE_OTHER; i++)
        if(str == COND_TYPES[i])
          return i;
      if(COND_TYPES_ADD != null)
        for(int i = 0; i < COND_TYPES_ADD.length; i++)
          if(str == COND_TYPES_ADD[i])
            return i + COND_TYPE_ADD;
      return COND_TYPE_OTHER;
    case(COND_PARAM):
      for(int i = 0; i < COND_PARAMS_OTHER; i++)
        if(str == COND_PARAMS[i])
          return i;
      if(COND_PARAMS_ADD != null)
        for(int i = 0; i < COND_PARAMS_ADD.length; i++)
          if(str == COND_PARAMS_ADD[i])
            return i + COND_PARAM_ADD;
      return COND_PARAMS_OTHER;
    case(PERM_TYPE):
      for(int i = 0; i < PERM_TYPE_OTHER; i++)
        if(str == PERM_TYPES[i])
          return i;
      if(PERM_TYPES_ADD != null)
        for(int i = 0; i < PERM_TYPES_ADD.length; i++)
          if(str == PERM_TYPES_ADD[i])
            return i + PERM_TYPE_ADD;
      return PERM_TYPE_OTHER;
    case(PERM_PARAM):
      for(int i = 0; i < PERM_PARAM_OTHER; i++)
        if(str == PERM_PARAMS[i])
          return i;
      if(PERM_PARAMS_ADD != null)
        for(int i = 0; i < PERM_PARAMS_ADD.length; i++)
          if(str == PERM_PARAMS_ADD[i])
            return i + PERM_PARAM_ADD;
      return PERM_PARAM_OTHER;
    }
    // Reached only for a selector other than 0 to 3, and gives the same code as the first table
    // entry.
    return 0;
  }
}
