package com.zalnoren.mbs.impl.framework;
import com.zalnoren.mbs.impl.framework.module.resman.ResManAccess;
import com.zalnoren.mbs.services.transaction.TransactionContext;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;

/**
 *
 * Implementation of the Bundle interface.
 *
 */
public final class BundleImpl implements Bundle {
    protected long bid;

    /**
     * BundleLoader of this Bundle.
     */
    BundleLoader loader;

    /**
     * BundleContext assoc. w/ this Bundle.
     */
    protected BundleContextImpl bundleCtx;

    /**
     * Set when a start with lazy fallback activation policy has failed.
     */
    protected boolean failedActivation;

    /**
     * Bundle's current state.
     */
    int state;

    /**
     * Bundle's logical extended state.
     */
    protected int rstate;

    /**
     * Bundle's persistent extended full state. Possible values:
     * <ul>
     * <li>0 - permanently stopped, no AutoStart (default value)
     * <li>1 - permanently active
     * <li>2 - permanently lazy-active
     * </ul>
     */
    int autostart = 0;

    /**
     * Default timeout period for Bundle start/stop.
     */
    protected long timeout = general_timeout;

    /**
     * Lazy service filters of the bundle
     */
    Vector lazyFilters;

    /**
     * Lazy MF filters of the bundle
     */
    Vector lazyMfFilters;

    /**
     * Root of the LDAPSearch tree containing all MF filters of the bundle
     * for matching lazy availability
     */
    LDAPSearch lazyMfRoot;

    /**
     * Root of the LDAPSearch tree containing all lazy filters of the bundle
     * for matching lazy availability
     */
    LDAPSearch lazyServiceRoot;


    /**
     * Lazy activation state. start0 considers a lazy start only at 1. 2 means activation in
     * progress and 3 means lazily activated. finishStart keeps 4 and resets other non-zero values
     * to 1.
     */
    int lazyState = 0;

    /**
     * Lazy activation filters (services and MF)
     */
    protected String lazyFilter = null;
    protected String lazyMfFilter = null;

    /**
     * If false, the bundle cannot be resolved.
     */
    boolean resolvable = true;

    /**
     * Non-zero value prevents bundle start operations.
     */
    protected int blocked = 0;

    /**
     * Set after a timeout in any operation
     */
    boolean timedout = false;



    /**
     * Operation counter; changed to cancel a pending start/stop
     */
    int actual = 0;

    /**
     * Set when a waiting start/stop operation has been notified
     */
    protected boolean notified = true;

    /**
     * Lock and wait monitor for state, rstate, notified and actual. Waiters rely on notified being
     * set before notifyAll.
     */
    Object synch = new Object();

    /**
     * Holds the locks of threads delivering the start events, so that
     * the events are delivered in order.
     */
    private java.util.Vector eventMonitors = new java.util.Vector();

    /**
     * ID of the pending RESOLVED event, -1 if none
     */
    int resolvedEventID;

    boolean isFakeBundle = false;

    /**
     * Extension bundle's flag, set to TRUE when an installed extension bundle
     * has been updated with a new revision. Such bundle cannot be resolved.
     */
    boolean exExt = false;

    /**
     * Start level of the bundle
     */
    int level = -1;

    static ResManAccess resman;
    static Object sysContext;

    // Extended Transactions support
    TransactionContext trCtx;
    /**
     * Bit 0x02 marks a start pending in the transaction. start0 tests 0x03 for resolving or
     * installing.
     */
    int trActions = 0;

    /**
     * Cleared by a forced stop in stop0.
     */
    boolean inUninstall = false;

    /**
     * Persistent cache for bundles's location
     */
    String location0 = null;
    /**
     * Activation Policy support
     */
    boolean activationPolicyHeader = false;

    /**
     * Thread running the activator. It is set only with an activation-policy header and cleared by
     * finishStart.
     */
    Thread starter = null;

