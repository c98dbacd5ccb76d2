/*
 * Computes wires for a bundle revision's requirements by choosing a provider for each one,
 * resolving that provider first, recursively when needed. resolveResource0 wires require-bundle
 * requirements first. It then adds the packages reachable through those bundles to the requirement
 * list, wires generic requirements, and finally runs a backtracking depth-first search over
 * package imports that checks uses constraints. Per-resolution fields such as currentWiring,
 * usesMap and the counters are cleared by reset only after the outermost call. Nested resolvers
 * built in checkResolved share the wirings map, resolve stack, recursion-state map and re-export
 * map with their parent. Results go into wirings and are reported to the WiringContext through
 * setStatus.
 */
package com.zalnoren.util.resolver;

import com.zalnoren.mbs.impl.framework.BundleLoader;
import com.zalnoren.mbs.impl.framework.ExportedCapabilityInfo;
import com.zalnoren.mbs.impl.framework.FWLog;
import com.zalnoren.util.common.ThreadUtils;
import com.zalnoren.util.log.Logger;
import com.zalnoren.util.propertiesfile.NLS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.osgi.framework.Bundle;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.resource.Capability;
import org.osgi.resource.Requirement;
import org.osgi.resource.Resource;
import org.osgi.resource.Wire;
import org.osgi.resource.Wiring;

public class ResourceResolver {

	/**
	 * Caps the number of calls to the package search in one resolution; once it is passed, every
	 * further call returns at once, so packageWires stays null unless a full wiring was already
	 * found.
	 */
	private static final int PASS_LIMIT = 100000;

	/**
	 * Bounds how many levels getUsedRevisions follows chains of uses directives, so cyclic or very
	 * long chains stop after this many steps.
	 */
	private static final int MAX_DEPTH = 100;

	// INF in the recursion state marks a skipped optional import, -INF marks a terminated search
	private static final int INF = 1073741823;

	/**
	 * Package name to the capability chosen on the current search path; an entry is added before
	 * recursing and removed on backtrack, so at a leaf it holds one capability per wired import
	 * name.
	 */
	private Map<String, Capability> currentWiring = new Hashtable<String, Capability>(4);
	/**
	 * Package name to the resource that the uses directives of already chosen providers pin it to;
	 * later candidates for such a package from another revision are skipped.
	 */
	private Map<String, Resource> usesMap = new Hashtable<String, Resource>(2);
	/**
	 * Solved wire lists per revision, held with weak keys; checkResolved treats any key present
	 * here as resolved, and the map is shared with nested resolvers and exposed through
	 * getWirings.
	 */
	private Map<BundleRevision, List<Wire>> wirings;
	/**
	 * For each solved revision, the provider index chosen at each import position; a later search
	 * for the same revision starts each position at the stored index instead of zero.
	 */
	private Map<BundleRevision, List<Integer>> recursionStateWirings;
	/**
	 * Copy of the recursion state taken at the leaf where every import position was handled;
	 * stored in recursionStateWirings when the resolution succeeds.
	 */
	private List<Integer> currentPackageWiringsState;
	/**
	 * Revisions being resolved along the chain of nested resolvers; checkResolved uses membership
	 * to detect cycles.
	 */
	private List<BundleRevision> resolveStack;
	/**
	 * Stays null until the package search reaches a leaf; a non-null value is also the signal for
	 * every search level to stop backtracking.
	 */
	private List<Wire> packageWires;
	private List<Requirement> unresolved = new ArrayList<Requirement>(2);
	/**
	 * Package-namespace requirements in search order; the index passed through the recursion
	 * refers to this list.
	 */
	private List<Requirement> packageRequirements;
	/**
	 * Revision resolved by this instance; checkResolved reports it as resolved so a revision never
	 * triggers its own resolution.
	 */
	private BundleRevision toResolve;
	private WiringContext context;
	/**
	 * Maps resources that are not BundleRevisions to mock revisions, created on first lookup.
	 */
	private Map<Resource, BundleRevision> assocMap;
	/**
	 * Wires carried over from required bundles for namespaces other than package, bundle and host;
	 * they are appended unchanged to a successful solution.
	 */
	private List<Wire> predefined = new LinkedList<Wire>();
	/**
	 * Requirements added for packages reachable through required bundles, each pinned to the
	 * single capability findProviders returns for it.
	 */
	private Map<Requirement, Capability> definedProviders = new Hashtable<Requirement, Capability>(3);
	/**
	 * For revisions that re-export required bundles, copies of those bundles' capabilities with
	 * the revision as resource; passed to context.findProviders so other requirers can match them.
	 */
	private Map<BundleRevision, List<Capability>> reexportMap = new Hashtable<BundleRevision, List<Capability>>(2);

	/**
	 * Counts search calls against PASS_LIMIT.
	 */
	private int passCnt = 0;
	/**
	 * Deepest import index the search reached; on failure it selects one extra requirement to add
	 * to the unresolved list.
	 */
	private int maxInd = 0;

	/**
	 * The one requirement isDynamicImport never treats as dynamic, so it is wired even when its
	 * resolution directive is dynamic.
	 */
	private Requirement dynamic;

	private Logger logger;

	/**
	 * Revisions examined as providers of host requirements in resolveGeneric0;
	 * transferToHostIfNeeded uses the first one for fragment capabilities of toResolve.
	 */
	private List<BundleRevision> hosts = new LinkedList<BundleRevision>();
	/**
	 * Set only on nested resolvers created by checkResolved; maps a package name to the only
	 * resource whose capability may be chosen for that import.
	 */
	private Map<String, Resource> usesRestrictions;

