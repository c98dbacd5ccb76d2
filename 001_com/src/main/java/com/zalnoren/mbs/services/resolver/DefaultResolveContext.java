package com.zalnoren.mbs.services.resolver;

import com.zalnoren.mbs.impl.framework.FWLog;
import com.zalnoren.util.manparser.ManifestClause;
import com.zalnoren.util.security.SecurityUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.resource.Capability;
import org.osgi.resource.Requirement;
import org.osgi.resource.Resource;
import org.osgi.resource.Wire;
import org.osgi.resource.Wiring;
import org.osgi.service.resolver.HostedCapability;
import org.osgi.service.resolver.ResolveContext;

/**
 * This implementation takes a list of mandatory resources plus a list of
 * optional resources, which act as input. Providers for requirements are
 * searched in the installed bundles and in the repository services.
 * 
 * 
 */
public class DefaultResolveContext extends ResolveContext {

	/**
	 * Repository services are looked up by interface name and called through reflection, so this
	 * class does not link against the Repository API.
	 */
	private static String REPOSITORY = "org.osgi.service.repository.Repository";

	private static String FIND_PROVIDERS_METHOD = "findProviders";

	private BundleContext context;
	private List<Resource> mandatory;
	private List<Resource> optional;
	private List<Capability> definedCaps;
	/**
	 * Maps each requirement to the resources that findProviders0 must filter out. Entries are only
	 * ever added.
	 */
	private final Map<Requirement, List<Resource>> removedProviders;
	private String repoFilter;
	private SecurityUtil securityUtil;
	/**
	 * pd and securityUtil are set only when a SecurityManager is present; otherwise both stay
	 * null.
	 */
	private PD pd;
	/**
	 * The Method is looked up from a repository service and reused for later repositories of the
	 * same class.
	 */
	private Method findProviders;

	private static final String JAVA_PREF = "java.";
	private static final String INVALID_FILTER = "Invalid repository filter - ";

	public DefaultResolveContext(BundleContext context) {
		this(context, null);
	}

	/**
	 * Creates an instance with optional filter param, to indicate what
	 * repository service should be used. For more information, see
	 * <code>Repository</code> service.
	 * 
	 * @see org.osgi.service.repository.Repository
	 */
	public DefaultResolveContext(BundleContext context, String repoFilter) {
		// The default lists are created before the context check, so the delegating constructors
		// can later replace them with the lists the caller passed in.
		this.mandatory = new ArrayList<Resource>(3);
		this.optional = new ArrayList<Resource>(1);
		this.removedProviders = new HashMap<Requirement, List<Resource>>(1);
		if (null == context) {
			throw new IllegalArgumentException("Null context!");
		}
		this.context = context;
		this.repoFilter = repoFilter;
		// The SecurityManager check is made once, at construction. Installing one later does not
		// switch findProviders to the privileged path.
		if (System.getSecurityManager() != null) {
			securityUtil = new SecurityUtil(true);
			pd = new PD();
		}
	}

	/**
	 * Takes lists of resources, which act as the initial resources for
	 * performing mandatory and optional dependency resolution in an operation
	 * such as
	 * {@link Resolver#resolve(org.osgi.service.resolver.ResolveContext)}.
	 * 
	 * <p>
	 * The given lists are used directly and can be modified.
	 * 
	 * @param mandatory
	 *            A list of resources for which to find an assignable system
	 *            wiring that fulfills all of their mandatory dependencies.
	 * @param optional
	 *            A list of resources for which to find an assignable system
	 *            wiring that fulfills as many of their optional dependencies as
	 *            possible. Optional dependencies of mandatory resources will be
	 *            resolved eagerly as though they are mandatory dependencies.
	 */
	public DefaultResolveContext(BundleContext context, List<Resource> mandatory, List<Resource> optional) {
		this(context, mandatory, optional, (String) null);
	}

	/**
	 * Takes lists of resources, which act as the initial resources for
	 * performing mandatory and optional dependency resolution in an operation
	 * such as
	 * {@link Resolver#resolve(org.osgi.service.resolver.ResolveContext)}.
	 * 
	 * <p>
	 * The given lists are used directly and can be modified.
	 * 
	 * @param mandatory
	 *            A list of resources for which to find an assignable system
	 *            wiring that fulfills all of their mandatory dependencies.
	 * @param optional
	 *            A list of resources for which to find an assignable system
	 *            wiring that fulfills as many of their optional dependencies as
	 *            possible. Optional dependencies of mandatory resources will be
	 *            resolved eagerly as though they are mandatory dependencies.
	 * @param repoFilter
	 *            Filter, which indicates what repository service should be used
	 *            to get capabilities by requirement
	 */
	public DefaultResolveContext(BundleContext context, List<Resource> mandatory, List<Resource> optional,
			String repoFilter) {
		this(context, repoFilter);
		// A null list keeps the empty default list instead of leaving the field null.
		if (mandatory != null) {
			this.mandatory = mandatory;
		}
		if (optional != null) {
			this.optional = optional;
		}
	}

