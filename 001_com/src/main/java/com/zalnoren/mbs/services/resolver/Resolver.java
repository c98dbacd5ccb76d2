package com.zalnoren.mbs.services.resolver;

import org.osgi.annotation.versioning.ProviderType;
import org.osgi.service.resolver.ResolveContext;

/**
 * A service interface analog of {@link org.osgi.service.resolver.Resolver}. A
 * {@code Resolver} allows the MBS platform to calculate the wiring of a
 * collection of OSGi resources.
 * 
 */
@ProviderType
public interface Resolver extends org.osgi.service.resolver.Resolver {
	
	/**
	 * Unresolves the resources gotten from {@code resolveContext}.
	 * 
	 * @param resolveContext - resolve context for resources. The same one
	 *            should be passed to the resolver when resolving the resources
	 *            which should be unresolved.
	 */
	void unresolve(ResolveContext resolveContext);
}