	/**
	 * Drops the resource's own wire list and re-export entry, then strips every stored wire that
	 * has it as provider or requirer, so later uses lookups no longer reach it and checkResolved
	 * no longer finds it in wirings.
	 */
	public void removeWiring(Resource resource) {
		wirings.remove(resource);
		reexportMap.remove(resource);
		for (List<Wire> wires : wirings.values()) {
			if (wires == null) {
				continue;
			}

			Iterator<Wire> it = wires.iterator();
			while (it.hasNext()) {
				Wire w = it.next();
				if (w.getProvider() == resource || w.getRequirer() == resource) {
					it.remove();
				}
			}
		}
	}

	/**
	 * Without a designated dynamic requirement, every import whose resolution directive is dynamic
	 * is skipped, except on mock revisions.
	 */
	public ResourceResolver(WiringContext context, Map<Resource, BundleRevision> assocMap, Logger logger) {
		this(context, assocMap, null, logger);
	}
 
	/**
	 * Creates the resolve stack, wiring map and recursion-state map that nested resolvers reuse.
	 */
	public ResourceResolver(WiringContext context, Map<Resource, BundleRevision> assocMap, Requirement dynamic,
			Logger logger) {
		this.context = context;
		this.assocMap = assocMap;
		this.dynamic = dynamic;
		this.logger = logger;

		resolveStack = new LinkedList<BundleRevision>();
		wirings = (Map<BundleRevision, List<Wire>>) new WeakHashMap<BundleRevision, List<Wire>>(3);
		recursionStateWirings = new Hashtable<BundleRevision, List<Integer>>(3);
	}

	/**
	 * Shares the stack, wirings, recursion state and re-export map with outer, so results and
	 * cycle detection carry across levels. Current wiring, uses map, unresolved list, predefined
	 * wires, pinned providers and counters start fresh.
	 */
	private ResourceResolver(ResourceResolver outer, Map<String, Resource> usesRestrictions) {
		context = outer.context;
		assocMap = outer.assocMap;

		resolveStack = outer.resolveStack;
		wirings = outer.wirings;
		recursionStateWirings = outer.recursionStateWirings;
		reexportMap = outer.reexportMap;

		logger = outer.logger;
		dynamic = outer.dynamic;

		this.usesRestrictions = usesRestrictions;
	}

	private BundleRevision getRevision(Capability c) {
		return getRevision(c.getResource());
	}

	/**
	 * A BundleRevision is returned as is; any other resource is looked up in assocMap, and a mock
	 * revision is created and cached on a miss, so repeated lookups of one resource reuse one
	 * revision.
	 */
	private BundleRevision getRevision(Resource res) {
		if (!(res instanceof BundleRevision)) {
			BundleRevision rev = assocMap.get(res);
			if (rev == null) {
				rev = context.createMockRevision(res);
				assocMap.put(res, rev);
			}

			return rev;
		}
		return (BundleRevision) res;
	}

	/**
	 * Requirements pinned in definedProviders get exactly their one capability. For package
	 * requirements, when a resource offers at least one ExportedCapabilityInfo match, its other
	 * matches are removed. For example, if resource R yields an ExportedCapabilityInfo e and a
	 * plain capability p, only e remains for R.
	 */
	private List<Capability> findProviders(Requirement req) {

		if (definedProviders.containsKey(req)) {
			List<Capability> defined = new ArrayList<Capability>(1);
			defined.add(definedProviders.get(req));
			return defined;
		}

		List<Capability> result = context.findProviders(req, reexportMap);
		if ("osgi.wiring.package".equals(req.getNamespace())) { //$NON-NLS-1$
			Set<Resource> providedByFw = new HashSet<Resource>();
			for (Capability c : result) {
				if (c instanceof ExportedCapabilityInfo) {
					providedByFw.add(c.getResource());
				}
			}

			Iterator<Capability> it = result.iterator();
			while (it.hasNext()) {
				Capability c = it.next();
				if (!(c instanceof ExportedCapabilityInfo) && providedByFw.contains(c.getResource())) {
					it.remove();
				}
			}
		}

		return result;
	}

	/**
	 * Builds one wire per package requirement whose name has an entry in currentWiring; skipped
	 * imports (dynamic, ineffective, unmatched optional) have no entry and get no wire, and two
	 * requirements with the same name share one capability.
	 */
	private void packagesWired(List<Requirement> packageRequirements) {
		packageWires = new ArrayList<Wire>();

		for (Requirement req : packageRequirements) {
			String name = getRequirementName(req);
			if (!currentWiring.containsKey(name)) {
				continue;
			}
			packageWires.add(new ResourceWire(req, currentWiring.get(name)));
		}
	}

	/**
	 * Providers of host-namespace wires in rev's stored wiring; the list is empty when rev has no
	 * stored wiring.
	 */
	private List<Resource> findHosts(BundleRevision rev) {
		List<Wire> lw = wirings.get(rev);
		List<Resource> hosts = new LinkedList<Resource>();
		if (lw != null) {
			for (Wire w : lw) {
				Capability c = w.getCapability();
				if (c.getNamespace().equals("osgi.wiring.host")) {
					hosts.add(w.getProvider());
				}
			}
		}

		return hosts;
	}

	/**
	 * Capabilities of non-revision or non-fragment resources pass through unchanged. A fragment
	 * capability is wrapped as a hosted capability: for toResolve, on the first entry of hosts;
	 * otherwise, or when hosts is empty, on the first host of the fragment's stored wiring. The
	 * result is null when there is no host, and callers then skip the candidate.
	 */
	private Capability transferToHostIfNeeded(Capability c) {

		if (!(c.getResource() instanceof BundleRevision)) {
			return c;
		}

		BundleRevision rev = (BundleRevision) c.getResource();

		if ((rev.getTypes() & BundleRevision.TYPE_FRAGMENT) == 0) {
			return c;
		}

		if (rev == toResolve) {
			for (BundleRevision host : hosts) {
				return context.createHostedCapability(c, host);
			}
		}

		List<Resource> hosts = findHosts(rev);

		return hosts.isEmpty() ? null : context.createHostedCapability(c, hosts.get(0));
	}

