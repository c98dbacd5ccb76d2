/*
 * Exposes one bundle's start-level settings by forwarding to the static
 * Framework.startLevelService. When that service is null, reads return 0 or false and
 * setStartLevel does nothing.
 */
package com.zalnoren.mbs.impl.framework;

import org.osgi.framework.Bundle;
import org.osgi.framework.startlevel.BundleStartLevel;

public class BundleStartLevelImpl implements BundleStartLevel {
    private Bundle bundle;

    /**
     * The bundle is fixed at construction, and every query passes it to the service.
     */
    public BundleStartLevelImpl(Bundle b) {
        bundle = b;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public int getStartLevel() {
        return (Framework.startLevelService == null ? 0 : Framework.startLevelService.getBundleStartLevel(bundle));
    }

    public void setStartLevel(int startlevel) {
        if (Framework.startLevelService != null) {
            Framework.startLevelService.setBundleStartLevel(bundle, startlevel);
        }
    }

    public boolean isPersistentlyStarted() {
        return (Framework.startLevelService == null ? false : Framework.startLevelService.isBundlePersistentlyStarted(bundle));
    }

    public boolean isActivationPolicyUsed() {
        return (Framework.startLevelService == null ? false : Framework.startLevelService.isBundleActivationPolicyUsed(bundle));
    }
}