    /**
     * Starts this Bundle according to the given activation policy.
     * @exception IllegalStateException if the Bundle is uninstalled or
     * processed by another transaction
     * @exception BundleException thrown if the Bundle cannot be resolved
     * or started; also if start() is invoked for a fragment bundle
     */
    protected void start0(boolean invokedByStartLevel, boolean setPersistent, boolean checkPersistent, int activationPolicy)
            throws BundleException {
        // Snapshot of the operation counter. A forced stop changes actual, and the later checks
        // compare against this value.
        int previous = actual;
        long startup = 0L;
        int result = 0;
        try {
            // measure start
            if (FWLog.measurements || FWLog.intermediate_measurements || FWLog.bundles) {
                startup = Time.getTick();
                enterStartMethod();
                FWLog.instance.measure(NLS.fmt("[Bundles] [BEGIN - start bundle] Starting bundle: {0} in {1}",
                        getLocation0(), Thread.currentThread()),true);
            }
            boolean highSL = false;
            boolean startLazy = false;
            int oldAutostart = 0;
            // Keeps the caller's flag. setPersistent is cleared in the INSTALLED branch so the
            // state is not stored twice, while the start-level check and the private start0 still
            // need the original value.
            boolean setPersistent_tmp = setPersistent;
            // Lock order is the bundle list first, then synch. level and autostart are read and
            // changed under both locks.
            synchronized (Framework.bundles.bundles) {
                synchronized (synch) {
                    highSL = level > Framework.currentLevel;
                    oldAutostart = autostart;
                    // Policy 0 is eager and 1 is lazy, each recording autostart when persistent.
                    // Policy 2 is lazy only if autostart is already 2. Any other value, such as 3,
                    // changes neither.
                    switch (activationPolicy) {
                    case 0:
                        if (setPersistent) {
                            autostart = 1;
                        }
                        break;
                    case 1:
                        startLazy = true;
                        if (setPersistent) {
                            autostart = 2;
                        }
                        break;
                    case 2:
                        startLazy = autostart == 2;
                        break;
                    }
                }
            }
            synchronized (synch) {
                // check Tr support
                if (trCtx != null) {
                    TransactionContext currentTr = Framework.itm.getTransaction();
                    if (currentTr != trCtx) {
                        throw new IllegalStateException(NLS.fmt(
                             "Can't start {0} : Processed by a transaction", this));
                    }
                    // Mask 0x03 covers the resolving and installing bits and 0x02 itself, so a
                    // repeated start in the same transaction also returns here. The start is only
                    // marked, not run.
                    if ((trActions & 0x03) != 0) { // we are resolving or installing in Tr
                        trActions |= 0x02;
                        return;
                    }
                    // A null result from join leaves trActions unmarked.
                    if (Framework.bundles.join(this, currentTr) == null) {
                        return;
                    }
                    trActions |= 0x02;
                    return;
                }

                // A transaction already owns this bundle, so it is bound here and only a pending
                // start (0x02) is recorded.
                TransactionContext currentTr = Framework.bundles.getTransaction(this);
                if (currentTr != null) { // a transaction for this bundle
                    trCtx = currentTr;
                    trActions = 0x02;
                    return;
                }
                switch (rstate) {
                case 1:
                    throw new IllegalStateException(NLS.fmt(
                            "Bundle with id {0} is in {1} state!", Long.toString(bid), formatBundleState(this)));
                case 2:
                    if (checkPersistent && autostart == 0) {
                        return;
                    }
                    if (setPersistent) {
                        setPersistentState();
                    }
                    // Persistence happens once here. Clearing both flags turns the same checks in
                    // the fall-through case 4 into no-ops.
                    setPersistent = checkPersistent = false;
                    if (isFakeBundle) {
                        throw new BundleException(NLS.fmt("Can't Start {0} : media removed, or CRC check failed!", this),
                                BundleException.STATECHANGE_ERROR);
                    }
                    if (exExt) {
                        throw new BundleException(NLS.fmt(
                                "Can't resolve {0} : Updated extension bundle!", this), BundleException.RESOLVE_ERROR);
                    }
                    if (!resolvable) {
                        throw new BundleException(NLS.fmt(
                                "Can't resolve {0} : Unresolvable flag raised!", this),
                                BundleException.RESOLVE_ERROR);
                    }
                    // no break here!
                case 4:
                    if (checkPersistent && autostart == 0) {
                        return;
                    }
                    if (setPersistent) {
                        setPersistentState();
                    }
                    if (loader.fragmentHost != null) {
                        if (invokedByStartLevel) { // silently return
                            return;
                        }
                        throw new BundleException(NLS.fmt(
                                "The fragment {0} cannot be started", this),
                                BundleException.INVALID_OPERATION);
                    }
                    // A blocked bundle keeps result 0, so the call waits below and then goes back
                    // through start.
                    if (blocked != 0) {
                        break;
                    }
                    // The bundle's start level is above the framework's. A start-level or
                    // persistent start only records autostart and returns, while a plain transient
                    // start fails.
                    if (highSL) {
                        if (invokedByStartLevel || setPersistent_tmp) {
                            return;
                        }
                        throw new BundleException(NLS.fmt(
                                "The start level of {0}({1}) is higher than the framework level ({2})!",
                                this,
                                Integer.toString(level),
                                Integer.toString(Framework.currentLevel)
                            ), BundleException.INVALID_OPERATION);
                    }
                    // 1 - resolve and start, 2 - start, 3 - lazy start, 4 - resolve and lazy start
                    result = (lazyState != 1 || !startLazy || !checkLazyMf() || !checkLazySerices()) ? (rstate == 4 ? 2
                            : 1)
                            : (rstate == 4 ? 3 : 4);
                    rstate = 64; // start in progress
                    break;
                case 8:
                    if (setPersistent) {
                        setPersistentState();
                    }
                    if (invokedByStartLevel) { // silently return
                        return;
                    }
                    // no break here !
                default:

                    // A lazy request on a bundle that is already STARTING is ignored.
                    if (startLazy && rstate == 8) {
                        return;
                    }

                    // An eager start arriving while lazy activation runs becomes a full start with
                    // result 2. The lazy filters are dropped and lazyState goes back to 1, which
                    // makes start0Lazy return early.
                    if (lazyState == 2) { // if an activation is in progress
                        rstate = 64;
                        lazyState = 1;
                        result = 2;
                        removeServiceFilters();
                        removeMfFilters();
                    }
                    break;
                case 32:
                    if (!startLazy && lazyState == 3) {
                        // lazily activated, now started eagerly
                        result = 2;
                        rstate = 64;
                        removeServiceFilters();
                        removeMfFilters();
                        if (setPersistent) {
                            setPersistentState();
                        }
                        break;
                    }
                    // Already active and not a lazy-to-eager switch. The autostart change made
                    // above is undone, so nothing new is recorded.
                    autostart = oldAutostart;
                    return;
                case 128:
                    // A lazy-fallback start (policy 3) that failed before stays lazy on retry.
                    if (failedActivation && activationPolicy == 3) {
                        startLazy = true;
                    }
                    if (setPersistent) {
                        setPersistentState();
                    }
                    if (startLazy) {
                        return;
                    }
                    // If the bundle is blocked, result stays 0 and the thread waits below.
                    if (blocked == 0) {
                        result = 2;
                        rstate = 64;
                    }
                    break;
                }
                if (result == 0) {
                    notified = false;
                    try { // wait for previous operation on this bundle to finish
                        // The wait is unbounded when bit 0x40 (64, start in progress) is set,
                        // otherwise bounded by timeout. The notified flag, not the wake-up itself,
                        // tells a real notify from a timeout or a spurious wake-up.
                        synch.wait((rstate & 0x40) != 0 ? 0L : timeout);
                    } catch (Exception exc) {
                        if (FWLog.LVL >= 1) {
                            FWLog.instance.error(0L, "Error while waiting!", exc);
                        }
                        throw new BundleException(exc.toString(), BundleException.UNSPECIFIED, exc);
                    }
                    if (!notified) {
                        throw new BundleException(NLS.fmt("Timed out while starting bundle {0}", this),
                                BundleException.STATECHANGE_ERROR);
                    }
                }
            }
            // Runs outside synch, so resolving, events and the activator do not hold the bundle
            // lock.
            start0(result, invokedByStartLevel, setPersistent_tmp, checkPersistent, startLazy, previous);
        } catch (BundleException e) {
            // Remembered for the policy-3 retry in the 128 branch.
            if (activationPolicy == 3) {
                failedActivation = true;
            }
            throw e;
        } finally {
            // measure lazy start
            if (FWLog.measurements || FWLog.intermediate_measurements || FWLog.bundles) {
                startup = Time.getTick() - startup;
                if (leaveStartMethod()) {
                    BundlesManager.bundleTotalStartTime += startup;
                }
                // Only result 2 is logged as an eager start. Every other result, including
                // resolve-and-start, is logged under the lazy message.
                if (result == 2) {
                    FWLog.instance.measure(NLS.fmt("[Bundles] (++)(!) [END - start bundle] Starting bundle: {0} in {1} took {2}",
                            getLocation0(), Thread.currentThread(), Long.toString(startup)), true);
                } else {
                    FWLog.instance.measure(NLS.fmt("[Bundles] (++)(!) [END - lazy start bundle] Lazy starting bundle: {0} in {1} took {2}",
                            getLocation0(), Thread.currentThread(), Long.toString(startup)), true);
                }
            }
        }
    }

