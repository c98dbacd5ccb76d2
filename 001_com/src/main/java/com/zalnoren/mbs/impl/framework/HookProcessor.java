package com.zalnoren.mbs.impl.framework;

import com.zalnoren.mbs.framework.hooks.service.RegisterHook;
import com.zalnoren.mbs.impl.framework.module.resman.ResManAccess;
import com.zalnoren.util.propertiesfile.NLS;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.hooks.bundle.CollisionHook;
import org.osgi.framework.hooks.bundle.EventHook;
import org.osgi.framework.hooks.bundle.FindHook;
import org.osgi.framework.hooks.resolver.ResolverHook;
import org.osgi.framework.hooks.resolver.ResolverHookFactory;
import org.osgi.framework.hooks.service.EventListenerHook;
import org.osgi.framework.hooks.service.ListenerHook;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleRequirement;

/**
 * Runs hook calls on a separate thread so a caller can wait with a timeout; a hook that does not
 * finish in time is blacklisted and its processor replaced.
 */
public class HookProcessor extends Thread {
	// The watchdog config properties.
	private static final String HOOK_IS_SYNC_PROPERTY = "mbs.hooks.synch";
 
	private static final String FLAG_TRUE = "true";
 
	// The hook type identifiers.
	static final int BUNDLE_EVENT_HOOK = 1;
	static final int BUNDLE_FIND_HOOK = 2;
	static final int BUNDLE_COLLISION_HOOK = 3;
	static final int SERVICE_EVENT_HOOK = 4;
	static final int SERVICE_EVENT_LISTENER_HOOK = 5;
	static final int SERVICE_FIND_HOOK = 6;
	static final int SERVICE_LISTENER_HOOK_ADD = 7;
	static final int SERVICE_LISTENER_HOOK_REMOVE = 8;
	static final int RESOLVER_HOOK_BEGIN = 9;
	static final int RESOLVER_HOOK_FILTER_RES = 10;
	static final int RESOLVER_HOOK_FILTER_COL = 11;
	static final int RESOLVER_HOOK_FILTER_MATCHES = 12;
	static final int RESOLVER_HOOK_END = 13;
	static final int SERVICE_REGISTRATION_HOOK = 20;
 
	// The config properties loading flag.
	private static boolean initProps = false;
 
	// Currently active hook processors.
	private static Map<Integer, HookProcessor> active = new Hashtable<Integer, HookProcessor>(2);
 
	// Active hook processors monitors.
	private static Map<HookProcessor, Object> locks = new Hashtable<HookProcessor, Object>(2);
 
	// Active hook processors run monitors.
	private static Map<HookProcessor, Object> runlocks = new Hashtable<HookProcessor, Object>(2);
	 
	// Timeout hooks to be ignored.
	private static List<Object> blacklist = new ArrayList<Object>(1);
 
	// Main lock for non-existent locks.
	private static Object mlock = new Object();
 
	// Whether Target hooks will be blacklisted once caught timeout-ing.
	private static boolean blacklistHooks = true;
 
	// Whether Target hook calls will be launched in their own thread.
	private static boolean innerHooksThread = false;
 
	// The hook call timeout milis.
	private static long hookTimeout = 10000;
 
	// Sequence counter for HookProcessor IDs.
	private static int hidCounter = 0;
 
	// Queue size above which an idle queue is reset.
	private static final int QUEUE_CLEAN_SIZE = 25;
 
	/** The object used to synchronize the thread. */
	private Object synch = new Object();
 
	/** The object used to synchronize the thread aliveness flag. */
	private Object aliveLock = new Object();
 
	/** The object used to synchronize the queue cleanup. */
	private Object freeSynch = new Object();
 
	/** The list of event Target hooks to be called. */
	private List<HookArgData> queue = new ArrayList<HookArgData>(2);
 
	/** The currenct hook processing index position. */
	private int index = 0;
 
	/** The close flag. */
	private boolean closed = false;
 
	/** The processing flag. */
	private boolean processing = false;
 
	/** The flag used to stop this thread. */
	private volatile boolean keepAlive = true;
	
