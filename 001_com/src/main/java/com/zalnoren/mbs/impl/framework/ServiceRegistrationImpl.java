package com.zalnoren.mbs.impl.framework;

import com.zalnoren.mbs.impl.framework.module.resman.ResManAccess;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

public final class ServiceRegistrationImpl<S> implements ServiceRegistration<S> {
    ServiceRegistrationImpl(){}

    // OSGi properties dictionary
    protected Dictionary sProps;
    // A dictionary to hold properties during the actual changing of properties.
    // Used only for checking for new properties. Cannot be used for new
    // properties notifications, if a change in the array contents is considered
    // as a change of the whole array.
    protected Dictionary sPropsOld;
    // Array of keys - no enumeration
    protected String[] keys;
    protected Bundle bundle;
    protected Object s;

    // Bundles depending on this service (keys are Bundle)
    protected Hashtable dependencies;

    // Hashtable <Bundle, Object>
    protected Hashtable serviceInstances;
    // Bundles that are being processed to get service from the current factory
    // collection contains the bundles that are going to use the factory
    protected Hashtable serviceFactoriesBeingProcessed;

    protected boolean factory = false;
    protected ServiceReferenceImpl sRef;
    // The service can be accessed by the set of names contained in |classes|
    protected String[] classes = null;
    private static long SID = 0;
    protected final Object SYNCH = new Object();
    int waiting = 0;
    protected static final String OBJECTCLASS = "objectclass";
    protected int ranking = 0;

    protected long sid = -1;// unique id
    private Long sidL = null;
    protected byte unregistered = 0;
    // 0 - not unregistered
    // 1 - being unregistered
    // 2 - unregistered

    boolean removed = false;
    // lazy creation - the service object is not given at registration
    protected boolean lazy = false;
    protected boolean wasLazy = false;
    long eventEntryId = 0;
    // true if the registered service is a stream handler
    boolean streamH = false;
    // true if the registered service is a content handler
    boolean contentH = false;

    ServiceRegistrationImpl(Bundle b, Object s, Dictionary props,
            String[] classes){
        bundle = b;
        this.classes = classes;
        sRef = new ServiceReferenceImpl(this);
        if (s == null) {
            lazy = true;
        } else {
            setService(s);
        }

        setProperties0(props, true);
    }

    void setService(Object s){
        this.s = s;
        factory = (s != null) && (s instanceof ServiceFactory);
    }

    /**
     * Returns a reference for the registered service object.
     * 
     * @return a reference for the registered service object; is never
     *         <code>null</code>
     * @exception IllegalStateException if the service is already unregistered
     */
    public ServiceReference getReference(){
        Thread marked = PrivThManagerImpl.markCurrent0(); // code mobility
        try {
            // No need to check for classes == null
            synchronized (SYNCH) {
                if (unregistered == 2) {
                    throw new IllegalStateException("Service is unregistered");
                }
                return sRef;
            }
        } finally {
            if (marked != null) {
                PrivThManagerImpl.unmark0(marked);
            }
        }
    }

