/*
 * Runs the framework's event thread. It takes items off a shared queue and either delivers
 * framework and bundle events to the registered listeners, or carries out internal request
 * entries: listener add and remove, system bundle stop and update, package refresh, start level
 * changes, timed callbacks, lazy bundle starts and storage saves. The cursors bInd and fInd,
 * together with the bad and time fields, let checkTime report a listener that runs too long.
 * newEventDispatcher then marks this thread stopped and builds a replacement through the copy
 * constructor, which shares the listener lists and timed entries, skips or drops the hung listener
 * and re-queues the interrupted event. Bits of the inherited state field coordinate run, pause,
 * resume and stopED through the queue's monitor, and processFinalEvents drains what is left at
 * shutdown.
 */
package com.zalnoren.mbs.impl.framework;

import com.zalnoren.mbs.framework.event.EventThread;
import com.zalnoren.mbs.framework.event.Queue;
import com.zalnoren.mbs.framework.event.SystemListener;
import com.zalnoren.mbs.impl.framework.module.resman.ResManAccess;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;

import java.util.Collection;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceEvent;

/**
 * The dispatcher in use is held in EventsManager.disp, which newEventDispatcher swaps for a
 * replacement instance.
 */
final class EventDispatcher extends EventThread {


    /**
     * Both vectors hold EventEntry objects whose listener field is the actual listener. They are
     * shared by reference with any replacement dispatcher and are edited by processEvent0 while
     * holding SYNCH.
     */
    protected Vector bundleListeners, frameworkListeners;
    /**
     * Index of the next listener to call for the event in progress. It is incremented before the
     * call, so index minus one names the listener that is running, which the copy constructor
     * relies on. It goes back to 0 once every listener has been visited.
     */
    protected int bInd, fInd;

    /**
     * Number of ticks a listener or internal task may run before checkTime reports it as hung. It
     * is read once, when the class loads.
     */
    protected static long timeout = BundleImpl.general_timeout;

    /**
     * Queue handed to every dispatcher built by the default constructor. Its monitor guards
     * listener list edits, the cursors and EventsManager.storageEventMask. It is created in the
     * static initializer.
     */
    protected static Queue SYNCH;
    /**
     * Set by run when the thread begins, so checkTime counts a dead thread as timed out only after
     * it has really started.
     */
    boolean started = false;

    public EventDispatcher() {
        // SYNCH already exists here because the static initializer has run by the time any
        // constructor executes.
        super(null, "Framework Events Dispatcher #", SYNCH);

        if (!BundleImpl.disableContextClassLoader) {
            thread.setContextClassLoader(new ContextFinder());
        }

        long before = 0, after = 0;
        // The measurement chain uses Framework.eventsManagerStarted as its start stamp and moves
        // it forward at the end, so the next logged phase is timed from this point.
        if (FWLog.measurements || FWLog.framework || FWLog.events) {
            before = Framework.eventsManagerStarted;
            after = System.currentTimeMillis();
            FWLog.instance.measure(NLS.fmt("[Events] [BEGIN - create EventDispatcher] Loading EventDispatcher referent classes, creating event queue and calling parent constructor took:{0} ", String.valueOf(after - before)), false);
        }

        // Initial capacity 5, growing by 5 per expansion.
        bundleListeners = new Vector(5, 5);
        frameworkListeners = new Vector(5, 5);

        if (FWLog.measurements || FWLog.framework || FWLog.events) {
            before = after;
            after = System.currentTimeMillis();
            FWLog.instance.measure(NLS.fmt("[Events] Creating bundleListeners and frameworkListeners took: {0}", String.valueOf(after - before)), false);
            FWLog.instance.measure(NLS.fmt("[Events] [END - create EventDispatcher] Creating EventDispatcher Thread took: {0}", String.valueOf(after - Framework.eventsManagerStarted)), false);
            Framework.eventsManagerStarted = after;
        }
    }

