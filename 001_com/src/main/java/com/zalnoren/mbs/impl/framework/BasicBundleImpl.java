/*
 * Implements the OSGi system bundle as a lazily created singleton whose lifecycle stands for the
 * whole framework. init registers the framework's built-in services through
 * BundleContextImpl.nullCtx and loads a transaction manager, and startSystemBundles then runs the
 * activators listed in the mbs.activator property. A stop or update first moves the bundle to
 * STOPPING under the synch lock. It then calls stop0 either directly or through a pooled event
 * entry, and stop0 shuts down bundles, activators, event dispatch and storage before calling
 * Framework.exit. Many public queries switch to the system resource context, mark the current
 * thread, then either call a matching method ending in 0 or go through
 * Framework.security.doPrivileged, and undo both in finally blocks.
 */
package com.zalnoren.mbs.impl.framework;

import com.zalnoren.mbs.impl.framework.module.resman.ResManAccess;
import com.zalnoren.mbs.services.transaction.TransactionManager;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.Permission;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.AdaptPermission;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;
import org.osgi.framework.startlevel.BundleStartLevel;
import org.osgi.framework.startlevel.FrameworkStartLevel;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.BundleRevisions;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.framework.wiring.FrameworkWiring;

/** This class is an implementation of the System bundle. */
public class BasicBundleImpl implements Bundle {

    /** Host part of the URLs of system bundle resources. */
    static final String HOST = "0^1";

    /** Bundle symbolic name. */
    static final String mbsname = "com.zalnoren.mbs.system_bundle";

    /** Bundle version. */
    static final Version mbsver = new Version(7, 1, 223, "");
    /** The framework's version, which is the system bundle's version. */
    static final Version FRAMEWORK_VER = mbsver;

    /** System bundle's manifest. */
    protected Dictionary manifest;

    /** Bundle state. */
    protected int state = Bundle.INSTALLED;

    /** Bundle state. */
    protected int rstate = Bundle.INSTALLED;

    /** Initialization is in progress. */
    protected static final int INIT_IN_PROCESS = 0x100;

    /** Start is in progress. */
    protected static final int START_IN_PROCESS = 0x200;

    /** Singleton instance. */
    private static BasicBundleImpl instance;

    /** The System Bundle activators. */
    private Vector activators;

    /** Object used for synchronization during bundle's start and stop. */
    final Object synch = new Object();

    /** Last modification time. */
    long lastModified = System.currentTimeMillis();

    /** ResourcesManager. */
    static ResManAccess resman;

    /** Tick at which the last stop or update began. */
    private long start = -1L;

    /** Number of threads waiting on the synch object. */
    int waiting = 0;

    /** The context associated with this bundle. */
    static Object sysContext;

    /** System record reference. */
    protected Object sysRec;

    /** Creates new system bundle implementation. */
    private BasicBundleImpl() {
    }

    /** Singleton. */
    static BasicBundleImpl getInstance() {
        // Created on the first call and reused afterwards; the constructor is private, so this
        // method is the only way to obtain the instance.
        if (instance == null) {
            instance = new BasicBundleImpl();
        }
        return instance;
    }