	/**
	 * For each package in the uses list, getUsedRevisions collects which resource rev's transitive
	 * uses chain supplies every package from, and each is compared with currentWiring. An entry
	 * agrees when its resource is non-null and the package is either unwired or wired to that same
	 * resource. On the first disagreement in a top-level call, rev is re-resolved under a
	 * restriction to the wired resource and the whole check runs once more with recursiveCall
	 * true. Any disagreement in that second run fails.
	 */
	private boolean checkUsesClause(BundleRevision rev, String name, String[] tokens, List<String> useKeys,
			Map<String, Resource> currentUsage, boolean recursiveCall) {
		boolean checkFailed = false;

		for (String usePackage : tokens) {
			usePackage = usePackage.trim();
			// A fresh map per package, so each listed package is checked on its own.
			Map<String, Resource> psu = new HashMap<String, Resource>();
			getUsedRevisions(rev, usePackage, psu, 0);
			logDebug(NLS.fmt("Currently used resources are {0}", psu)); //$NON-NLS-1$
			Map<String, Resource> usesRestrictions = new HashMap<String, Resource>();
			for (String key : psu.keySet()) {
				Resource usedResource = psu.get(key);
				Resource wiredToResource = getResource(currentWiring.get(key));

				if (usedResource != null && (wiredToResource == null || usedResource.equals(wiredToResource))) {
					continue;
				}

				// resolution conflict
				logDebug(NLS.fmt("Uses clause conflict - Package {0} is already loaded from {1}", name, wiredToResource));

				if (!recursiveCall) {
					logDebug(NLS.fmt("Trying to re-resolve resource {0} with next possible wiring", rev));
					usesRestrictions.put(key, wiredToResource);

					// Clearing rev's stored wiring and cached status makes checkResolved resolve
					// it again instead of reporting the old result; if rev is on the resolve
					// stack, checkResolved returns false here.
					wirings.remove(rev);
					context.removeCachedStatus(rev);
					if (!checkResolved(rev, false, usesRestrictions)) {
						checkFailed = true;
						break;
					}

					logDebug(NLS.fmt("Re-resolving resource {0} successful, new wiring is {1}", rev, wirings.get(rev)));
					// The repeat check sees rev's new wiring; because recursiveCall is true,
					// another conflict fails instead of re-resolving again.
					checkFailed = !checkUsesClause(rev, name, tokens, useKeys, currentUsage, true);
					break;
				}

				return false;
			}

			if (checkFailed) {
				return false;
			}

			// Only packages not yet wired are handed back, so the caller pins them in usesMap for
			// the imports still to come.
			if (!recursiveCall) {
				for (String key : psu.keySet()) {
					if (currentWiring.get(key) == null) {
						useKeys.add(key);
						currentUsage.put(key, psu.get(key));
					}
				}
			}
		}

		return true;
	}