	/**
	 * Creates new hook processor.
	 */
	private HookProcessor() {
		// Passing a null thread group means the thread joins the creating thread's group.
		super(null, null, "HookProcessor");
	 
		// the first run will load general config data
		if ( ! initProps) {
			// Loaded once by the first processor; a timeout value that cannot be parsed keeps the
			// 10000 ms default.
			initProps = true;
			String value = Framework.sysprops.getProperty("mbs.hooks.blacklist");
			blacklistHooks = ! "false".equals(value);
			value = Framework.sysprops.getProperty("mbs.hooks.timeout");
			try {
				if (value != null)
					hookTimeout = Long.parseLong(value);
			} catch (Exception ignore) {}
			value = Framework.sysprops.getProperty("mbs.hooks.innerHooksThread");
			innerHooksThread = FLAG_TRUE.equals(value);
		}
	 
		// Store an implicit lock.
		locks.put(this, new Object());
	 
		// Store an implicit run lock.
		runlocks.put(this, new Object());
	}
 
	/**
	 * Starts a start hook processor thread and returns its ID.
	 * 
	 * @return the ID of hook processor thread that for usage in APIs which call hooks
	 */
	static int startWatchdog() {
		HookProcessor hp = new HookProcessor();
		hp.start();

		// The id is assigned after start, so the thread may already be running before it can be
		// looked up; ids grow by one from 0.
		active.put(new Integer(hidCounter++), hp);
 
		return hidCounter - 1;
	}
 
	/**
	 * Stops a concrete hook processor.
	 * 
	 * @param id specifies the hook processor ID
	 */
	static void stopWatchdog(int id) {
		HookProcessor hp = active.remove(new Integer(id));
		if (hp == null)
			return;
		if (hp.isAlive())
			hp.close();
	}

	/**
	 * Returns Thread object of concrete hook processor.
	 * 
	 * @param id specifies the hook processor ID
	 */
	static Thread getThread(int id) {
		return active.get(new Integer(id));
	}
 
	/**
	 * Returns whether a concrete hook processor is not stopped.
	 * 
	 * @param id specifies the hook processor ID
	 * 
	 * @return whether a concrete hook processor is not stopped
	 */
	static boolean pollAlive(int id) {
		HookProcessor hp = active.get(new Integer(id));
		if (hp == null)
			return false;
		// Setting keepAlive here, under the same lock that run checks, stops the thread from
		// taking its two-idle-rounds exit.
		synchronized (hp.aliveLock) {
			if ( ! hp.closed) {
				hp.keepAlive = true;
				return true;
			}
		}
		// The closed processor is dropped, so later lookups of this id return null.
		active.remove(new Integer(id));
		return false;
	}
 
	/**
	 * Sets the state for internal flag needed to check if given hook processor is alive.
	 * 
	 * @param id specifies the hook processor ID
	 * @param keepAlive the value to set for the internal flag indicating hook processor state
	 */
	static void setKeepAlive(int id, boolean keepAlive) {
		HookProcessor hp = active.get(new Integer(id));
		if (hp == null)
			return;
		synchronized (hp.aliveLock) {
			hp.keepAlive = keepAlive;
		}
	}
 
	/**
	 * Runs once by putting current thread in synch-wait state a given hook, which type is with given number.
	 * 
	 * @param type specifies the hook type
	 * @param hook specifies a hook to be called
	 * @param params specifies arguments for the hook call
	 * 
	 * @return the result of hook call
	 */
	static Object runHook(int type, Object hook, Object[] params) {
		// Run the given hook and store potencial exception.
		Object result = runHook0(type, hook, params);

		// Throwables from the hook come back as the return value, not thrown; SecurityException
		// and IllegalArgumentException are rewrapped with a message naming the hook.
		if (result instanceof Throwable) {
			// Errors/exceptions:
			// - will be caught and logged;
			// - will be thrown again to alert.
			String msg = NLS.fmt("Error calling hook {0} - {1}!", hook,
					((Throwable)result).getMessage());
			Throwable he = null;
			// Creating the wrapper is guarded, so the original throwable is returned if creation
			// fails.
			if (result instanceof SecurityException) {
				try {
					he = new SecurityException(msg, (Throwable)result);
				} catch (Throwable ignore) {}
			} else if (result instanceof IllegalArgumentException) {
				try {
					he = new IllegalArgumentException(msg, (Throwable)result);
				} catch (Throwable ignore) {}
			}
			if (he == null)
				he = (Throwable)result;
			// Runtime exceptions of a RegisterHook are not logged
			if ( ! (hook instanceof RegisterHook && result instanceof RuntimeException)) {
				if (FWLog.LVL >= 2)
					FWLog.instance.warning(0, msg, he);
			}
			return he;
		}
		return result;
	}
 
