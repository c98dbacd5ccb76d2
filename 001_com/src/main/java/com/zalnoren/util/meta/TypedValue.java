package com.zalnoren.util.meta;

import com.zalnoren.util.hash.LRUCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.osgi.framework.Version;

/**
 * Converts a string that describes object to its corresponding value.
 * 
 * 
 */
public class TypedValue {
  /**
   * String representation of <code>String</code> type.
   */
  public static String         TYPE_STRING  = "String";

  /**
   * String representation of <code>Double</code> type.
   */
  public static String         TYPE_DOUBLE  = "Double";

  /**
   * String representation of <code>Long</code> type.
   */
  public static String         TYPE_LONG    = "Long";

  /**
   * String representation of <code>Version</code> type.
   */
  public static String         TYPE_VERSION = "Version";

  /**
   * String representation of <code>List</code> type.
   */
  public static String         TYPE_LIST    = "List";

  /**
   * A cache for keeping version strings
   */
  private static LRUCache<String, Version> versionCache = new LRUCache<String, Version>(100);

  /**
   * Create a version from a string. These strings are cached, so in some
   * cases already instantiated version could be returned.
   * 
   * @param version the string representation of the version object
   * @return the version object
   */
  public static Version getVersion(String version) {
    // A null string maps to the shared empty version instead of failing in the parser.
    if (version == null) {
      return Version.emptyVersion;
    }
    Version ret = null;
    // The lookup, parse and put happen under one lock, so two threads parsing the same new string
    // store a single entry.
    synchronized (versionCache) {
      ret = versionCache.get(version);
      if (ret == null) {
        ret = Version.parseVersion(version);
      }
      // A cache hit is put again, which refreshes its place in the LRU order; only the qualifier
      // test decides whether it is stored.
      String q = ret.getQualifier();
      if (q == null || q.length() == 0) { // only versions without qualifier are cached
        versionCache.put(version, ret);
      }
    }
    return ret;
  }
  
  /**
   * Splits a string on a separator char. The used separator is comma ','.
   * The comma is escaped if it is preceeded by '\\' (backslash) or if 
   * <code>quoteEscape</code> is set to <code>true</code> it must be between a pair 
   * of quote characters - ('"').  
   * 
   * <p>A backslash makes the following character literal; the backslash itself
   * is erased from the returned parts. Quote characters are always kept in the
   * returned parts. A trailing empty part is not returned.
   * 
   * <p>Example: <code>escapeSplit("aaa\,bbb,ccc", false);</code> will return collection of two elements:
   *   <ol>  
   *     <li> aaa,bbb
   *     <li> ccc 
   *   </ol>
   * 
   * @param toSplit the source string
   * @param quoteEscape separators placed between quotes should be also escaped
   * @return collection of strings that are located between original separators 
   */
	public static List<String> escapeSplit(String toSplit, boolean quoteEscape) {
		//-> ',' can be inside [""] and escaped with '\' 
		ArrayList<String> parts= new ArrayList<String>(3);
		StringBuffer current= new StringBuffer();
		boolean inQuotes= false;
		int len= toSplit.length();
		for (int i=0; i<len; i++) {	
			char ch= toSplit.charAt(i);
			// A backslash as the last character has nothing to escape, so it falls through and is
			// kept as a plain character.
			if (ch == '\\' && i+1 < len) {
				current.append(toSplit.charAt(i+1));
				i++;
			} else if (ch == '"') {
				// The quote state is tracked even when quoteEscape is false; it then only affects
				// which commas split.
				inQuotes= !inQuotes;
				current.append('"');
			} else if (ch == ',' && (!quoteEscape || !inQuotes)) {
				parts.add(current.toString());
				current.delete(0, current.length());
			} else {
				current.append(ch);	
			}
		}
		// An empty last part is dropped, so "a," gives one element and "" gives an empty list,
		// while ",a" keeps a leading empty part.
		if (current.length() > 0) {
			parts.add(current.toString());
		}
		return parts;
	}
	
