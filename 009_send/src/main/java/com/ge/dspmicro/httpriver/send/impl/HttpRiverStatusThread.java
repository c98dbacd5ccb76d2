package com.ge.dspmicro.httpriver.send.impl;

import java.util.Iterator;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.concurrent.FutureCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches the futures of the HTTP river's requests and hands each outcome to its callback:
 * {@code completed} with the response, {@code failed} with the ExecutionException, or
 * {@code cancelled}. Runs until {@link #stop()}.
 */
public class HttpRiverStatusThread implements Runnable {
	/**
	 * Completing futures never wake the loop, so a finished request is noticed within about this
	 * many milliseconds.
	 */
	private static final long POLL_INTERVAL_MS = 50;

	private static Logger _logger = LoggerFactory.getLogger(HttpRiverStatusThread.class);

	/**
	 * A concurrent queue lets addRequest add from other threads while run iterates and removes.
	 */
	private final ConcurrentLinkedQueue<PendingRequest> pending = new ConcurrentLinkedQueue<>();
	private final Object lock = new Object();
	private volatile boolean stopped;

	/**
	 * @param result the future response of a request
	 * @param callback receives the outcome
	 */
	public void addRequest(Future<HttpResponse> result, FutureCallback<HttpResponse> callback) {
		pending.add(new PendingRequest(result, callback));
		// Wakes a waiting loop at once instead of after the poll interval.
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	/**
	 * Ends the thread; requests still pending are cancelled without a callback.
	 */
	public void stop() {
		// Set before notifying, so the woken loop sees it and leaves.
		stopped = true;
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	@Override
	public void run() {
		while (!stopped) {
			for (Iterator<PendingRequest> it = pending.iterator(); it.hasNext();) {
				PendingRequest request = it.next();
				if (request.result.isDone()) {
					// Removed before its callback runs, so each callback is called at most once.
					it.remove();
					resolve(request);
				}
			}
			synchronized (lock) {
				// Checked again under the lock, so a stop() that has already notified does not
				// cost one more wait.
				if (!stopped) {
					try {
						lock.wait(POLL_INTERVAL_MS);
					} catch (InterruptedException e) {
						// An interrupt ends the loop like stop(). A flag restored by resolve makes
						// this wait throw at once.
						stopped = true;
					}
				}
			}
		}
		// Reached only after stopping; these requests are cancelled without calling their
		// callbacks.
		for (PendingRequest request; (request = pending.poll()) != null;) {
			request.result.cancel(true);
		}
	}

	private void resolve(PendingRequest request) {
		try {
			HttpResponse response;
			try {
				response = request.result.get();
			} catch (CancellationException e) {
				request.callback.cancelled();
				return;
			} catch (ExecutionException e) {
				request.callback.failed(e);
				return;
			}
			request.callback.completed(response);
		} catch (InterruptedException e) {
			// isDone() was true, so get() does not wait; keep the flag for the loop
			Thread.currentThread().interrupt();
		} catch (RuntimeException e) {
			// A throwing callback is logged so that it cannot end the status thread.
			_logger.error("HTTP river status callback failed", e);
		}
	}

	private static class PendingRequest {
		final Future<HttpResponse> result;
		final FutureCallback<HttpResponse> callback;

		PendingRequest(Future<HttpResponse> result, FutureCallback<HttpResponse> callback) {
			this.result = result;
			this.callback = callback;
		}
	}
}
