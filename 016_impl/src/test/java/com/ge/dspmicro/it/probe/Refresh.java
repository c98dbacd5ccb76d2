package com.ge.dspmicro.it.probe;

import static com.ge.dspmicro.it.probe.Osgi.print;

import org.osgi.framework.BundleContext;

import com.ge.dspmicro.device.api.commandframework.ICommandDispatcher;

/**
 * J9 refresh: the command is delivered and about 2 s later the framework is updated, which ends a framework
 * launched without mbs.exit.novmshutdown with the restart exit code (the launcher then starts it again).
 */
public class Refresh {

	/**
	 * Runs before the dispatcher lookup.
	 */
	public static void run(BundleContext ctx) throws Exception {
		Configs.machineHandler(ctx);
		ICommandDispatcher dispatcher = Osgi.service(ctx, ICommandDispatcher.class, null, Jobs.WAIT);
		print("J9 refresh", Jobs.machine(dispatcher, "{\"Command\":\"refresh\"}"));
		// The next line reaches the output only if the framework is still running after Jobs.WAIT
		// ms.
		Thread.sleep(Jobs.WAIT);
		print("J9 refresh still running");
	}
}
