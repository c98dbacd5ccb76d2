package com.ge.dspmicro.it;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * BehindCheck's fixture.after class (on the class path): hands over to the probe class named by it.probe, loaded
 * through the probe bundle, with that bundle's context.
 */
public class Probe {

	static final String BSN = "com.ge.dspmicro.it.probe";

	/**
	 * Runs on the class-path copy of this class. The probe class is loaded through the bundle so
	 * it sees the framework's classes. Failures go to stdout, which is what the test reads.
	 */
	public static void run(BundleContext ctx) {
		try {
			for (Bundle b : ctx.getBundles()) {
				if (BSN.equals(b.getSymbolicName())) {
					b.loadClass(System.getProperty("it.probe")).getMethod("run", BundleContext.class).invoke(null,
							b.getBundleContext());
					return;
				}
			}
			System.out.println("PROBE no probe bundle");
		} catch (Throwable t) {
			System.out.println("PROBE failed");
			t.printStackTrace(System.out);
		}
		// Flushed so all output reaches the parent before the framework exits.
		System.out.flush();
	}
}
