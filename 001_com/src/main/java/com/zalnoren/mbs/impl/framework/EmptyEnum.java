/*
 * An Enumeration with no elements: hasMoreElements always returns false and nextElement always
 * throws NoSuchElementException.
 */
package com.zalnoren.mbs.impl.framework;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public final class EmptyEnum implements Enumeration {
	
    /**
     * @see java.util.Enumeration#hasMoreElements()
     */
    public final boolean hasMoreElements() {
        return false;
    }
	
    /**
     * @see java.util.Enumeration#nextElement()
     */
    public final Object nextElement() {
        throw new NoSuchElementException();
    }
}