    /**
     * This method is separated from start0() in order to process
     * the startup work flow outside of the synchronized block.
     */
    private void start0(int result, boolean invokedByStartLevel, boolean setPersistent, boolean checkPersistent, boolean startLazy, int previous)
            throws BundleException {
        boolean lazyStart = false;
        switch (result) {
        case 0:
            start(invokedByStartLevel, setPersistent, checkPersistent, startLazy ? 1 : 0);
            break;
        // Falls into case 1 to resolve, then leaves through start0Lazy instead of the eager path.
        case 4:
            lazyStart = true; // no break!
        case 1: // resolve
            {
                String pkg = null;
                try {
                    // A non-null return is the reason the bundle did not resolve.
                    pkg = tryToResolve(getHeaders0(true), false, true);
                } catch (Throwable exc) {
                    if (FWLog.LVL >= 1) {
                        FWLog.instance.error(0L, "Error occurred while trying to resolve bundle!", exc);
                    }
                    notify0();
                    // SecurityException passes through unwrapped. Other failures that are not
                    // BundleException become RESOLVE_ERROR.
                    if (exc instanceof SecurityException) {
                        throw (SecurityException) exc;
                    }
                    throw (exc instanceof BundleException ? (BundleException) exc : new BundleException(exc.toString(), BundleException.RESOLVE_ERROR, exc));
                }
                if (pkg != null) { // exit here
                    notify0();
                    // LOCKED is compared by identity, so only that exact string instance gives the
                    // busy message.
                    BundleException exc = new BundleException(pkg == PackagesManager.LOCKED ? NLS.fmt("Can't resolve {0} at the moment. Framework is busy.", this)
                            : NLS.fmt("Can't resolve {0} : {1}", this, pkg),
                            BundleException.RESOLVE_ERROR);
                    if (FWLog.LVL >= 1) {
                        FWLog.instance.error(0L, "Error occurred while trying to resolve bundle!", exc);
                    }
                    throw exc;
                }
                if (lazyStart) {
                    start0Lazy(previous);
                    return;
                }
            }
            // no break!
        case 2:
            {
                int rstateX = state;
                notify0();
                int resEID = resolvedEventID;
                // -1 means no pending RESOLVED event, so one is fired directly. Otherwise the
                // queued event with that id is sent.
                if (resEID == -1) {
                    Framework.events.bundleChanged(new BundleEvent(BundleEvent.RESOLVED, this), null);
                } else {
                    Framework.packages.sendResolvedEvents(resEID, resEID + 1);
                }
                boolean restart = false;
                synchronized (synch) {
                    // rstateX is the public state read before notify0. If rstate no longer equals
                    // it, another operation changed the bundle meanwhile, and the start begins
                    // again through start.
                    if (rstate != rstateX) {
                        restart = true;
                    } else {
                        rstate = 64;
                    }
                }
                if (restart) {
                    start(invokedByStartLevel, setPersistent, checkPersistent, startLazy ? 1 : 0);
                } else {
                    state = 8;
                    boolean realStart = true;
                    // With an activation-policy header and a lazy request, no activator runs.
                    // rstate 128 marks the bundle as waiting for lazy activation, and waiters are
                    // woken with state STARTING.
                    if (activationPolicyHeader && startLazy) {
                        synchronized (synch) {
                            rstate = 128;
                            if (!notified) {
                                notified = true;
                                synch.notifyAll();
                            }
                            realStart = false;
                        }
                    } else {
                        synchronized (synch) {
                            // rstate becomes STARTING (8). starter records the thread that runs
                            // the activator, and finishStart clears it.
                            rstate = state;
                            if (activationPolicyHeader) {
                                this.starter = Thread.currentThread();
                            }
                            if (!notified) {
                                notified = true;
                                synch.notifyAll();
                            }
                        }
                    }
                    if (activationPolicyHeader && startLazy) {
                        Framework.events.bundleChanged(new BundleEvent(BundleEvent.LAZY_ACTIVATION, this), null);
                    }
                    if (realStart) {
                        Framework.events.bundleChanged(new BundleEvent(BundleEvent.STARTING, this), null);
                        simpleStart(previous);
                    }
                }
                break;
            }
        case 3:
            start0Lazy(previous);
            break;
        default:
            break;
        }
    }