    /** Initializes the system bundle. */
    void init() {
        // register all system services
        String[] classes = new String[2];
        // Two reusable name arrays: classes for services published under two interface names at
        // once, and oneClass for single-interface registrations; each slot is overwritten before
        // the next registerService call.
        String[] oneClass = new String[1];
        classes[0] = org.osgi.service.packageadmin.PackageAdmin.class.getName();
        classes[1] = com.zalnoren.mbs.framework.packages.PackageAdmin.class
                .getName();
        // Every registration in this method goes through nullCtx, so these services later appear
        // in getRegisteredServices, which reads nullCtx.regServices.
        BundleContextImpl.nullCtx.registerService(classes, Framework.packages,
                null, true);
        // fwAccess must exist before its own registration below and before the loadProperties call
        // near the end of this method.
        Framework.fwAccess = new FrameworkAccessImpl();

        classes[0] = com.zalnoren.mbs.framework.access.FrameworkAccess.class
                .getName();
        classes[1] = com.zalnoren.mbs.framework.policy.PolicyManager.class.getName();
        BundleContextImpl.nullCtx.registerService(classes,
                Framework.fwAccess, null, true);

        // The resource manager is published only when one was created. The memory command
        // interface is added on top of it only when ResManAccess.vm equals 2 and memory checks are
        // enabled. A failure in that second registration is logged and does not stop init.
        if (Framework.resManager != null) {
            oneClass[0] = com.zalnoren.mbs.framework.resman.ResourceManager.class
                    .getName();
            BundleContextImpl.nullCtx.registerService(oneClass,
                    Framework.resManager, null, true);
            if (ResManAccess.vm == 2
                    && ResManAccess.checkMem) {
                try {
                    oneClass[0] = com.zalnoren.mbs.framework.resman.j9.MemoryCommands.class
                            .getName();
                    BundleContextImpl.nullCtx.registerService(oneClass,
                            Framework.resManager, null, true);
                } catch (Exception exc) {
                    if (FWLog.LVL >= 1) {
                        FWLog.instance.error(0, "Failed to register Resource Manager",
                                exc);
                    }
                }
            }
        }

        // Optional services are registered only when their Framework field is non-null, so a
        // framework built without them simply lacks these registrations.
        if (Framework.certManager != null) {
            oneClass[0] = com.zalnoren.mbs.framework.certmanager.CertificateManager.class
                    .getName();
            BundleContextImpl.nullCtx.registerService(oneClass,
                    Framework.certManager, null, true);
        }

        // With security on, the permission admin and the conditional permission admin are both
        // registered, and the privileged-threads manager is added only when Framework.sm is set.
        if (Framework.useSecurity) {
            oneClass[0] = org.osgi.service.permissionadmin.PermissionAdmin.class
                    .getName();
            BundleContextImpl.nullCtx.registerService(oneClass,
                    Framework.security.permsAdmin, null);

            classes[0] = org.osgi.service.condpermadmin.ConditionalPermissionAdmin.class
                    .getName();
            classes[1] = com.zalnoren.mbs.framework.condpermadmin.MbsConditionalPermissionAdmin.class
                    .getName();
            BundleContextImpl.nullCtx.registerService(classes,
                    Framework.security.condPermsAdmin, null, true);

            if (Framework.sm != null) {
                oneClass[0] = com.zalnoren.mbs.framework.permissionadmin.PrivilegedThreadsManager.class
                        .getName();
				BundleContextImpl.nullCtx.registerService(oneClass,
                        PrivThManagerImpl.instance, null, true);
            }
        }

        if (Framework.fm != null) {
            oneClass[0] = com.zalnoren.mbs.framework.fm.FaultManager.class
                    .getName();
            BundleContextImpl.nullCtx.registerService(oneClass, Framework.fm,
                    null, true);
        }

        // start the TM only if the user hasn't disabled it or hasn't
        // specified another one
        String externalTMClassName = null;
        String internalTMClassName = null;
		// A mbs.tm.type property takes precedence, and its only accepted value, default, selects
		// the two built-in classes. Any other value leaves both names null, so no manager is
		// created; it is logged when the log level is at least 1. Without mbs.tm.type, the classes
		// come from mbs.tm.class and mbs.tm.internal.class, and either property may be absent.
		String tmType;
        // check the TM type
        if ( (tmType = Framework.sysprops
		        .getProperty("mbs.tm.type")) != null ) {
            // check if it is a default TM
            if ( tmType.equals("default") ) {
                externalTMClassName = "com.zalnoren.mbs.impl.framework.module.transaction.TransactionManagerImpl";
                internalTMClassName = "com.zalnoren.mbs.impl.framework.module.transaction.NoSecTM";
            } else if (FWLog.LVL >= 1) {
                FWLog.instance.error(0, NLS.fmt("Unknown TM type: {0}", tmType),
                        null);
            }
        } else {
            externalTMClassName = Framework.sysprops
                    .getProperty("mbs.tm.class");
            internalTMClassName = Framework.sysprops
                    .getProperty("mbs.tm.internal.class");
        }

        // The external manager needs a public constructor taking a BundleContext, and it receives
        // nullCtx. Framework.tm and Framework.itm both point at it until an internal class is
        // given. That class's constructor must take exactly the external class, and the new object
        // wraps the external instance as Framework.itm. Any Throwable is logged. If only the
        // internal step fails, Framework.tm stays set and is still registered below, with itm
        // equal to tm.
        if (externalTMClassName != null) {
            try {
                Class tmc = Class.forName(externalTMClassName);
                // The BundleContext class object is looked up once through classOf and cached in
                // the static bundleContextClass, so later runs of init skip the lookup.
                Constructor c = tmc.getConstructor(
				        bundleContextClass == null ?
                        (bundleContextClass = classOf("org.osgi.framework.BundleContext"))
                        : bundleContextClass);
                // instantiate it
                Framework.tm = Framework.itm = (TransactionManager) c
                        .newInstance(BundleContextImpl.nullCtx);

                if (internalTMClassName != null) {
                    Class itmc = Class.forName(internalTMClassName);
                    c = itmc.getConstructor(tmc);
                    Framework.itm = (TransactionManager)c.newInstance(Framework.tm);
                }
            } catch (Throwable t) {
                if (FWLog.LVL >= 1) {
                    FWLog.instance.error(0, "Error during Transaction Manager initialization", t);
                }
            }
        }
        // Only the external instance is published, under TransactionManager; the internal wrapper
        // held in Framework.itm is not registered by this method.
        if (Framework.tm != null) {
            oneClass[0] = com.zalnoren.mbs.services.transaction.TransactionManager.class.getName();
            BundleContextImpl.nullCtx.registerService(oneClass, Framework.tm, null, true);
        }

        if (Framework.restartManager != null) {
            oneClass[0] = com.zalnoren.mbs.framework.restartmanager.RestartManager.class.getName();
            BundleContextImpl.nullCtx.registerService(oneClass, Framework.restartManager, null, true);
        }

        // Properties are loaded after the transaction and restart manager registrations but before
        // the update manager and backup admin are registered; keep this position when adding
        // registrations.
        Framework.fwAccess.loadProperties();

        if (Framework.updateManager != null) {
            oneClass[0] = com.zalnoren.mbs.framework.updatemanager.UpdateManager.class.getName();
            BundleContextImpl.nullCtx.registerService(oneClass, Framework.updateManager, null, true);
        }

        if (Framework.backupAdmin != null) {
            oneClass[0] = com.zalnoren.mbs.services.backup.BackupAdmin.class.getName();
            // The backup admin receives nullCtx before registration, so it already holds its
            // context when registration makes it visible as a service.
            Framework.backupAdmin.setContext(BundleContextImpl.nullCtx);
            BundleContextImpl.nullCtx.registerService(oneClass, Framework.backupAdmin, null, true);
        }
    }

    /**
     * Starting System Bundle activators. All of them are
     * called with the same(null) context.
     */
    protected void startSystemBundles() {
        // Framework.comms, when present, is told the framework is starting before any activator
        // runs.
        if (Framework.comms != null) {
            Framework.comms.sendFrameworkStarting();
        }

        // mbs.activator holds class names separated by tabs, newlines, carriage returns, spaces or
        // commas; for example "a.A, b.B" yields the two tokens a.A and b.B. Each class is created
        // through newInstance and started with nullCtx. An activator is kept only if start returns
        // normally, so stop0 later stops exactly the ones that started. A failing activator is
        // logged and the remaining ones still start.
        String acts = Framework.sysprops.getProperty("mbs.activator");
        if (acts != null) {
            // When privileged-thread tracking exists, the current thread's mark is removed while
            // the activators start and restored afterwards from the returned handle h.
            Thread h = PSecurityManager.threads == null ?
                    null : PrivThManagerImpl.unmark0(Thread.currentThread());
            // A Vector with initial capacity 2 that grows by 3; it is replaced on every call, so
            // the activators of an earlier call are no longer tracked.
            activators = new Vector(2, 3);
            StringTokenizer tzer = new StringTokenizer(acts, "\t\n\r ,");
            String aname;
            while (tzer.hasMoreTokens()) {
                // Start activator.
                aname = tzer.nextToken();
                try {
                    BundleActivator act = (BundleActivator) Class.forName(aname)
                            .newInstance();
                    act.start(BundleContextImpl.nullCtx);
                    activators.addElement(act);
                } catch (Throwable t) {
                    if (FWLog.LVL >= 1) {
                        FWLog.instance.error(0, NLS.fmt("Error starting system activator {0}", aname), t);
                    }
                }
            }
            if (h != null) {
                PrivThManagerImpl.markCurrent0(h);
            }
        }
    }

