package com.zalnoren.mbs.impl.framework;

import com.zalnoren.mbs.impl.framework.module.resman.ResManAccess;
import com.zalnoren.util.common.ThreadUtils;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import org.osgi.framework.AllServiceListener;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.hooks.service.EventHook;
import org.osgi.framework.hooks.service.EventListenerHook;
import org.osgi.framework.hooks.service.ListenerHook;

public final class EventsManager
{
	/**
	 * List of bundle listeners notified synchronously in bundleChanged().
	 */
	EventEntry SBLs = null;
	/**
	 * Incremented for each bundle event being dispatched synchronously. Entries
	 * added or removed meanwhile are marked with the current iteration and the
	 * changes are applied when no dispatching is in progress any more.
	 */
	private int bIteration = 0;
	/**
	 * Number of bundle events currently being dispatched synchronously.
	 */
	private int beId = 0;
	/**
	 * List of service listeners.
	 */
	EventEntry serviceListeners = null;
	/**
	 * Similar to index bIteration for service listeners.
	 */
	private int sIteration = 0;
	/**
	 * Similar to index beId.
	 */
	private int seId = 0;

	protected static EventDispatcher disp;

	boolean saveAfterStart = false;

	static final String BLACKLIST_BAD_LISTENERS_PROP = "mbs.events.blacklist";
	static boolean blacklistBadListeners = true;

	protected EventsManager()
	{
		long before = 0, after = 0;
		if (FWLog.measurements || FWLog.framework || FWLog.events)
		{
			before = Framework.eventsManagerStarted;
			after = System.currentTimeMillis();
			FWLog.instance.measure(NLS.fmt("[Framework] [BEGIN - Init EventsManager] Loading EventsManager referent classes took: {0}", String.valueOf(after - before)), false);
		}

		SBLs = new EventEntry();
		serviceListeners = new EventEntry();

		if (FWLog.measurements || FWLog.framework || FWLog.events)
		{
			before = after;
			after = System.currentTimeMillis();
			Framework.eventsManagerStarted = after;
			FWLog.instance.measure(NLS.fmt("[Events] Creating EventEntry objects took: {0}", String.valueOf(after - before)), false);
		}

		blacklistBadListeners = Framework.getBoolean(BLACKLIST_BAD_LISTENERS_PROP);
		disp = new EventDispatcher();
		disp.start();
		if (Framework.getBoolean("mbs.events.monitorEDT"))
			new EventThreadMonitor().start();
		saveAfterStart = Framework.getBoolean("mbs.saveStateAfterStart");

		if (FWLog.measurements || FWLog.framework || FWLog.events)
		{
			before = Framework.eventsManagerStarted;
			after = System.currentTimeMillis();
			Framework.eventsManagerStarted = after;
			FWLog.instance.measure(NLS.fmt("[Events] Starting EventDispatcher Thread took: {0}", String.valueOf(after - before)), false);
		}
	}

	static void inc(int type)
	{
		if (Framework.listenerCountL != -1)
		{
			synchronized (EventDispatcher.SYNCH)
			{
				// Type 1 only checks the limit, type 2 only counts, and type 0 does both; a limit
				// of -1 turns counting off.
				if (type != 2)
					if (Framework.listenerCount >= Framework.listenerCountL)
						throw new IllegalStateException("The size of event listeners has been reached!");

				// The check and the increment are under the same lock, so the count can reach the
				// limit but not pass it by this path.
				if (type != 1)
					Framework.listenerCount++;
			}
		}
	}

	static void dec()
	{
		if (Framework.listenerCountL != -1)
			synchronized (EventDispatcher.SYNCH)
			{
				Framework.listenerCount--;
			}
	}

	/**
	 * Appends toAdd to the end of the provided list.
	 *
	 * @param list
	 * @param toAdd
	 */
	private static void addToList(EventEntry list, EventEntry toAdd)
	{
		(list.last == null ? list : list.last).next = toAdd;
		list.last = toAdd;
		inc(0);
	}

	/**
	 * Removes the entry equal to toRemove from the provided list.
	 *
	 * @param list
	 * @param toRemove
	 */
	static void removeFromList(EventEntry list, EventEntry toRemove)
	{
		EventEntry prev = list;
		EventEntry e = list.next;
		while (e != null)
		{
			if (e.equals(toRemove))
			{
				Framework.events.manageRemoveListenerHook(toRemove);
				prev.next = e.next;
				// If the last entry is removed, last becomes null when the list is now empty,
				// since addToList treats a null last as "append to the head".
				if (list.last == e)
					list.last = prev == list ? null : prev;
				e.free();
				dec();
				return;
			}
			prev = e;
			e = e.next;
		}
	}

