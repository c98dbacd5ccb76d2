package com.zalnoren.util.tracker;

import java.util.Arrays;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * A Service Tracker which tracks additionally services by service property,
 * allowing fast access by instance list to all instances, which contain given
 * service property.
 *
 */
public class PropertyIndexedServiceTracker {

    private TrackerCache tCache;
    private ServiceTracker<Object, Object> tracker;

    /**
     * Creates property tracker proxy items of the desired ServiceTracker.
     * 
     * @param context
     *            the Java code needing access to the OSGi services
     * @param objectClass
     *            the desired items of ServiceTracker
     * @param propertyNames
     *            list of properties to track services on, case doesn't matter.
     */
    public PropertyIndexedServiceTracker(BundleContext context, String objectClass, String... propertyNames) {
        // The cache is the customizer, so it sees every add, modify and remove before tracker
        // queries return.
        tracker = new ServiceTracker<>(context, objectClass, tCache = new TrackerCache(context, propertyNames));
    }

    /**
     * @see org.osgi.util.tracker.ServiceTracker#open()
     */
    public void open() {
        tracker.open();
    }

    /**
     * @see org.osgi.util.tracker.ServiceTracker#open(boolean)
     */
    public void open(boolean trackAll) {
        tracker.open(trackAll);
    }

    /**
     * Returns the services that have the specified property and value.
     * 
     * @param property
     *            property name of the intended value of the service. Case
     *            doesn't matter.
     * @param value
     *            value of the property of the intended services
     * @return services that have the specified property, or <code>null</code>
     *         if no such services are being tracked
     */
    public List<Object> getServices(String property, Object value) {
        if (property == null) {
            Object[] services = tracker.getServices();
            // A null property means no filtering: all tracked services, or null when none are
            // tracked.
            return services != null? Arrays.asList(services): null; 
        }
        // Cache keys are stored lowercased, so the lookup is lowercased too to keep property names
        // case-insensitive.
        return tCache.getServices(property.toLowerCase(), value); 
    }

    /**
     * <p>
     * Returns the intended services, no matter the value of the specified
     * property. No property of equal name should have different values for
     * different intended items of this particular tracker, because of the
     * danger of confusion and/or bad programming practices.
     * </p>
     * <br>
     * <p>
     * In this case &quot;fast access&quot; guarantee cannot hold, because this call
     * depends on the total number of items being tracked by the tracker, no
     * matter of their property value.
     * </p>
     * 
     * @param property
     *            property name of the intended value of the service. Case
     *            doesn't matter.
     * @return services that have the specified property, no matter of their
     *         value of the specified property
     */
    public List<Object> getServices(String property) {
        if (property == null) {
            Object[] services = tracker.getServices();
            return services != null? Arrays.asList(services): null; 
        }
        return tCache.getServices(property.toLowerCase()); 
    }

    /**
     * @see org.osgi.util.tracker.ServiceTracker#getServices()
     */
    public Object[] getServices() {
        return tracker.getServices();
    }

    /**
     * @see org.osgi.util.tracker.ServiceTracker#close()
     */
    public void close() {
        // Clears the cache first; tracker.close then calls removedService for each service, which
        // finds nothing left to remove and only ungets it.
        tCache.close();
        tracker.close();
    }

}
