/*
 * Keeps the framework's service registry: a table from each service class name to a two-slot array
 * holding the filters bound to that class and the references registered under it, ranked highest
 * first. registerService validates and counts a registration, then either fills a matching lazy
 * placeholder or passes it through addService to add0, which also sorts hook registrations into
 * static lists and reports handler changes. Filters are attached per class by addFilter, or, when
 * they name no class, matched against every service; while such a scan runs, registrations and
 * filters are queued and applied when the last scan finishes. Lookups remove duplicate references
 * with a shared mark counter, and lazyRestore0 stops and restarts bundles whose registrations all
 * pass their check.
 */
package com.zalnoren.mbs.impl.framework;

import com.zalnoren.util.propertiesfile.NLS;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceReference;

public final class ServicesManager {

    /**
     * Maps a class name to Vector[2]: slot 0 holds LDAPSearch filters whose object class is that
     * name, and slot 1 holds ServiceReferenceImpl entries ranked highest first. Its monitor also
     * guards the queued registrations, their scan counter and the service count.
     */
    protected Hashtable services = new Hashtable(50);
    /**
     * Static lists of hook registrations, filled by add0 and emptied by remove0 according to the
     * exact hook class name; every instance shares them.
     */
    public static Vector allListenerHooks = new Vector();
    public static Vector allEventHook = new Vector();
    public static Vector allFindHook = new Vector();
    static Vector allResolverHookFactories = new Vector();
    public static Vector allEventListenerHook = new Vector();
    public static Vector allBundleFindHook = new Vector();
    public static Vector allBundleEventHook = new Vector();
    public static Vector allCollisionHook = new Vector();
    /** Id of the HookProcessor (HookProcessor.startWatchdog) that runs the hooks; -1 while none runs. */
    static int hpid = -1;

    /**
     * Filters without an object class; processFilters matches each new registration against all of
     * them. addingGFilters and removingGFilters hold changes while processingGFilters is above
     * zero, and this vector's monitor guards all four fields.
     */
    protected Vector generalFilters = new Vector(5);
    Vector addingGFilters = new Vector(3);
    Vector removingGFilters = new Vector(3);
    int processingGFilters = 0;

    /**
     * Registrations added or removed while processServices scans the table. processingServices
     * counts the running scans, and the scan that brings it back to zero applies the queues,
     * additions first.
     */
    Vector addingServices = new Vector(3);
    Vector removingServices = new Vector(3);
    int processingServices = 0;

    /**
     * Class names that only a trusted caller may register; only the keys are used.
     */
    static Hashtable fwServices = new Hashtable(10);
    static {
        fwServices.put("org.osgi.service.packageadmin.PackageAdmin", "");
        fwServices.put("org.osgi.service.startlevel.StartLevel", "");
        fwServices.put("org.osgi.service.permissionadmin.PermissionAdmin", "");
        fwServices.put("org.osgi.service.condpermadmin.ConditionalPermissionAdmin", "");
    }
    
   
    
    /**
     * Slot 1 of these arrays is the live list for the handler classes, which the constructor puts
     * into the table; add0 and remove0 recognise handler registrations by comparing list identity
     * with it, not by name.
     */
    protected Vector[] contentHandlers = { null, new Vector(2) };
    protected Vector[] streamHandlers = { null, new Vector(2) };

    static boolean modified = false;
    
    /**
     * Object's loader is the bootstrap loader, which the JVM reports as null; loadServiceClass
     * stops walking the class hierarchy when it reaches this loader.
     */
    static ClassLoader sysloader = Object.class.getClassLoader();
    /**
     * Generation counter: each lookup raises it and stamps every reference it collects, so a
     * reference listed under several classes is returned once. It is changed only while the
     * services monitor is held.
     */
    static int mark = 0;
    
    ServicesManager() {
        services.put("java.net.ContentHandler", contentHandlers);
        services.put("org.osgi.service.url.URLStreamHandlerService", streamHandlers);
    }

    /**
     * Counts a new registration against Framework.serviceCountL, where -1 means no limit; with a
     * limit of 3 and a count already at 3, the call throws before the counter moves.
     */
    private void inc() {
        if (Framework.serviceCountL != -1){
            synchronized (services) {
                if (Framework.serviceCount >= Framework.serviceCountL)
                    throw new IllegalStateException("The size of service objects has been reached!");
                Framework.serviceCount ++;
            }
        }
    }
    
    /**
     * Reverses inc when a limit is set; nothing here stops the count going below zero, so each
     * call must match a successful inc.
     */
    void dec() {
        if (Framework.serviceCountL != -1){
            synchronized (services) {
                Framework.serviceCount --;
            }
        }
    }
    