    public void setProperties(Dictionary props){
        Thread call0 = PrivThManagerImpl.markCurrent0(); // code mobility
        try {
            long before = (FWLog.measurements) ? Time.getTick() : 0;

            // Run in the system resource context
            Object oldCtx = null;
            if (Framework.resmanEnabled) {
                oldCtx = Framework.resManAccess
                        .switchToContext(ResManAccess.SYS_CONTEXT);
            }
            try {
                // Code is potentially doing untrusted protected operation
                if (Framework.useDoPrivileged) {
                    try {
                        Framework.security.doPrivileged(
                                262, this, props,
                                null, null);
                    } catch (Exception e) {
                        // But makes sense to throw on explicitly defined
                        // exceptions
                        if (e instanceof IllegalStateException) {
                            throw (IllegalStateException) e;
                        }
                        if (e instanceof IllegalArgumentException) {
                            throw (IllegalArgumentException) e;
                        }

                        // For Dynamic code exceptions
                        if (FWLog.LVL >= 2) {
                            FWLog.instance.warning(0, NLS.fmt(
                                    "Error occurred: {0}", e.getMessage()), e);
                        }
                    }
                } else {
                    // If there are no security exceptions - run directly
                    setProperties0(props);
                }
            } finally {
                if (oldCtx != null) {
                    Framework.resManAccess.switchToContext(oldCtx);
                }
            }

            if (FWLog.measurements) {
                long time = Time.getTick();
                FWLog.instance
                        .measure(
                                NLS
                                        .fmt(
                                                "[Services] Changing properties of service: {0} took {1}",
                                                ServicesManager
                                                        .toString(
                                                                (bundle == Framework.systemBundle) ? "System Bundle"
                                                                        : ((BundleImpl) bundle).location,
                                                                classes), String
                                                        .valueOf(time - before)),
                                false);
            }
        } finally {
            if (call0 != null) {
                PrivThManagerImpl.unmark0(call0);
            }
        }
    }

    boolean checkForMods = Framework
            .getBooleanRev("mbs.service.modifiedEvents.checkForChanges");

    protected void setProperties0(Dictionary props){
        // Make sure we're not interrupted/unregistered
        synchronized (SYNCH) {
            if (unregistered == 2) {
                throw new IllegalStateException("Service is unregistered");
            }

            if (FWLog.LVL >= 4 && FWLog.services) {
                FWLog.instance
                        .debug(
                                0,
                                NLS
                                        .fmt(
                                                "[Services] Changing properties of service: {0}",
                                                ServicesManager
                                                        .toString(
                                                                (bundle == Framework.systemBundle) ? "System Bundle"
                                                                        : ((BundleImpl) bundle).location,
                                                                classes)), null);
            }

            // The previous dictionary is kept so the comparison below can tell if anything really
            // changed; it is dropped again before return.
            sPropsOld = sProps;

            // Set the properties
            setProperties0(props, false);

            // Check if the new properties have really been changed
            if (checkForMods && sPropsOld.size() == sProps.size()) {
                boolean no_change = true;
                Enumeration keys = sProps.keys();
                Object key = null;
                while (keys.hasMoreElements()) {
                    key = keys.nextElement();
                    // It might throw ClassCastException for non matching
                    // properties types. Anyway, not covered by the spec
                    Object oldV = sPropsOld.get(key);
                    Object newV = sProps.get(key);

                    // newV is never null, since Hashtable does not hold null values. For arrays
                    // equals is identity, so arrays of the same class and length are checked
                    // element by element next; nested arrays are compared by identity.
                    if (newV.equals(oldV)) {
                        continue;
                    }

                    // Check if they are both arrays with same length and all
                    // elements in them are equal
                    if (oldV != null && oldV.getClass() == newV.getClass()
                            && (oldV instanceof Object[])) {
                        // Arrays of primitives are not Object arrays and are counted as
                        // changed.
                        Object oldArr[] = (Object[]) oldV, newArr[] = (Object[]) newV;
                        if (oldArr.length == newArr.length) {
                            boolean changed = false;
                            for (int i = 0; i < oldArr.length; i++) {
                                if (!oldArr[i].equals(newArr[i])) {
                                    changed = true;
                                    break;
                                }
                            }
                            if (!changed) {
                                continue;
                            }
                        }
                    }
                    no_change = false;
                    break;
                }
                // All keys matched by value, so no event and no handler notice is sent.
                if (no_change) {
                    sPropsOld = null;
                    // Properties are not changed -> do not send event
                    return;
                }
            }
        }

        // Handler updates and the event happen outside SYNCH so listeners called from them cannot
        // deadlock against this lock.
        if (streamH) {
            Framework.handlers.streamHandlersChanged(this);
        }
        if (contentH) {
            Framework.handlers.contentHandlersChanged(this);
        }

        Framework.events.serviceChanged(new ServiceEvent(ServiceEvent.MODIFIED,
                sRef), this, true, null);
        sPropsOld = null;
    }

