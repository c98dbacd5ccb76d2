/*
 * Presents a BundleLoader as an OSGi BundleWiring and keeps the list of BundleWire objects that
 * link requirer and provider wirings. restore() builds wires from the loader's resolved
 * requirement data and adds each wire to both the requirer's and the provider's list. disable()
 * undoes this: it takes the wire out of providers and their fragment wirings, then disables
 * providers that are left neither current nor needed by fragments. The query methods filter the
 * shared list by whether this loader is provider or requirer, and return null once the wiring is
 * out of use unless a package-level overload ignores that state. DTO views are built lazily,
 * cached, and cleared by resetDTO().
 */
package com.zalnoren.mbs.impl.framework;

import com.zalnoren.util.propertiesfile.NLS;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleRequirement;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.framework.wiring.dto.BundleWiringDTO;
import org.osgi.resource.Requirement;

/**
 * isCurrent and inUse both start true. disable() clears both flags and enable() sets both again.
 */
public final class BundleWiringImpl implements BundleWiring {
	/**
	 * Returned directly as the revision and resource, so getRevision() and getResource() give the
	 * loader itself.
	 */
	BundleLoader loader;
	private boolean isCurrent;
	private boolean inUse;
	int attached = 0;
	/**
	 * Holds wires where this loader is requirer or provider, plus host wires to fragments. The
	 * list is synchronized, but iteration must still hold its lock, as the query methods do.
	 */
	Collection<BundleWire> bundleWires;
	/**
	 * Wirings of attached fragments, filled by restore(). isInUse(), disable() and
	 * listResources0() read them.
	 */
	Collection<BundleWiringImpl> dependent = new ArrayList<BundleWiringImpl>(1);
	boolean fromStorage;
	/**
	 * Guards restore() so that wires are created at most once per wiring.
	 */
	boolean restored;
	
	/**
	 * -1 means no id yet; the first DTO access draws the next id from DTOUtil and keeps it.
	 */
	private int resourceId = -1;
	/**
	 * Caches filled on first DTO request and kept until resetDTO(), so later state changes are not
	 * reflected until then.
	 */
	private BundleWiringDTO.NodeDTO nodeDTO;
	private BundleWiringDTO wiringDTO;
	
	/**
	 * Delegates with fromStorage false.
	 */
	public BundleWiringImpl(BundleLoader bl) {
		this(bl, false);
	}
	
	public BundleWiringImpl(final BundleLoader bl, boolean fromStorage) {
		this.restored = false;
		this.loader = bl;
		this.isCurrent = true;
		this.inUse = true;
		// The wire list exists before the constructor returns, so addWire() from other wirings
		// never sees it null.
		this.init();
		this.fromStorage = fromStorage;
	}

	private void init() {
		bundleWires = Collections.synchronizedList(new ArrayList<BundleWire>(4));
	}

	/**
	 * Runs three passes: package and generic wires, then require-bundle wires, then host wires to
	 * attached fragments. Each wire is added to this list and to the other side's list.
	 */
	synchronized void restore() {
		if (restored) {
			return;
		}
		restored = true;
		//create all bundle wires. 
		boolean isFragment = false;
		// A loader with at least one host bundle is treated as a fragment.
		if (loader.hostBundles != null && !loader.hostBundles.isEmpty()) {
			isFragment = true;
		}
		Object req;
		// A null namespace returns every requirement; only RequirementInfo entries are handled in
		// this pass.
		java.util.Iterator i = loader.getRequirements(null).iterator();
		while (i.hasNext()) {
			req = i.next();
			if (!(req instanceof RequirementInfo)) {
				continue;
			}
			RequirementInfo info = (RequirementInfo) req;
			// Host wires are built from the host side in the third pass, so fragments skip them
			// here.
			if ("osgi.wiring.host".equals(info.namespace)) { // leave host wires
				continue;
			}
			if (info.wired == null || info.required) {
				// required state - fragment or not required osgi wire
				continue;
			}
			// The same wire object goes into both lists, so either side's query methods can find
			// it.
			BundleWire wire = new BundleWireImpl(info, info.wired);
			bundleWires.add(wire);
			
			// A wired capability with no exporter belongs to the system bundle, so the system
			// loader's wiring receives the wire.
			BundleLoader exporter = info.wired.exporter != null ? info.wired.exporter : BundleLoader.SYS_BUNDLE_LOADER;
			
			// A self wire is stored only once, in this list.
			if (exporter != loader) {
				if (info.fragmentImporter != null && isFragment) {
					// ignore bundle wires from fragment - otherwise fragment 
					// exports will be corrupted!
					continue;
				}
				exporter.wiring.addWire(wire);
			}
		}

		Requirement r;
		// Second pass: require-bundle wires, whose capability is the required bundle's
		// name-version capability.
		i = loader.getRequirements(BundleRevision.BUNDLE_NAMESPACE).iterator();
		while (i.hasNext()) {
			r = (Requirement) i.next();
			if (!(r instanceof RequireBundleInfo)) {
				continue;
			}
			RequireBundleInfo rbi = (RequireBundleInfo) r;
			if (rbi.wired == null) {
				continue;
			}

			// The capability is created lazily, so it must exist before it becomes the wire's
			// capability.
			rbi.wired.initializeNameVersionCapability();
			BundleWire wire = new BundleWireImpl(rbi, rbi.wired.nvCap);
			bundleWires.add(wire);
			rbi.wired.wiring.addWire(wire);
		}

		// Third pass, for hosts: each attached fragment gets a host wire in both lists, and its
		// wiring is recorded as dependent.
		if (loader.attachedFragments != null) {
			loader.initializeNameVersionCapability();
			for (int j = 0; j < loader.attachedFragments.size(); j++) {
				BundleLoader fl = (BundleLoader) loader.attachedFragments.get(j);
				fl.initializeNameVersionCapability();

				// restored is already true at this point, so after this exception later calls
				// return without retrying.
				if (fl.fhReq == null) {
					throw new IllegalStateException("Corruped fragment info");
				}

				// The fragment's host requirement is pointed at this host's capability before the
				// wire is built from the pair.
				fl.fhReq.wired = loader.fhCap;
				BundleWire wire = new BundleWireImpl(fl.fhReq, loader.fhCap);
				bundleWires.add(wire);
				dependent.add(fl.wiring);
				fl.wiring.addWire(wire);
			}
		}
	}

