package com.zalnoren.mbs.impl.framework.protectedtypes;

import java.util.ArrayList;
import java.util.Collection;

/**
 * List handed to hooks: elements can be removed but not added or replaced. The framework fills it
 * through {@link #addInner}.
 */
public class NonExpandableCollectionExt<T> extends ArrayList<T> {

    public NonExpandableCollectionExt() {
    }

    /**
     * The only way to add elements. It bypasses the refusing add override, so the framework can
     * fill the list before handing it out.
     */
    public void addInner(T o) {
        super.add(o);
    }

    /**
     * Every add, addAll and set is refused, but the removal methods inherited from ArrayList still
     * work, so hooks can only shrink the list.
     */
    public boolean add(T o) {
        throw new UnsupportedOperationException("Operation not supported!");
    }

    public void add(int index, T o) {
        throw new UnsupportedOperationException("Operation not supported!");
    }

    public boolean addAll(Collection<? extends T> c) {
        throw new UnsupportedOperationException("Operation not supported!");
    }

    public boolean addAll(int index, Collection<? extends T> c) {
        throw new UnsupportedOperationException("Operation not supported!");
    }

    public T set(int index, T o) {
        throw new UnsupportedOperationException("Operation not supported!");
    }
}