	/**
	 * Removes all entries for the provided bundle from the provided EventEntry.
	 * @param list
	 * @param b
	 */
	private static void removeByBundle(EventEntry list, Bundle b)
	{
		EventEntry prev = list;
		EventEntry e = list.next;
		while (e != null)
		{
			if (e.bundle == b)
			{
				prev.next = e.next;
				if (list.last == e)
					list.last = prev == list ? null : prev;
				dec();
				e.free();
				// After an unlink, prev stays the same and e moves to prev.next, so adjacent
				// matching entries are all removed.
				e = prev.next;
				continue;
			}
			prev = e;
			e = e.next;
		}
	}

	/**
	 * Removes the entries within the provided EventEntry that are marked
	 * as removed and clears the add mark of the remaining ones.
	 *
	 * @param list
	 */
	private static void removeChanges(EventEntry list)
	{
		EventEntry prev = list;
		EventEntry e = list.next;
		while (e != null)
		{
			// Any nonzero riteration, including -1 from removeAllListeners, counts as removed.
			if (e.riteration != 0)
			{
				prev.next = e.next;
				if (list.last == e)
					list.last = prev == list ? null : prev;
				dec();
				e.free();
				e = prev.next;
				continue;
			}
			e.aiteration = 0;
			prev = e;
			e = e.next;
		}
	}

	/**
	 * Marks the first not yet removed entry equal to toChange as removed in the given iteration.
	 *
	 * @param list
	 * @param toChange
	 * @param iteration
	 */
	private static void changeInList(EventEntry list, EventEntry toChange, int iteration)
	{
		EventEntry e = list.next;
		while (e != null)
		{
			// Entries already marked are skipped, so a second removal of the same listener marks
			// the next equal entry, if any.
			if (e.riteration == 0)
				if (e.equals(toChange))
				{
					e.riteration = iteration;
					return;
				}
			e = e.next;
		}
	}

	/**
	 * Changes the entries for requested bundle in the provided EventEntry
	 *
	 * @param list
	 * @param b
	 * @param iteration sets the removed field
	 */
	private static void changeByBundle(EventEntry list, Bundle b, int iteration)
	{
		EventEntry e = list.next;
		while (e != null)
		{
			if (e.bundle == b)
				e.riteration = iteration;
			e = e.next;
		}
	}

	/**
	 * Adds a synchronously notified bundle listener, replacing an equal one.
	 *
	 * @param bundle
	 * @param listener
	 */
	protected void addSBL(BundleImpl bundle, BundleListener listener)
	{
		// The returned entry is the probe used for removal and is reused as the new entry, so an
		// equal existing listener is replaced and not duplicated.
		EventEntry toAdd = removeSBL(bundle, listener);
		// Marking with the current bIteration keeps a listener added during dispatch from being
		// notified of events that started before it was added.
		toAdd.aiteration = bIteration;
		toAdd.riteration = 0;
		addToList(SBLs, toAdd);
	}

	/**
	 * Removes the listener, or only marks it as removed with the current bIteration
	 * if bundle events are being dispatched (bIteration > 0).
	 *
	 * @param bundle
	 * @param listener
	 */
	EventEntry removeSBL(BundleImpl bundle, BundleListener listener)
	{
		EventEntry toRemove = (EventEntry)EventEntry.pool.getObject();
		toRemove.newEventEntry(bundle, listener);
		// bIteration is above 0 only while a bundle event is being dispatched; then the entry is
		// only marked, because unlinking it could break a running walk.
		if (bIteration > 0)
			changeInList(SBLs, toRemove, bIteration);
		else
			removeFromList(SBLs, toRemove);
		return toRemove;
	}

	/**
	 * Adds or removes bundle and framework listeners. It is based on the
	 * add flag which is true when a listener is added and false when
	 * it is removed.
	 *
	 * If the System Bundle is STOPPING then the method is run through an ExtraEventThread.
	 *
	 * @param bundle
	 * @param listener
	 * @param add
	 * @param bundleListener
	 */
	protected void processListener(BundleImpl bundle, EventListener listener, boolean bundleListener, boolean add)
	{
		// While the system bundle is STOPPING, the work is done by ExtraEventThread; run() is
		// called directly, so it runs on the calling thread.
		if (Framework.systemBundle.state == Bundle.STOPPING)
		{
			ThreadUtils.createThread(null , new ExtraEventThread(bundle, listener, bundleListener, add), "ListenerProcessingThread (type is ExtraEventThread)").run();
		}
		else
		{
			Object oldSpace = Framework.resmanEnabled ? Framework.resManAccess.switchToContext(ResManAccess.SYS_CONTEXT) : null;
			try
			{
				EventEntry ee = (EventEntry)EventEntry.pool.getObject();
				ee.newEventEntry(bundle, listener);
				ee.add = add;
				ee.bundleListener = bundleListener;
				// This only checks the listener limit; the count itself is not raised here.
				inc(1);
				addEvent(ee);
			}
			finally
			{
				if (oldSpace != null)
					Framework.resManAccess.switchToContext(oldSpace);
			}
		}
	}

	static int storageEventMask = 0;