	/**
	 * Depth-first search: picks a provider for packageRequirements[ind], then recurses to ind + 1.
	 * recState holds the chosen provider index per position, 0 for a skipped import and INF for an
	 * unmatched optional import. At ind == size, packageWires is built; being non-null, it makes
	 * every level return without undoing, so currentWiring keeps the solution. At a dead end, a
	 * level undoes its currentWiring and usesMap changes and tries its next provider.
	 */
	private void resolvePackageImports(int ind, List<Integer> recState) {
		if (++passCnt > PASS_LIMIT) {
			return;
		}

		// Every position is handled, so the current path is a full solution.
		if (ind == packageRequirements.size()) {
			packagesWired(packageRequirements);
			// Copied because recState keeps being popped as the recursion unwinds.
			currentPackageWiringsState = new ArrayList<Integer>(recState);
			return;
		}

		if (ind > maxInd) {
			maxInd = ind;
		}

		Requirement req = packageRequirements.get(ind);
		String name = getRequirementName(req);

		if (isDynamicImport(req) || !context.isEffective(req)) {
			// Pushing 0 keeps recState positions aligned with import indices.
			recState.add(0);
			logDebug(NLS.fmt("Skipping package import {0}", name));

			resolvePackageImports(ind + 1, recState);

			// A terminated search has replaced the list with the single -INF, so there is no own
			// entry left to pop.
			if (recState.size() == 1 && recState.get(0) == -INF) {
				return;
			}

			recState.remove(recState.size() - 1);

			return;
		}

		logDebug(NLS.fmt("Trying to resolve package {0}", name));

		boolean matchFound = false;
		List<Capability> caps = findProviders(req);
		logDebug(NLS.fmt("Providers found for package {0}: {1}", name, caps));

		Map<BundleRevision, Boolean> unresolvable = null;
		// A snapshot is iterated because insertHostedCapability may add entries to caps during the
		// loop.
		List<Capability> snapshot = new ArrayList<Capability>(caps);
		for (Capability c : snapshot) {
			BundleRevision rev = getRevision(c);

			// onCycle true: a provider already on the resolve stack counts as resolved, so bundles
			// that import from each other can still be wired.
			if (!checkResolved(rev, true, null)) {
				if (unresolvable == null) {
					unresolvable = new Hashtable<BundleRevision, Boolean>(2);
				}
				unresolvable.put(rev, true);
			} else if ((rev.getTypes() & BundleRevision.TYPE_FRAGMENT) > 0 && rev != toResolve) {
				List<Resource> hosts = findHosts(rev);
				if (hosts != null) {
					for (Resource host : hosts) {
						logDebug(NLS.fmt("Inserting host capability {0}, host = {1}", c, host));
						context.insertHostedCapability(caps, context.createHostedCapability(c, host));
					}
				}
			}
		}

		BundleRevision currentRev = getRevision(req.getResource());

		int fr;
		// Resume point from an earlier solution. For example, stored state [0, 3] starts the
		// search for import 1 at provider index 3, skipping indices 0 to 2.
		List<Integer> psw = recursionStateWirings.get(currentRev);
		if (psw != null && psw.size() > ind) {
			fr = (psw.get(ind)).intValue();
		} else {
			fr = 0;
		}

		for (int i = fr; i < caps.size(); i++) {
			Capability c = caps.get(i);

			// Under a restriction from a parent's uses re-resolve, only a capability of the pinned
			// resource is considered for this package.
			if ((usesRestrictions != null && usesRestrictions.containsKey(name)
					&& usesRestrictions.get(name) != c.getResource())) {
				continue;
			}

			BundleRevision rev = getRevision(c);

			if ((unresolvable != null && unresolvable.containsKey(rev))) {
				continue;
			}

			logDebug(NLS.fmt("Trying to import package {0} from resource {1}", name, rev));

			// The second comparison goes through getRevision, so a pinned non-revision resource
			// whose mock revision is rev is not a conflict.
			Resource used = usesMap.get(name);
			if ((used != null && !used.equals(rev))) {
				BundleRevision sRev = getRevision(used);
				if (sRev != null && !sRev.equals(rev)) {
					logWarning(NLS.fmt("Uses clause conflict - Package {0} is already loaded from {1}", name, used));
					continue;
				}
			}

			String uses = c.getDirectives().get("uses"); //$NON-NLS-1$
			List<String> useKeys = null;
			Map<String, Resource> currentUsage = null;
			Map<String, Resource> oldUses = null;

			if (uses != null) {
				logDebug(NLS.fmt("Resolving uses dependency {0} for package {1}", uses, c));

				useKeys = new LinkedList<String>();
				currentUsage = new Hashtable<String, Resource>(2);
				oldUses = new Hashtable<String, Resource>(1);

				// Strips one leading '[' and one trailing ']', so "[a.b,c.d]" becomes "a.b,c.d"
				// before the split; a one-character value is kept as is.
				if (uses.length() > 1 && uses.charAt(0) == '[') {
					uses = uses.substring(1);
				}
				if (uses.length() > 1 && uses.charAt(uses.length() - 1) == ']') {
					uses = uses.substring(0, uses.length() - 1);
				}

				if (!checkUsesClause(rev, name, uses.split(","), useKeys, currentUsage, false)) { //$NON-NLS-1$
					continue;
				}
			}

			// Null means a fragment without a host, so this candidate is not a match.
			Capability cHost = transferToHostIfNeeded(c);

			if (cHost != null) {
				matchFound = true;
				currentWiring.put(name, cHost);

				// Previous usesMap values of the packages this candidate pins are saved first, so
				// backtracking can restore them.
				if (currentUsage != null) {
					for (String key : currentUsage.keySet()) {
						if (usesMap.containsKey(key)) {
							oldUses.put(key, usesMap.get(key));
						}
					}
					usesMap.putAll(currentUsage);
				}

				boolean terminated = false;
				// Records the provider index for this position before descending.
				recState.add(i);
				resolvePackageImports(ind + 1, recState);

				if (recState.size() == 1 && recState.get(0) == -INF) {
					terminated = true;
				} else {
					recState.remove(recState.size() - 1);
				}

				// A solution was found deeper in the search; returning here keeps currentWiring
				// and usesMap intact.
				if (packageWires != null) {
					return; 
				}


				// This backtracks by undoing the uses entries added for this candidate before the
				// next provider is tried. oldUses holds the entries this candidate replaced, and
				// the restore loop puts them back.
				if (useKeys != null) {
					for (String useKey : useKeys) {
						usesMap.remove(useKey);
					}

					for (String key : oldUses.keySet()) {
						usesMap.put(key, oldUses.get(key));
					}
				}


				// Unwires the package so the next candidate, or the calling level, sees it as
				// open.
				currentWiring.remove(name);

				if (terminated) {
					return;
				}
			}
		}

		// From here on, only the resolution directive and whether any provider existed are needed.
		String resolution = req.getDirectives().get("resolution"); //$NON-NLS-1$
		boolean noCaps = caps.isEmpty();
		caps = null;
		req = null;
		unresolvable = null;

		// An optional import is skipped with INF and the search continues. A mandatory import with
		// no providers at all ends the whole search through -INF. A mandatory import whose
		// providers all failed just returns, so the caller tries its next candidate.
		if (!matchFound) {
			if ("optional".equals(resolution)) { //$NON-NLS-1$
				logWarning(NLS.fmt("No match found for optional package import {0}, will be skipped", name));
				recState.add(INF);
				resolvePackageImports(ind + 1, recState);

				if (recState.size() == 1 && recState.get(0) == -INF) {
					return;
				}

				recState.remove(recState.size() - 1);

				if (packageWires != null) {
					return;
				}
			} else if (noCaps) {
				recState.clear();
				recState.add(-INF);
			}
		}

	}

	/**
	 * Keeps the package requirements in their original order and starts the search at index 0 with
	 * empty state.
	 */
	private void resolvePackageImports(List<Requirement> resolveRequirements) {
		List<Requirement> packageRequirements = new ArrayList<Requirement>(resolveRequirements.size());
		for (Requirement req : resolveRequirements) {
			if ("osgi.wiring.package".equals(req.getNamespace())) {
				packageRequirements.add(req);
			}
		}

		this.packageRequirements = packageRequirements;
		List<Integer> recState = new ArrayList<Integer>(packageRequirements.size());

		resolvePackageImports(0, recState);
	}

