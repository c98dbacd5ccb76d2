package com.zalnoren.mbs.impl.framework;

import java.util.Collection;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.wiring.BundleRevision;

/**
 * Mutable holder for one queued refresh request; arrays and collection are stored by reference.
 */
public class PackageRefreshJob
{
    /**
     * Bundles to refresh.
     */
    private Bundle[] bundles;
    /**
     * Listeners handed to refreshPackages0.
     */
    private FrameworkListener[] listeners;
    /**
     * Bundle revisions handed to refreshPackages0 as the triggers.
     */
    private Collection<BundleRevision> triggers;

    public PackageRefreshJob(Bundle[] bundles, FrameworkListener[] listeners,
            Collection<BundleRevision> triggers)
    {
        this.bundles = bundles;
        this.listeners = listeners;
        this.triggers = triggers;
    }

    /**
     * @return the bundles
     */
    public Bundle[] getBundles()
    {
        return bundles;
    }

    /**
     * @param bundles the bundles to set
     */
    public void setBundles(Bundle[] bundles)
    {
        this.bundles = bundles;
    }

    /**
     * @return the listeners
     */
    public FrameworkListener[] getListeners()
    {
        return listeners;
    }

    /**
     * @param listeners the listeners to set
     */
    public void setListeners(FrameworkListener[] listeners)
    {
        this.listeners = listeners;
    }

    /**
     * @return the triggers
     */
    public Collection<BundleRevision> getTriggers()
    {
        return triggers;
    }

    /**
     * @param triggers the triggers to set
     */
    public void setTriggers(Collection<BundleRevision> triggers)
    {
        this.triggers = triggers;
    }
}