	public void addEventStorageProps(int type)
	{
		synchronized (EventDispatcher.SYNCH)
		{
			// Each storage type is queued at most once until synchStorageProps clears the mask.
			if ((storageEventMask & type) != 0)
				return;
			storageEventMask |= type;
			// The type stays in the mask even when blocked or deferred, so the next
			// synchStorageProps still saves it.
			if ((blockStorageEvents & type) != 0)
				return;
			if (saveAfterStart)
				if (Framework.systemBundle.state == Bundle.STARTING)
					return;
		}
		// Called outside the lock, since addTimeEvent takes EventDispatcher.SYNCH itself through
		// addEvent.
		addTimeEvent((TimeListener)Framework.storage, type);
	}

	public void addEventStorageSynch()
	{
		if (saveAfterStart)
		{
			EventEntry ee = (EventEntry)EventEntry.pool.getObject();
			synchronized (EventDispatcher.SYNCH)
			{
				// Type 10 carries the whole pending mask in bCounter, so all deferred storage
				// types are saved by one event.
				if (storageEventMask > 0)
				{
					ee.type = 10;
					ee.bCounter = storageEventMask;
					ee.entryId = Time.getTick();
					disp.addEvent(ee, true);
				}
				Framework.packages.storePackageInfo(-1, false, null, null);
			}
		}
	}

	/**
	 * Notifies the storage for each type set in the mask.
	 *
	 * @param storageMask
	 */
	static void saveStorage(int storageMask)
	{
		TimeListener storage = (TimeListener)Framework.storage;
		if ((storageMask & 1) != 0)
			storage.time(1);
		if ((storageMask & 2) != 0)
			storage.time(2);
		if ((storageMask & 4) != 0)
			storage.time(4);
		if ((storageMask & 8) != 0)
			storage.time(8);
		if ((storageMask & 16) != 0)
			storage.time(16);
	}

	/**
	 * Storage event types that are not queued while a transaction for them is in progress.
	 */
	int blockStorageEvents = 0;

	// BundleEvent.STARTING | STOPPING | LAZY_ACTIVATION
	static final int sblEvents = 896;
	static final boolean watchdog = false;

	public void transactionStarted(int type)
	{
		synchronized (EventDispatcher.SYNCH)
		{
			blockStorageEvents |= type;
		}
	}

	/**
	 * Saves the pending storage types while the dispatcher is paused.
	 *
	 * @param type
	 */
	public void synchStorageProps(int type)
	{
		int storageMask = 0;
		synchronized (EventDispatcher.SYNCH)
		{
			// The mask is taken and cleared in one locked step, so a type added at the same time
			// is either saved now or queued again.
			storageMask = storageEventMask;
			storageEventMask = 0;
		}
		if (storageMask > 0)
		{
			synchronized (EventDispatcher.SYNCH)
			{
				// The dispatcher stays paused while the storage is written, and is resumed after
				// saveStorage returns.
				disp.pause();
				blockStorageEvents &= ~type;
			}
			saveStorage(storageMask);
			synchronized (EventDispatcher.SYNCH)
			{
				disp.resume();
			}
		}
	}

	/**
	 * Queues a time event for the provided TimeListener.
	 *
	 * @param time
	 * @param event
	 */
	public void addTimeEvent(TimeListener time, int event)
	{
		Object oldSpace = Framework.resManAccess != null ? Framework.resManAccess.switchToContext(ResManAccess.SYS_CONTEXT) : null;
		try
		{
			// No new time events are queued once the dispatcher is processing its final events.
			if (!disp.isProcessingFinalEvents)
			{
				EventEntry ee = (EventEntry)EventEntry.pool.getObject();
				ee.type = 6;
				ee.listener = time;
				ee.bCounter = event;
				ee.entryId = Time.getTick();
				addEvent(ee);
			}
		}
		finally
		{
			if (oldSpace != null)
				Framework.resManAccess.switchToContext(oldSpace);
		}
	}

	public void addEvent(Object event)
	{
		addEvent(event, true);
	}

	/**
	 * Queues the event; notify wakes the dispatcher at once.
	 */
	public void addEvent(Object event, boolean notify)
	{
		synchronized (EventDispatcher.SYNCH)
		{
			disp.addEvent(event, notify);
		}
	}

	public void ping()
	{
		synchronized (EventDispatcher.SYNCH)
		{
			disp.ping();
		}
	}

	/**
	 * Adds a service listener with an optional filter, replacing an equal one.
	 * @param bundle
	 * @param listener
	 * @param filter
	 */
	protected void addServiceListener(BundleImpl bundle, ServiceListener listener, String filter)
		throws InvalidSyntaxException
	{
		EventEntry toAdd = removeServiceListener(bundle, listener);
		toAdd.s_filter = filter;
		// The filter is parsed before the entry is added, so a bad filter throws
		// InvalidSyntaxException after any equal listener was already removed.
		toAdd.filter = filter == null ? null : LDAPSearch.createFilter(filter);

		toAdd.aiteration = sIteration;
		toAdd.riteration = 0;
		addToList(serviceListeners, toAdd);
		// Hooks are told about the new listener only after it is in the list.
		manageAddListenerHook(toAdd);
	}