    /**
     * Builds a replacement for a hung dispatcher. It shares disp's lists, timed entries and pause
     * flag, then works out where delivery of the interrupted event should resume.
     */
    public EventDispatcher(EventDispatcher disp) {
        super(disp);
        if (!BundleImpl.disableContextClassLoader) {
            thread.setContextClassLoader(new ContextFinder());
        }
        // The same vector objects are shared, not copies, so later listener changes are seen by
        // both the old thread and the new one.
        this.bundleListeners = disp.bundleListeners;
        this.frameworkListeners = disp.frameworkListeners;

        // The pending timed-entry list moves to the new thread, so waiting callbacks still fire.
        timeF = disp.timeF;
        timeL = disp.timeL;
        paused = disp.paused;


        // Example: disp.bInd is 3, so listener 2 hung. Both cursors become 2. If listener 2 is
        // removed, the former index 3 shifts down to 2 and delivery resumes there; otherwise bInd
        // becomes 3 and the hung listener is skipped.
        if (disp.bInd > 0) {
            bInd = disp.bInd = disp.bInd - 1;
            boolean shallRemove = true;
            Object bad = bundleListeners.elementAt(bInd);
            // A SystemListener decides for itself through timeoutOccured whether it should be
            // dropped. Any other listener is always a removal candidate.
            if (bad instanceof SystemListener) {
                shallRemove = ((SystemListener) bad).timeoutOccured();
                if (shallRemove) {
                    if (FWLog.LVL >= 2) {
                        FWLog.instance.warning(0, "Will remove bad SystemListener", null);
                    }
                } else {
                    if (FWLog.LVL >= 2) {
                        FWLog.instance.warning(0, NLS.fmt("Timeout occurred for SystemListener {0}", bad), null);
                    }
                }
            }
            // Removal happens only when blacklisting is enabled. In every other case the listener
            // stays in the list and is just skipped for this event.
            if (shallRemove) {
                if (EventsManager.blacklistBadListeners) {
                    if (FWLog.LVL >= 2) {
                        FWLog.instance.warning(0, NLS.fmt("Removing Bad Listener: {0}", bad), null);
                    }
                    // disp.bInd equals bInd here, so the entry at the hung position is the one
                    // removed.
                    this.bundleListeners.removeElementAt(disp.bInd);
                } else {
                    bInd++;
                }
            } else {
                bInd++;
            }

            EventsManager.dec();
            // The interrupted event goes back into the queue, so the new thread redelivers it
            // starting from the adjusted cursor.
            queue.unget(disp.element);
        } else if (disp.fInd > 0) {
            fInd = disp.fInd = disp.fInd - 1;
            boolean shallRemove = true;
            Object bad = frameworkListeners.elementAt(fInd);

            if (bad instanceof SystemListener) {
                shallRemove = ((SystemListener) bad).timeoutOccured();
                if (shallRemove) {
                    if (FWLog.LVL >= 2) {
                        FWLog.instance.warning(0, "Will remove bad SystemListener", null);
                    }
                } else {
                    if (FWLog.LVL >= 2) {
                        FWLog.instance.warning(0, NLS.fmt("Timeout occurred for SystemListener {0}", bad), null);
                    }
                }
            }

            if (shallRemove) {

                if (EventsManager.blacklistBadListeners) {
                    if (FWLog.LVL >= 2) {
                        FWLog.instance.warning(0, NLS.fmt("Removing Bad Listener: {0}", bad), null);
                    }
                    this.frameworkListeners.removeElementAt(disp.fInd);
                } else {
                    fInd++;
                }
            } else {
                fInd++;
            }

            EventsManager.dec();
            queue.unget(disp.element);
        }
    }

    /**
     * Reads mbs.events.priority. A value outside MIN_PRIORITY..MAX_PRIORITY, for example "12",
     * silently gives NORM_PRIORITY. A value that does not parse also gives NORM_PRIORITY and logs
     * a warning.
     */
    public int getThreadPriority() {
        String priorityS = System.getProperty("mbs.events.priority");
        if (priorityS != null) {
            try {
                int candidate = Integer.parseInt(priorityS);
                if (candidate < Thread.MIN_PRIORITY || candidate > Thread.MAX_PRIORITY) {
                    return Thread.NORM_PRIORITY;
                } else {
                    return candidate;
                }
            } catch (Exception ignore) {
                if (FWLog.LVL >= 2) {
                    FWLog.instance.warning(0, NLS.fmt("Requested priority for EventDispatcher thread is illegal. Using {0}",
                            Integer.toString(Thread.NORM_PRIORITY)), ignore);
                }
            }
        }

        return Thread.NORM_PRIORITY;
    }