	/**
	 * Sets only the flag; isCurrent() still reports false for removed or zombie loaders.
	 */
	public void setCurrent(boolean state) {
		this.isCurrent = state;
	}
	
	public void enable() {
		this.inUse = true;
		this.isCurrent = true;
	}

	/**
	 * Drops the wires this loader requires, or that are marked requiredByExtensions, together with
	 * equal copies in the provider's list. Wires this loader only provides stay. The provider's
	 * lock is taken inside this list's lock.
	 */
	void removeRequiredWires() {
		// Remove all wires required to be removed by fwk			
		synchronized (bundleWires) {
			for (Iterator wit = bundleWires.iterator(); wit.hasNext();) {
				// for each wire to be required
				BundleWireImpl wire = (BundleWireImpl) wit.next();
				if (wire.requiredByExtensions || loader.equals(wire.getRequirer())) {
					BundleWiringImpl prov = wire.getProviderWiringReal();
					// A self wire has a single list, which the iterator below handles.
					if (prov != null && prov != this) {
						// remove this wire from prov.bundleWires
						removeWire(prov, wire);
					}
					// Removing through the iterator keeps the locked iteration valid.
					wit.remove();
				}
			}
		}
	}
	
	/**
	 * First removes every wire from providers and their fragment wirings. It then removes host
	 * wires from the fragments' lists, clears state, and finally disables providers collected
	 * along the way.
	 */
	public void disable() {
		LinkedList<BundleWiringImpl> toDisable = null;
		// Works on a snapshot, since removeWire(prov, w) with prov == this changes bundleWires
		// during the loop.
		LinkedList<BundleWire> list = new LinkedList<BundleWire>(bundleWires);
		for (Iterator wit = list.iterator(); wit.hasNext();) {
			BundleWire w = (BundleWire) wit.next();
			BundleWiringImpl prov = ((BundleWireImpl) w)
					.getProviderWiringReal();
			if (prov != null) {
				// Fragment wirings hold the same wires as their host, so a wire removed from a
				// provider is also removed from each of its fragment wirings.
				if (removeWire(prov, (BundleWireImpl) w)) {
					for (BundleWiringImpl fl : prov.dependent) {
						removeWire(fl, (BundleWireImpl) w);
					}
				}
				// The provider is collected here; its own disable() later removes the wires it
				// requires in turn.
				if (!prov.isCurrent() && prov.dependent.isEmpty()) {
					// Defer the disable on disable()'s return.
					// If do the disable of the provider immediately - it's effect will affect the next elements of the list
					if (toDisable == null) {
						toDisable = new LinkedList();
					}
					toDisable.add(prov);
				}
			}
		}

		// for fragment bundles we add a host wire between its host wiring and fragment wiring.
		// now it's time to remove this wire!
		Map<BundleWiringImpl, BundleWire> toRemove = null;
		// Host wires in this list have the fragment as requirer. Keying the map by the fragment
		// wiring keeps one host wire per fragment, the last one seen.
		for (Iterator wit = bundleWires.iterator(); wit.hasNext();) {
			BundleWire host = (BundleWire) wit.next();
			if (BundleRevision.HOST_NAMESPACE.equals(host.getCapability().getNamespace())) {
				// host wire found
				BundleWiringImpl fragReqWiring = (BundleWiringImpl) host.getRequirerWiring();
				if (fragReqWiring != null) {
					// removal is deferred until the iteration is done
					if (toRemove == null) { // lazy init
						toRemove = new HashMap<BundleWiringImpl, BundleWire>();
					}
					toRemove.put(fragReqWiring, host);
				}
			}
		}

		if (toRemove != null) {
			for (Map.Entry<BundleWiringImpl, BundleWire> entry : toRemove.entrySet()) {
				entry.getKey().removeWire(entry.getValue());
			}
		}
		// Flags are cleared before the cascade below, so providers disabled next see this wiring
		// as neither current nor in use.
		inUse = false;
		isCurrent = false;

		bundleWires.clear();
		if (toDisable != null) {
			// Each cascaded disable() may collect and disable further providers of its own.
			for (BundleWiringImpl wiring: toDisable) {
				wiring.disable();
			}
		}
	}

