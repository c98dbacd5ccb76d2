/*
 * Holds one clause of the Bundle-NativeCode header and turns it into a requirement filter;
 * ManifestParser.parseValue builds it instead of a plain ManifestClause. The constructor moves the
 * osname, processor, language, osversion and selection-filter parameters into their own fields. It
 * keeps the remaining parameters, adds an osgi.native parameter holding the clause name, and
 * copies the directives. generateFilter joins the collected values into one AND filter.
 */
package com.zalnoren.util.manparser;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.VersionRange;

public class NativeClause extends ManifestClause
{
  private static final String OS_NAME_ATTR = "osgi.native.osname";
  private static final String OS_VERSION_ATTR = "osgi.native.osversion";
  private static final String PROCESSOR_ATTR = "osgi.native.processor";
  private static final String LANGUAGE_ATTR = "osgi.native.language";
  private static final String OPTIONAL_CLAUSE = "*";
  
  private final List<String> osNames = new ArrayList<String>(4);
  private VersionRange osVersion;
  private final List<String> languages = new ArrayList<String>(4);
  private final List<String> processorAliases = new ArrayList<String>(4);
  private String selectionFilter;
  private boolean isOptional = false;

  NativeClause(String clause, List<String> paramKeys, List<Object> paramValues, List<String> dirKeys, List<String> dirValues, String raw)
  {
    super(clause, raw);
    // A clause whose trimmed name is "*" keeps no parameters or directives and skips all parsing
    // below, so generateFilter returns null for it.
    if (isOptional = (OPTIONAL_CLAUSE.equals(clause.trim())))
    {
      parameters = new AttributePair[0];
      directives = new AttributePair[0];
      return;
    }
    List<AttributePair> otherPairs = new ArrayList<AttributePair>(4);
    for (int i = 0; i < paramKeys.size(); i++)
    {
      final String key = paramKeys.get(i);
      final String value = (String) paramValues.get(i);
      // Parameters without a value are dropped. Repeated osname, processor and language keys
      // accumulate, so osname=Linux;osname=Win32 gives two names. A repeated osversion or
      // selection-filter keeps only the last value.
      if (value != null)
      {
        if ("osname".equals(key))
        {
          osNames.add(value);
        }
        else if ("processor".equals(key))
        {
          processorAliases.add(value);
        }
        else if ("language".equals(key))
        {
          languages.add(value);
        }
        else if ("selection-filter".equals(key))
        {
          selectionFilter = value;
        }
        else if ("osversion".equals(key))
        {
          osVersion = new VersionRange(value);
        }
        else
        {
          otherPairs.add(new AttributePair(key, value));
        }
      }
    }
    // The clause name is appended last as an osgi.native parameter, alongside the keys not taken
    // into dedicated fields.
    otherPairs.add(new AttributePair(ManifestParser.NATIVE_NAMESPACE, clause));
    parameters = new AttributePair[otherPairs.size()];
    otherPairs.toArray(parameters);
    directives = new AttributePair[dirKeys.size()];
    for (int i = 0; i < dirKeys.size(); i++)
    {
      directives[i] = new AttributePair(dirKeys.get(i), dirValues.get(i));
    }
  }

  public List<String> getOsNames()
  {
    return osNames;
  }

  public VersionRange getOsVersion()
  {
    return osVersion;
  }

  public List<String> getProcessorAliases()
  {
    return processorAliases;
  }

  public String getSelectionFilter()
  {
    return selectionFilter;
  }

  public List<String> getLanguages()
  {
    return languages;
  }

  boolean isOptionalClause()
  {
    return isOptional;
  }

  /**
   * Each non-empty list becomes approximate-match terms, wrapped in an OR only when it has more
   * than one entry; the version range and selection filter are appended as they are. For
   * osname=Linux, osname=Win32 and processor=x86 the result is
   * (&(|(osgi.native.osname~=Linux)(osgi.native.osname~=Win32))(osgi.native.processor~=x86)).
   */
  public String generateFilter()
  {
    if (isOptional)
    {
      return null;
    }
    StringBuilder sb = new StringBuilder("(&");
    if (!osNames.isEmpty())
    {
      if (osNames.size() > 1)
      {
        sb.append("(|");
      }
      for (String os : osNames)
      {
        sb.append("(" + OS_NAME_ATTR + "~=" + os + ')');
      }
      if (osNames.size() > 1)
      {
        sb.append(")");
      }
    }
    if (!processorAliases.isEmpty())
    {
      if (processorAliases.size() > 1)
      {
        sb.append("(|");
      }
      for (String proc : processorAliases)
      {
        sb.append("(" + PROCESSOR_ATTR + "~=" + proc + ')');
      }
      if (processorAliases.size() > 1)
      {
        sb.append(")");
      }
    }
    if (!languages.isEmpty())
    {
      if (languages.size() > 1)
      {
        sb.append("(|");
      }
      for (String lang : languages)
      {
        sb.append("(" + LANGUAGE_ATTR + "~=" + lang + ')');
      }
      if (languages.size() > 1)
      {
        sb.append(")");
      }
    }
    if (osVersion != null)
    {
      sb.append(osVersion.toFilterString(OS_VERSION_ATTR));
    }
    if (selectionFilter != null)
    {
      sb.append(selectionFilter);
    }
    sb.append(')');
    // With nothing appended the builder holds just "(&)", three characters, so the method returns
    // null instead of an empty AND.
    return sb.length() > 3 ? sb.toString() : null;
  }
}
