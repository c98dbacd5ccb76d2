package com.zalnoren.util.resolver;

import org.osgi.resource.Capability;
import org.osgi.resource.Requirement;
import org.osgi.resource.Resource;
import org.osgi.resource.Wire;

/**
 * A wire from a requirement to the capability chosen for it; the resources are the ones that
 * declare them.
 */
final class ResourceWire implements Wire {

	private final Requirement requirement;
	private final Capability capability;

	/**
	 * Neither argument is checked here; getProvider and getRequirer dereference them.
	 */
	ResourceWire(Requirement requirement, Capability capability) {
		this.requirement = requirement;
		this.capability = capability;
	}

	public Capability getCapability() {
		return capability;
	}

	public Requirement getRequirement() {
		return requirement;
	}

	/**
	 * Read from the capability and requirement on each call; the resources are not stored.
	 */
	public Resource getProvider() {
		return capability.getResource();
	}

	public Resource getRequirer() {
		return requirement.getResource();
	}
}
