/*
 * Drives the jobs through a single framework boot and prints one result line per check. run sets
 * the security admin's keystore and the agent's interval, applies Configs.all, waits for the
 * components, then calls each job by name through reflection. A job that throws is reported as an
 * ERROR line with its stack trace, and the loop goes on to the next job. Callbacks from the
 * framework are gathered by Listener, Statuses and SubscriptionListener into queues or a map,
 * which each job polls with a timeout so a missing result prints as null. The values, text,
 * dispatch and machine helpers build the data and command strings that several jobs share.
 */
package com.ge.dspmicro.it.probe;

import static com.ge.dspmicro.it.probe.Osgi.await;
import static com.ge.dspmicro.it.probe.Osgi.print;
import static com.ge.dspmicro.it.probe.Osgi.property;
import static com.ge.dspmicro.it.probe.Osgi.service;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.service.cm.Configuration;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

import com.ge.dspmicro.databus.api.data.IDataComm;
import com.ge.dspmicro.databus.api.data.IDataListener;
import com.ge.dspmicro.databus.mqtt.api.IMqttDatabus;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.commandframework.CommandStatus;
import com.ge.dspmicro.device.api.commandframework.ICommandDispatcher;
import com.ge.dspmicro.device.api.commandframework.ICommandHandler;
import com.ge.dspmicro.device.api.techconsole.ITechconsole;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscription;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscriptionListener;
import com.ge.dspmicro.machinegateway.api.adapter.ISubscriptionMachineAdapter;
import com.ge.dspmicro.machinegateway.types.PDataCategory;
import com.ge.dspmicro.machinegateway.types.PDataUtil;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.river.api.IRiverSend;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.TransferStatus;
import com.ge.dspmicro.validateroute.api.IPingMessage;
import com.ge.dspmicro.validateroute.api.IValidateRoute;
import com.ge.dspmicro.validateroute.api.PongMessage;

/**
 * The jobs J1-J4, J2 on a second broker, J8, J9 (restart), J13 and J14 through the running framework, in one boot.
 * Each prints lines "Jn what result..." for JobsTest; the restart comes last, since it stops the framework.
 */
public class Jobs {

	/**
	 * Used both as a configuration PID and as the prefix of its property keys.
	 */
	static final String TECHCONSOLE = "com.ge.dspmicro.device.techconsole";
	/**
	 * PID whose interval property console() reads back.
	 */
	static final String AGENT = "com.aldero.osgiagent.impl.DevicesService";
	static final String INTERVAL = "agent.sdk.sync.msg.interval";
	/**
	 * Ten seconds: the bound on service lookups, awaits and queue polls.
	 */
	static final long WAIT = 10000;

	public static void run(BundleContext ctx) throws Exception {
		// the device key (JWT signing) and the configuration key (secrets) live in the default keystore
		Osgi.configure(ctx, "com.ge.dspmicro.securityadmin", "com.ge.dspmicro.securityadmin.default.keystore.path",
				System.getProperty("it.keystore"), "com.ge.dspmicro.securityadmin.default.keystore.type", "PKCS12",
				"com.ge.dspmicro.securityadmin.default.keystore.password", System.getProperty("it.keystore.password"),
				"com.ge.dspmicro.securityadmin.default.keystore.alias", "device",
				"com.ge.dspmicro.securityadmin.default.keystore.aliasPassword", System.getProperty("it.keystore.password"));
		// Starting from a known interval lets the J13 lines show any change made by the console
		// commands.
		Osgi.configure(ctx, AGENT, INTERVAL, "60");
		Configs.all(ctx);
		// Waits up to 30 seconds for the configured components before any job runs.
		Osgi.awaitComponents(ctx, 30000);
		// Each name must be a public static method taking a BundleContext. Order matters: move
		// points the databus at it.mqtt.url2, so every later job runs on that broker, and settings
		// leaves the watchdog off, the state restart first tests.
		for (String job : new String[] { "databus", "river", "adapter", "move", "dispatch", "settings", "identity", "restart" }) {
			try {
				Jobs.class.getMethod(job, BundleContext.class).invoke(null, ctx);
			} catch (Throwable t) {
				// invoke wraps a job's exception in InvocationTargetException, so getCause yields
				// the job's own exception; a lookup failure has no cause and is printed itself.
				print("ERROR " + job, t.getCause() != null ? t.getCause() : t);
				(t.getCause() != null ? t.getCause() : t).printStackTrace(System.out);
			}
		}
	}