	/**
	 * Runs once by putting current thread in synch-wait state a given hook, which type is with given number.
	 * 
	 * @param type specifies the hook type
	 * @param hook specifies a hook to be called
	 * @param params specifies arguments for the hook call
	 *  
	 * @return the result of hook call
	 */
	static Object runHook0(int type, Object hook, Object[] params) {
		// Skip blacklisted hooks.
		if (blacklist.indexOf(hook) != -1)
			return new Boolean(false);
 
		// Begin searching for hook processor for reusing.
		int id = ServicesManager.hpid;
		HookProcessor hp = active.get(new Integer(id));
 
		// Already in the hook processor thread.
		if (Thread.currentThread() == hp) {
			if (innerHooksThread) {
				// Create sub-processor and pass current thread.
				HookProcessor h = new HookProcessor();
				h.start();
				// Id -1 marks a sub-processor, which is not re-created or registered after a
				// timeout.
				try {
					return runHook(h, -1, type, true, hook, params);
				} finally {
					h.close();
					locks.remove(h);
					runlocks.remove(h);
				}
			} else {
				// Call directly to synchronous hook.
				HookArgData ha = new HookArgData(type, hook, params);
				hp.processHook(ha);
				return ha.returnValue;
			}
		}
 
		// Get processor run lock, if any, or use main lock.
		Object rlock = (hp != null) ? runlocks.get(hp) : mlock;
		if (rlock == null)
			rlock = mlock;
 
		// Run hook process and wait till it ends.
		Object o;
		// The run lock lets only one caller at a time use a processor, so each caller's queue
		// index and wakeup match its own hook.
		synchronized (rlock) {
			o = runHook(hp, id, type, true, hook, params);
		}
		return o;
	}
	
	/**
	 * Runs once by putting current thread in synch-wait state a given hook, which type is with given number.
	 * 
	 * @param hp specifies a hook processor to be used
	 * @param id specifies a hook processor ID to be used
	 * @param type specifies the hook type
	 * @param retry specifies whether retry must be called
	 * @param hook specifies a hook to be called
	 * @param params specifies arguments for the hook call
	 *  
	 * @return the result of hook call
	 */
	private static Object runHook(HookProcessor hp, int id, int type, boolean retry, Object hook, Object[] params) {
		boolean recreate = false;
		HookArgData last = null;
 
		// Get processor monitor, if any, or leave unused.
		Object listener = (hp != null) ? locks.get(hp) : null;
 
		// Cannot wait for movement on non-existent object - return prematurely.
		if (listener == null)
			return (retry) ? runHook(hp, id, type, false, hook, params) : new Boolean(false);

		// Enter waiting state and call Target hook.
		synchronized (listener) {
			if (hp.closed || ! hp.isAlive()) {
				// Closed - return prematurely.
				return (retry) ? runHook(hp, id, type, false, hook, params) : new Boolean(false);
			} else {
				// Active - conserve queue indexes while processing.
				synchronized (hp.freeSynch) {
					// While set, run will not swap the queue, which keeps the index returned by
					// addHook valid.
					hp.processing = true;
				}
			}
 
			// Add hook to queue and get its index.
			int ind = hp.addHook(type, hook, params);
			boolean interrupted = false;
			long end = System.currentTimeMillis() + hookTimeout;
			long rest = hookTimeout;
			do {
				try {
					// Wait till result is returned or timed out.
					listener.wait(rest);
					break;
				} catch (InterruptedException ie) {
					interrupted = true;
					rest = (hookTimeout > 0) ? end - System.currentTimeMillis() : 0;
				}
			} while ((rest > 0 || hookTimeout <= 0) && ! hp.queue.get(ind).isFinished);
			if (interrupted)
				Thread.currentThread().interrupt();
			last = hp.queue.get(ind);
			// The slot is nulled so the finished entry can be freed.
			hp.queue.set(ind, null);
			synchronized (hp.freeSynch) {
				hp.processing = false;
			}
			// Try to blacklist hook.
			if ( (last != null) && ! last.isFinished) {
				// Timeout - log and add to blacklist.
				if (FWLog.LVL >= 1)
					FWLog.instance.error(0, NLS.fmt("Hook {0} has hanged during operation!", hook), null);
				if (blacklistHooks) {
					blacklist.add(hook);
					if (FWLog.LVL >= 4)
						FWLog.instance.debug(0, NLS.fmt("Hanged hook {0} will be blacklisted!", hook), null);
				}
				// Stop current hook processor - it is obviously stuck.
				recreate = true;
				hp.close();
				interruptThread(hp);
				locks.remove(hp);
 
				// Create a new thread, if not a sub-processor at current level.
				if (id != -1) {
					hp = new HookProcessor();
					hp.start();
					active.put(new Integer(id), hp);
				}
			}
		}
 
		// Return result
		return (recreate) ? new Boolean(false) : last.returnValue;
	}

