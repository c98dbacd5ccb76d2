package com.zalnoren.util.manparser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Constants;
import org.osgi.resource.Capability;
import org.osgi.resource.Requirement;
import org.osgi.resource.Resource;

/**
 * A capability or requirement of a {@link ResourceInfo}, made from a manifest clause or, for
 * Bundle-NativeCode and Bundle-RequiredExecutionEnvironment, from a whole header.
 */
final class ManifestEntry implements Capability, Requirement
{
  private static final String EE_NAMESPACE = "osgi.ee";

  private final String namespace;
  private final Map<String, Object> attributes = new HashMap<String, Object>(4);
  private final Map<String, String> directives = new HashMap<String, String>(2);
  private final ResourceInfo resource;

  /**
   * For Provide-Capability and Require-Capability clauses: the clause name is the namespace.
   */
  public ManifestEntry(ManifestClause clause, ResourceInfo resource)
  {
    this.namespace = clause.name;
    this.resource = resource;
    putAll(clause);
  }

  /**
   * The clause name becomes the value of the attribute named by the namespace, as in
   * osgi.wiring.package=org.example for an Export-Package or Import-Package clause.
   */
  public ManifestEntry(ManifestClause clause, ResourceInfo resource, String namespace)
  {
    this.namespace = namespace;
    this.resource = resource;
    putAll(clause);
    // Put after the clause's own attributes, so it replaces an attribute of the same name.
    attributes.put(namespace, clause.name);
  }

  /**
   * One requirement for the whole header, whose filter is the OR of the clause filters.
   */
  public ManifestEntry(ManifestHeader header, ResourceInfo resource, String namespace)
  {
    this.namespace = namespace;
    this.resource = resource;
    List<String> filters = new ArrayList<String>(header.getClauses().size());
    for (ManifestClause clause : header.getClauses())
    {
      if (clause instanceof NativeClause)
      {
        NativeClause nc = (NativeClause) clause;
        // the clause "*" makes the native code optional
        if (nc.isOptionalClause())
        {
          // Marks the requirement as optional resolution; the "*" clause adds no filter.
          directives.put(Constants.RESOLUTION_DIRECTIVE, Constants.RESOLUTION_OPTIONAL);
        }
        else if (nc.generateFilter() != null)
        {
          filters.add(nc.generateFilter());
        }
      }
      else if (EE_NAMESPACE.equals(namespace))
      {
        filters.add(eeFilter(clause.name));
      }
    }
    // With no filters there is no filter directive and no attributes, so ManifestClause.match
    // accepts any capability of the namespace.
    if (filters.size() == 1)
    {
      directives.put(Constants.FILTER_DIRECTIVE, filters.get(0));
    }
    else if (filters.size() > 1)
    {
      StringBuilder sb = new StringBuilder("(|");
      for (String f : filters)
      {
        sb.append(f);
      }
      directives.put(Constants.FILTER_DIRECTIVE, sb.append(')').toString());
    }
  }

  /**
   * An execution environment name such as JavaSE-1.8 or CDC-1.0/Foundation-1.0 becomes a filter on
   * its name without the versions (CDC/Foundation) and on the version; J2SE is named JavaSE.
   */
  private static String eeFilter(String ee)
  {
    StringBuilder name = new StringBuilder();
    String version = null;
    for (String part : ee.trim().split("/"))
    {
      int pos = part.lastIndexOf('-');
      // The dash must be followed by a digit, so a part like Foundation-Ext keeps its dash.
      // JavaSE-1.8 gives (&(osgi.ee=JavaSE)(version=1.8)). When several parts carry a version, the
      // last one is used.
      if (pos > 0 && pos < part.length() - 1 && Character.isDigit(part.charAt(pos + 1)))
      {
        version = part.substring(pos + 1);
        part = part.substring(0, pos);
      }
      name.append(name.length() > 0 ? "/" : "").append("J2SE".equals(part) ? "JavaSE" : part);
    }
    String nameFilter = '(' + EE_NAMESPACE + '=' + name + ')';
    return version == null ? nameFilter : "(&" + nameFilter + '(' + Constants.VERSION_ATTRIBUTE + '=' + version + "))";
  }

  private void putAll(ManifestClause clause)
  {
    // attributes and directives given without a value carry nothing
    for (AttributePair p : clause.parameters)
    {
      if (p.value != null)
      {
        attributes.put(p.key, p.value);
      }
    }
    for (AttributePair p : clause.directives)
    {
      if (p.value != null)
      {
        directives.put(p.key, (String) p.value);
      }
    }
  }

  public String getNamespace()
  {
    return namespace;
  }

  public Map<String, String> getDirectives()
  {
    // Read-only views: callers cannot change the maps, but the views still reflect this object's
    // maps.
    return Collections.unmodifiableMap(directives);
  }

  public Map<String, Object> getAttributes()
  {
    return Collections.unmodifiableMap(attributes);
  }

  public Resource getResource()
  {
    return resource;
  }

  public String toString()
  {
    return namespace + "; attrs = " + attributes + ", dirs = " + directives;
  }
}