  /**
   * Gets an object from its <code>String</code> representation.
   * Supported objects are <code>String</code>, <code>Double</code>,
   * <code>Long</code>, <code>Version</code>, <code>List</code>
   * (<code>String</code>, <code>Double</code>, <code>Long</code>,
   * <code>Version
   * </code>).
   * Example: <code>List<Double></code>.
   * <br>
   * 
   * @param className the type of the object
   * @param value the value of the object, a comma separated list for
   * <code>List</code>. The <code>,</code> need to be escaped with <code>\</code>.
   * 
   * @return the object
   * 
   * @throws IllegalArgumentException if cannot convert the values
   * @throws NumberFormatException if a number cannot be parsed
   */
  public static <A extends Object> A getObject(String className, String value)
      throws IllegalArgumentException, NumberFormatException {
    // Delegates with trimList false, so String list elements keep their surrounding spaces.
    return TypedValue.<A>getObject(className, value, false);
  }
  public static <A extends Object> A getObject(String className, String value, boolean trimList)
                                                                                                  throws IllegalArgumentException, NumberFormatException {
    Object ret = null;
    
    // An empty value returns "" whatever the requested type, even Long or List; a null value
    // throws NullPointerException here.
    if (value.length() == 0)
      return (A) "";
    
    // Only one leading and one trailing quote are stripped, each on its own, so "\"abc" becomes
    // "abc" as well.
    if (value.charAt(0) == '"')
      value = value.substring(1);
    if (value.endsWith("\""))
      value = value.substring(0, value.length()-1);
    // All spaces are removed from the type name, so "List < Long >" matches as "List<Long>".
    StringBuffer fixedName = new StringBuffer();
    for (int i = 0; i < className.length(); i++) {
      char c = className.charAt(i);
      if (c != ' ')
        fixedName.append(c);
    }
    className = fixedName.toString();
    
    if (TYPE_STRING.equals(className))
      ret = value;
    else if (TYPE_DOUBLE.equals(className))
      ret = Double.valueOf(value);
    else if (TYPE_LONG.equals(className))
      ret = Long.valueOf(value);
    else if (TYPE_VERSION.equals(className))
      ret = getVersion(value);
    else if (className.startsWith(TYPE_LIST)) {
      String genericType = null;
      int fr = className.indexOf('<');
      int to = className.indexOf('>');
      
      // When there are no brackets, or they are in the wrong order, genericType stays null and the
      // list holds plain strings.
      if ((fr != -1) && (fr < to)) {
        genericType = className.substring(fr + 1, to);
      }
      
      List paramList = new ArrayList(1);
      int ltype = 0;
      if (TYPE_STRING.equals(genericType)) {
        ltype = 1;
      }
      else if (TYPE_DOUBLE.equals(genericType)) {
        ltype = 2;
      }
      else if (TYPE_LONG.equals(genericType)) {
        ltype = 3;
      }
      else if (TYPE_VERSION.equals(genericType)) {
        ltype = 4;
      }
      
      // Quotes are not honoured here, so a comma inside quotes still splits; only a backslash
      // escapes it.
      Collection<String> tokens = escapeSplit(value, false);
      switch (ltype) {
        // An unknown or missing element type falls through to the String branch.
        case 0 :
        case 1 :
          for (String token : tokens)
          paramList.add(trimList ? token.trim() : token);
          break;
        // Numeric and version elements are always trimmed, whatever trimList says, because the
        // parsers reject surrounding spaces.
        case 2 :
          for (String token : tokens)
          paramList.add(Double.valueOf(token.trim()));
          break;
        case 3 :
          for (String token : tokens)
          paramList.add(Long.valueOf(token.trim()));
          break;
        case 4 :
          for (String token : tokens)
          paramList.add(getVersion(token.trim()));
          break;
      }
      
      ret = paramList;
    }
    else
      throw new IllegalArgumentException(className + ' ' + value);
    // This cast is unchecked, so a caller asking for the wrong type gets a ClassCastException at
    // its own assignment.
    return (A) ret;
  }
}
