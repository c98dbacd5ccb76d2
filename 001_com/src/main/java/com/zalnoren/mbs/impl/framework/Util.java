package com.zalnoren.mbs.impl.framework;

import com.zalnoren.util.hash.LRUCache;

import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.osgi.framework.Version;

/**
 * Util helper class
 */
public class Util {

  static LRUCache versionCache = new LRUCache(50);

  private Util() {}

  public static Version newVersion(String str) {
    if(str  == null) return Version.emptyVersion;
    // A cache miss parses the string; only versions with no qualifier are cached, so qualified
    // strings are parsed again on each call.
    Version ret = (Version)versionCache.get(str);
    if(ret ==null) ret = Version.parseVersion(str);
    String q = ret.getQualifier();
    if(q == null || q.length()==0) versionCache.put(str, ret);
    return ret;
  }

  /**
   * Matches name from index n against pattern from index p, where each '*' in the pattern stands
   * for any run of characters, also an empty one.
   */
  static boolean matchesSymbolicNamePattern(String pattern, int p, String name, int n) {
    for (; p < pattern.length(); p++, n++) {
      char c = pattern.charAt(p);
      if (c == '*') {
        for (; n <= name.length(); n++) {
          if (matchesSymbolicNamePattern(pattern, p + 1, name, n)) {
            return true;
          }
        }
        return false;
      }
      if (n >= name.length() || name.charAt(n) != c) {
        return false;
      }
    }
    return n == name.length();
  }

  static Version[] VERSIONS = {
    new Version(1, 0, 0), new Version(1, 1, 0), new Version(1, 2, 0),
    new Version(2, 0, 0), new Version(2, 1, 0), new Version(2, 2, 0),
    new Version(3, 0, 0), new Version(3, 1, 0), new Version(3, 2, 0)
  };


  /**
   * Builds the filter directive of a requirement: (namespace=name), then (bundle-symbolic-name=bsn)
   * and one (key=value) per attribute, joined with '&' when more than one. The name is taken as is
   * (a wildcard name keeps its '*'; an empty one matches any value); attribute values are escaped.
   * With skipBundleAttrs the bundle-version and bundle-symbolic-name attributes are left out, as a
   * required bundle matches them apart from the filter.
   */
  static String createFilter(Hashtable<String, Object> attributes, boolean skipBundleAttrs, String namespace,
      String name, String bsn) {
    StringBuffer b = new StringBuffer();
    int clauses = 0;
    if (name != null) {
      b.append('(').append(namespace).append('=').append(name.length() == 0 ? "*" : name).append(')');
      clauses++;
    }
    if (bsn != null) {
      b.append("(bundle-symbolic-name=").append(escapeFilterValue(bsn)).append(')');
      clauses++;
    }
    if (attributes != null) {
      for (Iterator<Map.Entry<String, Object>> it = attributes.entrySet().iterator(); it.hasNext();) {
        Map.Entry<String, Object> e = it.next();
        String key = e.getKey();
        if (skipBundleAttrs && ("bundle-version".equals(key) || "bundle-symbolic-name".equals(key))) {
          continue;
        }
        b.append('(').append(key).append('=').append(escapeFilterValue(String.valueOf(e.getValue()))).append(')');
        clauses++;
      }
    }
    if (clauses == 0) {
      return "(" + namespace + "=*)";
    }
    return clauses == 1 ? b.toString() : "(&" + b + ')';
  }

  /** Escapes the characters a filter value may not hold as they are: \ * ( ). */
  static String escapeFilterValue(String value) {
    StringBuffer b = new StringBuffer(value.length() + 4);
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '\\' || c == '*' || c == '(' || c == ')') {
        b.append('\\');
      }
      b.append(c);
    }
    return b.toString();
  }

  static Vector copy(Vector v) {
    if (v == null) return null;
    try {
      // All elements must share the first element's class and that class must have a copy
      // constructor; an empty vector, or any failure, gives null.
      Class c = v.firstElement().getClass();
      Constructor constructor = c.getDeclaredConstructor(c);
      Vector v2 = new Vector(v.size());
      for(int i=0; i<v.size(); i++)
        v2.addElement(constructor.newInstance(v.elementAt(i)));
      return v2;
    } catch (Throwable t) {}
    return null;
  }

}