	/**
	 * Takes the first provider whose revision resolves for each effective requirement. For host
	 * requirements, onCycle is false, so a host still on the resolve stack is rejected, and each
	 * host candidate examined is added to hosts. A missing mandatory requirement goes to
	 * unresolved and makes the result null, but the loop keeps going so every missing one is
	 * recorded.
	 */
	private List<Wire> resolveGeneric0(List<Requirement> reqCap) {
		List<Wire> solution = new ArrayList<Wire>(reqCap.size());

		boolean isResolved = true;

		for (Requirement req : reqCap) {
			if (!context.isEffective(req)) {
				continue;
			}

			logDebug(NLS.fmt("Resolving generic requirement {0}", req));

			List<Capability> matches = context.findProviders(req);

			Capability found = null;
			boolean hostNS = "osgi.wiring.host".equals(req.getNamespace()); //$NON-NLS-1$
			for (Capability c : matches) {
				BundleRevision rev = getRevision(c);

				if (hostNS && !hosts.contains(rev)) {
					hosts.add(rev);
				}

				if (checkResolved(rev, !hostNS, null)) {
					found = transferToHostIfNeeded(c);
					logDebug(NLS.fmt("Found provider for generic requirement {0}: {1}", req, rev));
					break;
				}
			}

			if (found == null) {
				String resolution = req.getDirectives().get("resolution"); //$NON-NLS-1$
				if ("optional".equals(resolution)) { //$NON-NLS-1$
					continue;
				}
				unresolved.add(req);
				isResolved = false;
			} else {
				solution.add(new ResourceWire(req, found));
			}
		}

		return isResolved ? solution : null;
	}

	/**
	 * Host requirements go first so hosts is filled before other generic requirements and the
	 * package search call transferToHostIfNeeded; package and bundle requirements are handled
	 * elsewhere.
	 */
	private List<Wire> resolveGeneric(List<Requirement> resolveRequirements) {
		List<Requirement> generic = new LinkedList<Requirement>();
		for (Requirement req : resolveRequirements) {
			String namespace = req.getNamespace();
			if ("osgi.wiring.host".equals(req.getNamespace())) {
				generic.add(0, req);
				continue;
			}
			if (!"osgi.wiring.package".equals(namespace) && !"osgi.wiring.bundle".equals(namespace)) { //$NON-NLS-1$ //$NON-NLS-2$
				generic.add(req);
			}
		}

		return resolveGeneric0(generic);
	}

	/**
	 * Also clears the resolve stack and recursion state shared with nested resolvers, so it runs
	 * only after the outermost call; stored provider indices therefore last for one top-level
	 * resolution, while wirings and reexportMap persist.
	 */
	private void reset() {
		toResolve = null;
		packageRequirements = null;
		packageWires = null;
		currentWiring.clear();
		usesMap.clear();
		unresolved.clear();
		passCnt = 0;
		maxInd = 0;
		hosts.clear();
		if (recursionStateWirings != null) {
			recursionStateWirings.clear();
		}

		if (resolveStack != null) {
			resolveStack.clear();
		}
		predefined.clear();
		definedProviders.clear();
	}

	/**
	 * After a failed package search, reports each effective, non-dynamic package import of
	 * toResolve that has no candidate provider at all.
	 */
	private void findUnresolvedPackages() {
		for (Requirement req : toResolve.getRequirements("osgi.wiring.package")) {
			if (!context.isEffective(req)) {
				continue;
			}

			if (!isDynamicImport(req) && context.findProviders(req).isEmpty()) {
				unresolved.add(req);
			}
		}
	}

	/**
	 * Wires each effective bundle requirement to the first provider whose revision resolves, with
	 * cycles counted as resolved. A missing mandatory requirement makes the result null for good;
	 * later requirements are still checked so every missing one is recorded. For example,
	 * requirements A (no provider) then B (found) return null, with A in unresolved.
	 */
	private List<Wire> resolveRequireBundle() {
		List<Wire> reqBundleWires = new ArrayList<Wire>();

		for (Requirement reqBundle : toResolve.getRequirements("osgi.wiring.bundle")) {
			if (!context.isEffective(reqBundle)) {
				continue;
			}

			boolean found = false;
			for (Capability prov : context.findProviders(reqBundle)) {
				BundleRevision exp = getRevision(prov);

				if (!checkResolved(exp, true, null)) {
					continue;
				}

				if (reqBundleWires != null) {
					reqBundleWires.add(new ResourceWire(reqBundle, prov));
					logDebug(NLS.fmt("Trying to wire {0} to {1} from {2}", reqBundle, (Object) prov, (Object) exp));
					found = true;
				}
				break;
			}

			if (!found && !"optional".equals(reqBundle.getDirectives().get("resolution"))) { //$NON-NLS-1$ //$NON-NLS-2$
				reqBundleWires = null;
				logError(NLS.fmt("Unresolved bundle requirement {0}", reqBundle), null);
				unresolved.add(reqBundle);
			}
		}

		return reqBundleWires;

	}

