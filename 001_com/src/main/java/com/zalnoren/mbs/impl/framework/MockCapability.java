/*
 * Hands out one shared BundleCapability per namespace string, creating it on first request and
 * caching it in a static table. Each capability reports empty attribute and directive maps, and
 * names the system bundle loader as its revision and resource.
 */
package com.zalnoren.mbs.impl.framework;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleRevision;

/**
 * A mock capability.
 */
class MockCapability implements BundleCapability {

    private String namespace;
    /**
     * These maps are shared by all instances and come from Collections.emptyMap, so they are
     * immutable.
     */
    private static Map<String, Object> attrs = Collections.emptyMap();
    private static Map<String, String> dirs = Collections.emptyMap();

    /**
     * Keyed by namespace. Because getCapability is synchronized, callers asking for the same
     * namespace get the same object. Hashtable rejects null keys, so a null namespace throws
     * NullPointerException.
     */
    private static Map<String, MockCapability> instances = new Hashtable<String, MockCapability>(3);

    static synchronized MockCapability getCapability(String namespace) {
        MockCapability instance = instances.get(namespace);
        if (instance == null) {
            instance = new MockCapability(namespace);
            instances.put(namespace, instance);
        }
        return instance;
    }

    private MockCapability(String namespace) {
        this.namespace = namespace;
    }

    /**
     * @see org.osgi.framework.wiring.BundleCapability#getNamespace()
     */
    public String getNamespace() {
        return namespace;
    }

    /**
     * @see org.osgi.framework.wiring.BundleCapability#getDirectives()
     */
    public Map<String, String> getDirectives() {
        return dirs;
    }

    /**
     * @see org.osgi.framework.wiring.BundleCapability#getAttributes()
     */
    public Map<String, Object> getAttributes() {
        return attrs;
    }

    /**
     * @see org.osgi.framework.wiring.BundleCapability#getRevision()
     */
    public BundleRevision getRevision() {
        return BundleLoader.SYS_BUNDLE_LOADER;
    }

    /**
     * @see org.osgi.framework.wiring.BundleCapability#getResource()
     */
    public BundleRevision getResource() {
        return BundleLoader.SYS_BUNDLE_LOADER;
    }
}