    /**
     * A lazy call may pass a null service and skips the argument checks. A non-lazy call for a
     * bundle with a positive lazyState first looks for a placeholder with the same classes and
     * properties and fills it in instead of adding a new entry.
     */
    ServiceRegistrationImpl registerService(String[] classes, Object service, boolean lazy,
            Dictionary properties, Bundle bundle, BundleImpl b, BundleContextImpl bCtx) 
          throws IllegalArgumentException, IllegalStateException {
        if (!lazy) {
            if (service == null)
                throw new IllegalArgumentException("Service is null");
            if (classes == null)
                throw new IllegalArgumentException("objectClass Is Null");
            if (classes.length == 0)
                throw new IllegalArgumentException("The array of service names is empty");
            // The caller's array is copied, so later changes to it cannot alter the registration's
            // class list.
            String[] tmp = new String[classes.length];
            System.arraycopy(classes, 0, tmp, 0, classes.length);
            classes = tmp;
        }
        
        // A null BundleImpl counts as trusted, as does a system bundle when all_perms_for_sys is
        // on. A trusted caller that registers lazily, or registers a ServiceFactory, skips the
        // per-class loop entirely.
        boolean trusted = (b == null);
        if (!trusted) {
            trusted = b.system && Framework.all_perms_for_sys;
        }
        if (!trusted || (!lazy && !(service instanceof ServiceFactory))) {
            for (int i = 0; i < classes.length; i++) {
                if (!trusted && fwServices.get(classes[i]) != null)
                    throw new IllegalArgumentException(NLS.fmt("Illegal to register {0}", classes[i]));

                // For a lazy registration the bundle's own permissions are passed to the check;
                // otherwise null is passed.
                if (!trusted && Framework.useSecurity &&
                        !Framework.security.checkServicePermissions(lazy ? b.perms : null, classes[i], "register"))
                    throw new SecurityException(NLS.fmt("No permissions to register service under {0}", classes[i]));

                // A ServiceFactory is not checked against the class names. Any other service must
                // be an instance of each named class, loaded through the service's own class
                // loader chain.
                if (!lazy && !(service instanceof ServiceFactory)){
                    Class c = loadServiceClass(classes[i], service, true);
                    if (c == null || !c.isInstance(service))
                        throw new IllegalArgumentException(NLS.fmt("Service {0} Is not Instance Of {1}", service, c));
                }
            }
        }
        // The limit is checked only after every validation has passed, so a rejected call leaves
        // the count unchanged.
        inc();

        // the service is not lazy, check for a matching lazy service
        ServiceRegistrationImpl newReg = null;
        boolean toRegister = true;
        if (!lazy && b != null && b.lazyState > 0) {
            newReg = getLazyRegistration(b, classes, properties);
        }
        if (newReg == null) {
            newReg = new ServiceRegistrationImpl(bundle, service, properties, classes);
            if (FWLog.LVL >= 4 && FWLog.services && bundle != null && 
            		!lazy && BundleImpl.uselazy)
                FWLog.instance.debug(0L, NLS.fmt("[Services] Registered service that is not declared as lazy in manifest header: {0}", toString(bundle.getLocation(), classes)), null);
        } else {
            // The placeholder already sits in the table and in the bundle's list, so toRegister is
            // cleared and only its properties and service object change; the properties pass
            // through ServiceRegistrationImpl.toLowerCase first.
            newReg.lazy = false;
            newReg.wasLazy = true;
            toRegister = false;
            newReg.setProperties0(properties == null ? null : ServiceRegistrationImpl.toLowerCase(properties), true);
            newReg.setService(service);
            if (FWLog.LVL >= 4 && FWLog.services && lazy)
                FWLog.instance.debug(0L, NLS.fmt("[Services] Replacing fake service object with the real service object: {0}", toString(bundle.getLocation(), newReg.classes)), null);
        }
        if (toRegister) {
            // The registration goes into the bundle context's list before addService makes it
            // visible in the table; for a real context, isBundleExecuting is called first under
            // the same lock.
            synchronized (bCtx.regServices) {
                if (bCtx != BundleContextImpl.nullCtx)
                    BundleContextImpl.isBundleExecuting(bCtx.bundle);
                bCtx.regServices.addElement(newReg);
            }
            addService(newReg);
        }
        return newReg;
    }


    /**
     * Adds to the table directly unless a filter scan is running; in that case the registration is
     * queued, and processServices adds it when the scan count drops to zero. General filters are
     * matched only on the direct path, outside the table lock.
     */
    void addService(ServiceRegistrationImpl newReg) {
        synchronized (services) {
            if (processingServices > 0) {
                addingServices.addElement(newReg);
                return;
            }
            add0(newReg);
        }
        processFilters(newReg);
    }

