/*
 * Pairs a resource with whether getAllDependencies must resolve it or may skip it.
 */
package com.zalnoren.mbs.services.resolver;

import org.osgi.resource.Resource;

class ResourceInfo{
	Resource resource;
	boolean mandatory;
	ResourceInfo(Resource resource, boolean mandatory){
		this.resource = resource;
		this.mandatory = mandatory;
	}
}
