package com.zalnoren.mbs.framework.event;

import java.util.Comparator;

/**
 * Priority waiting queue manager.

 */
public class PriorityQueue extends Queue {
	private static final long serialVersionUID = 2592349278475303572L;
	private Comparator comparator;

	public PriorityQueue() {
		// Eleven is only the starting size passed to the superclass.
		this(11, null);
	}

	public PriorityQueue(int maxSize) {
		this(maxSize, null);
	}

	/**
	 * Creates a new priority queue.
	 * 
	 * @param maxSize The size of the queue
	 * @param comparator Comparator instance to be used for elements ordering.
	 */
	public PriorityQueue(int maxSize, Comparator comparator) {
		super(maxSize);
		if (maxSize < 0) {
			throw new NegativeArraySizeException("Negative size - " + maxSize);
		}
		this.comparator = comparator;
	}

	/**
	 * Puts the passed element in this collection into the
	 * right place depending on the comparator, if any, or else
	 * the natural ordering of the elements.
	 * 
	 * @param obj Object to be put in the waiting queue for processing.
	 */
	public void put(Object obj) {
		// A null is rejected because the ordering below calls compareTo on the element.
		if (null == obj) {
			throw new NullPointerException();
		}
		int i;
		// This is a linear scan, so insertion costs O(n). Equal elements go after existing ones,
		// so insertion order is kept among ties.
		for (i = 0; i < size(); i++) {
			Object current = get(i);
			// the comparator, if set, must not place obj before the current element
			if (comparator != null && comparator.compare(obj, current) < 0) {
				break;
			}

			// otherwise compare by natural ordering
			if (comparator == null && ((Comparable) obj).compareTo(current) < 0) {
				break;
			}
		}
		add(i, obj);
	}
}
