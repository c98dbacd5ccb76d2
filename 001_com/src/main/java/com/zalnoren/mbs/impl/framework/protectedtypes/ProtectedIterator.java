/*
 * Wraps an Iterator, forwarding hasNext and next. remove is let through only when allowRemove is
 * true and, if a condition is present, its checkModifiable call returns normally.
 */
package com.zalnoren.mbs.impl.framework.protectedtypes;

import java.util.Iterator;

public class ProtectedIterator<T> implements Iterator<T> {

    private Iterator<T> iterator;
    private boolean allowRemove;
    private ModifyCondition condition;

    public ProtectedIterator(Iterator<T> iterator, boolean allowRemove) {
        this(iterator, allowRemove, null);
    }

    public ProtectedIterator(Iterator<T> iterator, boolean allowRemove, ModifyCondition condition) {
        this.iterator = iterator;
        this.allowRemove = allowRemove;
        this.condition = condition;
    }

    public boolean hasNext() {
        return this.iterator.hasNext();
    }

    public T next() {
        return this.iterator.next();
    }

    public void remove() {
        if (!allowRemove) {
            throw new UnsupportedOperationException("Operation not supported!");
        }

        // A null condition does not block removal here; allowRemove alone decides.
        if (condition != null) {
            condition.checkModifiable();
        }

        this.iterator.remove();
    }
}
