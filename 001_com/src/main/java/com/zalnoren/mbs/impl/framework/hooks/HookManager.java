/*
 * Runs hook jobs under a timeout, using executionLock to guard the isExecuting flag. The first
 * caller claims the single-thread main executor. While it is taken, later jobs go to a fork-join
 * pool sized to the processor count, or run on the caller when that pool is fully busy. Re-entrant
 * calls, a disabled watchdog and hooks flagged as synchronous go through HookSyncExecutor. Each
 * result is written into the job as a status: 0 with the result, 1 with the failure or null, and 2
 * after a timeout. A hook that times out can be added to the static blacklist, and from then on it
 * is skipped.
 */
package com.zalnoren.mbs.impl.framework.hooks;

import com.zalnoren.mbs.impl.framework.FWLog;
import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.mbs.impl.framework.FwImplAccess;
import com.zalnoren.mbs.impl.framework.PrivThManagerImpl;
import com.zalnoren.mbs.impl.framework.ResolverHookExt;
import com.zalnoren.mbs.impl.framework.ServiceRegistrationImpl;
import com.zalnoren.mbs.impl.framework.protectedtypes.BlacklistMap;
import com.zalnoren.util.propertiesfile.NLS;

import java.util.Dictionary;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.osgi.framework.ServiceRegistration;

/**
 * The class executes hook operations with a dynamic number (up to the number of processors) of threads. 
 */
public class HookManager implements HookAsyncExecutor {

	/**
	 * Timeout is set to 30s by default.
	 */
	private static final long DEFAULT_HOOK_TIMEOUT = 30000;
	
	/** 
	 * Map for blacklisted hooks.
	*/
	private static BlacklistMap blacklistedHooks = new BlacklistMap();
	
	private ExecutorService mainExecutor; 
	private Object alternativeExecutor; // if main is taken by another job, run this one
	private Lock executionLock;
	/**
	 * This is true while one job owns mainExecutor. It is set under executionLock and cleared in
	 * the finally block of executeHookOperation0.
	 */
	private volatile boolean isExecuting = false;
	private volatile boolean isDisposed = false;

	/**
	 * the timeout to wait execution for hooks
	 */
	private long hookTimeout = DEFAULT_HOOK_TIMEOUT;
	
	/**
	 * Specifies whether to blacklist failed hooks
	 */
	private boolean blacklistHooks;
	/**
	 * The same factory serves both executors and every main executor that replaces one after a
	 * timeout.
	 */
	private HookThreadFactory factory = null; 
	
	/**
	 * Marks threads that already execute a hook operation;
	 * nested hook operations are executed synchronously.
	 */
	private ThreadLocal<Boolean> isBusy = new ThreadLocal<Boolean>();

	public HookManager() throws ClassNotFoundException {
		/* 
		 * If the class loading fails for java.util.concurrent classes,
		 * the whole HookManager won't succeed. 
		 */
		tryLoadClasses();
		
		executionLock = new ReentrantLock();
		// Blacklisting stays on unless the property is exactly "false". Null or "FALSE" keep it
		// on, because equals is case-sensitive.
		blacklistHooks = !"false".equals(Framework.sysprops.
				getProperty("mbs.hooks.blacklist"));
		
		// The timeout is a Number or a numeric String in milliseconds; for example, "5000" waits 5
		// s. Any other value, or a string that fails to parse, keeps 30000.
		Object timeout = Framework.sysprops.getProperty("mbs.hooks.timeout");
		if (timeout instanceof Number) {
			this.hookTimeout = ((Number) timeout).longValue();
		} else if (timeout instanceof String) {
			try {
				hookTimeout = Long.parseLong((String) timeout);
			} catch (NumberFormatException e) {
				// keep prev
			}
		}
		
		factory = new HookThreadFactory();
		alternativeExecutor = new ForkJoinPool(
				Runtime.getRuntime().availableProcessors(),
				factory,
				null, false);
		// The factory builds fork-join workers from this stored pool and ignores the pool passed
		// to it. So the pool must be set before the first submission creates a worker.
		factory.setPool(alternativeExecutor);
		// Core size is 0, at most one thread is kept for 60 s when idle, and the queue holds two
		// tasks.
		mainExecutor = new ThreadPoolExecutor(0, 1, 60,
				TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(2), factory);
	}
	