	/**
	 * Adds the capabilities of the given providers to the capabilities found
	 * for each requirement in the same namespace.
	 * @param mandatory
	 * @param optional
	 * @param providers
	 */
	DefaultResolveContext(BundleContext context, List<Resource> mandatory, List<Resource> optional, List<Resource> providers) {
		this(context, mandatory, optional, (String) null);
		// providers must not be null. Capabilities are collected here once, for every namespace.
		definedCaps = new ArrayList<Capability>(providers.size() * 3);
		for (Resource res : providers) {
			definedCaps.addAll(res.getCapabilities(null));
		}
	}

	public void addMandatoryResource(Resource res) {
		mandatory.add(res);
	}

	/**
	 * Converts a regular bundle stream to an OSGi resource using the bundle
	 * manifest and adds it to the mandatory resources.
	 * 
	 * @param is Basic input stream of a bundle.
	 */
	public void addMandatoryResource(InputStream is) throws IOException {
		// Throws IllegalArgumentException when the stream has no manifest or the manifest is
		// invalid.
		mandatory.add(MockBundleRev.getContent(is));
	}

	public void addOptionalResource(Resource res) {
		optional.add(res);
	}

	/**
	 * @see #addMandatoryResource(InputStream)
	 */
	public void addOptionalResource(InputStream is) throws IOException {
		optional.add(MockBundleRev.getContent(is));
	}

