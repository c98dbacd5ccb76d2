/*
 * Serves as an OSGi Resource for the capabilities and requirements that
 * ManifestParser.getManifestInfo collects, answering per-namespace lookups from a cache.
 */
package com.zalnoren.util.manparser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.resource.Capability;
import org.osgi.resource.Requirement;
import org.osgi.resource.Resource;

class ResourceInfo implements Resource
{

  /**
   * Assigned by getManifestInfo after construction; the filtering lookups iterate these lists, so
   * they must be set before any non-null namespace query.
   */
  List<Requirement> reqs;
  List<Capability> caps;
  private final Map<String, List<Requirement>> cacheR = new HashMap<String, List<Requirement>>(4);
  private final Map<String, List<Capability>> cacheC = new HashMap<String, List<Capability>>(4);

  /**
   * A null namespace returns the list itself. Any other namespace is filtered once and its
   * unmodifiable result is cached, so later changes to caps are not seen for namespaces already
   * asked for.
   */
  public List<Capability> getCapabilities(String namespace)
  {
    if (namespace == null)
    {
      return caps;
    }
    List<Capability> capabilities = cacheC.get(namespace);
    if (capabilities != null)
    {
      return capabilities;
    }
    List<Capability> found = new ArrayList<Capability>(2);
    for (Capability c : caps)
    {
      if (namespace.equals(c.getNamespace()))
      {
        found.add(c);
      }
    }
    final List<Capability> unmodified = Collections.unmodifiableList(found);
    cacheC.put(namespace, unmodified);
    return unmodified;
  }

  /**
   * Works like getCapabilities, filtering reqs and caching results in cacheR.
   */
  public List<Requirement> getRequirements(String namespace)
  {
    if (namespace == null)
    {
      return reqs;
    }
    List<Requirement> requirements = cacheR.get(namespace);
    if (requirements != null)
    {
      return requirements;
    }
    List<Requirement> found = new ArrayList<Requirement>(2);
    for (Requirement r : reqs)
    {
      if (namespace.equals(r.getNamespace()))
      {
        found.add(r);
      }
    }
    final List<Requirement> unmodified = Collections.unmodifiableList(found);
    cacheR.put(namespace, Collections.unmodifiableList(found));
    return unmodified;
  }

}
