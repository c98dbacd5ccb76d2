/*
 * Indexes tracked OSGi services by selected property names and values, serving as the customizer
 * of a ServiceTracker. addingService gets each service and files it under every matching
 * property's lowercase name, once under its value and once under a shared ANY_VALUE key.
 * trackedProperties remembers which names each reference was filed under, so that removal can undo
 * exactly those entries. The public callbacks and lookups synchronize on this instance, and the
 * private helpers rely on that lock for both maps.
 */
package com.zalnoren.util.tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Supplies get access to tracked services by 1 property only, the property must
 * already be converted to lowercase before passing to method getServices
 */
class TrackerCache implements ServiceTrackerCustomizer<Object, Object> {

    /**
     * Maps a lowercase property name to an inner map from property value to the services holding
     * that value; each inner map's ANY_VALUE entry lists every such service whatever its value.
     */
    private Map<String, Map<Object, List<Object>>> services = new HashMap<>();
    /**
     * Records, per reference, the lowercase names it was indexed under; references without any
     * tracked property get no entry.
     */
    private Map<ServiceReference<Object>, List<String>> trackedProperties = new HashMap<>();
    private BundleContext context;
    private String[] propertyNames;
    /**
     * Sentinel key under which each inner map lists services regardless of their value.
     */
    private static final Object ANY_VALUE = new Object();

    TrackerCache(BundleContext context, String... propertyNames) {
        this.context = context;
        this.propertyNames = propertyNames;
    }

    public synchronized Object addingService(ServiceReference<Object> reference) {
        // This object is what gets indexed and handed to the tracker; removedService releases it
        // again with ungetService.
        Object service = context.getService(reference);
        addingService0(reference, service);
        return service;
    }

    private void addingService0(ServiceReference<Object> reference, Object service) {
        String[] keys = reference.getPropertyKeys();
        List<String> tracked = null;
        // Names match case-insensitively: with propertyNames {"Type"}, a service with "TYPE"="a"
        // lands in services["type"]["a"] and services["type"][ANY_VALUE].
        for (String key : keys) {
            if (isTracked(key)) {
                key = key.toLowerCase();
                if (tracked == null) {
                    tracked = new ArrayList<>(3); // expected 3 elements most
                }
                tracked.add(key);
                Object value = reference.getProperty(key);
                // BEGIN adding key->instances pair
                Map<Object, List<Object>> pMap = services.get(key); //key->value map
                List<Object> instances = null;
                if (pMap == null) {
                    pMap = new HashMap<>(4);
                    //actually create list of instances too because the put key in
                    //services will be done only when an instance is ever added
                    //otherwise, some false key will remain when service is removed
                    instances = new ArrayList<>(4); 
                    instances.add(service); 
                    pMap.put(value, instances);
                    services.put(key, pMap);
                } else {
                    instances = pMap.get(value);
                    if (instances == null) {
                        instances = new ArrayList<>(4);
                        instances.add(service);
                        pMap.put(value, instances);
                    } else {
                        instances.add(service);
                    }
                }
                // END adding key->instances pair
                
                instances = pMap.get(ANY_VALUE);
                if (instances == null) {
                    instances = new ArrayList<>(4);
                    instances.add(service);
                    pMap.put(ANY_VALUE, instances);
                } else {
                    instances.add(service);
                }
            }
        }
        if (tracked != null) {
            trackedProperties.put(reference, tracked);
        }
    }

    public synchronized void modifiedService(ServiceReference<Object> reference, Object service) {
        // Removing before adding re-indexes a service whose property values changed, so no entry
        // stays under an old value.
        removedService0(reference, service);
        addingService0(reference, service);
    }

    public synchronized void removedService(ServiceReference<Object> reference, Object service) {
        removedService0(reference, service);
        context.ungetService(reference);
    }

    private void removedService0(ServiceReference<Object> reference, Object service) {
        // Removing the record first makes a second removal of the same reference return here as a
        // no-op.
        List<String> tracked = trackedProperties.remove(reference);
        if (tracked == null) {
            return;
        }       
        for (String key : tracked) {
            Map<Object, List<Object>> pMap = services.get(key);
            if (pMap == null) { // just in case
                continue;
            }
            
            // Scans every value list, ANY_VALUE included, since the old value is not recorded;
            // emptied lists and emptied inner maps are dropped, so lookups return null rather than
            // an empty list.
            Iterator<Map.Entry<Object, List<Object>>> it = pMap.entrySet().iterator();
            while (it.hasNext()) {
                List<Object> instances = it.next().getValue();
                if (instances.remove(service) && instances.isEmpty()) {
                    it.remove();
                }
            }
            if (pMap.isEmpty()) {
                services.remove(key);
            }
        }
    }

    private boolean isTracked(String key) {
        for (String propertyName : propertyNames) {
            if (key.equalsIgnoreCase(propertyName)) {
                return true;
            }
        }
        return false;
    }

    synchronized List<Object> getServices(String property, Object value) {
        Map<Object, List<Object>> pMap = services.get(property);
        if (pMap == null) {
            return null;
        }
        List<Object> instances = pMap.get(value);
        // Returns a copy, so callers can iterate while the index keeps changing.
        return instances != null? new ArrayList<>(instances): null;
    }
    
    synchronized List<Object> getServices(String property) {
        return getServices(property, ANY_VALUE);
    }

    /**
     * PropertyIndexedServiceTracker calls this before tracker.close, whose removedService
     * callbacks then find no records but still unget each service.
     */
    synchronized void close() {
        trackedProperties.clear();
        services.clear();
    }

}