	/**
	 * Notifies the registered listener hooks about the added listener.
	 * @param toAdd
	 */
	private void manageAddListenerHook(EventEntry toAdd)
	{
		for (int i = 0; i < ServicesManager.allListenerHooks.size(); i++)
		{
			ServiceRegistrationImpl serReg = (ServiceRegistrationImpl)ServicesManager.allListenerHooks.elementAt(i);
			ListenerHook listHook = (ListenerHook)(serReg.factory ? serReg.sRef.getService(Framework.systemBundle, BundleContextImpl.nullCtx, true, !Framework.useMark, null, null) : serReg.s);
			try
			{
				ArrayList entries = new ArrayList();
				entries.add(toAdd);
				listHook.added(new NonExpandableCollection(entries, false));
			}
			catch (Exception e)
			{
				if (FWLog.LVL >= 2 && (FWLog.events || FWLog.services))
					FWLog.instance.warning(0, "Exception in Listener Hook in added operation.", e);
			}
		}
	}

	/**
	 * Notifies the registered listener hooks about the removed listener.
	 * @param toRemove
	 */
	private void manageRemoveListenerHook(EventEntry toRemove)
	{
		for (int i = 0; i < ServicesManager.allListenerHooks.size(); i++)
		{
			ServiceRegistrationImpl serReg = (ServiceRegistrationImpl)ServicesManager.allListenerHooks.elementAt(i);
			ListenerHook listHook = (ListenerHook)(serReg.factory ? serReg.sRef.getService(Framework.systemBundle, BundleContextImpl.nullCtx, true, !Framework.useMark, null, null) : serReg.s);
			try
			{
				ArrayList entries = new ArrayList();
				entries.add(toRemove);
				listHook.removed(new NonExpandableCollection(entries, true));
			}
			catch (Exception e)
			{
				if (FWLog.LVL >= 2 && (FWLog.events || FWLog.services))
					FWLog.instance.warning(0, "Exception in Listener Hook in removed operation.", e);
			}
		}
	}

	/**
	 * Removes the listener, or only marks it as removed with the current sIteration
	 * if service events are being dispatched (sIteration > 0).
	 * @param bundle
	 * @param listener
	 */
	EventEntry removeServiceListener(BundleImpl bundle, ServiceListener listener)
	{
		EventEntry toRemove = (EventEntry)EventEntry.pool.getObject();
		toRemove.newEventEntry(bundle, listener);
		if (sIteration > 0)
			changeInList(serviceListeners, toRemove, sIteration);
		else
			removeFromList(serviceListeners, toRemove);
		return toRemove;
	}

	/**
	 * Removes all framework, bundle and service listeners for the provided bundle.
	 * @param b
	 */
	protected void removeAllListeners(BundleImpl b)
	{
		synchronized (EventDispatcher.SYNCH)
		{
			for (int i = 0; i < disp.bundleListeners.size(); )
			{
				EventEntry ee = (EventEntry)disp.bundleListeners.elementAt(i);
				if (ee.bundle == b)
				{
					disp.bundleListeners.removeElementAt(i);
					dec();
					ee.free();
					// Keeps the dispatcher's current index pointing at the same listener after an
					// earlier element is removed, so no listener is skipped or notified twice.
					if (disp.bInd > i)
						disp.bInd--;
				}
				else
					i++;
			}
			for (int i = 0; i < disp.frameworkListeners.size(); )
			{
				EventEntry ee = (EventEntry)disp.frameworkListeners.elementAt(i);
				if (ee.bundle == b)
				{
					disp.frameworkListeners.removeElementAt(i);
					dec();
					ee.free();
					if (disp.fInd > i)
						disp.fInd--;
				}
				else
					i++;
			}
			// Done under EventDispatcher.SYNCH, together with removing the bundle's framework and
			// bundle listeners.
			b.count++;
		}
		synchronized (SBLs)
		{
			// While dispatching, entries are only marked with -1 rather than unlinked; -1 is not 0
			// and not greater than any eventId, so the walk skips them at once and removeChanges
			// drops them later.
			if (bIteration > 0)
				changeByBundle(SBLs, b, -1);
			else
				removeByBundle(SBLs, b);
		}
		synchronized (serviceListeners)
		{
			if (sIteration > 0)
				changeByBundle(serviceListeners, b, -1);
			else
				removeByBundle(serviceListeners, b);
		}
	}

	/**
	 * Logs the error of a listener and posts it as a FrameworkEvent.ERROR.
	 *
	 * @param bundle
	 * @param t
	 * @param markBad
	 */
	protected void listenerError(BundleImpl bundle, Throwable t, boolean markBad)
	{
		if (FWLog.LVL >= 4 && (FWLog.events || FWLog.debugExceptions))
			FWLog.instance.debug(0L, NLS.fmt("Bundle {0} caused an error", bundle), t);
		frameworkEvent(new FrameworkEvent(FrameworkEvent.ERROR, bundle == null ? Framework.systemBundle : bundle, t));
	}