    /**
     * True keeps lazy start possible. False means an MF filter already matches, so the filters are
     * removed and the bundle starts eagerly. The filter text is parsed again on every call, and a
     * syntax error is logged before the filters are removed.
     */
    boolean checkLazyMf() {
        if (lazyMfFilter != null) {
            try {
                // parse MF filters
                lazyMfFilters = new Vector(5);
                lazyMfRoot = LDAPSearch.createFilter(lazyMfFilter, false, false, this);
            } catch (InvalidSyntaxException e) {
                if (FWLog.LVL >= 2) {
                    FWLog.instance.warning(0L, NLS.fmt(
                            "Invalid lazy filter of bundle {0}", getLocation0()), e);
                }
                removeMfFilters();
            }
        }
        if (lazyMfRoot == null) {
            // no MF matching
            return true;
        }
        if (Framework.bundles.matchLazy(this)) {
            removeMfFilters();
            return false;
        }
        return true;
    }

    /**
     * Same contract as checkLazyMf, for service filters.
     */
    boolean checkLazySerices() {
        if (lazyFilter != null) {
            try {
                // parse service filters
                lazyFilters = new Vector(5);
                lazyServiceRoot = LDAPSearch.createFilter(lazyFilter, false, true, this);
            } catch (InvalidSyntaxException e) {
                if (FWLog.LVL >= 2) {
                    FWLog.instance.warning(0L, NLS.fmt(
                            "Invalid lazy filter of bundle {0}", getLocation0()), e);
                }
                removeServiceFilters();
            }
        }
        if (lazyServiceRoot == null) {
            // no service filters
            return true;
        }
        if (lazyServiceRoot.checkMatched()) {
            removeServiceFilters();
            return false;
        }
        return true;
    }