	/**
	 * Two values per message: one of category PING for the given node, and one default PDataValue.
	 */
	static List<PDataValue> values(UUID node) {
		PDataValue ping = new PDataValue(node);
		ping.setCategory(PDataCategory.PING);
		return Arrays.asList(ping, new PDataValue());
	}

	/**
	 * Renders nodeId:category pairs joined by commas, with no leading comma; an empty list gives
	 * "".
	 */
	static String text(List<PDataValue> values) {
		StringBuilder s = new StringBuilder();
		for (PDataValue v : values) {
			s.append(s.length() == 0 ? "" : ",").append(v.getNodeId()).append(':').append(v.getCategory());
		}
		return s.toString();
	}

	/**
	 * The queue hands callbacks from the databus's threads to the job; next returns null when
	 * nothing arrives within ms.
	 */
	static class Listener implements IDataListener {
		final BlockingQueue<String> got = new LinkedBlockingQueue<>();

		@Override
		public void dataReceived(String tag, List<PDataValue> values) {
			got.add(tag + " " + text(values));
		}

		String next(long ms) throws InterruptedException {
			return got.poll(ms, TimeUnit.MILLISECONDS);
		}
	}

	/** J1 + J2: the databus connects with a generated client id; PData published on data/tag reaches subscribers. */
	public static void databus(BundleContext ctx) throws Exception {
		IDataComm comm = service(ctx, IDataComm.class, null, WAIT);
		// J1's client id is read from the MQTT configuration, where it is only generated, not set
		// by Configs.
		print("J1 clientid", property(ctx, "com.ge.dspmicro.databus.mqtt", "com.ge.dspmicro.databus.mqtt.client.id"));
		Listener l = new Listener();
		comm.subscribeData(new String[] { "j2_tag" }, l);
		UUID node = UUID.randomUUID();
		print("J2 sent", text(values(node)));
		comm.publishData("j2_tag", values(node));
		print("J2 received", l.next(WAIT));
		// A tag containing "/" is expected to be refused with a RuntimeException; only its class
		// name is printed.
		try {
			comm.publishData("j2/tag", values(node));
			print("J2 invalid-tag accepted");
		} catch (RuntimeException e) {
			print("J2 invalid-tag", e.getClass().getSimpleName());
		}
		comm.unsubscribeData(l);
		comm.publishData("j2_tag", values(node));
		// The short 1500 ms poll is meant to come back null, since the listener was removed.
		print("J2 after-unsubscribe", l.next(1500));
	}

	/** J2 on a second broker: a subscriber of before the move to it.mqtt.url2 gets data published after it. */
	public static void move(BundleContext ctx) throws Exception {
		IDataComm comm = service(ctx, IDataComm.class, null, WAIT);
		Listener l = new Listener();
		// The subscription is made before the move, so the job tests whether it survives the
		// broker change.
		comm.subscribeData(new String[] { "moved_tag" }, l);
		String url = System.getProperty("it.mqtt.url2");
		Osgi.update(ctx, IMqttDatabus.SERVICE_PID, IMqttDatabus.SERVICE_PID + ".connection.url", url);
		// SCR gives the service the new URL once the databus's modified has run
		service(ctx, IMqttDatabus.class, "(" + IMqttDatabus.SERVICE_PID + ".connection.url=" + url + ")", WAIT);
		UUID node = UUID.randomUUID();
		print("J2 moved-sent", text(values(node)));
		comm.publishData("moved_tag", values(node));
		print("J2 moved-received", l.next(WAIT));
		comm.unsubscribeData(l);
	}

	/**
	 * Later statuses for the same transfer replace earlier ones, so of() reports the latest one
	 * seen; the synchronized map is shared with the river's callback thread.
	 */
	static class Statuses implements IRiverStatusCallback {
		final Map<UUID, TransferStatus> got = Collections.synchronizedMap(new HashMap<>());

		@Override
		public void transferStatusChange(TransferStatus status) {
			got.put(status.getTransferUuid(), status);
		}

		@Override
		public ContentCategory getContentCategory() {
			return null;
		}

		String of(UUID id) {
			// If no status arrives within WAIT, s is null and of returns null.
			await(() -> got.containsKey(id), WAIT);
			TransferStatus s = got.get(id);
			return s == null ? null : s.getRiverName() + " " + s.getState() + " " + s.getStatusCode();
		}
	}