    void add0(ServiceRegistrationImpl newReg) {
        String[] classes = newReg.classes;
        for (int i = 0; i < classes.length; i++) {
            Vector[] t = (Vector[])services.get(classes[i]);
            Vector s = t == null ? null : t[1];
            // Identity with the shared handler lists marks the registration for a handler-changed
            // notice after all of its classes are processed.
            if (s == streamHandlers[1])
                newReg.streamH = true;
            else if (s == contentHandlers[1])
               newReg.contentH = true;
            if (classes[i].startsWith("org.osgi.framework.hooks.service")) {
                // The service hook prefix is 32 characters long, so substring(33) skips it and the
                // dot after it; the bundle hook prefix below already ends with its dot, hence
                // substring(32). A ListenerHook is also passed to the event manager at once.
                String last = classes[i].substring(33);
                if ("ListenerHook".equals(last)) {
                    allListenerHooks.addElement(newReg);
                    Framework.events.manageListenerHook(newReg);
                } else if ("EventHook".equals(last))
                    allEventHook.addElement(newReg);
                else if ("FindHook".equals(last))
                    allFindHook.addElement(newReg);
                else if ("EventListenerHook".equals(last))
                    allEventListenerHook.addElement(newReg);
            } else if (classes[i].startsWith("org.osgi.framework.hooks.bundle.")) {
                String last = classes[i].substring(32);
                if ("FindHook".equals(last))
                    allBundleFindHook.addElement(newReg);
                else if ("EventHook".equals(last))
                    allBundleEventHook.addElement(newReg);
                else if ("CollisionHook".equals(last))
                    allCollisionHook.addElement(newReg);
            } else if ("org.osgi.framework.hooks.resolver.ResolverHookFactory".equals(classes[i]))
                allResolverHookFactories.addElement(newReg);
            else if ("org.osgi.framework.hooks.weaving.WeavingHook".equals(classes[i]))
                WeavingHooksSupport.addWeavingHookRegistration(newReg);
            else if ("org.osgi.framework.hooks.weaving.WovenClassListener".equals(classes[i]))
                WeavingHooksSupport.addWovenClassListener(newReg);
            // Walks from the end past every entry with a lower ranking and inserts right after the
            // first entry whose ranking is equal or higher, so equal rankings keep arrival order.
            // Example: with rankings [10, 5, 0], a new 5 stops at index 1 and is inserted at 2,
            // giving [10, 5, 5, 0]; a new 20 runs j down to -1 and goes to the front.
            if (s != null) {
                int j = s.size() - 1;
                for (; j >= 0; j--) {
                    ServiceRegistrationImpl reg = ((ServiceReferenceImpl)s.elementAt(j)).reg;
                    if (reg.ranking < newReg.ranking) continue;
                    if (j == s.size() - 1) s.addElement(newReg.sRef);
                    else
                        s.insertElementAt(newReg.sRef, j + 1);
                    break;
                }
                if (j == -1) s.insertElementAt(newReg.sRef, 0);
            } else {
                // First service for this class: the slot-1 list is created, and a new table entry
                // is added if no filter had already created one.
                s = new Vector(1);
                s.addElement(newReg.sRef);
                if (t == null)
                     services.put(classes[i], new Vector[] { null, s});
                else t[1] = s;
            }
            // Every filter bound to this class name has its parent count raised, without its
            // properties being matched.
            if (t != null && t[0] != null) {
                int size = t[0].size();
                for (int j = 0; j < size; j++) {
                    ((LDAPSearch)t[0].elementAt(j)).incParentCount();
                }
            }
        }
        // Handlers are notified once per registration, even when several of its classes are
        // handler classes.
        if (newReg.streamH) Framework.handlers.streamHandlersChanged(newReg);
        if (newReg.contentH) Framework.handlers.contentHandlersChanged(newReg);
    }



    /**
     * Matches one registration against every general filter. The first loop reads generalFilters
     * without its lock; while processingGFilters is positive, addFilter and removeFilter only
     * queue general-filter changes. Filters queued in the meantime are matched in batches: each
     * pass reads the queue size under the lock and scans from where the previous pass stopped, and
     * the loop ends when no new filters have arrived.
     */
    void processFilters(ServiceRegistrationImpl reg) {
        synchronized (generalFilters) {
            processingGFilters ++;
        }
        LDAPSearch f = null;
        int size = generalFilters.size(), i = 0;
        for (; i < size; i++) {
            f = (LDAPSearch)generalFilters.elementAt(i);
            if (f.match0(reg.sProps, false))
                f.incParentCount();
        }
        int processed = 0, off = 0;
        while (true) {
            synchronized (generalFilters) {
                if ((size = addingGFilters.size()) <= processed) {
                    // Only the last concurrent scan merges the queued filters into generalFilters,
                    // additions before removals, so an earlier scan never sees the list change
                    // while it reads it.
                    if (--processingGFilters == 0) {
                        for (i = 0; i < size; i++)
                            generalFilters.addElement(addingGFilters.elementAt(i));
                        addingGFilters.removeAllElements();
                        if ((size = removingGFilters.size()) > 0) {
                            for (i = 0; i < size; i++)
                                generalFilters.removeElement(removingGFilters.elementAt(i));
                            removingGFilters.setSize(0);
                        }
                    }
                    return;
                }
                off = processed;
                processed = size;
                i = off;
            }
            for (; i < processed; i++) {
                f = (LDAPSearch)addingGFilters.elementAt(i);
                if (f.match0(reg.sProps, false))
                    f.incParentCount();
            }
        }
    }

