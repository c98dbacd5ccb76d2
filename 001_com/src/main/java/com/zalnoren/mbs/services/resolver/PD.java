package com.zalnoren.mbs.services.resolver;

import com.zalnoren.util.security.PrivilegedDispatcher;

import org.osgi.resource.Requirement;

/**
 * Runs the provider search of a {@link DefaultResolveContext} in a privileged block.
 */
class PD implements PrivilegedDispatcher {

	static final int FIND_PROVIDERS = 0;

	public Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4) throws Exception {
		switch (type) {
		case FIND_PROVIDERS:
			return ((DefaultResolveContext) arg1).findProviders0((Requirement) arg2);
		}
		// Any type other than FIND_PROVIDERS ends here, so a new operation needs its own case that
		// returns.
		throw new IllegalArgumentException("Unknown operation " + type);
	}
}
