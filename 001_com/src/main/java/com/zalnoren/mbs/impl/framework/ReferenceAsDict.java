package com.zalnoren.mbs.impl.framework;

import java.util.Dictionary;
import java.util.Enumeration;

import org.osgi.framework.ServiceReference;

/**
 * Dictionary view over the properties of a service reference.
 * Only size, isEmpty and get are supported; the content is not copied.
 */
class ReferenceAsDict extends Dictionary {
    private final ServiceReference ref;
    
    ReferenceAsDict(final ServiceReference ref) {
        this.ref = ref;
    }
    
    /**
     * Each call asks the reference again, so the count follows later property changes. Null keys
     * count as empty.
     */
    public final int size() {
        final String[] keys = ref.getPropertyKeys();
        
        return keys == null ? 0 : keys.length;
    }
    
    public final boolean isEmpty() {
        return 0 == size();
    }
    
    public final Object get(final Object key) {
        return ref.getProperty((String) key);
    }
    
    /**
     * Enumeration, put and remove are not supported and return null.
     */
    public Enumeration elements() {
        return null;
    }

    public final Enumeration keys() {
        return null;
    }
    
    public final Object put(final Object arg0, final Object arg1) {
        return null;
    }
    
    public final Object remove(final Object key) {
        return null;
    }
}