	/**
	 * With no require-bundle wires, returns the revision's own requirements. Otherwise it adds a
	 * requirement for every package the required bundles supply and toResolve does not import,
	 * each pinned in definedProviders to its capability. Their other non-bundle, non-host
	 * capabilities become predefined wires. A supplied package that toResolve imports must be
	 * among that import's own providers, else the import is marked unresolved and null is
	 * returned.
	 */
	private List<Requirement> getUpdatedRequirements(List<Wire> reqBundleWires) {
		if (reqBundleWires != null && !reqBundleWires.isEmpty()) {
			Map<String, Requirement> packageImportsAssoc = new Hashtable<String, Requirement>();

			// A null namespace asks for requirements of every namespace; the copy can then be
			// extended.
			List<Requirement> updated = new ArrayList<Requirement>(toResolve.getRequirements(null));

			HashSet<Requirement> wired = new HashSet<Requirement>();
			for (Requirement r : toResolve.getRequirements("osgi.wiring.package")) {
				String name = getRequirementName(r);
				packageImportsAssoc.put(name, r);
			}

			// Several wires to the same provider wiring are processed only once.
			Set<Wiring> processed = new HashSet<Wiring>();
			for (Wire w : reqBundleWires) {

				Wiring wiring = context.getWiring(w.getProvider());

				boolean fallbackR5 = false;

				if (wiring != null) {
					if (processed.contains(wiring)) {
						continue;
					}

					processed.add(wiring);
					List<Wire> subst = context.getSubstitutionWires(wiring);

					// Without substitution wires, the provider is handled from its declared
					// capabilities below instead.
					if (subst == null) {
						fallbackR5 = true;
					} else {
						for (Wire subWire : subst) {
							Requirement wReq = subWire.getRequirement();
							Capability wCap = subWire.getCapability();

							String namespace = wCap.getNamespace();

							if ("osgi.wiring.package".equals(namespace)) {
								String packageName = (String) wCap.getAttributes().get("osgi.wiring.package");
								if (packageName == null) {
									continue;
								}

								// A package toResolve already requires must be satisfiable by the
								// required bundle's capability, and the first such match marks it
								// wired.
								if (packageImportsAssoc.containsKey(packageName)) {
									Requirement corresp = packageImportsAssoc.get(packageName);

									if (wired.contains(corresp)) {
										continue;
									}

									if (!context.findProviders(corresp).contains(wCap)) {
										logError(NLS.fmt("Cannot resolve package {0}", packageName), null);
										unresolved.add(corresp);

										return null;
									}

									wired.add(corresp);
									continue;
								}

								// A package only reachable through the required bundle reuses the
								// substitution wire's requirement, pinned to its capability.
								packageImportsAssoc.put(packageName, wReq);
								wired.add(wReq);

								updated.add(wReq);
								definedProviders.put(wReq, wCap);
							} else if (!"osgi.wiring.bundle".equals(namespace)
									&& !"osgi.wiring.host".equals(namespace)) {
								predefined.add(subWire);
							}
						}
					}
				}

				// Same rules as above, but built from the provider revision's declared
				// capabilities, with new AdditionalClause requirements standing in for the missing
				// substitution requirements.
				if (wiring == null || fallbackR5) {
					BundleRevision exp = getRevision(w.getProvider());
					for (Capability expC : exp.getCapabilities(BundleRevision.PACKAGE_NAMESPACE)) {
						String packageName = (String) expC.getAttributes().get(BundleRevision.PACKAGE_NAMESPACE);
						if (packageName == null) {
							continue;
						}

						if (packageImportsAssoc.containsKey(packageName)) {
							Requirement corresp = packageImportsAssoc.get(packageName);

							if (wired.contains(corresp)) {
								continue;
							}

							if (!context.findProviders(corresp).contains(expC)) {
								logError(NLS.fmt("Cannot resolve package {0}", packageName), null);
								unresolved.add(corresp);

								return null;
							}

							wired.add(corresp);
							continue;
						}

						Requirement created = new AdditionalClause(packageName, BundleRevision.PACKAGE_NAMESPACE, toResolve);

						packageImportsAssoc.put(packageName, created);
						wired.add(created);
						updated.add(created);
						definedProviders.put(created, expC);
					}

					// A null namespace returns every capability; each one outside the package,
					// bundle and host namespaces gets a new requirement and becomes a predefined
					// wire.
					for (Capability expC : exp.getCapabilities(null)) {
						String ns = expC.getNamespace();
						if (!BundleRevision.PACKAGE_NAMESPACE.equals(ns) 
								&& !BundleRevision.BUNDLE_NAMESPACE.equals(ns)
								&& !BundleRevision.HOST_NAMESPACE.equals(ns)) {
							Requirement created = new AdditionalClause(null, ns, toResolve);
							predefined.add(new ResourceWire(created, expC));
						}
					}
				}
			}

			logDebug(NLS.fmt("Requirements to resolve: {0}", updated));
			return updated;
		}

		return toResolve.getRequirements(null);
	}

	/**
	 * Runs resolveResource0 on a new thread and waits for it; if the wait is interrupted, a status
	 * with code 3, empty lists and the exception is returned instead.
	 */
	public ResolveStatus resolveResource(final BundleRevision rev) {
		final AtomicReference<ResolveStatus> refStatus = new AtomicReference<ResolveStatus>();

		Thread resolveThread = ThreadUtils.createThread(null, new Runnable() {

			@Override
			public void run() {
				refStatus.set(resolveResource0(rev, false));
			}
		}, "Resolver Util thread");

		resolveThread.start();

		try {
			resolveThread.join();
		} catch (InterruptedException ie) {
			return new ResolveStatus(3, Collections.<Wire>emptyList(),
					Collections.<Requirement>emptyList(), ie);
		}

		return refStatus.get();

	}

	public ResolveStatus resolveResourceInCurrentThread(BundleRevision rev) {
		return resolveResource0(rev, false);
	}

	/**
	 * A BundleLoader whose bundle state is RESOLVED or later and which has a wiring reuses its
	 * required wires without searching. Otherwise the full resolution runs, and any Throwable
	 * becomes a status carrying it. Outer calls reset per-resolution state, and the status is
	 * always passed to context.setStatus.
	 */
	private ResolveStatus resolveResource0(BundleRevision rev, boolean innerCall) {
		ResolveStatus status = null;

		if (rev instanceof BundleLoader) {
			Bundle bundle = rev.getBundle();
			if (bundle != null && bundle.getState() >= Bundle.RESOLVED) {
				BundleWiring wiring = rev.getWiring();
				if (wiring != null) {
					List<Wire> wires = wiring.getRequiredResourceWires(null);
					status = new ResolveStatus(1, wires, Collections.<Requirement>emptyList(), null);
					wirings.put(rev, wires);

					if (!innerCall) {
						reset();
					}

					context.setStatus(rev, status);

					return status;
				}
			}
		}

		try {
			status = resolveResource0(rev);
		} catch (Throwable t) {
			logError(NLS.fmt("Error while resolving resource {0} -> {1}!", rev, t.getMessage()), t);
			status = new ResolveStatus(3, null, Collections.<Requirement>emptyList(), t);
		}

		if (!innerCall) {
			reset();
		}

		context.setStatus(rev, status);

		return status;
	}