    /**
     * Lazy activation. state is STARTING and lazyState is 2 while lazy services are processed and
     * events fired. REGISTERED events go out after STARTING, and only for registrations that still
     * have a reference.
     */
    void start0Lazy(int previous) {
        state = 8;
        lazyState = 2;

        Vector services = processLazyServices();

        int resEID = resolvedEventID;

        notify0();

        if (resEID == -1) {
            Framework.events.bundleChanged(new BundleEvent(BundleEvent.RESOLVED, this), null);
        } else {
            Framework.packages.sendResolvedEvents(resEID, resEID + 1);
        }

        Framework.events.bundleChanged(new BundleEvent(BundleEvent.STARTING, this), null);

        if (services != null) {
            for (int i = 0; i < services.size(); i++) {
                ServiceRegistrationImpl reg = (ServiceRegistrationImpl)services.elementAt(i);
                ServiceReferenceImpl sRef;

                if ((sRef = reg.sRef) != null) {
                    Framework.events.
                        serviceChanged(new ServiceEvent(ServiceEvent.REGISTERED, sRef), reg, true, null);
                }
            }
        } // if

        // check if bundle activity changed in the meantime
        synchronized (synch) {
            // Returns without STARTED when the bundle timed out, when lazyState was moved off 2
            // (for example by an eager start in start0), or when a forced stop bumped actual.
            if (timedout || lazyState != 2 || previous != actual) {
               return;
            }
            lazyState = 3;
            state = 32;
            rstate = 32;

            if (!notified) {
                notified = true;
                synch.notifyAll();
            }
        }

        Framework.events.bundleChanged(new BundleEvent(BundleEvent.STARTED, this), null);
    }

    /**
     * finishStart always runs, with the thrown error or null. BundleException and Error pass
     * through unwrapped, and anything else becomes ACTIVATOR_ERROR.
     */
    private void simpleStart(int previous) throws BundleException {
        if (FWLog.classProvider || FWLog.measurements) {
            DefaultClassProvider.initLoaders();
        }
        Throwable bExc = null;
        try {
            startIt(previous);
        } catch (Throwable exc) {
            bExc = exc;
            if (exc instanceof BundleException) {
              throw (BundleException)exc;
            }
            if (exc instanceof Error) {
              throw (Error)exc;
            }
            throw new BundleException(exc.toString(), BundleException.ACTIVATOR_ERROR, exc);
        } finally {
            finishStart(bExc, previous);
            if (FWLog.classProvider || FWLog.measurements) {
                DefaultClassProvider.printLoaders(true);
            }
        }
    }

