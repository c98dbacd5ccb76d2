/*
 * Computes dependency sets for OSGi resources and builds resolve contexts from bundle files.
 * getAllDependencies wraps each requested resource that is not a BundleRevision in a MockBundleRev
 * and resolves the resources one by one through a ResourceResolver backed by a shared
 * ResolverWiringContext. It then maps the results back to the original resources and follows wire
 * providers until no new ones appear. getDependentResources does a one-level version of that walk
 * over a ready solution map. The createResolveContext overloads read resources from folder files
 * or zip entries and pass them to a DefaultResolveContext as extra capability providers.
 */
package com.zalnoren.mbs.services.resolver;

import com.zalnoren.util.resolver.ResolveStatus;
import com.zalnoren.util.resolver.ResourceResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.ZipInputStream;

import org.osgi.framework.BundleContext;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.resource.Resource;
import org.osgi.resource.Wire;
import org.osgi.service.resolver.ResolveContext;

public final class ResolverUtil{
	private ResolverUtil(){
	}

	/**
	 * Copies the map's keys into a list, since the map only serves as a set; with a HashMap the
	 * order is unspecified.
	 */
	private static List<Resource> toList(Map<Resource, ?> resources){
		List<Resource> all = new ArrayList<Resource>(resources.size());
		for (Resource resource : resources.keySet()){
			all.add(resource);
		}
		return all;
	}

	/**
	 * Returns each solution key plus the direct provider of each of its wires, each only once
	 * because map keys remove duplicates; providers are not followed any further. A null map
	 * yields an empty list, and a null wire list adds only its key.
	 */
	public static List<Resource> getDependentResources(Map<Resource, List<Wire>> resolveSolution){
		if(resolveSolution == null){
			return new ArrayList<Resource>(0);
		}

		Map<Resource, Boolean> resources = new HashMap<Resource, Boolean>(resolveSolution.size());
		for(Entry<Resource, List<Wire>> entry:resolveSolution.entrySet()){
			Resource resource = entry.getKey();
			resources.put(resource, Boolean.TRUE);

			List<Wire> wires = entry.getValue();
			if(wires==null){
				continue;
			}
			for(Wire w:wires){
				resources.put(w.getProvider(), Boolean.TRUE);
			}
		}
		return toList(resources);
	}

