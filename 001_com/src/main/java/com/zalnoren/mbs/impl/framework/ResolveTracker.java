/*
 * Answers which capabilities are wired to a requirement by resolving the requirement's revision
 * once and caching the resolver's wires for that revision. A single ResourceResolver, built lazily
 * from the framework resolve context, is shared by both lookup methods. Every method is static
 * synchronized, so the lazy creation, the wire cache and the resolver are all guarded by the class
 * lock. removeInfo drops both the cached wires and the resolver's wiring for a resource, so the
 * next lookup resolves it again.
 */
package com.zalnoren.mbs.impl.framework;

import com.zalnoren.util.resolver.ResourceResolver;

import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.resource.Resource;
import org.osgi.resource.Wire;

public class ResolveTracker {

  private static Map<Resource, List<Wire>> resolvedInfo = new Hashtable<Resource, List<Wire>>();
  private static ResourceResolver resolver;

  static synchronized List<BundleCapability> getPackageExporters(RequirementInfo req) {
    FWResolveContext context = FWResolveContext.getContext();
    // The resolver is created on first use; resolveExtBundle repeats this check because either
    // method may be called first.
    if(resolver == null) {
      resolver = new ResourceResolver(context, new Hashtable(), null);
    }
    List<BundleCapability> found = new LinkedList<BundleCapability>();
    BundleRevision rev = req.getRevision();
    if(rev == null) {
        return found;
    }
    List<Wire> wires = resolvedInfo.get(rev);
    // A status other than 1 returns an empty list without caching anything, so a later call for
    // the same revision tries to resolve again.
    if(wires == null) {
      com.zalnoren.util.resolver.ResolveStatus status = resolver.resolveResource(rev);
      if(status.getStatus() != 1) {
        return found;
      }
      wires = status.getSolution();
      resolvedInfo.put(rev, wires);
    }
    for(Wire w: wires) {
      // Matching goes through RequirementInfo.equals, so requirements derived from the same
      // dynamic requirement share each other's wires.
      if(req.equals(w.getRequirement())) {
        found.add((BundleCapability)w.getCapability());
      }
    }
    return found;
  }

  static synchronized com.zalnoren.util.resolver.ResolveStatus resolveExtBundle(BundleLoader rev) {
    Vector<BundleLoader> extensions = BundleLoader.SYS_BUNDLE_LOADER.attachedFragments;
    if(extensions != null) {
      for(BundleLoader ext: extensions) {
        // When a match is found, a status of 2 is returned carrying the revision's host
        // requirements, and the resolver is never called.
        if(ext.bundle.symbolicName.equals(rev.bundle.symbolicName)) {
          // an extension with the same symbolic name is already attached
          return new com.zalnoren.util.resolver.ResolveStatus(2,
                                                             Collections.emptyList(),
                                                             rev.getRequirements("osgi.wiring.host"),
                                                             null);
        }
      }
    }
    FWResolveContext context = FWResolveContext.getContext();
    if(resolver == null) {
      resolver = new ResourceResolver(context, new Hashtable(), null);
    }
    return resolver.resolveResource(rev);
  }

  static synchronized void removeInfo(Resource res) {
    resolvedInfo.remove(res);
    if(resolver != null) {
      resolver.removeWiring(res);
    }
  }
}