    /** Creates system bundle headers. */
    private Hashtable createHeaders() {
        // Builds a fresh header table on each call; getHeaders decides whether the result is
        // cached in manifest.
        Hashtable t = new Hashtable(13);
        StringBuffer s = new StringBuffer(15000);

        // Build the list of packages exported by the system bundle
        Vector v = null;
        // The export list is read under PackagesManager.SYNCH with resolution locked. The unlock
        // sits in finally, so an exception while formatting cannot leave resolution locked.
        synchronized (PackagesManager.SYNCH) {
            Framework.packages.lockResolve(false, true);
            v = BundleLoader.SYS_BUNDLE_LOADER.exportPackages;
            try {
                int size = 0;
                // Entries are formatted as the name plus an optional quoted version, comma
                // separated, with no separator before the first. For packages a (version 1.0) and
                // b (no version) the value is a; version="1.0", b. A null or empty export list
                // gives an empty Export-Package value.
                if (v != null && (size = v.size()) > 0) {
                    ExportedPackageInfo pr = (ExportedPackageInfo) v
                            .elementAt(0);
                    s.append(pr.name);
                    if (pr.version != null) {
                        s.append("; version=\"").append(pr.version).append("\"");
                    }

                    for (int i = 1; i < size; i++) {
                        pr = (ExportedPackageInfo) v.elementAt(i);
                        s.append(", ").append(pr.name);
                        if (pr.version != null) {
                            s.append("; version=\"").append(pr.version).append("\"");
                        }
                    }
                }
            } finally {
                Framework.packages.unlockReoslve();
            }
        }

        t.put(org.osgi.framework.Constants.EXPORT_PACKAGE, s.toString());
        t.put("Bundle-Category", "system");

        // add cpm-specific headers
        String conf = Framework.sysprops.getProperty("mbs.config");
        // Config and FactoryConfig are added only when mbs.config and mbs.factoryconfig are set;
        // otherwise the keys are absent, because Hashtable does not accept null values.
        String fconf = Framework.sysprops.getProperty("mbs.factoryconfig");
        if (conf != null) {
            t.put("Config", conf);
        }

        if (fconf != null) {
            t.put("FactoryConfig", fconf);
        }

        // add standard headers for completeness of the manifest
        t.put(org.osgi.framework.Constants.BUNDLE_SYMBOLICNAME, mbsname);
        t.put(org.osgi.framework.Constants.BUNDLE_VERSION, "7.1.224");
        t.put(org.osgi.framework.Constants.BUNDLE_MANIFESTVERSION, "2");
        t.put(org.osgi.framework.Constants.BUNDLE_NAME, "System Bundle");
        t.put(org.osgi.framework.Constants.BUNDLE_DESCRIPTION, "OSGi R4 framework specification implementation");
        t.put(org.osgi.framework.Constants.BUNDLE_REQUIREDEXECUTIONENVIRONMENT, "OSGi/Minimum-1.0, CDC-1.0/Foundation-1.0");
        return t;
    }

    /**
     * Returns the state field, which setState and the stop and update paths keep equal to rstate;
     * the in-progress bits are tested only on rstate in this class.
     */
    public int getState() {
        return state;
    }

    /**
     * Starting through the Bundle API has no effect; in this class the system bundle's startup
     * work is done by init and startSystemBundles.
     */
    public void start(int i) throws BundleException {
    }

    public void start() throws BundleException {
    }

    /** Sets the bundle state */
    void setState(int state) {
        // Both fields are updated together under synch. Threads blocked in synch.wait by a stop or
        // update are woken only when waiting shows that one is present.
        synchronized (synch) {
            this.rstate = state;
            this.state = state;
            if (waiting > 0) {
				synch.notifyAll();
            }
        }
    }

    /**
     * Passes exit code 0, wait false and permission checks on. On the direct path, stopIt0
     * therefore queues the shutdown rather than running it in this thread.
     */
    public void stop() throws BundleException {
        stopIt(0, false, true);
    }

    /**
     * The option argument is not passed on, so this behaves exactly like stop().
     */
    public void stop(int opt) throws BundleException {
        stopIt(0, false, true);
    }

    /** Stops the system bundle. */
    void stopIt(int res, boolean wait, boolean checkPerms)
            throws BundleException {
        // When resource management is enabled, the call runs in the system context. The outer
        // finally restores the previous context unless it was null or already the system context.
        // Most public methods below use the same bracket.
        Object oldSpace =
                Framework.resmanEnabled ? resman.switchToContext(sysContext)
                : null;
        try {

            // The thread mark is taken only when privileged-thread tracking exists, and the inner
            // finally undoes it using the returned handle.
            Thread h = PrivThManagerImpl.threads == null ?
                    null : PrivThManagerImpl.markCurrent0();
            try {
                // With useDoPrivileged, the arguments are boxed and passed with an operation code
                // and the caller's AccessControlContext to Framework.security.doPrivileged.
                // Otherwise stopIt0 is called with rtc true and no access context. A
                // BundleException or SecurityException coming back is rethrown unchanged; any
                // other exception becomes a BundleException that keeps only the original message.
                if (Framework.useDoPrivileged) {
                    try {
                        Framework.security.doPrivileged(
                                106, new Integer(res),
                                new Boolean(wait), new Boolean(checkPerms),
                                AccessController.getContext());
                    } catch (Exception pae) {
                        if (pae instanceof BundleException) {
                            throw (BundleException) pae;
                        } else if (pae instanceof SecurityException) {
                            throw (SecurityException) pae;
                        } else {
                            throw new BundleException(pae.getMessage());
                        }
                    }
                } else {
                    stopIt0(res, wait, true, checkPerms, null);
                }
            } finally {
                if (h != null) {
                    PrivThManagerImpl.unmark0(h);
                }
            }
        } finally {
            if (oldSpace != null && oldSpace != sysContext) {
                resman.switchToContext(oldSpace);
            }
        }
    }

