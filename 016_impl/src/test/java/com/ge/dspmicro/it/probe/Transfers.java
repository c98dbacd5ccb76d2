package com.ge.dspmicro.it.probe;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.BundleContext;

import com.ge.dspmicro.river.api.IRiverSend;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.TransferStatus;
import com.ge.dspmicro.validateroute.api.IPingMessage;
import com.ge.dspmicro.validateroute.api.IPongNotification;
import com.ge.dspmicro.validateroute.api.IValidateRoute;
import com.ge.dspmicro.validateroute.api.PongMessage;

/**
 * A river status callback service, as a data consumer registers one, that keeps the statuses by transfer id; and
 * pings of a river's validate route.
 */
final class Transfers implements IRiverStatusCallback {

	/**
	 * One queue per transfer id. Whichever comes first, the status or the waiter, creates it, so a
	 * status that arrives before await is kept.
	 */
	private final Map<UUID, BlockingQueue<TransferStatus>> statuses = new ConcurrentHashMap<>();

	static Transfers register(BundleContext ctx) {
		Transfers transfers = new Transfers();
		ctx.registerService(IRiverStatusCallback.class, transfers, null);
		return transfers;
	}

	@Override
	public void transferStatusChange(TransferStatus status) {
		queue(status.getTransferUuid()).add(status);
	}

	@Override
	public ContentCategory getContentCategory() {
		return null;
	}

	/** The first status of the transfer, waiting up to ms; null if none came. */
	TransferStatus await(UUID transferId, long ms) throws InterruptedException {
		// poll removes the status it returns, so a second call for the same id waits for a later
		// status.
		return queue(transferId).poll(ms, TimeUnit.MILLISECONDS);
	}

	/** "code state" of the transfer's status, or "none". */
	String outcome(UUID transferId, long ms) throws InterruptedException {
		TransferStatus status = await(transferId, ms);
		// The status code and state are joined by one space.
		return status == null ? "none" : status.getStatusCode() + " " + status.getState();
	}

	private BlockingQueue<TransferStatus> queue(UUID transferId) {
		return statuses.computeIfAbsent(transferId, id -> new LinkedBlockingQueue<>());
	}

	/**
	 * Pings the river through its validate route (bound to it dynamically, waited for); returns "hop status" of the
	 * pong, or "none" after ms.
	 */
	static String ping(IRiverSend river, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		// Waits in 50 ms steps for the route to be bound. The pong wait below gets the full ms
		// again, so a call can last about 2 × ms.
		while (river.getValidateRoute() == null && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		IValidateRoute route = river.getValidateRoute();
		if (route == null) {
			return "noroute";
		}
		// The pong may come on another thread; the queue hands it to the waiting poll.
		final BlockingQueue<PongMessage> pongs = new LinkedBlockingQueue<>();
		Map<String, Object> params = new HashMap<>();
		params.put("river", river.getRiverName());
		IPingMessage ping = route.createPingMessage(params, new IPongNotification() {
			@Override
			public void notify(IPingMessage message, PongMessage pong) {
				pongs.add(pong);
			}
		});
		route.ping(ping);
		PongMessage pong = pongs.poll(ms, TimeUnit.MILLISECONDS);
		return pong == null ? "none" : pong.getHopName() + " " + pong.getPongStatus();
	}
}
