/*
 * Drains a shared queue of package refresh jobs in order, passing each job's triggers, bundles and
 * listeners to the framework's package refresh. When it finds the queue empty, it clears the
 * framework's refreshThread reference and exits.
 */
package com.zalnoren.mbs.impl.framework;

import java.util.List;

public class PackageRefresherThread
    implements Runnable
{
    private final List<PackageRefreshJob> toRefresh;

    public PackageRefresherThread(List<PackageRefreshJob> toRefresh)
    {
        this.toRefresh = toRefresh;
    }

    @Override
    public void run()
    {
        PrivThManagerImpl.mark();
        try {
            for(;;) {
                
                PackageRefreshJob jobToRefresh = null;
                
                // The emptiness check, the clearing of refreshThread and the removal of a job all
                // happen under this runnable's own lock.
                synchronized(this) {
                    if (toRefresh.isEmpty()) {
                        Framework.packages.refreshThread = null;
                        return;
                    }
                
                    jobToRefresh = toRefresh.remove(0);
                }
                
                Framework.packages.refreshPackages0(
                        jobToRefresh.getTriggers(), 
                        jobToRefresh.getBundles(),
                        true, 
                        jobToRefresh.getListeners());
            }
        } finally {
            // In finally so the thread's mark is cleared even if a refresh throws.
            PrivThManagerImpl.unmark();
        }
    }
}