	/**
	 * The pong callback fills a queue; the result is "hop status", or null if no pong arrives
	 * within WAIT.
	 */
	static String ping(IValidateRoute route, String river) throws InterruptedException {
		BlockingQueue<PongMessage> pongs = new LinkedBlockingQueue<>();
		Map<String, Object> params = new HashMap<>();
		params.put("river", river);
		IPingMessage ping = route.createPingMessage(params, (p, pong) -> pongs.add(pong));
		route.ping(ping);
		PongMessage pong = pongs.poll(WAIT, TimeUnit.MILLISECONDS);
		return pong == null ? null : pong.getHopName() + " " + pong.getPongStatus();
	}

	/** J3: the databus river publishes what it is given on its topic, reports the status, and answers pings. */
	public static void river(BundleContext ctx) throws Exception {
		IDataComm comm = service(ctx, IDataComm.class, null, WAIT);
		Listener l = new Listener();
		comm.subscribeData(new String[] { "river_topic", "river_sub" }, l);
		Statuses statuses = new Statuses();
		// The callback reaches the river only through the service registry.
		ctx.registerService(IRiverStatusCallback.class, statuses, null);
		IRiverSend river = null;
		// Keeps the last river named "Databus River"; the others are skipped.
		for (IRiverSend r : Osgi.services(ctx, IRiverSend.class)) {
			river = "Databus River".equals(r.getRiverName()) ? r : river;
		}
		UUID node = UUID.randomUUID();
		byte[] data = PDataUtil.serializeDataValue(values(node));
		print("J3 sent", text(values(node)));
		// Empty properties send to the river's default topic, river_topic, from Configs.
		UUID id = river.transfer(new ByteArrayInputStream(data), new HashMap<>());
		print("J3 default-topic", l.next(WAIT), "|", statuses.of(id));
		Map<String, String> props = new HashMap<>();
		// The subscription property sends the same bytes to river_sub instead.
		props.put("subscription", "river_sub");
		id = river.transfer(new ByteArrayInputStream(data), props);
		print("J3 subscription", l.next(WAIT), "|", statuses.of(id));
		// An empty stream; only the status is printed, since nothing is expected on the listener.
		id = river.transfer(new ByteArrayInputStream(new byte[0]), new HashMap<>());
		print("J3 empty", statuses.of(id));
		IValidateRoute route = null;
		for (IValidateRoute r : Osgi.services(ctx, IValidateRoute.class)) {
			route = "Databus River Route".equals(r.getRouteName()) ? r : route;
		}
		print("J3 ping", ping(route, "Databus River"));
		// The same route is asked about a river that does not exist.
		print("J3 ping-unknown", ping(route, "No River"));
		comm.unsubscribeData(l);
	}

	/**
	 * Each instance has its own random id; each kind of callback is queued as a text line: "update
	 * ...", "error" or "delete <id>".
	 */
	static class SubscriptionListener implements IDataSubscriptionListener {
		final BlockingQueue<String> got = new LinkedBlockingQueue<>();
		final UUID id = UUID.randomUUID();

		@Override
		public UUID getId() {
			return id;
		}

		@Override
		public void onDataUpdate(ISubscriptionMachineAdapter adapter, List<PDataValue> data) {
			got.add("update " + text(data));
		}

		@Override
		public void onDataUpdate(ISubscriptionMachineAdapter adapter, Map<String, String> state, List<PDataValue> data) {
			got.add("update " + state + " " + text(data));
		}

		@Override
		public void onDataError(ISubscriptionMachineAdapter adapter) {
			got.add("error");
		}

		@Override
		public void onSubscriptionDelete(ISubscriptionMachineAdapter adapter, UUID subscriptionId) {
			got.add("delete " + subscriptionId);
		}
	}

