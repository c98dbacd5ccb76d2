package com.ge.dspmicro.it.probe;

import org.osgi.framework.BundleContext;

/** Configures every component and prints their states (see {@link Osgi#awaitComponents}). */
public class Activation {

	public static void run(BundleContext ctx) throws Exception {
		// Configurations go in first so the 30-second wait sees components that can activate.
		Configs.all(ctx);
		Osgi.awaitComponents(ctx, 30000);
	}
}