	/**
	 * Non-mock revisions without a bundle, or whose bundle id is 0 (the system bundle), count as
	 * resolved with no wires and are never pushed on the stack. Bundle requirements are resolved
	 * first because getUpdatedRequirements needs their wires; generic requirements then fill hosts
	 * before the package search.
	 */
	private ResolveStatus resolveResource0(BundleRevision rev) {
		if (!context.isMockRevision(rev) && (rev.getBundle() == null || rev.getBundle().getBundleId() == 0)) {

			return new ResolveStatus(1, Collections.<Wire>emptyList(), null, null);
		}

		logInfo(NLS.fmt("Resolving resource {0}", rev));

		resolveStack.add(rev);
		toResolve = rev;

		boolean resolveConflict = false;
		ResolveStatus status = null;
		List<Wire> genWires;

		logDebug(NLS.fmt("Resolving bundle requirements of {0}", rev));
		List<Wire> reqBundleWires = resolveRequireBundle();

		List<Requirement> resolveRequirements = getUpdatedRequirements(reqBundleWires);

		// On a conflict, the revision's own requirements are still processed so unresolved gets
		// filled, but the result is a failure.
		if (resolveRequirements == null) {
			resolveConflict = true;
			resolveRequirements = rev.getRequirements(null);
		}

		genWires = resolveGeneric(resolveRequirements);

		resolvePackageImports(resolveRequirements);

		if (packageWires == null) {
			logError(NLS.fmt("Cannot resolve package requirements for resource {0}", rev), null);
			findUnresolvedPackages();
		}

		if (packageWires != null && genWires != null && reqBundleWires != null && !resolveConflict) {
			logInfo(NLS.fmt("Resource {0} successfuly resolved!", rev));

			List<Wire> allWires = new ArrayList<Wire>(packageWires.size() + genWires.size() + reqBundleWires.size()
					+ predefined.size());

			allWires.addAll(packageWires);
			allWires.addAll(genWires);
			allWires.addAll(reqBundleWires);
			allWires.addAll(predefined);

			// For each require-bundle wire with visibility reexport, the provider's capabilities
			// other than bundle and host are copied with toResolve as resource and appended to its
			// reexportMap list.
			for (Wire w : reqBundleWires) {
				if ("reexport".equals(w.getRequirement().getDirectives().get("visibility"))) {
					List<Capability> currentCaps = reexportMap.get(toResolve);
					if (currentCaps == null) {
						currentCaps = new ArrayList<Capability>();
					}

					for (Capability cap : w.getProvider().getCapabilities(null)) {
						String ns = cap.getNamespace();
						if (!BundleRevision.BUNDLE_NAMESPACE.equals(ns) && !BundleRevision.HOST_NAMESPACE.equals(ns)) {
							currentCaps.add(new AdditionalClause(ns, toResolve, cap.getAttributes(), cap.getDirectives()));
						}
					}

					logDebug(NLS.fmt("Reexporting capabilities from {0}", toResolve));
					reexportMap.put(toResolve, currentCaps);
				}
			}

			status = new ResolveStatus(1, allWires, null, null);

			wirings.put(rev, allWires);
			// Stores the chosen provider indices so a later search for this revision starts from
			// them.
			if (currentPackageWiringsState != null) {
				recursionStateWirings.put(rev, currentPackageWiringsState);
			}

		} else {

			// maxInd indexes resolveRequirements here; the requirement there is added once, only
			// when the package search found nothing.
			if (packageWires == null && maxInd < resolveRequirements.size()) {
				Requirement req = resolveRequirements.get(maxInd);
				if (unresolved.indexOf(req) == -1) {
					unresolved.add(req);
				}
			}

			// A failed revision keeps no resume indices.
			recursionStateWirings.remove(rev);
			status = new ResolveStatus(2, null, new ArrayList<Requirement>(unresolved), null);
		}

		// Pops the entry pushed at the start of this method.
		resolveStack.remove(resolveStack.size() - 1);

		return status;
	}

	private Resource getResource(Capability c) {
		return (c != null) ? c.getResource() : null;
	}

	/**
	 * Finds where rev gets package name: first the package wires in its stored wiring, then its
	 * own exported capabilities, then the package wires of a cached status with code 1. An
	 * imported package therefore wins over an export of the same name; null means no source was
	 * found.
	 */
	private Capability getUsedCapability(BundleRevision rev, String name) {
		if (wirings.get(rev) != null) {
			for (Wire w : wirings.get(rev)) {

				Requirement pReq = w.getRequirement();
				if (!"osgi.wiring.package".equals(pReq.getNamespace())) {
					continue;
				}

				if (!context.isEffective(pReq)) {
					continue;
				}

				Capability pCap = w.getCapability();

				if (pCap == null) {
					continue;
				}

				String pname = (String) pCap.getAttributes().get("osgi.wiring.package");
				if (name.equals(pname)) {
					return w.getCapability();
				}
			}
		}

		for (Capability c : rev.getCapabilities("osgi.wiring.package")) {
			String pname = (String) c.getAttributes().get("osgi.wiring.package");
			if (name.equals(pname)) {
				return c;
			}
		}

		ResolveStatus status = context.getCachedStatus(rev);
		if (status != null && status.getStatus() == 1) {
			List<Wire> wires = status.getSolution();
			if (wires == null) {
				return null;
			}

			for (Wire w : wires) {
				Requirement pReq = w.getRequirement();
				if (!"osgi.wiring.package".equals(pReq.getNamespace())) {
					continue;
				}

				if (!context.isEffective(pReq)) {
					continue;
				}

				Capability pCap = w.getCapability();

				if (pCap == null) {
					continue;
				}

				String pname = (String) pCap.getAttributes().get("osgi.wiring.package");
				if (name.equals(pname)) {
					return w.getCapability();
				}
			}
		}

		return null;
	}

