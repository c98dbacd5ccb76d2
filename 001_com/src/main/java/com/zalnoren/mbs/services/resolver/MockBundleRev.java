/*
 * Builds an OSGi resource from a bundle JAR stream, and wraps a resource as a bundle revision for
 * resolving. getContent finds the manifest, either the one the JarInputStream has already read or
 * by scanning entries for META-INF/MANIFEST.MF, and passes its bytes to ManifestParser. The
 * revision forwards capability and requirement queries to the wrapped resource and returns null
 * for bundle, name, version, declared lists and wiring. Its type is worked out lazily from the
 * requirements.
 */
package com.zalnoren.mbs.services.resolver;

import com.zalnoren.util.manparser.InvalidManifestException;
import com.zalnoren.util.manparser.ManifestParser;
import com.zalnoren.util.zipio.ZipIOFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.Version;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleRequirement;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.resource.Capability;
import org.osgi.resource.Requirement;
import org.osgi.resource.Resource;

class MockBundleRev implements BundleRevision {

	private final Resource resource;

	/**
	 * -1 means getTypes has not yet run; after the first call it holds 0 or TYPE_FRAGMENT.
	 */
	private int types = -1;//not calculated;

	/**
	 * Create a revision that will be used during framework resolving.
	 * 
	 * @param resource the Resource used to create the mock revision.
	 */
	public MockBundleRev(Resource resource) {
		this.resource = resource;
	}

	/**
	 * Parses the content of the {@code content} and creates a {@code Resource}.
	 * The method traverses the input stream until it encounters a manifest to pass to
	 * {@link ManifestParser#getManifestInfo(InputStream, boolean)}.
	 * 
	 * @param content
	 * @return
	 * @throws IOException
	 */
	public static Resource getContent(InputStream content) throws IOException {
		JarInputStream jis = ZipIOFactory.createJarInputStream(content, false);
		Manifest manifest = jis.getManifest();
		byte[] data = null;
		// JarInputStream reports no manifest when it is not near the start of the archive, so
		// entries are then scanned by name, ignoring case.
		if (manifest == null) {
			JarEntry entry;
			while ((entry = jis.getNextJarEntry()) != null) {
				if ("META-INF/MANIFEST.MF".equalsIgnoreCase(entry.getName())) {
					// The stream now sits at the start of that entry's data, so reading to -1
					// collects only the manifest bytes.
					data = getMfBytes(jis);
					break;
				}
			}
		} else {// extracted
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The parsed manifest is written back out so that both paths give the parser raw
			// bytes.
			manifest.write(baos);
			data = baos.toByteArray();
		}
		// Reached when no entry matched, or the archive was empty.
		if (data == null) {
			throw new IllegalArgumentException("No manifest entry found!");
		}
		try {
			return ManifestParser.getManifestInfo(new ByteArrayInputStream(data), false);
		} catch (InvalidManifestException exc) {
			// Parse failures surface as IllegalArgumentException carrying only the message.
			throw new IllegalArgumentException(exc.getMessage());
		}
	}

	private static byte[] getMfBytes(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int rd;
		while ((rd = is.read(buffer)) != -1) {
			if (rd > 0) {
				baos.write(buffer, 0, rd);
			}
		}
		return baos.toByteArray();
	}

	@Override
	public Bundle getBundle() {
		return null;
	}

	@Override
	public String getSymbolicName() {
		return null;
	}

	@Override
	public Version getVersion() {
		return null;
	}

	@Override
	public List<BundleCapability> getDeclaredCapabilities(String namespace) {
		return null;
	}

	@Override
	public List<BundleRequirement> getDeclaredRequirements(String namespace) {
		return null;
	}

	@Override
	public int getTypes() {
		if (types == -1) {
			types = 0;

			// Any requirement in the osgi.wiring.host namespace marks a fragment; otherwise types
			// stays 0.
			for (Requirement r : resource.getRequirements(null)) {
				if ("osgi.wiring.host".equals(r.getNamespace())) {
					types = BundleRevision.TYPE_FRAGMENT;
					break;
				}
			}
		}
		return types;
	}

	@Override
	public BundleWiring getWiring() {
		return null;
	}

	@Override
	public List<Capability> getCapabilities(String namespace) {
		return resource.getCapabilities(namespace);
	}

	@Override
	public List<Requirement> getRequirements(String namespace) {
		return resource.getRequirements(namespace);
	}

	@Override
	public String toString() {
		return resource.toString();
	}
}