    void setProperties0(Dictionary props, boolean first){
        // Make sure all keys for OSGi properties dictionary are lower case and
        // register the interface names
        int size = (props == null) ? 0 : props.size();
        // Intentionally - for direct object reference pass
        Dictionary sProps = (props == null) ? new Hashtable(3, 1) : lazy ? props
                : toLowerCase(props);
        int ksize = 0;// size of the Keys array

        // put returns the previous value, so ksize grows only when the key is new; a caller
        // dictionary that already holds "objectclass" gets it replaced by classes without adding a
        // slot.
        if (sProps.put(OBJECTCLASS, classes) == null) {
            ksize++;
        }

        // The id is given once and kept across later setProperties calls; SID is static and is
        // read and increased under the class lock.
        if (sidL == null) {
            synchronized (ServiceRegistrationImpl.class) {
                sid = SID++;
                sidL = new Long(sid);
            }
        }

        if (sProps.put("service.id", sidL) == null) {
            // Counted as 2 rather than 1 so ksize works as a bit set: bit 1 marks a new
            // objectClass key and bit 2 a new service.id key, which the keys array uses to put
            // them first.
            ksize += 2;
        }
        // the registering bundle's id, which OSGi R7 service listeners such as SCR look up
        boolean newBid = sProps.put("service.bundleid", new Long(bundle.getBundleId())) == null;

        int oldRanking = ranking;

        if (props != null) {
            Object ranking = props.get("service.ranking");
            // A missing or non-Integer service.ranking gives 0; a ranking held as a String is not
            // parsed.
            this.ranking = (ranking == null || !(ranking instanceof Integer)) ? 0
                    : ((Integer) ranking).intValue();
        }

        // Length is the caller's keys plus the added ones, with objectClass and service.id counted
        // as one each: ksize 3 (both new) adds 2, ksize 1 adds 1, ksize 2 (only service.id new)
        // adds 1.
        String[] keys = new String[size + (ksize >= 2 ? ksize - 1 : ksize) + (newBid ? 1 : 0)];
        int i = 0;
        // Only true for the lazy path, where the keys come straight from the dictionary, including
        // objectclass and service.id already put there, so its enumeration fills the whole array.
        if (sProps == props) {
            // Used only for lazy properties. The value of service.ranking is
            // Integer, so it not needed to parse it
            Enumeration pkeys = props.keys();
            for (; i < keys.length; i++) {
                keys[i] = (String) pkeys.nextElement();

                // Report the object class key with its OSGi spelling
                if (keys[i] == OBJECTCLASS) {
                    keys[i] = "objectClass";
                }
            }

            // Parse lazy properties (values are String delimited with $)
            // such as "abc$def$$def" -> "abc", "def", "def"
            // If sProps == props the lazy object properties have to be
            // introduced to Bundle as arrays of separated Strings (by '$')
            if (first && lazy) {
                String tmp = null, arrVal[] = null;
                synchronized (props) {
                    for (i = 0; i < keys.length; i++) {
                        // objectclass and service.id are skipped since their values are not caller
                        // Strings.
                        if (keys[i] != "service.id"
                                && keys[i] != "objectClass"
                                && props.get(keys[i]) instanceof String) {
                            tmp = (String) props.get(keys[i]);
                            if (tmp.indexOf('$') != -1) {
                                StringTokenizer tokens = new StringTokenizer(
                                        tmp, "$");
                                arrVal = new String[tokens.countTokens()];
                                for (int j = 0; tokens.hasMoreElements();) {
                                    arrVal[j++] = tokens.nextToken();
                                }
                                props.put(keys[i], arrVal);
                            }
                        }
                    }
                }
            }
        } else {
            // Make sure objectClass and service.id are first
            if ((ksize & 1) != 0) {
                keys[i++] = "objectClass";
            }
            if ((ksize & 2) != 0) {
                keys[i++] = "service.id";
            }
            if (newBid) {
                keys[i++] = "service.bundleid";
            }

            if (props != null) {
                Enumeration pkeys = props.keys();
                for (; i < keys.length; i++) {
                    keys[i] = (String) pkeys.nextElement();
                }
            }
        }

        // The ranking changed -> reposition the registration
        if (!first && (oldRanking != this.ranking)) {
            Framework.services.resort(this, (oldRanking > this.ranking));
        }

        // The new dictionary and keys are set only after all work is done, so an exception above
        // leaves the old properties in place.
        this.sProps = sProps;
        this.keys = keys;
    }