	/**
	 * Try to load classes: if it fails, it throws an exception.
	 */
	private void tryLoadClasses() throws ClassNotFoundException {
		// Class.forName throws ClassNotFoundException when a class is absent, so the constructor
		// fails before any executor is built.
		Class.forName("java.util.concurrent.ForkJoinPool");
		Class.forName("java.util.concurrent.ForkJoinWorkerThread");
		Class.forName("java.util.concurrent.RejectedExecutionException");
		Class.forName("java.util.concurrent.TimeUnit");
		Class.forName("java.util.concurrent.TimeoutException");
		Class.forName("java.util.concurrent.Future");
		new HookThreadFactory();
	}

	public boolean executeHookOperation(HookJob job) {
		// A job runs synchronously, and the method returns true, in these cases: this thread is
		// already marked busy, the watchdog is off, or either the registration or the hook is
		// flagged synchronous.
		if (isBusy.get() == Boolean.TRUE
				|| !Framework.useHookWD
				|| isSyncHook(job.getServiceRegistration())
				|| isSyncHook(job.getHook())) {
			HookSyncExecutor.executeHookSynchronously(job);
			return true;
		}
		
		// The flag is reset to FALSE in finally, so a later call on this thread takes the
		// asynchronous path again.
		isBusy.set(Boolean.TRUE);
		try {
			return executeHookOperation0(job);
		} finally {
			isBusy.set(Boolean.FALSE);
		}
	}
	
	private boolean executeHookOperation0(HookJob job) {
		// A blacklisted hook is not called. The job gets status 1 with null, and the call still
		// counts as processed.
		if (blacklistHooks && blacklistedHooks.isBlacklisted(job.getHook())) {
			if (FWLog.LVL >= 4) {
				FWLog.instance.debug(0, NLS.fmt("Hook {0} will not be called, "
						+ "because it is blacklisted.", job.getHook()), null);
			}
			job.setStatus(new HookJobStatus(1, null));
			return true;
		}
		
		boolean executeInNewThread = false;
		
		// The disposal check, the busy check and the claim on mainExecutor all happen under one
		// lock, so two callers cannot both claim it.
		executionLock.lock();
		if (isDisposed) {
			executionLock.unlock();
			job.setStatus(new HookJobStatus(1, null));
			return true;
		}
		
		if (isExecuting) {
			// When every fork-join worker is active, for example 4 active at parallelism 4, the
			// job runs on this thread with no timeout.
			if (((ForkJoinPool) alternativeExecutor).getParallelism() ==
				((ForkJoinPool) alternativeExecutor).getActiveThreadCount()) {
				executionLock.unlock();
				HookSyncExecutor.executeHookSynchronously(job);
				return true;
			}
			
			executeInNewThread = true;
		} else {
			isExecuting = true;
		}
		executionLock.unlock();
		
		if (executeInNewThread) {
			return executeInNewThread(job);
		}	
		
		Future<?> future = null;
		HookRunnable r = new HookRunnable(job);
		try {
			// future.get blocks for at most hookTimeout ms. r.getResult is read only after it
			// returns, once the run has finished.
			future = mainExecutor.submit(r);
			future.get(hookTimeout, TimeUnit.MILLISECONDS);
			
			job.setStatus(new HookJobStatus(0,
			   r.getResult()));
			
		} catch (InterruptedException e) {
			job.setStatus(new HookJobStatus(1, e));
			return true;
		} catch (ExecutionException e) {
			job.setStatus(new HookJobStatus(1, 
			   e.getCause()));
			return true;
		} catch (TimeoutException e) {
			if (FWLog.LVL >= 1) {
				FWLog.instance.error(0, 
						NLS.fmt("Hook {0} has hanged during operation!", job.getHook()), null);
			}
			
			if (blacklistHooks) {
				blacklistedHooks.blacklist(job.getHook());
				
				if (FWLog.LVL >= 4) {
					FWLog.instance.debug(0, 
							NLS.fmt("Hanged hook {0} will be blacklisted!", job.getHook()), null);
				}
			}
			
			job.setStatus(new HookJobStatus(2, null));
			
			// The executor's only thread may still be inside the hung hook, so the executor is
			// shut down and replaced. This happens before finally clears isExecuting, so no other
			// caller touches mainExecutor in the meantime.
			disable(mainExecutor); // new executor
			mainExecutor = new ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS,
				new ArrayBlockingQueue<Runnable>(2), factory);
			return true;
		} catch (RejectedExecutionException e) {
			if (FWLog.LVL >= 4) {
				FWLog.instance.debug(0, NLS.fmt("Hook {0} execution is"
						+ " rejected by java.util.concurrent API.",
						job.getHook()), null);
			}
			
			// Returning false tells the caller the job did not run and has no status.
			return false;
		} finally {
			// This runs on every exit, including the early returns in the catch blocks. It clears
			// the job's access control context and releases mainExecutor.
			if (Framework.useSecurity) {
				Framework.fwAccess
						.setAccessControlContext(job, null);
			}
			
			executionLock.lock();
			isExecuting = false;
			executionLock.unlock();
		}
		
