/*
 * Implements the resolver's WiringContext for the framework through one lazily created instance
 * from getContext. findProviders first gives host, bundle and identity requirements to
 * searchForProvidingBundle, which matches the requirement's filter against the system bundle
 * loader's capability and then each installed bundle loader's. Any other requirement is treated as
 * a RequirementInfo and checked against the chain of ExportedCapabilityInfo entries kept under its
 * name in PackagesManager.capabilityTable. Hosted capabilities pass through unchanged, and the
 * wiring, status, substitution and mock callbacks store nothing and return null or false.
 */
package com.zalnoren.mbs.impl.framework;

import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.resolver.ResolveStatus;
import com.zalnoren.util.resolver.WiringContext;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.resource.Capability;
import org.osgi.resource.Requirement;
import org.osgi.resource.Resource;
import org.osgi.resource.Wire;
import org.osgi.resource.Wiring;

public class FWResolveContext implements WiringContext
{
    /**
     * Put under the namespace key in a copy of the system bundle's attributes as a second try, so
     * a filter that names this alias still finds the system bundle.
     */
    private static final String SYSTEM_BUNDLE_ALIAS = "system.bundle";

    /**
     * Instance.
     */
    private static FWResolveContext instance;

    /**
     * Get instance.
     * @return the shared context, created on first use
     */
    static synchronized FWResolveContext getContext()
    {
        // The method is synchronized, so concurrent first calls still create only one instance.
        if (instance == null)
            instance = new FWResolveContext();
        return instance;
    }

    private FWResolveContext()
    {
    }

