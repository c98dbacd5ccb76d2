package com.zalnoren.mbs.impl.framework;

import com.zalnoren.util.propertiesfile.NLS;

import org.osgi.framework.Version;

/**
 * VersionRange class
 */
public final class VersionRange {
  /** maximal version for check */
  static final Version MAX_VALUE = new Version(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);

  /** an empty version range */
  public static final VersionRange emptyRange = new VersionRange(null);

  /** the minimum range version */
  Version minVer;

  /** if minimum version is included in the range */
  boolean minIncl;

  /** the maximum range version */
  Version maxVer;

  /** if maximum version is included in the range */
  boolean maxIncl;

  /**
   *  Creates a version range from the given limits
   */
  public VersionRange(Version minVer, boolean minIncl,
                      Version maxVer, boolean maxIncl) {
    this.minVer = minVer;
    this.minIncl = minIncl;
    this.maxVer = maxVer;
    this.maxIncl = maxIncl;
  }

  /**
   * Parses the range; a null range includes every version
   */
  public VersionRange(String range) {
    // A null range becomes [0.0.0, MAX_VALUE], which includes every version.
    if (range != null) init(range, 0, false);
    else {
      minVer = Version.emptyVersion;
      minIncl = true;
      maxVer = MAX_VALUE;
      maxIncl = true;
    }
  }

  /**
   * Parses this Version range from pos position at header
   */
  public VersionRange(String header, int pos) {
    init(header, pos, false);
  }

  /**
   * Creates an uninitialized version range
   */
  public VersionRange() {}


  /**
   * Parses this Version range from pos position at header
   * @return end position of version range
   */
  public int init(String header, int pos, boolean parsing_list) {
    pos = BundleImpl.removeSpaces(header, pos);
    char ch = header.charAt(pos);
    boolean quoted = ch == '\"';
    if (quoted) ch = header.charAt(++pos);
    if ((ch != '(') && (ch != '[')) {
      // A bare version such as "1.2" means at least 1.2, with no upper limit; a leading quote is
      // left for initV to consume.
      pos = initV(header, quoted ? pos - 1 : pos, false);
      minVer = v;
      minIncl = true;
      maxVer = MAX_VALUE;
      maxIncl = true;
    } else {
      // Inside a list an interval must be quoted, since its comma would otherwise split the list.
      if (parsing_list && !quoted) {
        throw new IllegalArgumentException(NLS.fmt
            ("Invalid version, missing quote @{0}, header = {1}", String.valueOf(pos), header));
      }

      minIncl = header.charAt(pos) == '[';
      pos = BundleImpl.removeSpaces(header, ++pos);
      pos = initV(header, pos, true);
      minVer = v;
      pos = BundleImpl.removeSpaces(header, pos);
      if (header.charAt(pos) != ',') {
        throw new IllegalArgumentException(NLS.fmt
            ("Invalid version, missing comma @{0}, header = {1}", String.valueOf(pos), header));
      }
      pos = BundleImpl.removeSpaces(header, ++pos);
      pos = initV(header, pos, true);
      maxVer = v;
      pos = BundleImpl.removeSpaces(header, pos);
      maxIncl = header.charAt(pos) == ']';
      if (!maxIncl && (header.charAt(pos) != ')')) {
        throw new IllegalArgumentException(NLS.fmt
            ("Invalid version, missing interval close @{0}, header = {1}", String.valueOf(pos), header));
      }
      if (quoted) {
        // The closing quote must come right after the bracket, with no space between.
        ++pos;
        if (header.charAt(pos) != '\"') {
          throw new IllegalArgumentException(NLS.fmt
              ("Invalid version, quotes not closed @{0}, header = {1}", String.valueOf(pos), header));
        }
      }
      ++pos;
    }
    // Clears the scratch version so it does not outlive parsing.
    v = null;
    return pos;
  }

  /**
   * Returns the upper limit for the range
   * @return the upper limit
   */
  public Version getMaximum() {
    return maxVer;
  }

  /**
   * Returns true if maximum version is included
   * @return the inclusion of maximum
   */
  public boolean getIncludeMaximum() {
    return maxIncl;
  }