	/**
	 * Interrupts internal interaction of a given thread on timeout.
	 * 
	 * @param t specifies the thread to be interrupted
	 */
	private static void interruptThread(final Thread t) {
		if (Framework.useSecurity) {
			try {
				Framework.security.doPrivileged(74, t, null, null, null);
			} catch (Exception e) {}
		} else {
			t.interrupt();
		}
	}
 
	/**
	 * Adds given hook to current hook processor queue and returns its index.
	 * 
	 * @param type specifies the hook type
	 * @param hook specifies a hook to be added
	 * @param params specifies arguments for the hook call
	 *  
	 * @return the index of added hook in current hook processor queue
	 */
	private int addHook(int type, Object hook, Object[] params) {
		// Under security the caller's access control context is captured so the hook runs with the
		// caller's permissions, and it is cleared once the hook finishes.
		synchronized (synch) {
			HookArgData hookArgData = new HookArgData(type, hook, params);
			if (Framework.useSecurity) {
				Framework.fwAccess.setAccessControlContext(hookArgData,
						AccessController.getContext());
			}
			queue.add(hookArgData);
			synch.notify();
			// Index stays valid only while processing blocks the queue reset in run.
			return queue.size() - 1;
		}
	}
 
	/**
	 * Closes the current hook processor thread.
	 */
	private void close() {
		synchronized (synch) {
			closed = true;
			synch.notify();
		}
	}
 
	/**
	 *  Runs one hook in current thread context.
	 *  
	 * @param args specifies the arguments to be passed to a hook
	 */
	private void processHook(HookArgData args) {
		try {
			if (Framework.useSecurity) {
				Framework.security.doPrivileged(15, this,
						args, null, null);
			} else {
				process0(args);
			}
		} catch (Throwable exc) {
			args.returnValue = exc;
		} finally {
			if (Framework.useSecurity) {
				Framework.fwAccess.setAccessControlContext(args, null);
			}
			// Set in finally so a throwing hook still counts as finished and is not blacklisted.
			args.isFinished = true;
		}
	}