	/**
	 * Delivers the bundle event synchronously to the listeners in SBLs and queues
	 * it for asynchronous delivery unless it is a STARTING, STOPPING or
	 * LAZY_ACTIVATION event.
	 * @param evt
	 * @param oldTask
	 */
	void bundleChanged(BundleEvent evt, Object oldTask)
	{
		if (FWLog.LVL >= 4 && FWLog.events)
		{
			Bundle b = evt.getBundle();
			String loc = b != Framework.systemBundle ? ((BundleImpl)b).getLocation0() : "System Bundle";
			String message = new StringBuffer().append("(BundleEvent.").append(EventDispatcher.getBundleString(evt.getType())).append(" ").append(loc).append(")").toString();
			FWLog.instance.debug(0L, NLS.fmt("[Events] Generated event: {0}", message), null);
		}
		long startListener = 0, time0 = 0;
		Object oldSpace = Framework.resmanEnabled ? Framework.resManAccess.switchToContext(ResManAccess.SYS_CONTEXT) : null;
		try
		{
			boolean onDispatchThread = Thread.currentThread() == disp.getThread();
			int eventId;
			synchronized (SBLs)
			{
				eventId = bIteration;
				bIteration++;
				// bIteration is never reset to 0 here, only when beId falls back to 0, so nested
				// or concurrent events get increasing ids, e.g. 0, 1, 2, and an entry marked with
				// riteration 2 is still notified for events 0 and 1.
				beId++;
			}
			NonExpandableCollection ctxs = manageBundleEventHooks(evt);
			EventEntry e = SBLs.next;
			while (e != null)
			{
				// Listeners of the system bundle (no bundle) get every event, whatever the hooks took.
				if ((e.riteration == 0 || e.riteration > eventId) && (ctxs == null || e.bundle == null || ctxs.contains(e.bundle.bundleCtx)))
				{
					String type = null;
					if (e.aiteration > eventId)
						break;

					try
					{
						if (onDispatchThread)
							disp.lastSynchListener = e.listener;
						if (FWLog.measurements)
						{
							startListener = Time.getTick();
							Bundle b = evt.getBundle();
							String loc = b != Framework.systemBundle ? ((BundleImpl)b).getLocation0() : "System Bundle";
							type = NLS.fmt("(BundleEvent.{0}  {1}) for ({2} synchronous)", EventDispatcher.getBundleString(evt.getType()), loc, getListener(e.listener));
							FWLog.instance.measure(NLS.fmt("[Events] [BEGIN] - Dispatching event for listener: {0} in {1}", type, Thread.currentThread().getName()), false);
						}
						if (oldSpace != null)
							Framework.resManAccess.switchToObjectContext(e.listener);
						if (Framework.useSecurity)
							Framework.security.doPrivileged(1, e.listener, evt, null, null);
						else
							((BundleListener)e.listener).bundleChanged(evt);
					}
					catch (Throwable t)
					{
						listenerError(e.bundle, t, false);
					}
					if (FWLog.measurements)
					{
						time0 = Time.getTick() - startListener;
						FWLog.instance.measure(NLS.fmt("[Events] [END] - Dispatching event for listener: {0} took {1}", type, Long.toString(time0)), false);
					}
					if (onDispatchThread)
						disp.lastSynchListener = null;
				}
				e = e.next;
			}
			if (oldSpace != null)
				Framework.resManAccess.switchToContext(ResManAccess.SYS_CONTEXT);

			synchronized (SBLs)
			{
				// Every call counts down the beId it counted up, whether or not it has an oldTask.
				beId--;
				// Marked removals and add marks are applied only once no bundle event is being
				// dispatched, so the list is never unlinked under a running walk.
				if (beId == 0)
				{
					bIteration = 0;
					removeChanges(SBLs);
				}
			}
			// STARTING, STOPPING and LAZY_ACTIVATION are delivered synchronously only
			if ((evt.getType() & sblEvents) == 0)
				if (ctxs == null)
					addEvent(evt);
				else
				{
					// The dispatcher delivers a wrapped event only to the receivers left by the hooks.
					EventWrapper w = new EventWrapper(evt);
					w.receivers = ctxs;
					addEvent(w);
				}
		}
		finally
		{
			if (oldSpace != null)
				Framework.resManAccess.switchToContext(oldSpace);
		}
	}

	public void frameworkEvent(FrameworkEvent evt)
	{
		if (FWLog.LVL >= 4 && FWLog.events)
		{
			String message = new StringBuffer().append("(FrameworkEvent.").append(EventDispatcher.getFrameworkString(evt.getType())).append(")").toString();
			FWLog.instance.debug(0L, NLS.fmt("[Events] Generated event: {0}", message), null);
		}
		Object oldSpace = Framework.resmanEnabled ? Framework.resManAccess.switchToContext(ResManAccess.SYS_CONTEXT) : null;
		try
		{
			addEvent(evt);
		}
		finally
		{
			if (oldSpace != null)
				Framework.resManAccess.switchToContext(oldSpace);
		}
	}