	/**
	 * Removes every entry that matches by the field-wise equals below, not by identity. Separately
	 * built wire objects for the same pairing are therefore removed too. Returns true if at least
	 * one was removed.
	 */
	private static boolean removeWire(BundleWiringImpl provider, BundleWireImpl wire) {
		boolean result = false;
		synchronized (provider.bundleWires) {    // synchronize, otherwise possible ConcurrentModification
			Iterator wit = provider.bundleWires.iterator();
			while (wit.hasNext()) {
				BundleWireImpl next = (BundleWireImpl) wit.next();
				if (equals(next, wire)) {
					wit.remove();
					result = true;
				}
			}
		}

		return result;
	}

	// equals by all wire attrs!
	// as bundle wires are 'unique' by yet defined 'roles' - we can be sure
	// that we are not removing interesting wire!
	private static boolean equals(BundleWireImpl obj1, BundleWireImpl obj2) {
		// Identity is checked first. Otherwise obj2's capability, requirement, exProvider and
		// exRequirer must each be non-null and equal to obj1's, so distinct wires with a null
		// field never match.
		if (obj1 == obj2)
			return true;
		if (obj2 == null) {
			return obj1 == null;
		}
		// obj2 != null
		if (obj1 == null) {
			return obj2 == null;
		}

		// obj1 != null; obj2 != null
		boolean ok = obj2.capability != null && obj2.capability.equals(obj1.capability) && obj2.requirement != null && obj2.requirement.equals(obj1.requirement) && obj2.exProvider != null
				&& obj2.exProvider.equals(obj1.exProvider) && obj2.exRequirer != null && obj2.exRequirer.equals(obj1.exRequirer);

		return ok;
	}

	public Bundle getBundle() {
		return this.loader.getBundle();
	}

	public boolean isCurrent() {
		// A removed or zombie loader reports not current whatever the flag holds.
		if (loader.removed || loader.zombie) {
			// ensure that removed and zombie bundles are not 'current'
			return false;
		}
		return this.isCurrent;
	}