    /**
     * This method is for checking whether there are any fake
     * service registrations left from this bundle after
     * all possible lazy matches.
     */
    private void checkFakeServices() {
        Vector regServices = this.bundleCtx.regServices;
        Vector fakes = null;
        int i;

        // Registrations are collected under the regServices lock and unregistered after it is
        // released.
        synchronized (regServices) {
            for (i = 0; i < regServices.size(); i++) {
                ServiceRegistrationImpl service = (ServiceRegistrationImpl)regServices.elementAt(i);
                // A lazy registration whose service object is still null after matching counts as
                // fake and is unregistered.
                if (service.lazy && service.s == null) {
                    if (fakes == null) {
                        fakes = new Vector(2, 2);
                    }
                    fakes.addElement(service);
                } // if
            } // for
        } // synchronized


        if (fakes != null) {
            Long bid = new Long(this.bid);

            BundleContextImpl bundleCtx = this.bundleCtx;

            for (i = 0; i < fakes.size(); i++) {
                ServiceRegistrationImpl fake = (ServiceRegistrationImpl)fakes.elementAt(i);

                if (FWLog.LVL >= 2) {
                    Long id = new Long(fake.sid);
                    for (int j = 0; j < fake.classes.length; j++) {
                        FWLog.instance.warning(0L,
                                NLS.fmt("Fake service left after matching: {0} {1}, provided by bundle with id {2}. It will be unregistered by the Framework.",
                                        id, fake.classes[j], bid), null);
                    } // for
                } // if
                try {
                    fake.unregister0(true, bundleCtx);
                } catch (IllegalStateException ise) {
                    // fall back to a direct cleanup
                    if (FWLog.LVL >= 4) {
                        FWLog.instance.debug(0L,
                            NLS.fmt("IllegalStateException while unregistering service! {0}", ise), null);
                    }
                    // If unregistering fails with IllegalStateException, the registration is
                    // cleaned up directly.
                    fake.cleanup(false, true, 0L, bundleCtx);
                }
            } // for
        }
    }

    private void finishStart(Throwable exc, int previous) throws BundleException {
        starter = null;
        Object foreignLock = null;
        Object myLock = new Object();

        checkFakeServices();

        // Read before the lock. lazyState 3 means start0Lazy already fired STARTED for this
        // activation, so an eager start that follows must not fire it again.
        boolean event = this.lazyState != 3;

        synchronized (this.synch) {
            // previous is the value of actual read when this start began. A forced stop increments
            // actual, so a mismatch here, or timedout, means the start was undone. With no
            // activator error this throws. With one, the undo is reported as a FrameworkEvent and
            // simpleStart rethrows the original error.
            if (this.timedout || previous != actual) { // check if undone
                // finishStart throws only when exc is null, so it never replaces the activator's
                // exception in simpleStart's finally.
                if (exc == null) {
                    throw new BundleException(timedout ? "Uninstalled while starting" : "Killed while starting", BundleException.STATECHANGE_ERROR);
                }
                Framework.events.frameworkEvent(
                        new FrameworkEvent(FrameworkEvent.ERROR, BundleImpl.this, new BundleException(timedout ? "Uninstalled while starting" : "Killed while starting", BundleException.STATECHANGE_ERROR)));
                return;
            }
            // lazyState 4 is kept. Any other non-zero value goes back to 1, so the bundle can be
            // lazily activated again.
            if (this.lazyState != 4) {
                this.lazyState = (this.lazyState > 0 ? 1 : 0);
            }
            // Ends as RESOLVED (4) on failure and ACTIVE (32) on success.
            this.state = this.rstate = (exc != null ? 4 : 32);
            if (!this.notified) {
                this.notified = true;
                this.synch.notifyAll();
            }
            if (!event) {
                return;
            }
            if (eventMonitors.isEmpty()) {
                foreignLock = null;
            } else {
                foreignLock = this.eventMonitors.lastElement();
            }
            this.eventMonitors.addElement(myLock);
        }
        // wait for the previous event delivery to finish
        if (foreignLock != null && this.eventMonitors.contains(foreignLock)) {
            synchronized (foreignLock) {
                if (this.eventMonitors.contains(foreignLock)) {
                    try {
                        foreignLock.wait(timeout);
                    } catch (Throwable th) {
                    }
                }
            }
        }
        if (exc == null) { // no error
            Framework.events.bundleChanged(new BundleEvent(BundleEvent.STARTED, BundleImpl.this), null);
        } else { // error
            // A failed start is reported as STOPPING followed by STOPPED.
            Framework.events.bundleChanged(new BundleEvent(BundleEvent.STOPPING, BundleImpl.this), null);
            Framework.events.bundleChanged(new BundleEvent(BundleEvent.STOPPED, BundleImpl.this), null);
        }
        synchronized (myLock) {
            this.eventMonitors.remove(myLock);
            myLock.notifyAll();
        }
    }