	/**
	 * Searches the declared capabilities of the bundles installed in the
	 * current framework for the ones matching the particular requirement.
	 * 
	 * @param requirement The requirement to match.
	 * @return A list of BundleCapability objects.
	 */
	private List<Capability> findFWProviders(Requirement requirement) {
		Bundle[] bundles = context.getBundles();
		List<Capability> matches = new ArrayList<Capability>(1);
		// The lock is on the array just returned by getBundles().
		synchronized (bundles) {
			for (Bundle b : bundles) {
				// Each bundle is adapted to its BundleRevision and asked only for capabilities in
				// the requirement's namespace.
				List<BundleCapability> caps = b.adapt(BundleRevision.class).getDeclaredCapabilities(
						requirement.getNamespace());
				for (BundleCapability c : caps) {
					if (ManifestClause.match(requirement, c)) {
						matches.add(c);
					}
				}
			}
		}
		return matches;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Repository services are looked up by their interface name and called
	 * reflectively. An optional filter selects which repository services
	 * are used.
	 */
	@Override
	public List<Capability> findProviders(Requirement requirement) {
		try {
			if (pd != null) {
				// When a SecurityManager was present at construction, the search runs through the
				// privileged helper and pd.
				return (List<Capability>) securityUtil.doPrivileged(pd, 0, this, requirement);
			} else {
				return findProviders0(requirement);
			}
		} catch (Exception e) {
			// ignore exception - we will not find anything
			return Collections.emptyList();
		}
	}

	List<Capability> findProviders0(Requirement requirement) {
		// The repository method takes a collection of requirements, so the single requirement is
		// wrapped in a list.
		List<Requirement> reqs = new ArrayList<Requirement>(1);
		reqs.add(requirement);
		// Installed bundles are searched first. Their matches come first in the result, followed
		// by repository matches and then predefined ones.
		List<Capability> providedCaps = findFWProviders(requirement);

		ServiceReference<?>[] refs = null;

		try {
			// A null repoFilter selects every registered repository.
			refs = context.getServiceReferences(REPOSITORY, repoFilter);
		} catch (InvalidSyntaxException ise) {
			// An invalid filter is only logged. refs stays null, so repositories are skipped and
			// the framework and predefined providers are still returned.
			if (FWLog.LVL >= 2) {
				FWLog.instance.warning(0, INVALID_FILTER + repoFilter, ise);
			}
		}

		if (refs != null) {
			for (ServiceReference<?> ref : refs) {
				Object repo = ref != null ? context.getService(ref) : null;

				if (repo != null) {
					try {
						Map<Requirement, Collection<Capability>> provided = null;

						try {
							// The synchronized block guards the lazy lookup of findProviders,
							// which is shared by concurrent calls.
							Method m;
							synchronized (this) {
								if (findProviders == null || findProviders.getDeclaringClass() != repo.getClass()) {
									findProviders = repo.getClass().getDeclaredMethod(FIND_PROVIDERS_METHOD, Collection.class);
								}
								m = findProviders;
							}
							provided = (Map<Requirement, Collection<Capability>>) m.invoke(repo, reqs);
						} catch (Throwable t) {// catch everything
							if (FWLog.LVL >= 2) {
								FWLog.instance.warning(0, "Error searching repository for providers", t);
							}
						}

						Collection<Capability> caps = provided != null ? provided.get(requirement) : null;

						if (caps != null) {
							String namespace = requirement.getNamespace();

							for (Capability c : caps) {
								// Capabilities from a repository are checked again for namespace
								// and filter before they are accepted.
								if (namespace != null && !namespace.equals(c.getNamespace())) {
									continue;
								}

								if (ManifestClause.match(requirement, c)) {
									providedCaps.add(c);
								}
							}
						}
					} finally {
						// ungetService runs for every service that getService returned, even after
						// a failure.
						context.ungetService(ref);
					}
				}
			}
		}

		if (definedCaps != null) {
			for (Capability c : definedCaps) {
				String namespace = requirement.getNamespace();
				// Predefined capabilities are filtered only by namespace. The requirement's filter
				// is not applied to them.
				if (namespace != null && !namespace.equals(c.getNamespace())) {
					continue;
				}
				providedCaps.add(c);
			}
		}

		// Removed providers are taken out last, so they are dropped whichever source they came
		// from.
		List<Resource> toRemove = removedProviders.get(requirement);
		if (toRemove != null) {
			Iterator<Capability> it = providedCaps.iterator();
			while (it.hasNext()) {
				// Resources are compared with indexOf, that is, by equals.
				if (toRemove.indexOf(it.next().getResource()) != -1) {
					it.remove();
				}
			}
		}

		return providedCaps;
	}

	/**
	 * Stores resource to be removed from the providers of the requirement.
	 * 
	 * @param requirement
	 * @param provider
	 */
	public void removeProvider(Requirement requirement, Resource provider) {
		// The same requirement can collect several resources, and duplicates are kept.
		List<Resource> list = removedProviders.get(requirement);
		if (list == null) {
			list = new ArrayList<Resource>(1);
			list.add(provider);
			removedProviders.put(requirement, list);
		} else {
			list.add(provider);
		}
	}

	/**
	 * Appends the given hostedCapability parameter to the end of the given
	 * list.
	 * 
	 * @param capabilities A list of existing capabilities to which the hosted
	 *            capability should be inserted.
	 * @param hostedCapability The hostedCapability to insert into the list
	 * @return The index of the inserted hostedCapability
	 */
	@Override
	public int insertHostedCapability(List<Capability> capabilities, HostedCapability hostedCapability) {
		// Appending means the hosted capability always ranks after every existing capability.
		capabilities.add(hostedCapability);
		return capabilities.size() - 1;
	}

	/**
	 * Returns whether the given requirement is effective. If the directives
	 * are <code>null</code> true is returned. If the
	 * <code>getRequirementName()</code> starts with "<code>java.</code>",
	 * false is returned. If not, the <code>effective</code> directive is
	 * extracted, and if not <code>null</code>, the value of this directive
	 * should be <code>resolve</code>.
	 */
	@Override
	public boolean isEffective(Requirement requirement) {
		// Null directives count as effective before any directive is read, so the checks below
		// never see a null map.
		if (requirement.getDirectives() == null) {
			return true;
		}

		// A requirement whose package name begins with "java." is never effective. For example, a
		// filter of (osgi.wiring.package=java.util) gives the name java.util.
		if (getRequirementName(requirement).startsWith(JAVA_PREF)) {
			return false;
		}

		String ef = requirement.getDirectives().get("effective");

		// A missing effective directive means effective. Otherwise only the exact value "resolve"
		// counts.
		return (ef == null) || "resolve".equals(ef);
	}

	/**
	 * {@inheritDoc}
	 * {@link DefaultResolveContext} maps each one of the mandatory and
	 * optional resources to its own wiring if it is a {@link BundleRevision},
	 * otherwise to an empty {@link Wiring}
	 */
	@Override
	public Map<Resource, Wiring> getWirings() {
		// A resource that is in both lists keeps the entry added by the optional loop.
		Map<Resource, Wiring> wirings = new HashMap<Resource, Wiring>(2);

		for (Resource res : mandatory) {
			if (res instanceof BundleRevision) {
				// getWiring() on a revision may return null, and that null is stored as the value.
				wirings.put(res, ((BundleRevision) res).getWiring());
			} else {
				wirings.put(res, new EmptyWiring(res));
			}
		}
		for (Resource res : optional) {
			if (res instanceof BundleRevision) {
				wirings.put(res, ((BundleRevision) res).getWiring());
			} else {
				wirings.put(res, new EmptyWiring(res));
			}
		}

		return wirings;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<Resource> getMandatoryResources() {
		// The live list is returned, so callers see and can change later additions.
		return mandatory;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<Resource> getOptionalResources() {
		return optional;
	}

	/**
	 * No substitution wires are provided; always returns <code>null</code>.
	 */
	@Override
	public List<Wire> getSubstitutionWires(Wiring wiring) {
		// Returns null rather than an empty list.
		return null;
	}

	private String getRequirementName(Requirement req) {
		// Returns "" whenever the filter has no package clause, so the "java." check fails safely.
		// For example, "(osgi.wiring.package= java.io )" gives "java.io".
		String filter = req.getDirectives().get("filter");

		if (filter == null) {
			return "";
		}

		String nd = "osgi.wiring.package";

		int pos = filter.indexOf(nd);

		if (pos == -1) {
			return "";
		}

		// Only the first package clause is read: its value runs from the '=' to the next ')', then
		// is trimmed.
		int posEq = filter.indexOf('=', pos);

		if (posEq == -1) {
			return "";
		}

		int end = filter.indexOf(')', posEq);

		if (end == -1) {
			return "";
		}

		return filter.substring(posEq + 1, end).trim();
	}
}