    /**
     * This method does the real job when stopping the System Bundle.
     */
    protected void stopIt0(int res, boolean wait, boolean rtc, boolean checkPerms, Object acc)
            throws BundleException {
        // Timing starts only when a measurement mode or bundle logging is on. The tick is kept in
        // the start field, and stop0 reads it for the END message.
        boolean measure = FWLog.measurements || FWLog.simple_measurements ||
                FWLog.intermediate_measurements;
        // log the stopping only if measurements or bundle logging are on
        if (measure || FWLog.bundles) {
            start = Time.getTick();
            FWLog.instance.measure(NLS.fmt("[Bundles] [BEGIN] Stopping bundle: {0} in {1}", "System Bundle",
                    Thread.currentThread()), true);
            if (measure) {
                Framework.fwMeasurement.trigger(3, "Framework");
            }
        }
        // The execute admin permission is checked before any state change, so if the check throws,
        // the bundle state is still untouched.
        if (Framework.useSecurity && checkPerms) {
            Framework.security.checkAdminPermission(this, "execute", acc);
        }
        boolean juststop = false; // flag whether bundle has been only inited
        synchronized (synch) {
            // rstate is a bitmask. The OSGi states are single bits (INSTALLED 1, RESOLVED 4,
            // STARTING 8, STOPPING 16, ACTIVE 32), and INIT_IN_PROCESS 0x100 and START_IN_PROCESS
            // 0x200 lie above them, so one AND detects any busy state. If the bundle is busy, the
            // thread waits once for up to BundleImpl.general_timeout. It is counted in waiting so
            // that setState knows to notify, and an exception from wait is ignored.
            if ((this.rstate & (BasicBundleImpl.INIT_IN_PROCESS
                    | BasicBundleImpl.START_IN_PROCESS | STOPPING)) != 0) { // wait S/I to fin
                try {
                    waiting++;
                    synch.wait(BundleImpl.general_timeout);
                } catch (Exception ie) {
                }
                waiting--;
            }
            // Rechecked after the single wait: a state that is still busy is reported as a timeout
            // through BundleException. In INSTALLED or RESOLVED there is nothing running, so the
            // call returns without effect.
            if ((rstate & (INIT_IN_PROCESS | START_IN_PROCESS | STOPPING)) != 0) {
                throw new BundleException("Timed out while stopping system bundle");
            }
            if ((rstate & (INSTALLED | RESOLVED)) != 0) {
                return;
            }
            // When the state was STARTING, juststop makes stop0 skip stopping the bundles and the
            // system activators, and the flag is passed on to Framework.exit.
            if (rstate == Bundle.STARTING) {
                juststop = true;
            }
            // Setting STOPPING inside synch makes a concurrent stop or update see a busy state, so
            // it waits or times out instead of starting a second shutdown.
            rstate = Bundle.STOPPING;
            state = Bundle.STOPPING;
        }//synch
        // stopIt passes rtc true, so Framework.comms is told of the stop. The STOPPING bundle
        // event is then fired before the shutdown itself begins.
        if (rtc && Framework.comms != null) {
            Framework.comms.sendFrameworkStopping();
        }
        Framework.events.bundleChanged(new BundleEvent(BundleEvent.STOPPING, this), null);
        // With wait true, stop0 runs in this thread and also stops the event dispatcher, because
        // join is true. Otherwise a pooled EventEntry carries the request to Framework.events:
        // type 1, the exit code in aiteration, and juststop as 1 or 0 in riteration.
        if (wait) {
            // stop synchronously in the current thread
            stop0(res, juststop, true);
        } else {
            EventEntry teee = (EventEntry) EventEntry.pool.getObject();
            teee.type = 1;
            teee.aiteration = res;
            teee.riteration = juststop ? 1 : 0;
            //stop all other bundles in a separate thread
            Framework.events.addEvent(teee);
        }
    }

    /**
     * This method does the real job when stopping the System Bundle.
     *
     * @param res      exit code
     * @param juststop whether bundle has been only inited
     */
    protected void stop0(int res, boolean juststop, boolean join) {
        // first stop all bundles
        if (!juststop) {
            // The steps wrapped in try here log their failure at warning level when FWLog.LVL is
            // at least 2, and let the rest of the shutdown continue.
            try {
                Framework.bundles.stopBundles();
            } catch (Exception e) {
                if (FWLog.LVL >= 2) {
                    FWLog.instance.warning(0, "Error while stopping bundles", e);
                }
            }

            // then stop the System Activators
            if (activators != null) {
                // Activators are stopped in reverse order of successful start, so the last one
                // started is stopped first, and each gets nullCtx as in startSystemBundles.
                for (int k = activators.size() - 1; k >= 0; k--) {
                    try {
                        ((BundleActivator) activators.elementAt(k)).stop(
                                BundleContextImpl.nullCtx);
                    } catch (Throwable t) {
                        if (FWLog.LVL >= 2) {
                            FWLog.instance.warning(0, NLS.fmt("Error stopping system activator {0}",
                                    activators.elementAt(k)), t);
                        }
                    }
                }
            }
        }
        // we now stop the event dispatcher
        if (join) {
            // Only the synchronous stop path passes join true; update0 passes false, so an update
            // skips stopED.
            EventsManager.disp.stopED();
        }

        // process the last events
        EventsManager.disp.processFinalEvents();
        try {
            // Storage is closed only after processFinalEvents, so events raised during shutdown
            // are handled before storage goes away.
            Framework.storage.close();
        } catch (Throwable t) {
            if (FWLog.LVL >= 2) {
                FWLog.instance.warning(0, "Error closing storage", t);
            }
        }

        try {
            // bundle properties need to be stored
            // before framework's restart
            Framework.fwAccess.storeProperties();
        } catch (Throwable t) {
            // must continue
            if (FWLog.LVL >= 2) {
                FWLog.instance.warning(0, NLS.fmt("Error occurred while storing bundle properties before restart : {0}", t.getMessage()), t);
            }
        }

        try {
            // Close the Certificate Manager
            if (Framework.certManager != null) {
                Framework.certManager.close();
            }
        }catch (Throwable t) {
            if (FWLog.LVL >= 2) {
                FWLog.instance.warning(0, "Error closing Certificate Manager", t);
            }
        }

        // to notify the RTC plugin for fw-exit
        if (Framework.comms != null) {
            // Framework.comms receives the exit notice after the local shutdown steps have run.
            Framework.comms.sendFrameworkExit();
        }
        boolean measure = FWLog.measurements || FWLog.simple_measurements ||
                FWLog.intermediate_measurements;
        // Ends the timing begun in stopIt0 by subtracting the start tick; for example a start of
        // 1000 and a current tick of 1250 logs 250.
        if (measure || FWLog.bundles) {
            FWLog.instance.measure(NLS.fmt("[Bundles] [END] Stopping bundle: {0} took {1}", "System Bundle",
                    Long.toString(Time.getTick() - start)), true);
            if (measure) {
                Framework.fwMeasurement.trigger(3, "Framework");
                Framework.fwMeasurement.trigger(2, "Framework");
            }
        }
        // Framework.exit receives the exit code (24 on the update path, the caller's code on the
        // stop path) together with juststop.
        Framework.exit(res, null, null, juststop);
    }


    /**
     * Updates the system bundle
     * @throws  org.osgi.framework.BundleException
     */
    public void update() throws BundleException {
        // Both update methods go through updateIt(false), so on the direct path the restart work
        // is queued rather than run in the caller's thread.
        updateIt(false);
    }

    /**
     * Uses the same resource-context and thread-mark bracket as stopIt. The privileged path passes
     * the boxed wait flag and the access context, and unwraps exceptions by the same rules.
     */
    public void updateIt(boolean wait) throws BundleException {
        Object oldSpace =
                Framework.resmanEnabled ? resman.switchToContext(sysContext)
                : null;
        try {
            Thread h = PrivThManagerImpl.threads == null ?
                    null : PrivThManagerImpl.markCurrent0();
            try {
                if (Framework.useDoPrivileged) {
                    try {
                        Framework.security.doPrivileged(107,
                                new Boolean(wait),
                                AccessController.getContext(), null, null);
                    } catch (Exception pae) {
                        if (pae instanceof BundleException) {
                            throw (BundleException) pae;
                        } else if (pae instanceof SecurityException) {
                            throw (SecurityException) pae;
                        } else {
                            throw new BundleException(pae.getMessage());
                        }
                    }
                } else {
                    updateIt0(wait, null);
                }
            } finally {
                if (h != null) {
                    PrivThManagerImpl.unmark0(h);
                }
            }
        } finally {
            if (oldSpace != null && oldSpace != sysContext) {
                resman.switchToContext(oldSpace);
            }
        }
    }