    /**
     * Stops this Bundle.
     *
     * @exception IllegalStateException if the Bundle is uninstalled
     * @exception BundleException thrown if the Bundle cannot be stopped;
     * also if stop() is invoked for a fragment bundle
     */
    public void stop() throws BundleException {
        stop(0);
    }

    /**
     * Stops this Bundle with the given options.
     *
     * @exception IllegalStateException if the Bundle is uninstalled
     * @exception BundleException thrown if the Bundle cannot be stopped;
     * also if stop() is invoked for a fragment bundle
     */
    public void stop(int options) throws BundleException {
        boolean forceResolve = false;
        // The stop runs in the system context. In the finally block, the caller's context is
        // restored only when it differs from that context.
        Object ctx = Framework.resmanEnabled ? resman.switchToContext(sysContext) : null;
        try {
            if (Framework.useSecurity) {
                Framework.security.checkAdminPermission(this, "execute");
            }
            if (Framework.resmanEnabled) {
                // Bit 0x40000000 is honoured only with resman enabled. It becomes ignoreState,
                // which lets stop0 force the stop after a timeout.
                forceResolve = (options & 0x40000000) != 0;
            }
            // The stop is persistent unless STOP_TRANSIENT is set.
            stop(false, (options & STOP_TRANSIENT) == 0, forceResolve);
        } finally {
            // back to previous context, if different than SysBundle one
            if (ctx != null && ctx != sysContext) {
                resman.switchToContext(ctx);
            }
        }
    }

    protected int stop(boolean fromPM, boolean setPersistent, boolean ignoreState) throws BundleException {
        // The current thread is marked here and unmarked in finally, on both the direct and the
        // privileged path.
        Thread current = PrivThManagerImpl.markCurrent0();
        int intValue;
        try {
            if (!Framework.useDoPrivileged) {
                return stop0(fromPM, setPersistent, ignoreState);
            }
            try {
                intValue = ((Integer) (Framework.security.doPrivileged(115, this, (fromPM ? Boolean.TRUE : Boolean.FALSE),
                        (setPersistent ? Boolean.TRUE : Boolean.FALSE), (ignoreState ? Boolean.TRUE : Boolean.FALSE),
                        null, null))).intValue();
            } catch (Exception e) {
                // IllegalStateException and BundleException keep their type, and anything else is
                // wrapped.
                if (e instanceof IllegalStateException) {
                    throw (IllegalStateException) e;
                }
                if (e instanceof BundleException) {
                    throw (BundleException) e;
                }
                throw new BundleException(NLS.fmt("Error while stopping bundle {0}", location0), e);
            }
        } finally {
            if (current != null) {
                PrivThManagerImpl.unmark0(current);
            }
        }
        return intValue;
    }

