package com.zalnoren.util.resolver;

import java.util.List;
import java.util.Map;

import org.osgi.annotation.versioning.ConsumerType;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.resource.Capability;
import org.osgi.resource.Requirement;
import org.osgi.resource.Resource;
import org.osgi.resource.Wire;
import org.osgi.resource.Wiring;

/**
 * This interface is used as contexts that allows the resolvers to deal with the individual specifics of the implementing framework.
 * For example the framework may provide dynamic attach feature - i.e. bundle added to a framework that is already running (resolved state).
 * Some changes introduced by this feature may lead to problems in the already resolved bundles thus framework may decide to treat somehow
 * these already resolved bundles as still unresolved. This task is impossible to be implemented using the current specification as the 
 * OSGi resolver is not aware of the effective requirements (those that contribute for the resolution). 
 * <br>
 * 
 */
@ConsumerType
public interface WiringContext {
	
	/**
     * Finds the provider for given requirement. The method is invoked by the resolver to find some capability that
     * matches a resolver requirement. Providers are returned in some order and the resolver takes the first matched
     * capability and uses it as solution to the requirement. 
     *
	 * @param requirement
	 * 			the requirement for which to find providers
	 *
	 * @return the sorted list of release orders of matched capabilities,
	 *         aka providers of the requirement 
     */
	List<Capability> findProviders(Requirement requirement);
	
	/**
	 * Instead this method this could be called and pass all the candidates. This Method could be used if the
	 * the context itself retrieves the candidates. Parameter <code>preSortedCandidates</code> contains a map(resource, list<capability>), where 
	 * resource is the candidate's source(holder) and list<capability> - the capabilities, within resource, that statisfy the given
	 * requirement. The candidates are already ordered. The context implementation should filter
	 * out nonappropriate candidates, but preserve the order.
	 * <p>
	 * The goal is in some cases to speed-up resolving process - for example if the context previously has already calculated them to decide
	 * quickly whether the requirement could be satisfied.
	 * </p>
	 *
	 * @param requirement to find providers for
	 * @param preSortedCandidates - map containing modifiable list of already selected capabilities
	 * 
	 * @return the sorted list of release orders of matched capabilities,
	 *         aka providers of the requirement 
	 */
	List<Capability> findProviders(Requirement requirement, Map<BundleRevision, List<Capability>> preSortedCandidates);
	
	/**
	 * The method determines whether some requirement should be resolved or not.
	 * 
	 * For instance, in OSGi specification the requirements coming from fragments are not considered as effective.
	 * 
	 * @param requirement to determine it is effective for the resolution or not
	 * 
	 * @return true if the requirement should be taken into account during the resolve
	 */
	boolean isEffective(Requirement requirement);
	
	/**
	 * The method provides context based verifications at runtime to check the validity of the
	 * transformations in context of the resolution. For example according to the OSGi specification 
	 * if fragment requires host exported package, and later this package became hosted by the Import-Package, 
	 * then the host should be treated as 'hosting'(providing) two instances of this package. The method 
	 * insures that only proper capabilities would be returned.
	 * <br>
	 * <br> At the earliest step the resolver would call method like  Provider[] getProviders(Requirement req).
	 * <br> Having that capability array(original) the resolver would decide which of those capabilities could 
	 * be safely exposed(valid).
	 * <br> In the resolver implementation the method should be used like this: 
	 * <code>
	 * 		Capability[] finalCaps <- null;
	 * 	   <br> for (int i = 0; i < validCaps.length; i++) {
	 * 	   <br>		finalCaps <- WiringContext.insertHostedCapability(finalCaps, capabilities[i]);
	 * 	   <br>		finalCaps <- WiringContext.insertHostedCapability(finalCaps, 
	 * 	   									WiringContext.createHostedCapability(capabilities[i], currentRes));
	 *     }
	 * </code>
	 * 
	 * @param validCaps the valid capabilities as computed by the spec resolve 
	 * 					(i.e. without any custom context-related checks and transformations)
	 * @param cap the spec-wise valid capability
	 * 
	 *
	 * @return if the capability is correct it is inserted in the valid capabilities array 
	 * 			and the insertion position index is returned. If the capability is not valid it is 
	 * 			not inserted and -1 is returned instead.
	 */
	int insertHostedCapability(List<Capability> validCaps, Capability cap);
	
	/**
	 * Creates additional capability for host equivalent to some import in the fragment
	 *
	 * @param cap the spec import to be host capability
	 * @param hostContent - the resource of the fragment
	 *
	 * @return the capability representing this import as being hosted by the Import-Package
	 */
	Capability createHostedCapability(Capability cap, Resource hostContent);

	/**
	 * Determines whether provided BundleRevision is actually not from the framework. For example it could be a 
	 * mock revision, created to enable resolver processing of fragments.
	 *
	 * @param revision - the subject revision
	 *
	 * @return true if the revision is not from the framework
	 */
	boolean isMockRevision(BundleRevision revision);
	
	/**
	 * Creates mock BundleRevision for filtering out fragments
	 *
	 * @param res the resource to create Bundle revision from
	 *
	 * @return the created BundleRevision
	 */
	BundleRevision createMockRevision(Resource res);

	/**
	 * Sets the resolution status for given revision.
	 * You must synchronize on the WiringContext instance when retrieve and set the status for revision
	 *
     * @param revision BundleRevision whose resolution is been calculated
     * @param status the ResolveStatus to set
	 */	
	void setStatus(Resource revision, ResolveStatus status);
	
	/**
	 * Gets the resolution status currently calculated for tracked BundleRevision.
	 * You must synchronize on the WiringContext instance when retrieve and set the status for revision
	 *
     * @param revision BundleRevision whose resolution is been calculated
     * 
	 * @return ResolveStatus
	 *                    
	 */
	ResolveStatus getCachedStatus(Resource revision);
	
	/**
	 * Removes the previously cached status
     *
     * @param revision BundleRevision of which to remove the status
	 */
	void removeCachedStatus(Resource revision);
	
	/**
	 * Gets Wires for specific substitution
     * @param substitution the wiring
	 *
	 * @return List of substitution wires
	 */
	List<Wire> getSubstitutionWires(Wiring substitution);
	
	/**
	 * Gets the wiring for the specific resource.
	 * @param host the resource associated with wiring
	 * 
	 * @return the wiring of the resource
	 */
	Wiring getWiring(Resource host);
}
