package com.zalnoren.util.propertiesfile;

import java.util.Comparator;
import java.util.StringTokenizer;

/**
 * Comparator for locales.
 * Locales with fewer '_'-separated tokens come first; locales with the
 * same number of tokens are ordered lexicographically.
 * For example p_va comes before p_va_PL, which comes before p_va_PL_WIN.
 */
class LocalesComparator implements Comparator<String> {
  private static final String SEP = "_";

  public int compare(String o1, String o2) {
    // Empty tokens are not counted, so "a__b" counts as two tokens, the same as "a_b".
    final int c1 = new StringTokenizer(o1, SEP, false).countTokens();
    final int c2 = new StringTokenizer(o2, SEP, false).countTokens();
    if (c1 == c2) {
      return o1.compareTo(o2);
    }
    // A different token count settles the order before any text comparison, so "z" comes before
    // "a_b".
    return c1 < c2 ? -1 : 1;
  }
}
