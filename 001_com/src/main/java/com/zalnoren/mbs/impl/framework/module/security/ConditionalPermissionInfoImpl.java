package com.zalnoren.mbs.impl.framework.module.security;

import com.zalnoren.mbs.impl.framework.BundleImpl;
import com.zalnoren.mbs.impl.framework.FWLog;
import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.mbs.impl.framework.PrivThManagerImpl;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.service.condpermadmin.Condition;
import org.osgi.service.condpermadmin.ConditionInfo;
import org.osgi.service.condpermadmin.ConditionalPermissionInfo;
import org.osgi.service.permissionadmin.PermissionInfo;

/**
 * A row of the conditional permission table. Permissions that name a functional permission group
 * are kept as group names; their permissions are taken from {@link #ALL_GROUPS} when the
 * permissions are evaluated.
 *
 * Encoded form: <code>allow|deny { [condition]... (permission)... } "name"</code>, the name being
 * optional and escaped with \" \\ \r \n.
 */
final class ConditionalPermissionInfoImpl implements ConditionalPermissionInfo {

  /** Functional permission groups by name (String -> FunctionalPermissionGroup). */
  static Hashtable ALL_GROUPS = new Hashtable(5);

  /** Number of the next generated name (see ConditionalPermissionAdminImpl.createID). */
  static long cp_id = 0;

  /**
   * Null until set; delete() then does nothing.
   */
  private static ConditionalPermissionAdminImpl cpAdmin;

  private static final ConditionInfo[] NO_CONDS = new ConditionInfo[0];

  String name;

  boolean allow;

  /** Set once the info has been written to the permission store. */
  boolean added;

  ConditionInfo[] conds;

  /** All permissions as given, groups included. */
  PermissionInfo[] permInfos;

  /** The permissions that are not functional groups, or null. */
  PermissionInfo[] nonGroupPermissions;

  /** The functional groups among the permissions, or null. */
  String[] groupNames;

  /** Canonical DN chains of the signer conditions, by condition index; filled on demand. */
  Vector[] dnChains;

  ConditionalPermissionInfoImpl(String name, boolean allow, ConditionInfo[] conds,
      PermissionInfo[] nonGroupPermissions, String[] groupNames, PermissionInfo[] permInfos) {
    this.name = name;
    this.allow = allow;
    reset(conds, nonGroupPermissions, groupNames, permInfos);
  }

  /**
   * @throws IllegalArgumentException if there are no permissions or the access decision is
   *         neither allow nor deny
   */
  ConditionalPermissionInfoImpl(String name, ConditionInfo[] conds, PermissionInfo[] perms, String accessDecision) {
    // Checked before the access decision, so missing permissions are reported first.
    if (perms == null || perms.length == 0) {
      throw new IllegalArgumentException("PermissionInfo-s can't be null or empty");
    }
    this.name = name;
    this.allow = parseAccess(accessDecision);
    // Clones keep the caller's arrays from changing this info later. Groups are not split here, so
    // all permissions are kept in permInfos.
    reset(conds == null ? null : conds.clone(), null, null, perms.clone());
  }

  /**
   * Decodes an encoded ConditionalPermissionInfo.
   *
   * @throws IllegalArgumentException if the string is not properly formatted
   */
  static ConditionalPermissionInfo newEncoded(String encoded) {
    String s = encoded.trim();
    int open = s.indexOf('{');
    if (open == -1) {
      throw new IllegalArgumentException("Missing '{' in " + encoded);
    }
    // Everything before '{' is the access decision; parseAccess in the constructor validates it.
    String access = s.substring(0, open).trim();
    ArrayList conditions = new ArrayList(3);
    ArrayList permissions = new ArrayList(3);
    int i = open + 1;
    int len = s.length();
    while (true) {
      while (i < len && Character.isWhitespace(s.charAt(i))) {
        i++;
      }
      if (i == len) {
        throw new IllegalArgumentException("Missing '}' in " + encoded);
      }
      char c = s.charAt(i);
      if (c == '}') {
        break;
      }
      // Conditions are allowed only before the first permission; a later '[' is an unexpected
      // character.
      if (c == '[' && permissions.isEmpty()) {
        // closing returns the index after the bracket, so the substring includes both brackets.
        int end = closing(s, i, ']');
        conditions.add(new ConditionInfo(s.substring(i, end)));
        i = end;
      } else if (c == '(') {
        int end = closing(s, i, ')');
        permissions.add(new PermissionInfo(s.substring(i, end)));
        i = end;
      } else {
        throw new IllegalArgumentException("Unexpected character at " + i + " in " + encoded);
      }
    }
    if (permissions.isEmpty()) {
      throw new IllegalArgumentException("No permissions in " + encoded);
    }
    String name = null;
    // i is at the closing '}', so the rest is the optional quoted name.
    String rest = s.substring(i + 1).trim();
    if (rest.length() != 0) {
      // A lone '"' is rejected by the length check.
      if (rest.length() < 2 || rest.charAt(0) != '"' || rest.charAt(rest.length() - 1) != '"') {
        throw new IllegalArgumentException("Name must be quoted in " + encoded);
      }
      name = unescape(rest, encoded);
    }
    return new ConditionalPermissionInfoImpl(name,
        (ConditionInfo[]) conditions.toArray(new ConditionInfo[conditions.size()]),
        (PermissionInfo[]) permissions.toArray(new PermissionInfo[permissions.size()]), access);
  }

