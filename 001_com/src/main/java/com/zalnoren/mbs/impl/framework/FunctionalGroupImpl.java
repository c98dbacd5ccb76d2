/*
 * Holds a named group of permission infos with an optional description, source bundle and
 * localization file, and converts it to and from one line of five colon-separated fields: alias,
 * escaped description, bundle id (-1 for none), localization file and the concatenated encoded
 * permissions. The line constructor parses what toString writes, looking up the bundle id among
 * the installed bundles. The localized getters translate "%"-prefixed values through a resource
 * bundle loaded from the source bundle.
 */
package com.zalnoren.mbs.impl.framework;

import com.zalnoren.mbs.framework.policy.FunctionalGroup;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.propertiesfile.ResourceBundle;

import java.util.Locale;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.service.permissionadmin.PermissionInfo;

/**
 * Implementation of a functional group of permissions, which can be stored
 * as a single colon separated line.
 */
public final class FunctionalGroupImpl implements FunctionalGroup {
  /**
   * Only colons in the description are escaped, so the alias ends at the first colon of a line.
   */
  private static final String SEPARATOR = ":";

  private String alias;
  private String description;
  private Bundle source;
  private String localizationFile;
  private PermissionInfo[] perms;


  public FunctionalGroupImpl(String alias, String description, Bundle source, String localizationFile, PermissionInfo[] perms) {
    this.alias = alias;
    this.description  = description;
    this.source  = source;
    this.localizationFile = localizationFile;
    this.perms = perms;
  }

  //do not allow empty params indications except for descr & locfile
  public FunctionalGroupImpl(String line) {
    description = null;
    source = null;
    localizationFile = null;
    // At least four separators are needed; everything after the fourth is the permission list, so
    // colons inside permissions are kept.
    int indx1 = line.indexOf(SEPARATOR);
    // toString writes a colon in the description as "\:" and a backslash as "\\", so the
    // description ends at the first colon that no backslash escapes.
    int indx2 = indx1 + 1;
    while(indx1 != -1 && indx2 < line.length() && line.charAt(indx2) != ':')
      indx2 += line.charAt(indx2) == '\\' ? 2 : 1;
    // Example: in "g:a\:b:5:loc:(…)" indx1 is 1, the scan steps over the escaped pair at 3 and
    // stops at 6, so the description unescapes to "a:b" and the bundle id is "5". With no
    // unescaped colon left, indx2 becomes -1 and the line is rejected.
    if(indx1 == -1 || indx2 >= line.length())
      indx2 = -1;
    int indx3 = line.indexOf(SEPARATOR, indx2 + 1);
    int indx4 = line.indexOf(SEPARATOR, indx3 + 1);

    if(indx1 == -1 || indx2 == -1 || indx3 == -1 || indx4 == -1) {
      throw new IllegalArgumentException(NLS.fmt("FunctionalGroup: {0}", line));
    }

    alias = line.substring(0, indx1);

    // Empty fields leave description and localizationFile null, matching toString, which writes
    // null as an empty field.
    if(indx1 + 1 != indx2)
      description = line.substring(indx1 + 1, indx2).replaceAll("\\\\([\\\\:])", "$1");

    String bidS = line.substring(indx2 + 1, indx3);
    try{
      long bid = new Long(bidS).longValue();
      // The search starts at index 1, so the first entry of Framework.bundles.getBundles() is
      // never matched; an id of -1, or one that matches no bundle, leaves source null.
      if(bid != -1){
        Bundle[] bundles = Framework.bundles.getBundles();
        for(int i = 1; i < bundles.length; i++) {
          Bundle bundle = bundles[i];
          if(bundle.getBundleId() == bid){
            source = bundle;
            break;
          }
        }
      }
    }catch(NumberFormatException e){
      // A non-numeric id is only logged; source stays null and parsing goes on.
      if(FWLog.LVL >= 1){
        FWLog.instance.error(0L, NLS.fmt("[Framework Access Service] Error in functional groups file I/O: FunctionalGroup: {0}", bidS), e);
      }
    }

    if(indx3 + 1 != indx4)
      localizationFile = line.substring(indx3 + 1, indx4);

    perms = string2PermInfo(line.substring(indx4 + 1));
  }

