/*
 * Adapts a ResolveContext to the WiringContext interface, passing most calls through and adding
 * state of its own. Provider lookup is narrowed to a capability the requiring resource is already
 * wired to, using the context's wirings, which are fetched once on first use. Statuses set during
 * resolving go into resolved and lastResolved; addAllToCache moves the latest batch into cached,
 * which getCachedStatus reads. Mock revisions are created once per resource, and when cacheMock is
 * set each one is also recorded so getRawResource can map it back to its resource.
 */
package com.zalnoren.mbs.services.resolver;

import com.zalnoren.util.manparser.ManifestClause;
import com.zalnoren.util.resolver.ResolveStatus;
import com.zalnoren.util.resolver.WiringContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.atomic.AtomicBoolean;

import org.osgi.framework.wiring.BundleRevision;
import org.osgi.resource.Capability;
import org.osgi.resource.Requirement;
import org.osgi.resource.Resource;
import org.osgi.resource.Wire;
import org.osgi.resource.Wiring;
import org.osgi.service.resolver.HostedCapability;
import org.osgi.service.resolver.ResolveContext;

public class ResolverWiringContext implements WiringContext{
	private final ResolveContext rc;
	/**
	 * Stays empty until initWirings replaces it with the context's wirings, which may be null.
	 */
	private Map<Resource, Wiring> wirings = Collections.emptyMap();
	/**
	 * Guards initWirings so rc.getWirings is read at most once per instance.
	 */
	private AtomicBoolean wiringsInit = new AtomicBoolean();
	/**
	 * Resources given a status since the last addAllToCache call.
	 */
	private List<Resource> lastResolved;
	private Map<Resource, ResolveStatus> resolved;
	private Map<Resource, ResolveStatus> cached;
	/**
	 * Reverse map from mock revision to its resource, filled only when cacheMock is true.
	 */
	private Map<BundleRevision, Resource> mockRevCache;
	/**
	 * Holds one mock revision per resource, so repeated requests return the same instance.
	 */
	private Map<Resource, BundleRevision> createdRevs;

	private final boolean cacheMock;

	public ResolverWiringContext(ResolveContext rc, boolean cacheMock){
		this.rc = rc;
		this.cacheMock = cacheMock;
	}
	private void initWirings(){
		if(wiringsInit.compareAndSet(false, true)){
			wirings = rc.getWirings();
		}
	}

	@Override
	public List<Capability> findProviders(Requirement requirement){
		return getFilteredCaps(requirement);
	}
	@Override
	public List<Capability> findProviders(Requirement requirement, Map<BundleRevision, List<Capability>> reexportMap){
		// A copy of the list from getFilteredCaps is appended to, since the single-element list
		// built there is fixed-size.
		List<Capability> providers = new ArrayList<Capability>(getFilteredCaps(requirement));

		for(List<Capability> entry:reexportMap.values()){
			for(Capability capability:entry){
				// Adds re-exported capabilities that match the requirement, skipping any already
				// in the list by equals.
				if((providers.indexOf(capability) == -1) && ManifestClause.match(requirement, capability)){
					providers.add(capability);
				}
			}
		}
		return providers;
	}
	/**
	 * Narrows the providers to the capability that the requiring resource's current wiring already
	 * uses for this requirement. Example: if X's wiring wires requirement R to capability C and C
	 * is among rc's providers, the result is just [C]; if there is no wiring, no matching wire, or
	 * C is missing from that list, the full list comes back.
	 */
	private List<Capability> getFilteredCaps(Requirement requirement){
		initWirings();
		List<Capability> allCaps = rc.findProviders(requirement);
		if(wirings == null){
			return allCaps;
		}

		Resource res = requirement.getResource();
		Wiring w = null;
		Capability target = null;
		if((res == null) || ((w = wirings.get(res)) == null)){
			return allCaps;
		}
		List<Wire> wires = w.getRequiredResourceWires(null);
		for(int i=0; wires!=null && i<wires.size(); i++){
			if(requirement.equals(wires.get(i).getRequirement())){
				target = wires.get(i).getCapability();
				break;
			}
		}
		if(target == null){
			return allCaps;
		}
		// keep only the already wired capability while it is still offered
		if(allCaps.indexOf(target)!=-1){
			return Arrays.asList(new Capability[]{target});
		}
		return allCaps;
	}

	@Override
	public boolean isEffective(Requirement requirement){
		return rc.isEffective(requirement);
	}
	@Override
	public int insertHostedCapability(List<Capability> capabilities, Capability hostedCapability){
		// The capability must be a HostedCapability, or the cast throws ClassCastException.
		return rc.insertHostedCapability(capabilities, (HostedCapability)hostedCapability);
	}
	@Override
	public Capability createHostedCapability(Capability capability, Resource host){
		return new HostedCapabilityInfo(capability, host);
	}