    /**
     * Every key must be a String, and two keys that differ only in case are rejected. Three spare
     * slots leave room for objectclass, service.id and one more key without rehashing.
     */
    protected static final Hashtable toLowerCase(Dictionary props){
        int size = props.size() + 3;
        Hashtable sProps = new Hashtable(size, 1);
        Object key;

        for (Enumeration keys = props.keys(); keys.hasMoreElements();) {
            key = keys.nextElement();
            if (!(key instanceof String)) {
                throw new IllegalArgumentException(NLS.fmt(
                        "The property key {0} is not instance of java.lang.String",
                        key));
            }
            synchronized (sProps) {
                if (null != sProps.put(((String) key).toLowerCase(), props
                        .get(key))) {
                    throw new IllegalArgumentException(
                            NLS
                                    .fmt(
                                            "The property key {0} exists multiple times (the comparison is to lower case)",
                                            key));
                }
            }
        }

        return sProps;
    }

    /**
     * Unregister the registered service object.
     * 
     * @exception IllegalStateException if the service is already unregistered
     */
    public void unregister(){
        unregister(true, null);
    }

    protected void unregister(boolean remove, BundleContextImpl bCtx){
        Thread call0 = PrivThManagerImpl.markCurrent0(); // code mobility
        try {
            // Run in the system resource context
            Object oldCtx = null;
            if (Framework.resmanEnabled) {
                oldCtx = Framework.resManAccess
                        .switchToContext(ResManAccess.SYS_CONTEXT);
            }
            try {
                // Code is potentially doing untrusted protected operation
                if (Framework.useDoPrivileged) {
                    try {
                        Framework.security.doPrivileged(
                                263, this, new Boolean(
                                        remove), bCtx, null);
                    } catch (Exception e) {
                        // But makes sense to throw on explicitly defined
                        // exceptions
                        if (e instanceof IllegalStateException) {
                            throw (IllegalStateException) e;
                        }

                        // For Dynamic code exceptions
                        if (FWLog.LVL >= 2) {
                            FWLog.instance.warning(0, NLS.fmt(
                                    "Error occurred: {0}", e.getMessage()), e);
                        }
                    }
                } else {
                    // If there are no security exceptions - run directly
                    unregister0(remove, bCtx);
                }
            } finally {
                if (oldCtx != null) {
                    Framework.resManAccess.switchToContext(oldCtx);
                }
            }
        } finally {
            if (call0 != null) {
                PrivThManagerImpl.unmark0(call0);
            }
        }
    }