  static void setConditionalPermissionAdminImpl(ConditionalPermissionAdminImpl admin) {
    cpAdmin = admin;
  }

  /**
   * Replaces the conditions and permissions; the cached DN chains belong to the old conditions.
   */
  void reset(ConditionInfo[] conds, PermissionInfo[] nonGroupPermissions, String[] groupNames, PermissionInfo[] permInfos) {
    this.conds = conds == null ? NO_CONDS : conds;
    this.nonGroupPermissions = nonGroupPermissions;
    this.groupNames = groupNames;
    this.permInfos = permInfos;
    this.dnChains = null;
  }

  /**
   * Instantiates the conditions for the bundle (null: the system bundle). Conditions that are
   * already satisfied for good (Condition.TRUE) are left as null elements.
   *
   * @return the conditions, or null if this info does not apply to the bundle: a condition is
   *         Condition.FALSE or can't be instantiated
   */
  Condition[] getConditions(BundleImpl bundle) {
    Bundle b = bundle != null ? (Bundle) bundle : Framework.systemBundle;
    Condition[] result = new Condition[conds.length];
    for (int i = 0; i < conds.length; i++) {
      Condition c = createCondition(b, conds[i]);
      // One FALSE or uncreatable condition makes the whole row inapplicable to the bundle.
      if (c == null || c == Condition.FALSE) {
        return null;
      }
      // A null element marks a condition that is already satisfied for good.
      result[i] = c == Condition.TRUE ? null : c;
    }
    return result;
  }

  /**
   * The condition class is loaded like a permission class; its static getCondition(Bundle,
   * ConditionInfo) is used, or else its (Bundle, ConditionInfo) constructor.
   */
  private static Condition createCondition(Bundle b, ConditionInfo info) {
    try {
      Class cl = PermissionAdminImpl.getClass0(info.getType());
      if (cl == null) {
        throw new ClassNotFoundException(info.getType());
      }
      Class[] types = new Class[] {Bundle.class, ConditionInfo.class};
      Object[] args = new Object[] {b, info};
      Method m = null;
      try {
        m = (Method) Framework.security.doPrivileged(36, cl, "getCondition", types, null);
      } catch (NoSuchMethodException e) {
        // no factory method
      }
      // A non-static getCondition is ignored and the constructor is used.
      if (m != null && Modifier.isStatic(m.getModifiers())) {
        return (Condition) Framework.security.doPrivileged(33, m, args, null, null);
      }
      Constructor ctor = (Constructor) Framework.security.doPrivileged(35, cl, types, null, null);
      return (Condition) Framework.security.doPrivileged(32, ctor, args, null, null);
    } catch (Throwable t) {
      if (FWLog.LVL >= 1) {
        FWLog.instance.error(0L, "Can't create condition " + info, t);
      }
      return null;
    }
  }

  /**
   * The permissions to grant: the non-group permissions followed by the permissions of each
   * functional group.
   */
  PermissionInfo[] getPermissionInfosInternal() {
    // Without groups this never returns null; permInfos is used when nonGroupPermissions is not
    // set.
    if (groupNames == null) {
      return nonGroupPermissions != null ? nonGroupPermissions
          : permInfos != null ? permInfos : new PermissionInfo[0];
    }
    ArrayList all = new ArrayList();
    if (nonGroupPermissions != null) {
      for (int i = 0; i < nonGroupPermissions.length; i++) {
        all.add(nonGroupPermissions[i]);
      }
    }
    for (int i = 0; i < groupNames.length; i++) {
      // Unknown group names, and groups without permissions, add nothing.
      FunctionalPermissionGroup group = (FunctionalPermissionGroup) ALL_GROUPS.get(groupNames[i]);
      if (group != null && group.perms != null) {
        for (int j = 0; j < group.perms.length; j++) {
          all.add(group.perms[j]);
        }
      }
    }
    return (PermissionInfo[]) all.toArray(new PermissionInfo[all.size()]);
  }

