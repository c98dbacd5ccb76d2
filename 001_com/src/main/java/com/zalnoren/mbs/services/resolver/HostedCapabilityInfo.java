/*
 * Presents a declared capability as hosted by another resource: namespace, directives and
 * attributes come from the wrapped capability, while getDeclaredCapability hands back that
 * capability unchanged.
 */
package com.zalnoren.mbs.services.resolver;

import java.util.Map;

import org.osgi.resource.Capability;
import org.osgi.resource.Resource;
import org.osgi.service.resolver.HostedCapability;

class HostedCapabilityInfo implements HostedCapability {

	private final Capability c;
	private final Resource host;

	HostedCapabilityInfo(Capability c, Resource host) {
		this.c = c;
		this.host = host;
	}

	@Override
	public String getNamespace() {
		return c.getNamespace();
	}

	@Override
	public Map<String, String> getDirectives() {
		return c.getDirectives();
	}

	@Override
	public Map<String, Object> getAttributes() {
		return c.getAttributes();
	}

	@Override
	public Resource getResource() {
		// Returns the host given at construction rather than the wrapped capability's own
		// resource, which is what makes the capability hosted.
		return host;
	}

	@Override
	public Capability getDeclaredCapability() {
		return c;
	}

}