	/**
	 * Returns the class name and hash code of the listener, for logging.
	 * @param one
	 */
	static String getListener(Object one)
	{
		return new StringBuffer().append(one.getClass().getName()).append("@")
					.append(one.hashCode()).toString();
	}

	/**
	 * Lets the bundle event hooks take bundles out of those whose listeners receive the event.
	 * @return the contexts left, or null when no hook is registered
	 */
	private NonExpandableCollection manageBundleEventHooks(BundleEvent evt)
	{
		if (ServicesManager.allBundleEventHook.isEmpty())
			return null;
		HashSet all = new HashSet();
		synchronized (EventDispatcher.SYNCH)
		{
			for (int i = 0; i < disp.bundleListeners.size(); i++)
				all.add(((EventEntry)disp.bundleListeners.elementAt(i)).getBundleContext());
		}
		for (EventEntry e = SBLs.next; e != null; e = e.next)
			all.add(e.getBundleContext());
		NonExpandableCollection ctxs = new NonExpandableCollection(all.toArray(), false, false);
		for (int i = 0; i < ServicesManager.allBundleEventHook.size(); i++)
		{
			ServiceRegistrationImpl serReg = (ServiceRegistrationImpl)ServicesManager.allBundleEventHook.elementAt(i);
			Framework.hookAsyncUtil.callBundleEventHook((org.osgi.framework.hooks.bundle.EventHook)FwImplAccess.getService(serReg.sRef), evt, ctxs, serReg);
		}
		return ctxs;
	}

	/**
	 * Lets the event listener hooks take listeners out of those that receive the event.
	 * @param coll the listener entries, left with those the hooks kept
	 * @param evt
	 */
	private void manageEventListenerHooks(NonExpandableCollection coll, ServiceEvent evt)
	{
		HashMap listeners = new HashMap();
		for (int i = 0; i < coll.size(); i++)
		{
			EventEntry e = (EventEntry)coll.get(i);
			NonExpandableCollection infos = (NonExpandableCollection)listeners.get(e.getBundleContext());
			if (infos == null)
				listeners.put(e.getBundleContext(), infos = new NonExpandableCollection(false, false));
			infos.add0(new LI(e, false));
		}
		for (int i = 0; i < ServicesManager.allEventListenerHook.size(); i++)
		{
			ServiceRegistrationImpl serReg = (ServiceRegistrationImpl)ServicesManager.allEventListenerHook.elementAt(i);
			Framework.hookAsyncUtil.callServiceEventListenerHook((EventListenerHook)FwImplAccess.getService(serReg.sRef), evt, listeners, serReg);
		}
		for (int i = coll.size() - 1; i >= 0; i--)
		{
			EventEntry e = (EventEntry)coll.get(i);
			Collection infos = (Collection)listeners.get(e.getBundleContext());
			if (infos == null || !infos.contains(new LI(e, false)))
				coll.remove(i);
		}
	}

	/**
	 * Lets the registered event hooks filter the listeners that receive the event.
	 * @param coll
	 * @param eventToFire
	 */
	private void manageEventHooks(List coll, ServiceEvent eventToFire)
	{
		ServiceRegistrationImpl serReg = null;
		EventHook eventHook = null;
		for (int i = 0; i < ServicesManager.allEventHook.size(); i++)
		{
			serReg = (ServiceRegistrationImpl)ServicesManager.allEventHook.elementAt(i);
			eventHook = (EventHook)(serReg.factory ? serReg.sRef.getService(Framework.systemBundle, BundleContextImpl.nullCtx, true, !Framework.useMark, null, null) : serReg.s);
			try
			{
				if (FWLog.LVL >= 4 && FWLog.events)
					FWLog.instance.debug(0L, NLS.fmt("Listeners before hook: {0}", coll), null);
				if(Framework.useSecurity)
				    Framework.security.doPrivileged(11, eventHook, eventToFire, coll, null);
				else
				    eventHook.event(eventToFire, coll);
				if(FWLog.LVL >= 4 && FWLog.events)
					FWLog.instance.debug(0L, NLS.fmt("Listeners after hook {0}", coll), null);
			}
			catch (Exception e)
			{
				if (FWLog.LVL >= 2 && FWLog.events)
					FWLog.instance.warning(0, NLS.fmt("Exception in EventHooker bundle: {0}", serReg.bundle.getSymbolicName()), e);
			}
		}
	}

	void manageListenerHook(ServiceRegistrationImpl serReg)
	{
		ListenerHook listHook = (ListenerHook)(serReg.factory ? serReg.sRef.getService(Framework.systemBundle, BundleContextImpl.nullCtx, true, !Framework.useMark, null, null) : serReg.s);
		Vector allListeners = new Vector();
		synchronized(serviceListeners)
		{
			int eventId = sIteration;
			EventEntry e = serviceListeners.next;
			while (e != null)
			{
				// Uses the same visibility rule as dispatch, so the hook sees exactly the
				// listeners a new event would reach.
				if (e.riteration == 0 || e.riteration > eventId)
				{
					if (e.aiteration > eventId)
						break;
					allListeners.add(e);
				}
				e = e.next;
			}
		}
		try
		{
			listHook.added(new NonExpandableCollection(allListeners, false));
		}
		catch (Exception exc)
		{
			if (FWLog.LVL >= 2 && (FWLog.events || FWLog.services))
				FWLog.instance.warning(0, "Exception in Listener Hook in added operation.", exc);
		}
	}