		return true;
	}
	
	private boolean isSyncHook(Object hook) {
		return hook instanceof ResolverHookExt && ((ResolverHookExt) hook).isSync();
	}
	
	private boolean isSyncHook(ServiceRegistration<?> hookReg) {
		if (hookReg == null) {
			return false;
        }
        Dictionary<String, Object> sProps = FwImplAccess.getServiceProps((ServiceRegistrationImpl)
        		hookReg);
        if (sProps == null) {
        	return false;
        }
		// Accepts Boolean.TRUE, or a string equal to "true" in any case, such as "TRUE". Any other
		// value keeps the watchdog.
		Object value = sProps.get("mbs.hooks.synch");
		return Boolean.TRUE.equals(value) ||
				(value instanceof String && "true".equalsIgnoreCase((String) value));
	}
	
	/**
	 * Uses the same timeout and status rules as the main path, but a timeout here does not replace
	 * the pool.
	 */
	private boolean executeInNewThread(HookJob job) {
		Future<?> future = null;
		HookRunnable r = new HookRunnable(job);
		try {
			future = ((ForkJoinPool) alternativeExecutor).submit(r);
			future.get(hookTimeout, TimeUnit.MILLISECONDS);
			job.setStatus(new HookJobStatus(0,
				r.getResult()));
			
		} catch (TimeoutException te) {
			if (FWLog.LVL >= 1) {
				FWLog.instance.error(0, 
						NLS.fmt("Hook {0} has hanged during operation!", job.getHook()), null);
			}
			
			if (blacklistHooks) {
				blacklistedHooks.blacklist(job.getHook());
				
				if (FWLog.LVL >= 4) {
					FWLog.instance.debug(0, 
							NLS.fmt("Hanged hook {0} will be blacklisted!", job.getHook()), null);
				}
			}
			
			job.setStatus(new HookJobStatus(2, null));
			return true;
		} catch (InterruptedException e) {
			job.setStatus(new HookJobStatus(1, e));
			return true;
		} catch (ExecutionException e) {
			job.setStatus(new HookJobStatus(1, e.getCause()));
			return true;
		} catch (RejectedExecutionException e) {
			if (FWLog.LVL >= 4) {
				FWLog.instance.debug(0, NLS.fmt("Hook {0} execution is rejected by java.util.concurrent API.", 
						job.getHook()), null);
			}
			
			return false;
		} finally {
			if (future != null) {
				// Cancelling with interruption tries to stop a worker that is still inside a hung
				// hook. After a normal finish the cancel has no effect.
				future.cancel(true);
			}
			
			if (Framework.useSecurity) {
				Framework.fwAccess
						.setAccessControlContext(job, null);
			}
		}
		
		return true;
	}
	
	/**
	 * Because the flag is set under executionLock, every later caller sees isDisposed before it
	 * tries to submit.
	 */
	public void dispose() {
		executionLock.lock();
		isDisposed = true;
		mainExecutor.shutdownNow();
		((ForkJoinPool) alternativeExecutor).shutdownNow();
		executionLock.unlock();
	}
	
	private void disable(Object executor) {
		// The thread's mark is removed in finally only if this call set it.
		boolean unmark = PrivThManagerImpl.mark();
		try {
			if (Framework.useDoPrivileged) {
				try {
					// 148: shut down the main executor, 149: the alternative one
					Framework.security.doPrivileged(
							(executor instanceof ThreadPoolExecutor) ?
							148 :
							149, 
							executor, null, null, null);
				} catch (Exception e) {
					// Runtime exceptions from the privileged shutdown propagate, and checked
					// exceptions are dropped.
					if (e instanceof RuntimeException) {
						throw (RuntimeException) e;
					}
				}
			} else {
				if (executor instanceof ThreadPoolExecutor) {
					((ThreadPoolExecutor) executor).shutdownNow();
				} else if (executor instanceof ForkJoinPool) {
					((ForkJoinPool) executor).shutdownNow();
				}
			}
		} finally {
			if (unmark) {
				PrivThManagerImpl.unmark();
			}
		}
	}
}
