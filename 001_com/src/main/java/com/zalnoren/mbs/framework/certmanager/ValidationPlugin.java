package com.zalnoren.mbs.framework.certmanager;

import org.osgi.annotation.versioning.ConsumerType;
import org.osgi.framework.Bundle;

/*
 * This interface is used to establish custom conditions under which bundle can be installed or started
 * disregarding the absence of trusted certificate in its certificate chain. If interface method returns true it is assumed that
 * custom condition is satisfied.
 *
 */

@ConsumerType
public interface ValidationPlugin {
	/**
	 * Custom condition is evaluated here. If true is returned the certificate verification for this bundle will be skipped.
	 * @param bundle for which the required validation is executed
	 * @return true if the signers check should be skipped
	 */
	public boolean skipSignersCheck(Bundle bundle);
}