  /**
   * Returns the lower limit of the range
   * @return the lower limit
   */
  public Version getMinimum() {
    return minVer;
  }


  /**
   * Returns true if the minimum version is included in the range
   * @return is the minimum included
   */
  public boolean getIncludeMinimum() {
    return minIncl;
  }


  /**
   * Returns <code>true</code> if the version is in the range
   * @param version the version to be checked
   * @return <code>true</code> if the version is in the range specified
   */
  public boolean isIncluded(Version version) {
    // A range built with a null minimum, such as one from the no-argument constructor, includes
    // everything, even a null version.
    if(minVer == null) return true;
    if(version == null) return false;
    Version maxReq = (maxVer == null) ? MAX_VALUE : maxVer;
    // An exclusive limit moves the bound: the comparison must be at least 1 above the minimum and
    // at most -1 below the maximum.
    int minCheck = minIncl ? 0 : 1;
    int maxCheck = maxIncl ? 0 : -1;

    return version.compareTo(minVer) >= minCheck &&
           version.compareTo(maxReq) <= maxCheck;
  }



  /**
   * Compares the maximum by identity and the minimum by equality
   */
  public boolean sameSpecificationVersion(VersionRange v) {
    // The maximum is compared by reference, so equal but separate maximum objects count as
    // different.
    return (maxVer == v.maxVer) && minVer.equals(v.minVer);
  }


  /**
   * Compares two version ranges for equality
   * @return Version equality
   */
  public boolean equals(Object obj) {
    if (this == obj) return true;
    // Null compares as the emptyRange that includes every version.
    if (obj == null) obj = emptyRange;
    if (getClass() != obj.getClass()) return false;
    VersionRange v = (VersionRange)obj;
    return (minIncl == v.minIncl) &&
           (maxIncl == v.maxIncl) &&
           minVer.equals(v.minVer) &&
           maxVer.equals(v.maxVer);
  }



  /**
   * Returns the string representation of the range
   * @return String representation of the range
   */
  public String toString() {
    if (minVer == null) return Version.emptyVersion.toString();
    // An unbounded range prints as its minimum alone, the form init parses back.
    if (MAX_VALUE.equals(maxVer)) return minVer.toString();
    StringBuffer result = new StringBuffer();
    result.append(minIncl ? '[' : '(');
    result.append(minVer);
    result.append(',');
    result.append(maxVer);
    result.append(maxIncl ? ']' : ')');
    return result.toString();
  }


  /**
   * The version last parsed by initV
   */
  Version v = null;
  int initV(String str, int pos, boolean clause) {
    int size = str.length();
    boolean quoted = str.charAt(pos) == '\"';
    if (quoted) {
      if (clause) {
        throw new IllegalArgumentException(NLS.fmt
            ("Invalid version, extra quotes @{0}, header = {1}", String.valueOf(pos), str));
      }
      ++pos;
    }
    breakWhile:
    {
      for (int i = pos, size2 = str.length(); i < size2; ++i) {
        switch(str.charAt(i)) {
          // Any of these ends an unquoted version; inside quotes they are errors.
          case ';': case ',':  case ')':  case ']': case ' ':
            if (quoted) {
              throw new IllegalArgumentException(NLS.fmt
                  ("Invalid version, extra symbol @{0}, header = ", String.valueOf(i), str));
            }
            size = i;
            break breakWhile;
          case '\"':
            if (!quoted) {
              throw new IllegalArgumentException(NLS.fmt
                  ("Invalid version, extra quote @{0}, header = {1}", String.valueOf(i), str));
            }
            size = i;
            break breakWhile;
        }
      }
    }
    // A quoted version that runs to the end of the string has no closing quote.
    if (quoted && (size == str.length())) {
      throw new IllegalArgumentException(NLS.fmt
          ("Invalid version, missing quote @{0}, header = {1}", new Integer(size - 1), str));
    }
    v = Util.newVersion(str.substring(pos, size));
    // Returns the position past the closing quote when the version was quoted.
    return quoted ? size + 1 : size;
  }

}
