/*
 * Static helpers for the resolver, used around each resolve run. initRevisions runs first,
 * recording each top-level resource's transitive related resources and giving every
 * non-BundleRevision resource a mock revision in the shared map. After resolving, extractDelta
 * drops wires the wiring context already holds. expandSolution then adds the cached solutions of
 * wire providers, and transferRequirementsToHosts moves wires from resources attached to hosts
 * onto those hosts. matchPackage and the message helpers serve the dynamic-import path and error
 * reporting.
 */
package com.zalnoren.mbs.impl.framework.module.resolver;

import com.zalnoren.mbs.impl.framework.FWLog;
import com.zalnoren.mbs.services.resolver.ResolverWiringContext;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.resolver.ResolveStatus;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.namespace.ExecutionEnvironmentNamespace;
import org.osgi.framework.namespace.HostNamespace;
import org.osgi.framework.namespace.IdentityNamespace;
import org.osgi.framework.namespace.PackageNamespace;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.resource.Capability;
import org.osgi.resource.Requirement;
import org.osgi.resource.Resource;
import org.osgi.resource.Wire;
import org.osgi.service.resolver.ResolveContext;

class Util {

    /**
     * Matches package {@link Requirement} to a package {@link Capability}
     */
    static boolean matchPackage(Requirement dynamicRequirement, Capability capability) {
        Map<String, Object> ca = capability.getAttributes();
        // A capability without attributes never matches.
        if(ca == null) {
            return false;
        }
        String filterDirective = dynamicRequirement.getDirectives().get(Constants.FILTER_DIRECTIVE);
        if(filterDirective == null) {
            // Without a filter directive, only the package name attributes are compared, by exact
            // equality: a requirement for "org.a" matches a capability for "org.a", but not one
            // for "org.a.b".
            return ca.get(PackageNamespace.PACKAGE_NAMESPACE).equals(dynamicRequirement.getAttributes().get(PackageNamespace.PACKAGE_NAMESPACE));
        } else {
            try {
                Filter filter = FrameworkUtil.createFilter(filterDirective);
                // With a filter directive, the whole attribute map of the capability is tested, so
                // version and other attributes can take part in the match.
                return filter.matches(ca);
            } catch (InvalidSyntaxException ise) {
                // A filter that does not parse is logged and the method falls through to return
                // false.
                if(FWLog.LVL >= 2) {
                    FWLog.instance.warning(0, NLS.fmt("Invalid filter {}", filterDirective), ise); //$NON-NLS-1$
                }
            }
        }
        return false;
    }