    /**
     * Follows stopIt0's state handling, but checks the lifecycle admin permission rather than
     * execute and records the start tick only when bundle logging is on.
     */
    protected void updateIt0(boolean wait, Object acc) throws BundleException {
        if (FWLog.bundles) {
            start = Time.getTick();
        }
        if (Framework.useSecurity) {
            Framework.security.checkAdminPermission(this, "lifecycle", acc);
        }
        boolean juststop = false;
        // If S/I is in process, wait until it finishes.
        synchronized (synch) {
            if ((this.rstate & (BasicBundleImpl.INIT_IN_PROCESS
                    | BasicBundleImpl.START_IN_PROCESS | STOPPING)) != 0) { // wait S/I to fin
                try {
                    waiting++;
                    synch.wait(BundleImpl.general_timeout);
                } catch (Exception ie) {
                }
                waiting--;
            }

            if ((rstate & (INIT_IN_PROCESS | START_IN_PROCESS | STOPPING)) != 0) {
                throw new BundleException("Timed out while stopping system bundle");
            }

            if ((rstate & (INSTALLED | RESOLVED)) != 0) {
                return;
            }

            if (rstate == Bundle.STARTING) {
                juststop = true;
            }
            rstate = Bundle.STOPPING;
            state = Bundle.STOPPING;
        }//synch

        // Framework.comms, when present, is told of a restart first and then of stopping.
        if (Framework.comms != null) {
            Framework.comms.sendFrameworkRestart();
            Framework.comms.sendFrameworkStopping();
        }

        // wait true runs update0 in this thread, and this method fires no STOPPING bundle event on
        // that path. wait false fires the event and queues an EventEntry of type 2 carrying the
        // fixed code 24 and the juststop flag.
        if (wait) {
            update0(24, juststop);
        } else {

            Framework.events.bundleChanged(
                    new BundleEvent(BundleEvent.STOPPING, this), null);
            EventEntry teee = (EventEntry) EventEntry.pool.getObject();
            teee.type = 2;
            teee.aiteration = 24;
            teee.riteration = juststop ? 1 : 0;
            Framework.events.addEvent(teee);
        }
    }


    /**
     * This method does the real job when updating the System Bundle.
     */
    protected void update0(int type, boolean juststop) {
        // log the update only if in fw is in debug mode
        long start = 0;
        // A local start shadows the field, and only the debug END message reads it, at log level 4
        // or above with bundle logging on.
        if (FWLog.LVL >= 4 && FWLog.bundles) {
            start = Time.getTick();
            FWLog.instance.debug(0, NLS.fmt("[Bundles] [BEGIN] Updating bundle: {0} in {1}", "System Bundle",
                    Thread.currentThread()), null);
        }
        // stop0 runs with join false, so the event dispatcher is not stopped through stopED. stop0
        // still ends in Framework.exit with type as the exit code.
        stop0(type, juststop, false);
        if (FWLog.LVL >= 4 && FWLog.bundles) {
            FWLog.instance.debug(0, NLS.fmt("[Bundles] [END] Updating bundle: {0} in {1} took {2}", "System Bundle",
                    Thread.currentThread(), Long.toString(Time.getTick() - start)), null);
        }
    }


    /**
     * Updates the system bundle
     */
    public void update(InputStream is) throws BundleException {
        // The new content is not read: a given stream is only closed, a close failure becomes a
        // BundleException, and the update then proceeds as in update().
        try {
            if (is != null) {
                is.close();
            }
        } catch (java.io.IOException ioe) {
            throw new BundleException("Error while updating!",
                    ioe);
        }
        updateIt(false);
    }

    /**
     * Uninstalls the system bundle
     * @throws  org.osgi.framework.BundleException
     */
    public void uninstall() throws BundleException {
        // Always refused with UNSUPPORTED_OPERATION, so the system bundle cannot be uninstalled
        // through this API.
        throw new BundleException(
                "Operation not supported!", BundleException.UNSUPPORTED_OPERATION);
    }

    public Dictionary getHeaders() {
        Object oldSpace =
                Framework.resmanEnabled ? resman.switchToContext(sysContext)
                : null;
        try {
            Thread h = PrivThManagerImpl.threads == null ?
                    null : PrivThManagerImpl.markCurrent0();
            try {
                // Returns the cached table when there is one. Otherwise a new table is built and
                // stored only when BundleImpl.keepmf is set. With keepmf off, every call rebuilds
                // the export list under the package lock.
                Dictionary d = manifest;
                if (d != null) {
                    return d;
                }
                Dictionary tmp = createHeaders();
                if (BundleImpl.keepmf) {
                    this.manifest = tmp;
                }
                return tmp;
            } finally {
                if (h != null) {
                    PrivThManagerImpl.unmark0(h);
                }
            }
        } finally {
            if (oldSpace != null && oldSpace != sysContext) {
                resman.switchToContext(oldSpace);
            }
        }
    }

    /**
     * Returns the same Version object as FRAMEWORK_VER, since both fields refer to mbsver.
     */
    public final org.osgi.framework.Version getVersion() {
        return mbsver;
    }

    /**
     * No signers are reported for any signersType, and the empty map returned is immutable.
     */
    public Map getSignerCertificates(int signersType) {
        return Collections.EMPTY_MAP;
    }


    /**
     * Returns the system bundle's identifier. The System Bundle has <i>id</i>
     * <i>zero</i>.
     */
    public long getBundleId() {
        return 0L;
    }

    /**
     * System bundle does not have a persistent location associated with it.
     */
    public String getLocation() {
        // add security check
        Thread h = PrivThManagerImpl.threads == null ?
                null : PrivThManagerImpl.markCurrent0();
        try {
            // When security is on, reading the location needs the metadata admin permission; the
            // value returned is a constant, not a stored location.
            if (Framework.useSecurity) {
                Framework.security.checkAdminPermission(this, "metadata");
            }

            return "System Bundle";
        } finally {
            if (h != null) {
                PrivThManagerImpl.unmark0(h);
            }
        }
    }

    public ServiceReference[] getRegisteredServices() {
        Object oldSpace =
                Framework.resmanEnabled ? resman.switchToContext(sysContext)
                : null;
        try {
            Thread h = PrivThManagerImpl.threads == null ?
                    null : PrivThManagerImpl.markCurrent0();
            try {
                // Without doPrivileged, the result comes from getRegisteredServices0 with no
                // access context. On the privileged path, any exception is logged and null is
                // returned, so callers get null both when there are no services and when the call
                // fails.
                if (!Framework.useDoPrivileged) {
                    return getRegisteredServices0(null);
                } else {
                    try {
                        return (ServiceReference[]) Framework.security.doPrivileged(
                                104, this,
                                AccessController.getContext(), null, null);
                    } catch (Exception e) {
                        if (FWLog.LVL >= 2) {
                            FWLog.instance.warning(0, NLS.fmt("Error while getting registered services for bundle {0}", "System Bundle"), e);
                        }
                        return null;
                    }
                }
            } finally {
                if (h != null) {
                    PrivThManagerImpl.unmark0(h);
                }
            }
        } finally {
            if (oldSpace != null && oldSpace != sysContext) {
                resman.switchToContext(oldSpace);
            }
        }
    }