  public String getAlias() {
    return alias;
  }

  public String getAlias(Locale locale) {
    return getLocalized(alias, locale);
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String newDescription) {
    description = newDescription;
  }

  public String getDescription(Locale locale) {
    return getLocalized(description, locale);
  }

  public Bundle getSource() {
    return source;
  }

  public void setSource(Bundle newSource) {
    source = newSource;
  }

  public String getLocalizationFile() {
    return localizationFile;
  }

  public void setLocalizationFile(String newLocalizationFile) {
    localizationFile = newLocalizationFile;
  }

  public PermissionInfo[] getPermissions() {
    return perms;
  }

  /**
   * Backslashes are doubled before colons are escaped; in the other order the escaping backslash
   * would be doubled too. Example: a:b\c is written as a\:b\\c.
   */
  public String toString() {
    return new StringBuffer().append(alias)
      .append(SEPARATOR).append(((description == null)? "" : description.replace("\\", "\\\\").replace(SEPARATOR, "\\:")))
      .append(SEPARATOR).append(((source == null)? -1 : source.getBundleId()))
      .append(SEPARATOR).append(((localizationFile == null)? "" : localizationFile))
      .append(SEPARATOR).append(permInfo2String(perms)).toString();
  }

  /**
   * Only values starting with "%" are translated, and only when both source and localizationFile
   * are set; the lookup drops the "%", so "%name" reads key "name", and a missing resource bundle
   * returns the value unchanged.
   */
  private final String getLocalized(String key, Locale locale) {
    if(key == null || key.length() < 1 || key.charAt(0) != '%' || source == null || localizationFile == null)
      return key;

    ResourceBundle bundle = ResourceBundle.getBundle(localizationFile, (locale == null)? null : locale.toString(), source);
    if(bundle == null)
      return key;

    return (String)bundle.getObject(key.substring(1));
  }

  /**
   * Splits concatenated encodings by matching parentheses: "(a (b))(c)" gives "(a (b))" then
   * "(c)", and text outside parentheses is skipped. An unclosed group takes the rest of the
   * string, and the PermissionInfo constructor throws IllegalArgumentException on a malformed
   * piece.
   */
  private final static PermissionInfo[] string2PermInfo(String data){
    ///example: permInfo1permInfo2...        where permInfoi== "(class name)"
    Vector results = new Vector();
    int pos = 0;

    while(pos < data.length()) {
      int startPos = data.indexOf('(', pos);
      if(startPos == -1)
        break;
      int count = 1;
      pos = startPos;

      while(pos != -1 && pos < data.length() && count != 0) {
        int nextOpen = data.indexOf('(', pos + 1);
        int nextClose = data.indexOf(')', pos + 1);

        // Find the next paren of the same state
        if(nextOpen != -1 && nextOpen < nextClose) {
          count++;
          pos = nextOpen;
        } else {
          count--;
          pos = nextClose;
        }
      }

      if(pos == -1)
        pos = data.length();

      PermissionInfo perm = new PermissionInfo(data.substring(startPos, pos == data.length()? pos : pos + 1));
      results.addElement(perm);
    }

    PermissionInfo[] res = new PermissionInfo[results.size()];
    results.copyInto(res);

    return res;
  }

  /**
   * A null array gives an empty string.
   */
  private final static String permInfo2String(PermissionInfo[] permissions){
    StringBuffer sb = new StringBuffer();

    if(permissions != null){
      for(int i = 0; i < permissions.length; i++){
        sb.append(permissions[i].getEncoded());
      }
    }
    return sb.toString();
  }
}
