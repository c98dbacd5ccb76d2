package com.zalnoren.util.manparser;

import java.util.List;
import java.util.Map;

import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.Version;
import org.osgi.framework.VersionRange;
import org.osgi.resource.Capability;
import org.osgi.resource.Requirement;

/**
 * One clause of a manifest header: a name followed by attributes (name=value) and directives
 * (name:=value).
 */
public class ManifestClause
{
  protected AttributePair[] parameters;
  protected AttributePair[] directives;
  final String name;
  final String raw;

  /**
   * The lists are copied, so the caller may reuse them for the next clause.
   */
  public ManifestClause(String name, List<String> paramKeys, List<Object> paramValues, List<String> dirKeys, List<String> dirValues, String raw)
  {
    this(name, raw);
    // The key and value lists must have equal sizes, since values are taken by index.
    parameters = new AttributePair[paramKeys.size()];
    for (int i = 0; i < parameters.length; i++)
    {
      parameters[i] = new AttributePair(paramKeys.get(i), paramValues.get(i));
    }
    directives = new AttributePair[dirKeys.size()];
    for (int i = 0; i < directives.length; i++)
    {
      directives[i] = new AttributePair(dirKeys.get(i), dirValues.get(i));
    }
  }

  /**
   * A subclass fills parameters and directives itself.
   */
  protected ManifestClause(String name, String raw)
  {
    this.name = name;
    this.raw = raw;
  }

  /**
   * Tells whether the capability satisfies the requirement. The namespaces must be equal. A
   * requirement with a filter directive matches when the filter matches the capability's
   * attributes. Without a filter, each attribute of the requirement must be present in the
   * capability with the same value; version and bundle-version are version ranges there, and a
   * single version means that version or any later one.
   */
  public static boolean match(Requirement req, Capability cap)
  {
    // A requirement without a namespace matches capabilities of any namespace.
    if (req.getNamespace() != null && !req.getNamespace().equals(cap.getNamespace()))
    {
      return false;
    }
    Map<String, Object> capAttrs = cap.getAttributes();
    String filter = req.getDirectives().get(Constants.FILTER_DIRECTIVE);
    try
    {
      if (filter != null)
      {
        // When a filter is given, the requirement's plain attributes are not checked.
        return FrameworkUtil.createFilter(filter).matches(capAttrs);
      }
      for (Map.Entry<String, Object> attr : req.getAttributes().entrySet())
      {
        Object capValue = capAttrs.get(attr.getKey());
        if (capValue == null)
        {
          return false;
        }
        if (Constants.VERSION_ATTRIBUTE.equals(attr.getKey()) || Constants.BUNDLE_VERSION_ATTRIBUTE.equals(attr.getKey()))
        {
          // A version given as text is parsed, so a malformed one ends in the
          // IllegalArgumentException below and no match.
          Version version = capValue instanceof Version ? (Version) capValue : Version.parseVersion(capValue.toString());
          // The requirement value is a range string; a bare version such as 1.2 means 1.2 or
          // later.
          if (!new VersionRange(attr.getValue().toString()).includes(version))
          {
            return false;
          }
        }
        else if (!attr.getValue().toString().equals(capValue.toString()))
        {
          return false;
        }
      }
      return true;
    }
    catch (InvalidSyntaxException e)
    {
      // A filter that does not parse matches nothing.
      return false;
    }
    catch (IllegalArgumentException e)
    {
      // not a version or version range
      return false;
    }
  }
}