	/**
	 * A null list gives an empty list without resolving anything; otherwise every resource is
	 * treated as mandatory and none as optional.
	 */
	public static List<Resource> getAllDependencies(BundleContext context, List<Resource> toResolve){
		if(toResolve == null){
			return new ArrayList<Resource>(0);
		}
		return getAllDependencies(new DefaultResolveContext(context, toResolve, null));
	}
	public static List<Resource> getAllDependencies(BundleContext context, List<Resource> mandatory, List<Resource> optional){
		return getAllDependencies(new DefaultResolveContext(context, mandatory, optional));
	}
	public static List<Resource> getAllDependencies(ResolveContext context){
		return getAllDependencies(context, null);
	}
	public static List<Resource> getAllDependencies(ResolveContext context, BundleContext bc){
		ResolverWiringContext wiringContext = new ResolverWiringContext(context, true);

		// Maps each original resource that is not a revision to the mock revision it is resolved
		// as; getRawResource later uses this map to turn mock revisions back into the caller's
		// resources.
		Map<Resource, BundleRevision> assocMap = new HashMap<Resource, BundleRevision>(3);
		List<ResourceInfo> infos = new ArrayList<ResourceInfo>();

		if(context.getMandatoryResources() != null){
			for(Resource res:context.getMandatoryResources()){
				infos.add(new ResourceInfo(res, true));
			}
		}
		if(context.getOptionalResources() != null){
			for(Resource res:context.getOptionalResources()){
				infos.add(new ResourceInfo(res, false));
			}
		}

		for(ResourceInfo info:infos){
			if(!(info.resource instanceof BundleRevision)){
				assocMap.put(info.resource, new MockBundleRev(info.resource));
			}
		}

		for(ResourceInfo info:infos){
			BundleRevision target = (info.resource instanceof BundleRevision) ? (BundleRevision)info.resource : assocMap.get(info.resource);
			// Resources that already have a status, for example as a dependency of an earlier
			// entry, are not resolved again.
			if(wiringContext.getStatus(target) == null){
				ResolveStatus actual = new ResourceResolver(wiringContext, assocMap, null).resolveResource(target);
				// Any mandatory resource whose status is not 1 makes the whole call return null;
				// optional resources that fail are just skipped.
				if (!(actual.getStatus() == 1) && info.mandatory){
					return null;
				}
				// Moves the statuses set during this resolve into the context's cache, so later
				// rounds of this loop can read them through getCachedStatus.
				wiringContext.addAllToCache();
			}
		}

		Map<Resource, ResolveStatus> resolvedResources = wiringContext.getResolvedResources();
		if(resolvedResources == null){
			return null;
		}
		Map<Resource, ResolveStatus> resolvedStatuses = new HashMap<Resource, ResolveStatus>(resolvedResources.size());
		for(Entry<Resource, ResolveStatus> entry:resolvedResources.entrySet()){
			Resource res = entry.getKey();
			ResolveStatus status = entry.getValue();
			// Keys may be mock revisions; mapping them back lets the lookups below use the
			// caller's own resource objects.
			resolvedStatuses.put(wiringContext.getRawResource(res, assocMap), status);
		}
		Map<Resource, List<Wire>> fullDependencies = new HashMap<Resource, List<Wire>>(resolvedStatuses.size());
		for (ResourceInfo info : infos){
			// Mandatory resources are always seeded; optional ones only if they got a status of 1.
			if (!info.mandatory && (!resolvedStatuses.containsKey(info.resource) || !(resolvedStatuses.get(info.resource).getStatus() == 1))){
				continue;
			}
			fullDependencies.put(info.resource, resolvedStatuses.get(info.resource).getSolution());
		}

		// Adds wire providers until a pass finds none. Example: if A wires to B and B wires to C,
		// the first pass adds B, the second adds C, and the third finds nothing and stops.
		boolean foundNew = true;
		while(foundNew){
			List<Resource> toAdd = new ArrayList<Resource>(1);

			for(List<Wire> wires:fullDependencies.values()){
				if(wires==null){
					continue;
				}
				for(Wire w:wires){
					if(fullDependencies.containsKey(w.getProvider())){
						continue;
					}
					toAdd.add(w.getProvider());
				}
			}
			foundNew = !toAdd.isEmpty();
			for(Resource res:toAdd){
				fullDependencies.put(res, resolvedStatuses.get(res).getSolution());
			}
		}
		return toList(fullDependencies);
	}
	
	public static Resource getResource(InputStream is) throws IOException{
		return MockBundleRev.getContent(is);
	}
	
	public static ResolveContext createResolveContext(BundleContext context, List<Resource> mandatory, List<Resource> optional, File... folders) throws IOException{
		List<Resource> capProviders = new ArrayList<Resource>(2);
		// Only regular files directly inside each folder are read; subfolders and arguments that
		// are not folders are skipped.
		for (File dir : folders) {
			if (dir.isDirectory()) {
				File[] files = dir.listFiles();
				if(files != null){
					for (File f : files) {
						if (f.isFile()) {
							try(InputStream is = new FileInputStream(f)){
								Resource res = getResource(is);
								// A resource equal to one already read is added only once.
								if (!capProviders.contains(res)) {
									capProviders.add(res);
								}
							} catch (Exception exc) {
								// An I/O error aborts the whole call; any other failure skips just
								// that file.
								if (exc instanceof IOException) {
									throw (IOException) exc;
								}
							}
						}
					}
				}
			}
		}

		return new DefaultResolveContext(context, mandatory, optional, capProviders);
	}
	public static ResolveContext createResolveContext(BundleContext context, List<Resource> mandatory, List<Resource> optional, ZipInputStream zis) throws IOException{
		List<Resource> capProviders = new ArrayList<Resource>(2);
		
		while(zis.getNextEntry() != null){
			try{
				Resource res = getResource(zis);
				if (!capProviders.contains(res)) {
					capProviders.add(res);
				}
			} catch (Exception exc) {
				// I/O errors abort the whole call; any other failure while parsing
				// an entry just skips that entry.
				if (exc instanceof IOException) {
					throw (IOException) exc;
				}
			} finally {
				// Closes the entry even when parsing it failed, before the next getNextEntry call.
				zis.closeEntry();
			}
		}
		return new DefaultResolveContext(context, mandatory, optional, capProviders);
	}

}