    protected ServiceReference[] getRegisteredServices0(Object acc) {
        // Returns null, not an empty array, when nullCtx has registered nothing; getServices
        // follows the same rule.
        if (BundleContextImpl.nullCtx.regServices.size() == 0) {
            return null;
        }
        return getServices(true, BundleContextImpl.nullCtx.regServices, acc);
    }

    public ServiceReference[] getServicesInUse() {
        Object oldSpace =
                Framework.resmanEnabled ? resman.switchToContext(sysContext)
                : null;
        try {
            Thread h = PrivThManagerImpl.threads == null ?
                    null : PrivThManagerImpl.markCurrent0();
            try {
                // Same structure as getRegisteredServices, but over nullCtx.usedServices with its
                // own operation code.
                if (!Framework.useDoPrivileged) {
                    return getServicesInUse0(null);
                } else {
                    try {
                        return (ServiceReference[]) Framework.security.doPrivileged(
                                105, this,
                                AccessController.getContext(), null, null);
                    } catch (Exception e) {
                        if (FWLog.LVL >= 2) {
                            FWLog.instance.warning(0, NLS.fmt("Error while getting services in use for bundle {0}", "System Bundle"), e);
                        }
                        return null;
                    }
                }
            } finally {
                if (h != null) {
                    PrivThManagerImpl.unmark0(h);
                }
            }
        } finally {
            if (oldSpace != null && oldSpace != sysContext) {
                resman.switchToContext(oldSpace);
            }
        }
    }


    protected ServiceReference[] getServicesInUse0(Object acc) {
        if (BundleContextImpl.nullCtx.usedServices.size() == 0) {
            return null;
        }
        return getServices(false, BundleContextImpl.nullCtx.usedServices, acc);
    }

    /**
     * regs selects the element type. When true, the Vector holds ServiceRegistrationImpl objects
     * and each sRef is taken; when false, it already holds references, which are copied as they
     * are. The snapshot is taken under the Vector's own lock, so concurrent changes to it cannot
     * interleave with the copy.
     */
    protected static ServiceReference[] getServices(boolean regs, Vector services,
                                             Object acc) {
        if (services.size() == 0) {
            return null;
        }
        ServiceReference[] refs = null;
        synchronized (services) {
            refs = new ServiceReference[services.size()];
            if (regs) {
                for (int i = 0; i < refs.length; i++) {
                    refs[i] = ( (ServiceRegistrationImpl) services.elementAt(i)).sRef;
                }
            } else {
                services.copyInto(refs);
            }
        }

        if (Framework.useSecurity) {
            // With security on, each entry needs the get service permission, and entries that fail
            // are squeezed out in place. refs[0..fnull) holds survivors already moved down, nulls
            // counts the failures so far, and the survivors from fnull+nulls up to the current
            // index still wait to be moved.
            int fnull = -1;
            int nulls = 0;
            int len = 0;
            ServiceRegistrationImpl srimpl = null;
            for (int i = 0; i < services.size(); i++) {
                if (regs) {
                    srimpl = (ServiceRegistrationImpl) services.elementAt(i);
                } else {
                    srimpl = ( (ServiceReferenceImpl) services.elementAt(i)).reg;
                }

                if (!Framework.security.checkServicePermissions(null,
                        srimpl.sRef, "get", acc)) {
                    //remove it
                    refs[i] = null;
                    // Example with five entries failing at indexes 1 and 3. Index 1 sets fnull to
                    // 1 and nulls to 1. Index 3 computes len 3-1-1=1, moves refs[2] to refs[1],
                    // and leaves fnull at 2 and nulls at 2.
                    if (fnull != -1) {
                        //copy to prev position
                        len = i - fnull - nulls;
                        System.arraycopy(refs, fnull + nulls, refs, fnull, len);
                        fnull += len;
                    } else {
                        fnull = i;
                    }
                    nulls++;
                }
            }

            // Finishing the example: refs[4] moves to refs[2], and the new array of length 3 holds
            // r0, r2, r4. If every entry failed, the method returns null instead of an empty
            // array.
            if (nulls != 0) {
                if (refs.length == nulls) {
                    return null;
                }

                // Survivors after the last failure are shifted down into the prefix first.
                System.arraycopy(refs, fnull + nulls, refs, fnull, refs.length - fnull - nulls);
                // This cut keeps only the first refs.length-nulls slots.
                ServiceReference[] refs1 = new ServiceReference[refs.length - nulls];
                System.arraycopy(refs, 0, refs1, 0, refs1.length);
                refs = refs1;
            }
        } //security

        return refs;
    }


    public boolean hasPermission(Object p) {
        Object oldSpace =
                Framework.resmanEnabled ? resman.switchToContext(sysContext)
                : null;
        try {
            Thread h = PrivThManagerImpl.threads == null ?
                    null : PrivThManagerImpl.markCurrent0();
            try {
                // With security off, every query returns true. With it on, an argument that is not
                // a Permission gives false, and a Permission is checked with no access context.
                if (Framework.useSecurity) {
                    if (!(p instanceof Permission)) {
                        return false;
                    }
                    return Framework.security.checkPermission( (Permission) p, null);
                }
                return true;
            } finally {
                if (h != null) {
                    PrivThManagerImpl.unmark0(h);
                }
            }
        } finally {
            if (oldSpace != null && oldSpace != sysContext) {
                resman.switchToContext(oldSpace);
            }
        }
    }

    public URL getResource(String name) {
        // A null name gives null before any context switch or permission check.
        if (name == null) {
            return null;
        }
        Object oldSpace =
                Framework.resmanEnabled ? resman.switchToContext(sysContext)
                : null;
        try {
            Thread h = PrivThManagerImpl.threads == null ?
                    null : PrivThManagerImpl.markCurrent0();
            try {
                if (!Framework.useDoPrivileged) {
                    return getResource0(name, null);
                } else {
                    try {
                        // A failure on the privileged path is logged at warning level and turned
                        // into a null result, not an exception.
                        return (URL) Framework.security.doPrivileged(
                                102, name,
                                this, AccessController.getContext(), null);
                    } catch (Exception pae) {
                        if (FWLog.LVL >= 2) {
                            FWLog.instance.warning(0, "Error while loading own resource!", pae);
                        }
                        return null;
                    }
                }
            } finally {
                if (h != null) {
                    PrivThManagerImpl.unmark0(h);
                }
            }
        } finally {
            if (oldSpace != null && oldSpace != sysContext) {
                resman.switchToContext(oldSpace);
            }
        }
    }

