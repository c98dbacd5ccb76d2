/*
 * Declares one save operation, which implementations may fail by throwing any Exception.
 */
package com.zalnoren.mbs.framework.storage;

public interface Storable {

    void save() throws Exception;

}