	/** J4: the databus adapter hands data of its configured topics to the subscription's listeners. */
	public static void adapter(BundleContext ctx) throws Exception {
		ISubscriptionMachineAdapter adapter = service(ctx, ISubscriptionMachineAdapter.class, null, WAIT);
		IDataComm comm = service(ctx, IDataComm.class, null, WAIT);
		List<IDataSubscription> subs = adapter.getSubscriptions();
		// Reads the first subscription and node, which come from the adapter_tag topic configured
		// by Configs.databusAdapter.
		print("J4 subscriptions", subs.size(), subs.get(0).getName(), subs.get(0).getSubscriptionNodes().get(0).getName());
		SubscriptionListener l = new SubscriptionListener();
		UUID subId = subs.get(0).getId();
		adapter.addDataSubscriptionListener(subId, l);
		try {
			// A random id matches no subscription, so an exception is expected here.
			adapter.addDataSubscriptionListener(UUID.randomUUID(), l);
			print("J4 unknown-subscription accepted");
		} catch (RuntimeException e) {
			print("J4 unknown-subscription", e.getClass().getSimpleName());
		}
		UUID node = UUID.randomUUID();
		print("J4 sent", text(values(node)));
		comm.publishData("adapter_tag", values(node));
		print("J4 got", l.got.poll(WAIT, TimeUnit.MILLISECONDS));
		adapter.removeDataSubscription(subId);
		// Removing the subscription should deliver a delete callback; the removed id and the count
		// left are printed with it.
		print("J4 removed", l.got.poll(WAIT, TimeUnit.MILLISECONDS), subId, adapter.getSubscriptions().size());
		comm.publishData("adapter_tag", values(node));
		print("J4 after-remove", l.got.poll(1500, TimeUnit.MILLISECONDS));
		// A second adapter, deactivated by deleting its configuration, leaves the databus.
		Configuration off = Osgi.configureFactory(ctx, "com.ge.dspmicro.machineadapter.databus",
				"com.ge.dspmicro.machineadapter.databus.subscriptions", new String[] { "adapter_off" });
		// Filtering on service.pid selects the new adapter rather than the first.
		String pid = "(service.pid=" + off.getPid() + ")";
		ISubscriptionMachineAdapter second = service(ctx, ISubscriptionMachineAdapter.class, pid, WAIT);
		// The reference is kept because, by the OSGi rules, its getBundle returns null once the
		// service is unregistered, which the await below waits for.
		ServiceReference<?> ref = ctx.getServiceReferences(ISubscriptionMachineAdapter.class, pid).iterator().next();
		SubscriptionListener offListener = new SubscriptionListener();
		second.addDataSubscriptionListener(second.getSubscriptions().get(0).getId(), offListener);
		off.delete();
		await(() -> ref.getBundle() == null, WAIT);
		// Data on adapter_off after deactivation should reach no listener, so the poll is expected
		// to print null.
		comm.publishData("adapter_off", values(node));
		print("J4 after-deactivate", offListener.got.poll(1500, TimeUnit.MILLISECONDS));
	}

	/**
	 * Prints only whether a reason was filled in, not its text; for example "SUCCESS -".
	 */
	static String dispatch(ICommandDispatcher dispatcher, String json, URL url) {
		StringBuffer reason = new StringBuffer();
		CommandStatus status = dispatcher.dispatchCommand(json, url, reason);
		return status + " " + (reason.length() > 0 ? "reason" : "-");
	}

	static String machine(ICommandDispatcher dispatcher, String command) {
		// Embeds the command as a JSON string, escaping its double quotes: {"Command":"restart"}
		// becomes {"CommandHandlerType":"Machine","Command":"{\"Command\":\"restart\"}"}.
		return dispatch(dispatcher, "{\"CommandHandlerType\":\"Machine\",\"Command\":\"" + command.replace("\"", "\\\"") + "\"}",
				null);
	}

	/** J8: commands go to the handler named by CommandHandlerType (any case). */
	public static void dispatch(BundleContext ctx) throws Exception {
		ICommandDispatcher dispatcher = service(ctx, ICommandDispatcher.class, null, WAIT);
		BlockingQueue<String> handled = new LinkedBlockingQueue<>();
		// The probe handler records type, command and URL, so the job can see which commands
		// reached it.
		ctx.registerService(ICommandHandler.class, new ICommandHandler() {
			@Override
			public String getKey() {
				return "ItHandler";
			}

			@Override
			public CommandStatus processCommand(String type, String command, URL url, StringBuffer reason) {
				handled.add(type + " " + command + " " + url);
				return CommandStatus.SUCCESS;
			}
		}, null);
		print("J8 probe-handler",
				dispatch(dispatcher, "{\"CommandHandlerType\":\"ITHANDLER\",\"Command\":\"x\"}", new URL("http://127.0.0.1:1/up")),
				handled.poll(WAIT, TimeUnit.MILLISECONDS));
		print("J8 machine-unknown-command",
				dispatch(dispatcher, "{\"CommandHandlerType\":\"machine\",\"Command\":\"{\\\"Command\\\":\\\"nosuch\\\"}\"}", null));
		print("J8 machine-bad-polling", machine(dispatcher, "{\"Command\":\"setpolling\",\"PollingTime\":\"x\"}"));
		print("J8 unknown-handler", dispatch(dispatcher, "{\"CommandHandlerType\":\"Nobody\",\"Command\":\"x\"}", null));
		print("J8 no-handler-type", dispatch(dispatcher, "{\"Command\":\"x\"}", null));
		print("J8 not-json", dispatch(dispatcher, "refresh", null));
		// The first entry was already polled out, so any count above zero means a later command
		// reached the probe handler.
		print("J8 handled-after", handled.size());
	}