    /**
     * The resource admin permission is checked only once Framework.security_init is set. Without a
     * system loader, the name goes to the JVM system class loader with one leading slash removed,
     * because ClassLoader names have none; for example /res/a.txt becomes res/a.txt. With
     * PackagesManager.sysloader, the name is passed unchanged.
     */
    protected URL getResource0(String name, Object acc) {
        if (Framework.security_init) {
            Framework.security.checkAdminPermission(this, "resource", acc);
        }
        return PackagesManager.sysloader == null ? ClassLoader.
                getSystemResource(name.charAt(0) == '/' ? name.substring(1) : name)
                : PackagesManager.sysloader.getResource(name);
    }


    /**
     * Builds a URLConnection for a system resource, stripping one leading slash in both branches.
     * With no system loader, it opens the system resource URL's own connection. Otherwise it reads
     * the stream from sysloader and wraps it in a PURLConnection on a URL with protocol storage,
     * host HOST, port 0 and the original name, using the stream's available() count as its length.
     * Any Throwable in that branch, including a missing resource, gives null.
     */
    URLConnection getResourceURLConnection(String name, Object acc) {
        if (Framework.security_init) {
            Framework.security.checkAdminPermission(this, "resource", acc);
        }
        URLConnection uc = null;
        if (PackagesManager.sysloader == null) {
            try {
                uc = ClassLoader.getSystemResource(name.charAt(0) == '/' ? name.
                        substring(1) : name).openConnection();
            } catch (java.io.IOException ioe) {
                return null;
            }
        } else {
            try {
                InputStream is = PackagesManager.sysloader.getResourceAsStream(name.charAt(0) == '/' ? name.
                        substring(1) : name);
                if (is == null) {
                    return null;
                }
                URL ur = new URL("storage", HOST, 0, name);
                uc = new PURLConnection(ur, is, 0L, is.available());
            } catch (Throwable bundex) {
                return null;
            }
        }

        return uc;
    }


    /** return the input stream */
    InputStream getResourceFA(String name, Object acc) {
        Object oldSpace =
                Framework.resmanEnabled ? resman.switchToContext(sysContext)
                : null;
        try {
            // Returns the raw stream with the same loader choice as getResource0. Here the
            // permission check depends on Framework.useSecurity rather than security_init, and the
            // thread is not marked.
            if (Framework.useSecurity) {
                Framework.security.checkAdminPermission(this, "resource", acc);
            }

            return PackagesManager.sysloader == null ? ClassLoader.
                    getSystemResourceAsStream(name.charAt(0) == '/' ? name.substring(1) : name)
                    : PackagesManager.sysloader.getResourceAsStream(name);
        } finally {
            if (oldSpace != null && oldSpace != sysContext) {
                resman.switchToContext(oldSpace);
            }
        }
    }

    public String getSymbolicName() {
        return mbsname;
    }

    public Class loadClass(String name) throws ClassNotFoundException {
        Object oldSpace =
                Framework.resmanEnabled ? resman.switchToContext(sysContext)
                : null;
        try {
            Thread h = PrivThManagerImpl.threads == null ?
                    null : PrivThManagerImpl.markCurrent0();
            try {
                // Class loading failures on the privileged path come back as
                // ClassNotFoundException, either unchanged or as a new one naming the class and
                // the original exception text.
                if (!Framework.useDoPrivileged) {
                    return loadClass0(name, null);
                } else {
                    try {
                        return (Class) Framework.security.doPrivileged(
								108, name,
                                this, AccessController.getContext(), null);
                    } catch (Exception cnfe) {
                        if (cnfe instanceof ClassNotFoundException) {
                            throw (ClassNotFoundException) cnfe;
                        } else {
                            throw new ClassNotFoundException(name + " : " +
                                    cnfe.toString());
                        }
                    }
                }
            } finally {
                if (h != null) {
                    PrivThManagerImpl.unmark0(h);
                }
            }
        } finally {
            if (oldSpace != null && oldSpace != sysContext) {
                resman.switchToContext(oldSpace);
            }
        }
    }

    /**
     * When security is on, the class admin permission is required. Without a system loader,
     * Class.forName resolves through this class's own defining loader. A SecurityException during
     * loading is logged and turned into ClassNotFoundException, so callers only ever see that
     * checked type.
     */
    protected Class loadClass0(String name, Object acc) throws java.lang.ClassNotFoundException {
        if (Framework.useSecurity) {
            Framework.security.checkAdminPermission(this, "class", acc);
        }

        try {
            return PackagesManager.sysloader == null ? Class.forName(name) :
                    PackagesManager.sysloader.loadClass(name);
        } catch (SecurityException se) {
            if (FWLog.LVL >= 2) {
                FWLog.instance.warning(0, NLS.fmt("Error loading class {0}", name),
                        se);
            }
            throw new java.lang.ClassNotFoundException(name + " : " + se.toString());
        }
    }


    public Enumeration getResources(String name) throws IOException {
        // A null name throws NullPointerException here, unlike getResource, which returns null for
        // it.
        if (name == null) {
            throw new NullPointerException("Resource path cannot be null!");
        }
        Object oldSpace =
                Framework.resmanEnabled ? resman.switchToContext(sysContext)
                : null;
        try {
            Thread h = PrivThManagerImpl.threads == null ?
                    null : PrivThManagerImpl.markCurrent0();
            try {
                if (!Framework.useDoPrivileged) {
                    return getResources0(name, null);
                } else {
                    try {
                        return (Enumeration) Framework.security.doPrivileged(
                                103, name,
                                this, AccessController.getContext(), null);
                    } catch (Exception pae) {
                        // An IOException from the privileged call is rethrown as it is; any other
                        // exception is logged and null is returned.
                        if (pae instanceof IOException) {
                            throw (IOException) pae;
                        } else {
                            if (FWLog.LVL >= 2) {
                                FWLog.instance.warning(0, "Error while loading resources!", pae);
                            }
                            return null;
                        }
                    }
                }
            } finally {
                if (h != null) {
                    PrivThManagerImpl.unmark0(h);
                }
            }
        } finally {
            if (oldSpace != null && oldSpace != sysContext) {
                resman.switchToContext(oldSpace);
            }
        }
    }


    /* Searches the resources through the system class loader. */
    protected Enumeration getResources0(String name, Object acc) throws java.io.IOException {
        // Unlike getResource0, a failed permission check returns null instead of propagating. The
        // name goes unchanged to either loader, with no slash stripping.
        if (Framework.security_init) {
            try {
                Framework.security.checkAdminPermission(this, "resource", acc);
            } catch (Throwable bundex) {
                return null;
            }
        }
        return PackagesManager.sysloader == null ?
                ClassLoader.getSystemResources(name) :
                PackagesManager.sysloader.getResources(name);
    }