	/**
	 * True as soon as one attached fragment wiring is current.
	 */
	boolean hasDependentWiring() {
		java.util.Iterator i = dependent.iterator();
		BundleWiring bw;
		while (i.hasNext()) {
			bw = (BundleWiring) i.next();
			if (bw.isCurrent()) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isInUse() {
		// Order matters: a disposed wiring is never in use, a current fragment keeps the host in
		// use, and only then are the flags read.
		if (loader.disposedWiring) {
			// Given bundle wiring is disposed. It means that it is finally not used even if by the spec inUse == false only
			return false;
		}
		if (hasDependentWiring()) {
			return true;
		} else {
			// Reads the field, not isCurrent(), and makes inUse sticky: a wiring still flagged
			// current is marked in use again on every query.
			if (this.isCurrent) {
				inUse = true;
			} // else inUse == false
			return inUse;
		}
	}

	/**
	 * Namespaces that describe the bundle itself; getCapabilities never hides these under
	 * security.
	 */
	private boolean isNotSelfCap(String namespace) {
		return !BundleRevision.BUNDLE_NAMESPACE.equals(namespace)
				&& !BundleRevision.HOST_NAMESPACE.equals(namespace)
				&& !"osgi.identity".equals(namespace)
				&& !"osgi.ee".equals(namespace); // osgi.ee is handled in the same way as osgi.identity, bundle and host
	}

	/**
	 * Matches by name only, across every namespace. The caller checks beforehand that
	 * bundleRequirements is non-null and non-empty.
	 */
	private boolean hasOwnImport(BundleLoader bl, ExportedCapabilityInfo info) {
		// checks whether bundle imports given capability
		for (int i = 0; i < bl.bundleRequirements.size(); i++) {
			if (bl.bundleRequirements.get(i).name.equals(info.name)) {
				// can export but imports
				return true;
			}
		}
		return false;
	}

	public List getCapabilities(String ns) {
		return this.getCapabilities(ns, false);
	}
	/**
	 * @param ignoreDisposedFlag if state of wiring must be ignored. if state of wiring must be currently active - pass false
	 */
	List getCapabilities(String namespace, boolean ignoreDisposedFlag) {
		// With the flag false, a wiring that is out of use or disposed yields null instead of a
		// list.
		if (!ignoreDisposedFlag) {
			if (!isInUse() || loader.disposedWiring) {
				return null;
			}
		}
		// matches stays null for fragments, so a fragment only gets the identity capability added
		// below.
		HashSet<BundleCapability> matches = null; //selected capabilities
		// a fragment only gets the identity capability
		if (loader.getTypes() != BundleRevision.TYPE_FRAGMENT) {
			matches = new HashSet<BundleCapability>(5);
			ExportedCapabilityInfo ci;
			BundleWireImpl wImpl;
			synchronized (bundleWires) {
				// Takes capabilities from wires this loader provides, plus host wires; see the
				// existing comment.
				for (BundleWire wire : bundleWires) {
					wImpl = (BundleWireImpl) wire;
					boolean matchesNamespace = namespace == null || namespace.equals(wImpl.capability.getNamespace());
					if (matchesNamespace && (loader.equals(wire.getProvider()) || wImpl.isHostWire)) {
						// wire.getProvider() is checked additionally,
						// because a fragment wiring uses the same bundle wires as its host.
						// The fragment's host wire is included, so when the host wiring is disabled
						// the fragment wiring is disabled too
						matches.add(wImpl.capability);
					}
				}
			}
			// Computed once, so hasOwnImport runs only when security is on and there are
			// requirements to compare.
			boolean checkOwnImports = Framework.useSecurity && (this.loader.bundleRequirements != null && this.loader.bundleRequirements.size() > 0);
			for (Object o : this.loader.getDeclaredCapabilities(namespace)) {
				// Skips declared capabilities already taken from a wire; HashSet lookup uses the
				// capability's equals and hashCode.
				if (matches.contains(o)) {
					// already added
					continue;
				}
				ci = (ExportedCapabilityInfo) o;
				// Under security, a capability outside the self namespaces is hidden if it cannot
				// be exported or is also imported by name.
				if (Framework.useSecurity
						&& (ci.namespace == null || isNotSelfCap(ci.namespace)) //here is an exporter [like host; like imported]
						&& (!ci.canExport || (checkOwnImports && hasOwnImport(this.loader, ci)))) {
					// Explanation on condition (!ci.canExport || ...)
					// if in AllPermission-ed state [exceptional runtime state] - bundle can be started and thus if he is exporter - he must hide own exports
					// it can, however, import them through export
					continue;
				}
				if (ci.directives != null && "active".equals(ci.directives.get("effective"))) {
					// don't add -effective exports - they should 
					// only serve the framework itself and not the external world
					continue;
				}
				matches.add(ci);
			}
		}
		List<BundleCapability> found = null;
		if (matches != null) {
			// The HashSet gives no order, so the list is sorted below.
			found = new ArrayList<BundleCapability>(matches);
		} else {
			found = new ArrayList<BundleCapability>(1);
		}

		// ~ identity capability (nvcap)
		if (namespace == null || namespace.equals("osgi.identity")) {
			if (!found.contains(loader.idCap)) {
				loader.initializeIdentityCapability();
				found.add(loader.idCap);
			}
		}

		// Comparators are created on first use and kept in static fields shared by every instance.
		if (capComp == null) {
			capComp = new CapabilityComparator();
		}
		Collections.sort(found, capComp);

		return found;
	}
	
	public List<BundleRequirement> getRequirements(String namespace) {
		return this.getRequirements(namespace, false);
	}
	
	/**
	 * Lists declared requirements that are wired, are host requirements, or are dynamic, leaving
	 * out effective:=active ones and those without shouldCreateWire.
	 */
	List<BundleRequirement> getRequirements(String namespace, boolean ignoreDisposedFlag) {
		if (!ignoreDisposedFlag) {
			if (!isInUse() || loader.disposedWiring) {
				return null;
			}
		}
		List<BundleRequirement> found = new ArrayList<BundleRequirement>(6);
		RequirementInfo req;
		for (Object o : loader.getDeclaredRequirements(namespace)) {
			// Any entry that is not a RequirementInfo is cast to RequireBundleInfo and kept only
			// when wired.
			if (!(o instanceof RequirementInfo)) { // possibility for RequireBundleInfo
				RequireBundleInfo rbi = (RequireBundleInfo) o;
				if (rbi.wired != null) {
					found.add((BundleRequirement) o);
				}
				continue;
			}
			req = (RequirementInfo) o;
			if (req.directives != null && "active".equals(req.directives.get("effective"))) {
				// don't add -effective requirements - they should 
				// only serve the framework itself and not the external world
				continue;
			}
			// Example: an unwired osgi.wiring.package requirement that is not dynamic is dropped,
			// while an unwired host requirement stays.
			if (req.wired == null && !BundleRevision.HOST_NAMESPACE.equals(req.namespace) && !req.dyn) {
				// should be wired, a host requirement or dynamic!
				continue;
			}
			if (!req.shouldCreateWire) {
				continue;
			}
			found.add(req);
		}
		if (reqComp == null) {
			reqComp = new RequirementComparator();
		}
		Collections.sort(found, reqComp);

		return found;
	}
	
	public List<BundleWire> getProvidedWires(String namespace) {
		return this.getProvidedWires(namespace, false);
	}
	
	/**
	 * Keeps wires this loader provides, or host wires, that are not self wires and match the
	 * namespace; the result is sorted.
	 */
	List<BundleWire> getProvidedWires(String namespace, boolean ignoreDisposedFlag) {
		if (!ignoreDisposedFlag) {
			if (!isInUse() || loader.disposedWiring) {
				return null;
			}
		}
		List<BundleWire> matched = new ArrayList<BundleWire>(2);
		BundleWireImpl w;
		synchronized (bundleWires) {
			for (BundleWire wire : bundleWires) {
				w = (BundleWireImpl) wire;
				// Example: a wire whose provider and requirer are both this loader fails the
				// second test and is left out.
				if ((loader.equals(wire.getProvider()) || w.isHostWire) && // @see comment in getCapabilities 
                    !(wire.getProvider() != null && wire.getProvider().equals(wire.getRequirer())) && // skip self wires
						(namespace == null || wire.getCapability().getNamespace().equals(namespace))) {
					matched.add(wire);
				}
			}
		}
		if (wireCompProvided == null) {
			wireCompProvided = new WireComparatorCap();
		}
		Collections.sort(matched, wireCompProvided);
		return matched;
	}
	
	public List<BundleWire> getRequiredWires(String namespace) {
		return this.getRequiredWires(namespace, false);
		
	}
	
	List<BundleWire> getRequiredWires(String namespace, boolean ignoreDisposedFlag) {
		if (!ignoreDisposedFlag) {
			if (!isInUse() || loader.disposedWiring) {
				return null;
			}
		}
		List<BundleWire> matched = new ArrayList<BundleWire>(2);
		synchronized (bundleWires) {
			for (BundleWire wire : bundleWires) {
				// Wires whose requirement has no namespace are always skipped, even when the
				// filter is null.
				if (wire.getRequirement().getNamespace() == null) {
					continue;
				}
				// && binds tighter than ||, so a wire is skipped if it is neither
				// requiredByExtensions nor required by this loader, or if its namespace differs
				// from a non-null filter.
				if (!((BundleWireImpl) wire).requiredByExtensions && !loader.equals(wire.getRequirer()) || (namespace != null && !wire.getRequirement().getNamespace().equals(namespace))) {
					continue;
				}
				matched.add(wire);
			}
		}
		if (wireCompRequired == null) {
			wireCompRequired = new WireComparatorReq();
		}
		Collections.sort(matched, wireCompRequired);
		return matched;
	}

	public BundleRevision getRevision() {
		return this.loader;
	}

	/**
	 * Returns null when out of use or disposed, and also for fragments, which have no class loader
	 * of their own.
	 */
	public ClassLoader getClassLoader() {
		if (isInUse() && !loader.disposedWiring) {
			if (loader.hostBundles != null && !loader.hostBundles.isEmpty()) {
				// fragment bundle should return null for its classloader
				return null;
			}
			return this.loader.getClassLoader();
		}
		return null;
	}

	public List findEntries(String path, String filePattern, int options) {
		if (isInUse() && !loader.disposedWiring) {
			// Recursion is passed as true only when options equals FINDENTRIES_RECURSE. A null
			// enumeration yields an empty list, not null.
			Enumeration found = this.getBundle().findEntries(path, filePattern, options == FINDENTRIES_RECURSE);
			UnmodifiableList entries = new UnmodifiableList(4);
			while (found != null && found.hasMoreElements()) {
				entries.add0(found.nextElement());
			}
			return entries;
		}
		return null;
	}


	/**
	 * Decides whether a file in folder belongs to bl. It does when folder is not an imported
	 * package, when it is imported from bl itself, or when it is imported from one of bl's hosts.
	 * Otherwise the local copy of an imported package is hidden.
	 */
	private boolean loaderMatch(String folder, BundleLoader bl, Map<String, BundleLoader> assoc) {
		// determines whether this resource should by checked for IBL
		BundleLoader fl = assoc.get(folder);		
		if (fl == null || fl == bl) {
			return true;
		} else {
			for (int i = 0; bl.hostBundles != null && i < bl.hostBundles.size(); i++) {
				if(fl == bl.hostBundles.get(i)) {
					return true;
				}
			}
		}		
		return false;		
	}
	
	/**
	 * Runs once per class path entry, or once with an empty prefix when the archive has no class
	 * path. It joins the entry with prefix, lists the matching paths, strips the entry, filters by
	 * the import map, and then recurses into attached fragments.
	 */
	private Collection<String> searchResources(BundleLoader bl, String prefix, String suffix, boolean recurse, Map<String, BundleLoader> imports) {
		if (bl == null) {
			return Collections.EMPTY_LIST;
		}
		List<String> result = new ArrayList<String>(3);
		String prefixOrig, prefToUse, prefTemp;
		boolean prefixSkip = bl.archive.path == null;
		// With no class path, prefixSkip keeps the loop alive for the single pass that the break
		// below ends.
		for (int i = 0; prefixSkip || i < bl.archive.path.size(); i++) {
			prefTemp = prefToUse = prefixOrig = prefixSkip ? "" : (String) bl.archive.path.get(i);
			// Example: entry "lib/" gives startPos 4, so "lib/com/x/a.txt" becomes "com/x/a.txt".
			// A lone "/" gives 0.
			int startPos = prefixOrig.length() == 1 && FwImplAccess.charAt(prefixOrig, 0, '/') ? 0 : prefixOrig.length();
			boolean prefEndsWithSep = FwImplAccess.charAt(prefixOrig,prefixOrig.length()-1, '/');
			boolean suffStartsWithSep = FwImplAccess.charAt(prefix, 0 , '/');
			// Example: "lib/" with "/com" gives "lib/com"; "lib" with "com" gives "lib/com";
			// "lib/" with "com" gives "lib/com".
			if (prefEndsWithSep && suffStartsWithSep) {
				//exclude '/', to avoid a doubled separator
				prefTemp = prefTemp + prefix.substring(1);
			} else {
				prefTemp = (prefEndsWithSep || suffStartsWithSep) ? prefTemp + prefix : prefTemp + '/' + prefix;
			}
			prefToUse = prefTemp;

			try {
				Enumeration<String> found = (Enumeration<String>) ArchiveParser.getPaths(bl, prefToUse, recurse, suffix, true, false, null, true);
				String tmp, pkgName;
				int lastPos;
				while (found != null && found.hasMoreElements()) {
					tmp = found.nextElement().substring(startPos);
					if (FwImplAccess.charAt(tmp, 0, '/')) {
						tmp = tmp.substring(1);
					}
					lastPos = tmp.lastIndexOf('/');
					// Files at the top level have no folder and are always kept.
					pkgName = lastPos != -1 ? tmp.substring(0, lastPos) : null;
					
					if(pkgName == null || !imports.containsKey(pkgName) || loaderMatch(pkgName, bl, imports)) {
						result.add(tmp);
					}
				}
			} catch (IOException e) {
				// A listing failure in one class path entry is logged at level 2 or above, and the
				// loop goes on with the next entry.
				if (FWLog.LVL >= 2) {
					FWLog.instance.warning(0L, NLS.fmt("Error listing resources of {}", bl.bundle), e);
				}
			}
			if (prefixSkip) {
				break;
			}
		}
		
		Vector<BundleLoader> fragments = bl.attachedFragments;
		// Fragments share the same import map, so the same imported folders are hidden in them.
		for (int j = 0; fragments != null && j < fragments.size(); j++) {
			result.addAll(searchResources(fragments.get(j), prefix, suffix, recurse, imports));
		}
		
		return result;
	}
	
	public Collection<String> listResources(final String resPath, final String pattern, final int options) {
		final Bundle bundle = this.loader.bundle;
		// Returns null when out of use, disposed, lacking a bundle or archive, or failing the
		// admin permission check.
		if (isInUse() && bundle != null && loader.archive != null && !loader.disposedWiring) {
			if (Framework.useSecurity) {
				try {
					Framework.security.checkAdminPermission(bundle, "resource");
				} catch (Throwable th) {
					if (FWLog.LVL >= 2) {
						FWLog.instance.warning(0L, "Error while checking for AdminPermission!", th);
					}
					return null;
				}
			}
			// unmark runs in finally only when mark reported true, so an outer mark on the thread
			// is left in place.
			boolean unmark = PrivThManagerImpl.mark();
			try {
				if (Framework.useDoPrivileged) {
					return (Collection<String>) Framework.security.doPrivileged(147, this, resPath, pattern, Integer.valueOf(options));
				} else {
					return listResources0(resPath, pattern, options, new HashMap<String, BundleLoader>(), true);
				}
			} catch (Exception e) {
				// Runtime exceptions other than IllegalStateException propagate;
				// IllegalStateException and checked exceptions are logged and give null.
				if (e instanceof RuntimeException && !(e instanceof IllegalStateException)) {
					throw (RuntimeException) e;
				}
				if (FWLog.LVL >= 2) {
					FWLog.instance.warning(0L, "Error while getting path!", e);
				}
				return null;
			} finally {
				if (unmark) {
					PrivThManagerImpl.unmark();
				}
			}
		}
		return null;
	}

	/**
	 * Collects resources from this loader, then (unless LISTRESOURCES_LOCAL is set) from exporters
	 * of imported packages and from required bundles, then from fragment wirings. The results are
	 * deduplicated in a set and returned sorted and unmodifiable.
	 */
	Collection<String> listResources0(String resPath, String pattern, int options, Map<String, BundleLoader> imports, boolean listFrags) {
        HashSet<String> resources = new HashSet<String>(4);
		boolean recurse = (options & LISTRESOURCES_RECURSE) > 0;
		boolean local = (options & LISTRESOURCES_LOCAL) > 0;
		
		List<BundleRequirement> packageImports = this.loader.packageImports;
		for (int i = 0; packageImports != null && i < packageImports.size(); i++) {
			RequirementInfo req = (RequirementInfo) packageImports.get(i);
			ExportedCapabilityInfo reqWired = req.wired;
			if(reqWired != null) {
				BundleLoader loader = reqWired.exporter;
				if(loader != null) {
					// Keys use slashes, e.g. "com.x" becomes "com/x". The map is shared with
					// nested calls, so entries from required bundles build up and a later put
					// replaces an earlier one.
					imports.put(req.name.replace('.', '/'), loader);
				}
			}
		}
		
		// The own search runs after the map is filled, so folders of imported packages are
		// filtered out of this bundle's own content.
		resources.addAll(searchResources(this.loader, resPath, pattern, recurse, imports));		
		
		// The leading slash is dropped only after the own search, so the comparisons with capPath
		// below work on slash-free package paths.
		if (FwImplAccess.charAt(resPath,0, '/')) {
			resPath = resPath.substring(1);
		}
		
		if (!local) {
			for (int i = 0; packageImports != null && i < packageImports.size(); i++) {
				RequirementInfo req = (RequirementInfo) packageImports.get(i);
				if (req.wired != null) {
					ExportedCapabilityInfo info = req.wired;
					String capPath = info.name.replace('.', '/');
					//search the exporter only for the package equal to resPath,
					//or for imported packages at or below resPath when recursing
					String resDir = resPath.endsWith("/") ? resPath : resPath + '/';
					// Example: resPath "com" gives resDir "com/"; capPath "com/x" is under it,
					// "comx" is not. An empty resPath matches every import.
					boolean underPath = resPath.length() == 0 || (capPath + '/').startsWith(resDir);
					// Without recursion only the package equal to resPath is searched; an exporter
					// that is this loader is skipped, since the own search covered it.
					if (info.exporter != this.loader && (recurse ? underPath : resPath.equals(capPath))) {
						resources.addAll(searchResources(info.exporter, capPath, pattern, recurse, imports));															
					}
				}
			}
			//search the required bundles
			List<Requirement> requireBundles = this.loader.requireBundles;
			for (int i = 0; requireBundles != null && i < requireBundles.size(); i++) {
				RequireBundleInfo rq = (RequireBundleInfo) requireBundles.get(i);
				BundleLoader rqb = rq.wired;
				if (rqb != null) {
	                // listFrags is false here, so the required bundle's fragment wirings are not
	                // listed.
	                resources.addAll(rqb.wiring.listResources0(resPath, pattern, options, imports, false));
				}
			}
		}		
		if (dependent != null && listFrags) {// fragments are listed with listFrags false to avoid endless recursion
			Iterator i = dependent.iterator();
			while (i.hasNext()) {
				BundleWiring wiring = (BundleWiring)i.next();
				resources.addAll(((BundleWiringImpl)wiring).listResources0(resPath, pattern, options, imports, false));
			}
		}
		
		List<String> foundRes = new ArrayList<String>(resources.size());
		foundRes.addAll(resources);
		Collections.sort(foundRes);
		
		// The sorted list is wrapped unmodifiable, so callers cannot change it.
		return Collections.unmodifiableCollection(foundRes);
	}

	/**
	 * These Resource-API forms delegate to the BundleWiring methods and so also return null when
	 * not in use.
	 */
	public List getResourceCapabilities(String namespace) {
		return this.getCapabilities(namespace);
	}

	public List getResourceRequirements(String namespace) {
		return this.getRequirements(namespace);
	}
	
	public List getProvidedResourceWires(String namespace) {
		return this.getProvidedWires(namespace);
	}
	public List getRequiredResourceWires(String namespace) {
		return this.getRequiredWires(namespace);
	}
	
	public BundleRevision getResource() {
		return getRevision();
	}

	/**
	 * Adds without a duplicate check; restore() and disable() rely on the caller to pair each add
	 * with its removal.
	 */
	public void addWire(BundleWire wire) {
		bundleWires.add(wire);
	}

	/**
	 * Removes only the first entry equal to wire by its equals, unlike the static overload, which
	 * removes every field-wise match.
	 */
	public boolean removeWire(BundleWire wire) {
		return bundleWires.remove(wire);
	}

	public String toString() {		
		return bundleWires != null ? bundleWires.toString() : "no bundle wires";
	}

	static private Comparator<BundleCapability> capComp;
	private static Comparator<BundleWire> wireCompRequired, wireCompProvided;
	private static Comparator<BundleRequirement> reqComp;
	
	// --------------------------------------------------------------------------
	//                         DTO ACCESSORS
	// --------------------------------------------------------------------------
	
	int getResourceId() {
		// The id is assigned once and then kept, even across resetDTO().
		if (resourceId == -1) {
			resourceId = DTOUtil.getNextId();
		}
		return resourceId;
	}
	
	/**
	 * Filled from the query methods at first call. When the wiring is out of use they return null,
	 * and the matching lists stay unset.
	 */
	private BundleWiringDTO.NodeDTO getNodeDTO() {
		if (nodeDTO != null) {
			return nodeDTO;
		}
		
		if (resourceId == -1) {
			resourceId = DTOUtil.getNextId();
		}
		
		nodeDTO = new BundleWiringDTO.NodeDTO();
		nodeDTO.current = isCurrent();
		nodeDTO.inUse = isInUse();
		nodeDTO.id = resourceId;
		
		nodeDTO.resource = ((BundleLoader)getRevision()).getResourceId();
		
		List<BundleCapability> allCaps = getCapabilities(null);
		if (allCaps != null) {
			nodeDTO.capabilities = new ArrayList<>(allCaps.size());
			for (int i = 0; i < allCaps.size(); i++) {
				// Every capability returned, including the identity capability, is cast to
				// ExportedCapabilityInfo.
				nodeDTO.capabilities.add(((ExportedCapabilityInfo)allCaps.get(i)).getRefDTO());
			}
		}
		
		List<BundleRequirement> allReqs = getRequirements(null);
		if (allReqs != null) {
			nodeDTO.requirements = new ArrayList<>(allReqs.size());
			for (int i = 0; i < allReqs.size(); i++) {
				nodeDTO.requirements.add(DTOUtil.getRequirementRefDTO(allReqs.get(i)));
			}
		}
		
		List<BundleWire> allProvided = getProvidedWires(null);
		if (allProvided != null) {
			nodeDTO.providedWires = new ArrayList<>(allProvided.size());
			for (BundleWire wire : allProvided) {
				nodeDTO.providedWires.add(((BundleWireImpl)wire).getDTO());
			}
		}
		
        List<BundleWire> allRequired = getRequiredWires(null);
		if (allRequired != null) {
			nodeDTO.requiredWires = new ArrayList<>(allRequired.size());
			for (BundleWire wire : allRequired) {
				nodeDTO.requiredWires.add(((BundleWireImpl)wire).getDTO());
			}
		}
		
		return nodeDTO;
	}
	
	/**
	 * Builds a graph DTO from every wire this wiring provides or requires, merging the resources
	 * and nodes of each neighbour wiring's own DTO.
	 */
	BundleWiringDTO getDTO() {
		// root is this wiring
		
		if (wiringDTO != null) {
		    return wiringDTO;
		}
		if (resourceId == -1) {
			resourceId = DTOUtil.getNextId();
		}
		// Caching the object before the loop means a neighbour that reaches this wiring again gets
		// this partly built DTO and does not recurse without end.
		wiringDTO = new BundleWiringDTO();
		wiringDTO.bundle = getBundle().getBundleId();
		wiringDTO.root = resourceId;
		
		// getProvidedWires returns a fresh list, so addAll does not touch bundleWires.
		List<BundleWire> wires = getProvidedWires(null);
		wires.addAll(getRequiredWires(null));
		
        wiringDTO.nodes = new HashSet<BundleWiringDTO.NodeDTO>();
        wiringDTO.resources = new HashSet<>();
        // Nodes are deduplicated by id rather than by NodeDTO equality.
        Set<Integer> nodeIds = new HashSet<Integer>();
		
		for (BundleWire w : wires) {
			BundleWireImpl wire = (BundleWireImpl)w;
			
			BundleLoader requirer = (BundleLoader)wire.getRequirer();
            BundleLoader provider = (BundleLoader)wire.getProvider();
            
            wiringDTO.resources.add(requirer.getDTO());
            wiringDTO.resources.add(provider.getDTO());
			
			BundleWiringImpl requirerWiring = (BundleWiringImpl)wire.getRequirerWiring();
			BundleWiringImpl providerWiring = (BundleWiringImpl)wire.getProviderWiring(); 
			
			if (requirerWiring != null) {
				addNode(wiringDTO, requirerWiring.getNodeDTO(), nodeIds);
				BundleWiringDTO requirerDTO = requirerWiring.getDTO();
				wiringDTO.resources.addAll(requirerDTO.resources);
				addNodes(wiringDTO, requirerDTO.nodes, nodeIds);
			}
			
			if (providerWiring != null) {
				addNode(wiringDTO, providerWiring.getNodeDTO(), nodeIds);
				BundleWiringDTO providerDTO = providerWiring.getDTO();
				wiringDTO.resources.addAll(providerDTO.resources);
				addNodes(wiringDTO, providerDTO.nodes, nodeIds);
			}
		}
		
		return wiringDTO;
	}
	
	private void addNode(BundleWiringDTO dto, BundleWiringDTO.NodeDTO node, Set<Integer> nodeIds) {
	    if (!nodeIds.contains(node.id)) {
	        nodeIds.add(node.id);
	        dto.nodes.add(node);
	    }
	}
	
	private void addNodes(BundleWiringDTO dto, Set<BundleWiringDTO.NodeDTO> nodes, Set<Integer> nodeIds) {
	    for (BundleWiringDTO.NodeDTO node : nodes) {
	        addNode(dto, node, nodeIds);
	    }
	}
	
	/**
	 * Clears only this wiring's caches; neighbours keep theirs, and resourceId is kept so ids stay
	 * stable.
	 */
	void resetDTO() {
		wiringDTO = null;
		nodeDTO = null;
	}
	
	
	// null namespaces are ordered first
    static int compareNamespaces(String ns1, String ns2) {
        // Example: (null, "a") gives -1, ("a", null) gives 1, (null, null) gives 0; otherwise
        // String order is used.
        if (ns1 == null) { // with the beginning of the list
            return ns2 != null ? -1 : 0;
        } else {
            return ns2 != null ? ns1.compareTo(ns2) : 1;
        }
    }
}
