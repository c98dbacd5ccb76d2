/*
 * Mirrors removals into a backing set: when the removed element is an UnmodifiableEntry, its
 * wrapped entry is also removed from set.
 */
package com.zalnoren.mbs.impl.framework.protectedtypes;

import java.util.Iterator;
import java.util.Set;

class SchrinkIterator<T> implements Iterator<T> {
    private Iterator<T> it;
    private Set<T> set;
    private T current = null;

    SchrinkIterator(Iterator<T> it, Set<T> set) {
        this.it = it;
        this.set = set;
    }

    public boolean hasNext() {
        return it.hasNext();
    }

    public T next() {
        // Remembers the returned element so that remove knows which entry to drop from set.
        return current = it.next();
    }

    public void remove() {
        it.remove();

        if (current instanceof UnmodifiableEntry) {
            set.remove(((UnmodifiableEntry) current).getEntry());
        }
    }
}