  public String getName() {
    return name;
  }

  public ConditionInfo[] getConditionInfos() {
    // Returns a copy, so callers can't change the conditions.
    return conds.clone();
  }

  public PermissionInfo[] getPermissionInfos() {
    return permInfos == null ? null : permInfos.clone();
  }

  public String getAccessDecision() {
    return allow ? ConditionalPermissionInfo.ALLOW : ConditionalPermissionInfo.DENY;
  }

  public String getEncoded() {
    StringBuffer sb = new StringBuffer();
    // The output is in the form newEncoded parses, using the same escapes as unescape.
    sb.append(getAccessDecision()).append(" { ");
    for (int i = 0; i < conds.length; i++) {
      sb.append(conds[i].getEncoded()).append(' ');
    }
    if (permInfos != null) {
      for (int i = 0; i < permInfos.length; i++) {
        sb.append(permInfos[i].getEncoded()).append(' ');
      }
    }
    sb.append('}');
    if (name != null) {
      sb.append(" \"");
      for (int i = 0; i < name.length(); i++) {
        char c = name.charAt(i);
        switch (c) {
          case '"':
          case '\\':
            sb.append('\\').append(c);
            break;
          case '\r':
            sb.append("\\r");
            break;
          case '\n':
            sb.append("\\n");
            break;
          default:
            sb.append(c);
        }
      }
      sb.append('"');
    }
    return sb.toString();
  }

  public String toString() {
    return getEncoded();
  }

  /**
   * Removes this info from the Conditional Permission Admin, if it is still in its table.
   *
   * @throws SecurityException if the caller does not have AllPermission
   */
  public void delete() {
    // Only a thread returned here is unmarked in the finally block.
    Thread thread = PrivThManagerImpl.markCurrent0();
    try {
      // The permission check runs before the table is looked at.
      BasicSecurityImpl.sm.checkPermission(BasicSecurityImpl.all);
      ConditionalPermissionAdminImpl admin = cpAdmin;
      if (admin == null) {
        return;
      }
      synchronized (ConditionalPermissionAdminImpl.MONITOR) {
        // Another info with this name, or none, means this one was already replaced or removed.
        // The deletion itself runs outside MONITOR.
        if (admin.cpiMap.get(name) != this) {
          return;
        }
      }
      admin.deleteConditionalPermissionInfo(this, false);
    } finally {
      if (thread != null) {
        PrivThManagerImpl.unmark0(thread);
      }
    }
  }

  private static boolean parseAccess(String access) {
    // The access decision is matched ignoring case.
    if (ConditionalPermissionInfo.ALLOW.equalsIgnoreCase(access)) {
      return true;
    }
    if (ConditionalPermissionInfo.DENY.equalsIgnoreCase(access)) {
      return false;
    }
    throw new IllegalArgumentException("Access decision must be allow or deny: " + access);
  }

  /**
   * Returns the index after the character that closes the bracket at start; quoted arguments may
   * hold escaped quotes and the closing character.
   */
  private static int closing(String s, int start, char close) {
    boolean quoted = false;
    for (int i = start + 1; i < s.length(); i++) {
      char c = s.charAt(i);
      if (quoted) {
        // Inside quotes a backslash skips the next character, so \" does not end the quote, and a
        // closing character inside quotes is ignored.
        if (c == '\\') {
          i++;
        } else if (c == '"') {
          quoted = false;
        }
      } else if (c == '"') {
        quoted = true;
      } else if (c == close) {
        return i + 1;
      }
    }
    // Reached when the bracket is never closed outside quotes.
    throw new IllegalArgumentException("Missing '" + close + "' in " + s);
  }

  /** Unquotes and unescapes the quoted name q. */
  private static String unescape(String q, String encoded) {
    StringBuffer sb = new StringBuffer(q.length());
    int last = q.length() - 1;
    // last is the closing quote; both quotes are left out.
    for (int i = 1; i < last; i++) {
      char c = q.charAt(i);
      if (c == '\\') {
        // A backslash right before the closing quote would escape it and leave the name
        // unterminated.
        if (++i == last) {
          throw new IllegalArgumentException("Bad escape in name of " + encoded);
        }
        c = q.charAt(i);
        // Any other escaped character stands for itself, so \" gives " and \\ gives \.
        sb.append(c == 'n' ? '\n' : c == 'r' ? '\r' : c);
      } else if (c == '"') {
        // A quote inside the name has to be escaped.
        throw new IllegalArgumentException("Unescaped quote in name of " + encoded);
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }
}