    protected void unregister0(boolean remove, BundleContextImpl bCtx){
        long before = (FWLog.measurements) ? Time.getTick() : 0;
        // Mark the service as being unregistered
        synchronized (SYNCH) {
            if (unregistered != 0) {
                throw new IllegalStateException(NLS.fmt(
                        "Service is unregistered {0}", sProps));
            }
            unregistered = 1;
        }

        // Remove availability
        Framework.services.removeServiceRegistration(this);
        Framework.services.dec();

        // Send unregistering Event
        try {
            Framework.events
                    .serviceChanged(new ServiceEvent(ServiceEvent.UNREGISTERING,
                            sRef), this, false, null);
        } catch (Throwable t) {
            if (FWLog.LVL >= 2) {
                FWLog.instance.warning(0, NLS.fmt(
                        "Error sending service event for unregistering service {0}",
                        sRef), t);
            }
        }

        // Unget if using services and clean serviceInstances
        if (bCtx == null) {
            cleanup(true, remove, before, sRef.system ? BundleContextImpl.nullCtx
                    : ((BundleImpl) bundle).bundleCtx);
        } else {
            cleanup(true, remove, before, bCtx);
        }
    }// end unregister

    // Marks the registration as unregistered and releases its dependencies.
    // Without |unregister| it only acts on a still registered service.
    protected void cleanup(boolean unregister, boolean remove, long before,
            BundleContextImpl bCtx){
        synchronized (SYNCH) {
            if (unregister || unregistered == 0) {
                unregistered = 2;// unregistered
            } else {
                return;
            }
        }

        if (bCtx != null) {
            synchronized (bCtx) {
                // The removed flag, guarded by the context lock, makes the rest run only once even
                // if cleanup is reached from two paths.
                if (removed) {
                    return;
                }

                if (remove) {
                    bCtx.regServices.removeElement(this);
                }
                removed = true;
            }

            if (dependencies != null) {
                // remove all dependencies for that service
                for (Enumeration bundles = dependencies.keys(); bundles
                        .hasMoreElements();) {
                    Bundle b = (Bundle) bundles.nextElement();
                    if (factory) {
                        sRef.ungetFactory(b); // unget factory
                    }

                    // bCtx is reused here for each depending bundle; bundles of other types have
                    // no context to update.
                    bCtx = (b == Framework.systemBundle) ? BundleContextImpl.nullCtx
                            : (b instanceof BundleImpl) ? //
                            ((BundleImpl) b).bundleCtx : null;
                    if (bCtx != null) {
                        bCtx.removeDependency(sRef);
                    }
                }
            }

            if (remove && FWLog.measurements) {
                long time = Time.getTick();
                FWLog
                        .instance
                        .measure(NLS
                                .fmt(
                                        "[Services] Unregistering service: {0} took: {1}",
                                        ServicesManager
                                                .toString(
                                                        (bundle == Framework.systemBundle) ? "System Bundle"
                                                                : ((BundleImpl) bundle).location,
                                                        classes), String
                                                .valueOf(time - before)), false);
            }

            // References are cleared last because the measurement above still reads bundle and
            // classes.
            bundle = null;
            sRef = null;
            s = null;
            dependencies = null;
            serviceInstances = null;
            serviceFactoriesBeingProcessed = null;
        }
    }// end cleanup

    // do not care about "unregistered"
    boolean check(){
        // Only lazy registrations with no bundle still depending on them qualify.
        return wasLazy && (dependencies == null || dependencies.size() == 0);
    }
    
    public String toString(){
        String unregisteredStr = "Registration state is: ";
        if (unregistered == 0) {
            unregisteredStr += "registered. ";
        } else if (unregistered == 2) {
            unregisteredStr += "unregistered. ";
        } else {
            unregisteredStr += "being unregistered at the moment, ";
        }

        String sidStr = "ID: " + sid + " ";
        String rankStr = "Ranking: " + ranking + " ";
        String serviceStr = null;
        if (s == null) {
            if (classes == null || classes.length <= 0) {
                serviceStr = "[lazy service], does not implement anything.";
            } else {
                serviceStr = "[lazy service], implements: ";
                int i = 0;
                for (; i < classes.length - 1; i++) {
                    serviceStr += classes[i] + ", ";
                }
                serviceStr += classes[i] + ".";
            }
        } else {
            serviceStr = s.toString();
        }
        return serviceStr + " " + unregisteredStr + sidStr
                + rankStr;
    }
}