    protected int stop0(boolean fromPM, boolean setPersistent, boolean ignoreState) throws BundleException {
        int previous = actual;
        long startup = 0L;
        if (FWLog.LVL >= 4 && FWLog.bundles) {
            startup = Time.getTick();
            FWLog.instance.debug(0L, NLS.fmt("[Bundles] [BEGIN] Stopping bundle: {0} in {1}", getLocation0(), Thread.currentThread()), null);
        }
        byte result = 0;
        boolean invokeStop = true;
        synchronized (this.synch) {
            switch (this.rstate) {
            case 1:
                throw new IllegalStateException(NLS.fmt(
                        "Bundle with id {0} is in {1} state!", Long.toString(bid), formatBundleState(this)));
            case 2:
                if (loader.fragmentHost != null) {
                    throw new BundleException(NLS.fmt(
                            "The fragment {0} cannot be stopped", this),
                            BundleException.INVALID_OPERATION);
                }
                if (setPersistent && autostart > 0) { // reset persistent state
                    autostart = 0;
                    setPersistentState();
                }
                return 0;
            case 4:
                if (loader.fragmentHost != null) {
                    throw new BundleException(NLS.fmt(
                            "The fragment {0} cannot be stopped", this),
                            BundleException.INVALID_OPERATION);
                }
                if (setPersistent && autostart > 0) { // reset persistent state
                    autostart = 0;
                    setPersistentState();
                }
                // A RESOLVED bundle goes back to INSTALLED only when the system bundle is STOPPING
                // (16) or fromPM is set.
                if (Framework.systemBundle.state == 16 || fromPM) {
                    this.state = 2;
                    this.rstate = 2;
                }
                return 0;
            case 32:
                if (setPersistent && autostart > 0) { // reset persistent state
                    autostart = 0;
                    setPersistentState();
                }
                // An active bundle is marked STOPPING, and result 2 fires STOPPING before the
                // activator stop.
                rstate = 16;
                state = 16;
                result = 2;
                break;
            // The bundle is waiting for lazy activation, so no activator ran. STOPPING and STOPPED
            // are fired directly and 1 is returned. fromPM drops it to INSTALLED, otherwise it
            // goes to RESOLVED.
            case 128:
                if (setPersistent && autostart > 0) { // reset persistent state
                    autostart = 0;
                    setPersistentState();
                }
                state = rstate = fromPM ? 2 : 4;
                result = 4;
                break;
            default:
                if (setPersistent && autostart > 0) {
                    // reset persistent state
                    autostart = 0;
                    setPersistentState();
                }
                // Busy states (STARTING, STOPPING, 64) wait as in start0. On timeout the stop
                // fails unless ignoreState is set.
                this.notified = false;
                try {
                    // wait for previous operation on this bundle to finish
                    synch.wait((rstate & 0x40) != 0 ? 0L : timeout);
                } catch (Exception exc) {
                    if (FWLog.LVL >= 1) {
                        FWLog.instance.error(0L, "Error while waiting!", exc);
                    }
                    throw new BundleException(exc.toString(), BundleException.UNSPECIFIED, exc);
                }

                if (!this.notified) {
                    if (ignoreState) {
                        if (previous == actual) { // haven't yet been reset
                            // Forced stop after a timeout. Bumping actual cancels the pending
                            // start, whose finishStart and start0Lazy compare against it. previous
                            // takes the new value so this stop's own checks still match. The
                            // equality check keeps a second forced stop from bumping it again.
                            previous = ++actual; // force reset
                            if (this.inUninstall) {
                                this.inUninstall = false;
                            }
                        }
                        // This is an assignment, not a comparison. The bundle is moved to STOPPING
                        // and the activator stop is run only if bit 0x10 is not already set in
                        // rstate.
                        if (invokeStop = (rstate & 0x10) == 0) {
                            this.state = 16;
                            this.rstate = 16;
                        }
                        result = 2;
                    } else {
                        throw new BundleException(
                            NLS.fmt(
                                "Timed out while stopping bundle {0}",
                                this
                            ),
                            BundleException.STATECHANGE_ERROR
                        );
                    }
                }
                break;
            }
        }
        if (result == 4) { // lazy bundle, nothing to stop
            Framework.events.bundleChanged(new BundleEvent(BundleEvent.STOPPING, this), null);
            Framework.events.bundleChanged(new BundleEvent(BundleEvent.STOPPED, this), null);
            return 1;
        }
        // STOPPING goes out only for result 2, and only if this call moved the bundle to STOPPING.
        if ((result == 2) && invokeStop) {
            Framework.events.bundleChanged(new BundleEvent(BundleEvent.STOPPING, this), null);
        }
        int stopped = stop0(result, fromPM, setPersistent, ignoreState, invokeStop, previous);
        if (FWLog.LVL >= 4 && FWLog.bundles) {
            startup = Time.getTick() - startup;
            FWLog.instance.debug(0L, NLS.fmt("[Bundles] [END] Stopping bundle: {0} took {1}", getLocation0(), Long.toString(startup)), null);
        }
        return stopped;
    }
} // class