    /**
     * Searches the system for providing applicable capability according to 
     * the passed requirement and puts result in the given list.
     * 
     * @param requirement the applicable to this context requirement.
     * @param result an empty list in which applicable capability will be put.
     * 
     * @return <code>true</code> if the specified requirement is identity
     *         requirement and <code>false</code> otherwise.
     */
    private boolean searchForProvidingBundle(Requirement requirement, List<org.osgi.resource.Capability> result)
    {
        Resource requirer = requirement.getResource();
        boolean isFromExtension = false;
        // A requirer whose fragmentType has bit 4 set is marked isFromExtension; later it only
        // accepts installed bundles' capabilities whose provider has the same bit or is the system
        // bundle loader.
        if(requirer instanceof BundleLoader)
        {
            if((((BundleLoader) requirer).fragmentType & 4) > 0)
            {
                isFromExtension = true;
            }
        }
        org.osgi.resource.Capability capability;
        String namespace = requirement.getNamespace();
        boolean host = "osgi.wiring.host".equals(namespace);
        boolean bundle = "osgi.wiring.bundle".equals(namespace);
        boolean id = "osgi.identity".equals(namespace); 
        // Any other namespace returns false, so findProviders goes on to the package table lookup.
        if (!(host || bundle || id))
            return false;
        Filter f = null;
        String filter = requirement.getDirectives().get("filter");
        if (filter != null)
        {
            try
            {
                // A syntax error is swallowed and leaves f null.
                f = BundleContextImpl.nullCtx.createFilter(filter);
            }
            catch(InvalidSyntaxException e)
            {
            }
        }
        // With no filter, or one that failed to parse, nothing is searched, yet true is still
        // returned, so findProviders returns an empty list.
        if (f != null)
        {
            BundleLoader.SYS_BUNDLE_LOADER.initializeIdentityCapability();
            // Each loader's initializeIdentityCapability runs before its field is read; host picks
            // fhCap, bundle picks nvCap and identity picks idCap.
            capability = host ? BundleLoader.SYS_BUNDLE_LOADER.fhCap : bundle ? BundleLoader.SYS_BUNDLE_LOADER.nvCap : BundleLoader.SYS_BUNDLE_LOADER.idCap;
            if (capability != null)
            {
                if (f.matches(capability.getAttributes()))
                {
                    result.add(capability);
                }
                else 
                {
                    // Example: a filter on the namespace key equal to "system.bundle" fails on the
                    // real attributes but matches this copy. The system bundle skips the
                    // isFromExtension check applied to installed bundles.
                    Map<String, Object> attributesAlias = new HashMap<String, Object>(capability.getAttributes());
                    attributesAlias.put(namespace, SYSTEM_BUNDLE_ALIAS);
                    if (f.matches(attributesAlias))
                    {
                        result.add(capability);
                    }
                }
            }
            // The lock on Framework.bundles is held while its keys and values arrays are scanned;
            // null slots and bundles without a loader are skipped.
            synchronized (Framework.bundles)
            {
                for (int i = 0; i < Framework.bundles.bundles.keys.length; i++)
                {
                    BundleImpl target = (BundleImpl) Framework.bundles.bundles.values[i];
                    if (target != null && target.loader != null)
                    {
                        target.loader.initializeIdentityCapability();
                        capability = host ? target.loader.fhCap : bundle ? target.loader.nvCap : target.loader.idCap;
                        if (capability != null)
                        {
                            Resource provider = capability.getResource();
                            boolean providedToExtensions = (provider instanceof BundleLoader && (((BundleLoader) provider).fragmentType & 4) > 0) || provider == BundleLoader.SYS_BUNDLE_LOADER;
                            if ((!isFromExtension || providedToExtensions) && f.matches(capability.getAttributes()))
                            {
                                result.add(capability);
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalnoren.util.resolver.WiringContext#findProviders(org.osgi.resource.Requirement)
     */
    public List<org.osgi.resource.Capability> findProviders(Requirement requirement)
    {
        List<org.osgi.resource.Capability> providers = new LinkedList<org.osgi.resource.Capability>();

        try
        {
            // A true result means the requirement was handled there, so the list is returned even
            // when empty.
            if(searchForProvidingBundle(requirement, providers)){
                return providers;
            }
            // If this cast or a lookup throws, the catch below logs it and the list is returned
            // with whatever was added before.
            RequirementInfo imp = ((RequirementInfo) requirement);
            ExportedCapabilityInfo exp = PackagesManager.capabilityTable.get(imp.name);
            // All capabilities sharing a name are linked through next; each one that imp.matches
            // accepts is kept, in chain order.
            while (exp != null)
            {
                if (imp.matches(exp))
                    providers.add(exp);
                exp = exp.next;
            }
        }
        catch (Exception e)
        {
            // Logged only when FWLog.LVL is at least 1; the error never reaches the caller.
            if(FWLog.LVL >= 1) {
              FWLog.instance.error(0L, NLS.fmt("Error while finding providers for requirement {0}.", requirement), e);
            }
        }
        return providers;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalnoren.util.resolver.WiringContext#isEffective(org.osgi.resource.Requirement)
     */
    public boolean isEffective(Requirement requirement)
    {
        // Only effective:=active makes a requirement non-effective; a missing directive or any
        // other value counts as effective.
        return !("active".equals(requirement.getDirectives().get("effective")));
    }

    /**
     * Insert hosted capability at the end of the list.
     * 
     * @param list the capabilities
     * @param capability the hosted capability
     * @return the index of the inserted capability
     */
    public int insertHostedCapability(List<org.osgi.resource.Capability> list, org.osgi.resource.Capability capability)
    {
        list.add(capability);
        // The index is the last position; a list of 3 gets the capability at index 3.
        return list.size() - 1;
    }

    /**
     * Create hosted capability; the given capability is returned unchanged.
     * 
     * @param capability the capability
     * @param _fragment the host resource
     * @return the given capability
     */
    public org.osgi.resource.Capability createHostedCapability(org.osgi.resource.Capability capability, Resource _fragment)
    {
        return capability;
    }

    public boolean isMockRevision(BundleRevision revision)
    {
        return false;
    }

    public List<org.osgi.resource.Capability> findProviders(Requirement requirement, Map<BundleRevision, List<org.osgi.resource.Capability>> reexportMap)
    {
        // The reexportMap is ignored, so results match the one-argument form.
        return findProviders(requirement);
    }

    public Wiring getWiring(Resource resource)
    {
        // No wiring is reported, and the status calls below keep no cache.
        return null;
    }

    public void setStatus(Resource resource, ResolveStatus status)
    {
    }

    public ResolveStatus getCachedStatus(Resource resource)
    {
        return null;
    }

    public void removeCachedStatus(Resource resource)
    {
    }

    public List<Wire> getSubstitutionWires(Wiring wiring)
    {
        return null;
    }

    public BundleRevision createMockRevision(Resource _bundle)
    {
        return null;
    }
}