	/**
	 * Records in packageUse the resource that supplies name to rev, then follows that capability's
	 * uses directive from the supplier's revision. For example, rev importing p from R, whose p
	 * export has uses "q", yields p to R, then q as seen from R. Packages already recorded are not
	 * visited again.
	 */
	private void getUsedRevisions(BundleRevision rev, String name, Map<String, Resource> packageUse, int depth) {
		if (depth >= MAX_DEPTH) {
			return;
		}

		Capability cap = getUsedCapability(rev, name);
		if (cap == null) {
			return;
		}

		packageUse.put(name, cap.getResource());
		BundleRevision newRev = getRevision(cap);
		String uses = cap.getDirectives().get("uses");
		if (uses == null) {
			return;
		}

		if (uses.length() > 0 && uses.charAt(0) == '[') {
			uses = uses.substring(1);
		}

		if (uses.length() > 0 && uses.charAt(uses.length() - 1) == ']') {
			uses = uses.substring(0, uses.length() - 1);
		}

		StringTokenizer token = new StringTokenizer(uses, ",", false);

		while (token.hasMoreTokens()) {
			String nextPackage = token.nextToken().trim();
			if (!packageUse.containsKey(nextPackage)) {
				getUsedRevisions(newRev, nextPackage, packageUse, depth + 1);
			}
		}
	}

	/**
	 * Returns true for toResolve, for revisions with stored wires and for revisions with a cached
	 * status of code 1. A revision on the resolve stack is a cycle and returns onCycle. Otherwise
	 * a nested resolver sharing this state resolves it; runtime exceptions and errors captured in
	 * its status are rethrown, and any other captured cause just yields false.
	 */
	private boolean checkResolved(BundleRevision rev, boolean onCycle, Map<String, Resource> usesRestrictions) {
		logDebug(NLS.fmt("Checking resource {0} for resolve, resolve trigger stack is {1}", rev, resolveStack));

		boolean result = true;

		if (rev != toResolve && !wirings.containsKey(rev)) {

			ResolveStatus status = context.getCachedStatus(rev);
			if (status != null && status.getStatus() == 1) {
				return true;
			}

			if (resolveStack.contains(rev)) {
				result = onCycle;
			} else {

				ResourceResolver r = new ResourceResolver(this, usesRestrictions);
				status = r.resolveResource0(rev, true);

				Throwable t = status.getCause();
				if (t instanceof RuntimeException) {
					throw (RuntimeException) t;
				}

				if (t instanceof Error) {
					throw (Error) t;
				}

				return status.getStatus() == 1;
			}
		}

		return result;
	}

	/**
	 * The designated dynamic requirement is never dynamic, and nothing is dynamic while resolving
	 * a mock revision; otherwise the resolution directive decides.
	 */
	private boolean isDynamicImport(Requirement req) {
		if (req == dynamic) {
			return false;
		}

		return (context.isMockRevision(toResolve)) ? false : "dynamic".equals(req.getDirectives().get("resolution"));
	}

	/**
	 * Uses the attribute named after the requirement's namespace when present; otherwise falls
	 * back to parsing the filter.
	 */
	private String getRequirementName(Requirement req) {
		Map<String, Object> attr = req.getAttributes();
		if (req.getNamespace() != null && attr != null && !attr.isEmpty() && attr.containsKey(req.getNamespace())) {
			return (String) attr.get(req.getNamespace());
		}
		return getRequirementName0(req);
	}

	/**
	 * Takes the text between the first '=' after "osgi.wiring.package" and the next ')'. For
	 * example, "(&(osgi.wiring.package=org.foo)(version>=1.0))" yields "org.foo". Returns an empty
	 * string when the filter or any delimiter is missing.
	 */
	@SuppressWarnings("unchecked")
	private String getRequirementName0(Requirement req) {

		String filter = req.getDirectives().get("filter"); //$NON-NLS-1$
		if (filter == null) {
			return ""; //$NON-NLS-1$
		}
		int pos = filter.indexOf("osgi.wiring.package"); //$NON-NLS-1$
		if (pos == -1) {
			return ""; //$NON-NLS-1$
		}

		int posEq = filter.indexOf('=', pos);
		if (posEq == -1) {
			return ""; //$NON-NLS-1$
		}

		int end = filter.indexOf(')', posEq);
		if (end == -1) {
			return ""; //$NON-NLS-1$
		}

		return filter.substring(posEq + 1, end).trim();
	}

	/**
	 * Returns the map itself, so callers see and change this resolver's entries.
	 */
	Map<Resource, BundleRevision> getAssocMap() {
		return assocMap;
	}

	/**
	 * Returns the shared weak map itself.
	 */
	Map<BundleRevision, List<Wire>> getWirings() {
		return wirings;
	}

	/**
	 * Uses the injected logger when set, otherwise the framework log, and only when its level is
	 * at least 3; the other log helpers follow the same rule with their own thresholds.
	 */
	private void logInfo(String message) {
		if (logger != null) {
			logger.info(0, message);
		} else if (FWLog.LVL >= 3) {
			FWLog.instance.info(0, message);
		}
	}

	private void logDebug(String message) {
		if (logger != null) {
			logger.debug(0, message, null);
		} else if (FWLog.LVL >= 4) {
			FWLog.instance.debug(0, message, null);
		}
	}

	private void logWarning(String message) {
		if (logger != null) {
			logger.warning(0, message, null);
		} else if (FWLog.LVL >= 2) {
			FWLog.instance.warning(0, message, null);
		}
	}

	/**
	 * The throwable is passed through so the stack trace is logged with the message.
	 */
	private void logError(String message, Throwable t) {
		if (logger != null) {
			logger.error(0, message, t);
		} else if (FWLog.LVL >= 1) {
			FWLog.instance.error(0, message, t);
		}
	}
}