	/**
	 * Delivers the service event synchronously to the matching service listeners.
	 *
	 * @param evt
	 * @param reg
	 * @param register
	 * @param oldTask
	 */
	protected void serviceChanged(ServiceEvent evt, ServiceRegistrationImpl reg, boolean register, Object oldTask)
	{
		ServiceReferenceImpl ref = (ServiceReferenceImpl)evt.getServiceReference();
		if (FWLog.LVL >= 4 && FWLog.events)
			FWLog.instance.debug(0L, NLS.fmt("[Events] Generated event: (ServiceEvent.{0} {1})",
					EventDispatcher.getServiceString(evt.getType()), ServicesManager.toString(ref.getBundleLocation(), reg.classes)), null);
		long startListener = 0, time0 = 0;
		Object callContext = Framework.resmanEnabled ? Framework.resManAccess.switchToContext(ResManAccess.SYS_CONTEXT) : null;
		// lastSynchListener is set only on the dispatcher thread, to show which synchronous
		// listener it is running.
		boolean onDispatchThread = Thread.currentThread() == disp.getThread();
		int eventId;
		synchronized (serviceListeners)
		{
			eventId = sIteration;
			sIteration++;
			seId++;
		}
		EventEntry e = serviceListeners.next;
		if(ServicesManager.allEventHook.isEmpty() && ServicesManager.allEventListenerHook.isEmpty())
		{
			ServiceEvent eventModifiedEndMatch = null;
			while (e != null)
			{
				if (e.riteration == 0 || e.riteration > eventId)
				{
					String type = null;
					if (e.aiteration > eventId)
						break;
					try
					{
						ServiceEvent eventToFire;
						if (e.filter != null && !e.filter.match(ref))
						{
							// For a MODIFIED event, a listener whose filter matched the old
							// properties but not the new ones receives MODIFIED_ENDMATCH; one such
							// event is created and then shared.
							if (evt.getType() == ServiceEvent.MODIFIED && e.filter.matchOldProperties(ref))
							{
								if (eventModifiedEndMatch == null)
									eventToFire = eventModifiedEndMatch = new ServiceEvent(ServiceEvent.MODIFIED_ENDMATCH, ref);
								else
									eventToFire = eventModifiedEndMatch;
							}
							else
							{
								e = e.next;
								continue;
							}
						}
						else
							eventToFire = evt;
						if (onDispatchThread)
							disp.lastSynchListener = e.listener;
						if (FWLog.measurements)
						{
							String classes = ServicesManager.toString(null, reg.classes);
							type = NLS.fmt("(ServiceEvent.{0} {1}) for {2}", EventDispatcher.getServiceString(evt.getType()), classes, getListener(e.listener));
							FWLog.instance.measure(NLS.fmt("[Events] [BEGIN] - Dispatching event for listener: {0} in {1}", type, Thread.currentThread().getName()), false);
							startListener = Time.getTick();
						}
						synchronized (reg.SYNCH)
						{
							if (register)
							{
								// If the registration was unregistered while dispatching
								// REGISTERED, the remaining listeners are not notified.
								if (reg.unregistered != 0)
									break;
								// Records how far REGISTERED has been delivered, so an event for
								// the same registration stops at listeners that have not yet seen
								// it.
								reg.eventEntryId = e.entryId;
							}
							else if (reg.eventEntryId < e.entryId)
								if (reg.dependencies == null || reg.dependencies.get(e.bundle) == null)
									break;
						}
						if ((e.listener instanceof AllServiceListener) ||
								ref.isAssignableTo(e.bundle == null ? Framework.systemBundle : e.bundle, true))
						{
							if (Framework.useSecurity)
							{
								if (e.bundle == null || reg.classes.length == 0)
									Framework.security.doPrivileged(0, e.listener, eventToFire, null, null);
								else if (Framework.security.checkServicePermissions(e.bundle.perms, ref, "get"))
									Framework.security.doPrivileged(0, e.listener, eventToFire, null, null);
							}
							else
							{
								if (callContext != null)
									Framework.resManAccess.switchToObjectContext(e.listener);
								((ServiceListener)e.listener).serviceChanged(eventToFire);
							}
						}
					}
					catch (Throwable t)
					{
						listenerError(e.bundle, t, false);
					}
					if (FWLog.measurements)
					{
						time0 = Time.getTick() - startListener;
						FWLog.instance.measure(NLS.fmt("[Events] [END] - Dispatching event for listener: {0} took {1}", type, Long.toString(time0)), false);
					}
					if (onDispatchThread)
						disp.lastSynchListener = null;
				}
				e = e.next;
			}
			// sPropsOld is cleared only when the walk ran to the end; after a break it is kept.
			if (e == null)
				reg.sPropsOld = null;
		}
		else
			processEventsWithEventHook(e, null, eventId, ref, evt, reg, onDispatchThread, register);
		synchronized (serviceListeners)
		{
			if (register)
				reg.eventEntryId = Integer.MAX_VALUE;
			seId--;
			if (seId == 0)
			{
				sIteration = 0;
				removeChanges(serviceListeners);
			}
		}
		if (callContext != null)
			Framework.resManAccess.switchToContext(callContext);
	}

