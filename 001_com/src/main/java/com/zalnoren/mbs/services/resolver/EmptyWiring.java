/*
 * Gives a resource that has no wiring an empty one, which DefaultResolveContext.getWirings uses
 * for resources that are not bundle revisions: each namespace query returns an empty list and only
 * the wrapped resource is kept.
 */
package com.zalnoren.mbs.services.resolver;

import java.util.ArrayList;
import java.util.List;

import org.osgi.resource.Capability;
import org.osgi.resource.Requirement;
import org.osgi.resource.Resource;
import org.osgi.resource.Wire;
import org.osgi.resource.Wiring;

class EmptyWiring implements Wiring {

	private final Resource resource;

	EmptyWiring(Resource resource) {
		this.resource = resource;
	}

	@Override
	public List<Capability> getResourceCapabilities(String namespace) {
		// The namespace is ignored, and a new list is built on each call, so a caller that adds to
		// the result changes nothing here.
		return new ArrayList<Capability>(0);
	}

	@Override
	public List<Requirement> getResourceRequirements(String namespace) {
		return new ArrayList<Requirement>(0);
	}

	@Override
	public List<Wire> getProvidedResourceWires(String namespace) {
		return new ArrayList<Wire>(0);
	}

	@Override
	public List<Wire> getRequiredResourceWires(String namespace) {
		return new ArrayList<Wire>(0);
	}

	@Override
	public Resource getResource() {
		return resource;
	}
}