	/**
	 * One line: the enabled state from ITechconsole, three techconsole properties, then the agent
	 * interval.
	 */
	static String console(BundleContext ctx, ITechconsole tc) throws Exception {
		return tc.isConsoleEnabled() + " " + property(ctx, TECHCONSOLE, TECHCONSOLE + ".enabled") + " "
				+ property(ctx, TECHCONSOLE, TECHCONSOLE + ".aldero.polling.techconsole.enabled") + " "
				+ property(ctx, TECHCONSOLE, TECHCONSOLE + ".aldero.polling.techconsole.disabled") + " "
				+ property(ctx, AGENT, INTERVAL);
	}

	/**
	 * Waits until the service reports the new watchdog state; after WAIT it goes on regardless.
	 */
	static void watchdog(BundleContext ctx, ITechconsole tc, boolean active) throws Exception {
		Osgi.update(ctx, TECHCONSOLE, TECHCONSOLE + ".watchdog.active", active);
		await(() -> tc.isWatchdogActive() == active, WAIT);
	}

	/** J13: console and polling settings through commands, read back from ITechconsole and ConfigurationAdmin. */
	public static void settings(BundleContext ctx) throws Exception {
		ICommandDispatcher dispatcher = service(ctx, ICommandDispatcher.class, null, WAIT);
		ITechconsole tc = service(ctx, ITechconsole.class, null, WAIT);
		// Waits until the techconsole has written its polling property; a failed read counts as
		// not yet written.
		await(() -> {
			try {
				return property(ctx, TECHCONSOLE, TECHCONSOLE + ".aldero.polling.techconsole.disabled") != null;
			} catch (Exception e) {
				return false;
			}
		}, WAIT);
		print("J13 initial", console(ctx, tc));
		// Sent while the watchdog is still off, so its effect can be compared with the same
		// command after the watchdog is on.
		print("J13 enableweb-no-watchdog", machine(dispatcher, "{\"Command\":\"enableweb\"}"), console(ctx, tc));
		watchdog(ctx, tc, true);
		print("J13 enableweb", machine(dispatcher, "{\"Command\":\"enableweb\"}"), console(ctx, tc));
		print("J13 enableweb-again", machine(dispatcher, "{\"Command\":\"enableweb\"}"), console(ctx, tc));
		print("J13 setpolling", machine(dispatcher, "{\"Command\":\"setpolling\",\"PollingTime\":\"30\"}"), console(ctx, tc));
		print("J13 setpolling-zero", machine(dispatcher, "{\"Command\":\"setpolling\",\"PollingTime\":\"0\"}"), console(ctx, tc));
		print("J13 disableweb", machine(dispatcher, "{\"Command\":\"disableweb\"}"), console(ctx, tc));
		String active = "com.ge.dspmicro.httptunnel.client.start.state.active";
		print("J13 enablehttptunnel-none", machine(dispatcher, "{\"Command\":\"enablehttptunnel\"}"));
		// The tunnel starts inactive; its pid is kept to read the active flag back after each
		// command.
		String pid = Osgi.configureFactory(ctx, "com.ge.dspmicro.httptunnel.client", active, false,
				"com.ge.dspmicro.httptunnel.client.tunnel.name", "it-tunnel").getPid();
		print("J13 enablehttptunnel", machine(dispatcher, "{\"Command\":\"enablehttptunnel\"}"), property(ctx, pid, active));
		print("J13 disablehttptunnel", machine(dispatcher, "{\"Command\":\"disablehttptunnel\"}"), property(ctx, pid, active));
		// Leaves the watchdog off again for the jobs that follow.
		watchdog(ctx, tc, false);
	}