	@Override
	public boolean isMockRevision(BundleRevision revision){
		return revision instanceof MockBundleRev;
	}
	private BundleRevision getMockRev(Resource resource){
		if(createdRevs == null){
			createdRevs = new HashMap<Resource, BundleRevision>(2);
		}
		BundleRevision rev = createdRevs.get(resource);
		if(rev==null){
			rev = new MockBundleRev(resource);
			createdRevs.put(resource, rev);
		}
		return rev;
	}
	@Override
	public BundleRevision createMockRevision(Resource resource){
		// Without caching no reverse entry is kept, so getRawResource can map this revision back
		// only through its initial map.
		if(!cacheMock){
			return getMockRev(resource);
		}
		if(mockRevCache == null){
			mockRevCache = new HashMap<BundleRevision, Resource>(2);
		}
		BundleRevision created = getMockRev(resource);
		mockRevCache.put(created, resource);
		return created;
	}
	/**
	 * True only when the resource's existing wiring holds a wire with both this requirement and
	 * this capability.
	 */
	public boolean hasWire(Resource resource, Requirement requirement, Capability capability){
		initWirings();
		Wiring w = null;
		if((wirings == null) || ((w = wirings.get(resource)) == null)){
			return false;
		}
		List<Wire> wires = w.getRequiredResourceWires(null);
		for(int i=0; wires!=null && i<wires.size(); i++){
			Wire wire = wires.get(i);
			if(requirement.equals(wire.getRequirement()) && capability.equals(wire.getCapability())){
				return true;
			}
		}
		return false;
	}
	/**
	 * True when every effective requirement of the resource appears among its wiring's required
	 * wires; a resource with no wiring counts as not resolved.
	 */
	public boolean wasResourceResolved(Resource resource){
		initWirings();
		Wiring wiring = null;
		if((wirings == null) || ((wiring = wirings.get(resource)) == null)){
			return false;
		}
		List<Requirement> wiredReqs = new ArrayList<Requirement>(2);
		for(Wire wire:wiring.getRequiredResourceWires(null)){
			wiredReqs.add(wire.getRequirement());
		}

		for(Requirement req:resource.getRequirements(null)){
			if(rc.isEffective(req) && wiredReqs.indexOf(req)==-1){
				return false;
			}
		}
		return true;
	}

	@Override
	public void setStatus(Resource resource, ResolveStatus status){
		if(resolved == null){
			resolved = new HashMap<Resource, ResolveStatus>(2);
		}
		if(lastResolved == null){
			lastResolved = new ArrayList<Resource>(2);
		}
		resolved.put(resource, status);
		// A resource that gets a status twice is listed twice, which addAllToCache tolerates
		// because it writes map entries.
		lastResolved.add(resource);
	}
	public ResolveStatus getStatus(Resource resource){
		if(resolved == null){
			return null;
		}
		ResolveStatus status = resolved.get(resource);
		// Falls back to the status stored under the resource's mock revision; this creates and
		// keeps a mock revision if none exists yet.
		return (status != null)?status:resolved.get(getMockRev(resource));
	}
	public Map<Resource, ResolveStatus> getResolvedResources(){
		return (resolved != null) ? resolved : new HashMap<Resource, ResolveStatus>(0);
	}

	/**
	 * Checks the reverse mock cache first, then searches the initial map by value, and otherwise
	 * returns the argument itself. Example: with initial {R -> M}, passing M returns R.
	 */
	public Resource getRawResource(Resource wrapper, Map<Resource, BundleRevision> initial){
		if(mockRevCache != null){
			Resource raw = mockRevCache.get(wrapper);
			if(raw != null){
				return raw;
			}
		}
		for(Entry<Resource, BundleRevision> entry:initial.entrySet()){
			if(wrapper.equals(entry.getValue())){
				return entry.getKey();
			}
		}
		return wrapper;
	}

	public void addAllToCache(){
		if((lastResolved == null) || (resolved == null)){
			return;
		}
		if(cached == null){
			cached = new HashMap<Resource, ResolveStatus>(2);
		}
		for(Resource res:lastResolved){
			cached.put(res, resolved.get(res));
		}
		// Clearing the list means the next call copies only statuses set after this one.
		lastResolved.clear();
	}
	@Override
	public ResolveStatus getCachedStatus(Resource resource){
		return (cached != null)?cached.get(resource):null;
	}
	@Override
	public List<Wire> getSubstitutionWires(Wiring wiring){
		return rc.getSubstitutionWires(wiring);
	}
	@Override
	public Wiring getWiring(Resource resource){
		// Reads rc.getWirings on every call instead of using the field filled by initWirings; a
		// missing wiring is returned as an EmptyWiring.
		Map<Resource, Wiring> wirings = rc.getWirings();
		Wiring result = (wirings != null)?wirings.get(resource):null;
		return (result != null)?result:new EmptyWiring(resource);
	}
	@Override
	public void removeCachedStatus(Resource resource){
		// Does nothing when no status has been cached yet.
		if(cached != null){
			cached.remove(resource);
		}
	}
}