	/**
	 * Runs one hook in current thread context.
	 * 
	 * @param arg specifies the arguments to be passed to a hook
	 */
	public void process0(Object arg) {
		// Parameters are cast by position per hook type; a mismatched array throws
		// ClassCastException, which processHook stores as the result.
		HookArgData args = (HookArgData)arg;
 
		// Switch the context.
		if (Framework.resmanEnabled)
			Framework.resManAccess.switchToObjectContext(args.hook);
 
		try {
			// Call the beast.
			switch (args.type) {
				case BUNDLE_EVENT_HOOK:
					((EventHook)args.hook).event(
							(BundleEvent)args.params[0],
							(Collection)args.params[1]);
					break;
				case BUNDLE_FIND_HOOK:
					((FindHook)args.hook).find(
							(BundleContext)args.params[0],
							(Collection)args.params[1]);
					break;
				case BUNDLE_COLLISION_HOOK:
					((CollisionHook)args.hook).filterCollisions(
							(Integer)args.params[0],
							(Bundle)args.params[1],
							(Collection)args.params[2]);
					break;
				case SERVICE_EVENT_HOOK:
					((org.osgi.framework.hooks.service.EventHook)args.hook).event(
							(ServiceEvent)args.params[0],
							(Collection)args.params[1]);
					break;
				case SERVICE_EVENT_LISTENER_HOOK:
					((EventListenerHook)args.hook).event(
							(ServiceEvent)args.params[0],
							(Map)args.params[1]);
					break;
				case SERVICE_FIND_HOOK:
					((org.osgi.framework.hooks.service.FindHook)args.hook).find(
							(BundleContext)args.params[0],
							(String)args.params[1],
							(String)args.params[2],
							(Boolean)args.params[3],
							(Collection)args.params[4]);
					break;
				case SERVICE_LISTENER_HOOK_ADD:
					((ListenerHook)args.hook).added(
							(Collection)args.params[0]);
					break;
				case SERVICE_LISTENER_HOOK_REMOVE:
					((ListenerHook)args.hook).removed(
							(Collection)args.params[0]);
					break;
				case RESOLVER_HOOK_BEGIN:
					// Only the resolver begin call yields a value; other hook types leave
					// returnValue unset.
					args.returnValue = ((ResolverHookFactory)args.hook).begin(
							(Collection)args.params[0]);
					break;
				case RESOLVER_HOOK_FILTER_RES:
					((ResolverHook)args.hook).filterResolvable(
							(Collection)args.params[0]);
					break;
				case RESOLVER_HOOK_FILTER_COL:
					((ResolverHook)args.hook).filterSingletonCollisions(
							(BundleCapability)args.params[0],
							(Collection)args.params[1]);
					break;
				case RESOLVER_HOOK_FILTER_MATCHES:
					((ResolverHook)args.hook).filterMatches(
							(BundleRequirement)args.params[0],
							(Collection)args.params[1]);
					break;
				case RESOLVER_HOOK_END:
		                    ((ResolverHook)args.hook).end();
		                    break;
				case SERVICE_REGISTRATION_HOOK:
					((RegisterHook)args.hook).registering(
							(Bundle)args.params[0],
							(String[])args.params[1],
							args.params[2],
							(Dictionary)args.params[3],
							(AccessControlContext)args.params[4]);
					break;
				default:
					break;
			}
		} finally {
			// Return the context
			if (Framework.resmanEnabled)
				Framework.resManAccess.switchToObjectContext(ResManAccess.SYS_CONTEXT);
		}
	}
 
	/**
	 * Processes queued hook calls until this hook processor is closed.
	 */
	public void run() {
		// The thread ends after two consecutive idle checks with keepAlive false.
		boolean lastIter = false;
		while ( ! closed) {
			// Reset a grown queue while no caller is waiting on it.
			synchronized (freeSynch) {
				// Example: after 26 finished calls with no waiting caller, the queue is replaced
				// and index returns to 0.
				if ((queue.size() > QUEUE_CLEAN_SIZE) && ! processing) {
					queue = new ArrayList<HookArgData>(2);
					index = 0;
				}
			}
 
			// Walk through queue.
			synchronized (synch) {
				// Waits only when all queued entries are consumed; closing or adding a hook wakes
				// it early.
				if (index == queue.size()) {
					// Nothing to look for - wait.
					try {
						synch.wait(hookTimeout);
					} catch (InterruptedException ignore) {}
				}
 
				// Stop after two consecutive idle checks without keep-alive.
				synchronized (aliveLock) {
					if ( ! keepAlive && index == queue.size()) {
						if (lastIter) {
							closed = true;
							return;
						} else
							lastIter = true;
					} else
						lastIter = false;
				}
				// Stop if closed.
				if (closed) return;
			}
 
			// Process the current element from queue and wake up the waiting caller.
			if (index < queue.size()) {
				processHook(queue.get(index++));
				Object listener = locks.get(this);
				if (listener != null) {
					synchronized (listener) {
						listener.notifyAll();
					}
				}
			}
		}
	}
 
	/**
	 * Provides the same result when checking whether a given service registration is going to be synchronously invoked.
	 * 
	 * @param hookReg specifies service registration to be checked
	 * 
	 * @return whether a given service registration is going to be synchronously invoked
	 */
	static boolean isSyncHook(ServiceRegistrationImpl<?> hookReg) {
		if (hookReg.sProps == null)
			return false;
		Object value = hookReg.sProps.get(HOOK_IS_SYNC_PROPERTY);
		// Accepts Boolean.TRUE or a case-insensitive "true" string; a missing property means
		// asynchronous.
		return Boolean.TRUE.equals(value) ||
		(value instanceof String && FLAG_TRUE.equalsIgnoreCase((String)value));
	}
}