	/** J14: the identity follows its configuration: enrolled state, events, secret kept encrypted, JWT, refused id. */
	public static void identity(BundleContext ctx) throws Exception {
		BlockingQueue<String> events = new LinkedBlockingQueue<>();
		Hashtable<String, Object> topics = new Hashtable<>();
		topics.put(EventConstants.EVENT_TOPIC, "com/ge/dspmicro/device/ClientIdentity/*");
		// Each topic under ClientIdentity/ is queued so the job can print it after each
		// configuration change.
		ctx.registerService(EventHandler.class, e -> events.add(e.getTopic()), topics);
		IClientIdentity identity = service(ctx, IClientIdentity.class, null, WAIT);
		String pid = Configs.IDENTITY;
		// getClientId may throw while not enrolled; either outcome prints a line.
		try {
			print("J14 not-enrolled", identity.isEnrolled(), identity.getClientId());
		} catch (RuntimeException e) {
			print("J14 not-enrolled", identity.isEnrolled(), e.getClass().getSimpleName());
		}
		Osgi.update(ctx, pid, pid + ".uaa.clientid", "it-client", pid + ".uaa.clientsecret", "it-secret",
				pid + ".uaa.token.url", "http://127.0.0.1:1/oauth/token", pid + ".asdid", "it-asdid");
		print("J14 event", events.poll(WAIT, TimeUnit.MILLISECONDS));
		// Only a yes or no is printed: whether the stored secret carries the {AES} prefix and no
		// longer contains the plain text.
		String stored = (String) property(ctx, pid, pid + ".uaa.clientsecret");
		print("J14 enrolled", identity.isEnrolled(), identity.getClientId(), new String(identity.getClientSecret()),
				stored.startsWith("{AES}") && !stored.contains("it-secret"), identity.getOAuthTokenURL());
		print("J14 jwt", identity.constructJWTBearerToken());
		// Clearing the client id is expected to produce a second event and leave the identity not
		// enrolled.
		Osgi.update(ctx, pid, pid + ".uaa.clientid", null);
		print("J14 event", events.poll(WAIT, TimeUnit.MILLISECONDS));
		print("J14 unenrolled", identity.isEnrolled());
		// a refused device id; the techconsole's update is delivered after it, so once that is seen the id was refused
		Osgi.update(ctx, pid, pid + ".deviceid", "Not An Id!");
		ITechconsole tc = service(ctx, ITechconsole.class, null, WAIT);
		// Turning the watchdog on and off again also leaves it off, the state restart's first
		// check needs.
		watchdog(ctx, tc, true);
		watchdog(ctx, tc, false);
		print("J14 refused-deviceid", identity.getDeviceId());
	}

	/** J9: restart is refused while the watchdog is off; with it on, the framework is stopped. */
	public static void restart(BundleContext ctx) throws Exception {
		ICommandDispatcher dispatcher = service(ctx, ICommandDispatcher.class, null, WAIT);
		ITechconsole tc = service(ctx, ITechconsole.class, null, WAIT);
		BlockingQueue<String> system = new LinkedBlockingQueue<>();
		// A synchronous listener is called during the stop itself; bundle id 0 is the system
		// bundle.
		ctx.addBundleListener((SynchronousBundleListener) e -> {
			if (e.getBundle().getBundleId() == 0 && e.getType() == BundleEvent.STOPPING) {
				system.add("stopping");
			}
		});
		// With the watchdog off, the restart command is expected to be refused.
		print("J9 restart-no-watchdog", machine(dispatcher, "{\"Command\":\"restart\"}"));
		watchdog(ctx, tc, true);
		long t = System.currentTimeMillis();
		// The one-second poll, together with the timing check below, tells whether the stop came
		// at once or later.
		print("J9 restart", machine(dispatcher, "{\"Command\":\"restart\"}"), system.poll(1000, TimeUnit.MILLISECONDS));
		// Prints the STOPPING event, if one arrived within WAIT, and whether at least 1500 ms
		// passed since the restart command.
		print("J9 system-bundle", system.poll(WAIT, TimeUnit.MILLISECONDS), (System.currentTimeMillis() - t) >= 1500);
	}
}