    /**
     * Validates the path, then reports no entry paths for any input.
     */
    public Enumeration getEntryPaths(String path) {
        if (path == null) {
            throw new NullPointerException("Entry path cannot be null!");
        }
        return null;
    }

    public URL getEntry(String name) {
        // A null name throws here before any context switch, as in getEntryPaths.
        if (name == null) {
            throw new NullPointerException("Entry path cannot be null!");
        }
        Object oldSpace =
                Framework.resmanEnabled ? resman.switchToContext(sysContext)
                : null;
        try {
            Thread h = PrivThManagerImpl.markCurrent0();
            try {
                if (!Framework.useDoPrivileged) {
                    return getEntry0(name, null);
                } else {
                    try {
                        return (URL) Framework.security.doPrivileged(
                                101, name, this,
                                AccessController.getContext(), null);
                    } catch (Exception pae) {
                        if (FWLog.LVL >= 2) {
                            FWLog.instance.warning(0, "Error while loading own resource!", pae);
                        }
                        return null;
                    }
                }
            } finally {
                if (h != null) {
                    PrivThManagerImpl.unmark0(h);
                }
            }
        } finally {
            if (oldSpace != null && oldSpace != sysContext) {
                resman.switchToContext(oldSpace);
            }
        }
    }

    /**
     * Looks the entry up only in PackagesManager.sysloader, stripping one leading slash, so /a/b
     * becomes a/b. A failed permission check or any exception from the loader is logged at warning
     * level 2 or above and gives null. With bundle logging on, t1 first holds the start tick, and
     * in finally it becomes the elapsed ticks, which are logged at debug level 4.
     */
    protected URL getEntry0(String name, Object acc) {
        if (name == null) {
            return null;
        }
        long t1 = FWLog.bundles ? Time.getTick() : 0;
        if (Framework.useSecurity) {
            try {
                Framework.security.checkAdminPermission(this, "resource", acc);
            } catch (Throwable bundex) {
                if (FWLog.LVL >= 2) {
                    FWLog.instance.warning(0, "Error while checking for AdminPermission!", bundex);
                }
                return null;
            }
        }

        try {
            return PackagesManager.sysloader.getResource(name.startsWith("/") ? name.substring(1) : name);
        } catch (Exception e) {
            if (FWLog.LVL >= 2) {
                FWLog.instance.warning(0, "Error while loading own resource!", e);
            }
            return null;
        } finally {
            if (FWLog.LVL >= 4 && FWLog.bundles) {
                t1 = Time.getTick() - t1;
                FWLog.instance.debug(0, NLS.fmt("[Bundles] Getting entry from archive: {0} from {1} for {2}", name, mbsname,
                        Long.toString(t1)), null);
            }
        }
    }

    /**
     * Set when the instance is created; no method in this class changes it afterwards.
     */
    public long getLastModified() {
        return lastModified;
    }

    /**
     * Entry search is not supported here: every path, pattern and recursion flag gives null.
     */
    public Enumeration findEntries(String path, String filePattern,
                                   boolean recursive) {
        return null;
    }

    /**
     * The locale is ignored, so the localized and the raw headers are the same table.
     */
    public Dictionary getHeaders(String locale) {
        return getHeaders();
    }

    public String toSring() {
        return "bundle 0";
    }

    public BundleContext getBundleContext() {
        Thread h = PrivThManagerImpl.threads == null ?
                null : PrivThManagerImpl.markCurrent0();
        try {
            if (Framework.useSecurity) {
                Framework.security.checkAdminPermission(this, "context");
            }
            // The context is handed out only when rstate has neither the INSTALLED nor the
            // RESOLVED bit set. For example, STARTING (8) or ACTIVE (32) gives nullCtx, while
            // RESOLVED (4) gives null.
            return (rstate & (INSTALLED | RESOLVED)) != 0 ?
                    null : BundleContextImpl.nullCtx;
        } finally {
            if (h != null) {
                PrivThManagerImpl.unmark0(h);
            }
        }
    }

    /**
     * Adapts the system bundle to its start level, revision, revisions, wiring, the framework wiring
     * or the framework start level; any other type gives null.
     */
    public <A> A adapt(Class<A> type) {
        // With security on, the caller needs AdaptPermission for the requested type name on this
        // bundle before any object is built.
        if (Framework.useSecurity) {
            Framework.security.checkPermission(new AdaptPermission(type.getName(), this, AdaptPermission.ADAPT), null);
        }
        Object res = null;
        // The start level, revisions, framework wiring and framework start level adapters are new
        // objects on every call, so callers should not expect identity between calls.
        if (type == BundleStartLevel.class) {
            res = new BundleStartLevelImpl(this);
        } else if (type == BundleRevisions.class) {
            res = new BundleRevisionCollection(this);
        } else if (type == BundleRevision.class || type == BundleWiring.class) {
            // BundleRevision returns the system bundle loader itself; BundleWiring asks that
            // loader for its wiring when it is a BundleRevision.
            Object rev = BundleLoader.SYS_BUNDLE_LOADER;
            res = type == BundleWiring.class && rev instanceof BundleRevision ? ((BundleRevision) rev).getWiring() : rev;
        } else if (type == FrameworkWiring.class) {
            res = new FrameworkWiringImpl();
        } else if (type == FrameworkStartLevel.class) {
            res = new FrameworkStartLevelImpl();
        }
        // isInstance filters the result: unsupported types leave res null and give null. A result
        // of the wrong type, such as a loader that is not a BundleWiring, also gives null instead
        // of a ClassCastException.
        return type.isInstance(res) ? type.cast(res) : null;
    }

    /** The file in the system bundle's data area (empty name: the area itself). */
    public File getDataFile(String filename) {
        if (Framework.useSecurity) {
            Framework.security.checkAdminPermission(this, "context");
        }
        // Delegates to nullCtx after the context admin permission check, so the system bundle and
        // its context resolve the same data area.
        return BundleContextImpl.nullCtx.getDataFile(filename);
    }

    /** Orders bundles by id. */
    public int compareTo(Bundle other) {
        // Long.compare avoids the overflow that subtracting ids could cause; since this bundle's
        // id is 0, any bundle with a positive id compares greater.
        return Long.compare(getBundleId(), other.getBundleId());
    }

    /** Cached BundleContext class used to look up the TM constructor. */
	static Class bundleContextClass;


    static Class classOf(String className) {
        try {
            // Turns a missing class into NoClassDefFoundError, an unchecked error, so the lookup
            // can sit inside the conditional expression in init. There, the Throwable handler
            // catches the error and logs it.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }



}