    static String formatCannotResolveMessage(Resource resource, List<Requirement> unresolved) {
        String resRepr = resourceToStr(resource);
        String problem = NLS.fmt("Cannot resolve resource {}", resRepr); //$NON-NLS-1$
        // The suffix is added only for a non-empty list, so a null or empty list gives just the
        // "Cannot resolve resource" sentence.
        if(unresolved != null && unresolved.size() > 0) {
            problem += ". " + NLS.fmt("Unresolved requirements for {}: {}", resRepr, unresolved); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return problem;
    }

    static String resourceToStr(Resource resource) {
        // A bundle revision with a bundle is shown by id and symbolic name, e.g. "Bundle #5 -
        // a.b". Anything else uses toString, and null becomes "null".
        if(resource instanceof BundleRevision) {
            Bundle bundle = ((BundleRevision)resource).getBundle();
            if(bundle != null) {
                return NLS.fmt("Bundle #{} - {}", String.valueOf(bundle.getBundleId()), bundle.getSymbolicName()); //$NON-NLS-1$
            }
        }
        return resource != null ? resource.toString() : "null"; //$NON-NLS-1$
    }

    /**
     * Removes from the solution the wires that already exist in the wiring context.
     * 
     * @param resource  Bundle revision
     * @param wires     The original solution for the bundle revision
     * @param rwc       Wiring context
     */
    static void extractDelta(Resource resource, List<Wire> wires, ResolverWiringContext rwc) {
        if(wires == null) {
            return;
        }
        // The list is changed in place through the iterator, so it must be modifiable. A wire is
        // dropped when the context already records the same requirement-capability pair for this
        // resource.
        for(Iterator<Wire> itw = wires.iterator(); itw.hasNext();) {
            Wire next = itw.next();
            if(rwc.hasWire(resource, next.getRequirement(), next.getCapability())) {
                itw.remove();
            }
        }
    }

    static Collection<Resource> getRelationSet(ResolveContext context, Resource resource) {
        return getRelationSet(context, resource, new HashSet<Resource>());
    }
    
    /**
     * Depth-first transitive closure over findRelatedResources. The set doubles as the visited
     * set, so cycles end. The start resource can end up in the result if a cycle leads back to it:
     * with A related to B and B to A, the set for A is {B, A}. The result is never null.
     */
    static Collection<Resource> getRelationSet(ResolveContext context, Resource resource, Set<Resource> related) {
        Collection<Resource> current = context.findRelatedResources(resource);
        if(current == null) {
            return related;
        }
        for (Resource res : current) {
            if(!related.contains(res)) { // Not visited yet
                related.add(res);
                getRelationSet(context, res, related);
            }
        }
        return related;
    }

    /**
     * Records the relation sets of the mandatory or optional resources and creates mock revisions
     * for the resources that are not bundle revisions.
     */
    static void initRevisions(ResolveContext context, ResolverWiringContext rwc, Map<Resource, BundleRevision> resMap, Map<Resource, Collection<Resource>> relationSets, boolean mandatory) {
        // Called once for mandatory and once for optional resources, filling the same two maps. A
        // resource met again gets a fresh mock revision that replaces the earlier one.
        Collection<Resource> resources = mandatory ? context.getMandatoryResources() : context.getOptionalResources();
        for (Resource res: resources) {
            Collection<Resource> related = getRelationSet(context, res);
            if(related != null) {
                relationSets.put(res, related);
                for (Resource rel : related) {
                    if(!(rel instanceof BundleRevision)) {
                        resMap.put(rel, rwc.createMockRevision(rel));
                    }
                }
            }
            if(!(res instanceof BundleRevision)) {
                resMap.put(res, rwc.createMockRevision(res));
            }
        }
    }
    
    static void expandSolution(Map<Resource, List<Wire>> solution, ResolverWiringContext rwc) {
        Map<Resource, List<Wire>> additionalWires = new HashMap<Resource, List<Wire>>();
        // New entries are gathered in a separate map and merged at the end, since solution cannot
        // be modified while its key set is iterated. Only one level is added: providers of the
        // added providers are not expanded.
        for (Resource resource : solution.keySet()) {
            ResolveStatus status = rwc.getStatus(resource);
            if(status == null || status.getStatus() != 1) {
                // Only resolved resources should be processed
                continue;
            }
            List<Wire> wires = solution.get(resource);
            for (Wire w : wires) {
                Resource provider = w.getProvider();
                // A provider is added only if it is not yet in the solution, was not added already
                // in this pass, and was not resolved before this run.
                if(provider != null && !solution.containsKey(provider) && !additionalWires.containsKey(provider) && !rwc.wasResourceResolved(provider)) {
                    ResolveStatus addStatus = rwc.getStatus(provider);
                    if(addStatus != null && addStatus.getStatus() == 1) {
                        List<Wire> addWires = addStatus.getSolution();
                        // The emptiness is taken before the delta. A provider whose own solution
                        // was empty is still added with an empty list, but one whose two wires
                        // both already exist becomes empty after extractDelta and is left out.
                        boolean emp = addWires.isEmpty();
                        // The delta is taken against the provider resource.
                        extractDelta(provider, addWires, rwc);
                        if(emp || !addWires.isEmpty()) {
                            additionalWires.put(provider, addWires); 
                        }
                    }
                }
            }
        }
        solution.putAll(additionalWires);
    }
    
    /**
     * Moves the wires of a resource attached to hosts, except the host, execution environment and identity wires,
     * to each of its hosts.
     * @param solution
     */
    static void transferRequirementsToHosts(Map<Resource, List<Wire>> solution) {
        Map<Resource, List<Wire>> applyToSolution = new HashMap<Resource, List<Wire>>(); 
        for (Entry<Resource, List<Wire>> entry : solution.entrySet()) {
            // A resource is treated as attached to a host when it has a wire in the host
            // namespace; the wire's provider is that host.
            List<Resource> hosts = new LinkedList<Resource>();
            List<Wire> toTransfer = new LinkedList<Wire>();
            for (Wire wire : entry.getValue()) {
                String namespace = wire.getCapability().getNamespace();
                if(HostNamespace.HOST_NAMESPACE.equals(namespace)) {
                    hosts.add(wire.getProvider());
                } else if(!ExecutionEnvironmentNamespace.EXECUTION_ENVIRONMENT_NAMESPACE.equals(namespace) && 
                        !IdentityNamespace.IDENTITY_NAMESPACE.equals(namespace)) {
                    toTransfer.add(wire);
                }
            }
            if(!hosts.isEmpty()) {
                // The host, execution environment and identity wires stay with the resource
                // itself; all other wires leave its list, which must be modifiable.
                entry.getValue().removeAll(toTransfer);
                for (Resource host : hosts) {
                    List<Wire> hostWires = applyToSolution.get(host);
                    for (Wire wire: toTransfer) {
                        if(hostWires == null) {
                            hostWires = new LinkedList<Wire>();
                            applyToSolution.put(host, hostWires);
                        }
                        // Each moved wire is wrapped once per host, so 3 wires and 2 hosts give 6
                        // hosting wires. The host list is created lazily, so nothing is recorded
                        // for a host when there are no wires to move.
                        hostWires.add(new HostingWire(wire, host));
                    }
                }
            }
        }
        // Merged after the loop to avoid changing solution while iterating it; wires are appended
        // to a host's existing list or stored as its new entry.
        for (Entry<Resource, List<Wire>> entry : applyToSolution.entrySet()) {
            List<Wire> current = solution.get(entry.getKey());
            if(current == null) {
                solution.put(entry.getKey(), entry.getValue());
            } else {
                current.addAll(entry.getValue());
            }
        }
    }

}