    /**
     * Tries the service class's loader, then the loader of each superclass in turn, until the name
     * loads. A failure at PackagesManager.sysloader or at the bootstrap loader ends the search: it
     * throws IllegalArgumentException when exc is true and returns null otherwise.
     */
    static Class loadServiceClass(String name, Object service, boolean exc) {
        Class serviceClass = service.getClass();
        Class prevClass = serviceClass;
        ClassLoader loader = PackagesManager.sysloader != null ?
                getClassLoader(serviceClass) : serviceClass.getClassLoader();
        while (true) {
            try {
                // A null loader means the bootstrap loader, so Class.forName is used instead.
                return loader == null ? Class.forName(name) : loader.loadClass(name);
            } catch (Throwable e) {
                if (loader != PackagesManager.sysloader && loader != sysloader) {
                    while ((serviceClass = serviceClass.getSuperclass()) == prevClass);
                    prevClass = serviceClass;
                    loader = PackagesManager.sysloader != null ?
                            getClassLoader(serviceClass) : serviceClass.getClassLoader();
                } else {
                    if (exc)
                        throw new IllegalArgumentException(e.toString());
                    return null;
                }
            }
        }
    }
    
    /**
     * Reads the class loader, through Framework.security.doPrivileged when useDoPrivileged is on;
     * any exception from that call is logged at level 2 and gives null. The current thread is
     * marked before the read and unmarked in the finally block, whatever the outcome.
     */
    static ClassLoader getClassLoader(final Class c) {
        Thread current = PrivThManagerImpl.markCurrent0();
        try {
            if (!Framework.useDoPrivileged) return c.getClassLoader();
            try {
                return (ClassLoader)Framework.security.doPrivileged(264,
                        c, null, null, null);
            } catch (Exception e) {
                if (FWLog.LVL >= 2)
                   FWLog.instance.warning(0L, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
            }
            return null;
        } finally {
            if (current != null)
                PrivThManagerImpl.unmark0(current);
        }
    }

    /**
     * Returns the first lazy registration of the bundle that has no service object yet, the same
     * class names, and properties that checkProps accepts; the scan holds the bundle's regServices
     * lock.
     */
    protected ServiceRegistrationImpl getLazyRegistration(BundleImpl impl, String[] classes, Dictionary props) {
        BundleContextImpl context = impl.bundleCtx;
        synchronized (context.regServices) {
            int size = context.regServices.size();
            for (int i = 0; i < size; i++) {
                ServiceRegistrationImpl service = (ServiceRegistrationImpl)context.regServices.elementAt(i);
                if (service.lazy && service.s == null && checkClasses(classes, service.classes) &&
                        checkProps(props, service)) {
                    return service;
                }
            }
            return null;
        }
    }

    /**
     * A filter without an object class goes to the general list, or to its queue during a
     * processFilters run, and is then matched against the existing services. A filter with a class
     * is attached to that class's entry, and its parent count is raised once if the class already
     * has at least one service.
     */
    public void addFilter(LDAPSearch filter) {
        String oc = filter.getObjectClass();
        if (oc == null) {
            synchronized (generalFilters) {
                if (processingGFilters > 0) {
                    addingGFilters.addElement(filter);
                    return;
                }
                generalFilters.addElement(filter);
            }
           processServices(filter);
            return;
        }
        synchronized (services) {
            Vector[] a = (Vector[]) services.get(oc);
            if (a != null) {
                if (a[0] == null) a[0] = new Vector();
                a[0].addElement(filter);
                if (a[1] != null && a[1].size() > 0)
                	filter.incParentCount();
            } else {
                // No entry exists yet: one is created with only the filter slot, and add0 fills
                // slot 1 when a service of that class arrives.
                a = new Vector[] { new Vector(), null };
                a[0].addElement(filter);
                services.put(oc, a);
            }
        }
    }


    /**
     * Raises the filter's parent count at most once, for the first registration in the table or
     * the add queue whose properties match. The table scan runs without the lock, while addService
     * and removeServiceRegistration defer add0 and remove0 because processingServices is positive.
     */
    void processServices(LDAPSearch filter) {
        synchronized (services) {
            processingServices ++;
        }
        int size = -1;
        boolean inced = false;
        Enumeration all = services.elements();
        Vector servicesv = null;
        for (; all.hasMoreElements();) {
            servicesv = ((Vector[]) all.nextElement())[1];
            if (servicesv != null) {
                size = servicesv.size();
                for (int i = 0; i < size; i++) {
                    if (filter.match0(((ServiceReferenceImpl)servicesv.elementAt(i)).reg.sProps, false)) {
                        filter.incParentCount();
                        inced = true;
                        break;
                    }
                }
                if (inced) break;
            }
        }

        int added = 0, addOff = 0, i;
        while (true) {
            synchronized (services) {
                size = addingServices.size();
                // After a match the remaining queued services need no scan, so added jumps to the
                // current queue size and the loop goes straight to finishing.
                if (inced)
                    added = size;
                if (size <= added) {
                    // Queued additions are applied before removals. A registration added and then
                    // removed while queued is therefore added first and then removed.
                    if (--processingServices == 0) {
                        size = addingServices.size();
                        for (i = 0; i < size; i++) {
                            add0((ServiceRegistrationImpl)addingServices.elementAt(i));
                        }
                        addingServices.removeAllElements();
                        size = removingServices.size();
                        if (size > 0) {
                            for (i = 0; i < size; i++)
                                remove0((ServiceRegistrationImpl)removingServices.elementAt(i));
                            removingServices.removeAllElements();
                        }
                    }
                    return;
                }
                addOff = added;
                added = size;
                i = addOff;
            }
            for (; i < added; i++) {
                if (filter.match0(((ServiceRegistrationImpl)addingServices.elementAt(i)).sProps, false)) {
                    filter.incParentCount();
                    inced = true;
                    break;
                }
            }
        }
    }


    /**
     * For a class-bound filter, the entry must exist and have a non-null filter slot. When the
     * slot holds just one filter, it is cleared without checking which filter that is, and the
     * whole entry is dropped if it also has no services.
     */
    public void removeFilter(LDAPSearch element) {
        String oc = element.getObjectClass();
        if (oc == null) {
            synchronized (generalFilters) {
                if (processingGFilters > 0) removingGFilters.addElement(element);
                else
                    generalFilters.removeElement(element);
            }
        } else {
            synchronized (services) {
                Vector[] a = (Vector[])services.get(oc);
                if (a[0].size() > 1) a[0].removeElement(element);
                else if (a[1] == null)
                    services.remove(oc);
                else a[0] = null;
            }
        }
   }


    /**
     * Returns the names in c1 that are not in c2, or null when c1 is not longer than c2. The
     * result is sized by the length difference, so c2 is expected to be contained in c1: c1 {A, B,
     * C} and c2 {B} give {A, C}.
     */
    protected static String[] differ(String[] c1, String[] c2) {
        if (c1.length <= c2.length)
            return null;
        int t = 0;
        String[] tmp = new String[c1.length - c2.length];
        main:
            for (int i = 0; i < c1.length; i++) {
                for (int j = 0; j < c2.length; j++) {
                    if (c1[i].equals(c2[j]))
                    continue main;
                }
                tmp[t ++] = c1[i];
            }
        return tmp;
    }

    /**
     * True when both arrays have the same length and every name in c2 occurs in c1; order does not
     * matter, so {A, B} and {B, A} match.
     */
    protected static boolean checkClasses(String[] c1, String[] c2) {
        if (c1.length != c2.length) return false;
        main:
            for (int i = 0; i < c2.length; i ++) {
                for (int j  = 0; j < c1.length; j++)
                    if (c2[i].equals(c1[j]))continue main;
                return false;
            }
        return true;
    }

    /**
     * The placeholder's sProps hold two entries beyond the caller's properties, hence the size - 2
     * checks. Keys named service.id or objectClass lower the counter, keys absent from the
     * placeholder are ignored, and each present key's value must pass lsearch.compare against the
     * caller's value, element by element for an array. Example: p1 {a, b} against sProps holding
     * a, b and the two extra entries counts 2, which equals 4 - 2.
     */
    protected static boolean checkProps(Dictionary p1, ServiceRegistrationImpl lazyService) {
            Dictionary lazy = lazyService.sProps;
            if (p1 == null) return lazy.size() == 2;
            Enumeration keys = p1.keys();
            LDAPSearch lsearch = new LDAPSearch();
            int counter = 0;
            while (keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                if (key.equalsIgnoreCase("service.id") || key.equalsIgnoreCase("objectClass")) {
                    counter --;
                    continue;
                }
                // The placeholder is looked up with the lowercased key, while p1 is still read
                // with the caller's original key.
                Object value = lazy.get(key.toLowerCase());
                if (value == null) continue;
                if (value instanceof String) {
                    lsearch.value = (String)value;
                    if (!lsearch.compare(p1.get(key), (byte)2)) {
                        return false;
                    }
                } else {
                    String[] arr_val = (String[])value;
                    Object newVal = p1.get(key);
                    for (int i = 0; i < arr_val.length; i++) {
                        lsearch.value = arr_val[i];
                        if (!lsearch.compare(newVal, (byte)2)) {
                            return false;
                        }
                    }
                }
                counter ++;
            }
            return counter == lazy.size() - 2;
    }

    /**
     * Returns the highest-ranked reference under the name that the bundle sees as assignable, with
     * a null bundle standing for the system bundle; returns null when none qualifies.
     */
    ServiceReferenceImpl getServiceReference(Bundle bundle, String name) {
        synchronized (services) {
            Vector[] a = (Vector[])services.get(name);
            Vector v = a == null ? null : a[1];
            if (v != null) {
                bundle = (bundle != null) ? bundle : Framework.systemBundle;
                int size = v.size();
                int i = 0;
                for (; i < size; i++) {
                    ServiceReferenceImpl ref = (ServiceReferenceImpl)v.elementAt(i);
                    if (ref.isAssignableTo(bundle, true)) {
                        return ref;
                    }
                }
            }
            return null;
        }
    }


    /**
     * Collects references by name, by filter, by both, or all of them, then drops those the bundle
     * cannot use or lacks get permission for. The permission check is made only for a non-null
     * bundle that is not a system bundle with all_perms_for_sys. Returns null rather than an empty
     * array.
     */
    public ServiceReference[] getServiceReference(Bundle bundle, BundleImpl b, String name, String filter,
            boolean toCheckIsAssignableTo, Object context) throws InvalidSyntaxException {
        Vector res = null;
        boolean security = Framework.useSecurity && bundle != null && 
                (b == null || !b.system || !Framework.all_perms_for_sys);
        boolean shared = false;
        if (filter == null) {
            if (name == null) {
                res = new Vector(10);
                synchronized (services) {
                    mark ++;
                    Enumeration servs = services.elements();
                    for (; servs.hasMoreElements();) {
                        Vector[] a = (Vector[])servs.nextElement();
                        Vector v = a == null ? null : a[1];
                        if (v == null) continue;
                        int size = v.size();
                        for (int i = 0; i < size; i++) {
                            ServiceReferenceImpl sRef = (ServiceReferenceImpl)v.elementAt(i);
                            if (sRef.mark != mark) {
                                sRef.mark = mark;
                                res.addElement(sRef);
                            }
                        }
                    }
                }
            } else {
                // With a name and no filter, the live table list serves as the result without
                // copying; shared marks it, so that any removal below clones it first.
                Vector[] a = (Vector[])services.get(name);
                res = a == null ? null : a[1];
                shared = true;
            }
        } else {
                // The parsed filter comes from a pool and is cleared and released after the
                // search.
                LDAPSearch search = LDAPSearch.createFilter(filter, false, false, null);
                if (name == null) {
                    res = new Vector(10);
                    synchronized (services) {
                        Enumeration servs = services.elements();
                        mark ++;
                        for (; servs.hasMoreElements();) {
                            Vector[] a = (Vector[])servs.nextElement();
                            Vector v = a == null ? null : a[1];
                            if (v != null)
                                searchVector(search, v, res);
                         }
                    }
                } else {
                    synchronized (services) {
                        Vector[] a = (Vector[])services.get(name);
                        Vector v = a == null ? null : a[1];
                        if (v != null) {
                            res = new Vector(v.size());
                            mark ++;
                            searchVector(search, v, res);
                        }
                    }
                }
                search.clear();
                LDAPSearch.pool.releaseObject(search);

        }
        if (res == null || res.isEmpty()) return null;

        if (toCheckIsAssignableTo) {
            if (shared) {
                // The shared list is examined under the table lock; checkIsAssignableTo returns a
                // different vector only when it had to remove something.
                synchronized (services) {
                    Vector tmpRes = checkIsAssignableTo(bundle, res, true);
                    if (tmpRes != res) {
                        shared = false;
                        res = tmpRes;
                    }
                }
            } else
                res = checkIsAssignableTo(bundle, res, false);
        }
        // Walking from the end keeps the indices valid while elements are removed.
        if (security) {
            //at least one elem exists
            for (int i = res.size(); i -- > 0;) {
                if (!Framework.security.checkServicePermissions(null,
                        (ServiceReferenceImpl)res.elementAt(i), "get", context)) {
                    if (shared) {
                        res = (Vector)res.clone();
                        shared = false;
                    }
                    res.removeElementAt(i);
                }
            }
        }
        // Locking the result guards the copy while it may still be the live table list.
        synchronized (res) {
            //check for emptiness
            if (res.isEmpty()) return null;
            ServiceReference[] tmp = new ServiceReference[res.size()];
            res.copyInto(tmp);
            return tmp;
        }
    }

    /**
     * Removes references that are not assignable for the bundle, walking backwards; a shared list
     * is cloned before the first removal, so the caller compares the returned vector with its own
     * to learn whether it still holds the shared one.
     */
    Vector checkIsAssignableTo(Bundle bundle, Vector res, boolean shared) {
        ServiceReferenceImpl sRef = null;
        for (int i = res.size(); i-- > 0;) {
            sRef = (ServiceReferenceImpl)res.elementAt(i);
            if (!sRef.isAssignableTo(bundle, true)) {
                if (shared) {
                    res = (Vector)res.clone();
                    shared =false;
                }
                res.removeElementAt(i);
            }

        }
        return res;
    }

    /**
     * Adds the matching references that this lookup has not stamped yet; the caller must raise
     * mark first and hold the table lock.
     */
    private void searchVector(LDAPSearch search, Vector source, Vector res) {
        int size = source.size();
        ServiceReferenceImpl sRef = null;
        for (int i = 0; i < size; i++) {
            sRef = (ServiceReferenceImpl)source.elementAt(i);
            if (sRef.mark != mark && search.match0(sRef.reg.sProps, false)) {
                    sRef.mark = mark;
                    res.addElement(sRef);
            }
        }
    }

    /**
     * As with addService, removal is queued while a filter scan runs, and processServices applies
     * it after any queued additions.
     */
    protected void removeServiceRegistration(ServiceRegistrationImpl sr) {
        synchronized (services) {
            if (processingServices > 0) {
                removingServices.addElement(sr);
                return;
            }
            remove0(sr);
        }
    }
    /**
     * Drops the registration from every class entry and hook list. Handler lists only lose the
     * reference, so the entries the constructor made stay in place; each handler kind is reported
     * once, through the bit flags 0x01 and 0x02.
     */
    void remove0(ServiceRegistrationImpl sr) {
        int handler = 0;
        String[] classes = sr.classes;
        for(int i = 0; i<classes.length; i++){
            Vector[] a = (Vector[])services.get(classes[i]);
            if (a == null) return;
            Vector s = a[1];
            if (s == streamHandlers[1]) {
                handler |= 0x01;
                s.removeElement(sr.sRef);
            } else if (s == contentHandlers[1]) {
                handler |= 0x02;
                s.removeElement(sr.sRef);
            } else {
                if (classes[i].startsWith("org.osgi.framework.hooks.service")) {
                    String last = classes[i].substring(33);
                    if ("ListenerHook".equals(last))
                        allListenerHooks.removeElement(sr);
                    else if ("EventHook".equals(last))
                        allEventHook.remove(sr);
                    else if ("FindHook".equals(last))
                        allFindHook.removeElement(sr);
                    else if ("EventListenerHook".equals(last))
                        allEventListenerHook.removeElement(sr);
                } else if (classes[i].startsWith("org.osgi.framework.hooks.bundle.")) {
                    String last = classes[i].substring(32);
                    if ("FindHook".equals(last))
                        allBundleFindHook.removeElement(sr);
                    else if ("EventHook".equals(last))
                        allBundleEventHook.removeElement(sr);
                    else if ("CollisionHook".equals(last))
                        allCollisionHook.removeElement(sr);
                } else if ("org.osgi.framework.hooks.resolver.ResolverHookFactory".equals(classes[i]))
                    allResolverHookFactories.removeElement(sr);
                else if ("org.osgi.framework.hooks.weaving.WeavingHook".equals(classes[i]))
                    WeavingHooksSupport.removeWeavingHookRegistration(sr);
                else if ("org.osgi.framework.hooks.weaving.WovenClassListener".equals(classes[i]))
                    WeavingHooksSupport.removeWovenClassListener(sr);
                // With more than one reference, only this one is removed; otherwise the entry is
                // removed when no filters are bound to it, or its service slot is set to null so
                // that the filters stay attached.
                if (s != null && s.size() > 1) {
                    s.removeElement(sr.sRef);
                } else if (a[0] == null)
                    services.remove(classes[i]);
                else a[1] = null;
        }
        }
        if ((handler & 0x01) != 0) Framework.handlers.streamHandlersChanged(sr);
        if ((handler & 0x02) != 0) Framework.handlers.contentHandlersChanged(sr);
    }

    /**
     * Joins the class names with ";" and appends " -> " and the location, for log messages: {A, B}
     * and loc give "A;B -> loc".
     */
    static final String toString(String location, String[] classes) {
        StringBuffer tmp = new StringBuffer(40);
        if (classes != null)
            for (int t = 0; t < classes.length; t++) {
                if (t != 0) tmp.append(";");
                tmp.append(classes[t]);
            }
        if (location != null) tmp.append(" -> ").append(location);
        return tmp.toString();
    }

    /**
     * Moves the registration after its ranking has changed: up moves it toward the end, otherwise
     * toward the front. Order is by ranking descending, then by sid ascending.
     */
    protected void resort(ServiceRegistrationImpl reg, boolean up) {
        synchronized (services) {
            for (int i = 0; i < reg.classes.length; i ++) {
                Vector[] a = (Vector[])services.get(reg.classes[i]);
                Vector s = a == null ? null : a[1];
                int pos = s.indexOf(reg.sRef);
                // Moving toward the end: finds the first later entry that should follow reg and
                // places reg just before it. Example: with rankings [A 4, B 5, C 3] and pos 0, B
                // stays ahead, C at j = 2 sorts behind, so A is removed and reinserted at index 1,
                // giving [B, A, C]. If no such entry exists, reg goes last.
                if (up) {
                    if (pos == s.size()) return;
                    int j = pos + 1;
                    for (; j < s.size(); j++) {
                        ServiceRegistrationImpl oldReg =
                            ((ServiceReferenceImpl)s.elementAt(j)).reg;
                        if (oldReg.ranking < reg.ranking ||
                                (oldReg.ranking == reg.ranking && oldReg.sid > reg.sid))
                            {
                            // If the next element already sorts behind it, the order is correct.
                            // Leaving the loop here moves on to the next class.
                            if (j == pos + 1)
                                break;
                            s.removeElementAt(pos);
                            s.insertElementAt(reg.sRef, j - 1);
                            break;
                        }
                    }
                    if (j == s.size()) {
                        s.removeElementAt(pos);
                        s.addElement(reg.sRef);
                    }
                } else {
                    if (pos == 0) continue;
                    // Moving toward the front: finds the first earlier entry that should precede
                    // reg and places reg just after it; when none does, reg goes to index 0.
                    int j = pos - 1;
                    for (; j >= 0; j--) {
                        ServiceRegistrationImpl oldReg =
                            ((ServiceReferenceImpl)s.elementAt(j)).reg;
                        if (reg.ranking < oldReg.ranking ||
                                (reg.ranking == oldReg.ranking && reg.sid > oldReg.sid)) {
                            if (j == pos - 1)
                                break;
                            s.removeElementAt(pos);
                            s.insertElementAt(reg.sRef, j + 1);
                            break;
                        }
                    }
                    if (j == -1) {
                        s.removeElementAt(pos);
                        s.insertElementAt(reg.sRef, 0);
                    }
                }
            }
        }
    }
    
    
    /**
     * Bundles locked and stopped during one lazyRestore0 pass; index is the next one to stop. Its
     * finally block resets both.
     */
    Vector unusedBundles = new Vector(2, 3);
    private int index = 0;
    /**
     * Stops every bundle whose registered services all pass check, unloads unused loaders, then
     * starts those bundles again; unusedBundles and index are reset whatever happens, and errors
     * are only logged.
     */
    void lazyRestore0() {
        try {
            findUnusedBundlesWithLazyServices();
            Framework.packages.unloadUnusedLoaders();
            startUnusedBundlesWithLazyServices();
        } catch (Throwable t) {
            if (FWLog.LVL >= 2 && FWLog.bundles)
                FWLog.instance.warning(0L, "[Bundles] Error while deactivating unused bundles", t);
        }
        finally {
            unusedBundles.clear();
            index = 0;
        }
    }
    
    
    /**
     * Collects bundles that own a passing registration and for which filter returns true, locking
     * each bundle's state as it is added. If the pass found new bundles they are stopped, and
     * stopping calls back here, so the two methods alternate until a pass adds nothing.
     */
    void findUnusedBundlesWithLazyServices() {
        Vector[] a = null;
        Vector refs = null;
        ServiceRegistrationImpl reg = null;
        BundleImpl b = null;

        synchronized (services) {
	    Enumeration servs = services.elements();
            for (;servs.hasMoreElements();) {
                a = (Vector[])servs.nextElement();
                refs = a == null ? null : a[1];
                if (refs == null)
                    continue;
                for (int size = refs.size(), i = 0; i < size; i++) {
                    reg = ((ServiceReferenceImpl) refs.elementAt(i)).reg;
                    if (reg.check()) {
                        b = reg.bundle instanceof BundleImpl ? (BundleImpl)reg.bundle : null;
                        if ((b != null) && !unusedBundles.contains(b) && filter(b)) {
                            b.lockState();
                            unusedBundles.addElement(b);
                        }
                    }
                }
            }
        }
        if (index == unusedBundles.size())
            return;
        stopUnusedBundlesWithLaztServices();
    }

    /**
     * A bundle that fails to stop is unlocked and removed from the list, and index steps back, so
     * the bundle is not started again later.
     */
    private void stopUnusedBundlesWithLaztServices() {
        BundleImpl b = null;
        while (index < unusedBundles.size()) {
            b = (BundleImpl) unusedBundles.elementAt(index++);
            try {
                b.stop(true, false, false);
            } catch (Throwable t) {
                if (FWLog.LVL >= 2 && FWLog.bundles)
                    FWLog.instance.warning(0L, NLS.fmt("[Bundles] Error while trying to stop bundle {0}", b.getLocation0()), t);
                b.unlockState(false);
                unusedBundles.removeElement(b);
                index --;
            }
        }
        findUnusedBundlesWithLazyServices();
    }

    /**
     * Starts the stopped bundles in reverse order of stopping, unlocking each one first; a failed
     * start is logged and the rest still run.
     */
    void startUnusedBundlesWithLazyServices() {
        BundleImpl b = null;
        if (unusedBundles.size() > 0) {
            for (int i = unusedBundles.size() - 1; i >= 0; i --) {
                b = (BundleImpl) unusedBundles.elementAt(i);
                try {
                    b.unlockState(true);
                    b.start(2);
                } catch (Throwable t) {
                    if (FWLog.LVL >= 2 && FWLog.bundles)
                        FWLog.instance.warning(0L, NLS.fmt("[Bundles] Error while trying to start bundle {0} lazily", b.getLocation0()), t);
                }
            }
        }
    }

/**
     * Finds out whether all services registered by <code>current</code> BundleImpl object
     * pass their <code>check()</code>.
     *
     * @param current a reference to <code>BundleImpl</code> currently being examined
     * @return true if the bundle has registered services and all of them pass the check,
     * false otherwise
     */
    private boolean filter(BundleImpl current) {
        // A bundle without a context is never eligible.
        if(current.bundleCtx == null)
            return false;
        Vector registered = current.bundleCtx.regServices;
        ServiceRegistrationImpl reg = null;
        synchronized (registered) {
            if (registered == null || registered.size() == 0)
                return false;
            for (int i = 0, size = registered.size(); i < size; i++) {
                reg = (ServiceRegistrationImpl)registered.elementAt(i);
                // One failing registration is enough to leave the bundle running.
                if (!reg.check())
                    return false;
            }
            return true;
        }
    }
       
}
