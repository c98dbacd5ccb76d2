package com.zalnoren.util.pool;

/**
 * Objects, which implement this interface should be used
 * by the {@link ObjectPool}  class
 * to create objects on demand when no available objects
 * are found in pool.
 * 
 */
public interface ObjectCreator 
{
    /**
     * Get new occurrence of object that will be placed in
     * the {@link ObjectPool}. This will be
     * called by the {@link ObjectPool} class when a new
     * element has to be create because of no elements are
     * available in the pool.
     * 
     * @return a new object instance.
     * 
     * @throws Exception if some errors occur.
     */
    public Object getInstance() throws Exception;
}
