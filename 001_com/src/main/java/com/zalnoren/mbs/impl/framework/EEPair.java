/*
 * Pairs an execution environment name with its OSGi version and matches the pair against filters
 * or attribute maps. The property maps are built lazily, and a second map swaps JavaSE and J2SE so
 * either name satisfies a requirement.
 */
package com.zalnoren.mbs.impl.framework;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.Version;

class EEPair {
  private String eeName;
  private Version version;
  private static final String JAVA_SE = "JavaSE";
  private static final String J2_SE = "J2SE";

  private Map<String, Object> props;
  private Map<String, Object> propsAlt;
  // alternative props: the same as props but with the alternative
  // JavaSE/J2SE name to match filters

  EEPair(String eeName, Version version) {
    this.eeName = eeName;
    this.version = version;
  }

  String getEEName() {
    return eeName;
  }

  Version getVersion() {
    return version;
  }

  /**
   * Both maps are filled together on first use. props is the only null test, so propsAlt is never
   * read before it exists.
   */
  void ensurePropsInit() {
    if (props == null) {
      props = new HashMap<String, Object>(2);
      propsAlt = new HashMap<String, Object>(2);
      props.put("osgi.ee", eeName);
      props.put("version", version);
      propsAlt.put("version", version);

      // Example: eeName javase gives propsAlt osgi.ee=J2SE, since the comparison ignores case. Any
      // other name is copied unchanged.
      if (JAVA_SE.equalsIgnoreCase(eeName)) {
        propsAlt.put("osgi.ee", J2_SE);
      } else if (J2_SE.equalsIgnoreCase(eeName)) {
        propsAlt.put("osgi.ee", JAVA_SE);
      } else {
        propsAlt.put("osgi.ee", eeName);
      }
    }
  }

  boolean matches(String filter) {
    try {
      // Any failure to parse the filter string counts as no match.
      return matches(FrameworkUtil.createFilter(filter));
    } catch (Exception e) {
      return false;
    }
  }

  boolean matches(Filter filter) {
    ensurePropsInit();
    return filter.matches(props) || filter.matches(propsAlt);
  }

  boolean matches(Map<String, Object> attributes) {
    ensurePropsInit();
    // Every attribute must match, so an empty map matches. A List value matches if it contains the
    // value from either map. A non-List value under a key absent from both maps fails, because it
    // is compared against null.
    for (Map.Entry<String, Object> entry : attributes.entrySet()) {
      Object value = entry.getValue();
      Object comparedValue = props.get(entry.getKey());
      Object comparedValueAlt = propsAlt.get(entry.getKey());
      if (value instanceof List) {
        List<?> list = (List<?>) value;
        if (!list.contains(comparedValue) && !list.contains(comparedValueAlt)) {
          return false;
        }
      } else {
        if (!value.equals(comparedValue) && !value.equals(comparedValueAlt)) {
          return false;
        }
      }
    }
    return true;
  }
  
  public String toString(){
    return '[' + eeName + '-' + version + ']';
  }

}