    // Framework event dispatching
    public void processEvent() {
        // Handles the current element in one of three ways: an EventEntry is an internal request
        // passed to processEvent0; a FrameworkEvent goes to every framework listener; a
        // BundleEvent or EventWrapper goes to the bundle listeners.
        long startListener = 0;
        long time0 = 0;
        boolean rm_switch = false;

        if (element instanceof EventEntry) {
            EventEntry ee = (EventEntry) element;

            // The thread is marked before the request runs, but it is unmarked only when
            // Framework.useSecurity is set.
            PrivThManagerImpl.markCurrent0(thread);

            try {
                if (Framework.useDoPrivileged) {
                    try {
                        // With doPrivileged enabled, the request is run through the security layer
                        // with the entry as argument. Exceptions from it are logged and do not
                        // reach run.
                        Framework.security.doPrivileged(270, ee, null, null, null);
                    } catch (Exception e) {
                        if (FWLog.LVL >= 2) {
                            FWLog.instance.warning(0, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
                        }
                    }
                } else {
                    processEvent0(ee);
                }
            } finally {
                if (Framework.useSecurity) {

                    PrivThManagerImpl.unmark0(thread);
                }
            }

            return;
        }

        if (element instanceof FrameworkEvent) {

            FrameworkEvent evt = (FrameworkEvent) element;
            FrameworkListener fwL = null;

            for (;;) {
                EventEntry currentListener;
                String type = null;
                synchronized (SYNCH) {

                    // State bit 1 means this dispatcher was stopped or replaced. It returns at
                    // once and leaves fInd unchanged for the copy constructor.
                    if ((state & 1) != 0) {
                        return;
                    }

                    // All listeners are done. Resetting the cursor readies it for the next event.
                    if (fInd >= frameworkListeners.size()) {
                        fInd = 0;
                        break;
                    }

                    currentListener = (EventEntry) frameworkListeners.elementAt(fInd);
                    fwL = (FrameworkListener) currentListener.listener;
                    // The cursor advances while SYNCH is still held and before the listener runs,
                    // so a hang at this point is seen as fInd minus one.
                    fInd++;
                }
                // The listener is called without holding SYNCH, so queueing events and editing the
                // list are not blocked by a slow listener.
                try {
                    // time and bad are the values checkTime reads to detect a hang. The finally
                    // block clears both.
                    time = Time.getTick();

                    if (FWLog.measurements) {
                        startListener = time;
                        type = NLS.fmt("(FrameworkEvent.{0}) for {1}", getFrameworkString(evt.getType()), EventsManager.getListener(fwL));
                        FWLog.instance.measure(NLS.fmt("[Events] [BEGIN] - Dispatching event for listener: {0} in {1}", type, Thread.currentThread().getName()), false);
                    }

                    bad = fwL;

                    // When resource management is on, the listener runs in its own object context.
                    // The context is switched back to SYS_CONTEXT on both the normal path and the
                    // exception path.
                    if (Framework.resmanEnabled) {
                        Framework.resManAccess.switchToObjectContext(fwL);
                        rm_switch = true;
                    }

                    fwL.frameworkEvent(evt);

                    if (rm_switch) {
                        Framework.resManAccess.switchToContext(ResManAccess.SYS_CONTEXT);

                        rm_switch = false;
                    }
                } catch (Throwable t) {

                    if (rm_switch) {
                        Framework.resManAccess.switchToContext(ResManAccess.SYS_CONTEXT);
                        rm_switch = false;
                    }

                    // A failure while delivering an ERROR event is only logged. Failures for any
                    // other type are passed to Framework.events.listenerError with the owning
                    // bundle.
                    if (evt.getType() == FrameworkEvent.ERROR) {
                        if (FWLog.LVL >= 1) {
                            FWLog.instance.error(0, NLS.fmt("Error delivering framework event {0} to listener {1}", evt, bad), t);
                        }
                    } else {
                        Framework.events.listenerError(currentListener.bundle,
                                t, true);
                    }
                } finally {

                    time = 0;
                    bad = null;
                }

                if (FWLog.measurements) {
                    // End measuring here
                    time0 = Time.getTick() - startListener;
                    FWLog.instance.measure(NLS.fmt("[Events] [END] - Dispatching event for listener: {0} took {1}", type, Long.toString(time0)), false);
                }
            }

        } else if (element instanceof BundleEvent || element instanceof EventWrapper) {
            // A wrapped event goes only to the listeners of the receivers that the bundle event
            // hooks left, and to those of the system bundle.
            Collection receivers = element instanceof EventWrapper ? ((EventWrapper) element).receivers : null;
            // For a wrapper, the real BundleEvent is its event field and receivers restricts which
            // listeners get it.
            BundleEvent evt = (BundleEvent) (receivers == null ? element : ((EventWrapper) element).event);
            BundleListener bL = null;

            for (;;) {
                EventEntry currentListener;
                String type = null;
                synchronized (SYNCH) {

                    if ((state & 1) != 0) {
                        return;
                    }

                    if (bInd >= bundleListeners.size()) {
                        bInd = 0;
                        break;
                    }

                    currentListener = (EventEntry) bundleListeners.elementAt(bInd);
                    bL = (BundleListener) currentListener.listener;
                    bInd++;
                    // An entry with no bundle always receives the event. Otherwise its bundle's
                    // context must be among the receivers. The cursor has already advanced, so a
                    // skipped listener is not revisited.
                    if (receivers != null && currentListener.bundle != null && !receivers.contains(currentListener.bundle.bundleCtx)) {
                        continue;
                    }
                }
                try {
                    time = Time.getTick();
                    bad = bL;

                    if (FWLog.measurements) {
                        startListener = time;
                        Bundle b = evt.getBundle();
                        // The system bundle is labelled by name, and every other bundle by its
                        // location.
                        String loc = b != Framework.systemBundle ? ((BundleImpl) b).getLocation0() : "System Bundle";
                        type = NLS.fmt("(BundleEvent.{0} {1}) for ({2} asynchronous)", getBundleString(evt.getType()), loc, EventsManager.getListener(bL));
                        FWLog.instance.measure(NLS.fmt("[Events] [BEGIN] - Dispatching event for listener: {0} in {1}", type, Thread.currentThread().getName()), false);
                    }

                    if (Framework.resmanEnabled) {
                        Framework.resManAccess.switchToObjectContext(bL);
                        rm_switch = true;
                    }

                    bL.bundleChanged(evt);

                    if (rm_switch) {
                        Framework.resManAccess.switchToContext(ResManAccess.SYS_CONTEXT);
                        rm_switch = false;
                    }
                } catch (Throwable t) {
                    if (rm_switch) {
                        Framework.resManAccess.switchToContext(ResManAccess.SYS_CONTEXT);
                        rm_switch = false;
                    }
                    // Bundle listener failures always go to listenerError, whatever the event
                    // type.
                    Framework.events.listenerError(currentListener.bundle,
                            t, true);
                } finally {

                    time = 0;
                    bad = null;
                }

                if (FWLog.measurements) {
                    // End measuring here
                    time0 = Time.getTick() - startListener;
                    FWLog.instance.measure(NLS.fmt("[Events] [END] - Dispatching event for listener: {0} took {1}", type, Long.toString(time0)), false);
                }
            }
        }
    }

    /**
     * Executes an internal request chosen by ee.type. free records whether the entry may be
     * returned with ee.free(), which is false when the entry is kept in a listener list or in the
     * timed list.
     */
    protected void processEvent0(EventEntry ee) {
        boolean free = true;

        try {
            switch (ee.type) {
                case 0:
                    synchronized (SYNCH) {
                        // A nonzero bCounter ties the request to a particular bundle count. When
                        // the bundle's count has moved on, the request is ignored.
                        if (ee.bCounter != 0 && ee.bCounter != ee.bundle.count) {
                            break;
                        }
                        Vector listeners = ee.bundleListener ? bundleListeners : frameworkListeners;
                        // Lookup goes through EventEntry equality. An add of an entry already
                        // present, or a remove of an absent one, does nothing and just frees the
                        // request.
                        int i = listeners.indexOf(ee);
                        if (i == -1) {
                            // The request entry itself becomes the stored listener entry, so it
                            // must not be freed.
                            if (ee.add) {
                                EventsManager.inc(2);
                                listeners.addElement(ee);
                                free = false;
                            }
                        } else {
                            if (!ee.add) {
                                listeners.removeElementAt(i);
                                EventsManager.dec();
                            }
                        }
                    }
                    break;
                case 1:
                    Framework.systemBundle.stop0(ee.aiteration, ee.riteration == 1, false);
                    break;
                case 2:
                    Framework.systemBundle.update0(ee.aiteration, ee.riteration == 1);
                    break;
                case 3:
                    // bad and time are set for long-running tasks too, so checkTime can report a
                    // hung refresh or start level change.
                    bad = NLS.fmt("Refresh packages: {0}", ee.listener == null ? "null" : getArrayString((Bundle[]) ee.listener));
                    time = Time.getTick();
                    Framework.packages.refreshPackages0((Bundle[]) ee.listener, true);
                    break;
                case 4:
                    bad = NLS.fmt("[Start Level Service] Change framework start level to: {0}", Integer.toString(ee.aiteration));
                    time = Time.getTick();
                    Framework.startLevelService.setStartLevel0(ee.aiteration, true, false);
                    break;
                case 5:
                    bad = NLS.fmt("[Start Level Service] Change of start level of bundle: {0} : {1}", ee.listener, Integer.toString(ee.aiteration));
                    time = Time.getTick();
                    Framework.startLevelService.setBundleStartLevel0((BundleImpl) ee.listener, ee.aiteration);
                    break;
                case 6:
                    bad = this;
                    time = Time.getTick();
                    TimeListener timeListener = (TimeListener) ee.listener;
                    // Fires when the system bundle is not STARTING and at most 10 ticks remain.
                    // Example: a timeout of 1000 on an entry made 995 ticks ago leaves 5 ticks, so
                    // it fires now. Otherwise the entry joins the timed list.
                    if (Framework.systemBundle.state != Bundle.STARTING
                            && (timeListener.getTimeout()
                            - (Time.getTick() - ee.entryId)) <= 10) {
                        // Clearing the storage bits before time runs lets new storage requests set
                        // them again while the save is in progress.
                        if (timeListener == Framework.storage) {
                            synchronized (SYNCH) {

                                EventsManager.storageEventMask &= ~ee.bCounter;
                            }
                        }
                        timeListener.time(ee.bCounter);
                    } else {
                        // Appends to the tail of the singly linked list that starts at timeF and
                        // is linked through next.
                        if (timeL == null) {
                            timeF = timeL = ee;
                        } else {
                            timeL = timeL.next = ee;
                        }
                        free = false;
                    }
                    break;
                case 8:
                    Framework.storage.clearZombies();
                    break;
                case 9:
                    bad = NLS.fmt("Starting lazy bundle {0}", ee.bundle);
                    time = Time.getTick();
                    try {
                        // A failed lazy start is printed at debug level and posted as a
                        // FrameworkEvent.ERROR for that bundle.
                        ee.bundle.start(false, false, true, 3);
                    } catch (Throwable t) {
                        print(t);
                        Framework.events.frameworkEvent(new FrameworkEvent(FrameworkEvent.ERROR,
                                ee.bundle, t));
                    }
                    break;
                case 10:
                    synchronized (SYNCH) {
                        // The bits being saved are cleared from the mask under SYNCH before
                        // saveStorage runs with them.
                        EventsManager.storageEventMask &= ~ee.bCounter;
                    }
                    EventsManager.saveStorage(ee.bCounter);
                    break;
                case 11:
                    bad = "Deactivate unused bundles";
                    time = Time.getTick();
                    Framework.services.lazyRestore0();
                    break;
            }
        } finally {

            // bad is cleared under SYNCH, and then time is reset, whatever way the task ended.
            synchronized (SYNCH) {
                bad = null;
            }
            time = 0;
            if (free) {
                ee.free();
            }
        }
    }

    /**
     * Delivers a framework event with a local index, without taking SYNCH and without checking the
     * stop bit. fInd and the hang-recovery cursor are not touched, so the event reaches every
     * listener even after this dispatcher is marked stopped.
     */
    protected void processFrameworkEventWhileStopping(FrameworkEvent evt) {
        long startListener = 0;
        long time0 = 0;
        boolean rm_switch = false;
        FrameworkListener fwL = null;

        for (int idx = 0;; idx++) {
            if (idx >= frameworkListeners.size()) {
                idx = 0;
                break;
            }

            EventEntry currentListener = (EventEntry) frameworkListeners.elementAt(idx);
            fwL = (FrameworkListener) currentListener.listener;
            String type = null;
            try {
                time = Time.getTick();

                if (FWLog.measurements) {
                    startListener = time;
                    type = NLS.fmt("(FrameworkEvent.{0}) for {1}", getFrameworkString(evt.getType()), EventsManager.getListener(fwL));
                    FWLog.instance.measure(NLS.fmt("[Events] [BEGIN] - Dispatching event for listener: {0} in {1}", type, Thread.currentThread().getName()), false);
                }

                bad = fwL;

                if (Framework.resmanEnabled) {
                    Framework.resManAccess.switchToObjectContext(fwL);
                    rm_switch = true;
                }

                fwL.frameworkEvent(evt);

                if (rm_switch) {
                    Framework.resManAccess.switchToContext(ResManAccess.SYS_CONTEXT);

                    rm_switch = false;
                }
            } catch (Throwable t) {

                if (rm_switch) {
                    Framework.resManAccess.switchToContext(ResManAccess.SYS_CONTEXT);
                    rm_switch = false;
                }

                if (evt.getType() == FrameworkEvent.ERROR) {
                    if (FWLog.LVL >= 1) {
                        FWLog.instance.error(0, NLS.fmt("Error delivering framework event {0} to listener {1}", evt, bad), t);
                    }
                } else {
                    Framework.events.listenerError(currentListener.bundle,
                            t, true);
                }
            } finally {

                time = 0;
                bad = null;
            }

            if (FWLog.measurements) {
                // End measuring here
                time0 = Time.getTick() - startListener;
                FWLog.instance.measure(NLS.fmt("[Events] [END] - Dispatching event for listener: {0} took {1}", type, Long.toString(time0)), false);
            }
        }
    }

    /**
     * Set at the start of the final drain.
     */
    boolean isProcessingFinalEvents = false;

    /**
     * Drains the queue at shutdown without calling ordinary listeners. Only timed callbacks and
     * storage bookkeeping run, then one storage save is made and the thread is marked stopped.
     */
    void processFinalEvents() {
        isProcessingFinalEvents = true;
        Object event = null;
        do {
            event = queue.get();
            if (event instanceof EventWrapper) {
                // A wrapper is reduced to its bundle event, so its receiver filter plays no part
                // here.
                event = ((EventWrapper) event).event;
            }
            if (event != null) {
                if (event instanceof EventEntry) {

                    EventEntry ee = (EventEntry) event;
                    // Pending timed entries fire at once, except the storage one, which is covered
                    // by the single save at the end.
                    if (ee.type == 6) //includes SystemListeners
                    {
                        if (ee.listener != Framework.storage) {
                            ((TimeListener) ee.listener).time(ee.bCounter);
                        }
                    }
                } else if (event instanceof BundleEvent) {

                    // UNINSTALLED falls through to INSTALLED, so an uninstall sets mask bits 2 and
                    // 1 while an install sets only bit 1. Both are also passed to the storage
                    // listener. Every other event is dropped.
                    switch (((BundleEvent) event).getType()) {
                        case BundleEvent.UNINSTALLED:
                            EventsManager.storageEventMask |= 2;
                        case BundleEvent.INSTALLED:
                            EventsManager.storageEventMask |= 1;
                            ((BundleListener) Framework.storage).bundleChanged((BundleEvent) event);
                    }

                }
            }
        } while (event != null);

        // Timed entries still waiting in the list fire now, again skipping storage.
        for (; timeF != null;) {

            if (timeF.listener != Framework.storage) {
                ((TimeListener) timeF.listener).time(timeF.bCounter);
            }
            timeF = timeF.next;
        }

        // Saves with every bit gathered from skipped storage entries and bundle events.
        EventsManager.saveStorage(EventsManager.storageEventMask);
        // Assigning 1 replaces every other state bit and leaves only the stop bit.
        state = 1;

    }

    /**
     * Unknown types give null, unlike the other helpers, which fall back to the number.
     */
    static String getServiceString(int event) {
        switch (event) {
            case ServiceEvent.REGISTERED:
                return "REGISTERED";
            case ServiceEvent.MODIFIED:
                return "MODIFIED";
            case ServiceEvent.UNREGISTERING:
                return "UNREGISTERING";
        }
        return null;
    }




    /**
     * Unknown types are shown as their decimal value.
     */
    static String getBundleString(int event) {
        switch (event) {
            case BundleEvent.INSTALLED:
                return "INSTALLED";
            case BundleEvent.STARTED:
                return "STARTED";
            case BundleEvent.STOPPED:
                return "STOPPED";
            case BundleEvent.UPDATED:
                return "UPDATED";
            case BundleEvent.UNINSTALLED:
                return "UNINSTALLED";
            case BundleEvent.RESOLVED:
                return "RESOLVED";
            case BundleEvent.UNRESOLVED:
                return "UNRESOLVED";
            case BundleEvent.STARTING:
                return "STARTING";
            case BundleEvent.STOPPING:
                return "STOPPING";
            case BundleEvent.LAZY_ACTIVATION:
                return "LAZY_ACTIVATION";
        }
        return Integer.toString(event);
    }

    static String getFrameworkString(int event) {
        switch (event) {
            case FrameworkEvent.STARTED:
                return "STARTED";
            case FrameworkEvent.ERROR:
                return "ERROR";
            case FrameworkEvent.PACKAGES_REFRESHED:
                return "PACKAGES_REFRESHED";
            case FrameworkEvent.STARTLEVEL_CHANGED:
                return "STARTLEVEL_CHANGED";
            case FrameworkEvent.WARNING:
                return "WARNING";
            case FrameworkEvent.INFO:
                return "INFO";
        }
        return Integer.toString(event);
    }

    /**
     * Joins elements with ";", for example {a, b} gives "a;b", and an empty array gives an empty
     * string. The caller handles a null array before calling.
     */
    static String getArrayString(Object[] array) {
        StringBuffer buffer = new StringBuffer(100);
        for (int i = 0; i < array.length; i++) {
            if (i != 0) {
                buffer.append(";");
            }
            buffer.append(array[i]);
        }
        return buffer.toString();
    }

    // Timed entries waiting for their timeout
    protected EventEntry timeF;
    /**
     * Tail of the timed list, kept so appends need no walk. It is null exactly when the list
     * becomes empty in run.
     */
    protected EventEntry timeL;

    /**
     * Only read here, where it is added to the hang message when set.
     */
    Object lastSynchListener;
    public boolean checkTime() {

        // time and bad are copied to locals because the dispatcher thread clears them at any
        // moment. The test then works on one consistent snapshot.
        long t = time;
        Object bad = this.bad;
        Object lastL = lastSynchListener;
        // A hang is a started thread that is no longer alive, or a running task other than storage
        // or the resource manager that has gone past timeout. Example: with a timeout of 30000, a
        // task stamped at tick 1000 counts as hung once the tick exceeds 31000.
        boolean timedout = started && !thread.isAlive() ||
                (bad != null &&
                bad != Framework.storage &&
                bad != Framework.resManager &&
                t > 0 && (Time.getTick() - t) > timeout);

        if (timedout) {

            // The report is queued as a FrameworkEvent.ERROR from the system bundle, naming the
            // hung object.
            addEvent(new FrameworkEvent(FrameworkEvent.ERROR, Framework.systemBundle, new Exception(NLS.fmt("Hanged Asynch Listener: {0}{1}", bad, lastL == null ? "" : NLS.fmt(" : Last Synch Listener {0}", lastL)))), false);

        }
        return timedout;

    }

    /**
     * Number of hung threads that have been replaced. run decrements it when a thread leaves
     * through the stop bit.
     */
    static int hangedCount;
    static int hangedLimit = Integer.MAX_VALUE;
    /**
     * Fault action code used once hangedLimit is reached. It defaults to 1, and the default limit
     * of Integer.MAX_VALUE keeps that escalation out of reach unless the limit is configured.
     */
    static int hangedAction = 1;

    static {
        // The hang limit and hang action are read only when a fault manager is present. An action
        // string with no match keeps the default.
        if (Framework.fm != null) {
            String shangedLimit = Framework.sysprops.getProperty("mbs.fw.fm.hangedEDTLimit");
            if (shangedLimit != null) {
                try {
                    hangedLimit = Integer.parseInt(shangedLimit);
                } catch (NumberFormatException nfe) {
                    if (FWLog.LVL >= 2) {
                        FWLog.instance.warning(0, "Error parsing system property 'mbs.fw.fm.hangedEDTLimit', limit not set!", nfe);
                    }
                }
            }
            String shangedAction = Framework.sysprops.getProperty("mbs.fw.fm.hangedEDTAction");
            if (shangedAction != null) {
                if (shangedAction.equalsIgnoreCase("log")) {
                    hangedAction = 0;
                } else if (shangedAction.equalsIgnoreCase("fw_restart")) {
                    hangedAction = 1;
                } else if (shangedAction.equals("fw_clean_restart")) {
                    hangedAction = 2;
                } else if (shangedAction.equalsIgnoreCase("os_restart")) {
                    hangedAction = 3;
                } else if (shangedAction.equalsIgnoreCase("os_clean_restart")) {
                    hangedAction = 4;
                }
            }
        }
        // The queue size comes from mbs.events.queue.size and defaults to 50. A value that does
        // not parse is ignored without a warning.
        int size = 50;
        String ssize = Framework.sysprops.getProperty("mbs.events.queue.size");
        if (ssize != null) {
            try {
                size = Integer.parseInt(ssize);
            } catch (NumberFormatException nfe) {
            }
        }
        EventDispatcher.SYNCH = new Queue(size);
    }

    /**
     * Replaces this hung dispatcher. It sets the stop bit, reports a fault, and escalates with
     * hangedAction when the hang count reaches hangedLimit, for example on the third hang with a
     * limit of 3. It then starts a copy-constructed successor.
     */
    public void newEventDispatcher() {

        // The stop bit makes this thread's run and processEvent loops return if the hung listener
        // ever comes back.
        state |= 1;
        try {
            String msg = NLS.fmt("Framework Events Thread #{0} not responding. Bad listener: {1}", new Integer(counter), bad);
            if (Framework.fm != null) {
                Framework.fm.fault(0, msg);
                if (++hangedCount >= hangedLimit) {
                    Framework.fm.fault(hangedAction, NLS.fmt("Hanged Fw ED THreads: {0}", Integer.toString(hangedCount)));
                }
            }
            if (FWLog.LVL >= 2) {
                FWLog.instance.warning(0, msg, null);

                FWLog.instance.warning(0, "Creating new events thread", null);
            }

            //even if the security is enabled, optimization is used such as the core
            //threads always run in the System Resources Context
            Object oldSpace = Framework.resmanEnabled ? Framework.resManAccess.switchToContext(ResManAccess.SYS_CONTEXT)
                    : null;
            try {
                // The successor is built and started in the system context, and the caller's
                // context is restored afterwards. The wait on queue that follows needs the caller
                // to hold the queue's monitor, and the new thread's run wakes it with notifyAll.
                EventsManager.disp = new EventDispatcher(this);
                EventsManager.disp.start();
            } finally {
                if (oldSpace != null) {
                    Framework.resManAccess.switchToContext(oldSpace);
                }
            }
            //synch for a while
            queue.wait();
        } catch (Throwable t) {
            if (FWLog.LVL >= 1) {
                FWLog.instance.error(0, "Unable to create or start new events thread", t);
            }
            // If the successor cannot be created or started, this dispatcher stays registered as
            // current.
            EventsManager.disp = this;
        }
    }

    /**
     * Prints only at log level 4 or higher, and only when events or debugExceptions logging is on.
     */
    public void print(Throwable t) {
        // if allowed, print a debug message
        if (FWLog.LVL >= 4) {
            if (FWLog.events || FWLog.debugExceptions) {

                FWLog.instance.debug(0, "Error in Event Thread", t);
            }
        }
    }

    public void run() {

        // Announces the start to any thread waiting on the queue, such as newEventDispatcher.
        synchronized (queue) {
            started = true;
            queue.notifyAll();
        }

        for (;;) {
            try {
                EventEntry time = null;
                TimeListener ltime = null;
                synchronized (queue) {

                    // State bits: 1 means stopped or replaced, 2 means waiting idle or paused, and
                    // 4 means an element is being processed outside the queue lock. Leaving
                    // through bit 1 undoes the count of a replaced hung thread.
                    if ((state & 1) != 0) {

                        hangedCount--;
                        return;
                    }

                    // Clearing the busy bit under the lock lets pause and stopED, which wait while
                    // it is set, move on.
                    state &= ~4;

                    // Check if an user specified the events dispatcher should pause.
                    if (paused) {
                        // The notify wakes a thread in pause or stopED before this one parks with
                        // bit 2 set until resume clears paused.
                        try {
                            queue.notify();

                            while (paused) {
                                state |= 2;
                                queue.wait();
                                state &= ~2;
                            }

                        } catch (InterruptedException ie) {
                            // Should not happen normally. Is something happen and 'continue' is not
                            // yet the most adequate solution. Proceed further.
                            if (FWLog.LVL >= 1) {
                                FWLog.instance.error(0, "Error while waiting!", ie);
                            }
                        }
                    }

                    // With the queue empty, the loop serves due timed entries. Otherwise it sleeps
                    // until the nearest timeout or a notify, then checks the queue again.
                    outer:
                    while ((element = queue.get()) == null) {
                        try {
                            long waitTime = 0;

                            // First, check if there are system listeners that needs to be processed
                            for (long toWait = 0;;) {
                                // The list head is popped. A due entry breaks out and is run
                                // outside the lock.
                                if (timeF != null) {
                                    time = timeF;
                                    ltime = (TimeListener) time.listener;
                                    timeF = timeF.next;
                                    if (timeF == null) {
                                        timeL = null;
                                    }

                                    // Timed entries fire here only while the system bundle is
                                    // ACTIVE and at most 10 ticks remain.
                                    if (Framework.systemBundle.state == Bundle.ACTIVE && ((waitTime = (ltime.getTimeout() - (Time.getTick() - time.entryId))) <= 10)) {
                                        break;
                                    } else {
                                        // toWait tracks the smallest remaining time seen. Example:
                                        // entries with 500 and 200 ticks left give toWait 200.
                                        if (waitTime < toWait || toWait == 0) {
                                            toWait = waitTime;
                                        }
                                        time.next = null;
                                        // An entry that is not due is put back into the queue. It
                                        // comes back as an element, and processEvent0 re-appends
                                        // it to the list or fires it.
                                        queue.put(time);
                                        time = null;
                                        ltime = null;
                                    }
                                } else {
                                    // check tx activities
                                    if (Framework.tm != null) {
                                        // Timed-out transactions are checked on each idle pass
                                        // when a transaction manager exists.
                                        long tmTime = Framework.tm.checkTimedoutTransactions();
                                        if (waitTime == 0 || (tmTime > 0 && tmTime < waitTime)) {
                                            waitTime = tmTime;
                                        }
                                    }

                                    queue.notify();
                                    state |= 2;
                                    // A toWait of 0 waits until notified, since Object.wait(0) has
                                    // no time limit.
                                    queue.wait(toWait);
                                    if ((state & 1) != 0) {
                                        hangedCount--;
                                        return;
                                    }
                                    state &= ~2;
                                    continue outer;
                                }
                            }
                        } catch (InterruptedException ie) {
                            continue;
                        }
                        break;
                    }

                    // Busy bit set: from here until the next iteration the element is handled
                    // without holding the queue lock.
                    state |= 4;
                }

                // A timed entry popped from the list is run here with its bCounter. The storage
                // entry first clears its bits from the mask, and the entry is freed afterwards.
                if (time == null) {
                    processEvent();
                } else {
                    if (ltime == Framework.storage) {
                        synchronized (SYNCH) {
                            EventsManager.storageEventMask &= ~time.bCounter;
                        }
                    }
                    if (ltime != null) {
                        ltime.time(time.bCounter);
                    }
                    time.free();
                    time = null;
                    ltime = null;
                }
            } catch (Throwable t) {

                // Any failure is logged and the loop goes on, so one bad element does not end the
                // thread.
                if (FWLog.LVL >= 1) {
                    FWLog.instance.error(0, "Error in Event Thread", t);
                    t.printStackTrace();
                }

                try {
                    throw new Exception();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Waits under the queue monitor until the current element is finished, then sets the state to
     * just the stop bit and wakes the thread so run returns.
     */
    void stopED() {
        synchronized (queue) {
            if ((state & 4) != 0) {
                while ((state & 4) != 0) {

                    try {

                        queue.wait();
                    } catch (InterruptedException ie) {
                        //Should not happen normally. Is something happen and 'continue' is not
                        //yet the most adequate solution. Proceed further.
                        if (FWLog.LVL >= 1) {
                            FWLog.instance.error(0, "Error while waiting!", ie);
                        }
                    }
                }
            }
            state = 1;
            queue.notifyAll();
        }
    }

    boolean paused = false;

    /**
     * This method is called to pause the operations of the events dispatcher.
     * This means this thread will not execute any queued event until it is
     * notified using <code>resume()</code>.
     * The Events Dispatcher will not block events from being enqueued.
     * Also, in case when no events are queued and the thread is waiting, it will
     * not be waken up when <code>pause()</code> is called. The thread will
     * pause the work on the next iteration - when an event is queued or when
     * a timeout entry is scheduled and it is time for execution.
     */
    void pause() {
        // run reads paused at the top of each iteration under the queue lock. Both this method and
        // resume call wait and notify on queue, so the caller must hold its monitor.
        paused = true;

        // Wait until any currently processed event is proceeded so that there
        // is fair change the operation of the thread to be paused.
        // Queueing event is not blocked even when this wait is in progress.
        while ((state & 4) != 0) {
            try {
                queue.wait();
            } catch (InterruptedException ie) {
                //Should not happen normally. Is something happen and 'continue' is not
                //yet the most adequate solution. Proceed further.
                if (FWLog.LVL >= 1) {
                    FWLog.instance.error(0, "Error while waiting!", ie);
                }
            }
        }
    }

    /**
     * This method is called to resume the operations of the events dispatcher
     * if these are paused by previous call of <code>pause()</code>.
     */
    void resume() {
        paused = false;

        // notify that it could continue execution of queued events
        if ((state & 2) != 0) {
            // A notify is sent only when bit 2 shows the thread is waiting. Otherwise run sees
            // paused as false at its next check.
            queue.notify();
        }
    }
}
