package com.zalnoren.mbs.impl.framework.protectedtypes;

/**
 * Read-only wrapper of an entry of a backing set; {@link SchrinkIterator} removes the wrapped
 * entry from the set when the wrapper is removed.
 */
class UnmodifiableEntry {
    private final Object entry;

    UnmodifiableEntry(Object entry) {
        this.entry = entry;
    }

    /**
     * Returns the wrapped entry itself, not a copy.
     */
    public Object getEntry() {
        return entry;
    }
}