	/**
	 * Delivers the service event to the listeners starting at e, after the
	 * registered event hooks have filtered them.
	 */
	private void processEventsWithEventHook(EventEntry e, Object oldTask, int eventId, ServiceReferenceImpl ref, ServiceEvent evt, ServiceRegistrationImpl reg, boolean onDispatchThread, boolean register)
	{
		long startListener = 0, time0 = 0;
		Object callContext = Framework.resmanEnabled ? Framework.resManAccess.switchToContext(ResManAccess.SYS_CONTEXT) : null;
		NonExpandableCollection allListeners2 = new NonExpandableCollection(true, false);
		while (e != null)
		{
			if (e.riteration == 0 || e.riteration > eventId)
			{
				if (e.aiteration > eventId)
					break;
				allListeners2.add0(e);
			}
			e = e.next;
		}
		// Hooks are only called if at least one listener is visible; they may remove entries from
		// the collection.
		if(!allListeners2.isEmpty())
		{
			manageEventHooks(allListeners2, evt);
			manageEventListenerHooks(allListeners2, evt);
		}
		ServiceEvent eventToFire = null;
		ServiceEvent eventModifiedEndMatch = null;
		EventEntry resi = null;
		int size = allListeners2.size();
		for(int i = 0; i < size; i++)
		{
			resi = (EventEntry)allListeners2.get(i);
			// Entries are checked again after the hooks ran, since a listener may have been marked
			// removed during the hook calls.
			if(resi != null && (resi.riteration == 0 || resi.riteration > eventId))
			{
				String type = null;
				if (resi.aiteration > eventId)
					break;
				try
				{
					if (resi.filter != null && !resi.filter.match(ref))
					{
						if (evt.getType() == ServiceEvent.MODIFIED && resi.filter.matchOldProperties(ref))
						{
							if (eventModifiedEndMatch == null)
								eventToFire = eventModifiedEndMatch = new ServiceEvent(ServiceEvent.MODIFIED_ENDMATCH, ref);
							else
								eventToFire = eventModifiedEndMatch;
						}
						else
							continue;
					}
					else
						eventToFire = evt;
					if (onDispatchThread)
						disp.lastSynchListener = resi.listener;
					if (FWLog.measurements)
					{
						String classes = ServicesManager.toString(null, reg.classes);
						type = NLS.fmt("(ServiceEvent.{0} {1}) for {2}", EventDispatcher.getServiceString(evt.getType()), classes, getListener(resi.listener));
						FWLog.instance.measure(NLS.fmt("[Events] [BEGIN] - Dispatching event for listener: {0} in {1}", type, Thread.currentThread().getName()), false);
						startListener = Time.getTick();
					}
					synchronized (reg.SYNCH)
					{
						if (register)
						{
							if (reg.unregistered != 0)
								break;
							reg.eventEntryId = resi.entryId;
						}
						else if (reg.eventEntryId < resi.entryId)
							if (reg.dependencies == null || reg.dependencies.get(resi.bundle) == null)
								break;
					}
					if (resi.listener instanceof AllServiceListener || ref.isAssignableTo(resi.bundle == null ? Framework.systemBundle : resi.bundle, true))
					{
						if (Framework.useSecurity)
						{
							if (resi.bundle == null || reg.classes.length == 0 )
								Framework.security.doPrivileged(0, resi.listener, eventToFire, null, null);
							else if (Framework.security.checkServicePermissions(resi.bundle.perms, ref, "get"))
								Framework.security.doPrivileged(0, resi.listener, eventToFire, null, null);
						}
						else
						{
							if (callContext != null)
								Framework.resManAccess.switchToObjectContext(resi.listener);
							((ServiceListener)resi.listener).serviceChanged(eventToFire);
						}
					}
				}
				catch (Throwable t)
				{
					listenerError(resi.bundle, t, false);
				}
				if (FWLog.measurements)
				{
					time0 = Time.getTick() - startListener;
					FWLog.instance.measure(NLS.fmt("[Events] [END] - Dispatching event for listener: {0} took {1}", type, Long.toString(time0)), false);
				}
				if(onDispatchThread)
					disp.lastSynchListener = null;
			}
		}
		// resi is null only when no listener was visible, so unlike the plain path, sPropsOld is
		// kept after any listener was processed.
		if (resi == null)
			reg.sPropsOld = null;
	}
}
