package com.zalnoren.util.resolver;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.resource.Capability;
import org.osgi.resource.Requirement;
import org.osgi.resource.Resource;

/**
 * One class serves as both a requirement and a capability; the type field records which
 * constructor built it.
 */
public final class AdditionalClause implements Requirement, Capability {

    private Resource resource;
    private String namespace;
    private Map<String, String> directives;
    private Map<String, Object> attributes;
    private char type;

    /**
     * Create new implementation of the interface Requirement or Capability.
     * This constructor is used as an implementation of the interface
     * Requirement. This instance adds an additional requirement to the bundle.
     */
    public AdditionalClause(String name, String namespace, Resource resource) {

        this.directives = new Hashtable(1);
        this.attributes = new Hashtable(1);
        this.namespace = namespace;
        this.resource = resource;

        this.type = 'r'; // REQUIREMENT

        if (name != null) {
            // The requirement's name is stored as an attribute keyed by the namespace itself.
            attributes.put(namespace, name);
        }
    }

    /**
     * Create new implementation of the interface Requirement or Capability.
     * This constructor is used as an implementation of the interface
     * Capability. This instance adds an additional capability to the bundle.
     */
    public AdditionalClause(String namespace, Resource resource,
            Map<String, Object> attributes, Map<String, String> directives) {

        this.namespace = namespace;
        this.resource = resource;

        this.type = 'c'; //CAPABILITY

        // The caller's maps are kept as given; later changes by the caller are visible, and null
        // maps make the getters throw.
        this.attributes = attributes;
        this.directives = directives;
    }

    public String getNamespace() {
        return namespace;
    }

    public Map<String, String> getDirectives() {
        // Read-only views; the underlying maps stay mutable to this class and, for capabilities,
        // to the caller.
        return Collections.unmodifiableMap(directives);
    }

    public Map<String, Object> getAttributes() {
        return Collections.unmodifiableMap(attributes);
    }

    public Resource getResource() {
        return resource;
    }

    boolean isCapability() {
        return type == 'c';
    }

    public String toString() {
       return new StringBuffer().append("ns = ").append(namespace).append(", attrs = ").
         append(attributes).append(", dirs = ").append(directives).toString();
    }
}
