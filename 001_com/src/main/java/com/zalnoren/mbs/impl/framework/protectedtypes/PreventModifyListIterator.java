/*
 * Wraps a ListIterator so that navigation passes straight through while add, set and remove are
 * gated. With no condition, these three always throw UnsupportedOperationException. Otherwise the
 * condition is checked first, and the change reaches the wrapped iterator only if that check
 * returns normally.
 */
package com.zalnoren.mbs.impl.framework.protectedtypes;

import com.zalnoren.util.protectedtypes.ModifyCondition;

import java.util.ListIterator;

public class PreventModifyListIterator<T> implements ListIterator<T> {

    private ListIterator<T> iterator;
    private ModifyCondition condition;

    /**
     * The one-argument form yields a read-only iterator, since a null condition makes every
     * mutator throw.
     */
    public PreventModifyListIterator(ListIterator<T> iterator) {
        this(iterator, null);
    }

    public PreventModifyListIterator(ListIterator<T> iterator, ModifyCondition condition) {
        this.iterator = iterator;
        this.condition = condition;
    }

    public void add(T o) {
        if (condition == null) {
            throw new UnsupportedOperationException("Operation not supported!");
        }

        condition.checkAddAllowed(o);
        this.iterator.add(o);
    }

    public boolean hasNext() {
        return this.iterator.hasNext();
    }

    public boolean hasPrevious() {
        return this.iterator.hasPrevious();
    }

    public T next() {
        return this.iterator.next();
    }

    public int nextIndex() {
        return this.iterator.nextIndex();
    }

    public T previous() {
        return this.iterator.previous();
    }

    public int previousIndex() {
        return this.iterator.previousIndex();
    }

    public void remove() {
        if (condition == null) {
            throw new UnsupportedOperationException("Operation not supported!");
        }

        condition.checkModifiable();
        this.iterator.remove();
    }

    public void set(T o) {
        if (condition == null) {
            throw new UnsupportedOperationException("Operation not supported!");
        }

        // Unlike add, set runs only checkModifiable, so the new value is never passed to
        // checkAddAllowed.
        condition.checkModifiable();
        this.iterator.set(o);
    }
}
