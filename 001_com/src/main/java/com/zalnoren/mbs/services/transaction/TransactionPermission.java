/*
 * Parses the comma-separated actions into a bit mask once, at construction; implies, equals,
 * hashCode and getActions all work on that mask.
 */
package com.zalnoren.mbs.services.transaction;

import java.security.Permission;
import java.util.StringTokenizer;

/**
 * Permission to use the TransactionManager. Actions: "get" (getTransaction) and "begin" (begin),
 * comma separated. The name is not significant; the manager checks with a null name.
 */
public final class TransactionPermission extends Permission {

  private static final int GET = 1;
  private static final int BEGIN = 2;

  private final int mask;

  public TransactionPermission(String name, String actions) {
    super(name);
    mask = parseActions(actions);
  }

  private static int parseActions(String actions) {
    if (actions == null) {
      throw new IllegalArgumentException("No actions given");
    }
    // Tokens are trimmed and matched ignoring case, so " Get , BEGIN" gives GET | BEGIN = 3, and a
    // repeated action only sets its bit again.
    int mask = 0;
    StringTokenizer st = new StringTokenizer(actions, ",");
    while (st.hasMoreTokens()) {
      String action = st.nextToken().trim();
      if (action.equalsIgnoreCase("get")) {
        mask |= GET;
      } else if (action.equalsIgnoreCase("begin")) {
        mask |= BEGIN;
      } else {
        throw new IllegalArgumentException("Unknown action: " + action);
      }
    }
    // An empty string, or one of only commas, yields no token, so the mask stays 0 and is rejected
    // here.
    if (mask == 0) {
      throw new IllegalArgumentException("No actions given");
    }
    return mask;
  }

  public boolean implies(Permission p) {
    // True only when every bit of p's mask is in this one: "get,begin" (3) implies "get" (1),
    // since 3 & 1 == 1, but not the reverse; names are not compared.
    return p instanceof TransactionPermission && (mask & ((TransactionPermission) p).mask) == ((TransactionPermission) p).mask;
  }

  public boolean equals(Object o) {
    if (!(o instanceof TransactionPermission)) {
      return false;
    }
    TransactionPermission tp = (TransactionPermission) o;
    String name = getName();
    return mask == tp.mask && (name == null ? tp.getName() == null : name.equals(tp.getName()));
  }

  public int hashCode() {
    String name = getName();
    return mask ^ (name == null ? 0 : name.hashCode());
  }

  public String getActions() {
    switch (mask) {
      case GET:
        return "get";
      case BEGIN:
        return "begin";
      default:
        // Only mask 3 reaches here, because the constructor allows only nonzero masks of the two
        // bits.
        return "get,begin";
    }
  }
}
