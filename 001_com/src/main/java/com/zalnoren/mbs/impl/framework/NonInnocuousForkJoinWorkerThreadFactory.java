/*
 * Gives a ForkJoinPool its worker threads through a private subclass that only calls the plain
 * ForkJoinWorkerThread constructor with the pool.
 */
package com.zalnoren.mbs.impl.framework;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;

public class NonInnocuousForkJoinWorkerThreadFactory 
    implements ForkJoinPool.ForkJoinWorkerThreadFactory 
{
    @Override
    public ForkJoinWorkerThread newThread(ForkJoinPool pool) {
        return new NonInnocuousForkJoinWorkerThread(pool);
    }
    
    private class NonInnocuousForkJoinWorkerThread extends ForkJoinWorkerThread {

        protected NonInnocuousForkJoinWorkerThread(ForkJoinPool pool) {
            super(pool);
        }
        
    }
}
