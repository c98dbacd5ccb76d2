package com.zalnoren.mbs.impl.framework;

import com.zalnoren.util.hash.LRUCache;

import java.lang.reflect.Constructor;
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
